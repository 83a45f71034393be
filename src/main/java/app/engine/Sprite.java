/*
 * Stores a shape as per-row edge lists sorted by x, built by clipEdge and then queried or drawn.
 * All edges share one int array used as a gap buffer: rowOffsets gives each row's start, and the
 * gapSize free slots sit just behind row rowEnd - 1. insertEdge moves that gap to the row it
 * writes, so nearby inserts shift little data. init must run first. compactEdges moves the gap to
 * the end and resets rowCursors. searchSpan and findSpanIndex use those cursors and a cached span
 * to find the palette index under a point. paint fills rows between edges with antialiased
 * coverage and treats color 0 as transparent.
 */
package app.engine;

public class Sprite extends Loader {
  /**
   * Texture slot in source for each palette index, set by setTexture.
   */
  int[] textureIds;
  SpriteSheet source;
  int lastColor;
  /**
   * spanStart and spanEnd bound the columns (x >> 11 units) of row lastRow over which lastColor is
   * known to hold.
   */
  int spanStart;
  int spanEnd;
  public int[] colors;
  public int colorCount;
  /**
   * Packed edges: bits 0-12 are x, bits 13-18 the palette index, and bits 19-31 the signed x
   * change across the row.
   */
  int[] edges;
  int edgeCapacity;
  /**
   * The gap occupies the gapSize slots ending at rowOffsets[rowEnd].
   */
  int rowEnd;
  int gapSize;
  int widthLimit;
  int heightLimit;
  int[] rowOffsets;
  int[] rowCursors;
  public int angle;
  int lastRow;

  /**
   * Linear search over the palette. A missing color is appended at colorCount, which starts at 1,
   * so appended colors begin at index 1.
   */
  public final int indexOfColor(int color) {
    int colorIndex;
    for (colorIndex = 0; colorIndex < this.colorCount; ++colorIndex) {
      if (this.colors[colorIndex] == color) {
        return colorIndex;
      }
    }
    ++this.colorCount;
    this.colors[colorIndex] = color;
    return colorIndex;
  }

  /**
   * startY is the row. startX and endX are the edge's x at the top and bottom of that row, in x >>
   * 11 units.
   */
  private final void insertEdge(int startX, int startY, int endX, int side, int color, boolean first) {
    // Clamping keeps x within its 13 bits and dx within ±4095, so the packing below cannot spill
    // into the other fields.
    if (startX > 8191) {
      startX = 8191;
    }
    int dx = endX - startX;
    if (dx < -4095) {
      dx = -4095;
    } else if (dx > 4095) {
      dx = 4095;
    }
    int[] rOffsets = this.rowOffsets;
    int idx = rOffsets[startY];
    int endIdx = rOffsets[startY + 1];
    // When this row is the one the gap trails, the row's content ends before the gap.
    if (startY + 1 == this.rowEnd) {
      endIdx -= this.gapSize;
    }

    int[] allocated = this.edges;
    int remove = 0;
    // find the insertion point, edges of a row are ordered by x
    for (; idx < endIdx; ++idx) {
      int edge = this.edges[idx];
      int pX = edge & 8191;
      // At an equal x on a segment's first row, the smaller dx goes first, so edges leaving one
      // point stay ordered by slope.
      if (startX < pX || startX == pX && first && dx < edge >> 19) {
        break;
      }
    }

    // the free gap sits behind row rowEnd - 1; move it behind this row
    int gap = this.gapSize;
    // No free slot: grows the array by 2048 and copies the tail after endIdx 2048 slots further
    // on. The new gap then lands behind this row, and every later row start shifts.
    if (gap == 0) {
      gap = 2048;
      this.edgeCapacity += gap;
      this.edges = this.allocateInts(this.edgeCapacity);
      System.arraycopy(allocated, 0, this.edges, 0, endIdx);
      System.arraycopy(allocated, endIdx, this.edges, endIdx + gap, this.edgeCapacity - endIdx - gap);
      this.releaseInts(allocated);
      allocated = this.edges;
      int row = startY + 1;
      for (; row <= this.height; ++row) {
        rOffsets[row] += gap;
      }
    } else if (startY + 1 < this.rowEnd) {
      System.arraycopy(allocated, endIdx, allocated, endIdx + gap, rOffsets[this.rowEnd] - gap - endIdx);
      for (int row = startY + 1; row < this.rowEnd; ++row) {
        rOffsets[row] += gap;
      }
    } else if (this.rowEnd < startY + 1) {
      int gapStart = rOffsets[this.rowEnd];
      System.arraycopy(allocated, gapStart, allocated, gapStart - gap, rOffsets[startY + 1] - gapStart);

      for (int row = this.rowEnd; row < startY + 1; ++row) {
        rOffsets[row] -= gap;
      }
      if (startY >= this.rowEnd) {
        idx -= gap;
        endIdx -= gap;
      }
    }

    // The gap now trails row startY, and the new edge takes one slot from it.
    this.rowEnd = startY + 1;
    if (remove != 0) {
      this.gapSize = gap + 1;
      System.arraycopy(allocated, idx + 1, allocated, idx, endIdx - idx - 1);
    } else {
      this.gapSize = gap - 1;
      System.arraycopy(allocated, idx, allocated, idx + 1, endIdx - idx);
    }

    // Example: x 100, index 3 and dx -2 decode as edge & 8191 = 100, edge >> 13 & 63 = 3 and, by
    // the signed shift, edge >> 19 = -2.
    int packedEdge = startX | color << 13 | dx << 19;
    allocated[idx] = packedEdge;
  }

  /**
   * For each screen row, walks that row's edges left to right, keeping the color on the left of
   * the current edge, starting with colors[0]. Positions use 32768 per pixel cell, and edge x is
   * widened by << 11.
   */
  void paint(int[] pixels, int stride, int extra, int left, int top, int right, int bottom) {
    // Source units per screen pixel; currentScale 32768 gives 32768.
    int step = this.currentScale == 32768 ? 32768 : 1073741824 / this.currentScale;
    int loff = top * stride + left;
    int rem = stride - (right - left);
    int startX = (left - this.clipLeft) * step;
    int drawY = (top - this.clipTop) * step;
    int[] edges = this.edges;

    for (int y = top; y < bottom; ++y) {
      int drawX = startX;
      int rowIndex = drawY >> 15;

      int from = this.rowOffsets[rowIndex];
      int to = this.rowOffsets[rowIndex + 1];
      int drawnColor = this.colors[0];

      int x = left;
      for (; from < to && x < right; ++from) {
        int edge = edges[from];
        int fxStart = (edge & 8191) << 11;
        int fxDelta = edge >> 19 << 11;
        int fxEnd = fxStart + fxDelta;
        // Leftward edges are turned around so that fxStart..fxEnd is the covered range and fxDelta
        // its width.
        if (fxEnd < fxStart) {
          int temp = fxStart;
          fxStart = fxEnd;
          fxEnd = temp;
          fxDelta = -fxDelta;
        }
        // fill with the current color up to the cell where the edge begins
        int cellStart = fxStart & -32768;
        for (; drawX < cellStart && x < right; drawX += step, ++x) {
          if (drawnColor != 0) {
            pixels[loff] = drawnColor;
          }
          ++loff;
        }
        int nextColor = this.colors[edge >> 13 & 63];
        int cellEnd = cellStart + 32768;
        // blend the pixels the edge passes through by their coverage
        for (; drawX < fxEnd && x < right; drawX += step, ++x) {
          // Coverage is a 0..32768 weight passed to blendColor. An edge inside one cell uses its
          // midpoint offset in the cell. The first and last cells use triangle areas, and middle
          // cells use the distance from fxStart to the cell centre divided by fxDelta.
          int coverage;
          if (fxEnd <= cellEnd) {
            coverage = (fxStart & 32767) + (fxDelta >> 1);
          } else if (drawX < cellEnd) {
            int d = cellEnd - fxStart;
            coverage = 32768 - (d * d / fxDelta >> 1);
          } else if (drawX < (fxEnd & -32768)) {
            coverage = 32768 - divide((drawX & -32768) + 16384 - fxStart, fxDelta);
          } else {
            int d = fxEnd & 32767;
            coverage = d * d / fxDelta >> 1;
          }
          // A transparent color (0) is replaced by the pixel already there, so blending keeps the
          // background.
          int bc = nextColor == 0 ? pixels[loff] : nextColor;
          int dc = drawnColor == 0 ? pixels[loff] : drawnColor;
          pixels[loff] = blendColor(bc, dc, coverage);
          ++loff;
        }

        drawnColor = nextColor;
      }

      // After the last edge, the row keeps the final color; if that color is transparent, the rest
      // of the row is skipped.
      if (drawnColor == 0) {
        int run = right - x;
        if (run > 0) {
          loff += run;
        }
      } else {
        for (; x < right; ++x) {
          if (drawnColor != 0) {
            pixels[loff] = drawnColor;
          }
          ++loff;
        }
      }
      drawY += step;
      loff += rem;
    }
  }

  /**
   * Slides the edges after the gap left, so the used slots are contiguous, and points every row
   * cursor at its row start. Returns the number of used slots, which rowOffsets[height] then
   * equals. If rowEnd is already height, the gap is already at the end.
   */
  public final int compactEdges() {
    ++this.stateHash;
    int gapStart = this.rowOffsets[this.rowEnd];
    int gap = this.gapSize;
    if (this.gapSize != 0 && this.rowEnd < this.height) {
      System.arraycopy(this.edges, gapStart, this.edges, gapStart - this.gapSize, this.edgeCapacity - gapStart);
      for (int row = this.rowEnd; row <= this.height; ++row) {
        this.rowOffsets[row] -= gap;
      }
    }

    for (int row = 0; row < this.height; ++row) {
      this.rowCursors[row] = this.rowOffsets[row];
    }
    return this.edgeCapacity - gap;
  }

  /**
   * x and y use 1 << 15 per pixel. A point in the cached span of the same row returns lastColor
   * without scanning, and points outside the sprite give 0.
   */
  public final int findSpanIndex(int x, int y) {
    if (x < 0 || x >= this.widthLimit || y < 0 || y >= this.heightLimit) {
      return 0;
    }
    int col = x >> 11;
    if (((y >> 15) == this.lastRow) && (col >= this.spanStart) && (col < this.spanEnd)) {
      return this.lastColor;
    } else {
      return this.searchSpan(x, y);
    }
  }

  /**
   * Returns the palette index of the region holding the point in row y >> 15 and caches the
   * columns where that answer holds. rowCursors[row] remembers the last edge passed, so points
   * scanned in order start near their answer; compactEdges sets the cursors to the row starts.
   */
  public final int searchSpan(int x, int y) {
    int col = x >> 11;
    int row = y >> 15;
    this.lastRow = row;
    this.spanStart = 0;
    int end = this.rowOffsets[row + 1];
    int[] edges = this.edges;
    int idx = this.rowCursors[row];
    if (idx < end) {
      int edgeX;
      int delta;
      int edgeEnd;
      int colorNo;
      // step back from the cached cursor until an edge lies left of the column
      while (true) {
        int edge = edges[idx];
        edgeX = edge & 8191;
        delta = edge >> 19;
        edgeEnd = edgeX + delta;
        // The edge is wholly left of the column when both its ends are, and the span then starts
        // at its right end.
        if (col >= edgeX && col > edgeEnd) {
          this.spanStart = delta < 0 ? edgeX : edgeEnd;
          colorNo = edge >> 13 & 63;
          if (++idx == end) {
            this.spanEnd = Integer.MAX_VALUE;
            this.lastColor = 0;
            return 0;
          }
          break;
        }
        if (idx == this.rowOffsets[row]) {
          colorNo = 0;
          break;
        }
        idx--;
        this.rowCursors[row] = idx;
      }

      // advance over the edges that still lie left of the point
      for (; idx < end; ++idx) {
        int edge = edges[idx];
        edgeX = edge & 8191;
        delta = edge >> 19;
        edgeEnd = edgeX + delta;
        // Stops at the first edge right of the point. Either both of its ends are right of the
        // column, or x is left of the edge's position at the sub-row height. That position is
        // (edgeX << 11) plus delta * frac >> 4, which equals (delta << 11) * frac >> 15.
        if (col < edgeX && col <= edgeEnd || (col < edgeX || col < edgeEnd) && x < (edgeX << 11) + (delta * (y & 32767) >> 4)) {
          break;
        }
        this.rowCursors[row] = idx;
        this.spanStart = delta < 0 ? edgeX : edgeEnd;
        colorNo = edge >> 13 & 63;
      }

      this.lastColor = colorNo;
      // The span ends at the left end of the next edge.
      this.spanEnd = delta < 0 ? edgeEnd : edgeX;
      return colorNo;
    }

    this.spanEnd = Integer.MAX_VALUE;
    this.lastColor = 0;
    return 0;
  }

  /**
   * Sets every row start to 0 and rowOffsets[height] to the capacity, so the whole array is one
   * gap behind the last row. A repeat call reuses the arrays and keeps the earlier capacity.
   */
  final void init(int width, int height, int capacity, int maxColors) {
    this.allocate(maxColors);
    this.setSize(width, height);
    int len = height + 1;

    if (this.rowOffsets != null) {
      while (len-- != 0) {
        this.rowOffsets[len] = 0;
      }
    } else {
      this.rowOffsets = this.allocateInts(len);
      this.rowCursors = this.allocateInts(len);
      this.edgeCapacity = capacity;
      this.edges = this.allocateInts(this.edgeCapacity);
    }

    this.rowEnd = height;
    this.rowOffsets[height] = this.edgeCapacity;
    this.gapSize = this.edgeCapacity;
  }

  /**
   * Adds the segment as one edge for each row it crosses, with row = y >> 15 and edge x = x >> 11.
   * The row holding y2 is excluded, and a segment inside one row adds nothing.
   */
  public final void clipEdge(int x1, int y1, int x2, int y2, int c1, int c2) {
    int yStart = y1 >> 15;
    int yEnd = y2 >> 15;
    int dy = yEnd - yStart;
    if (dy == 0) {
      return;
    }
    // Segments are walked downward. The stored palette index is c1 for downward segments and c2
    // for upward ones.
    if (dy > 0) {
      int tmp = c1;
      c1 = c2;
      c2 = tmp;
    } else {
      int tmpX = x1;
      x1 = x2;
      x2 = tmpX;
      int tmpY = yStart;
      yStart = yEnd;
      yEnd = tmpY;
      dy = -dy;
    }
    int xStart = x1 >> 11;
    int xEnd = x2 >> 11;
    // Per-row x step with 15 fraction bits. Going from edge x 0 to 32 over 4 rows gives 8 << 15,
    // so each row's edge spans 8 units.
    int step = xEnd - xStart << 15;
    if (dy > 1) {
      step /= dy;
    }
    int currentX = xStart << 15;
    // Rasterize the edge row by row
    for (int y = yStart; y < yEnd; ++y) {
      int nextX = currentX + step;
      this.insertEdge(currentX >> 15, y, nextX >> 15, c1, c2, y == yStart);
      currentX = nextX;
    }
  }

  public final void setShade(int i, int color) {
    this.colors[i] = color;
  }

  /**
   * colorCount starts at 1, keeping colors[0] as the color paint starts each row with.
   */
  void allocate(int size) {
    this.colors = new int[size];
    this.textureIds = new int[size];
    this.colorCount = 1;
  }

  /**
   * One source serves every palette entry, and the last call sets it.
   */
  public final void setTexture(int paletteIdx, SpriteSheet source, int srcIdx) {
    this.source = source;
    this.textureIds[paletteIdx] = srcIdx;
  }

  public final void setSize(int w, int h) {
    super.setSize(w, h);
    // Limits in point units (1 << 15 per pixel), checked by findSpanIndex.
    this.widthLimit = w << 15;
    this.heightLimit = h << 15;
  }
}
