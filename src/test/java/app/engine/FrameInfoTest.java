/*
 * Tests decoding and drawing of format-114 FrameInfo images. image() packs each ARGB int into four
 * big-endian bytes and decodes them into pixels. draw takes the destination, stride, base offset,
 * a clip rectangle, a source position in 1/32768 pixels, a scale where 32768 is 1, a depth, and an
 * opacity where 32768 is full.
 */
package app.engine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class FrameInfoTest {
  private static FrameInfo image(int w, int h, int[] argb) {
    FrameInfo f = new FrameInfo();
    f.format = 114;
    f.width = w;
    f.height = h;
    f.data = new byte[w * h * 4];
    for (int i = 0; i < argb.length; ++i) {
      for (int k = 0; k < 4; ++k) {
        // Alpha comes first: for 0xff102030, k = 0 gives 0xff and k = 3 gives 0x30.
        f.data[i * 4 + k] = (byte) (argb[i] >>> (24 - 8 * k));
      }
    }
    f.pixels = new int[w * h];
    f.decode(f.pixels);
    return f;
  }

  private static int[] screen(int n, int value) {
    int[] d = new int[n];
    for (int i = 0; i < n; ++i) d[i] = value;
    return d;
  }

  @Test public void decodeGivesArgb() {
    int[] argb = {0xff102030, 0x00ffffff, 0x80405060, 0xff708090};
    assertArrayEquals(argb, image(2, 2, argb).pixels);
  }

  @Test public void halfScaleCoversHalfTheSize() {
    FrameInfo f = image(4, 4, screen(16, 0xffffffff));
    int[] d = screen(64, 0xff000000);
    // Scale 16384 halves the 4x4 image to cover 2x2 of the 8x8 destination.
    assertEquals(0, f.draw(d, 8, 0, 0, 0, 8, 8, 0, 0, 16384, 0, 32768));
    for (int i = 0; i < 64; ++i)
      assertEquals(i % 8 < 2 && i / 8 < 2 ? 0xffffffff : 0xff000000, d[i]);
  }

  @Test public void nothingOutsideTheClip() {
    FrameInfo f = image(4, 4, screen(16, 0xffffffff));
    int[] d = screen(64, 0xff000000);
    f.draw(d, 8, 0, 3, 3, 5, 5, 2 << 15, 2 << 15, 32768, 0, 32768);
    for (int i = 0; i < 64; ++i) {
      int px = i % 8, py = i / 8;
      assertEquals(px >= 3 && px < 5 && py >= 3 && py < 5 ? 0xffffffff : 0xff000000, d[i]);
    }
  }

  @Test public void nearerTerrainHidesThePixel() {
    FrameInfo f = image(1, 1, new int[] {0xff123456});
    int[] d = {0x0a000000};
    // The destination's top byte 0x0a holds depth 10, so depth 20 leaves the pixel unchanged and
    // returns 1, while depth 0 draws and keeps 0x0a.
    assertEquals(1, f.draw(d, 1, 0, 0, 0, 1, 1, 0, 0, 32768, 20, 32768));
    assertEquals(0x0a000000, d[0]);
    assertEquals(0, f.draw(d, 1, 0, 0, 0, 1, 1, 0, 0, 32768, 0, 32768));
    assertEquals(0x0a123456, d[0]);
  }

  @Test public void opacity128HalvesTheDest() {
    FrameInfo f = image(1, 1, new int[] {0xffffffff});
    int[] d = {0x0a804020};
    // Each destination channel is halved, 0x80 to 0x40, 0x40 to 0x20 and 0x20 to 0x10, even with a
    // white source.
    assertEquals(0, f.draw(d, 1, 0, 0, 0, 1, 1, 0, 0, 32768, 10, 128));
    assertEquals(0x0a402010, d[0]);
  }
}
