import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

// the rules that a turn rests on; sound on, levels 0 to 5 reached, a game saved
public class RulesTest {

    @BeforeClass
    public static void start() throws Exception {
        Phone.boot(new byte[] {1, 5, 1});
        Phone.run("MAIN_MENU");
    }

    @After
    public void backAtTheMenu() {
        Phone.leave();
    }

    @Test
    public void specialBlocks() {
        // a bonus block among the three doubles the turn's score
        Phone.push(Phone.game(0, 30, 2, 0, Phone.RED, Phone.BLUE, 0,
                1, 0, 0, Phone.RED + Phone.BONUS, 2, 0, 0, Phone.RED));
        assertEquals(20, Phone.num("score"));
        Phone.leave();

        // a rising block goes under the stack it hits and lifts it; a changing block next
        Phone.push(Phone.game(0, 30, 2, 0, Phone.RED + Phone.RISING, Phone.CHANGING, 0,
                0, 3, 0, Phone.BLUE, 0, 3, 1, Phone.GREEN));
        assertEquals(Phone.RED, Phone.cell(0, 3, 0));
        assertEquals(Phone.BLUE, Phone.cell(0, 3, 1));
        assertEquals(Phone.GREEN, Phone.cell(0, 3, 2));
        // the changing block becomes an obstacle at the board's edge
        Phone.press(6);
        Phone.press(6);
        Phone.press(3);
        Phone.run("GAME_LOOP");
        assertEquals(Phone.OBSTACLE, Phone.cell(2, 0, 0));
        Phone.leave();

        // a changing block becomes an obstacle at an obstacle, and takes the colour of a block it hits
        Phone.push(Phone.game(0, 30, 2, 0, Phone.CHANGING, Phone.CHANGING, 0,
                0, 2, 0, Phone.OBSTACLE, 1, 2, 0, Phone.BLUE));
        assertEquals(Phone.OBSTACLE, Phone.cell(0, 3, 0));
        Phone.press(6);
        Phone.press(3);
        Phone.run("GAME_LOOP");
        assertEquals(Phone.BLUE, Phone.cell(1, 2, 0));
        assertEquals(Phone.BLUE, Phone.cell(1, 1, 0));
        Phone.leave();

        // obstacles stop the piece, are not pushed, and stay, three in a row, when the blocks by them go
        Phone.push(Phone.game(0, 30, 2, 0, Phone.RED, Phone.BLUE, 0, 0, 2, 0, Phone.OBSTACLE,
                1, 2, 0, Phone.OBSTACLE, 2, 2, 0, Phone.OBSTACLE, 1, 3, 0, Phone.RED, 2, 3, 0, Phone.RED));
        assertEquals(10, Phone.num("score"));
        assertEquals(-1, Phone.cell(0, 3, 0));
        assertEquals(-1, Phone.cell(0, 1, 0));
        for (int x = 0; x < 3; x++) {
            assertEquals(Phone.OBSTACLE, Phone.cell(x, 2, 0));
        }
    }

    @Test
    public void blocksFallAndChainsScoreMoreShowingTheBigScore() {
        // the reds go, the blue above falls and joins two blues: 6 blocks in a chain of 2
        Phone.resume(Phone.game(0, 30, 2, 0, Phone.RED, Phone.BLUE, 0,
                1, 0, 0, Phone.RED, 2, 0, 0, Phone.RED, 1, 0, 1, Phone.BLUE,
                1, 1, 0, Phone.BLUE, 2, 1, 0, Phone.BLUE));
        Phone.run("GAME_LOOP");
        Phone.press(3);
        Phone.run("LEVEL_CLEAR");
        assertEquals(3, Phone.num("resultType"));
        assertEquals(2, Phone.num("comboCount"));
        assertEquals(100 + 20, Phone.num("lastScore"));
        assertEquals(120, Phone.num("score"));
        assertEquals(24, Phone.num("targetCount"));
        assertEquals(-1, Phone.cell(1, 0, 1));
        Phone.run("GAME_LOOP");
    }

    @Test
    public void countdownPushesFromTheFirstPossiblePlace() {
        // level 4 counts down; the piece's own column is shut by an obstacle
        Phone.resume(Phone.game(0, 30, 4, 0, Phone.RED, Phone.BLUE, 0, 0, 5, 0, Phone.OBSTACLE));
        Phone.run("GAME_LOOP");
        Phone.tick(Phone.num("timer") - 1);
        assertTrue(Phone.at("GAME_LOOP"));
        Phone.tick(1);
        assertTrue(Phone.at("PLACING"));
        Phone.run("GAME_LOOP");
        assertEquals(Phone.RED, Phone.cell(1, 0, 0));
        assertEquals(Phone.OBSTACLE, Phone.cell(0, 5, 0));
    }
}
