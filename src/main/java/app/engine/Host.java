/*
 * Declares the platform services the engine calls: sound playback, image decoding into pixels,
 * partial repaint, clock, sleep, named byte records and exit.
 */
package app.engine;

public interface Host {
	boolean playSound(String name);
	void exit();
	boolean loadImage(byte[] data, int offset, int length, int[] pixels, int pixelOffset);
	String getPlatform();
	boolean supportsWav();
	void repaintArea(int left, int top, int right, int bottom);
	int getTimeMillis();
	void sleep(int millis);
	boolean loadRecord(String name, byte[] data);
	boolean saveRecord(String name, byte[] data);
}
