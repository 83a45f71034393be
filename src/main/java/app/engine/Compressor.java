package app.engine;

public
class Compressor
  extends FixedMath
{
  public
  Compressor ()
  {
    acceleration = new SampleBuffer ();
    normal = new SampleBuffer ();
    tangent = new SampleBuffer ();
    drag = 1;
    force = new SampleBuffer ();
  }

  int friction;

  static int gravity;

  SearchIndex terrain;

  public
  boolean onGround;

  public
  int height;

  public
  SampleBuffer position = new SampleBuffer ();

  private 
  final boolean hitGround ()
  {
    final int x = position.x;
    final int z = position.z;

    final int ground = terrain.heightAt
      (x,
       z);

    // A negative height means the ball is below the ground, and it is then lifted onto it.
    height = position.y - ground;
    final boolean touching = height < 0;
    if (touching)
      {
        height = 0;
        position.y = ground;
        final int material =
          terrain.findSpanIndex
            (x,
             z);
        // friction and bounce change only on a hit; otherwise the last values stay.
        friction = terrain.friction [material];
        bounce = terrain.bounce [material];
        // The two vectors span one unit (32768) along x and back along z; their normalized cross
        // product is the normal.
        tmpBuf.set
          (32768,
           terrain.heightAt
             (x + 32768,
              z) - ground,
           0);
        tmpBuf2.set
          (0,
           terrain.heightAt
             (x,
              z - 32768) - ground,
           -32768);
        normal.cross (tmpBuf, tmpBuf2);
        normal.normalize ();
        // Built from velocity and the normal, so tangent is perpendicular to the normal.
        tangent.cross (normal, velocity);
        tangent.cross (tangent, normal);
        tangent.negate ();
        tangent.normalize ();
      }
    return touching;
  }

  SampleBuffer acceleration;

  int bounce;

  SampleBuffer normal;

  SampleBuffer tangent;

  int drag;

  SampleBuffer force;

  SampleBuffer tmpBuf = new SampleBuffer ();

  SampleBuffer tmpBuf2 = new SampleBuffer ();

  public
  SampleBuffer velocity = new SampleBuffer ();

  public
  SampleBuffer wind = new SampleBuffer ();

  public
  final void computeAcceleration ()
  {
    // With drag 0 the output is just (0, gravity, 0).
    if (drag != 0)
      {
        force.copy (velocity);
        if (height > 32768)
          force.subtract (wind);
        force.negate ();
        int speed =
          velocity.length () >> 15;
        // speed is the whole-unit part of velocity's length, so the scale grows with its square
        // times drag.
        int dragScale = speed * speed * drag;
        force.scale (dragScale);
        force.translate
          (0,
           gravity,
           0);
      }
    else
      force.set
        (0,
         gravity,
         0);
    if (onGround)
      {
        tmpBuf.copy (force);
        tmpBuf.negate ();
        int push = tmpBuf.dot (normal);
        tmpBuf.copy (normal);
        tmpBuf.scale (push);

        final int frictionForce =
          multiply
            (friction,
             tmpBuf.length ());

        tmpBuf.addScaled
          (tangent,
           frictionForce);

        force.add (tmpBuf);
      }
    acceleration.copy (force);
  }

  public
  final SampleBuffer getPosition ()
  {
    // Returns the live position, not a copy.
    return position;
  }

  public
  static final void setGravity (int s)
  {
    // gravity is static, so this sets it for every instance.
    gravity = s;
  }

  public
  final void setTerrain (SearchIndex index)
  {
    terrain = index;
  }

  public
  final void setPosition (int x, int y, int z)
  {
    position.set (x, y, z);
  }

  public
  final void setVelocity (int x, int y, int z)
  {
    velocity.set (x, y, z);
  }

  public
  final void step (int time)
  {
    // advance in steps of at most 512
    while (time != 0)
      {
        // A step of 1300 runs as 512, 512 and 276.
        int slice = time;
        if (slice > 512)
          slice = 512;
        time -= slice;
        // Order matters: the input comes from the current velocity, which then moves the position
        // before the hit test.
        computeAcceleration ();
        velocity.addScaled (acceleration, slice);
        position.addScaled (velocity, slice);
        onGround = hitGround ();
        if (onGround)
          {
            // With friction at 32768 and bounce 0, a hit zeroes velocity outright.
            if (friction != 32768 ||
                bounce != 0)
              {
                final int normalSpeed =
                  velocity.dot (normal);
                // Only motion into the surface, a negative dot with the normal, is corrected.
                if (normalSpeed < 0)
                  {
                    int impulse =
                      -multiply
                        (32768 + bounce,
                         normalSpeed);
                    tmpBuf.copy (normal);
                    tmpBuf.scale (impulse);
                    velocity.add (tmpBuf);
                    int tangentSpeed = velocity.dot (tangent);
                    if (tangentSpeed != 0)
                      {
                        tmpBuf2.copy (tangent);
                        // tangentSpeed is minus the speed along the surface and gravity is
                        // negative: above a speed of -gravity * 9 / 8 (404814 for Golf's
                        // -359834), the impulse becomes that speed.
                        if (tangentSpeed < gravity + (gravity >> 3))
                          impulse = -tangentSpeed;
                        tmpBuf2.scale
                          (multiply
                             (friction,
                              impulse));
                        velocity.add (tmpBuf2);
                      }
                  }
              }
            else
              velocity.set (0, 0, 0);
          }
      }
  }
}
