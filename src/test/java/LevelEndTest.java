/*
 * Drives a level's end by setting canvas fields that the running game reads: pendingState 7 with
 * levelIndex 2 opens the boss screen, one hit beats the boss, FIRE steps through the closing
 * dialog and the tally, and pendingState 8 later returns to the title.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/* The boss, the closing dialog, the tally and the next level. */
public class LevelEndTest {

	@Test
	public void beatingTheBossTalliesAndLoadsTheNextLevelUntilTheTable() throws Exception {
		final GameCanvas canvas = Game.start();
		Game.newGame(canvas);
		canvas.pendingState = 7;
		canvas.levelIndex = 2;
		Game.waitFor("the boss screen's dialog", () -> canvas.currentLevel == 2 && canvas.screen == 1);
		while (canvas.screen != -1)
			Game.press(Game.FIRE);
		Game.waitFor("the boss", () -> canvas.secondFocus != null);
		Actor boss = canvas.secondFocus;
		assertEquals(30, boss.def.kind);
		canvas.killCount = 2;
		// Health 1 makes this single point of damage the finishing hit.
		boss.health = 1;
		boss.takeDamage(1, false);
		Game.waitFor("the closing dialog", () -> canvas.screen == 3);
		assertSame(boss, canvas.secondFocus);
		int score = canvas.score;
		while (canvas.screen == 3)
			Game.press(Game.FIRE);
		assertEquals(4, canvas.screen);
		Game.press(Game.FIRE);
		Game.waitFor("level 2", () -> canvas.levelNumber == 1 && canvas.screen == 0);
		// With killCount 2, the tally must add 2 * 500 / 10 = 100 to the score.
		assertEquals(score + 2 * 500 / 10, canvas.score);
		assertEquals(2, canvas.difficulty);
		canvas.levelNumber = 6;
		canvas.score = 4500;
		canvas.pendingState = 8;
		Game.waitFor("the title", () -> canvas.demoMode);
		assertEquals(4500, canvas.highScores[1]);
		assertTrue(canvas.inMenu);
	}
}
