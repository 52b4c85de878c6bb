/*
 * Follows a first start on an empty store through the three logo states to the title, which
 * creates the three records with their defaults. Fire then leads to the main menu, where continue
 * is disabled until a game has been saved.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {

    @Test
    public void splashTitleAndMenuOnANewStore() throws Exception {
        Phone.boot(null);
        assertTrue(Phone.at("LOGO1"));
        Phone.run("LOGO2");
        Phone.run("LOGO3");
        Phone.run("TITLE");
        // the title created the store with the defaults: sound on, no level, no saved game
        assertArrayEquals(new byte[] {1, 0, 0}, Phone.record(0));
        assertArrayEquals(new byte[120], Phone.record(1));
        // The high-score record is 100 bytes: five tables of five ranks, each rank a 4-byte int.
        assertArrayEquals(new byte[100], Phone.record(2));
        Phone.press(7);
        Phone.run("MAIN_MENU");
        assertFalse("continue without a saved game", PuzzleCanvas.itemEnabled[0]);
        // The cursor starts on item 1 because item 0, continue, is disabled.
        assertEquals(1, PuzzleCanvas.selectedItem);

        Phone.choose(1);
        Phone.run("PLAYER_TURN");
        Phone.press(1);
        Phone.run("MAIN_MENU");
        assertTrue("continue with a saved game", PuzzleCanvas.itemEnabled[0]);
        Phone.choose(0);
        // Continuing clears the saved-game flag in option byte 2.
        assertEquals("continuing takes the save", 0, Phone.record(0)[2]);
    }
}
