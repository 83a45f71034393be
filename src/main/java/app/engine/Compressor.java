package app.engine;

public
class Compressor
  extends FixedMath
{
  public
  Compressor ()
  {
    inputBuf = new SampleBuffer ();
    searchBuf = new SampleBuffer ();
    bestBuf = new SampleBuffer ();
    gain = 1;
    outBuf = new SampleBuffer ();
  }

  int bestOffset;

  static int blockSize;

  SearchIndex source;

  public
  boolean found;

  public
  int distance;

  public
  SampleBuffer window = new SampleBuffer ();

  private 
  final boolean exit ()
  {
    final int chunkIndex = window.x;
    final int semitone = window.z;

    final int centroid = source.heightAt
      (chunkIndex,
       semitone);

    // A negative distance means the window is below source.heightAt, and it is then lifted onto
    // it.
    distance = window.y - centroid;
    final boolean inRange = distance < 0;
    if (inRange)
      {
        distance = 0;
        window.y = centroid;
        final int jumpIndex =
          source.findSpanIndex
            (chunkIndex,
             semitone);
        // bestOffset and lag change only on a hit; otherwise the last values stay.
        bestOffset = source.entryKeys [jumpIndex];
        lag = source.entryValues [jumpIndex];
        // The two vectors span one unit (32768) along x and back along z; their normalized cross
        // product is the normal kept in searchBuf.
        tmpBuf.set
          (32768,
           source.heightAt
             (chunkIndex + 32768,
              semitone) - centroid,
           0);
        tmpBuf2.set
          (0,
           source.heightAt
             (chunkIndex,
              semitone - 32768) - centroid,
           -32768);
        searchBuf.cross (tmpBuf, tmpBuf2);
        searchBuf.normalize ();
        // Built from residual and the normal, so bestBuf is perpendicular to the normal.
        bestBuf.cross (searchBuf, residual);
        bestBuf.cross (bestBuf, searchBuf);
        bestBuf.negate ();
        bestBuf.normalize ();
      }
    return inRange;
  }

  SampleBuffer inputBuf;

  int lag;

  SampleBuffer searchBuf;

  SampleBuffer bestBuf;

  int gain;

  SampleBuffer outBuf;

  SampleBuffer tmpBuf = new SampleBuffer ();

  SampleBuffer tmpBuf2 = new SampleBuffer ();

  public
  SampleBuffer residual = new SampleBuffer ();

  public
  SampleBuffer delta = new SampleBuffer ();

  public
  final void getTickString ()
  {
    // With gain 0 the output is just (0, blockSize, 0).
    if (gain != 0)
      {
        outBuf.copy (residual);
        if (distance > 32768)
          outBuf.subtract (delta);
        outBuf.negate ();
        int range =
          residual.length () >> 15;
        // range is the whole-unit part of residual's length, so the scale grows with its square
        // times gain.
        int power = range * range * gain;
        outBuf.scale (power);
        outBuf.translate
          (0,
           blockSize,
           0);
      }
    else
      outBuf.set
        (0,
         blockSize,
         0);
    if (found)
      {
        tmpBuf.copy (outBuf);
        tmpBuf.negate ();
        int highpassPower = tmpBuf.dot (searchBuf);
        tmpBuf.copy (searchBuf);
        tmpBuf.scale (highpassPower);

        final int dither =
          multiply
            (bestOffset,
             tmpBuf.length ());

        tmpBuf.addScaled
          (bestBuf,
           dither);

        outBuf.add (tmpBuf);
      }
    inputBuf.copy (outBuf);
  }

  public
  final SampleBuffer getPosition ()
  {
    // Returns the live window, not a copy.
    return window;
  }

  public
  static final void setGravity (int s)
  {
    // blockSize is static, so this sets it for every instance.
    blockSize = s;
  }

  public
  final void setTerrain (SearchIndex index)
  {
    source = index;
  }

  public
  final void setPosition (int offset, int v1, int v2)
  {
    window.set (offset, v1, v2);
  }

  public
  final void setVelocity (int a, int b, int c)
  {
    residual.set (a, b, c);
  }

  public
  final void step (int inputLevel)
  {
    // advance in steps of at most 512
    while (inputLevel != 0)
      {
        // A step of 1300 runs as 512, 512 and 276.
        int outputLevel = inputLevel;
        if (outputLevel > 512)
          outputLevel = 512;
        inputLevel -= outputLevel;
        // Order matters: the input comes from the current residual, which then moves the window
        // before the hit test.
        getTickString ();
        residual.addScaled (inputBuf, outputLevel);
        window.addScaled (residual, outputLevel);
        found = exit ();
        if (found)
          {
            // With bestOffset at 32768 and lag 0, a hit zeroes residual outright.
            if (bestOffset != 32768 ||
                lag != 0)
              {
                final int quadrature =
                  residual.dot (searchBuf);
                // Only motion into the surface, a negative dot with the normal, is corrected.
                if (quadrature < 0)
                  {
                    int power =
                      -multiply
                        (32768 + lag,
                         quadrature);
                    tmpBuf.copy (searchBuf);
                    tmpBuf.scale (power);
                    residual.add (tmpBuf);
                    int diffPower = residual.dot (bestBuf);
                    if (diffPower != 0)
                      {
                        tmpBuf2.copy (bestBuf);
                        // diffPower is minus the speed along the surface and blockSize (gravity)
                        // is negative: above a speed of -blockSize * 9 / 8 (404814 for Golf's
                        // -359834), the power becomes that speed.
                        if (diffPower < blockSize + (blockSize >> 3))
                          power = -diffPower >> 0;
                        tmpBuf2.scale
                          (multiply
                             (bestOffset,
                              power));
                        residual.add (tmpBuf2);
                      }
                  }
              }
            else
              residual.set (0, 0, 0);
          }
      }
  }
}
