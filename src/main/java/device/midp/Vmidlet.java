package device.midp;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Vmidlet extends MIDlet {
	MidpDisplay display;

	protected final void destroyApp(boolean unconditional) {
		display.shutdown();
	}

	protected final void pauseApp() {
		display.pauseGame();
	}

	/**
	 * Showing the canvas triggers showNotify, which starts the engine thread.
	 */
	protected final void startApp() {
		Display.getDisplay(this).setCurrent(display);
	}

	public Vmidlet() {
		this.display = new MidpDisplay(this, "golf.Golf");
	}
}
