/*
 * Keeps a game clock that can pause and skips gaps over a second, paces frames against a fixed
 * delay, and wraps vibration, debug printing and a 48-bit linear congruential generator.
 */
package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

public final class TimerUtil {

	public static Graphics graphics;

	// width of a digit in the default font
	public static int digitWidth = TextRenderer.defaultFont.charWidth('9');

	public static boolean debugEnabled = false;
	// > convenience for debugging

	private static Display display;
	public static boolean vibrateEnabled = true;

	private static long startTime;
	/**
	 * pauseTime starts at 0, so until setElapsed runs isPaused() is true and getElapsed() returns
	 * 0.
	 */
	private static long pauseTime; // set to -1 if not paused
	private static long lastElapsed;
	public static long lastTick;
	public static long frameStart;
	public static int frameDelay;

	private static long seed;

	public static final void setDisplay(final Display newDisplay) {
		display = newDisplay;
	}

	public static final void vibrate(final int milliseconds) {
		if (!vibrateEnabled) {
			return;
		}
		try {
			// Durations are tripled; before setDisplay, display is null and the resulting
			// NullPointerException is swallowed by the catch.
			display.vibrate(milliseconds * 3);
		} catch (final Exception ex) {
			// vibration is optional
		}
	}

	public static final void log(final String logText) {
		if (debugEnabled) {
			System.out.println(logText);
		}
	}

	public static final void setElapsed(final long elapsed) {
		startTime = System.currentTimeMillis() - elapsed;
		pauseTime = -1;
		lastElapsed = elapsed;
	}

	public static final void setPaused(final boolean pause) {
		if (pause && pauseTime == -1) {
			pauseTime = getElapsed();
		} else if (!pause && pauseTime != -1) {
			startTime = System.currentTimeMillis() - pauseTime;
			lastElapsed = pauseTime;
			pauseTime = -1;
		}
	}

	public static final long getElapsed() {
		if (pauseTime == -1) {
			long elapsed = System.currentTimeMillis() - startTime;
			// skip gaps of more than a second
			if (elapsed - 1000 > lastElapsed) {
				startTime += (elapsed - lastElapsed);
				elapsed = System.currentTimeMillis() - startTime;
			}
			lastElapsed = elapsed;
			return elapsed;
		}
		return pauseTime;
	}

	public static final boolean isPaused() {
		return pauseTime != -1;
	}

	public static final void sleep(final long ms) {
		try {
			Thread.sleep(ms);
		} catch (final Exception ex) {
			// interrupted sleep is ignored
		}
	}

	public static final void setDelay(final int ms) {
		frameDelay = ms;
		lastTick = System.currentTimeMillis();
	}

	public static final void waitFrame() {
		frameStart = System.currentTimeMillis();
		// Sleeps whatever is left of frameDelay since lastTick: delay 50, lastTick 1000 and now
		// 1020 sleeps 30.
		if ((frameStart - lastTick) < frameDelay) {
			sleep(frameDelay - (frameStart - lastTick));
		}
	}

	// > linear congruential random generator
	public static final void setSeed(final int seedValue) {
		seed = seedValue;
	}

	public static final int nextRandom() {
		// The seed is kept to 48 bits and its top 8 are returned, so results range from 0 to 255.
		seed = ((seed * 25214903917L) + 11L) & 0xffffffffffffL;
		return (int) (seed >>> 40);
	}
}
