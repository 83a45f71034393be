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

  // A slot drawn whole at 1:1 lands at the base offset, and one farther than the ground is hidden.
  @Test public void aWholeSlotKeepsTheOffsetAndTheDepthTest() {
    SpriteSheet sheet = new SpriteSheet(null, "golf", 0);
    int[] ground = new int[3 + 8 * 8]; // depth 0 in the top byte
    assertEquals(0, sheet.renderSlot(12, ground, 8, 3, 0, 0, 8, 8, 0, 0, 32768, 0, 32768));
    assertEquals(0, ground[2]);
    assertNotEquals(0, ground[3]);
    int[] far = new int[8 * 8];
    assertEquals(1, sheet.renderSlot(12, far, 8, 0, 0, 0, 8, 8, 0, 0, 32768, 5, 32768));
    assertArrayEquals(new int[8 * 8], far);
  }
}
