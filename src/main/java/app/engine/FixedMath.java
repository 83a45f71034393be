package app.engine;

// Base class with fixed-point integer math and tracked array allocation.

public class FixedMath {
  // "Free" memory before triggering the garbage collector.
  public static int freeMemory;
  public static SpriteSheet memoryListener;

  public static boolean debugMode;

  // Indicates whether we are allowed to perform allocations to evaluate
  // that an allocation of that size would succeed without running a
  // garbage collection.
  public static boolean gcEnabled;

  /**
   * This is a byte budget lowered by each allocation. When it runs out, gc runs and the budget
   * restarts from the runtime's free memory, less the request and a 0x8000-byte reserve.
   */
  final void reserveMemory(int free) {
    freeMemory -= free;
    if (freeMemory < 0) {
      Runtime rt = Runtime.getRuntime();
      rt.gc();
      int available = (int)rt.freeMemory();

      freeMemory = available - free - 0x8000;
      if (freeMemory < 0 && gcEnabled) {
        try {
          // With gcEnabled, a test allocation is made. If free memory reads the same afterwards,
          // the method returns without asking the listener. OutOfMemoryError is ignored.
          byte [] b = new byte[free];
          if ((int)rt.freeMemory() == available) return;
        } catch (OutOfMemoryError e) { }
      }
    }
    // The listener is asked to release the shortfall.
    if (freeMemory < 0 && (memoryListener != null))
      memoryListener.releaseMemory(-freeMemory);
  }

  final byte [] allocateBytes(int n) {
    reserveMemory(n);
    return new byte[n];
  }
  
  final short [] allocateShorts(int n) {
    // Counted in bytes, at 2 per short.
    reserveMemory(n << 1);
    return new short[n];
  }

  final int [] allocateInts(int n) {
    reserveMemory(n << 2);
    return new int[n];
  }

  // Gradient: t = 0: color1 and t = 0x8000: color2
  static final int blendColor(int color1, int color2, int t) {
    // Equal colors keep their alpha. Otherwise the result is opaque. For example, red 0 to 255 at
    // t = 0x4000 gives 127.
    if (color1 == color2) return color1;
    int red1 = (color1 >> 16) & 0xff;
    int green1 = (color1 >> 8) & 0xff;
    int blue1 = color1 & 0xff;
    int red2 = (color2 >> 16) & 0xff;
    int green2 = (color2 >> 8) & 0xff;
    int blue2 = color2 & 0xff;
    return (0xff000000
        + ((red1 + ((red2 - red1) * t >> 15)) << 16)
        + ((green1 + ((green2 - green1) * t >> 15)) << 8)
        + (blue1 + ((blue2 - blue1) * t >> 15)));
  }

  public final void releaseBytes(byte[] a) {
    // This only adds back to the budget, so each array must be released once.
    freeMemory += a.length;
  }

  public final void releaseInts(int[] a) {
    freeMemory += a.length << 2;
  }

  public static final int abs(int a) {
    return (a < 0 ? -a : a);
  }

  // Polynomial approximation of the angle; a full turn is 0x8000.
  public final int atan2(int y, int x) {
    int n = y;
    if (n < 0) n = -n;
    int m = x;
    if (m < 0) m = -x;
    int sum = m + n;
    // Avoids dividing by zero. With (0, 0) this returns 0x1000.
    if (sum == 0) sum = 1;
    int r, offset;
    // An offset of 0x1000 is an eighth turn and 0x3000 three eighths. For example, y = x = 1 gives
    // r = 0 and 0x1000.
    if (x >= 0) {
      r = divide(x-n, sum);
      offset = 0x1000;
    } else {
      r = divide(x+n, sum);
      offset = 0x3000;
    }
    int angle = multiply(0x3ff, multiply(r, multiply(r, r))) - multiply(0x13ff, r) + offset;
    if (y < 0) return -angle;
    return angle;
  }

  public static final int cos(int rad) {
    // A quarter turn is 0x2000.
    return sin(rad + 0x2000);
  }

  // Length of the hypotenuse of a right triangle with legs a and b.
  public static final int hypot(int a, int b) {
    // The sum of squares is a long, and >> 15 keeps it in fixed-point. For example, legs 3 *
    // 0x8000 and 4 * 0x8000 give 5 * 0x8000.
    return sqrt(((long)a*a + (long)b*b) >> 15);
  }

  public static final int divide(int a, int b) {
    // b = 0 throws ArithmeticException, and the quotient is truncated to an int.
    return (int)(((long)a << 15) / b);
  }

  public static final int multiply(int a, int b) {
    if (a == 0 || b == 0)
      return 0;
    if (a == 0x8000)
      return b;
    if (b == 0x8000)
      return a;
    return (int)((long)a * b >> 15);
  }

  // Polynomial approximation of the sine; a full turn is 0x8000,
  // the result is fixed-point with 0x8000 being 1.
  public static final int sin(int rad) {
    int phase = rad & 0x1fff;
    // The phase is mirrored within each half turn, and bit 0x4000 negates the second half.
    if ((rad & 0x2000) != 0) phase = 0x2000 - phase;
    int x = -0x4000 + (phase << 2);
    int result = multiply(-0x6cd5, multiply(x, x)) + 0x5b35 + x;
    if ((rad & 0x4000) != 0) result = -result;
    return result;
  }

  public static final int sqrt(long a) {
    if (a == 0) return 0;
    if (a < 0) a = -a;
    // The starting guess is at least the root, so Newton steps descend. a << 15 needs a below
    // 2^48. Negative input uses its absolute value.
    long r = (a + 0x8000) >> 1;
    long s = a << 15;
    for (;;) {
      long next = (r + s / r) >> 1;
      if (r-next < 4) return (int)next;
      r = next;
    }
  }

  final int unsignedShift(int a, int n) {
    // >>> avoids sign extension, so 0xff000000 gives 255.
    return a >>> n;
  }

}
