/*
 * Checks the title's level item with difficulty set to 3: two RIGHT presses reach option 2, a
 * third wraps to 0, LEFT wraps back to 2, and the left soft key then starts levelNumber 2.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/* The level item offers the levels reached and starts the chosen one. */
public class LevelSelectTest {

	@Test
	public void theLevelItemStartsAReachedLevelAndWrapsAtTheLimit() throws Exception {
		final GameCanvas canvas = Game.start();
		canvas.difficulty = 3;
		Game.press(Game.DOWN);
		assertEquals("level %U", canvas.menuLabels[canvas.selectedItem]);
		Game.press(Game.RIGHT);
		Game.press(Game.RIGHT);
		assertEquals(2, canvas.optionIndex[3]);
		Game.press(Game.RIGHT);
		assertEquals(0, canvas.optionIndex[3]);
		Game.press(Game.LEFT);
		assertEquals(2, canvas.optionIndex[3]);
		Game.press(Game.LEFT_SOFT);
		Game.waitFor("level 3", () -> !canvas.inMenu && canvas.levelNumber == 2 && canvas.screen == 0);
	}
}
