/*
 * Moves the player off the left edge, off the right edge and up into the door, checking
 * currentLevel and the tile where the player lands each time.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/* The edge and the door load the screens that the level's exits name. */
public class ScreenTest {

	@Test
	public void theRightEdgeAndTheDoorChangeScreen() throws Exception {
		final GameCanvas canvas = Game.start();
		Game.newGame(canvas);
		Game.place(9, 1);
		Game.hold(Game.LEFT, 600);
		// Holding left from column 1 leaves currentLevel at 0.
		assertEquals(0, canvas.currentLevel);
		Game.place(9, 27);
		Game.hold(Game.RIGHT, 1000);
		Game.waitFor("the second screen", () -> canvas.currentLevel == 1);
		// On the second screen the player stands at column 1, row 9.
		assertEquals(1, GameCanvas.columnOf(GameCanvas.player.posX));
		assertEquals(9, GameCanvas.rowOf(GameCanvas.player.posY));
		Game.place(5, 20);
		Game.hold(Game.UP, 600);
		Game.waitFor("the boss screen", () -> canvas.currentLevel == 2);
		assertEquals(4, GameCanvas.rowOf(GameCanvas.player.posY));
		// The boss screen puts the player on row 4 and sets screen to 1.
		assertEquals(1, canvas.screen);
	}

}
