/*
 * Draws a height-map landscape into an int pixel buffer and places child Loader objects over it by
 * perspective. drawScanlines casts one ray per pair of columns from the bottom row upward, filling
 * rows with texels picked per terrain cell and then the sky gradient above. paint routes this
 * through the back buffer when one exists and then draws the children on top. The heading and its
 * cached cosine and sine feed the ray march, layoutChild, rotateX and rotateZ, and lookAt and
 * setHeading keep all three in step. setHorizon and then setSkyColors must run before the first
 * paint, because drawScanlines reads the arrays they build.
 */
package app.engine;

// GameCore wrapper — perspective depth-scaling and scanline-base colour-gradient fill.
public class Scene extends GameCore {
  public SearchIndex terrain;
  public SpriteSheet textures;
  public int sinHeading;
  public int cosHeading = 32768;
  /**
   * Texture cell index used where the ray lies outside 0..0x1000000 in either axis.
   */
  public int waterMaterial;
  /**
   * Screen row whose ray is level; rows below it look down.
   */
  int horizon;
  /**
   * Terrain top row per column from the last draw that started at row 0.
   */
  short[] columnTops;
  int[] skyColors;
  int heading;
  /**
   * Set when the camera state changes; while it is set, the back buffer is redrawn.
   */
  boolean dirty;
  // cosHeading = cos(heading), sinHeading = sin(heading).
  public final int getHeading() {
    return heading;
  }
  public final void lookAt(int x, int y) {
    heading = atan2(x - worldX, worldZ - y);
    cosHeading = cos(heading);
    sinHeading = sin(heading);
  }
  public final void setHeading(int i) {
    // Masking wraps the heading into 0..0x7fff, so 0x8005 becomes 5; the trigonometry is
    // recomputed only on a change.
    int idx = i & 0x7fff;
    if(idx != heading) {
      heading = idx;
      cosHeading = cos(idx);
      sinHeading = sin(idx);
    }
  }
  public final void rotatePitch(int x) {
    // Moves the camera x units along the depth axis that rotateZ and layoutChild measure, leaving
    // worldY unchanged.
    setWorldPosition(worldX + multiply(x, sinHeading), worldY, worldZ - multiply(x, cosHeading));
  }
  public final void setDistance(int i) {
    // Puts the height at the sampled surface plus i. Without a terrain nothing changes.
    if(terrain != null)
      setWorldPosition(worldX, terrain.heightAt(worldX, worldZ) + i, worldZ);
  }
  public final void setHorizon(int i) {
    horizon = i;
  }
  final void updateState(int moveX, int moveY, int moveZ) {
    int hash = worldX + worldY + worldZ + heading + horizon + width + height;
    if(hash != stateHash) {
      stateHash = hash;
      dirty = true;
      // On a camera change every child is laid out and its hash refreshed, so the else branch
      // skips them on the next call.
      setTransform(moveX, moveY, moveZ);
      propagateClip(clipLeft, clipTop, clipRight, clipBottom);
      for(Loader child = firstChild; child != null; child = child.nextSibling) {
        child.stateHash = child.worldX + child.worldY + child.worldZ + child.frame;
        layoutChild(child);
      }
    } else {
      for(Loader child = firstChild; child != null; child = child.nextSibling) {
        int childHash = child.worldX + child.worldY + child.worldZ + child.frame;
        if(childHash != child.stateHash) {
          child.stateHash = childHash;
          // pushClip runs with the clip from before layoutChild and again with the clip after it.
          child.pushClip();
          layoutChild(child);
          child.pushClip();
        }
      }
    }
  }
  public final void layoutChild(Loader child) {
    int dx = child.worldX - worldX;
    int dy = worldZ - child.worldZ;
    // dist is depth along the view and perp the sideways offset, as rotateZ and rotateX compute
    // them.
    int dist = multiply(dy, cosHeading) + multiply(dx, sinHeading);
    // Outside this depth range the clip is emptied, so drawChildren paints nothing for the child.
    if(dist > 0x40000 && dist < 267911168) {
      int perp = multiply(dx, cosHeading) - multiply(dy, sinHeading);
      int dz = child.worldY - worldY;
      int zoom = child.zoom;
      // Example: dist 2^19 gives inv 2^20; a perp of 32768 then places the child 2^20, i.e. 32
      // pixels, right of the middle column (width << 14), and zoom 32768 gives scale 2^20.
      // Doubling dist halves both.
      long inv = (512L << 30) / dist;
      child.setTransform((width << 14) + (int)(inv * perp >> 15), (horizon << 15) - (int)(inv * dz >> 15), (int)(inv * zoom >> 15));
      child.setZOrder((dist >> 1) - 32768);
    } else {
      child.clipLeft = 0;
      child.clipRight = 0;
      child.clipTop = 0;
      child.clipBottom = 0;
    }
  }
  final void paint(int[] dst, int stride, int origin, int left, int top, int right, int bottom) {
    if(backBuffer != null) {
      if(dirty) {
        // After a partial redraw the buffer stays dirty, so refresh repaints it in full.
        dirty = left != 0 || top != 0 || right != width || bottom != height;
        drawScanlines(backBuffer, stride, origin, left, top, right, bottom);
      }
      super.paint(dst, stride, origin, left, top, right, bottom);
    } else {
      drawScanlines(dst, stride, origin, left, top, right, bottom);
    }
    drawChildren(dst, stride, origin, left, top, right, bottom);
  }
  private void drawChildren(int[] dst, int stride, int origin, int left, int top, int right, int bottom) {
    for(Loader child = firstChild; child != null; child = child.nextSibling) {
      SpriteSheet sheet = child.sheet;
      if(sheet != null) {
        int currentScale = child.currentScale;
        int cLeft = child.clipLeft;
        int cTop = child.clipTop;
        int cRight = child.clipRight;
        int cBottom = child.clipBottom;
        int shadowOffset;
        if(child.shadow) {
          // Example: clip top 10 and bottom 50 give an offset of 20, which trims the main paint's
          // left edge.
          shadowOffset = child.clipBottom - child.clipTop >> 1;
          cLeft += shadowOffset;
        } else {
          shadowOffset = 0;
        }
        if(cLeft < left)
          cLeft = left;
        if(cTop < top)
          cTop = top;
        if(cRight > right)
          cRight = right;
        if(cBottom > bottom)
          cBottom = bottom;
        // occluded stays 0 unless the child is actually painted.
        child.occluded = 0;
        if(cTop < cBottom) {
          int frame = child.frame;
          int offX = child.offsetX;
          int offY = child.offsetY;
          int zDepth = child.zOrder >> 15;
          if(cLeft < cRight)
            child.occluded = sheet.renderSlot(frame, dst, stride, origin, cLeft, cTop, cRight, cBottom, offX, offY, currentScale, zDepth, child.opacity);
          // Children with a shadow get a second paint of the lower part of their clip at opacity
          // 128 and one depth level further.
          if(shadowOffset != 0) {
            // The shadow uses the unshifted left edge and the lower shadowOffset rows, with the
            // image moved left by that much; shadowOffY is taken before shadowTop is clipped.
            int shadowLeft = child.clipLeft;
            int shadowTop = child.clipBottom - shadowOffset;
            if(shadowLeft < left)
              shadowLeft = left;
            if(shadowLeft < cRight) {
              int shadowOffX = offX - (shadowOffset << 15);
              int shadowOffY = shadowTop << 15;
              if(shadowTop < top)
                shadowTop = top;
              if(shadowTop < cBottom) {
                FrameInfo slot = sheet.getSlot(frame);
                sheet.loadSlot(frame);
                slot.draw(dst, stride, origin, shadowLeft, shadowTop, cRight, cBottom, shadowOffX, shadowOffY, currentScale, zDepth + 1, 128);
              }
            }
          }
        }
      }
    }
  }
  // Marches a ray per column pair over the height map, doubling the step on flat runs
  // and halving it when the surface is overshot.
  private final void drawScanlines(int dst[], int stride, int origin, int left, int top, int right, int bottom) {
    int rowStep = stride;
    int offV = sinHeading;
    int scaleV = cosHeading;
    int step = 4;
    // Vertical ray slope of the bottom row; each row up adds step, so the slope reaches zero at
    // horizon.
    int pitch = -step * (bottom - horizon);
    int rowBase = bottom * rowStep;
    int rowLimit = top * rowStep;
    SearchIndex tex = terrain;
    SpriteSheet archive = textures;
    int[] lookupTable = skyColors;
    int[] textureIds = tex.textureIds;
    // A lastRow of -1 differs from w >> 15 for any w that isn't negative, forcing a span lookup at
    // the first hit.
    tex.lastRow = -1;
    int[] cachedPalette = null;
    // Each ray fills two columns, x and x + 1.
    for(int x = left; x < right; x += 2) {
      int row = bottom;
      int pos = rowBase + x;
      // columnTops holds the highest row the terrain reached in this column on the last
      // full-height draw. setSkyColors must have run first.
      int colTop = columnTops[x];
      if(colTop < top)
        colTop = top;
      byte[] pixels = tex.pixels;
      int defaultHeight = tex.defaultHeight;
      // The march is skipped when the stored terrain top lies two or more rows below bottom, and
      // only sky is filled.
      if(colTop - 2 < bottom) {
        // lineX is the column's offset from stride / 2. dxU and dyU step through world X and Z: a
        // forward part along the heading at 1/16, plus that offset rotated by it.
        int lineX = (x - (rowStep >> 1)) * step;
        int dxU = (lineX * scaleV >> 15) - (-offV >> 4);
        int dyU = (-scaleV >> 4) + (lineX * offV >> 15);
        int dv = pitch;
        int uBase = worldX;
        int vBase = worldY;
        int wBase = worldZ;
        int z0 = 0;
        int dStep = step;
        int flatFlag = 1;
        int inc = 1;
        // The ray starts 144 steps out; k counts distance in base steps up to 8176.
        int u = uBase + 144 * dxU;
        int v = vBase + 144 * dv;
        int w = wBase + 144 * dyU;
        // vLimit is how far v rises per filled row, and it grows by dStep with each forward step.
        int vLimit = z0 + 144 * dStep;
        for(int k = 144; k < 8176; ) {
          int c01;
          int c10;
          int c11;
          u += dxU;
          v += dv;
          w += dyU;
          // Cells are 65536 units; cells 0..254 blend four corners of the 256-wide height bytes,
          // and anything else takes defaultHeight.
          int iu = u >> 16;
          int iw = w >> 16;
          int lum, c00;
          if(iu >= 0 && iu < 255 && iw >= 0 && iw < 255) {
            int idx = (iw << 8) + iu;
            c00 = (pixels[idx] & 0xFF) << 12;
            c10 = (pixels[idx+1] & 0xFF) << 12;
            c01 = (pixels[(idx += 256)] & 0xFF) << 12;
            c11 = (pixels[idx+1] & 0xFF) << 12;
            int fu = u >> 4 & 0xfff;
            int fw = w >> 4 & 0xfff;
            // Example: c00 10 << 12, c10 20 << 12 and fu 2048 give lum 15 << 12 before the w
            // blend.
            lum = c00;
            if(c00 != c10)
              lum += (c10 - c00)*fu >> 12;
            int lum2 = c01;
            if(c01 != c11)
              lum2 += (c11 - c01)*fu >> 12;
            if(lum != lum2)
              lum += (lum2 - lum)*fw >> 12;
          } else
            c10 = c11 = c01 = c00 = lum = defaultHeight;
          int diff = lum - v;
          if(diff > 0) {
            int cellX;
            flatFlag = 0;
            // Overshooting by more than a row while stepping coarse: step back and halve every
            // stride, then retry finer.
            if(inc > 1 && diff > vLimit) {
              u -= dxU;
              v -= dv;
              w -= dyU;
              k -= inc;
              dStep >>= 1;
              inc >>= 1;
              dxU >>= 1;
              dv >>= 1;
              dyU >>= 1;
            } else {
              cellX = u >> 11;
              if(tex.lastRow != (w >> 15) || tex.spanStart > cellX || cellX >= tex.spanEnd) {
                int cellIdx;
                if(u >= 0 && u < 0x1000000 && w >= 0 && w < 0x1000000)
                  cellIdx = tex.searchSpan(u, w);
                else
                  cellIdx = waterMaterial;
                cachedPalette = archive.loadSlot(textureIds[cellIdx]).pixels;
              }
              // 64 by 64 texels, one per 16384 units, so a texture repeats every 16 cells.
              int texel = cachedPalette[((w >> 14 & 0x3f) << 6) + (u >> 14 & 0x3f)];
              if(c00 != c10 || c00 != c01 || c00 != c11) {
                // Only on sloped cells, shade is half the difference from the height half a cell
                // further in both axes.
                int shade = lum - tex.heightAt(u + 0x8000, w + 0x8000) >> 1;
                if(shade != 0)
                  texel = tex.tintColor(texel, shade);
              }
              // The top byte holds k >> 5, at most 255 because k < 8176 (k 1000 gives 31); the low
              // 24 bits hold the texel.
              int packed = (k >> 5 << 24) | texel & 0xffffff;
              // Fills rows upward while the terrain still covers the next row's ray; passing
              // rowLimit ends the column.
              while(lum > v) {
                pos -= rowStep;
                if(pos < rowLimit) {
                  k = 8176;
                  break;
                }
                dst[pos] = packed;
                dst[pos+1] = packed;
                v += vLimit;
                dv += dStep;
                row--;
              }
              vLimit += dStep;
            }
          } else if(flatFlag != 0 && inc < 32) {
            vLimit += dStep;
            inc <<= 1;
            dStep <<= 1;
            dv <<= 1;
            dxU <<= 1;
            dyU <<= 1;
          } else {
            vLimit += dStep;
            flatFlag = 1;
          }
          k += inc;
        }
        // Partial redraws leave columnTops unchanged.
        if(top == 0)
          columnTops[x] = (short)row;
      }
      // With a back buffer, sky is written only down to colTop, and rows above it stay untouched.
      if(backBuffer == null)
        colTop = top;
      while(--row >= colTop) {
        pos -= rowStep;
        int fill = lookupTable[row];
        dst[pos] = fill;
        dst[pos+1] = fill;
      }
    }
  }
  public final void refresh() {
    if(dirty && backBuffer != null) {
      dirty = false;
      drawScanlines(backBuffer, width, height, 0, 0, width, height);
    }
  }
  // Projects an offset onto the rotated view axes.
  public final int rotateX(int dx, int dy) {
    return multiply(dx, cosHeading) - multiply(dy, sinHeading);
  }
  public final int rotateZ(int dx, int dy) {
    return multiply(dy, cosHeading) + multiply(dx, sinHeading);
  }
  public Scene(int w, int h, boolean keepBuffer) {
    setSize(w, h);
    // Without a back buffer, paint draws straight into the destination.
    if(!keepBuffer && backBuffer != null) {
      releaseInts(backBuffer);
      backBuffer = null;
    }
  }
  /**
   * Uses the current horizon, so setHorizon must come first. It also allocates columnTops,
   * which drawScanlines needs.
   */
  public final void setSkyColors(int colorFrom, int colorTo) {
    skyColors = new int[height];
    // Example: horizon 90 gives fade 100 and stepSize 327, so row 50 blends at 16350; later rows
    // take colorTo.
    int fade = horizon + 10;
    if(fade > height)
      fade = height;
    int stepSize = 32768 / fade;
    for(int k = 0; k < fade; k++)
      skyColors[k] = blendColor(colorFrom, colorTo, k * stepSize);
    for(int k = fade; k < height; k++)
      skyColors[k] = colorTo;
    // One entry per column, indexed by x in drawScanlines.
    columnTops = allocateShorts(width);
  }
}
