/*
 * Checks that choosing exit from the title menu ends the MIDlet and keeps its data: one UP press
 * selects the exit item, the left soft key confirms it, and the existing record store must then
 * hold exactly one record.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

/* The exit item saves the records and ends the MIDlet. */
public class ExitTest {

	@Test
	public void exitSavesAndEndsTheMidlet() throws Exception {
		final GameCanvas canvas = Game.start();
		final Joe joe = canvas.midlet;
		Game.press(Game.UP);
		assertEquals("exit", canvas.menuLabels[canvas.selectedItem]);
		Game.press(Game.LEFT_SOFT);
		Game.waitFor("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != joe);
		assertNotSame(joe, MIDletBridge.getCurrentMIDlet());
		RecordStore store = RecordStore.openRecordStore("joerms", false);
		assertEquals(1, store.getNumRecords());
		store.closeRecordStore();
	}
}
