package ui.midp;

import app.engine.Config;
import app.engine.GameCore;
import app.engine.Host;
import app.engine.Loader;

import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

class MidpCanvas
  extends Canvas
  implements Host,
             Runnable
{
  public final boolean playSound (String song)
  {
    try
      {
        Player player = (Player) players.get(song);
        if (player == null || player.getState() == Player.CLOSED)
          players.put
            (song,
             player = Manager.createPlayer
               (getClass ()
                  .getResourceAsStream (new StringBuffer ()
                   .append ("/")
                   .append (song)
                   .append (".wav").toString ()),
                   "audio/x-wav"));
        if (player.getState() != Player.STARTED)
          player.start();
        return true;
      }
    catch (Throwable e)
      {
        return false;
      }
  }

  Hashtable players = new Hashtable ();

  final void pause ()
  {
    requestPause ();
  }

  public final void exit ()
  {
    pause ();
    midlet.notifyDestroyed ();
  }

  public final boolean loadImage
    (byte [] input,
     int offset,
     int length,
     int [] output,
     final int pixelOffset)
  {
    try
      {
        Image immutablePicture =
          Image.createImage
            (input,
             offset,
             length);
        final int width = immutablePicture.getWidth ();
        immutablePicture.getRGB
          (output,
           pixelOffset,
           width,
           0,
           0,
           width,
           immutablePicture.getHeight ());
        return true;
      }
    catch (Throwable e)
      {
        return false;
      }
  }

  public final String getPlatform ()
  {
    return Integer.toString (getTimeMillis () & 65535);
  }

  protected
  final void hideNotify ()
  {
    requestPause ();
  }

  public final boolean supportsWav ()
  {
    try
      {
        String contentNames[];
        contentNames = Manager.getSupportedContentTypes (null);
        for (int i = 0; i < contentNames.length; ++i)
          if (contentNames[i].equals("audio/x-wav")) return true;
      }
    catch (Throwable e)
      {}
    return false;
  }

  private
  final char mapKey (int keyCode)
  {
    int key = keyCode;

    if (key < 0)
      {
        try { key = getGameAction (key); } catch (Exception e) {}
        if (key <= 0) return '\u0006';
      }

    switch (key)
      {
        case LEFT:
          return 1;

        case RIGHT:
          return 2;

        case DOWN:
          return 4;

        case UP:
          return 3;

        case 13:
        case FIRE:
          return 5;
        
        default:
          return (char)key;
      }
  }

  protected
  final void keyPressed (int keyCode)
  {
    core.pressKey (mapKey (keyCode));
  }

  protected
  final void keyReleased (int keyCode)
  {
    core.releaseKey (mapKey (keyCode));
  }

  public
  final void paint (Graphics g)
  {
    GameCore core = this.core;
    int [] pixels = core.backBuffer;
    if (Config.drawWholeScreen && pixels != null)
      {
        g.drawRGB
          (pixels,
           0,
           core.width,
           0,
           0,
           core.width,
           core.height,
           false);
        repainted = true;
        return;
      }
    if (platform.equals ("j2me") || pixels == null)
      g.fillRect
        (g.getClipX(),
         g.getClipY(),
         g.getClipWidth(),
         g.getClipHeight());
    if (pixels != null)
      {
        final int clipX = g.getClipX();
        int clipY = g.getClipY();
        final int clipWidth = g.getClipWidth();
        final int clipHeight = g.getClipHeight();
        final int stride = core.getStride();
        int clipBottom = clipY + clipHeight;
        final boolean lastRowAlone =
          clipBottom == core.getBottom() &&
          clipWidth < stride;
        if (lastRowAlone) -- clipBottom;
        // copied in strips of at most 32 rows
        int dy = clipBottom - clipY;
        while (clipY < clipBottom)
          {
            if ((dy = clipBottom - clipY) > 32) dy = 32;
            g.drawRGB
              (pixels,
               clipY * stride + clipX,
               stride,
               clipX,
               clipY,
               clipWidth,
               dy,
               false);
            clipY += dy;
          }
        if (lastRowAlone)
          g.drawRGB
            (pixels,
             clipY * stride + clipX,
             0,
             clipX,
             clipY,
             clipWidth,
             1,
             false);
      }
    repainted = true;
  }

  int lastX, lastY;

  protected
  final void pointerDragged (int x, int y)
  {
    core.dragX += x - lastX;
    core.dragY += y - lastY;
    lastX = x;
    lastY = y;
  }

  protected
  final void pointerPressed (int x, int y)
  {
    lastX = x;
    lastY = y;
    core.touchX = x;
    core.touchY = y;
    core.pressKey ('\u0005');
  }

  protected
  final void pointerReleased (int x, int y)
  {
    core.touchX = x;
    core.touchY = y;
    core.releaseKey ('\u0005');
  }

  MidpCanvas (Vmidlet vmidlet, String midletClassName)
  {
    if (platform == null)
      platform = "";
    if (platform.equals ("") ||
        platform.equals ("j2me"))
      {
        final String deviceModel =
          System.getProperty ("device.model");
        if (deviceModel != null)
          platform = deviceModel;
      }

    this.midlet = vmidlet;

    // full screen mode stays off on these devices
    if (!platform.startsWith ("SonyEricssonP9"))
      setFullScreenMode (true);
    width  = getWidth ();
    height = getHeight ();
    this.core = (GameCore) Loader.create (midletClassName);
    GameCore.sonyEricsson = platform.startsWith ("SonyEric");
    if (hasPointerEvents ()) Config.drawWholeScreen = true;
  }

  MIDlet midlet;

  String platform = System.getProperty ("microedition.platform");

  boolean running;

  boolean repainted;

  final void requestPause ()
  {
    if (running) core.paused = true;
  }

  public
  final void sleep (int ms)
  {
    if (ms <= 0) return;
    try
      {
        Thread.sleep (ms);
      }
    catch (InterruptedException e)
      {
      }
  }

  public final boolean loadRecord
    (String slot,
     byte [] record)
  {
    try
      {
        final RecordStore recordStore =
          RecordStore.openRecordStore (slot, false);
        final int actualLength =
          recordStore.getRecord (1, record, 0);
        recordStore.closeRecordStore ();
        return actualLength == record.length;
      }
    catch (RecordStoreException recordStoreException)
      {
        return false;
      }
  }

  public final boolean saveRecord
    (String slot,
     byte [] record)
  {
    try
      {
        RecordStore recordStore =
          RecordStore.openRecordStore (slot, true);
        if (recordStore.getNumRecords () == 0)
          recordStore.addRecord
            (record,
             0,
             record.length);
        else
          recordStore.setRecord
            (1,
             record,
             0,
             record.length);
        recordStore.closeRecordStore ();
        return true;
      }
    catch (RecordStoreException recordStoreException)
      {
        return false;
      }
  }

  int width;

  int height;

  boolean resizePending;

  final public
  void repaintArea (int x0, int y0, int x1, int y1)
  {
    final int
      clipHeight = this.height;
    if (x1 > 0 && y0 < clipHeight && y1 > 0)
      {
        final int
          w = x1 - x0,
          h = y1 - y0;
        repainted = false;
        repaint (x0, y0, w, h);
        serviceRepaints ();
        // wait a limited time for paint to finish
        for (int i = 0; i < 100 &&
                        !repainted; ++ i)
          sleep (10);
      }
    if (resizePending)
      {
        resizePending = false;
        core.resize (width, height);
      }
  }

  // One loop at a time: a thread started by showNotify waits here until the one that a pause
  // stops has returned.
  public synchronized
  void run ()
  {
    running = true;
    if (core.platform == null)
      {
        core.attach (this);
        resizePending = false;
        core.resize (width, height);
      }
    core.runLoop ();
    core.paused = false;
    running = false;
  }

  protected
  final void showNotify ()
  {
    startThread ();
  }

  protected
  final void sizeChanged (int newWidth, int newHeight)
  {
    if (newWidth != width ||
        newHeight != height)
      {
        width = newWidth;
        height = newHeight;
        resizePending = true;
      }
  }

  private
  final void startThread ()
  {
    running = true;
    final Thread
      thread = new Thread (this);
    thread.start ();
  }

  GameCore core;

  public
  final int getTimeMillis ()
  {
    return (int) System.currentTimeMillis ();
  }
}
