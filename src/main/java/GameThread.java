/*
 * Calls the canvas's run() once a period until halted.
 */
public final class GameThread extends Thread {

	private final Runnable canvas;
	private final int period;
	private volatile boolean running = true;

	public GameThread(Runnable canvas, int period) {
		this.canvas = canvas;
		this.period = period;
		// Starts looping at once; the fields above are set first, so run() sees them.
		start();
	}

	public void run() {
		while (running) {
			long start = System.currentTimeMillis();
			canvas.run();
			long wait = period - (System.currentTimeMillis() - start);
			try {
				// Sleeps the rest of the period, at least 1 ms: a 50 ms period after a 70 ms run
				// gives wait -20, so it sleeps 1.
				Thread.sleep(wait > 1 ? wait : 1);
			} catch (InterruptedException e) {
			}
		}
	}

	public void halt() {
		running = false;
	}
}
