/*
 * Plays whole turns against one shared game, using Phone's saved-game builders. Each test loads a
 * board with Phone.resume or Phone.push, steps it with key presses and ticks, and reads cells,
 * score and state fields by reflection. Besides matching, falling, chains and special blocks, it
 * covers losing, clearing a level, saving and continuing, pausing, the sound item, the high-score
 * tables and the help pages.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

// sound on, levels 0 to 5 reached, a game saved
public class GameTest {

    @BeforeClass
    public static void start() throws Exception {
        Phone.boot(new byte[] {1, 5, 1});
        Phone.run("MAIN_MENU");
    }

    @After
    public void backAtTheMenu() {
        assertTrue(Phone.at("MAIN_MENU"));
    }

    @Test
    public void aTurnMovesThePieceAndRemovesThreeOfAColour() {
        Phone.resume(Phone.readyToMatch(30, 0, 0));
        Phone.run("PLAYER_TURN");
        // the waiting piece goes round the corner of the two edges and back
        Phone.press(5);
        // From (0, 6) the left key carries the piece to (6, 0) on the other edge and leaves (0, 6)
        // empty, which reads as -1.
        assertEquals(Phone.RED, Phone.cell(6, 0, 0));
        assertEquals(-1, Phone.cell(0, 6, 0));
        Phone.press(6);
        assertEquals(Phone.RED, Phone.cell(0, 6, 0));
        // a push moves it in a cell at a time
        Phone.press(3);
        Phone.tick(1);
        assertEquals(Phone.RED, Phone.cell(0, 5, 0));
        assertEquals(-1, Phone.cell(0, 6, 0));
        Phone.run("PLAYER_TURN");
        for (int x = 0; x < 3; x++) {
            assertEquals(-1, Phone.cell(x, 0, 0));
        }
        // Removing three reds takes the target from 30 to 27 and gives 10 points. The blue that
        // was next now waits at (0, 6).
        assertEquals(27, Phone.num("targetCount"));
        assertEquals(10, Phone.num("score"));
        assertEquals(Phone.BLUE, Phone.cell(0, 6, 0));
        Phone.leave();
    }

    @Test
    public void losingEntersTheScoreAndClearingUnlocksTheNextLevel() throws Exception {
        // A board walled along row 5 and column 5 allows no push, so the game is lost (resultType
        // 2). The 70 lands in table 0 at the rank the game computed, and the left soft key then
        // leaves the table.
        Phone.resume(Phone.closed(0, 2, 0, 70));
        Phone.run("RESULT");
        assertEquals(2, Phone.num("resultType"));
        Phone.run("HIGH_SCORES");
        assertEquals(0, Phone.num("modeIndex"));
        assertEquals(70, Phone.highScore(0, Phone.num("newScoreRank")));
        Phone.press(1);

        // A target of 3 is met by the single match, so level 5 is cleared (resultType 0). The
        // level becomes 6 and the levels-reached option byte follows it.
        Phone.push(Phone.readyToMatch(3, 5, 0), "RESULT");
        assertEquals(0, Phone.num("resultType"));
        // the level-cleared picture, not the lost one of the game before
        int[] shown = new int[1];
        int[] cleared = new int[1];
        ((Image) Phone.get("resultImage")).getRGB(shown, 0, 1, 0, 0, 1, 1);
        Image.createImage("/r0.png").getRGB(cleared, 0, 1, 0, 0, 1, 1);
        assertEquals(cleared[0], shown[0]);
        Phone.run("SHOWING_DIALOG");
        assertEquals(6, Phone.num("level"));
        assertEquals(6, Phone.record(0)[1]);
        Phone.run("PLAYER_TURN");
        Phone.leave();
    }

    @Test
    public void leftSoftKeySavesAndContinueBringsTheGameBack() {
        // Leaving sets the saved-game flag in option byte 2. The saved record holds level 2 in
        // byte 2 and the score 40 + 10 = 50 as an int at byte 8. Continuing must then rebuild the
        // same grid, level, score and target.
        Phone.push(Phone.readyToMatch(30, 2, 40), "PLAYER_TURN");
        String board = Arrays.deepToString((Object[]) Phone.get("grid"));
        Phone.leave();
        assertEquals(1, Phone.record(0)[2]);
        byte[] saved = Phone.record(1);
        assertEquals(2, saved[2]);
        assertEquals(50, PuzzleCanvas.readInt(saved, 8));

        Phone.choose(0);
        Phone.run("PLAYER_TURN");
        assertEquals(board, Arrays.deepToString((Object[]) Phone.get("grid")));
        assertEquals(2, Phone.num("level"));
        assertEquals(50, Phone.num("score"));
        assertEquals(27, Phone.num("targetCount"));
        Phone.leave();
    }

    @Test
    public void pauseKeepsTheCountdown() {
        // Level 4 counts down one unit per tick. The right soft key opens a pause dialog that
        // ignores ticks, so after 100 ticks and a resume the timer still reads start - 10.
        Phone.resume(Phone.readyToMatch(30, 4, 0));
        Phone.run("PLAYER_TURN");
        int start = Phone.num("timer");
        Phone.tick(10);
        assertEquals(start - 10, Phone.num("timer"));
        Phone.press(2);
        assertTrue(Phone.at("SHOWING_DIALOG"));
        Phone.tick(100);
        assertTrue("the pause waits for a key", Phone.at("SHOWING_DIALOG"));
        Phone.press(2);
        assertTrue(Phone.at("PLAYER_TURN"));
        assertEquals(start - 10, Phone.num("timer"));
        Phone.tick(1);
        assertEquals(start - 11, Phone.num("timer"));
        Phone.leave();
    }

    @Test
    public void soundItemTogglesAndIsKept() {
        // Item 2 flips option byte 0 and relabels itself. Selecting it twice restores both the
        // byte and the label.
        int sound = Phone.record(0)[0];
        Phone.choose(2);
        assertEquals(1 - sound, Phone.record(0)[0]);
        assertEquals(sound == 1 ? "声音：关" : "声音：开", ((String[]) Phone.get("menuItems"))[2]);
        Phone.choose(2);
        assertEquals(sound, Phone.record(0)[0]);
    }

    @Test
    public void highScoresPassThroughTheFiveTables() {
        Phone.choose(3);
        assertTrue(Phone.at("HIGH_SCORES"));
        assertEquals(0, Phone.num("modeIndex"));
        for (int table = 1; table <= 5; table++) {
            Phone.press(6);
            assertEquals(table % 5, Phone.num("modeIndex"));
        }
        Phone.press(5);
        assertEquals(4, Phone.num("modeIndex"));
        Phone.press(2);
    }

    @Test
    public void helpPagesAndTheBlockRulesTurn() {
        // Item 4 lists four help pages, and each page's title is its list entry. On page 1, the
        // right and left keys turn through the block rules; for example, one step right shows the
        // bonus-block text and two steps left from there show the changing-block text.
        Phone.choose(4);
        String[] pages = (String[]) Phone.get("menuItems");
        for (int page = 0; page < 4; page++) {
            Phone.choose(page);
            assertTrue(Phone.at("HELP_PAGE"));
            assertEquals(pages[page], Phone.get("title"));
            Phone.press(2);
        }
        Phone.choose(1);
        Phone.press(6);
        assertEquals("加分方块", ((String[]) Phone.get("textLines"))[0]);
        Phone.press(5);
        Phone.press(5);
        assertEquals("变化方块", ((String[]) Phone.get("textLines"))[0]);
        Phone.press(2);
        Phone.press(2);
    }

    // the rules that a turn rests on
    @Test
    public void specialBlocks() {
        // a bonus block among the three doubles the turn's score
        Phone.push(Phone.game(0, 30, 2, 0, Phone.RED, Phone.BLUE, 0,
                1, 0, 0, Phone.RED + Phone.BONUS, 2, 0, 0, Phone.RED), "PLAYER_TURN");
        // A plain three scores 10, so one bonus red among the three raises the turn to 20.
        assertEquals(20, Phone.num("score"));
        Phone.leave();

        // a rising block goes under the stack it hits and lifts it; a changing block next
        Phone.push(Phone.game(0, 30, 2, 0, Phone.RED + Phone.RISING, Phone.CHANGING, 0,
                0, 3, 0, Phone.BLUE, 0, 3, 1, Phone.GREEN), "PLAYER_TURN");
        // The rising red pushed down column 0 stops at the stack at (0, 3), slides under it and
        // lifts the blue and the green one layer each.
        assertEquals(Phone.RED, Phone.cell(0, 3, 0));
        assertEquals(Phone.BLUE, Phone.cell(0, 3, 1));
        assertEquals(Phone.GREEN, Phone.cell(0, 3, 2));
        // the changing block becomes an obstacle at the board's edge
        Phone.press(6);
        Phone.press(6);
        Phone.press(3);
        Phone.run("PLAYER_TURN");
        assertEquals(Phone.OBSTACLE, Phone.cell(2, 0, 0));
        Phone.leave();

        // a changing block becomes an obstacle at an obstacle, and takes the colour of a block it hits
        Phone.push(Phone.game(0, 30, 2, 0, Phone.CHANGING, Phone.CHANGING, 0,
                0, 2, 0, Phone.OBSTACLE, 1, 2, 0, Phone.BLUE), "PLAYER_TURN");
        assertEquals(Phone.OBSTACLE, Phone.cell(0, 3, 0));
        Phone.press(6);
        Phone.press(3);
        Phone.run("PLAYER_TURN");
        // The second changing piece goes down column 1, stops at (1, 1) before the blue at (1, 2)
        // and takes its colour.
        assertEquals(Phone.BLUE, Phone.cell(1, 2, 0));
        assertEquals(Phone.BLUE, Phone.cell(1, 1, 0));
        Phone.leave();

        // obstacles stop the piece, are not pushed, and stay, three in a row, when the blocks by them go
        Phone.push(Phone.game(0, 30, 2, 0, Phone.RED, Phone.BLUE, 0, 0, 2, 0, Phone.OBSTACLE,
                1, 2, 0, Phone.OBSTACLE, 2, 2, 0, Phone.OBSTACLE, 1, 3, 0, Phone.RED, 2, 3, 0, Phone.RED),
                "PLAYER_TURN");
        // The red stops at (0, 3), above the obstacle at (0, 2), and forms a row with the reds at
        // (1, 3) and (2, 3). The three reds score 10 and vanish, while the obstacle row at y 2
        // stays whole and (0, 1) stays empty.
        assertEquals(10, Phone.num("score"));
        assertEquals(-1, Phone.cell(0, 3, 0));
        assertEquals(-1, Phone.cell(0, 1, 0));
        for (int x = 0; x < 3; x++) {
            assertEquals(Phone.OBSTACLE, Phone.cell(x, 2, 0));
        }
        Phone.leave();
    }

    @Test
    public void blocksFallAndChainsScoreMoreShowingTheBigScore() {
        // the reds go, the blue above falls and joins two blues: 6 blocks in a chain of 2
        Phone.push(Phone.game(0, 30, 2, 0, Phone.RED, Phone.BLUE, 0,
                1, 0, 0, Phone.RED, 2, 0, 0, Phone.RED, 1, 0, 1, Phone.BLUE,
                1, 1, 0, Phone.BLUE, 2, 1, 0, Phone.BLUE), "RESULT");
        // Once the three reds at y 0 go, the blue at (1, 0, 1) drops to layer 0. There it joins
        // the blues at (1, 1) and (2, 1), making a second removal: six blocks in a chain of 2.
        // That takes the target from 30 to 24 and shows the big-score result (resultType 3) with
        // 120 points.
        assertEquals(3, Phone.num("resultType"));
        assertEquals(2, Phone.num("comboCount"));
        assertEquals(100 + 20, Phone.num("lastScore"));
        assertEquals(120, Phone.num("score"));
        assertEquals(24, Phone.num("targetCount"));
        assertEquals(-1, Phone.cell(1, 0, 1));
        Phone.run("PLAYER_TURN");
        Phone.leave();
    }

    @Test
    public void countdownPushesFromTheFirstPossiblePlace() {
        // level 4 counts down; the piece's own column is shut by an obstacle
        Phone.resume(Phone.game(0, 30, 4, 0, Phone.RED, Phone.BLUE, 0, 0, 5, 0, Phone.OBSTACLE));
        Phone.run("PLAYER_TURN");
        // The turn lasts until the timer reaches zero, and that last tick forces a placement.
        // Column 0 is shut by the obstacle at (0, 5), so the red enters column 1 and falls to (1,
        // 0).
        Phone.tick(Phone.num("timer") - 1);
        assertTrue(Phone.at("PLAYER_TURN"));
        Phone.tick(1);
        assertTrue(Phone.at("PLACING"));
        Phone.run("PLAYER_TURN");
        assertEquals(Phone.RED, Phone.cell(1, 0, 0));
        assertEquals(Phone.OBSTACLE, Phone.cell(0, 5, 0));
        Phone.leave();
    }
}
