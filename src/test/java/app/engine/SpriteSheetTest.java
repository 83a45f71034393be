package app.engine;

import static org.junit.Assert.*;

import org.junit.Test;

public class SpriteSheetTest {
  // A slot is decoded on its first use; a range is loaded while memory lasts, and released.
  @Test public void slotsAreDecodedOnUseAndARangeIsReleased() {
    SpriteSheet sheet = new SpriteSheet(null, "golf", 0);
    FrameInfo slot = sheet.getSlot(2);
    assertNull(slot.pixels);
    sheet.loadSlot(2);
    assertEquals(slot.width * slot.height, slot.pixels.length);
    assertTrue(sheet.loadRange(32, 48));
    assertNotNull(sheet.getSlot(48).pixels);
    sheet.releaseRange(33, 48);
    assertNull(sheet.getSlot(33));
    assertNotNull(sheet.getSlot(32).pixels);
  }
}
