/*
 * Adapts a MIDP Canvas to the engine's Host interface. Key and pointer events go to a GameCore,
 * paint copies the engine's int back buffer to the screen, and the class also serves sounds,
 * images and record-store saves. showNotify starts a thread whose synchronized run attaches this
 * Host to the engine on first use and then stays in the engine's runLoop; hideNotify and exit set
 * the engine's paused flag while that thread is marked as started. The UI callbacks write painted,
 * sizeDirty, width and height, and the game thread reads them in repaintArea.
 */
package device.midp;

import app.engine.GameCore;
import app.engine.Host;
import app.engine.Loader;
import ui.midp.Vmidlet;

import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

class MidpDisplay extends Canvas implements Host, Runnable {
	/**
	 * One Player per sound name, so repeated plays reuse the same player.
	 */
	Hashtable players = new Hashtable();
	int height;
	/**
	 * Cleared by repaintArea and set by paint; repaintArea polls it to learn that the requested
	 * area has been drawn.
	 */
	boolean painted;
	MIDlet midlet;
	String platform;
	/**
	 * True from startThread until run returns; pauseGame only touches the engine while it holds.
	 */
	boolean threadStarted;
	/**
	 * Set by sizeChanged and consumed on the game thread by run or repaintArea, so the engine is
	 * resized outside the UI callback.
	 */
	boolean sizeDirty;
	GameCore engine;
	int width;

	/**
	 * Any Throwable from loading, creating or starting the player turns into false.
	 */
	public final boolean playSound(String name) {
		try {
			Player player = (Player)players.get(name);
			// A missing or closed player is recreated from "/name.wav" and cached.
			if (player == null || player.getState() == Player.CLOSED) {
				InputStream is = getClass().getResourceAsStream
					(new StringBuffer().append("/")
					 .append(name).append(".wav").toString());
				player = Manager.createPlayer(is, "audio/x-wav");
				players.put(name, player);
			}
			// A sound that is already playing is not restarted.
			if (player.getState() != Player.STARTED) {
				player.start();
			}
		} catch (Throwable t) {
			return false;
		}
		return true;
	}

	final void shutdown() {
		pauseGame();
	}

	public final void exit() {
		shutdown();
		midlet.notifyDestroyed();
	}

	/**
	 * Writes ARGB pixels from pixelOffset with a row stride equal to the image width, so the
	 * caller must size pixels for width×height; a 16×8 image fills 128 ints.
	 */
	public final boolean loadImage(byte[] data, int offset, int length, int[] pixels, int pixelOffset) {
		try {
			Image img = Image.createImage(data, offset, length);
			int w = img.getWidth();
			int h = img.getHeight();
			img.getRGB(pixels, pixelOffset, w, 0, 0, w, h);
		} catch (Throwable t) {
			return false;
		}
		return true;
	}

	/**
	 * Returns the low 16 bits of the millisecond clock as decimal text; a reading of 70000 gives
	 * "4464".
	 */
	public final String getPlatform() {
		return Integer.toString(getTimeMillis() & 0xffff);
	}

	protected final void hideNotify() {
		pauseGame();
	}

	/**
	 * A null protocol asks for every content type the Manager supports, and only an exact
	 * audio/x-wav entry answers true.
	 */
	public final boolean supportsWav() {
		try {
			String[] ct = Manager.getSupportedContentTypes(null);
			for (int i = 0; i < ct.length; i++) {
				if (ct[i].equals("audio/x-wav")) {
					return true;
				}
			}
		} catch (Throwable t) { 
			return false;
		}
		return false;
	}

	/**
	 * Negative device codes are first turned into game actions; then FIRE or 13 becomes 5, RIGHT
	 * 2, UP 3, DOWN 4 and LEFT 1, and any other value passes through as a char.
	 */
	private char mapKey(int keyCode) {
		int key = keyCode;
		if (key < 0) {
			try {
				key = getGameAction(key);
			} catch (Exception e) { }
			// If getGameAction throws, key stays negative, so it ends here with 6, the same result
			// as a code with no game action.
			if (key <= 0) {
				return 6;
			}
		}
		switch (key) {
		case FIRE:
		case 13:
			key = 5;
			break;
		case RIGHT:
			key = 2;
			break;
		case UP:
			key = 3;
			break;
		case DOWN:
			key = 4;
			break;
		case LEFT:
			key = 1;
			break;
		}
		return (char)key;
	}

	protected final void keyPressed(int keyCode) {
		engine.pressKey(mapKey(keyCode));
	}

	protected final void keyReleased(int keyCode) {
		engine.releaseKey(mapKey(keyCode));
	}

	public final void paint(Graphics g) {
		int w, h;
		GameCore self = engine;
		int[] buffer = self.backBuffer;
		// Clears the clip in the current colour when no buffer exists yet, and on the j2me
		// platform string even when one does.
		if (platform.equals("j2me") || buffer == null) {
			g.fillRect(g.getClipX(), g.getClipY(),
					g.getClipWidth(), g.getClipHeight());
		}
		if (buffer != null) {
			int clipX = g.getClipX();
			int clipY = g.getClipY();
			w = g.getClipWidth();
			h = g.getClipHeight();
			// The stride is the buffer's row length in ints, so clipY*bufW+clipX addresses the
			// clip's top-left pixel.
			int bufW = self.getStride();
			int endY = clipY + h;
			// When the clip ends at the engine's bottom row and is narrower than the stride, that
			// last row is taken out of the band loop.
			boolean fixLast = (endY == self.getBottom() && w < bufW);
			if (fixLast) {
				--endY;
			}
			while (clipY < endY) {
				int rows = endY - clipY;
				// Rows go out in bands of at most 32; a 70-row clip is drawn as 32, 32 and 6.
				if (rows > 32) rows = 32;
				g.drawRGB(buffer, clipY * bufW + clipX, bufW,
						clipX, clipY, w, rows, false);
				clipY += rows;
			}
			if (fixLast) {
				// After the loop clipY equals the shortened endY, so this draws the held-back row
				// once, with a scanlength of 0.
				g.drawRGB(buffer, clipY * bufW + clipX, 0,
						clipX, clipY, w, 1, false);
			}
		}
		painted = true;
	}

	/**
	 * A touch acts as key 5, and the touch position is stored on the engine before the press.
	 */
	protected final void pointerPressed(int x, int y) {
		engine.touchX = x;
		engine.touchY = y;
		engine.pressKey((char)5);
	}

	protected final void pointerReleased(int x, int y) {
		engine.touchX = x;
		engine.touchY = y;
		engine.releaseKey((char)5);
	}

	/**
	 * Succeeds only if record 1 filled exactly data.length bytes; a missing store throws
	 * RecordStoreException and returns false.
	 */
	public final boolean loadRecord(String name, byte[] data) {
		try {
			RecordStore rs = RecordStore.openRecordStore(name, false);
			int n = rs.getRecord(1, data, 0);
			rs.closeRecordStore();
			return n == data.length;
		} catch (RecordStoreException ioexception) {
			return false;
		}
	}

	/**
	 * The whole save lives in record 1: the store is created if needed, the first record is added
	 * when it is empty, and record 1 is overwritten otherwise.
	 */
	public final boolean saveRecord(String name, byte[] data) {
		try {
			RecordStore rs = RecordStore.openRecordStore(name, true);
			if (rs.getNumRecords() == 0) {
				rs.addRecord(data, 0, data.length);
			} else {
				rs.setRecord(1, data, 0, data.length);
			}
			rs.closeRecordStore();
			return true;
		} catch (RecordStoreException ioexception) {
			return false;
		}
	}

	/**
	 * Skips rectangles wholly left of, above or below the screen, then blocks the caller until
	 * paint sets painted or 100 sleeps of 10 ms pass.
	 */
	public final void repaintArea(final int left, final int top, final int right, final int bottom) {
		if (right > 0 && top < height && bottom > 0) {
			final int w = right - left;
			final int h = bottom - top;
			painted = false;
			repaint(left, top, w, h);
			serviceRepaints();
			for (int i = 0; i < 100 && !painted; i++) {
				sleep(10);
			}
		}
		// A pending size change is passed to the engine here, on the game thread, after any
		// repaint.
		if (sizeDirty) {
			sizeDirty = false;
			engine.resize(width, height);
		}
	}

	public final synchronized void run() {
		// The first run binds this platform and the starting size. runLoop returns after
		// paused, and the flags reset so showNotify can start a new thread, which waits here
		// until this one has returned.
		threadStarted = true;
		if (engine.platform == null) {
			engine.attach(this);
			// Cleared because the current size is passed straight to resize, so repaintArea does
			// not send it again.
			sizeDirty = false;
			engine.resize(width, height);
		}
		engine.runLoop();
		engine.paused = false;
		threadStarted = false;
	}

	protected final void showNotify() {
		startThread();
	}

	/**
	 * Only records a real change; the engine is resized later on the game thread.
	 */
	protected final void sizeChanged(int newWidth, int newHeight) {
		if (newWidth != width || newHeight != height) {
			width = newWidth;
			height = newHeight;
			sizeDirty = true;
		}
	}

	/**
	 * The flag is set before the thread exists, so a pauseGame that comes before run begins still
	 * sets paused.
	 */
	private final void startThread() {
		threadStarted = true;
		new Thread(this).start();
	}

	final void pauseGame() {
		if (threadStarted) {
			engine.paused = true;
		}
	}

	public final int getTimeMillis() {
		// Keeps only the low 32 bits of the clock, so readings wrap and can be negative.
		return (int)System.currentTimeMillis();
	}

	/**
	 * Takes microedition.platform, falling back to device.model when that is empty or "j2me". It
	 * turns on full-screen mode unless the platform has one given prefix, and builds the engine
	 * from a class name through Loader.
	 */
	MidpDisplay(Vmidlet midlet, String engineClass) {
		platform = System.getProperty("microedition.platform");
		if (platform == null) {
			platform = "";
		}
		if (platform.equals("") || platform.equals("j2me")) {
			String model = System.getProperty("device.model");
			if (model != null) {
				platform = model;
			}
		}
		this.midlet = midlet;
		if (!platform.startsWith("SonyEricssonP9")) {
			setFullScreenMode(true);
		}
		width = getWidth();
		height = getHeight();
		engine = (GameCore)Loader.create(engineClass);
	}

	public final void sleep
			(int millis) {
		// Zero or negative durations return at once, and an interrupt only ends the sleep early.
		if (millis > 0) {
			try {
				Thread.sleep(millis);
			} catch (InterruptedException interruptedexception) {
			}
		}
	}
}
