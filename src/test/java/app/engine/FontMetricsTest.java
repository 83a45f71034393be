/*
 * Tests FontMetrics loaded from f13.bin: a string's width is one plus the sum of its character
 * widths, tab stops fall every five font heights, and drawChar writes only inside its clip
 * rectangle and keeps each pixel's top byte. Each test loads a fresh font through font().
 */
package app.engine;

import static org.junit.Assert.*;
import org.junit.Test;

public class FontMetricsTest {
  static FontMetrics font() {
    FontMetrics m = new FontMetrics();
    m.load("f13.bin"); // found on the test classpath
    return m;
  }

  @Test
  public void stringWidthIsOnePlusCharWidths() {
    FontMetrics m = font();
    String s = "Hole 18";
    int sum = 1;
    for (int i = 0; i < s.length(); i++) {
      assertTrue(m.charWidth(s.charAt(i)) > 0);
      sum += m.charWidth(s.charAt(i));
      assertEquals(sum, m.stringWidth(s.substring(0, i + 1)));
    }
  }

  @Test
  public void tabsReachTheNextStop() {
    FontMetrics m = font();
    // tabWidth(x) is the distance from x to the next stop, and a position already on a stop gets a
    // whole stop, not zero.
    int stop = 5 * m.height;
    assertEquals(stop - 7, m.tabWidth(7));
    assertEquals(stop, m.tabWidth(stop));
    assertEquals(2 * stop, stop + 9 + m.tabWidth(stop + 9));
    assertEquals(stop, m.stringWidth("\t"));
    assertEquals(m.stringWidth("Round:\t+000"), m.stringWidth("Hole 18:\t+000"));
    // The minus one removes the extra one that stringWidth("+000") counts for itself.
    assertEquals(stop + m.stringWidth("+000") - 1, m.stringWidth("Score:\t+000"));
  }

  @Test
  public void drawCharStaysInClipAndKeepsTopByte() {
    FontMetrics m = font();
    int w = 20, h = 20, base = 3;
    int[] buf = new int[base + w * h];
    // Each pixel holds top byte 0x5a plus its own index, so any write shows up and the top byte
    // can be checked.
    for (int i = 0; i < buf.length; i++) buf[i] = 0x5a000000 | i;
    int[] before = buf.clone();
    // clip 4..9 x 5..12, glyph at (2, 1) so it crosses the clip
    m.drawChar('W', buf, w, base, 4, 5, 9, 12, 2 << 15, 1 << 15, -1, 32768);
    int changed = 0;
    for (int i = 0; i < buf.length; i++) {
      if (buf[i] == before[i]) continue;
      int x = (i - base) % w, y = (i - base) / w;
      assertTrue(i >= base && x >= 4 && x < 9 && y >= 5 && y < 12);
      assertEquals(0x5affffff, buf[i]);
      changed++;
    }
    assertTrue(changed > 0);
    int[] copy = buf.clone(); // opacity 0 draws nothing
    m.drawChar('W', buf, w, base, 0, 0, w, h, 2 << 15, 1 << 15, -1, 0);
    assertArrayEquals(copy, buf);
    // half opacity towards black: 'W' has ink at its top-left, pixel (2, 4) holding blue 85
    int p = base + 4 * w + 2;
    m.drawChar('W', buf, w, base, 0, 0, w, h, 2 << 15, 1 << 15, 0, 16384);
    // Blending blue 85 halfway to 0 gives 85 * 16384 >> 15 = 42, with the fraction dropped.
    assertEquals(0x5a000000 | 42, buf[p]);
  }
}
