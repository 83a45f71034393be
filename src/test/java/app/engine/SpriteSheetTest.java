package app.engine;

import static org.junit.Assert.*;

import org.junit.Test;

public class SpriteSheetTest {
  @Test public void theArchiveIsReadIntoImageNodes() {
    SpriteSheet sheet = new SpriteSheet(null, "golf", 0);
    assertEquals(78, sheet.slotCount);
    Loader panel = new Loader();
    Loader ball = new Loader(panel, sheet, 30, 5, 6);
    assertSame(panel, ball.parent);
    assertEquals(30, ball.iconId);
    assertEquals(8, ball.width);
    assertEquals(4, ball.anchorX); // the anchor comes with the image
    FrameInfo slot = sheet.loadSlot(2);
    assertEquals(64 * 64, slot.pixels.length);
    assertEquals(slot.pixels[0], slot.pixels[64 * 64 - 1]);
    assertTrue(sheet.loadRange(32, 48));
    sheet.releaseRange(33, 48);
    assertNull(sheet.getSlot(33));
    assertNotNull(sheet.getSlot(32));
  }
}
