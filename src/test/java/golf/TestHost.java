/*
 * Keeps save records in a Hashtable by name, and counts exits and repaints in fields that the golf
 * tests read; sound always succeeds and image loading always fails.
 */
package golf;

import java.util.Hashtable;

import app.engine.Host;

// The host that the tests run the game on: records in memory, no sound, no screen.
class TestHost implements Host {
  Hashtable records = new Hashtable();
  boolean exited;
  int repaints;

  public boolean playSound(String name) {
    return true;
  }

  public void exit() {
    exited = true;
  }

  public boolean loadImage(byte[] data, int offset, int length, int[] pixels, int pixelOffset) {
    return false;
  }

  public String getPlatform() {
    return "test";
  }

  public boolean supportsWav() {
    return true;
  }

  public void repaintArea(int left, int top, int right, int bottom) {
    repaints++;
  }

  public int getTimeMillis() {
    return (int) System.currentTimeMillis();
  }

  public void sleep(int millis) {
    try {
      Thread.sleep(millis);
    } catch (InterruptedException e) {
    }
  }

  public boolean loadRecord(String name, byte[] data) {
    byte[] b = (byte[]) records.get(name);
    if (b == null) {
      return false;
    }
    // Throws if the stored record is longer than data; a shorter one is copied in part, but then
    // false is returned.
    System.arraycopy(b, 0, data, 0, b.length);
    return b.length == data.length;
  }

  public boolean saveRecord(String name, byte[] data) {
    // The clone keeps the saved record unchanged when the caller later edits its array.
    records.put(name, data.clone());
    return true;
  }
}
