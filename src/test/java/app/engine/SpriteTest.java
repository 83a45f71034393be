package app.engine;

import static org.junit.Assert.*;

import org.junit.Test;

public class SpriteTest {
  // A row's shift is kept in 13 signed bits of 1/16 pixel: an edge that moves 300 pixels in one
  // row is cut to 256 and still runs to the right.
  @Test public void aNearlyLevelEdgeKeepsItsDirection() {
    Sprite s = new Sprite();
    s.init(400, 2, 64, 4);
    int green = s.indexOfColor(0xff00ff00);
    s.clipEdge(10 << 15, 0, 310 << 15, 1 << 15, green, 0);
    s.compactEdges();
    s.updateState(0, 0, 32768);
    int[] pixels = new int[800];
    s.paint(pixels, 400, 0, 0, 0, 400, 1);
    assertEquals(0, pixels[5]);
    assertNotEquals(0xff00ff00, pixels[100]); // partly covered
    assertEquals(0xff00ff00, pixels[300]);
  }
}
