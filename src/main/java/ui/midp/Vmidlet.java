/*
 * MIDlet lifecycle hooks drive one MidpCanvas: start shows it, pause requests a pause, destroy
 * pauses it directly.
 */
package ui.midp;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Vmidlet extends MIDlet {
	MidpCanvas display;

	protected final void destroyApp(boolean unconditional) {
		display.pause();
	}

	protected final void pauseApp() {
		display.requestPause();
	}

	/**
	 * Showing the canvas triggers showNotify, which starts the engine thread.
	 */
	protected final void startApp() {
		Display.getDisplay(this).setCurrent(display);
	}

	public Vmidlet() {
		// Built in the constructor, so the canvas already exists when any lifecycle method runs.
		this.display = new MidpCanvas(this, "golf.Golf");
	}
}
