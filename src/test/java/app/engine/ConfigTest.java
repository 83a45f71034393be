package app.engine;

import static org.junit.Assert.*;
import org.junit.Test;

public class ConfigTest {
  static {
    FontMetrics f = new FontMetrics();
    f.load("f13.bin");
    TextLayout.setFont(f);
    Loader.padding = 2;
  }

  static Config text() {
    Config m = new Config();
    m.transparency = 0x2000;
    m.addItem("New Game"); m.addItem("Options"); m.addItem("Quit");
    return m;
  }
  static Config icons(int n, int size, int spacing) {
    Config m = new Config();
    m.iconSize = size; m.spacing = spacing;
    for (int i = 0; i < n; i++) m.addButton('9' - i, 12);
    return m;
  }
  static char tap(Config m, Loader s) { // at the middle of s
    return m.handleInput('\u0005', (s.clipLeft + s.clipRight) >> 1, (s.clipTop + s.clipBottom) >> 1);
  }

  @Test public void focusByKey() {
    Config m = text();
    m.selectKey('O');
    assertEquals(0x8000, m.getSelected().getOpacity());
    assertEquals('Q', m.handleInput('Q', 0, 0)); // a key focuses its item
    assertEquals('Q', m.getSelected().tag);
    assertEquals('\0', m.handleInput('\u0004', 0, 0)); // down wraps to the first
    assertEquals('N', m.getSelected().tag);
    m.handleInput('\u0003', 0, 0); // up wraps to the last
    assertEquals('Q', m.getSelected().tag);
  }

  @Test public void focusByIndex() {
    Config m = text();
    m.selectIndex(2);
    assertEquals(2, m.getSelectedIndex());
    assertEquals('Q', m.getSelected().tag);
    assertEquals(0x2000, m.firstChild.getOpacity());
    assertEquals(0x2000, m.firstChild.nextSibling.getOpacity());
  }

  @Test public void focusByTap() {
    Config m = text();
    m.moveTo(30, 40); m.updateState(0, 0, 32768);
    assertEquals('O', tap(m, m.firstChild.nextSibling));
    assertEquals('O', m.getSelected().tag);
    m = icons(7, 48, 0);
    m.layout(240, 300);
    m.moveTo(0, 320 - m.height); m.updateState(0, 0, 32768);
    for (Loader s = m.firstChild; s != null; s = s.nextSibling) {
      assertEquals((char) s.tag, tap(m, s));
      assertSame(s, m.getSelected());
    }
    assertEquals('\0', m.handleInput('\u0005', 120, 330 - m.height)); // between the buttons
  }

  @Test public void iconLayoutBands() { // {screen width, iconSize, spacing, buttons}, screen height 320
    int[][] cases = {{240, 48, 0, 6}, {240, 48, 0, 7}, {320, 72, 0, 7}, {360, 48, 4, 12}};
    for (int c = 0; c < cases.length; c++) {
      int w = cases[c][0], size = cases[c][1], n = cases[c][3], count = 0;
      Config m = icons(n, size, cases[c][2]);
      m.collapse(); // hides all but the first, until the next layout
      assertNull(m.firstChild.nextSibling);
      m.layout(w, 300);
      assertEquals(w, m.width);
      m.moveTo(0, 320 - m.height); m.updateState(0, 0, 32768);
      for (Loader s = m.firstChild; s != null; s = s.nextSibling, count++) {
        assertEquals(size, s.clipRight - s.clipLeft);
        assertTrue(s.clipLeft >= 0 && s.clipRight <= w && s.clipBottom <= 320);
        assertTrue(s.clipRight <= size || s.clipLeft >= w - size || s.clipTop >= 320 - size);
        assertTrue(s.clipTop >= m.firstChild.clipTop);
        for (Loader t = s.nextSibling; t != null; t = t.nextSibling)
          assertTrue(t.clipLeft - s.clipRight >= m.spacing || s.clipLeft - t.clipRight >= m.spacing
              || t.clipTop - s.clipBottom >= m.spacing || s.clipTop - t.clipBottom >= m.spacing);
      }
      assertEquals(n, count);
    }
  }

  @Test public void leftRightChooseColonItem() {
    Config m = new Config();
    m.addItem("Sound: on"); m.addItem("Back");
    assertEquals('S', m.handleInput('\u0002', 0, 0));
    m.selectKey('B');
    assertEquals('\u0001', m.handleInput('\u0001', 0, 0)); // no colon: stays a key
    Loader button = new Loader(0, 0, 100, 20, 0); // as Golf's styleMenu makes it:
    button.setTag('S');
    button.addChild(new Loader(0, 0, 100, 20, 0)); // the background, then the label
    button.addChildOnTop(new TextLayout("Sound: on"));
    (m = new Config()).addItem(button);
    assertEquals('S', m.handleInput('\u0001', 0, 0));
    assertEquals('\u0002', icons(2, 48, 0).handleInput('\u0002', 0, 0)); // no label
  }
}
