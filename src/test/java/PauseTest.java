/*
 * Drives one new game through the pause menu twice: once to resume, checking that the game clock
 * stands still while paused and that the paused time is left out, and once to start over, checking
 * that the score is reset.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/* The right soft key pauses play; resume does not count the pause. */
public class PauseTest {

	@Test
	public void pauseResumesWithoutCountingThePauseOrStartsOver() throws Exception {
		final GameCanvas canvas = Game.start();
		Game.newGame(canvas);
		Game.press(Game.RIGHT_SOFT);
		Game.waitFor("the pause menu", () -> canvas.inMenu);
		assertEquals("resume", canvas.menuLabels[canvas.selectedItem]);
		// The clock is sampled and a full second of real time passes; an unchanged canvas.now
		// shows the clock is frozen while the menu is up.
		long now = canvas.now;
		Thread.sleep(1000);
		assertEquals(now, canvas.now);
		Game.press(Game.LEFT_SOFT);
		assertFalse(canvas.inMenu);
		// pausedMs must have gathered at least the 1000 ms slept.
		assertTrue(canvas.pausedMs >= 1000);
		Game.waitFor("the clock to go on", () -> canvas.now > now);
		// The clock moves on from its paused value by less than a second, so the slept second was
		// not added.
		assertTrue(canvas.now - now < 1000);
		// A nonzero score makes the reset after "new game" visible.
		canvas.score = 120;
		Game.press(Game.RIGHT_SOFT);
		Game.waitFor("the pause menu", () -> canvas.inMenu);
		Game.press(Game.DOWN);
		assertEquals("new game", canvas.menuLabels[canvas.selectedItem]);
		Game.press(Game.FIRE);
		// Screen 0 with no menu up is the state taken here as the opening dialog.
		Game.waitFor("the opening dialog", () -> canvas.screen == 0 && !canvas.inMenu);
		assertEquals(0, canvas.score);
	}
}
