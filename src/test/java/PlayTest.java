/*
 * Plays the first screen of level 1 on one canvas, created once in newGame and shared by every
 * test. Tests run in name order, so each starts from the state the earlier ones leave:
 * aShotAtThePlayer runs first, then aShotBreaks, enemies, firing, healAndFlash, healthAndLife and
 * theHurtingTile, with wallsStopThePlayer last.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/* Play a screen (the first screen of level 1). In name order: the wall stands until aShotBreaks... */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {

	/**
	 * Static so that the position, health and counters one test leaves carry into the next.
	 */
	static GameCanvas canvas;

	@BeforeClass
	public static void newGame() throws Exception {
		canvas = Game.start();
		Game.newGame(canvas);
	}

	@Test
	public void firingAColourCollectedFromItsTileSpendsItsAmmunition() throws Exception {
		Game.place(6, 11);
		Game.hold(Game.RIGHT, 400);
		// Walking right onto the colour tile sets colorStates[3] to 6, and the tile at row 6,
		// column 12 then holds 16.
		assertEquals(6, canvas.colorStates[3]);
		assertEquals(16, GameCanvas.tileMap.tileGrid[6][12]);
		// The sleeps keep apart the two '#' presses, which together leave colour 3 selected.
		Thread.sleep(600);
		Game.press('#');
		Thread.sleep(600);
		Game.press('#');
		assertEquals(3, canvas.colorIndex);
		// Firing with '5' spends one unit, so 6 becomes 5.
		Game.press('5');
		assertEquals(5, canvas.colorStates[3]);
	}

	@Test
	public void wallsStopThePlayer() throws Exception {
		Game.place(9, 17);
		// After 1200 ms of holding right, the sprite's right edge is still in column 19.
		Game.hold(Game.RIGHT, 1200);
		assertEquals(19, GameCanvas.columnOf(GameCanvas.player.posX + GameCanvas.player.spriteWidth));
	}

	@Test
	public void healthAndLifeTilesAreTakenOnce() throws Exception {
		// Health starts at 4 so that the health tile's effect shows as a jump to 10.
		GameCanvas.player.health = 4;
		Game.place(8, 5);
		Game.hold(Game.RIGHT, 400);
		assertEquals(10, GameCanvas.player.health);
		int tokens = canvas.tokens;
		Game.place(12, 8);
		Game.hold(Game.RIGHT, 400);
		assertEquals(tokens + 1, canvas.tokens);
		// A second walk over the same life tile leaves tokens at one more than before, so it is
		// taken once.
		Game.place(12, 8);
		Game.hold(Game.RIGHT, 400);
		assertEquals(tokens + 1, canvas.tokens);
	}

	@Test
	public void theHurtingTileHurts() throws Exception {
		GameCanvas.player.health = 10;
		Game.place(13, 14);
		// A short step onto the tile, then 300 ms, gives it time to lower health below 10.
		Game.hold(Game.RIGHT, 100);
		Thread.sleep(300);
		assertTrue(GameCanvas.player.health < 10);
	}

	@Test
	public void aShotBreaksTheBreakableWallAndTalliesIt() throws Exception {
		canvas.colorIndex = 0;
		Game.place(8, 17);
		Game.hold(Game.RIGHT, 60);
		Game.place(8, 17);
		Game.press('5');
		// killCount reaching 1 marks the tally; tile type 0 at row 8, column 20 shows the wall
		// tile is gone.
		Game.waitFor("the wall to break", () -> canvas.killCount == 1);
		assertEquals(0, GameCanvas.tileMap.tileTypes[GameCanvas.tileMap.tileGrid[8][20]]);
	}

	@Test
	public void enemiesTakeDamageAndDieWithAnEffect() throws Exception {
		Game.waitFor("an enemy", () -> canvas.actors[1] != null && canvas.actors[1].alive);
		Actor enemy = canvas.actors[1];
		// With health 1, a hit of 2 kills the enemy; mode 13 and a busy EffectManager show the
		// dying state and its effect.
		enemy.health = 1;
		enemy.takeDamage(2, false);
		assertEquals(13, enemy.mode);
		assertFalse(EffectManager.idle);
		Game.waitFor("the enemy to be removed", () -> !enemy.alive);
		assertTrue(canvas.score > 0);
	}

	@Test
	public void aShotAtThePlayerEndsThereBeforeAnyEnemyWasHit() throws Exception {
		Actor player = GameCanvas.player;
		player.health = 10;
		Game.place(8, 17);
		// Waits until the player's screen x is inside the 176-pixel width used by this test.
		Game.waitFor("the view to follow", () -> GameCanvas.tileMap.toScreenX(GameCanvas.toPixelX(player.posX)) < 176);
		canvas.focusActor = null;
		// The shot starts at the player's x and half a sprite height above posY.
		canvas.renderer.spawn((byte) 1, player.posX, player.posY - (player.spriteHeight >> 1), true, 0, 1, false);
		Game.waitFor("the shot to hit", () -> player.health < 10);
		// Half a second later killCount is still 0, so the shot ended at the player and hit no
		// enemy.
		Thread.sleep(500);
		assertEquals(0, canvas.killCount);
	}

	@Test
	public void healAndFlashParticlesShowForTheirWholeLifetime() throws Exception {
		EffectManager effects = new EffectManager(canvas);
		effects.animFrames = canvas.renderer.animFrames;
		Random random = EffectManager.random;
		// Every nextInt call returns the same value; the real generator is put back right after
		// the two spawns so later draws are unaffected.
		EffectManager.random = new Random() {
			public int nextInt() {
				return 0xff220; // the longest lifetimes, no offsets
			}
		};
		effects.spawn((short) 64, 10, GameCanvas.player.posX, GameCanvas.player.posY);
		effects.spawn((short) 128, 10, GameCanvas.player.posX + 100, GameCanvas.player.posY);
		EffectManager.random = random;
		// A black 176 by 208 image, so any particle pixel stands out from the background.
		Image image = Image.createImage(176, 208);
		Graphics graphics = image.getGraphics();
		graphics.setColor(0);
		graphics.fillRect(0, 0, 176, 208);
		effects.drawParticles(graphics, GameCanvas.tileMap, Integer.MIN_VALUE);
		int[] pixels = new int[176 * 208];
		image.getRGB(pixels, 0, 176, 0, 0, 176, 208);
		boolean heal = false, flash = false;
		for (int i = 0; i < pixels.length; i++) {
			// Alpha is masked off so that only the RGB part is compared.
			heal |= (pixels[i] & 0xffffff) == 0xc8c8c8;
			flash |= (pixels[i] & 0xffffff) == 0xff6400;
		}
		assertTrue(heal);
		assertTrue(flash);
	}
}
