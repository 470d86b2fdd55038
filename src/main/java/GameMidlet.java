/*
 * Runs a game on its own thread. startApp creates that thread once and afterwards only flags a
 * resume, while pauseApp and destroyApp set flags that the loop in run checks on each pass. run
 * does first-time setup, then repeatedly calls update with a smoothed frame time and flushes
 * Strings until stopped is set. Subclasses learn of lifecycle changes through onStateChange: 2 on
 * first start, 1 on resume, 0 on pause and 3 on teardown.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public abstract class GameMidlet extends MIDlet implements Runnable {
	private long lastTime;
	private int sampleIndex;
	/**
	 * A ring of the last 8 frame times; frameTimeSum always holds their total, so averaging needs
	 * no loop.
	 */
	private int[] frameTimes;
	private int frameTimeSum;
	private boolean started;
	private Thread gameThread;
	/**
	 * Volatile because destroyApp sets it on another thread while run reads it on the game thread.
	 */
	public volatile boolean stopped;
	private boolean destroyed;
	private boolean paused;
	private boolean resumePending;

	public GameMidlet() {
		Strings.setMidlet(this);
		Strings.setRunning(true);
	}

	public final void run() {
		do {
			// Any exception from one pass is caught and ignored, so a failing update does not end
			// the loop.
			try {
				if (!started) {
					frameTimes = new int[8];
					initTiming();
					Strings.load();
					onStateChange(2);
					started = true;
				} else if (resumePending) {
					onStateChange(1);
					paused = false;
					resumePending = false;
					Strings.flush();
				}

				if (!paused && !stopped) {
					update(measureFrameDelta());
					Strings.flush();
				}

				Thread.yield();
			} catch (Exception ignored) {
			}

			if (!stopped) {
				continue;
			}

			// If destroyApp(true) stopped the loop, it cleans up once the thread has returned.
			// Otherwise the thread cleans up and calls notifyDestroyed itself.
			if (stopped && !destroyed) {
				Strings.stop();
				Strings.release();
				onStateChange(3);
				notifyDestroyed();
			}

			return;
		} while (true);
	}

	public final void destroyApp(boolean unconditional) throws MIDletStateChangeException {
		destroyed = unconditional;
		stopped = true;

		try {
			if (gameThread != null) {
				// join waits until run returns, so the cleanup below never overlaps a frame in
				// progress.
				gameThread.join();
				gameThread = null;
			}
		} catch (Exception ignored) {
		}

		Strings.stop();
		Strings.release();
		if (unconditional) {
			onStateChange(3);
		}
	}

	public final void pauseApp() {
		if (!paused) {
			onStateChange(0);
			paused = true;
		}

	}

	public final void startApp() throws MIDletStateChangeException {
		if (gameThread != null) {
			// Resetting lastTime keeps the paused interval out of the first frame time after a
			// resume.
			lastTime = System.currentTimeMillis();
			resumePending = true;
		} else {
			gameThread = new Thread(this);
			gameThread.start();
		}
	}

	public abstract void paint(Graphics g);

	public abstract void update(int delta);

	public abstract void onStateChange(int state);

	public final void initTiming() {
		lastTime = System.currentTimeMillis();
		sampleIndex = 0;

		for (int avgWindow = 0; avgWindow < 8; ++avgWindow) {
			frameTimes[avgWindow] = 40;
		}

		// 8 samples of 40 give a total of 320, so the first average is 40. If a later frame takes
		// 800 ms, it is capped at 500, the total becomes 320 - 40 + 500 = 780, and 780 >> 3 gives
		// 97.
		frameTimeSum = 320;
	}

	// Returns the frame time averaged over the last 8 frames, each capped at 500 ms
	public final int measureFrameDelta() {
		long currentTime;
		int delta = (int) ((currentTime = System.currentTimeMillis()) - lastTime);
		lastTime = currentTime;
		if (delta > 500) {
			delta = 500;
		}

		frameTimeSum -= frameTimes[sampleIndex];
		frameTimeSum += delta;
		frameTimes[sampleIndex] = delta;
		sampleIndex = sampleIndex + 1 & 7;
		return frameTimeSum >> 3;
	}
}
