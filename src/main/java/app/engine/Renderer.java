/*
 * Parses a bit-packed vector shape resource and turns its drawing records into edges on the Sprite
 * held in rasterizer, scaled to the sprite's width and optionally rotated. openResource reads the
 * header and bounds and sets up the fixed-point transform. runOps then walks tagged blocks and
 * hands shape blocks to decodeFrame, which loops decodeOp over move, colour and edge records.
 * Straight edges go out through advancePen and quadratic curves through subdivide, both ending in
 * clipEdge with the current left and right colours. All readers share one byte buffer and one bit
 * buffer; the byte-aligned readers drop leftover bits, while the bit readers continue mid-byte.
 */
package app.engine;

import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes a bit-packed vector animation resource into edges on a Sprite. Pen coordinates
 * are fixed point with 15 fraction bits.
 */
public class Renderer extends FixedMath {
  Sprite rasterizer;
  /**
   * Counts bytes consumed since openResource, including reads past the end of the stream; block
   * lengths are measured against it.
   */
  int position;
  /**
   * Value of position at which the current block ends, set by readOffset.
   */
  int end;
  /**
   * When bufPos reaches bufLen, readByte refills buffer from input.
   */
  int bufPos;
  int bufLen;
  InputStream input;
  /**
   * Unconsumed bits of the current byte, kept in the low bitCount bits and taken from the most
   * significant end.
   */
  int bitBuffer;
  int bitCount;
  byte[] buffer = new byte[128];
  /**
   * Maps palette indices from the stream to rasterizer colour indices; slot 0 is never written, so
   * index 0 gives 0.
   */
  int[] tables = new int[16];
  int indexBits;
  int skipBits;
  int colorLeft;
  int colorRight;
  /**
   * Pen in view space with 15 fraction bits; accX and accY hold the same point in file units
   * before the transform.
   */
  int penX;
  int penY;
  int accX;
  int accY;
  /**
   * File-unit origin that move-to records and each frame restart from.
   */
  int baseX;
  int baseY;
  int minX;
  int maxX;
  int minY;
  int maxY;
  int centerX;
  int centerY;
  /**
   * File units to view space: penX uses m00 and m01, penY uses m10 and m11, and each already
   * includes scaleX.
   */
  int m00;
  int m01;
  int m10;
  int m11;
  // Loads an animation into the rasterizer.
  public final void load(Sprite sprite, String fileName, int width, int height, int capacity, int maxColors, int angle) {
    rasterizer = sprite;
    rasterizer.init(width, height, capacity, maxColors);
    if(!openResource(fileName, angle))
      System.out.println("Could not open ");
  }
  // Opens and decodes a resource, rotated by the given angle.
  public final boolean openResource(String fileName, int angle) {
    position = 0;
    StringBuffer buffer = new StringBuffer("/");
    buffer.append(fileName);
    String path = buffer.toString();
    input = getClass().getResourceAsStream(path);
    if(input == null) {
      return false;
    } else {
      // Four header bytes and a dword are read and discarded before the bit-packed bounds.
      readByte();
      readByte();
      readByte();
      readByte();
      readDword();
      readBounds();
      int width = maxX - minX;
      int height = maxY - minY;
      // Example, angle 0: width 2000 units and a 100 px view give scaleX 1638 and centerX 1638400.
      // A move-to x of 0 leaves accX at -1000, so penX = 1638400 - 1638000 = 400, just inside the
      // left edge.
      accX = -width >> 1;
      baseX = accX;
      accY = -height >> 1;
      baseY = accY;
      int viewWidth = rasterizer.getWidth() << 15;
      int viewHeight = rasterizer.getHeight() << 15;
      centerX = viewWidth >> 1;
      centerY = viewHeight >> 1;
      // Both axes use scaleX, so the shape keeps its proportions and its height is not fitted to
      // the view.
      int scaleX = viewWidth / width;
      if(angle != 0) {
        int cos = cos(angle);
        int sin = sin(angle);
        m00 = multiply(scaleX, cos);
        m01 = multiply(scaleX, -sin);
        m10 = multiply(scaleX, cos);
        m11 = multiply(scaleX, sin);
      } else {
        m00 = scaleX;
        m01 = 0;
        m10 = scaleX;
        m11 = 0;
      }
      readWord();
      readWord();
      runOps(false, 0);
      // compactEdges runs once every block is decoded; input is null afterwards.
      rasterizer.compactEdges();
      try {
        input.close();
      } catch(IOException ioexception) { }
      input = null;
      return true;
    }
  }
  // Decodes one frame block with the given colour depth.
  private final void decodeFrame(int valueKind) {
    // Colours and the accumulator restart for each frame, but penX and penY keep their last
    // values.
    colorLeft = 0;
    colorRight = 0;
    accX = baseX;
    accY = baseY;
    // These bounds replace minX to maxY, but the scale was already fixed from the header bounds.
    readWord();
    readBounds();
    boolean done = false;
    readTables(valueKind);
    indexBits = readBits(4);
    skipBits = readBits(4);
    for(; !done; done = decodeOp(valueKind));
  }
  // Decodes one opcode; returns true at the end of the shape.
  private final boolean decodeOp(int valueKind) {
    // A 0 bit starts a state record with five flag bits, where 0 ends the shape; a 1 bit starts an
    // edge record.
    if(readBits(1) == 0) {
      int op = readBits(5);
      if(op == 0)
        return true;
      if((op & 1) != 0) {
        // Move-to: the accumulator restarts at the base, then a 5-bit width and two signed values
        // of that width give the target; no edge is emitted.
        accX = baseX;
        accY = baseY;
        stepSigned(readBits(5));
      }
      if((op & 2) != 0)
        colorLeft = tables[readBits(indexBits)];
      if((op & 4) != 0)
        colorRight = tables[readBits(indexBits)];
      if((op & 8) != 0)
        readBits(skipBits);
      // A new palette mid-shape realigns to a byte, and fresh bit widths follow it.
      if((op & 0x10) != 0) {
        readTables(valueKind);
        indexBits = readBits(4);
        skipBits = readBits(4);
      }
      return (op & 0x80) != 0;
    }
    if(readBits(1) != 0) {
      // Widths are stored minus 2, so 4 bits cover 2 to 17. One flag selects both deltas;
      // otherwise a second flag picks dy only or dx only.
      int len = readBits(4) + 2;
      if(readBits(1) != 0) {
        advancePen(readSigned(len), readSigned(len));
      } else if(readBits(1) != 0) {
        advancePen(0, readSigned(len));
      } else {
        advancePen(readSigned(len), 0);
      }
    } else {
      // Curve: a control delta, then an anchor delta relative to the control; the pen after each
      // step gives the points for subdivide.
      int len = readBits(4) + 2;
      int x0 = penX;
      int y0 = penY;
      stepSigned(len);
      int x1 = penX;
      int y1 = penY;
      stepSigned(len);
      subdivide(x0, y0, x1, y1, penX, penY);
    }
    return false;
  }
  // Decodes the colour palette.
  private final void readTables(int valueKind) {
    // A count byte of 255 means the real count follows as a word.
    int count = readAlignedByte();
    if(count == 255)
      count = readWord();
    if(tables.length <= count)
      tables = new int[count + 1];
    for(int slot = 1; slot <= count; slot++) {
      int flags = readAlignedByte();
      // Entries flagged 0x10 carry a matrix and a list of byte and value records, and 0x40 entries
      // carry only a matrix; both are consumed without writing their slot.
      if((flags & 0x10) != 0) {
        readMatrix();
        int repeat = readAlignedByte();
        for(int k = 0; k < repeat; k++) {
          readAlignedByte();
          readValue(valueKind);
        }
      } else if((flags & 0x40) != 0) {
        readMatrix();
      } else {
        int value = readValue(valueKind);
        tables[slot] = rasterizer.indexOfColor(value);
      }
    }
    // A second list, counted the same way, of word and value records is read and discarded.
    int extra = readAlignedByte();
    if(extra == 255)
      extra = readWord();
    for(int slot = 1; slot <= extra; slot++) {
      readWord();
      readValue(valueKind);
    }
  }
  // Runs the file-level opcode loop.
  // Opcodes 2, 22 and 32 decode a frame; other blocks are skipped; 0 or end of stream stops.
  private final void runOps(boolean skip, int unused) {
    if(skip) {
      readWord();
      readWord();
    }
    int done = 0;
    while(done == 0) {
      // At end of stream the header word is 0, as for the end tag. After a read error both header
      // bytes are -1, the word is -1, and shifting it by 6 still gives -1.
      switch(readOffset()) {
        case 0:
        case -1: {
          done = 1;
          break;
        }
        case 2: {
          decodeFrame(0);
          break;
        }
        case 22: {
          decodeFrame(2);
          break;
        }
        case 32: {
          decodeFrame(3);
          break;
        }
        default: {
          while (position < end) readByte();
          break;
        }
      }
    }
  }
  // Reads one byte from the buffered stream (0 once it has ended, -1 on a read error).
  private final int readByte() {
    try {
      position++;
      if(bufPos >= bufLen) {
        bufLen = input.read(buffer, 0, buffer.length);
        bufPos = 0;
        // A read of -1 or 0 leaves bufLen at or below 0, so the next call tries to read again.
        if(bufLen <= 0)
          return 0;
      }
      return buffer[bufPos++] & 0xff;
    } catch(IOException e) {
      return -1;
    }
  }
  private final int readAlignedByte() {
    resetBits();
    return readByte();
  }
  private final void resetBits() {
    bitBuffer = 0;
    bitCount = 0;
  }
  // Quadratic bezier subdivision (de Casteljau) until the curve is flat.
  private final void subdivide(int x0, int y0, int cx, int cy, int x1, int y1) {
    // Flat enough when the end rows (15 fraction bits dropped) differ by at most one and the
    // control shares a row with an end; the chord is then emitted.
    int sy0 = y0 >> 15;
    int scy = cy >> 15;
    int sy1 = y1 >> 15;
    int dy = sy0 - sy1;
    if(dy >= -1 && dy <= 1 && (sy0 == scy || sy1 == scy)) {
      rasterizer.clipEdge(x0, y0, x1, y1, colorLeft, colorRight);
    } else {
      // Binary + binds before >>, so each line is a midpoint, and mid is the curve point at t =
      // 1/2. Example: x0 0, cx 4 << 15 and x1 8 << 15 give 2, 6 and 4, each << 15.
      int p0x1 = x0 + cx >> 1;
      int ctrlx = cx + x1 >> 1;
      int midx = p0x1 + ctrlx >> 1;
      int p0y = y0 + cy >> 1;
      int ctrly = cy + y1 >> 1;
      int midy = p0y + ctrly >> 1;
      // If that point lies exactly on the chord in whole pixels, the chord is emitted; otherwise
      // both halves split again.
      if(distanceSq(midx >> 15, midy >> 15, x0 >> 15, sy0, x1 >> 15, sy1) == 0)
        rasterizer.clipEdge(x0, y0, x1, y1, colorLeft, colorRight);
      else {
        subdivide(x0, y0, p0x1, p0y, midx, midy);
        subdivide(midx, midy, ctrlx, ctrly, x1, y1);
      }
    }
  }
  // Squared distance from a point to a segment, or Integer.MAX_VALUE when it projects outside.
  private final int distanceSq(int px, int py, int x0, int y0, int x1, int y1) {
    int dl_dx = px - x0;
    int dl_dy = py - y0;
    if(dl_dx == 0 && dl_dy == 0 || px == x1 && py == y1)
      return 0;
    int dr_dx = x1 - x0;
    int dr_dy = y1 - y0;
    if(dr_dx == 0 && dr_dy == 0)
      return Integer.MAX_VALUE;
    // t is the projection in 15-bit fixed point, with 32768 at the far end. Example: segment
    // (0,0)-(10,0) and point (5,3) give t 16384, closest point (5,0) and result 9.
    int t = (dl_dx * dr_dx + dl_dy * dr_dy << 15) / (dr_dx * dr_dx + dr_dy * dr_dy);
    if(t >= 0 && t < 32768) {
      int cx = x0 + (t * dr_dx >> 15);
      int cy = y0 + (t * dr_dy >> 15);
      int vx = cx - px;
      int vy = cy - py;
      return vx * vx + vy * vy;
    } else {
      return Integer.MAX_VALUE;
    }
  }
  private final int readWord() {
    resetBits();
    return readByte() | readByte() << 8;
  }
  // Reads a block header: low 6 bits give the length, the rest the block type.
  private final int readOffset() {
    // Example: word 0x85 is type 2 with length 5, so end = position + 5. A length of 63 means a
    // dword length follows, and end is measured after it.
    int word = readWord();
    int low = word & 0x3f;
    int high = word >> 6;
    if(low == 63)
      low = readDword();
    end = position + low;
    return high;
  }
  private final int readDword() {
    return readWord() | readByte() << 16 | readByte() << 24;
  }
  private final int readValue(int valueKind) {
    int b0 = readAlignedByte();
    int b1 = readAlignedByte();
    int b2 = readAlignedByte();
    int b3;
    if(valueKind == 3)
      b3 = readAlignedByte();
    else
      b3 = 0;
    // Bytes 12 34 56 give 0x123456; kind 3 adds a fourth byte as bits 24..31, so 80 gives
    // 0x80123456. Kinds 0 and 2 read alike.
    return b3 << 24 | b0 << 16 | b1 << 8 | b2;
  }
  private final void readBounds() {
    resetBits();
    int bits = readBits(5);
    minX = readSigned(bits);
    maxX = readSigned(bits);
    minY = readSigned(bits);
    maxY = readSigned(bits);
  }
  private final void readMatrix() {
    resetBits();
    // Two optional pairs, each behind a flag bit, then a required pair; every value is discarded.
    if(readBits(1) != 0) {
      int bits = readBits(5);
      readSigned(bits);
      readSigned(bits);
    }
    if(readBits(1) != 0) {
      int bits = readBits(5);
      readSigned(bits);
      readSigned(bits);
    }
    int bits = readBits(5);
    readSigned(bits);
    readSigned(bits);
  }
  private final int readSigned(int bits) {
    int v = readBits(bits);
    // Sign-extends from the field's top bit: 4 bits 1101 (13) become -3.
    if((v & 1 << bits - 1) != 0)
      v |= -1 << bits;
    return v;
  }
  private final int readBits(int count) {
    int result = 0;
    int shift;
    // Example: byte 0xB4 and count 5 give 10110 (22) and keep 100 with bitCount 3; a following
    // count of 5 takes those 3 bits and the top 2 of the next byte. A count of 0 returns 0 and
    // consumes nothing.
    while((shift = count - bitCount) > 0) {
      result |= bitBuffer << shift;
      count -= bitCount;
      bitBuffer = readByte();
      bitCount = 8;
    }
    result |= bitBuffer >> -shift;
    bitCount -= count;
    bitBuffer &= 255 >> 8 - bitCount;
    return result;
  }
  private final void stepSigned(int bits) {
    movePen(readSigned(bits), readSigned(bits));
  }
  private final void movePen(int dx, int dy) {
    accX += dx;
    accY += dy;
    // Plain int products are enough because m00 to m11 already hold the scale in fixed point, so
    // the result keeps 15 fraction bits.
    penX = centerX + accX * m00 + accY * m01;
    penY = centerY + accY * m10 + accX * m11;
  }
  private final void advancePen(int dx, int dy) {
    int oldX = penX;
    int oldY = penY;
    movePen(dx, dy);
    // Unlike a bare movePen, this emits an edge along the step.
    rasterizer.clipEdge(oldX, oldY, penX, penY, colorLeft, colorRight);
  }
}
