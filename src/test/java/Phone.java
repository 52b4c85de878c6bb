import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;

import org.microemu.app.Headless;

// Starts PuzzleMidlet in MicroEmulator's headless host, once a JVM, and steps the
// game the way its loop does. Keys: 1 left soft, 2 right soft, 3 up, 4 down,
// 5 left, 6 right, 7 fire, 8 star.
final class Phone {

    static final int RED = 0, GREEN = 1, BLUE = 2, BONUS = 20, RISING = 40, OBSTACLE = 98, CHANGING = 99;

    // starts the host, pauses the loop; options, if given, are written before the title reads them
    static void boot(byte[] options) throws Exception {
        // The in-memory record store means each JVM starts with no records.
        Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "PuzzleMidlet"});
        long end = System.currentTimeMillis() + 20000;
        while (PuzzleCanvas.getInstance() == null || !PuzzleCanvas.getInstance().isShown()) {
            if (System.currentTimeMillis() > end) {
                fail("the game did not start");
            }
            Thread.sleep(20);
        }
        // With the loop paused, only the test steps the game, through tickState and handleInput.
        PuzzleCanvas.pause();
        Thread.sleep(300); // lets a step in progress end
        if (options != null) {
            PuzzleCanvas.writeRecords(new byte[][] {options}, 0);
        }
    }

    static void press(int key) {
        PuzzleCanvas.pressedKey = key;
        PuzzleCanvas.handleInput();
        // Cleared so that later ticks see no key held.
        PuzzleCanvas.pressedKey = -1;
    }

    static void tick(int n) {
        for (int i = 0; i < n; i++) {
            PuzzleCanvas.tickState();
        }
    }

    static boolean at(String state) {
        return get("gameState").equals(get(state));
    }

    // ticks until the game is in the named state
    static void run(String state) {
        // Capped at 2000 ticks so a state never reached fails the assertion instead of hanging.
        for (int i = 0; i < 2000 && !at(state); i++) {
            PuzzleCanvas.tickState();
        }
        assertTrue("reached " + state + ", in " + get("gameState"), at(state));
    }

    // reads one of the game's private fields (or state constants)
    static Object get(String name) {
        try {
            Field f = PuzzleCanvas.class.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static int num(String name) {
        return ((Number) get(name)).intValue();
    }

    static byte cell(int x, int y, int z) {
        return ((byte[][][]) get("grid"))[x][y][z];
    }

    // 0 options, 1 saved game, 2 high scores
    static byte[] record(int index) {
        byte[][] recs = new byte[1][];
        PuzzleCanvas.readRecords(recs, index);
        return recs[0];
    }

    static int highScore(int table, int rank) {
        // Five tables of five ranks, four bytes each, fill the 100-byte record; table 3 rank 0
        // starts at byte 60.
        return PuzzleCanvas.readInt(record(2), (table * 5 + rank) * 4);
    }

    // moves the menu cursor to an item and selects it
    static void choose(int item) {
        // At most ten presses down; if the item is never reached, whatever is selected gets
        // chosen.
        for (int i = 0; i < 10 && PuzzleCanvas.selectedItem != item; i++) {
            press(4);
        }
        press(1);
    }

    // a saved game with the piece waiting at (0, 6); cells are x, y, z, block
    static byte[] game(int mode, int target, int level, int difficulty, int piece, int next, int score, int... cells) {
        // 12 header bytes, then a 6 by 6 by 3 board: cell (x, y, z) is at 12 + (x * 6 + y) * 3 +
        // z, so (1, 0, 0) is byte 30.
        byte[] g = new byte[120];
        g[0] = (byte) mode;
        g[1] = (byte) target;
        g[2] = (byte) level;
        g[3] = (byte) difficulty;
        g[4] = (byte) piece;
        // Byte 5 stays 0, the piece's x.
        g[6] = 6;
        g[7] = (byte) next;
        PuzzleCanvas.writeInt(score, g, 8);
        for (int i = 12; i < 120; i++) {
            // -1 marks an empty cell.
            g[i] = -1;
        }
        for (int i = 0; i < cells.length; i += 4) {
            g[12 + (cells[i] * 6 + cells[i + 1]) * 3 + cells[i + 2]] = (byte) cells[i + 3];
        }
        return g;
    }

    // red waits to be pushed down column 0 next to the reds at (1, 0) and (2, 0); blue comes next
    static byte[] readyToMatch(int target, int level, int score) {
        return game(0, target, level, 0, RED, BLUE, score, 1, 0, 0, RED, 2, 0, 0, RED);
    }

    // obstacles all along row 5 and column 5: no push is possible
    static byte[] closed(int mode, int level, int difficulty, int score) {
        // Six pairs of cells, four ints each; the corner (5, 5) is written twice.
        int[] cells = new int[48];
        for (int i = 0; i < 6; i++) {
            int[] two = {i, 5, 0, OBSTACLE, 5, i, 0, OBSTACLE};
            System.arraycopy(two, 0, cells, i * 8, 8);
        }
        return game(mode, 30, level, difficulty, RED, BLUE, score, cells);
    }

    // from the main menu: continues the given saved game, saving one first where none is
    static void resume(byte[] saved) {
        // Continue is disabled until a game is saved; playing one and leaving saves it.
        if (!PuzzleCanvas.itemEnabled[0]) {
            choose(1);
            for (int i = 0; i < 3 && !at("PREPARE"); i++) {
                press(1); // level select, mode menu
            }
            run("PLAYER_TURN");
            leave();
        }
        PuzzleCanvas.writeRecords(new byte[][] {saved}, 1);
        choose(0);
    }

    // continues the saved game, pushes the waiting piece in and ticks until the named state
    static void push(byte[] saved, String until) {
        resume(saved);
        run("PLAYER_TURN");
        press(3);
        run(until);
    }

    // the left soft key saves the game and returns to the main menu
    static void leave() {
        press(1);
        run("MAIN_MENU");
    }
}
