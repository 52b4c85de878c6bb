/*
 * Drives a challenge game through Phone. With the levels-reached byte at 12, a new game opens the
 * mode menu, and difficulty 2 starts at level 0. A game lost at that difficulty puts its score in
 * that difficulty's own high-score table.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ChallengeTest {

    @Test
    public void aDifficultyStartsLevelZeroAndScoresToItsTable() throws Exception {
        Phone.boot(new byte[] {1, 12, 0});
        Phone.run("MAIN_MENU");
        Phone.choose(1);
        assertTrue(Phone.at("MODE_MENU"));
        Phone.choose(1);
        assertTrue(Phone.at("CHALLENGE_MENU"));
        Phone.choose(2);
        Phone.run("PLAYER_TURN");
        assertEquals(1, Phone.num("playMode"));
        assertEquals(0, Phone.num("level"));
        assertEquals(2, Phone.num("bonusLevel"));
        Phone.leave();

        // the same game, lost with 90
        byte[] saved = Phone.record(1);
        // The saved game keeps the mode in byte 0 and the difficulty in byte 3, the same places
        // where Phone.game writes them.
        assertEquals(1, saved[0]);
        assertEquals(2, saved[3]);
        Phone.resume(Phone.closed(1, 0, 2, 90));
        Phone.run("HIGH_SCORES");
        // Mode 1 at difficulty 2 files the score under table 3. Table 0, which the normal mode
        // uses, stays at zero.
        assertEquals(3, Phone.num("modeIndex"));
        assertEquals(90, Phone.highScore(3, 0));
        assertEquals(0, Phone.highScore(0, 0));
    }
}
