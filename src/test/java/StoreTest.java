/*
 * Writes options before the title runs and checks that the write created all three records, with
 * the other two at their defaults.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StoreTest {

    @Test
    public void writingToAMissingStoreCreatesItWithTheDefaults() throws Exception {
        Phone.boot(new byte[] {0, 3, 0});
        assertArrayEquals(new byte[] {0, 3, 0}, Phone.record(0));
        assertArrayEquals(new byte[120], Phone.record(1));
        assertArrayEquals(new byte[100], Phone.record(2));
        // the title reads what was written
        Phone.run("MAIN_MENU");
        // Option byte 0 at 0 gives the sound-off label. Levels reached at 3 send a new game to the
        // level select instead of straight into level 0.
        assertEquals("声音：关", ((String[]) Phone.get("menuItems"))[2]);
        Phone.choose(1);
        assertTrue(Phone.at("LEVEL_SELECT"));
    }
}
