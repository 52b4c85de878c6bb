import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NewGameTest {

    @Test
    public void newGameFollowsTheLevelsReached() throws Exception {
        // A new JVM's store has no levels reached, so new game skips level select.
        Phone.boot(null);
        Phone.run("MAIN_MENU");
        // the first time: straight into level 0 and its tip
        Phone.choose(1);
        assertTrue(Phone.at("PREPARE"));
        Phone.run("SHOWING_DIALOG");
        assertEquals(0, Phone.num("level"));
        assertEquals(((String[]) Phone.get("levelTexts"))[0], Phone.get("dialogText"));
        Phone.run("PLAYER_TURN");
        Phone.leave();

        // level 0 cleared: the grid of the two levels reached
        Phone.push(Phone.readyToMatch(3, 0, 0), "PLAYER_TURN");
        // Clearing level 0 goes straight on to level 1.
        assertEquals(1, Phone.num("level"));
        Phone.leave();
        Phone.choose(1);
        assertTrue(Phone.at("LEVEL_SELECT"));
        Phone.press(6);
        Phone.press(6);
        Phone.press(4);
        assertEquals(1, Phone.num("menuSelection"));
        Phone.press(2);

        // the last level cleared: the mode menu
        Phone.push(Phone.readyToMatch(3, 11, 0), "HIGH_SCORES");
        Phone.press(1);
        Phone.choose(1);
        assertTrue(Phone.at("MODE_MENU"));
    }
}
