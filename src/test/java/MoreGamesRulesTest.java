/*
 * Writes a descriptor with More-Games properties to target/rules.jad, starts the game with it, and
 * checks which entries the loading enables.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileWriter;

import org.junit.Test;

/** Which property values enable a more-games entry, as loading step 21 counts them. */
public class MoreGamesRulesTest {

    @Test
    public void delAlwaysDisablesAndNoOrEmptyDisableAllButTheLogosAndTheLastEntry() throws Exception {
        File jad = new File("target/rules.jad");
        FileWriter out = new FileWriter(jad);
        out.write("MIDlet-Name: Tennis\nMIDlet-Version: 1.0.3\nMIDlet-Vendor: Tennis\nMIDlet-1: Tennis, , GloftTO2007\n"
                + "More-Games-1: http://127.0.0.1:8080/a\nMore-Games-2: del\nMore-Games-3: no\n"
                + "More-Games-4: no\nMore-Games-5: \nMore-Games-6: http://127.0.0.1:8080/f\n"
                + "More-Games-8:  DEL \nMore-Games-9: http://127.0.0.1:8080/i\n"
                + "More-Games-12: no\nMore-Games-13: no\n");
        out.close();
        // Must be this JVM's first device call, or the descriptor is ignored.
        Host.device("GloftTO2007", jad.getAbsolutePath());
        new MenusTest().atTheMainMenu();
        // Entries 0 and 2 are logos, 5 and 8 the one entry of their areas, 12 the last entry.
        assertEquals(5, GameCanvas.adCount);
        int[][] expected = {{0}, {2}, {5}, {8}, {12}};
        for (int i = 0; i < expected.length; i++) {
            assertArrayEquals(expected[i], GameCanvas.adSlots[i]);
        }
    }
}
