/*
 * Exercises the save slots of the record store named _tennis on a device without the MIDlet,
 * calling GameCanvas's save methods directly. Before each test, initSaveStore opens the store and
 * writeSaveSlot writes slots 1 to 12, after which no slot counts as saved. Each test then saves
 * game fields with accessRecordStore(true, slot), clears them, and loads them back with
 * accessRecordStore(false, slot).
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

/** The save slots of the record store, written and read back. */
public class SavesTest {

    @Before
    public void aFreshStore() throws Exception {
        Host.device();
        // The record store lives in memory and is shared by every test in this JVM, so rewriting
        // each slot undoes what an earlier test saved.
        Host.call("initSaveStore");
        for (int slot = 1; slot <= 12; slot++) {
            Host.call("writeSaveSlot", slot);
        }
    }

    /**
     * For a primitive field the value is unboxed, so a byte field needs a Byte, not an Integer.
     */
    static void set(String name, Object value) throws Exception {
        Field f = GameCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    @Test
    public void aFreshStoreHasTwelveEmptySlots() throws Exception {
        RecordStore store = RecordStore.openRecordStore("_tennis", false);
        assertEquals(12, store.getNumRecords());
        store.closeRecordStore();
        for (int slot = 1; slot <= 12; slot++) {
            assertFalse("slot " + slot, GameCanvas.hasSaveSlot(slot));
        }
        // Slot numbers run from 1 to 12; slot 13 has no record and reads as unsaved.
        assertFalse(GameCanvas.hasSaveSlot(13));
    }

    @Test
    public void aStoreOfAnotherSlotCountIsMadeAnew() throws Exception {
        GameCanvas.accessRecordStore(true, 1);
        RecordStore store = RecordStore.openRecordStore("_tennis", false);
        // A thirteenth record makes the count differ, so initSaveStore makes the store anew, and
        // the save in slot 1 is lost.
        store.addRecord(new byte[1], 0, 1);
        store.closeRecordStore();
        Host.call("initSaveStore");
        store = RecordStore.openRecordStore("_tennis", false);
        assertEquals(12, store.getNumRecords());
        store.closeRecordStore();
        assertFalse(GameCanvas.hasSaveSlot(1));
    }

    @Test
    public void theOptionsComeBack() throws Exception {
        int[] options = {1, 3, 1, 2, 1};
        System.arraycopy(options, 0, GameCanvas.baseValues, 0, 5);
        GameCanvas.accessRecordStore(true, 1);
        assertTrue(GameCanvas.hasSaveSlot(1));
        GameCanvas.baseValues[1] = 0;
        GameCanvas.accessRecordStore(false, 1);
        assertArrayEquals(options, GameCanvas.baseValues);
    }

    @Test
    public void theCareerPlayerComesBack() throws Exception {
        set("playerName", "ROSA");
        set("rankPoints", Integer.valueOf(1234));
        set("currentWeek", Byte.valueOf((byte) 17));
        set("handedness", Byte.valueOf((byte) 60));
        ((int[]) Host.field("skillLevels"))[2] = 4;
        GameCanvas.careerStats[1] = 2;
        Records.totals[3] = 90;
        GameCanvas.colourPicks[5] = 3;
        GameCanvas.accessRecordStore(true, 2);
        // A new career clears all of it; the load brings it back.
        Host.call("resetState");
        GameCanvas.accessRecordStore(false, 2);
        assertEquals("ROSA", Host.field("playerName"));
        assertEquals(1234, Host.field("rankPoints"));
        // Expected values are boxed to match the field: Integer.equals of a Byte is false, so the
        // byte fields are compared with (byte) casts.
        assertEquals((byte) 17, Host.field("currentWeek"));
        assertEquals((byte) 60, Host.field("handedness"));
        assertEquals(4, ((int[]) Host.field("skillLevels"))[2]);
        assertEquals(2, GameCanvas.careerStats[1]);
        assertEquals(90, Records.totals[3]);
        assertEquals(3, GameCanvas.colourPicks[5]);
    }

    @Test
    public void aBracketComesBackAndAnEmptySlotLeavesTheDefaults() throws Exception {
        GameCanvas.currentValues[0] = 1;
        set("eventIndex", Integer.valueOf(13));
        GameCanvas.stageCount = 3;
        GameCanvas.currentStage = 1;
        GameCanvas.playerSlot = 5;
        GameCanvas.slotTeams[5] = 7;
        GameCanvas.bracketResults[0][4] = 6;
        GameCanvas.accessRecordStore(true, 5);
        // resetRound, clearSlots and the reset of currentValues[0] undo every saved value, so the
        // load must bring each one back.
        Host.call("resetRound");
        Host.call("clearSlots");
        GameCanvas.currentValues[0] = 0;
        GameCanvas.accessRecordStore(false, 5);
        assertEquals(1, GameCanvas.currentValues[0]);
        assertEquals(13, Host.field("eventIndex"));
        assertEquals(1, GameCanvas.currentStage);
        assertEquals(7, GameCanvas.slotTeams[5]);
        assertEquals(6, GameCanvas.bracketResults[0][4]);
        // Slot 3 was never written: loading it changes nothing.
        GameCanvas.accessRecordStore(false, 3);
        assertEquals(7, GameCanvas.slotTeams[5]);
    }

    @Test
    public void theVisitOfTheMoreGamesScreenIsKept() throws Exception {
        // redrawNeeded is saved in slot 12, the slot the more-games screen marks when it is
        // visited.
        GameCanvas.redrawNeeded = true;
        GameCanvas.accessRecordStore(true, 12);
        GameCanvas.redrawNeeded = false;
        GameCanvas.accessRecordStore(false, 12);
        assertTrue(GameCanvas.redrawNeeded);
    }
}
