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

  static Scene course(boolean keepBuffer) {
    Scene world = new Scene(20, 10, keepBuffer);
    world.terrain = new SearchIndex();
    new Renderer().load(world.terrain, "c0_holes_1-3", 512, 512, 16900, 48, 0);
    world.terrain.build();
    world.textures = new SpriteSheet(null, "golf", 0);
    world.setWorldPosition(100 << 15, 0, 100 << 15);
    world.setDistance(81915);
    world.setSkyColors(0xff000000, 0xff000000);
    return world;
  }

  // Scene fills columns in pairs, so the area painted starts and ends on an even column.
  @Test public void repaintPaintsAndShowsOnlyTheChangedAreaOnEvenColumns() {
    GameCore core = new GameCore();
    core.attach(host);
    core.setSize(20, 10);
    core.addChild(course(false));
    Loader tree = new Loader(13, 0, 3, 10, 0xff0000ff);
    core.addChild(tree);
    Loader ball = new Loader(1, 6, 2, 2, 0xffff0000);
    core.addChild(ball);
    Loader box = new Loader(3, 3, 4, 2, 0xff00ff00);
    core.addChild(box);
    core.repaint();
    assertArrayEquals(new int[] {0, 0, 20, 10}, shown); // all of it the first time
    assertEquals(0xff00ff00, core.backBuffer[3 * 20 + 3]);
    core.repaint();
    assertArrayEquals(new int[] {0, 0, 0, 0}, shown); // nothing changed
    box.moveTo(16, 8);
    core.backBuffer[0] = 7; // outside the change: left as it is
    core.repaint();
    assertArrayEquals(new int[] {2, 3, 20, 10}, shown);
    assertNotEquals(0xff00ff00, core.backBuffer[3 * 20 + 3]);
    assertEquals(0xff00ff00, core.backBuffer[9 * 20 + 19]);
    assertEquals(7, core.backBuffer[0]);
    ball.moveTo(11, 6); // changes columns 1 to 12: the tree's column 13 keeps its colour
    core.repaint();
    assertArrayEquals(new int[] {0, 6, 14, 8}, shown);
    assertEquals(0xff0000ff, core.backBuffer[6 * 20 + 13]);
  }

  // A Scene with its own buffer stays dirty after a partial redraw, so refresh redraws it all.
  @Test public void refreshRedrawsASceneThatWasRedrawnInPart() {
    Scene world = course(true);
    world.updateState(0, 0, 32768);
    world.paint(new int[200], 20, 0, 2, 0, 20, 10); // columns 2 to the right edge
    assertEquals(0, world.backBuffer[0]);
    world.refresh();
    assertNotEquals(0, world.backBuffer[0]);
  }

  // A fill lands at the base offset into the buffer, as an image does.
  @Test public void aFillIsPaintedAtTheBaseOffset() {
    int[] pixels = new int[6];
    new Loader(0, 0, 2, 1, 0xff00ff00).paint(pixels, 2, 3, 0, 0, 2, 1);
    assertArrayEquals(new int[] {0, 0, 0, 0xff00ff00, 0xff00ff00, 0}, pixels);
  }
}
