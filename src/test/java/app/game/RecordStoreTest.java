/*
 * Checks the save record in the emulator's store. accessRecord(0) reads into GameMIDlet.saveData
 * and accessRecord(1) writes it. With no record, a read resets the level byte to 11 and keeps the
 * sound byte. Repeated writes keep one record, which a later read returns.
 */
package app.game;

import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** The record store on the first run and after. */
public class RecordStoreTest extends GameTest {

	@Test
	public void theFirstRunReadsLevel11AndTheFirstWriteAddsTheOnlyRecord() throws Exception {
		GameMIDlet.saveData = new byte[] { 5, 0 };
		GameMIDlet.accessRecord(0);
		assertArrayEquals("no record: the new-game level, sound as it was", new byte[] { 11, 0 }, GameMIDlet.saveData);
		GameMIDlet.accessRecord(1);
		GameMIDlet.saveData[0] = 7;
		GameMIDlet.accessRecord(1);
		// Opening with false does not create the store, so it exists only because of the writes.
		RecordStore store = RecordStore.openRecordStore("save", false);
		assertEquals(1, store.getNumRecords());
		store.closeRecordStore();
		GameMIDlet.saveData = new byte[] { 1, 1 };
		GameMIDlet.accessRecord(0);
		assertArrayEquals(new byte[] { 7, 0 }, GameMIDlet.saveData);
	}
}
