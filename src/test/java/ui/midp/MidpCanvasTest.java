package ui.midp;

import static org.junit.Assert.*;

import app.engine.GameCore;
import javax.microedition.lcdui.Canvas;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// Starts the MIDlet in MicroEmulator without a window, as the README's command does with one.
public class MidpCanvasTest {
  static Vmidlet midlet;

  @BeforeClass public static void startMidlet() throws InterruptedException {
    System.setProperty("java.awt.headless", "true");
    new Thread() {
      public void run() {
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "ui.midp.Vmidlet"});
      }
    }.start();
    for (int i = 0; i < 500 && !(MIDletBridge.getCurrentMIDlet() instanceof Vmidlet); i++) {
      Thread.sleep(20);
    }
    midlet = (Vmidlet) MIDletBridge.getCurrentMIDlet();
  }

  @Test public void theGameRunsOnTheCanvasAndGoesOnAfterAPause() throws InterruptedException {
    MidpCanvas canvas = midlet.display;
    GameCore game = canvas.core;
    for (int i = 0; i < 500 && game.firstChild == null; i++) {
      Thread.sleep(20);
    }
    assertTrue(canvas.running);
    assertSame(canvas, game.platform);
    assertEquals(canvas.getWidth(), game.width);
    canvas.hideNotify();
    for (int i = 0; i < 500 && canvas.running; i++) {
      Thread.sleep(20);
    }
    assertFalse(canvas.running); // the loop stopped
    Object menu = game.firstChild;
    canvas.showNotify();
    Thread.sleep(200);
    assertTrue(canvas.running && game.isRunning());
    assertSame(menu, game.firstChild); // and goes on where it was
    canvas.hideNotify();
    canvas.showNotify(); // before the loop has stopped: the new thread waits for it
    Thread.sleep(300);
    assertTrue(canvas.running && game.isRunning());
  }

  @Test public void keysAreMappedForTheGame() {
    MidpCanvas canvas = new MidpCanvas(midlet, "app.engine.GameCore");
    GameCore core = canvas.core;
    canvas.keyPressed(Canvas.KEY_NUM7);
    canvas.keyPressed(canvas.getKeyCode(Canvas.LEFT));
    canvas.keyPressed(canvas.getKeyCode(Canvas.RIGHT));
    canvas.keyPressed(canvas.getKeyCode(Canvas.UP));
    canvas.keyPressed(canvas.getKeyCode(Canvas.DOWN));
    canvas.keyPressed(canvas.getKeyCode(Canvas.FIRE));
    canvas.keyPressed(13);
    canvas.keyPressed(-21); // a soft key: no game action
    assertEquals("7\u0001\u0002\u0003\u0004\u0005\u0005\u0006", "" + core.readKey() + core.readKey()
        + core.readKey() + core.readKey() + core.readKey() + core.readKey() + core.readKey() + core.readKey());
    assertEquals('\0', core.readKey());
    canvas.pointerPressed(30, 40);
    assertEquals('\u0005', core.readKey());
    canvas.pointerDragged(35, 38);
    canvas.pointerDragged(37, 41);
    assertEquals(30, core.touchX);
    assertEquals(7, core.dragX);
    assertEquals(1, core.dragY);
  }

  @Test public void aRecordIsSavedAndReadBack() {
    MidpCanvas canvas = midlet.display;
    byte[] saved = {1, 2, 3, 4};
    assertFalse(canvas.loadRecord("test", new byte[4])); // none yet
    assertTrue(canvas.saveRecord("test", saved));
    saved[0] = 9;
    assertTrue(canvas.saveRecord("test", saved)); // the one record is replaced
    byte[] read = new byte[4];
    assertTrue(canvas.loadRecord("test", read));
    assertArrayEquals(saved, read);
    assertFalse(canvas.loadRecord("test", new byte[8])); // a record of another length
  }
}
