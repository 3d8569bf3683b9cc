/*
 * Starts a new game from the title with the left soft key and checks the opening dialog of
 * levelNumber 0: the first FIRE moves dialogLine to 1 and the second closes the dialog (screen
 * -1), after which play starts with 2 tokens and health 10.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/* A new game opens level 1 with its dialog, then the HUD. */
public class NewGameTest {

	@Test
	public void newGameShowsTheOpeningDialogThenPlays() throws Exception {
		final GameCanvas canvas = Game.start();
		Game.press(Game.LEFT_SOFT);
		Game.waitFor("the opening dialog", () -> !canvas.inMenu && canvas.screen == 0);
		assertEquals(0, canvas.levelNumber);
		assertEquals("Joe: level 1. Here I go!", canvas.itemNames[canvas.screenItems[0][canvas.dialogLine] & 0xff]);
		Game.press(Game.FIRE);
		assertEquals(1, canvas.dialogLine);
		Game.press(Game.FIRE);
		assertEquals(-1, canvas.screen);
		assertFalse(canvas.demoMode);
		assertEquals(2, canvas.tokens);
		assertEquals(10, GameCanvas.player.health);
		assertArrayEquals(new byte[] { -1, -1, 0, 0, 0, 0, 0 }, canvas.colorStates);
	}
}
