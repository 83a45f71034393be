/*
 * Moves a point over a height field supplied by a TextureRenderer, in fixed-point time slices. In
 * each slice computeAcceleration fills window, window is added to current and current to history,
 * and then hitGround compares history's y with the sampled height. On contact, hitGround clamps y,
 * reads a key and a value from the renderer's cell tables and derives matchState and prevState
 * from the local slopes; process uses them to cancel or reflect motion into the surface. setTable
 * must be called before process.
 */
package render;

public class Predictor extends MemoryMath {
	Curve window = new Curve();
	int dist;
	Curve matchState = new Curve();
	Curve prevState = new Curve();
	/**
	 * Multiplies the current-squared term; 0 leaves only scale on y.
	 */
	int enabled = 1;
	Curve outState = new Curve();
	int matchPos;
	/**
	 * Shared by all instances through setGravity and added to y in every acceleration.
	 */
	static int scale;
	TextureRenderer table;
	public boolean matched;
	public int slack;
	public Curve history = new Curve();
	Curve upper = new Curve();
	Curve lower = new Curve();
	public Curve current = new Curve();
	public Curve wide = new Curve();

	private final boolean hitGround() {
		int gx = history.x;
		int gy = history.z;
		int cv = table.sampleColor(gx, gy);
		// slack is the height of history above the sampled ground; below ground, history is put
		// back on it and slack becomes 0.
		slack = history.y - cv;
		if (slack < 0) {
			slack = 0;
			history.y = cv;
			int bi = table.cellIndex(gx, gy);
			int bc = table.entryKeys[bi];
			matchPos = bc;
			dist = table.entryValues[bi];
			upper.set(32768,
					table.sampleColor(gx + 32768, gy) - cv, 0);
			lower.set(0,
					table.sampleColor(gx, gy + -32768) - cv,
					-32768);
			matchState.cross(upper, lower);
			matchState.normalize();
			prevState.cross(matchState, current);
			prevState.cross(prevState, matchState);
			prevState.negate();
			prevState.normalize();
			return true;
		} else {
			return false;
		}
	}

	public final void computeAcceleration() {
		if (enabled != 0) {
			outState.copyFrom(current);
			if (slack > 32768) {
				outState.subtract(wide);
			}
			outState.negate();
			// A length of 65536 gives wav 2, so with enabled 1 grv is 4.
			int wav = current.length() >> 15;
			int grv = wav * wav * enabled;
			outState.scale(grv);
			outState.offset(0, scale, 0);
		} else {
			outState.set(0, scale, 0);
		}
		// Reads the matchState and prevState left by the last hitGround in process.
		if (matched) {
			upper.copyFrom(outState);
			upper.negate();
			int from = upper.dot(matchState);
			upper.copyFrom(matchState);
			upper.scale(from);
			int snap = multiply(matchPos, upper.magnitude());
			upper.addScaled(prevState, snap);
			outState.add(upper);
		}
		window.copyFrom(outState);
	}

	public final Curve getPosition() {
		return history;
	}

	public static final void setGravity(int value) {
		scale = value;
	}

	public final void setTable(TextureRenderer renderer) {
		table = renderer;
	}

	public final void initHistory(int x, int y, int z) {
		history.set(x, y, z);
	}

	public final void initCurrent(int x, int y, int z) {
		current.set(x, y, z);
	}

	public final void process(int steps) {
		// advance in slices of at most 512
		while (steps != 0) {
			int i = steps;
			if (i > 512) {
				i = 512;
			}
			steps -= i;
			computeAcceleration();
			current.addScaled(window, i);
			history.addScaled(current, i);
			matched = hitGround();
			if (matched) {
				// Key 32768 with value 0 stops all motion for this slice.
				if (matchPos == 32768 && dist == 0) {
					current.set(0, 0, 0);
					continue;
				}
				int pi = current.dot(matchState);
				// Only motion into the surface, a negative dot with matchState, is reflected.
				if (pi < 0) {
					int impulse = -multiply(32768 + dist, pi);
					upper.copyFrom(matchState);
					upper.scale(impulse);
					current.add(upper);
					int si = current.dot(prevState);
					if (si != 0) {
						lower.copyFrom(prevState);
						// si is minus the along-surface speed and scale (gravity) is negative, so
						// above a speed of -scale·1.125 the friction term uses that speed itself.
						if (si < scale + (scale >> 3)) {
							impulse = -si >> 0;
						}
						lower.scale(multiply(matchPos, impulse));
						current.add(lower);
					}
				}
			}
		}
	}
}
