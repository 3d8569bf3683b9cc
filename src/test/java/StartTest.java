/*
 * Starts the game without a new game and checks the title demo: a 16 by 30 map, the player as
 * actors[0], a demo enemy of kind 31, and a menu whose selection wraps from the first item to the
 * last.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {

	@Test
	public void startsIntoTheTitleDemoWithItsMenu() throws Exception {
		GameCanvas canvas = Game.start();
		assertTrue(canvas.demoMode && canvas.inMenu);
		assertEquals(0, canvas.levelNumber);
		// TileMap's static canvas holds the same map object as this canvas.
		assertSame(canvas.tileMap, TileMap.canvas.tileMap);
		assertEquals(16, GameCanvas.tileMap.mapRows);
		assertEquals(30, GameCanvas.tileMap.mapCols);
		assertSame(GameCanvas.player, canvas.actors[0]);
		Game.waitFor("the demo enemies", () -> canvas.actors[1] != null && canvas.actors[1].alive);
		assertEquals(31, canvas.actors[1].def.kind);
		assertEquals("new game", canvas.menuLabels[canvas.selectedItem]);
		Game.press(Game.DOWN);
		assertEquals("level %U", canvas.menuLabels[canvas.selectedItem]);
		Game.press(Game.UP);
		// The second UP, from "new game", wraps to "exit".
		Game.press(Game.UP);
		assertEquals("exit", canvas.menuLabels[canvas.selectedItem]);
	}
}
