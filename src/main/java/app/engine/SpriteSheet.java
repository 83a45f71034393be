/*
 * Loads images from classpath resources split into numbered chunks (name0.bin, name1.bin, and so
 * on) and decodes each into int pixels only when asked. The constructor reads a varint slot table
 * with raw data per slot. loadSlot decodes a slot on demand and marks it used: format 106 goes
 * through the Host plus a run-length alpha channel, and format 114 through FrameInfo.decode.
 * releaseMemory frees decoded pixels with a clock sweep that gives used slots a second chance, and
 * cursor records where it stopped. loadRange watches that cursor.
 */
package app.engine;

import java.io.IOException;
import java.io.InputStream;

public class SpriteSheet extends FixedMath {
  Host platform;
  /**
   * Shared prefix for format-106 images; loadSlot copies each slot's data in at offset 623 and
   * patches the size.
   */
  byte[] header;
  InputStream stream;
  FrameInfo[] slots;
  int slotCount;
  String resourceName;
  int cursor;
  /**
   * Number of the next chunk file to open.
   */
  int chunkIndex;

  public final void releaseImage(int i) {
    this.slots[i] = null;
  }

  /**
   * A format-114 slot that is not yet decoded, drawn at scale and opacity 32768 at depth 0 (no
   * depth test to make) and cropped to exactly its own size, is blitted straight from its data
   * without filling slot.pixels. Every other case decodes first.
   */
  final int renderSlot(int slotIndex, int[] dest, int stride, int cropOffset, int cropLeft, int cropTop, int cropRight, int cropBottom, int srcFixedX, int srcFixedY, int scale, int depth, int opacity) {
    FrameInfo slot = this.getSlot(slotIndex);
    if (slot.pixels == null && slot.format == 114 && scale == 32768 && depth == 0 && opacity == 32768 && cropRight - cropLeft == slot.width && cropBottom - cropTop == slot.height) {
      slot.blit(dest, cropOffset + cropLeft + cropTop * stride, stride);
      return 0;
    } else {
      this.loadSlot(slotIndex);
      return slot.draw(dest, stride, cropOffset, cropLeft, cropTop, cropRight, cropBottom, srcFixedX, srcFixedY, scale, depth, opacity);
    }
  }

  /**
   * bytes is the amount to free, counted at 4 bytes per pixel. Starting at cursor, the sweep
   * covers up to two rounds: a used slot loses its flag, and an unused decoded slot is freed.
   * Returns true once enough is freed, with cursor on that slot, or false after two rounds.
   * Example: asking for 1000 bytes frees one 16×16 slot (1024 bytes).
   */
  public final boolean releaseMemory(int bytes) {
    int remaining = this.slotCount << 1;
    int index = this.cursor;
    while (remaining != 0) {
      FrameInfo slot = this.slots[index];
      if (slot != null) {
        if (slot.used) {
          slot.used = false;
        } else if (slot.pixels != null) {
          bytes -= slot.pixels.length << 2;
          this.releaseInts(slot.pixels);
          slot.pixels = null;
          if (bytes <= 0) {
            this.cursor = index;
            return true;
          }
        }
      }
      ++index;
      --remaining;
      if (index == this.slotCount) {
        index = 0;
      }
    }

    this.cursor = index;
    return false;
  }

  public final FrameInfo getSlot(int i) {
    return this.slots[i];
  }

  /**
   * An already decoded slot is returned as is; used is set either way.
   */
  final FrameInfo loadSlot(int i) {
    FrameInfo slot = this.getSlot(i);
    if (slot.pixels == null) {
      int width = slot.width;
      int height = slot.height;
      int v = width * height;
      int[] arr = this.allocateInts(v);
      slot.pixels = arr;

      switch (slot.format) {
        case 106:
          byte[] hdr = this.header;
          int xp = slot.imageLength;
          byte[] dat = slot.data;

          // Copy image data behind the shared header
          System.arraycopy(slot.data, 0, hdr, 623, xp);
          xp += 623;

          // Write the tile size into the header
          hdr[163] = (byte) (height >> 8);
          hdr[164] = (byte) height;
          hdr[165] = (byte) (width >> 8);
          hdr[166] = (byte) width;

          this.platform.loadImage(hdr, 0, xp, arr, 0);
          // Run-length coded alpha: high 5 bits run length (0 means 32), low 3 bits alpha
          if (slot.imageLength < slot.data.length) {
            int pos = slot.imageLength;

            int out = 0;
            while (v != 0) {
              int code = dat[pos++] & 255;
              int run = code >> 3;
              if (run == 0) {
                run = 32;
              }
              // code << 29 moves the low 3 bits to the top of the pixel. Code 21 gives a run of 2
              // and alpha 0xA0000000, while alpha 0 clears the pixel entirely.
              int alpha = code << 29;
              // v counts the pixels still to cover.
              v -= run;
              if (alpha == 0) {
                while (run-- != 0) {
                  arr[out++] = 0;
                }
              } else {
                while (run-- != 0) {
                  arr[out] = alpha | arr[out] & 16777215;
                  ++out;
                }
              }
            }
          }
          break;
        case 114:
          slot.decode(arr);
          break;
      }
    }
    slot.used = true;
    return slot;
  }

  /**
   * Reads the whole slot table and its data, crossing chunks through readNextByte. A missing first
   * chunk leaves slots null and slotCount 0, and an IOException ends reading with the slots read
   * so far.
   */
  private final void open(String name, int slotCount) {
    FixedMath.memoryListener = this;
    StringBuffer path = new StringBuffer();
    path.append('/');
    path.append(name);
    this.resourceName = path.toString();
    // resourceName holds the path without a number or extension. Chunk 0 opens here, and
    // chunkIndex names the next chunk.
    path.append('0');
    this.chunkIndex = 1;
    path.append(".bin");
    String pathStr = path.toString();
    try {
      this.stream = this.getClass().getResourceAsStream(pathStr);
      if (this.stream == null) {
        return;
      }
      this.slotCount = this.readVarInt();
      this.slots = new FrameInfo[this.slotCount];
      int headerSize = this.readVarInt();
      for (int i = 0; i < this.slotCount; ++i) {
        FrameInfo slot = new FrameInfo();
        this.slots[i] = slot;
        slot.format = (byte) this.readVarInt();
        slot.width = (short) this.readVarInt();
        slot.height = (short) this.readVarInt();
        slot.offsetX = (short) this.readVarInt();
        slot.offsetY = (short) this.readVarInt();
        int length = this.readVarInt();
        // Format 106 has an extra varint giving the alpha length; the alpha bytes follow the image
        // data.
        if (slot.format == 106) {
          int alphaLength = this.readVarInt();
          if (this.header == null) {
            // the first image of this format carries the shared 623-byte header
            this.header = this.allocateBytes(headerSize);
            this.readInto(this.header, 623);
            // The header is counted in the slot's length, so the slot keeps only the rest.
            length -= 623;
          }
          slot.imageLength = length;
          length += alphaLength;
        }
        slot.data = this.allocateBytes(length);
        this.readInto(slot.data, length);
      }
      this.stream.close();
      this.stream = null;
    } catch (IOException e) {
    }
  }

  /**
   * Loads slots in order and stops once cursor moves, which only releaseMemory does here; returns
   * false then.
   */
  public final boolean loadRange(int firstSlot, int lastSlot) {
    int start = this.cursor;
    for (int i = firstSlot; i <= lastSlot; ++i) {
      this.loadSlot(i);
      // When the cursor moves, slots loaded earlier in this range may already be freed again.
      if (start != this.cursor) {
        return false;
      }
    }
    return true;
  }

  public final void releaseRange(int first, int last) {
    for (int i = first; i <= last; ++i) {
      this.releaseImage(i);
    }
  }

  /**
   * At the end of a chunk, opens the next numbered chunk and returns its first byte. It returns -1
   * only when no next chunk exists, and stream is then left null.
   */
  private final int readNextByte() throws IOException {
    int value = this.stream.read();

    if (value == -1) { // we reached end of chunk
      StringBuffer path = new StringBuffer(this.resourceName);
      path.append(this.chunkIndex);
      path.append(".bin");
      String name = path.toString();
      if (this.stream != null) {
        this.stream.close();
        this.stream = null;
      }
      InputStream next = this.getClass().getResourceAsStream(name);
      if (next == null) {
        return value;
      }
      this.stream = next;
      this.chunkIndex++;

      value = next.read();
    }

    return value;
  }

  /**
   * Fills length bytes from dst[0]. When a chunk ends, readNextByte supplies the next byte from
   * the following chunk and bulk reads resume there. If the chunks run out, the rest of dst stays
   * unfilled.
   */
  private final void readInto(byte[] dst, int length) throws IOException {
    int ptr = 0;
    do {
      int read = this.stream.read(dst, ptr, length);
      if (read == -1) {
        int value = this.readNextByte();
        if (value == -1) {
          break;
        }
        dst[ptr] = (byte) value;
        ptr++;
        length--;
      } else {
        ptr += read;
        length -= read;
      }
    } while (length != 0);
  }

  /**
   * Big-endian 7-bit groups with the top bit as the continuation flag: bytes 0x81 0x05 give (1 <<
   * 7) | 5 = 133.
   */
  private final int readVarInt() throws IOException {
    int value = this.readNextByte();
    if (value >= 128) {
      value &= 127;
      int next;
      do {
        next = this.stream.read();
        value = value << 7 | next & 127;
      } while (next >= 128);
    }
    return value;
  }

  public SpriteSheet(Host platform, String name, int padding) {
    this.platform = platform;
    this.open(name, padding);
  }
}
