import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/*
 * Starts Joe in MicroEmulator's headless host, as its users run it, and
 * presses the phone's keys. One game a test JVM (Surefire forks one a class).
 */
final class Game {

	/**
	 * LEFT_SOFT and RIGHT_SOFT match the -6 and -7 that BaseCanvas sends for its soft keys.
	 */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

	interface Condition {
		boolean holds();
	}

	static GameCanvas start() throws Exception {
		// The system class loader lets the test cast the running MIDlet to Joe and read its
		// fields.
		Headless.main(new String[] { "--usesystemclassloader", "Joe" });
		waitFor("the title demo", new Condition() {
			public boolean holds() {
				Joe joe = (Joe) MIDletBridge.getCurrentMIDlet();
				// Waits until the first frame has run and no state change is pending.
				return joe != null && joe.canvas != null && joe.canvas.hasRun && joe.canvas.pendingState == 0;
			}
		});
		return ((Joe) MIDletBridge.getCurrentMIDlet()).canvas;
	}

	/* Chooses "new game" on the title and reads the opening dialog through. */
	static void newGame(final GameCanvas canvas) throws InterruptedException {
		press(LEFT_SOFT);
		waitFor("the opening dialog", new Condition() {
			public boolean holds() {
				return !canvas.inMenu && canvas.screen == 0;
			}
		});
		// Each FIRE advances one dialog line, until screen is -1.
		while (canvas.screen != -1)
			press(FIRE);
	}

	/* Puts the player inside tile (row, col) of the screen. */
	static void place(int row, int col) {
		GameCanvas.player.posY = GameCanvas.rowToWorld(row);
		// Columns are 20 pixels wide; the extra 2 pixels put the player inside the column, not on
		// its edge.
		GameCanvas.player.posX = GameCanvas.pixelToWorldX(col * 20 + 2);
	}

	static void hold(int keyCode, int milliseconds) throws InterruptedException {
		DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
		display.keyPressed(keyCode);
		Thread.sleep(milliseconds);
		display.keyReleased(keyCode);
	}

	static void waitFor(String what, Condition condition) throws InterruptedException {
		// Polls every 20 ms and gives up after 20 s.
		for (long end = System.currentTimeMillis() + 20000; !condition.holds();) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for " + what);
			Thread.sleep(20);
		}
	}

	static void press(int keyCode) throws InterruptedException {
		DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
		display.keyPressed(keyCode);
		// Holding for 60 ms and pausing 60 ms lets the game thread see both the press and the
		// release.
		Thread.sleep(60);
		display.keyReleased(keyCode);
		Thread.sleep(60);
	}
}
