package app.engine;

// One image slot of a SpriteSheet: its size, anchor, stored data and, once decoded, its pixels.

public class FrameInfo {
  int format;
  int width;
  int height;
  // The anchor: the point of the image that sits on the node's position.
  int offsetX;
  int offsetY;
  byte[] data;
  // Format 106 only: length of the image bytes in data, before the alpha runs.
  int imageLength;
  int[] pixels;
  // Set on use and cleared by the eviction sweep, which frees the pixels of unused slots.
  boolean used;

  // Format 114: width*height pixels row by row, 4 bytes each A, R, G, B; alpha 0 is transparent.

  final void decode(int[] out) {
    byte[] d = data;
    int n = width * height;
    for (int i = 0, j = 0; i < n; ++i, j += 4) {
      out[i] = (d[j] & 255) << 24 | (d[j + 1] & 255) << 16 | (d[j + 2] & 255) << 8 | d[j + 3] & 255;
    }
  }

  /**
   * Draws format 114 at 1:1 straight from data, top-left at dest[offset]. Pixels with alpha 0 are
   * skipped. The dest top byte (its depth) is kept, and no depth test is made.
   */
  final void blit(int[] dest, int offset, int stride) {
    byte[] d = data;
    int w = width;
    int j = 0;
    for (int y = height; y != 0; --y) {
      int end = offset + w;
      for (int i = offset; i < end; ++i, j += 4) {
        if (d[j] != 0) {
          dest[i] = dest[i] & 0xff000000 | (d[j + 1] & 255) << 16 | (d[j + 2] & 255) << 8 | d[j + 3] & 255;
        }
      }
      offset += stride;
    }
  }

  /**
   * Draws the decoded pixels scaled by scale (32768 = 1:1) with the top-left at the fixed-point
   * position x, y, inside the clip. A source pixel whose top three bits are 0 is transparent. A
   * depth more than one above the dest top byte (the terrain's, whose march is exact to one step)
   * hides the pixel. Opacity 32768 copies, 256..32767 blends,
   * below 256 halves the dest (a shadow), and 0 draws nothing. The dest top byte is always kept.
   * Returns 1 when the depth test hid the whole sprite (some pixels hidden, none drawn), else 0.
   */
  final int draw(int[] dest, int stride, int base, int clipLeft, int clipTop, int clipRight, int clipBottom, int x, int y, int scale, int depth, int opacity) {
    int[] src = pixels;
    int w = width;
    int h = height;
    int hidden = 0;
    boolean drawn = false;
    if (opacity <= 0 || scale <= 0) {
      return 0;
    }
    for (int py = clipTop; py < clipBottom; ++py) {
      int sy = (int) (((((long) py << 15) - y) << 15) / scale >> 15);
      if (sy < 0 || sy >= h) {
        continue;
      }
      int row = sy * w;
      int line = base + py * stride;
      for (int px = clipLeft; px < clipRight; ++px) {
        int sx = (int) (((((long) px << 15) - x) << 15) / scale >> 15);
        if (sx < 0 || sx >= w) {
          continue;
        }
        int p = src[row + sx];
        if (p >>> 29 == 0) {
          continue;
        }
        int i = line + px;
        int d = dest[i];
        if (depth > (d >>> 24) + 1) {
          hidden = 1;
          continue;
        }
        drawn = true;
        int top = d & 0xff000000;
        if (opacity >= 32768) {
          dest[i] = top | p & 0xffffff;
        } else if (opacity < 256) {
          dest[i] = top | d >> 1 & 0x7f7f7f;
        } else {
          dest[i] = top | FixedMath.blendColor(d, p, opacity) & 0xffffff;
        }
      }
    }
    return drawn ? 0 : hidden;
  }
}
