/*
 * Plays out losing: damage lowers health, a hit to zero with tokens left costs one token and
 * restores health 10 with a stun, and the same hit with no tokens shows game over, ranks the score
 * and saves one record.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/* Lives lost, game over with the rank, high scores saved, the title. */
public class LoseTest {

	@Test
	public void losingTheLastLifeEndsTheGameWithItsRank() throws Exception {
		final GameCanvas canvas = Game.start();
		Game.newGame(canvas);
		Actor player = GameCanvas.player;
		player.takeDamage(3, false);
		assertEquals(7, player.health);
		player.takeDamage(10, false);
		Game.waitFor("a life lost", () -> canvas.tokens == 1);
		assertEquals(10, player.health);
		assertTrue(player.stunTicks > 0);
		canvas.tokens = 0;
		canvas.score = 2500;
		player.stunTicks = 0;
		player.takeDamage(10, false);
		Game.waitFor("game over", () -> canvas.screen == 6);
		// Rank 4 matches highScores[3], the slot that the 2500 score fills.
		assertEquals("Game over           rank 4", GameCanvas.playerName);
		assertEquals(2500, canvas.highScores[3]);
		Game.press(Game.FIRE);
		Game.waitFor("the title", () -> canvas.demoMode && canvas.inMenu);
		RecordStore store = RecordStore.openRecordStore("joerms", false);
		assertEquals(1, store.getNumRecords());
		store.closeRecordStore();
	}
}
