package app.engine;

import static org.junit.Assert.*;

import org.junit.Test;

public class GameCoreTest {
  int[] shown; // the last area the host was asked to show

  Host host = new Host() {
    public boolean playSound(String name) { return false; }
    public void exit() {}
    public boolean loadImage(byte[] data, int offset, int length, int[] pixels, int pixelOffset) { return false; }
    public String getPlatform() { return ""; }
    public boolean supportsWav() { return false; }
    public void repaintArea(int left, int top, int right, int bottom) { shown = new int[] {left, top, right, bottom}; }
    public int getTimeMillis() { return 0; }
    public void sleep(int millis) {}
    public boolean loadRecord(String name, byte[] data) { return false; }
    public boolean saveRecord(String name, byte[] data) { return false; }
  };

  @Test public void keysAreReadOneAtATimeInTheOrderPressed() {
    GameCore core = new GameCore();
    core.pressKey('5');
    core.pressKey('\u0001');
    assertEquals('5', core.readKey());
    assertEquals('\u0001', core.readKey());
    assertEquals('\0', core.readKey());
  }

  @Test public void repaintPaintsAndShowsOnlyTheChangedArea() {
    GameCore core = new GameCore();
    core.attach(host);
    core.setSize(20, 10);
    core.setColor(0xff000000);
    Loader box = new Loader(2, 3, 4, 2, 0xff00ff00);
    core.addChild(box);
    core.repaint();
    assertArrayEquals(new int[] {0, 0, 20, 10}, shown); // all of it the first time
    assertEquals(0xff00ff00, core.backBuffer[3 * 20 + 2]);
    core.repaint();
    assertArrayEquals(new int[] {0, 0, 0, 0}, shown); // nothing changed
    box.moveTo(10, 5);
    core.backBuffer[0] = 7; // outside the change: left as it is
    core.repaint();
    assertArrayEquals(new int[] {2, 3, 14, 7}, shown);
    assertEquals(0xff000000, core.backBuffer[3 * 20 + 2]);
    assertEquals(0xff00ff00, core.backBuffer[5 * 20 + 10]);
    assertEquals(7, core.backBuffer[0]);
  }

  @Test public void theLoopRunsUntilPausedAndAgainAfter() {
    final int[] frames = new int[1];
    GameCore core = new GameCore() {
      public void run() {
        while (isRunning() && ++frames[0] < 100) {
        }
      }
    };
    core.paused = true;
    core.runLoop();
    assertEquals(0, frames[0]);
    core.paused = false;
    core.runLoop();
    assertEquals(100, frames[0]);
  }
}
