/*
 * Toggles music from the title menu, then saves records with changed values, sets the fields to
 * other values and loads the records again, checking that each saved value comes back.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/* The music item, and the records kept in "joerms". */
public class RecordsTest {

	@Test
	public void musicAndRecordsAreReadBack() throws Exception {
		final GameCanvas canvas = Game.start();
		assertTrue(canvas.musicOn);
		// Two DOWN presses from the first item reach the music item.
		Game.press(Game.DOWN);
		Game.press(Game.DOWN);
		assertEquals("music %U", canvas.menuLabels[canvas.selectedItem]);
		// RIGHT turns music off, and optionIndex[4] then picks "off" from menuOptions[4].
		Game.press(Game.RIGHT);
		assertFalse(canvas.musicOn);
		assertEquals("off", canvas.menuOptions[4][canvas.optionIndex[4]]);
		canvas.highScores[0] = 77000;
		canvas.difficulty = 4;
		canvas.vibrationOn = false;
		canvas.saveRecords();
		// The fields are overwritten here so that only loadRecords can bring back the saved
		// values.
		canvas.musicOn = canvas.vibrationOn = true;
		canvas.difficulty = 1;
		canvas.loadRecords();
		assertFalse(canvas.musicOn);
		assertFalse(canvas.vibrationOn);
		assertEquals(4, canvas.difficulty);
		// Only the first score was changed; the other four come back as they were.
		assertArrayEquals(new int[] { 77000, 4000, 3000, 2000, 1000 }, canvas.highScores);
		Game.press(Game.LEFT);
		assertTrue(canvas.musicOn);
	}
}
