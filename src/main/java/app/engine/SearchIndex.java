/*
 * Turns the edge shape inherited from Sprite into a 256×256 byte height map, then uses that map
 * for terrain queries and drawing. build rasterizes the edge rows into pixels, using the low byte
 * of each palette color as the height. It then smooths the map with transposing 1-2-1 passes.
 * heightAt interpolates the map bilinearly, and surfaceAt maps the span under a point to a texture
 * slot. paint draws 64×64 texture tiles from the SpriteSheet, shaded by the diagonal height
 * difference through tintColor. build must run before heightAt or paint read pixels.
 */
package app.engine;

public class SearchIndex extends Sprite {
  /**
   * Height map of 256 rows of 256 bytes, row-major; index (row << 8) + column.
   */
  public byte[] pixels;
  int defaultHeight;
  /**
   * Per-palette-entry material values, indexed like colors and filled by setMaterial.
   */
  int[] friction;
  int[] bounce;

  /**
   * Filters both axes: the first pass writes target's rows as scratch's columns, and the second
   * transposes back, so target ends smoothed in both directions in its original orientation.
   */
  private final void smoothPass(byte[] target, byte[] scratch, int radius) {
    this.filterLines(target, scratch, 256, 256, radius);
    this.filterLines(scratch, target, 256, 256, radius);
  }

  // 1-2-1 filter along each line, written transposed into toArray
  private final void filterLines(byte[] fromArray, byte[] toArray, int length, int lineCount, int shift) {
    int round = 1 << shift - 1;
    int lineStart = 0;
    int from = 0;
    // Line l is written to column l, at indexes l, l + lineCount, l + 2*lineCount and so on, so a
    // square buffer comes out transposed.
    for (int l = 0; l < lineCount; ++l) {
      int to = l;
      int last = fromArray[lineStart] & 255;
      int mid = fromArray[lineStart + 1] & 255;
      // End samples count three times, giving (3a + b) / 4. A line of 0, 4, 8 becomes 1, (0 + 8 +
      // 8) >> 2 = 4 and (4 + 24) >> 2 = 7.
      toArray[to] = (byte) (last + (last << 1) + mid >> 2);
      to += lineCount;
      int endIdx = lineStart + length - 1;
      for (from = lineStart + 1; from < endIdx; to += lineCount) {
        int next = fromArray[from + 1] & 255;
        toArray[to] = (byte) (last + (mid << 1) + next >> 2);
        last = mid;
        mid = next;
        ++from;
      }
      int value = fromArray[endIdx] & 255;
      toArray[to] = (byte) (mid + (value + (value << 1)) >> 2);
      lineStart += length;
    }
  }

  final void paint(int[] pixels, int stride, int extra, int left, int top, int right, int bottom) {
    // Map step per screen pixel. At currentScale 32768 it is 2^30 / 2^15 = 32768, which is half a
    // height cell (1 << 16) and one texture pixel (1 << 15).
    int scale = 1073741824 / this.currentScale;
    int slope = this.currentScale >> 4;
    int dest = top * stride + left;
    int skip = stride - (right - left);
    // Invalidates the span cache, so the first pixel always looks up a span and loads buf.
    lastRow = -1;
    int[] buf = null;
    for (int y = top; y < bottom; ++y) {
      int fy = (y - this.clipTop) * scale;
      // rowBase selects the height-map row, one per 1 << 16. texRow selects the row inside the
      // 64-row texture tile, one per 1 << 15.
      int rowBase = fy >> 16 << 8;
      int texRow = (fy >> 15 & 63) << 6;
      int fx = (left - this.clipLeft) * scale;
      for (int x = left; x < right; ++x) {
        int col = fx >> 11;
        // look up a new span only when leaving the cached one
        if (this.lastRow != fy >> 15 || this.spanStart > col || col >= this.spanEnd) {
          // searchSpan also refreshes lastRow, spanStart and spanEnd, which the test above reads.
          // The palette index it returns picks the texture slot.
          int span = this.searchSpan(fx, fy);
          int slotIdx = this.textureIds[span];
          buf = this.source.loadSlot(slotIdx).pixels;
        }
        int p = buf[texRow + (fx >> 15 & 63)];
        int texIdx = rowBase + (fx >> 16);
        // texIdx + 257 is the diagonal neighbour. 65278 + 257 = 65535 is the last valid index, so
        // higher texIdx stay unshaded.
        if (texIdx < 65279) {
          int v = (this.pixels[texIdx] & 255) - (this.pixels[texIdx + 256 + 1] & 255);
          if (v != 0) {
            // A positive difference brightens and a negative one darkens. v << 10 reaches
            // tintColor's 16384 limit at a difference of 16.
            p = this.tintColor(p, v << 10);
          }
        }
        pixels[dest] = p;
        ++dest;
        fx += scale;
      }
      dest += skip;
    }
  }

  /**
   * x and y are 16.16 map coordinates. The result has 12 fraction bits, or is defaultHeight when
   * the cell or its right or lower neighbour lies outside the map.
   */
  public final int heightAt(int x, int y) {
    int ix = x >> 16;
    int iy = y >> 16;
    if (ix >= 0 && ix < 255 && iy >= 0 && iy < 255) {
      int where = (iy << 8) + ix;
      int near = this.pixels[where] & 255;
      int far = this.pixels[where + 1] & 255;
      int below = this.pixels[where + 256] & 255;
      int above = this.pixels[where + 256 + 1] & 255;
      // x >> 4 & 4095 is the top 12 bits of x's fraction. With near 10, far 20 and fraction 0x8000
      // the weight is 2048, so near becomes (10 << 12) + 10*2048 = 15 << 12.
      if (near != far) {
        near = (near << 12) + (far - near) * (x >> 4 & 4095);
      } else {
        near <<= 12;
        if (far == below && far == above) {
          return near;
        }
      }
      if (below != above) {
        below = (below << 12) + (above - below) * (x >> 4 & 4095);
      } else {
        below <<= 12;
      }
      if (near != below) {
        near += (below - near) * (y >> 4 & 4095) >> 12;
      }
      return near;
    } else {
      return this.defaultHeight;
    }
  }

  /**
   * Points outside the sprite get palette index 0 from findSpanIndex, so they return
   * textureIds[0].
   */
  public final int surfaceAt(int x, int y) {
    int value = this.findSpanIndex(x, y);
    return this.textureIds[value];
  }

  public final void build() {
    if (this.pixels == null) {
      this.pixels = this.allocateBytes(65536);
    }
    // Map row i consumes the edges from rowOffsets[2i - 2] up to rowOffsets[2i], which is two edge
    // rows. An edge's x (0..8191) shifted right by 5 gives map column 0..255, and colors run left
    // to right from colors[0].
    byte color0 = (byte) this.colors[0];
    int outIdx = 0;
    int edgeIdx = this.rowOffsets[0];
    for (int i = 1; i <= 256; ++i) {
      int len = 0;
      int edgeEnd = this.rowOffsets[i << 1];
      byte currentColor = color0;
      while (edgeIdx < edgeEnd) {
        int val = this.edges[edgeIdx];
        int offset = (val & 8191) >> 5;
        // Fills with the previous color up to the edge's column. An edge at or left of len only
        // switches the color.
        while (len < offset) {
          this.pixels[outIdx++] = currentColor;
          ++len;
        }
        int colorIdx = val >> 13 & 63;
        currentColor = (byte) this.colors[colorIdx];
        ++edgeIdx;
      }
      while (len < 256) {
        this.pixels[outIdx++] = currentColor;
        ++len;
      }
    }
    // Two smoothPass calls filter each axis twice.
    byte[] scratch = this.allocateBytes(65536);
    this.smoothPass(this.pixels, scratch, 2);
    this.smoothPass(this.pixels, scratch, 2);
    this.releaseBytes(scratch);
    // Uses the same << 12 scale as heightAt, so points outside the map return the corner value.
    this.defaultHeight = (this.pixels[0] & 255) << 12;
  }

  public final void setMaterial(int i, int friction, int bounce) {
    this.friction[i] = friction;
    this.bounce[i] = bounce;
  }

  /**
   * The material arrays are sized like colors.
   */
  final void allocate(int size) {
    super.allocate(size);
    this.friction = new int[size];
    this.bounce = new int[size];
  }

  /**
   * Scales each channel by 1 + amount/32768, with amount clamped to ±16384 (half to one and a half
   * times), then clamps the channel to 0..255. For example, red 200 with amount 8192 gains
   * 200*8192 >> 15 = 50. Alpha bits are dropped.
   */
  final int tintColor(int color, int amount) {
    if (amount < -16384) {
      amount = -16384;
    } else if (amount > 16384) {
      amount = 16384;
    }
    int red = color >> 16 & 255;
    red += red * amount >> 15;
    if (red < 0) {
      red = 0;
    } else if (red > 255) {
      red = 255;
    }
    int green = color >> 8 & 255;
    green += green * amount >> 15;
    if (green < 0) {
      green = 0;
    } else if (green > 255) {
      green = 255;
    }
    int blue = color & 255;
    blue += blue * amount >> 15;
    if (blue < 0) {
      blue = 0;
    } else if (blue > 255) {
      blue = 255;
    }
    return (red << 16) + (green << 8) + blue;
  }
}
