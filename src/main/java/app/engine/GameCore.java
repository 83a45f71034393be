package app.engine;

import java.util.Random;

/**
 * The root of the node tree: a frame buffer the host shows, the key queue and the game's loop.
 */
public class GameCore extends Loader {
  public static boolean sonyEricsson;
  public Host platform;
  public volatile boolean paused;
  public boolean ready;
  public int[] backBuffer;
  public int touchX, touchY, dragX, dragY;
  public int frameTime; // milliseconds the last frame took
  char[] keys = new char[16];
  int keyHead, keyTail;
  int dirtyLeft, dirtyTop, dirtyRight, dirtyBottom;
  int lastTime;
  Random random = new Random();

  public void attach(Host host) {
    platform = host;
  }

  public final void resize(int w, int h) {
    setSize(w, h);
  }

  public void setSize(int w, int h) {
    super.setSize(w, h);
    release();
    backBuffer = allocateInts(w * h);
  }

  public final void release() {
    if (backBuffer != null) {
      releaseInts(backBuffer);
      backBuffer = null;
    }
  }

  public final int getStride() {
    return width;
  }

  public final int getBottom() {
    return height;
  }

  public final synchronized void pressKey(char key) {
    int next = (keyTail + 1) & 15;
    if (next != keyHead) {
      keys[keyTail] = key;
      keyTail = next;
    }
  }

  // The game reads presses only.
  public final void releaseKey(char key) {
  }

  public final synchronized char readKey() {
    if (keyHead == keyTail) {
      return '\0';
    }
    char key = keys[keyHead];
    keyHead = (keyHead + 1) & 15;
    return key;
  }

  // Runs the game until the host pauses it.
  public final void runLoop() {
    run();
  }

  public void run() {
  }

  public final boolean isRunning() {
    return !paused;
  }

  // The root collects the changed rectangles that its nodes pass up.
  void propagateClip(int left, int top, int right, int bottom) {
    if (parent != null) {
      super.propagateClip(left, top, right, bottom);
    } else if (right > left && bottom > top) {
      if (dirtyRight <= dirtyLeft) {
        dirtyLeft = left;
        dirtyTop = top;
        dirtyRight = right;
        dirtyBottom = bottom;
      } else {
        if (left < dirtyLeft) dirtyLeft = left;
        if (top < dirtyTop) dirtyTop = top;
        if (right > dirtyRight) dirtyRight = right;
        if (bottom > dirtyBottom) dirtyBottom = bottom;
      }
    }
  }

  // Brings the tree up to date, paints what changed and has the host show it. The area starts and
  // ends on an even column, as Scene fills columns in pairs.
  public final void repaint() {
    updateState(0, 0, 32768);
    int left = dirtyLeft < 0 ? 0 : dirtyLeft & ~1;
    int top = dirtyTop < 0 ? 0 : dirtyTop;
    int right = dirtyRight >= width ? width : dirtyRight + 1 & ~1;
    int bottom = dirtyBottom > height ? height : dirtyBottom;
    dirtyRight = dirtyLeft;
    if (left < right && top < bottom && backBuffer != null) {
      super.paint(backBuffer, width, 0, left, top, right, bottom);
      platform.repaintArea(left, top, right, bottom);
    } else {
      platform.repaintArea(0, 0, 0, 0);
    }
  }

  public final void renderScene() {
    propagateClip(0, 0, width, height);
    repaint();
  }

  // As a child, copies its buffer into its parent's.
  void paint(int[] pixels, int scanWidth, int base, int x0, int y0, int x1, int y1) {
    for (int y = y0; y < y1; y++) {
      System.arraycopy(backBuffer, y * width + x0, pixels, base + y * scanWidth + x0, x1 - x0);
    }
  }

  public final void sleep(int ms) {
    platform.sleep(ms);
    int now = platform.getTimeMillis();
    frameTime = now - lastTime;
    lastTime = now;
  }

  public final boolean isOnScreen(Loader l) {
    return l.clipRight > 0 && l.clipLeft < width && l.clipBottom > 0 && l.clipTop < height;
  }

  // From a up to b.
  public final int randomRange(int a, int b) {
    return a + (random.nextInt() >>> 1) % (b - a + 1);
  }

  public final int randomFraction() {
    return random.nextInt() & 0x7fff;
  }
}
