/*
 * Mutable three-component vector whose updating methods all change this instance in place by going
 * through set or translate, while dot and length only read it; products and quotients go through
 * the inherited fixed-point multiply and divide.
 */
package app.engine;

// A vector of three fixed-point ints, 32768 being 1.

public class SampleBuffer extends FixedMath {
  public int x, y, z;

  public final void set(int x, int y, int z) {
    this.x = x;
    this.y = y;
    this.z = z;
  }

  public final void copy(SampleBuffer v) {
    set(v.x, v.y, v.z);
  }

  public final void add(SampleBuffer v) {
    translate(v.x, v.y, v.z);
  }

  public final void subtract(SampleBuffer v) {
    translate(-v.x, -v.y, -v.z);
  }

  public final void negate() {
    set(-x, -y, -z);
  }

  public final void scale(int s) {
    set(multiply(x, s), multiply(y, s), multiply(z, s));
  }

  // Adds v scaled by s.
  public final void addScaled(SampleBuffer v, int s) {
    translate(multiply(v.x, s), multiply(v.y, s), multiply(v.z, s));
  }

  public final void translate(int dx, int dy, int dz) {
    x += dx;
    y += dy;
    z += dz;
  }

  public final int dot(SampleBuffer v) {
    return multiply(x, v.x) + multiply(y, v.y) + multiply(z, v.z);
  }

  // a x b; either may be this vector.
  public final void cross(SampleBuffer a, SampleBuffer b) {
    set(multiply(a.y, b.z) - multiply(a.z, b.y), multiply(a.z, b.x) - multiply(a.x, b.z),
        multiply(a.x, b.y) - multiply(a.y, b.x));
  }

  public final int length() {
    // Squares are summed as long so they cannot overflow int; the shift brings the 30-bit fraction
    // back to 15 bits before the square root.
    return sqrt(((long) x * x + (long) y * y + (long) z * z) >> 15);
  }

  public final void normalize() {
    int l = length();
    // A zero-length vector stays unchanged instead of dividing by zero.
    if (l != 0) {
      set(divide(x, l), divide(y, l), divide(z, l));
    }
  }
}
