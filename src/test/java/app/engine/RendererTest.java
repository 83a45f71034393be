package app.engine;

import static org.junit.Assert.*;

import org.junit.Test;

// square3 is a shape frame with RGBA colours (tag 32): one fill, 0xff204060, one line style,
// and a square over its whole bounds. square3-cut is its first 50 bytes, ending in the edges.
public class RendererTest {
  @Test public void aFrameWithRgbaColoursIsDecodedPastItsLineStyles() {
    Sprite s = new Sprite();
    new Renderer().load(s, "square3", 20, 20, 400, 8, 0);
    s.updateState(0, 0, 32768);
    int[] pixels = new int[400];
    s.paint(pixels, 20, 0, 0, 0, 20, 20);
    assertEquals(0xff204060, pixels[10 * 20 + 10]);
  }

  @Test public void aTruncatedResourceEndsTheShapeWhereTheDataEnds() {
    Sprite s = new Sprite();
    new Renderer().load(s, "square3-cut", 20, 20, 400, 8, 0);
    assertEquals(0xff204060, s.colors[1]); // read before the end
    assertEquals(2, s.colorCount);
  }
}
