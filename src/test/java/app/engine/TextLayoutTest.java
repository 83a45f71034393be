/*
 * Tests TextLayout with the font from FontMetricsTest: wrapping breaks text against a width set by
 * setSize, and paint draws a value given only by setNumber.
 */
package app.engine;

import static org.junit.Assert.*;

import org.junit.Test;

public class TextLayoutTest {
  // Lines are broken at their last space; a line with none stays whole.
  @Test public void wrappingBreaksOnlyTheLineThatIsTooWide() {
    TextLayout t = new TextLayout();
    t.metrics = FontMetricsTest.font();
    // The width fits "a b" with two pixels to spare, so that line stays, "xxxxxxxx" has no space
    // and stays whole, and "cc dd" breaks at its space.
    t.setSize(t.metrics.stringWidth("a b") + 2, 0);
    StringBuffer s = new StringBuffer("a b\nxxxxxxxx\ncc dd");
    t.wrapText(s);
    assertEquals("a b\nxxxxxxxx\ncc\ndd", t.toString());
  }

  @Test public void aNumberWithoutTextIsDrawn() {
    TextLayout t = new TextLayout();
    t.metrics = FontMetricsTest.font();
    t.allocate(3);
    t.setNumber(42);
    t.textColor = 0; // black
    int[] pixels = new int[20 * 20];
    java.util.Arrays.fill(pixels, 0xffffff);
    t.paint(pixels, 20, 0, 0, 0, 20, 20);
    // Only checks that some pixel left white, not which digits were drawn.
    assertTrue(java.util.Arrays.stream(pixels).anyMatch(p -> p != 0xffffff));
  }
}
