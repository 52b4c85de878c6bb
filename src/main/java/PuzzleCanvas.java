/*
 * Runs a block-pushing puzzle on an isometric 6×6×3 board, together with its splash, menu, help,
 * score and dialog screens, on one full-screen canvas. A thread started by start() ticks every 100
 * ms. Each tick it feeds buffered key events to handleInput, advances the current state through
 * tickState, and calls repaint when needsRedraw is set; paint then draws according to renderState.
 * setState is the one place where states change: it frees the old state's resources before loading
 * the new one's. All fields are static and shared between that thread and the UI thread that runs
 * paint and the key callbacks. Options, a saved game and five high-score tables are kept as three
 * records in one record store.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

// Single full-screen canvas driven by one timer thread; holds every screen
// of the game (splash, menus, help, high scores, board, dialogs).
public final class PuzzleCanvas extends FullCanvas
                  implements Runnable {

    /**
     * Used for Display.getDisplay when the canvas is shown and for notifyDestroyed once the loop
     * ends.
     */
    private static PuzzleMidlet midlet = null;
    /**
     * The only instance; once it is non-null, later start() calls just resume.
     */
    private static PuzzleCanvas instance = null;

    /**
     * Cleared by stop(); the loop in run() then exits and the application is destroyed.
     */
    private static boolean running;
    /**
     * While set, the loop only sleeps. hideNotify sets it and showNotify clears it.
     */
    private static boolean paused;
    /**
     * True while paint runs, so run() can hold back a tick until the frame is drawn.
     */
    public  static boolean painting;
    /**
     * A redraw request; run() reads and clears it once per tick before calling repaint.
     */
    public  static boolean needsRedraw;

    /**
     * Read once in init(); every layout value is derived from these two sizes.
     */
    public static int screenWidth;
    public static int screenHeight;

    public static Font font;
    /**
     * Also the basis of rowHeight (fontHeight + 2) and of the line pitch in text boxes (fontHeight
     * + 1).
     */
    public static int fontHeight;

    /**
     * Logical key codes from mapKey (1 left soft, 2 right soft, 3 up, 4 down, 5 left, 6 right, 7
     * fire, 8 star, 9 pound, 0 anything else), or -1 for none. The key callbacks set them on the
     * UI thread and run() consumes them.
     */
    public static int heldKey;
    public static int pressedKey;
    public static int releasedKey;
    /**
     * Becomes true after a key has stayed held for one whole tick; from then on a held direction
     * key repeats on every tick.
     */
    private static boolean holdFired;

    // soft-key labels and the sprite sheet their buttons are drawn from
    private static String leftLabel = null;
    /**
     * A null label hides its button; see setButtonLabels.
     */
    private static String rightLabel = null;
    /**
     * Five equal button slots side by side; a slot is a fifth of the image width and its full
     * height.
     */
    private static Image buttonSheet;
    private static int buttonSlotWidth;
    private static int buttonSlotHeight;
    /**
     * Slot index into buttonSheet, chosen from the label text by setButtonLabels.
     */
    private static int leftButtonSlot;
    private static int rightButtonSlot;

    // ── game state constants ──
    private static final int LOGO1       = 1;
    private static final int LOGO2       = 2;
    private static final int LOGO3       = 3;
    private static final int TITLE       = 4;
    private static final int TO_MENU     = 10; // builds the menu background
    private static final int MAIN_MENU   = 11;
    private static final int MODE_MENU   = 12;
    private static final int LEVEL_SELECT = 13;
    private static final int CHALLENGE_MENU = 14; // challenge difficulty menu
    private static final int HELP_MENU   = 19;
    private static final int HIGH_SCORES = 21; // high-score tables
    private static final int HELP_PAGE   = 22; // help text page
    private static final int PREPARE     = 29; // transition into the game
    private static final int LOAD_GAME   = 30; // game asset loading
    private static final int PLAYER_TURN = 31;
    private static final int PLACING     = 32; // block push / match animation
    private static final int RESULT      = 33; // level cleared, lost or big score
    private static final int SHOWING_DIALOG = 34;
    private static final int LEAVE_GAME  = 99; // saves and returns to the menu

    /**
     * The state the loop runs; it changes only through setState.
     */
    private static int gameState = 0;
    /**
     * The state that paint draws. setState holds it at 0 while loading, and drawState has no case
     * for 0, so nothing is drawn in the middle of a transition.
     */
    private static int renderState = 0;
    /**
     * Its range depends on the screen: 0 to 9 as an index into flashColors on menus, 0 to 5 for
     * marker blinking in play and on help page 1, -1 to 18 on the result screen, and up to 20 on
     * splash screens and auto-closing dialogs.
     */
    private static int frameCounter; // per-screen animation counter

    private static Image backgroundImage; // splash/title image
    private static Image boardImage; // title backdrop
    private static Image tileImage; // repeating tile sprite
    private static Object soundClip = null; // title music

    /**
     * Ten shades of red that the selection highlight steps through, one per tick; the sequence
     * dims and then brightens back.
     */
    public static final int[] flashColors = {
        0xff0000, 0xe50000, 0xcc0000, 0xb30000, 0x990000,
        0x990000, 0xb30000, 0xcc0000, 0xe50000, 0xff0000
    };

    /**
     * Set by buildMenuBackground. menuLeft/Top/Width/Height frame the text and grid area,
     * boardX/Y/Width/Height frame the menu box, and rowHeight is the line height of menus and
     * score rows.
     */
    private static int menuLeft;
    private static int menuTop;
    private static int menuWidth;
    private static int menuHeight;
    private static int boardX;
    private static int boardY;
    private static int boardWidth;
    private static int boardHeight;
    private static int rowHeight;

    /**
     * Created once at screen size and redrawn on each use: buildMenuBackground paints the menu
     * frame into it and drawBoardBackground paints the level background. Returning to the menus
     * therefore has to rebuild it.
     */
    private static Image offscreen = null; // pre-rendered screen background
    private static Image titleImage = null;
    private static Image cornerImage; // menu box corners
    private static Image frameImage; // screen border tiles
    /**
     * Labels of the current menu; loadMenuItems replaces them for each menu state.
     */
    private static String[] menuItems;
    /**
     * Ranges from 0 to the highest unlocked level; levels are laid out three per row.
     */
    private static int menuSelection; // selected level on the level-select grid

    private static Image iconSheet = null;
    /**
     * 0 = normal mode, 1 to 3 = challenge difficulties (bonusLevel + 1), 4 = best single-turn
     * scores.
     */
    private static int modeIndex; // high-score table shown
    /**
     * Index 0 to 4 into the table on screen; drawScores makes that row flash.
     */
    private static int newScoreRank; // rank of a new high score (or -1 = none)

    private static Image arrowImage = null;

    /**
     * Each text is a title, then '//' (a blank line once wrapWords splits it), then the
     * description. Left and right page through them on help page 1.
     */
    private static final String[] tips = {
        "普通方块//当发生碰撞时，如果被碰撞的方块后面没有障碍，普通方块会把被碰撞的方块向后推一格。",
        "加分方块//当消掉加分方块时，得分加倍！",
        "上升方块//当发生碰撞时，如果被碰撞的方块上面没有方块或只有一个方块，上升方块会把被碰撞的方块向上抬一格。",
        "障碍方块//障碍方块不能被推动或抬升，也不能被消掉。",
        "变化方块//当发生碰撞时，变化方块的颜色会变成被碰撞方块的颜色。但当碰到障碍方块或边界时，变化方块就会变成障碍方块。"
    };
    /**
     * Index of the chosen help menu item; page 1 pages through tips and shows a preview block.
     */
    private static int selectedMode; // help page shown
    /**
     * Current entry of tips on help page 1; it wraps at both ends.
     */
    private static int tipIndex;
    /**
     * Heading drawn on help pages other than 1, copied from the chosen menu item.
     */
    private static String title;

    /**
     * blockSheet holds one 16 px wide column per colour, with the normal sprite at the top and two
     * collapse frames below it at rows 23 and 44. specialSheet holds the obstacle, the changing
     * block and the 8×8 markers.
     */
    private static Image blockSheet = null;
    private static Image specialSheet = null;
    private static int playMode; // 0 = normal, 1 = challenge
    /**
     * Blocks still to clear on this level. It starts at the level target and each turn subtracts
     * the number of blocks it removed.
     */
    private static int targetCount;
    /**
     * 0 to 11; reaching 12 in tickResult ends the run.
     */
    private static int level;
    private static int bonusLevel; // challenge difficulty
    /**
     * Carried over from level to level within one run.
     */
    private static int score;
    /**
     * Screen anchor of the isometric projection, set by initGame from a 112×128 board centred on
     * screen.
     */
    private static int originX;
    private static int originY;
    /**
     * Toggled by down or star during play. The bottom layer, which includes the waiting piece, is
     * always drawn.
     */
    private static boolean showGhost; // whether the upper two layers are drawn

    // board cells [x][y][layer]; row/column 6 holds the piece waiting outside the board
    private static byte[][][] grid = null;
    /**
     * Maps a direction index to (dx, dy, dz): 0 +x, 1 -x, 2 +y, 3 -y, 4 up one layer, 5 down one
     * layer. Pushes use 1 from the right edge (x = 6) and 3 from the bottom edge (y = 6), and
     * moveState stores these same indexes. Grid values are -1 empty, 0 to 5 a colour, +20 bonus,
     * +40 rising, 98 obstacle, 99 changing; value % 20 gives the colour and value / 20 the kind.
     */
    private static final byte[][] directions = {
        { 1, 0, 0 }, { -1, 0, 0 }, { 0, 1, 0 }, { 0, -1, 0 }, { 0, 0, 1 }, { 0, 0, -1 }
    };
    /**
     * -1 means the block is still. stepBlocks clears every entry at the start of each call, so an
     * offset shows for one frame only.
     */
    private static byte[][][] moveState; // per-cell step direction for the animation
    /**
     * Rebuilt by markMatches. Marks stay set through the collapse frames and until the next
     * markMatches call.
     */
    private static boolean[][][] matchMask; // cells to be removed
    private static Image gemImage = null;
    private static Image numberImage = null;
    private static Image glowImage = null;
    private static Image bannerImage = null;
    private static Image bgTiles = null;
    /**
     * Caches that drawBoardBackground fills on demand: four backgrounds keyed by level % 4 and one
     * picture per level.
     */
    private static Image[] bgImages = null;
    private static Image[] blockImages = null;
    private static Object soundLose = null;
    private static Object soundWin = null;
    private static Object soundScore = null;
    private static Random random;
    /**
     * The piece being pushed. It is also stored in grid at the cursor cell, so the board drawing
     * shows it.
     */
    private static byte currentBlock;
    /**
     * Direction index of the push in progress; moveBlock sets it to -1 when the push ends.
     */
    private static byte moveDir;
    /**
     * While waiting, the cursor sits either on the bottom edge (cursorY = 6, x 0 to 5) or on the
     * right edge (cursorX = 6, y 0 to 5). During a push it follows the piece.
     */
    private static int cursorX;
    private static int cursorY;
    private static byte altDir; // first free push position, used when the timer runs out
    private static int altX;
    private static int altY;
    /**
     * Ticks left in this turn. tickTurn counts it down only in challenge mode or from level 4 on.
     */
    private static int timer;
    /**
     * Shown in the HUD; it becomes currentBlock when the board settles.
     */
    private static byte nextBlock;
    /**
     * False after findStartPos means no push was possible from any edge position.
     */
    private static boolean startFound;
    /**
     * Set by moveBlock or applyGravity when any block moved in the current step. Matches are
     * checked only after a step in which nothing moved.
     */
    private static boolean changed;
    /**
     * Set by markMatches. While it is true, stepBlocks plays the collapse frames before removing
     * the marked blocks.
     */
    private static boolean hasMatch;
    /**
     * Together with bonusCount and comboCount, these are totals over all chain rounds of one turn:
     * blocks removed, bonus blocks among them, and match rounds. resetAnim clears them and
     * computeScore reads them.
     */
    private static int removedCount;
    private static int bonusCount;
    private static int comboCount;
    private static int resultType; // 0 = level cleared, 1 = all cleared, 2 = lost, 3 = big score
    /**
     * Turn score shown on the big-score result screen.
     */
    private static int lastScore;

    private static Image resultImage;
    private static String dialogText;
    private static int dialogNextState; // state entered when the dialog closes
    private static boolean dialogWaits; // dialog waits for a key and keeps the turn timer
    /**
     * The turn timer, saved when a pause dialog opens and restored when it closes.
     */
    private static int savedTimer;
    /**
     * Dialog box rectangle, computed by startDialog.
     */
    private static int dialogBoxX;
    private static int dialogBoxY;
    private static int dialogW;
    private static int dialogH;
    private static Image dialogTile = null;
    /**
     * Index 0 is 1 when sound is on. Index 1 counts levels cleared in normal mode (12 = all).
     * Index 2 is 1 while a saved game exists. Stored as record 1.
     */
    private static byte[] saveBuffer; // { sound on, levels reached, saved game exists }
    /**
     * Five tables of five scores, highest first: index 0 normal mode, 1 to 3 the challenge
     * difficulties, 4 the best single turns.
     */
    private static int[][] highScores;

    /**
     * Level names, indexed by level and shown above the level-select grid.
     */
    private static final String[] constellations = {
        "摩羯座", "水瓶座", "双鱼座", "白羊座",
        "金牛座", "双子座", "巨蟹座", "狮子座",
        "处女座", "天秤座", "天蝎座", "射手座"
    };

    /**
     * Colours allowed on each level, indexed by level. fillBoard and randomBlock both pick
     * uniformly from the level's row, so levels 10 and 11 allow all six colours.
     */
    private static final byte[][] blockTypes = {
        {  0, 2, 4 },
        {  1, 3, 5 },
        {  0, 1, 2, 3 },
        {  0, 1, 4, 5 },
        {  2, 3, 4, 5 },
        {  1, 2, 3, 4 },
        {  0, 1, 2, 5 },
        {  0, 3, 4, 5 },
        {  0, 1, 2, 3, 4 },
        {  1, 2, 3, 4, 5 },
        {  0, 1, 2, 3, 4, 5 },
        {  0, 1, 2, 3, 4, 5 }
    };

    // { target, pre-filled blocks, pre-filled bonus blocks, obstacles, rising chance /20, changing chance /20 }
    private static final byte[][] levelParams = {
        { 30, 12,  0,  0,  0, 0 },  // level 0
        { 30, 15,  3,  0,  0, 0 },  // level 1
        { 30, 16,  3,  0,  5, 0 },  // level 2
        { 30, 16,  3,  3,  5, 0 },  // level 3
        { 50, 18,  3,  3,  5, 0 },  // level 4
        { 50, 18,  3,  5,  5, 3 },  // level 5
        { 60, 20,  3,  4,  5, 2 },  // level 6
        { 60, 20,  4,  4,  5, 2 },  // level 7
        { 70, 21,  4,  5,  6, 2 },  // level 8
        { 70, 23,  5,  5,  6, 2 },  // level 9
        { 90, 25,  6,  5,  6, 1 },  // level 10
        { 90, 27,  6,  6,  6, 1 }   // level 11
    };

    /**
     * Level tip texts, indexed by level. One is shown as a dialog at the start of each normal-mode
     * level and when play is paused.
     */
    private static final String[] levelTexts = {
        "第一关：摩羯座//提示：让同色方块相连，消掉方块，完成目标。",
        "第二关：水瓶座//提示：消掉加分方块时，得分加倍！",
        "第三关：双鱼座//提示：上升方块可以推起被撞的方块。",
        "第四关：白羊座//提示：障碍方块不能被推动，也不能被消掉。",
        "第五关：金牛座//提示：如果方块开始闪烁，说明你的时间不多了。",
        "第六关：双子座//提示：变化方块的颜色由被撞方块决定。",
        "第七关：巨蟹座//提示：屏幕左下角显示的是下一个将出现的方块。",
        "第八关：狮子座//提示：屏幕右上角的目标表示过关需要消掉的方块数。",
        "第九关：处女座//提示：用星号键可以选择是否隐藏上面两层的方块。",
        "第十关：天秤座//提示：一次性消掉的方块越多，得分也越高！",
        "第十一关：天蝎座//提示：通过连锁反应，你可以得到更高的分数！",
        "最后一关：射手座//提示：普通模式通关后挑战模式就将自动开启。"
    };

    /**
     * Both equal the active viewport's position plus its scroll offset; setViewport and
     * setViewportOffset keep them current.
     */
    public static int viewX; // screen x of the active viewport's content origin
    public static int viewY; // screen y of the active viewport's content origin
    /**
     * The active viewport array; setViewport switches it between scrollBox, textBox and the score
     * viewport.
     */
    private static int[] viewport; // { x, y, w, h, scrollX, scrollY, contentW, contentH }

    /**
     * Arrays parallel to menuItems: whether each item is shown and selectable, and its row height.
     */
    public static boolean[] itemEnabled;
    public static int[] itemHeight;
    public static int selectedItem; // highlighted menu item
    /**
     * Only enabled items add to the running offset, so a disabled item takes no space.
     */
    private static int[] itemOffsets; // y offset of each item inside the list
    private static int[] scrollBox; // viewport of the menu list

    /**
     * Text viewport used by help pages and dialogs.
     */
    public static int[] textBox; // viewport of the text block
    private static String[] textLines;
    private static int textColor;

    // ── lifecycle ──
    public static final void start(PuzzleMidlet app) {
        try {
            // The first call builds the canvas and the loop thread; any later call only resumes.
            if (instance == null) {
                midlet   = app;
                instance = new PuzzleCanvas();
                // Screen size and the button sheet must be known before any screen is laid out.
                instance.init();
                startSplash();
                needsRedraw  = true;
                font         = Font.getDefaultFont();
                fontHeight   = font.getHeight();
                heldKey      = -1;
                pressedKey   = -1;
                releasedKey  = -1;
                holdFired    = false;
                Display.getDisplay(midlet).setCurrent(instance);
                // These flags are set before the thread starts, so its first loop test sees
                // running as true.
                running   = true;
                paused    = false;
                painting  = false;
                final Thread thread = new Thread(instance);
                thread.start();
            } else {
                resume();
            }
        } catch (RuntimeException e) {
        }
    }

    public static final void pause() {
        // The loop keeps sleeping in 100 ms steps until resume(); game state and timers stay
        // frozen.
        paused = true;
    }

    public static final void resume() {
        // Pending key events are cleared so a key pressed before the canvas was hidden does not
        // fire. painting is reset so the loop does not wait on a paint that never finished.
        needsRedraw = true;
        heldKey     = -1;
        pressedKey  = -1;
        releasedKey = -1;
        holdFired   = false;
        paused      = false;
        painting    = false;
    }

    public static final void stop() {
        running = false;
    }

    // ── 100 ms game loop ──
    public final void run() {
        try {
        // One tick is 100 ms. Every tick count in the game (splash 20, result 18, turn timers)
        // uses this unit.
        final int tickMs = 100;

        // a paint still in progress delays the tick by up to two 50 ms waits
        final int maxPaintDefer = 2;
        // Counts consecutive waits for a paint in progress. After two 50 ms waits the tick runs
        // anyway, so a slow paint cannot stall the game.
        int paintDeferCount = 0;
            while (running) {
                if (paused) {
                    Thread.sleep(tickMs);
                    continue;
                }
                if (painting && paintDeferCount < maxPaintDefer) {
                    paintDeferCount++;
                    Thread.sleep(50);
                    continue;
                }
                paintDeferCount = 0;

                // ── process input ──
                // a held direction key repeats on every tick after the first
                if (heldKey == -1) holdFired = false;
                // Trace: a key pressed during tick 1 is handled there and pressedKey is cleared.
                // On tick 2 it is still held, so holdFired is set and nothing is handled. From
                // tick 3 on, holdFired is true and the held key is handled every tick. A release
                // sets releasedKey, which also triggers handleInput, and the next tick clears
                // holdFired.
                if ((heldKey != -1 && holdFired)
                || pressedKey != -1 || releasedKey != -1) {
                    // Only the four directions (3 to 6) repeat. Other held keys call handleInput
                    // with pressedKey -1, which no handler acts on.
                    if (pressedKey == -1 && holdFired && heldKey >= 3 && heldKey <= 6) pressedKey = heldKey;
                    handleInput();
                    // Both are cleared after handling, so each press acts only once.
                    pressedKey  = -1;
                    releasedKey = -1;
                } else if (heldKey != -1) {
                    holdFired = true;
                }

                // ── tick ──
                tickState();

                // ── render ──
                if (needsRedraw) {
                    // Cleared before repaint is called; a request made after this point is picked
                    // up on the next tick.
                    needsRedraw = false;
                    instance.repaint(0, 0, screenWidth, screenHeight);
                }

                // The sleep is fixed, so a real tick lasts 100 ms plus the time spent handling
                // input and ticking.
                Thread.sleep(tickMs);
            }
            // Reached once stop() has cleared running, for example from the exit item of the main
            // menu.
            midlet.notifyDestroyed();
        } catch (InterruptedException e) {
        } catch (RuntimeException e) {
        }
    }

    /**
     * Returns null until start() has run.
     */
    public static final PuzzleCanvas getInstance() {
        return instance;
    }

    public static final void showButtons(String left,
                                         String right) {
        // Forwards to the single instance, so it must not be called before start() has created it.
        instance.setButtonLabels(left, right);
    }

    // ── initialisation ──
    public final void init() {
        // The screen size is read only here.
        screenWidth  = getWidth();
        screenHeight = getHeight();

        try {
            buttonSheet = Image.createImage("/8.png");
            // The sheet holds five slots side by side.
            buttonSlotWidth = buttonSheet.getWidth() / 5;
            buttonSlotHeight = buttonSheet.getHeight();
        } catch (IOException e) {
        }

    }

    // ── paint ──
    protected final void paint(Graphics g) {
        try {
        // Set first so the loop defers its tick. The finally block clears it even when drawing
        // throws.
        painting = true;
            // The clip is reset before and after drawState because some draw methods leave a
            // narrower clip; drawScores, for one, keeps the score viewport's clip.
            g.setClip(0, 0, screenWidth, screenHeight);
            g.setFont(font);
            drawState(g);
            g.setClip(0, 0, screenWidth, screenHeight);

            // The buttons sit in the bottom-left and bottom-right corners and are drawn last, so
            // they lie over the screen.
            int rightStart = screenWidth - buttonSlotWidth;
            int bottomStart = screenHeight - buttonSlotHeight;
            // bottom-left soft key button
            if (leftLabel != null) {
                // Source x is the slot index times the slot width; for example, slot 2 of a 100 px
                // wide sheet starts at x 40.
                drawClippedImage(g, buttonSheet, 0, bottomStart, buttonSlotWidth * leftButtonSlot, 0, buttonSlotWidth, buttonSlotHeight);
            }
            // bottom-right soft key button
            if (rightLabel != null) {
                drawClippedImage(g, buttonSheet, rightStart, bottomStart, buttonSlotWidth * rightButtonSlot, 0, buttonSlotWidth, buttonSlotHeight);
            }
        } catch (RuntimeException e) {
        } finally {
            painting = false;
        }
    }

    /**
     * Hiding pauses the loop; showing resumes it and clears pending keys.
     */
    protected final void hideNotify()  { pause();  }
    protected final void showNotify()  { resume(); }

    // ── input ──
    protected final void keyPressed(int keyCode) {
        try {
        int key = mapKey(keyCode);
        // An unmapped key (0) records a press only when none is pending, so it cannot overwrite a
        // real key pressed in the same tick. It still counts as a key press for the splash
        // screens.
        if (pressedKey == -1 || key != 0) {
            heldKey    = key;
            pressedKey = key;
        }
        } catch (RuntimeException e) {
        }
    }

    protected final void keyReleased(int keyCode) {
        try {
        int key = mapKey(keyCode);
        if (releasedKey == -1 || key != 0) {
            // heldKey is cleared only when the released key is the one held, so releasing another
            // key does not end a repeat.
            if (heldKey == key) heldKey = -1;
            releasedKey = key;
        }
        } catch (RuntimeException e) {
        }
    }

    /**
     * Maps raw key codes to logical codes. -6 and -7 are taken as the soft keys, pound and star
     * are matched by key code, everything else goes through getGameAction, and anything unmatched
     * returns 0.
     */
    private final int mapKey(int code) {
        if (code == -6) {
            return 1; // left soft key
        }
        if (code == -7) {
            return 2; // right soft key
        }

        switch (code) {
            case Canvas.KEY_POUND:
                return 9;
            case Canvas.KEY_STAR:
                return 8;
            default:
                // convert to a standard game action
                switch (getGameAction(code)) {
                    case Canvas.UP:
                        return 3;
                    case Canvas.LEFT:
                        return 5;
                    case Canvas.RIGHT:
                        return 6;
                    case Canvas.DOWN:
                        return 4;
                    case Canvas.FIRE:
                        return 7;
                    default:
                        return 0;
                }
        }
    }

    // chooses which button sprites are painted over the soft keys
    public final void setButtonLabels(String left, String right) {
        // Nothing changes when both labels equal the current ones. A null label always falls
        // through and hides that button.
        if (left != null && right != null && left.equals(leftLabel) && right.equals(rightLabel)) {
            return;
        }
        leftLabel = left;
        rightLabel = right;
        // The left button uses slot 0 for "确定" and slot 2 for any other text. The right button
        // uses 1 for "返回", 3 for "继续" and 4 for anything else. In play, ("退出", "暂停") gives slots 2
        // and 4. A null label keeps its old slot, which is then not drawn.
        if (left != null) {
            if (left.equals("确定")) {
                leftButtonSlot = 0;
            } else {
                leftButtonSlot = 2;
            }
        }
        if (right != null) {
            if (right.equals("返回")) {
                rightButtonSlot = 1;
            } else if (right.equals("继续")) {
                rightButtonSlot = 3;
            } else {
                rightButtonSlot = 4;
            }
        }
    }

    // ── audio ──
    public static final Object loadSound(String resourcePath) {
        InputStream is = null;
        Sound sound = null;
        try {
            is = getInstance().getClass().getResourceAsStream(resourcePath + ".ota");
            // Only what a single read() returns, at most 1024 bytes, becomes the sound data.
            byte[] buffer = new byte[1024];
            int bytesRead = is.read(buffer);
            byte[] soundData = new byte[bytesRead];
            System.arraycopy(buffer, 0, soundData, 0, bytesRead);
            sound = new Sound(soundData, 1); // 1 = tone (OTA ringtone) data
        } catch (IOException ex) {
            // An IOException gives null, which playSound and stopSound ignore.
            return null;
        } finally {
            try {
                is.close();
            } catch (IOException e) {
            }
        }
        return sound;
    }

    /**
     * The Object parameter keeps the platform's Sound type out of callers; play(1) plays the clip
     * once.
     */
    public static final void playSound(Object sound) {
        Sound soundObj = (Sound) sound;

        if (soundObj != null) {
            soundObj.play(1);
        }
    }

    /**
     * A null clip, for example one that was never loaded, is ignored.
     */
    public static final void stopSound(Object sound) {
        Sound soundObj = (Sound) sound;

        if (soundObj != null) {
            soundObj.stop();
        }
    }

    // starts the splash sequence
    public static final void startSplash() {
        // Starts the LOGO1, LOGO2, LOGO3, TITLE chain that advanceSplash drives.
        setState(LOGO1);
    }

    /**
     * The single point where states change. It releases what the old state held, loads what the
     * new one needs, and only then lets paint draw it.
     */
    private static final void setState(int newState) {
        // drawState draws nothing for 0, so paint never shows a half-loaded screen.
        renderState = 0;
        // Cleanup depends on the old state and runs before loading. Leaving TITLE for TO_MENU
        // first drops tileImage, then buildMenuBackground loads its own tile into the same field.
        // Leaving LEAVE_GAME drops the board, so the next game starts fresh.
        switch (gameState) {
            case LOGO1:
            case LOGO2:
            case LOGO3:
            case TITLE:
                unloadImages();
                break;
            case LEAVE_GAME:
                releaseGameData();
                break;
        }

        // Asks for garbage collection after old references are dropped and before new images load.
        System.gc();
        gameState = newState;

        try {
            // The load step depends on the new state; PREPARE and LEAVE_GAME have none. A load
            // step may call setState itself (findStartPos moves to RESULT when no push is
            // possible). In that case gameState already holds the nested state when renderState is
            // set below, so that state is what gets drawn.
            switch (gameState) {
                case LOGO1:
                case LOGO2:
                case LOGO3:
                case TITLE:
                    loadSplashImages();
                    break;
                case TO_MENU:
                    buildMenuBackground();
                    break;
                case MAIN_MENU:
                case MODE_MENU:
                case CHALLENGE_MENU:
                case HELP_MENU:
                    loadMenuItems();
                    break;
                case LEVEL_SELECT:
                    loadLevelSelect();
                    break;
                case HIGH_SCORES:
                    loadScoreImages();
                    break;
                case HELP_PAGE:
                    loadTipText();
                    break;
                case LOAD_GAME:
                    initGame();
                    break;
                case PLAYER_TURN:
                    findStartPos();
                    break;
                case PLACING:
                    resetAnim();
                    break;
                case RESULT:
                    startResult();
                    break;
                case SHOWING_DIALOG:
                    startDialog();
                    break;
            }
        } catch (IOException e) {
        }

        // Set last, so the new screen is drawn only once fully loaded.
        renderState = gameState;
        needsRedraw = true;
    }

    public static final void handleInput() {
        // States missing from this switch (TO_MENU, PREPARE, LOAD_GAME, PLACING, RESULT,
        // LEAVE_GAME) ignore keys, so input during animations and loading is dropped.
        switch (gameState) {
            case LOGO1:
            case LOGO2:
            case LOGO3:
            case TITLE:
                handleSplashInput();
                break;
            case MAIN_MENU:
            case MODE_MENU:
            case CHALLENGE_MENU:
            case HELP_MENU:
                handleMenuInput();
                break;
            case LEVEL_SELECT:
                handleLevelInput();
                break;
            case HIGH_SCORES:
                handleScoreInput();
                break;
            case HELP_PAGE:
                handleTipInput();
                break;
            case PLAYER_TURN:
                handleGameInput();
                break;
            case SHOWING_DIALOG:
                handleDialogInput();
                break;
        }
    }

    public static final void tickState() {
        // TO_MENU, PREPARE, LOAD_GAME and LEAVE_GAME each last exactly one tick before their
        // handler moves on.
        switch (gameState) {
            case LOGO1:
            case LOGO2:
            case LOGO3:
            case TITLE:
                advanceSplash();
                break;
            case TO_MENU:
            case PREPARE:
                afterLoad();
                break;
            case MAIN_MENU:
            case MODE_MENU:
            case LEVEL_SELECT:
            case CHALLENGE_MENU:
            case HELP_MENU:
            case HIGH_SCORES:
                tickMenuAnim();
                break;
            case HELP_PAGE:
                tickTipAnim();
                break;
            case LOAD_GAME:
            case LEAVE_GAME:
                enterOrLeaveGame();
                break;
            case PLAYER_TURN:
                tickTurn();
                break;
            case PLACING:
                stepBlocks();
                break;
            case RESULT:
                tickResult();
                break;
            case SHOWING_DIALOG:
                tickDialog();
                break;
        }
    }

    public static final void drawState(Graphics g) {
        // Uses renderState rather than gameState, so a state that is still loading draws nothing.
        switch (renderState) {
            case LOGO1:
            case LOGO2:
            case LOGO3:
            case TITLE:
                drawSplash(g);
                break;
            case MAIN_MENU:
            case MODE_MENU:
            case CHALLENGE_MENU:
            case HELP_MENU:
                drawMenu(g);
                break;
            case LEVEL_SELECT:
                drawLevelGrid(g);
                break;
            case HIGH_SCORES:
                drawScores(g);
                break;
            case HELP_PAGE:
                drawTipScreen(g);
                break;
            case PLAYER_TURN:
                drawGame(g);
                break;
            case PLACING:
                drawBlocksMoving(g);
                break;
            case RESULT:
                drawResult(g);
                break;
            case SHOWING_DIALOG:
                drawDialog(g);
                break;
        }
    }

    // ── splash / title screens ──
    private static final void loadSplashImages() throws IOException {
        // Restarts the 20-tick countdown of advanceSplash.
        frameCounter = 0;
        if (gameState == LOGO1) {
            backgroundImage = Image.createImage("/1.png");
        } else if (gameState == LOGO2) {
            backgroundImage = Image.createImage("/2.png");
        } else if (gameState == LOGO3) {
            backgroundImage = Image.createImage("/3.png");
        } else {
            // The title screen also reads the options record, which every later screen uses
            // through saveBuffer.
            backgroundImage = Image.createImage("/g.png");
            boardImage = Image.createImage("/g2.png");
            tileImage = Image.createImage("/s0.png");
            loadSaveData();
            // start title music if enabled in save data
            if (saveBuffer[0] == 1) {
                // The title music starts only if sound is on.
                soundClip = loadSound("a");
                playSound(soundClip);
            }
        }

    }

    /**
     * Called when leaving any splash state, so each logo image is dropped before the next one
     * loads.
     */
    private static final void unloadImages() {
        backgroundImage = null;
        boardImage = null;
        tileImage = null;
    }

    private static final void handleSplashInput() {
        // skip to the next screen on any key
        if (pressedKey != -1) {
            // Any key, even an unmapped one, skips ahead: a logo screen jumps straight to the
            // title, and the title goes to the menus.
            if (gameState != TITLE) {
                setState(TITLE);
            } else {
                // With no new score to show, afterLoad picks MAIN_MENU. High scores are loaded
                // here because the menus use them.
                newScoreRank = -1;
                loadScores();
                setState(TO_MENU);
            }
        }
    }

    private static final void advanceSplash() {
        frameCounter++;
        // Each splash screen lasts 20 ticks, about two seconds.
        if (frameCounter == 20) {
            switch (gameState) {
                case LOGO1:
                    setState(LOGO2);
                    break;
                case LOGO2:
                    setState(LOGO3);
                    break;
                case LOGO3:
                    setState(TITLE);
                    break;
                case TITLE:
                    newScoreRank = -1;
                    loadScores();
                    setState(TO_MENU);
                    break;
            }
        }
    }

    private static final void drawSplash(Graphics g) {
        if (gameState != TITLE) {
            // LOGO1 and LOGO2 are drawn on white, LOGO3 on black.
            if (gameState != LOGO3) {
                g.setColor(0xFFFFFF);
            } else {
                g.setColor(0x000000);
            }
            g.fillRect(0, 0, screenWidth, screenHeight);
        } else {
            g.setColor(0x000066);
            g.fillRect(0, 0, screenWidth, screenHeight);
            int boardStartX = (screenWidth - boardImage.getWidth()) / 2;
            int boardStartY = (screenHeight - boardImage.getHeight()) / 2;
            g.drawImage(boardImage, boardStartX, boardStartY, Graphics.TOP | Graphics.LEFT);

            // 48 px tiles around the centre, leaving the middle 2×2 free
            int tileCountX = screenWidth / 2 / 48 + 1;
            // Example on a 176×208 screen: 2 tile columns and 3 rows per half, starting at x -8
            // and y -40. Tiles fill a 4×6 grid except the centre 2×2 around the board image.
            int tileCountY = screenHeight / 2 / 48 + 1;
            int tileStartX = screenWidth / 2 - tileCountX * 48;
            int tileStartY = screenHeight / 2 - tileCountY * 48;
            for (int tx = 0; tx < tileCountX * 2; tx++) {
                for (int ty = 0; ty < tileCountY * 2; ty++) {
                    if (tx < tileCountX - 1 || tx > tileCountX
                        || ty < tileCountY - 1 || ty > tileCountY) {
                        g.drawImage(tileImage, tx * 48 + tileStartX, ty * 48 + tileStartY, Graphics.TOP | Graphics.LEFT);
                    }
                }
            }
        }
        int x = (screenWidth - backgroundImage.getWidth()) / 2;
        int y = (screenHeight - backgroundImage.getHeight()) / 2;
        // The logo or title image is drawn last, centred over the backdrop.
        g.drawImage(backgroundImage, x, y, Graphics.TOP | Graphics.LEFT);
    }

    public static final void drawMenuItem(Graphics g, int rowY, int itemIdx, boolean selected) {
        // Items are centred horizontally. The selected item takes the current flashColors shade;
        // the others are light grey.
        int x = (screenWidth - font.stringWidth(menuItems[itemIdx])) / 2;
        if (selected) {
            g.setColor(flashColors[frameCounter]);
            g.drawString(menuItems[itemIdx], x, rowY, Graphics.TOP | Graphics.LEFT);
            return;
        }
        g.setColor(0xdddddd);
        g.drawString(menuItems[itemIdx], x, rowY, Graphics.TOP | Graphics.LEFT);
    }

    // ── menu background ──
    private static final void buildMenuBackground() throws IOException {
        // The text area is inset 16 px at the sides, 36 px from the top (the title strip) and 4 px
        // from the bottom. The menu box is inset a further 8 px at the sides and 24 px at the top.
        menuLeft = 16;
        menuTop = 36;
        menuWidth = screenWidth - 32;
        menuHeight = screenHeight - 40;
        boardX = 24;
        boardY = 60;
        boardWidth = screenWidth - 48;
        boardHeight = screenHeight - 64;
        rowHeight = fontHeight + 2;

        // This image is shared with the game screens, which paint the level background into it, so
        // the menu frame is redrawn here on every return to the menus.
        if (offscreen == null) {
            offscreen = Image.createImage(screenWidth, screenHeight);
        }

        // The four images load together on the first visit. tileImage is set here because leaving
        // the title screen cleared it.
        if (titleImage == null) {
            titleImage = Image.createImage("/t.png");
            cornerImage = Image.createImage("/d0.png");
            frameImage = Image.createImage("/f.png");
            tileImage = Image.createImage("/s1.png");
        }

        Graphics g = offscreen.getGraphics();
        g.setColor(0x000033);
        g.fillRect(0, 0, screenWidth, screenHeight);

        // top strip of 48 px tiles
        for (int x = 0; x <= screenWidth / 48; x++) {
            // x runs up to width / 48 inclusive, so a partial tile covers the right edge.
            g.drawImage(tileImage, x * 48, 0, Graphics.TOP | Graphics.LEFT);
        }

        int x = screenWidth - 20;

        // top corners
        drawClippedImage(g, frameImage, 0, 0, 0, 0, 20, 40);
        // frameImage is a 40 px wide sheet: left pieces at x 0, right pieces at x 20. Rows 0 to 40
        // hold the top corners, 40 to 80 the side tile, and 80 to 100 the bottom corners.
        drawClippedImage(g, frameImage, x, 0, 20, 0, 20, 40);
        // side borders
        for (int y = 40; y < screenHeight - 20; y += 40) {
            // Side tiles repeat every 40 px from y 40. The last one may run into the bottom
            // corner, which is drawn over it afterwards.
            drawClippedImage(g, frameImage, 0, y, 0, 40, 20, 40);
            drawClippedImage(g, frameImage, x, y, 20, 40, 20, 40);
        }

        // bottom corners
        int y = screenHeight - 20;
        drawClippedImage(g, frameImage, 0, y, 0, 80, 20, 20);
        drawClippedImage(g, frameImage, x, y, 20, 80, 20, 20);
    }

    private static final void afterLoad() {
        // Runs one tick after TO_MENU or PREPARE. From TO_MENU, a score that recordScore ranked is
        // shown first, otherwise the main menu opens. PREPARE continues into game loading.
        if (gameState == TO_MENU) {
            if (newScoreRank != -1) {
                setState(HIGH_SCORES);
            } else {
                setState(MAIN_MENU);
            }
        } else {
            setState(LOAD_GAME);
        }
    }

    // ── menus ──
    private static final void loadMenuItems() {

        // Restarts the highlight colour cycle.
        frameCounter = 0;
        switch (gameState) {
            case MAIN_MENU:
                menuItems = new String[6];
                menuItems[0] = "继续游戏";
                menuItems[1] = "新游戏";
                // The sound item shows the current setting, so toggling it re-enters MAIN_MENU to
                // rebuild the label.
                if (saveBuffer[0] == 1) {
                    menuItems[2] = "声音：开";
                } else {
                    menuItems[2] = "声音：关";
                }
                menuItems[3] = "高分纪录";
                menuItems[4] = "帮助";
                menuItems[5] = "退出";
                break;
            case MODE_MENU:
                menuItems = new String[2];
                menuItems[0] = "普通模式";
                menuItems[1] = "挑战模式";
                break;
            case CHALLENGE_MENU:
                menuItems = new String[3];
                menuItems[0] = "初级";
                menuItems[1] = "中级";
                menuItems[2] = "高级";
                break;
            case HELP_MENU:
                menuItems = new String[4];
                menuItems[0] = "游戏描述";
                menuItems[1] = "游戏规则";
                menuItems[2] = "游戏操作";
                menuItems[3] = "关于";
                break;
        }

        // Every item gets the same height and starts out enabled.
        int n = menuItems.length;
        itemEnabled = new boolean[n];
        itemHeight = new int[n];
        for (int i = 0; i < n; i++) {
            itemEnabled[i] = true;
            itemHeight[i] = rowHeight;
        }
        // "continue" is only offered when a saved game exists
        switch (gameState) {
            case MAIN_MENU:
                if (saveBuffer[2] == 0) {
                    itemEnabled[0] = false;
                }
                break;
        }

        // The list sits 4 px inside the menu box frame.
        initScroll(boardX + 4, boardY + 4, boardWidth - 8, boardHeight - 8);

        // The main menu has nowhere to go back to, so only the left button is shown.
        if (gameState == MAIN_MENU) {
            showButtons("确定", null);
            return;
        }
        showButtons("确定", "返回");
    }

    private static final void handleMenuInput() {
        // Up and down wrap around and skip disabled items. Left soft or fire selects. Right soft
        // goes one menu back and does nothing on the main menu.
        if (pressedKey == 3) {
            scrollPrev();
            needsRedraw = true;
        } else if (pressedKey == 4) {
            scrollNext();
            needsRedraw = true;
        } else if (pressedKey == 1 || pressedKey == 7) {
            handleSelection();
        } else if (pressedKey == 2) {
            switch (gameState) {
                case CHALLENGE_MENU:
                    setState(MODE_MENU);
                    break;
                case MODE_MENU:
                case HELP_MENU:
                    setState(MAIN_MENU);
                    break;
            }
        }
    }

    private static final void tickMenuAnim() {
        // Steps the highlight through all ten flashColors once a second and redraws every tick.
        // This also drives the flashing on the level grid and the score tables.
        frameCounter++;
        if (frameCounter == flashColors.length) {
            frameCounter = 0;
        }

        needsRedraw = true;
    }

    private static final void drawMenu(Graphics g) {
        // Drawn in layers: the prebuilt frame, the title centred at the top, then the menu box as
        // a dark fill, a gold outline 1 px inside it and a brown fill 3 px inside it.
        g.drawImage(offscreen, 0, 0, Graphics.TOP | Graphics.LEFT);
        int titleX = (screenWidth - titleImage.getWidth()) / 2;
        g.drawImage(titleImage, titleX, 0, Graphics.TOP | Graphics.LEFT);

        g.setColor(0x332200);
        g.fillRect(boardX, boardY, boardWidth, boardHeight);
        g.setColor(0xeebb00);
        g.drawRect(boardX + 1, boardY + 1, boardWidth - 3, boardHeight - 3);
        g.setColor(0xaa7700);
        g.fillRect(boardX + 3, boardY + 3, boardWidth - 6, boardHeight - 6);

        int leftX = boardX;
        int topY = boardY;
        int rightX = boardX + boardWidth - 10;
        int bottomY = boardY + boardHeight - 10;
        // cornerImage is a 20×20 sheet holding four 10×10 corners, laid out like the corners of
        // the box.
        drawClippedImage(g, cornerImage, leftX, topY, 0, 0, 10, 10);
        drawClippedImage(g, cornerImage, rightX, topY, 10, 0, 10, 10);
        drawClippedImage(g, cornerImage, leftX, bottomY, 0, 10, 10, 10);
        drawClippedImage(g, cornerImage, rightX, bottomY, 10, 10, 10, 10);

        drawScrollList(g);
    }

    private static final void handleSelection() {
        switch (gameState) {
            case MAIN_MENU:
                switch (selectedItem) {
                    case 0: // continue
                        // Continuing loads the saved game into grid, so initGame keeps that board
                        // instead of filling a new one. The saved flag is cleared and written at
                        // once, so a save can be resumed only once.
                        loadGameState();
                        saveBuffer[2] = 0;
                        saveOptions();
                        setState(PREPARE);
                        break;
                    case 1: // new game
                        // saveBuffer[1] counts cleared normal levels: 0 starts level 0 directly, 1
                        // to 11 open the level grid, and 12 opens the mode menu with challenge
                        // mode.
                        if (saveBuffer[1] == 0) {
                            playMode = 0;
                            level = 0;
                            bonusLevel = 0;
                            score = 0;
                            setState(PREPARE);
                            break;
                        }
                        if (saveBuffer[1] < 12) {
                            setState(LEVEL_SELECT);
                            break;
                        }
                        setState(MODE_MENU);
                        break;
                    case 2: // sound on/off
                        // Turning sound on plays nothing right away; turning it off also stops the
                        // title music. Re-entering MAIN_MENU rebuilds the labels and moves the
                        // selection back to the first enabled item.
                        if (saveBuffer[0] == 0) {
                            saveBuffer[0] = 1;
                        } else {
                            saveBuffer[0] = 0;
                            stopSound(soundClip);
                        }
                        saveOptions();
                        setState(MAIN_MENU);
                        break;
                    case 3: // high scores
                        // Opens the normal-mode table with no flashing entry.
                        modeIndex = 0;
                        newScoreRank = -1;
                        setState(HIGH_SCORES);
                        break;
                    case 4: // help
                        setState(HELP_MENU);
                        break;
                    case 5: // exit
                        // Ends the loop; run() then destroys the application.
                        stop();
                        break;
                }
                return;
            case MODE_MENU:
                switch (selectedItem) {
                    case 0:
                        setState(LEVEL_SELECT);
                        break;
                    case 1:
                        setState(CHALLENGE_MENU);
                        break;
                }
                return;
            case CHALLENGE_MENU:
                // Challenge runs always start at level 0, with bonusLevel 0 to 2 taken from the
                // chosen item.
                playMode = 1;
                level = 0;
                bonusLevel = selectedItem;
                score = 0;
                setState(PREPARE);
                break;
            case HELP_MENU:
                selectedMode = selectedItem;
                title = menuItems[selectedMode];
                setState(HELP_PAGE);
                return;
        }
    }

    // ── level select ──
    private static final void loadLevelSelect() throws IOException {
        // The selection starts on level 0; the icon sheet stays loaded after its first use.
        menuSelection = 0;
        frameCounter = 0;

        if (iconSheet == null) {
            iconSheet = Image.createImage("/i.png");
        }

        showButtons("确定", "返回");
    }

    private static final void handleLevelInput() {
        // The grid holds three levels per row. Up and down move by three, left and right by one,
        // never past level 0 or the highest unlocked level. maxLevel caps saveBuffer[1] at 11
        // because 12 means all levels are cleared. Example with saveBuffer[1] = 4: down from 1
        // reaches 4 (1 <= 4 - 3), while down from 2 does nothing.
        switch (pressedKey) {
            case 1:
            case 7:
                playMode = 0;
                level = menuSelection;
                bonusLevel = 0;
                score = 0;
                setState(PREPARE);
                break;
            case 2:
                // Back returns to the menu that led here: the main menu before all levels are
                // cleared, the mode menu after.
                if (saveBuffer[1] < 12) {
                    setState(MAIN_MENU);
                } else {
                    setState(MODE_MENU);
                }
                break;
            case 3:
                if (menuSelection >= 3) {
                    menuSelection -= 3;
                }
                break;
            case 4:
                int maxLevel = saveBuffer[1];
                if (maxLevel == 12) {
                    maxLevel = 11;
                }
                if (menuSelection <= maxLevel - 3) {
                    menuSelection += 3;
                }
                break;
            case 5:
                if (menuSelection >= 1) {
                    menuSelection -= 1;
                }
                break;
            case 6:
                maxLevel = saveBuffer[1];
                if (maxLevel == 12) {
                    maxLevel = 11;
                }
                if (menuSelection <= maxLevel - 1) {
                    menuSelection += 1;
                }
        }

    }

    private static final void drawLevelGrid(Graphics g) {
        g.drawImage(offscreen, 0, 0, Graphics.TOP | Graphics.LEFT);
        String label = constellations[menuSelection];
        // The selected level's name, centred in the 36 px title strip.
        drawOutlinedText(g, label, (screenWidth - font.stringWidth(label)) / 2, (36 - fontHeight) / 2);
        int cellWidth = menuWidth / 3;
        int cellHeight = menuHeight / 4;
        int maxLevel = saveBuffer[1];
        if (maxLevel == 12) {
            maxLevel = 11;
        }
        // Only unlocked levels are drawn. Example for level 7: column 1, row 2; its 20×20 icon is
        // centred in its cell and taken from the same column and row of the icon sheet.
        for (int i = 0; i <= maxLevel; ++i) {
            int col = i % 3;
            int row = i / 3;
            int x = cellWidth * col + (cellWidth - 20) / 2 + menuLeft;
            int y = cellHeight * row + (cellHeight - 20) / 2 + menuTop;
            if (i == menuSelection) {
                g.setColor(flashColors[frameCounter]);
                // A flashing 24×24 square behind the icon marks the selection.
                g.fillRect(x - 2, y - 2, 24, 24);
            }

            drawClippedImage(g, iconSheet, x, y, 20 * col, 20 * row, 20, 20);
        }

    }

    private static final void drawOutlinedText(Graphics g, String text, int x, int y) {
        // Four copies offset by 1 px in dark brown form an outline, then the gold text is drawn on
        // top.
        g.setColor(0x332200);
        g.drawString(text, x - 1, y, Graphics.TOP | Graphics.LEFT);
        g.drawString(text, x + 1, y, Graphics.TOP | Graphics.LEFT);
        g.drawString(text, x, y - 1, Graphics.TOP | Graphics.LEFT);
        g.drawString(text, x, y + 1, Graphics.TOP | Graphics.LEFT);
        g.setColor(0xeebb00);
        g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
    }

    // ── high-score tables ──
    private static final void loadScoreImages() throws IOException {
        frameCounter = 0;
        // The content is five rows tall. When that fits in the area, setViewportOffset holds the
        // scroll at 0.
        createViewport(menuLeft, menuTop, menuWidth, menuHeight, menuWidth, rowHeight * 5);

        if (arrowImage == null) {
            arrowImage = Image.createImage("/a.png");
        }

        showButtons("确定", "返回");

    }

    private static final void handleScoreInput() {
        // Up adds rowHeight to the offset, moving the content down; clamping keeps the offset
        // within the content.
        if (pressedKey == 3) {
            scrollViewport(0, rowHeight);
        }
        if (pressedKey == 4) {
            scrollViewport(0, -rowHeight);
        }
        if (pressedKey == 5) {
            // Left and right cycle through the five tables with wraparound and stop the new-score
            // flashing.
            modeIndex--;
            if (modeIndex < 0) {
                modeIndex = 4;
            }
            newScoreRank = -1;
        }
        if (pressedKey == 6) {
            modeIndex++;
            if (modeIndex > 4) {
                modeIndex = 0;
            }
            newScoreRank = -1;
        }
        // Left soft, right soft and fire all return to the main menu.
        if (pressedKey == 1 || pressedKey == 2 || pressedKey == 7) {
            newScoreRank = -1;
            setState(MAIN_MENU);
        }

    }

    private static final void drawScores(Graphics g) {
        g.drawImage(offscreen, 0, 0, Graphics.TOP | Graphics.LEFT);
        // arrowImage holds two 12×12 arrows side by side, drawn at the left and right ends of the
        // title strip.
        drawClippedImage(g, arrowImage, menuLeft, 12, 0, 0, 12, 12);
        drawClippedImage(g, arrowImage, screenWidth - menuLeft - 12, 12, 12, 0, 12, 12);

        String modeName = null;
        switch (modeIndex) {
            case 0:
                modeName = "普通模式";
                break;
            case 1:
                modeName = "初级挑战";
                break;
            case 2:
                modeName = "中级挑战";
                break;
            case 3:
                modeName = "高级挑战";
                break;
            case 4:
                modeName = "连消得分";
                break;
        }
        drawOutlinedText(g, modeName, (screenWidth - font.stringWidth(modeName)) / 2, (36 - fontHeight) / 2);

        // Rows are clipped to the score viewport; paint resets the clip afterwards.
        applyClip(g);

        for (int i = 0; i < 5; i++) {
            // a freshly entered score flashes
            if (i == newScoreRank) {
                g.setColor(flashColors[frameCounter]);
            } else {
                g.setColor(0xffffff);
            }
            // Rows start 6 px inside the scrolled viewport origin and are one rowHeight apart.
            g.drawString((i + 1) + " - " + highScores[modeIndex][i], viewX + 6, rowHeight * i + viewY + 6, Graphics.TOP | Graphics.LEFT);
        }

    }

    // ── help pages ──
    private static final void loadTipText() throws IOException {
        String text = null;
        // Picks the page text. A '/' in these strings forces a line break in wrapWords, and '//'
        // leaves a blank line.
        switch (selectedMode) {
            case 0:
                text = "在游戏中，你需要陆续推入不同颜色的方块，当三个或三个以上相同颜色的方块相连时就会被消掉。//" + "每一关都有一个守护星座，想要通过这个星座就必须消掉规定数量的方块。//" + "游戏分为普通模式和挑战模式，只有完成了普通模式，你才可以挑战更高的难度！";
                break;
            case 1:
                // The rules page starts on the first tip and restarts the marker blink counter.
                frameCounter = 0;
                tipIndex = 0;
                text = tips[tipIndex];
                break;
            case 2:
                text = "菜单操作：/上键, 2键：上移光标/下键, 8键：下移光标/左软键：选择菜单选项/右软键：返回上级菜单//游戏操作：/左键, 4键：方块左移/右键, 6键：方块右移/上键, 2键或确定键, 5键：推入方块/下键, 8键或星号键：隐藏上层方块/左软键：返回主菜单/右软键：暂停或继续游戏";
                break;
            case 3:
                text = "示例发行-手机娱乐先锋/中国地区独家发行/www.publisher.example/客服电话：010-00000000/service@publisher.example/内容提供：示例工作室";
                break;
        }

        // The text box fills the whole menu area and starts unscrolled.
        initTextBox(text, menuLeft, menuTop, menuWidth, menuHeight, 0xffffff);

        // Block sprites are needed for the preview block on the rules page.
        if (blockSheet == null) {
            blockSheet = Image.createImage("/c.png");
            specialSheet = Image.createImage("/m.png");
        }
        if (arrowImage == null) {
            arrowImage = Image.createImage("/a.png");
        }
        showButtons("确定", "返回");
    }

    private static final void handleTipInput() {
        if (pressedKey == 3) {
            scrollViewport(0, rowHeight);
        }
        if (pressedKey == 4) {
            scrollViewport(0, -rowHeight);
        }
        // left/right page through the block descriptions
        if ((pressedKey == 5 || pressedKey == 6) && selectedMode == 1) {
            // Paging rebuilds the text box, which also scrolls it back to the top.
            if (pressedKey == 5) {
                tipIndex--;
                if (tipIndex < 0) {
                    tipIndex = tips.length - 1;
                }
            } else {
                tipIndex++;
                if (tipIndex > tips.length - 1) {
                    tipIndex = 0;
                }
            }
            initTextBox(tips[tipIndex], menuLeft, menuTop, menuWidth, menuHeight, 0xffffff);
        }
        if (pressedKey == 1 || pressedKey == 2 || pressedKey == 7) {
            // Left soft, right soft and fire all return to the help menu.
            setState(HELP_MENU);
        }

    }

    private static final void tickTipAnim() {
        // Cycles 0 to 5, so drawBlock shows the marker's second frame for three of every six
        // ticks.
        frameCounter++;
        if (frameCounter == 6) {
            frameCounter = 0;
        }

        needsRedraw = true;
    }

    private static final void drawTipScreen(Graphics g) {
        g.drawImage(offscreen, 0, 0, Graphics.TOP | Graphics.LEFT);
        if (selectedMode == 1) {
            drawClippedImage(g, arrowImage, menuLeft, 12, 0, 0, 12, 12);
            drawClippedImage(g, arrowImage, screenWidth - menuLeft - 12, 12, 12, 0, 12, 12);
            // The preview block is centred horizontally (sprites are 16 px wide) at y 6. Tip index
            // to block value: 0 → 0 (plain), 1 → 20 (bonus), 2 → 40 (rising), 3 → 98 (obstacle), 4
            // → 99 (changing).
            int blockCenter = (screenWidth - 16) / 2;
            int blockType = 0;
            switch (tipIndex) {
                case 1:
                    blockType = 20;
                    break;
                case 2:
                    blockType = 40;
                    break;
                case 3:
                    blockType = 98;
                    break;
                case 4:
                    blockType = 99;
                    break;
            }
            drawBlock(g, (byte) blockType, blockCenter, 6, true);
        } else {
            int textX = (screenWidth - font.stringWidth(title)) / 2;
            int textY = (36 - fontHeight) / 2;
            drawOutlinedText(g, title, textX, textY);
        }

        drawTextBox(g);
    }

    // ── game setup ──
    private static final void initGame() throws IOException {
        // Each game load gets a new random generator.
        random = new Random();
        // The board is 112×128 and centred. Point (48, 27) inside it is where cell (0, 0) is
        // drawn.
        int boardLeft = (screenWidth - 112) / 2;
        int boardTop = (screenHeight - 128) / 2;
        originX = 48 + boardLeft;
        originY = 27 + boardTop;
        // Only a null grid gets a fresh board. releaseGameData nulls it when a game ends, and
        // loadGameState fills it for a resumed game.
        if (grid == null) {
            grid = new byte[7][7][3];
            fillBoard();
        }
        // Needs offscreen, which buildMenuBackground creates before any menu and therefore before
        // any game.
        drawBoardBackground();
        moveState = new byte[6][6][3];
        matchMask = new boolean[6][6][3];
        showGhost = true;
        if (blockSheet == null) {
            blockSheet = Image.createImage("/c.png");
            specialSheet = Image.createImage("/m.png");
        }
        if (gemImage == null) {
            gemImage = Image.createImage("/n0.png");
            numberImage = Image.createImage("/n1.png");
            glowImage = Image.createImage("/gl.png");
            resultImage = Image.createImage("/r0.png");
            bannerImage = Image.createImage("/r3.png");
        }

        // Drops the reference to the title music when a game starts.
        if (soundClip != null) {
            soundClip = null;
        }
        // Game sounds load once and are kept across games.
        if (soundLose == null) {
            soundLose = loadSound("b");
        }
        if (soundWin == null) {
            soundWin = loadSound("c");
        }
        if (soundScore == null) {
            soundScore = loadSound("d");
        }
    }

    private static final void releaseGameData() {
        // Runs when leaving LEAVE_GAME; sprites and sounds stay cached.
        random = null;
        grid = null;
        moveState = null;
        matchMask = null;
    }

    // after loading: show the level tip and play; when leaving: save and return to the menu
    private static final void enterOrLeaveGame() {
        // In normal mode the level tip appears as a dialog that closes by itself after 20 ticks
        // and then starts the turn. Challenge mode starts the turn directly.
        if (gameState == LOAD_GAME) {
            if (playMode == 0) {
                showDialog(levelTexts[level], PLAYER_TURN, false);
                return;
            }
            setState(PLAYER_TURN);
            return;
        }
        // Leaving writes the options, including the saved-game flag, and the high scores before
        // the menus rebuild.
        saveOptions();
        saveScores();
        setState(TO_MENU);
    }

    private static final int randomInt(int range) {
        // For non-negative magnitudes the result lies in 0 to range - 1; randomInt(5), for
        // example, picks a column from 0 to 4.
        return Math.abs(random.nextInt()) % range;
    }

    // ── seed the board for the current level ──
    private static final void fillBoard() {
        // Each levelParams row holds: target, coloured blocks, bonus blocks among them, obstacles,
        // rising chance out of 20, changing chance out of 20.
        targetCount = levelParams[level][0];

        // Also clears the outside row and column, removing any waiting piece left from the
        // previous level.
        for (int gx = 0; gx <= 6; ++gx) {
            for (int gy = 0; gy <= 6; ++gy) {
                for (int gz = 0; gz < 3; ++gz) {
                    grid[gx][gy][gz] = -1;
                }
            }
        }

        // obstacles on the bottom layer
        int gold = 0;
        // Obstacles go only on the bottom layer of columns 0 to 4; medium and hard challenge add
        // one more. Placement retries until enough land on empty cells.
        int targetGold = levelParams[level][3];
        if (playMode == 1 && bonusLevel > 0) {
            ++targetGold;
        }
        while (gold < targetGold) {
            int bx = randomInt(5);
            int by = randomInt(5);
            if (grid[bx][by][0] == -1) {
                grid[bx][by][0] = 98;
                ++gold;
            }
        }

        // coloured blocks, never next to a block of the same colour; the last ones are bonus blocks
        int block = 0;
        // Challenge mode adds bonusLevel (0 to 2) extra blocks.
        int targetBlocks = levelParams[level][1];
        if (playMode == 1) {
            targetBlocks += bonusLevel;
        }
        while (block < targetBlocks) {
            int bx = randomInt(5);
            int by = randomInt(5);
            int bz;
            // bz becomes the lowest free layer of the column, so blocks always stack from the
            // bottom, including on top of obstacles. A full column (bz = 3) is retried.
            for (bz = 0; bz < 3 && grid[bx][by][bz] != -1; ++bz) {
            }
            if (bz < 3) {
                byte type = blockTypes[level][randomInt(blockTypes[level].length)];
                // A candidate is rejected if any of its six neighbours inside the board has the
                // same colour, so no two same-coloured blocks start next to each other. Obstacles
                // (98 % 20 = 18) never equal a colour.
                boolean safe = true;
                for (int dir = 0; dir < directions.length; ++dir) {
                    int nx = bx + directions[dir][0];
                    int ny = by + directions[dir][1];
                    int nz = bz + directions[dir][2];

                    if (nx >= 0 && nx < 6 && ny >= 0 && ny < 6 && nz >= 0 && nz < 3 && grid[nx][ny][nz] != -1) {
                        if (grid[nx][ny][nz] % 20 == type) {
                            safe = false;
                            break;
                        }
                    }
                }
                if (safe) {
                    // The last levelParams[level][2] blocks placed get +20 and become bonus
                    // blocks. On level 1 that is 15 blocks: the first 12 plain, the last 3 bonus.
                    if (block < targetBlocks - levelParams[level][2]) {
                        grid[bx][by][bz] = type;
                    } else {
                        grid[bx][by][bz] = (byte) (type + 20);
                    }
                    ++block;
                }
            }
        }

        // The first piece waits at the left end of the bottom edge, (0, 6). The next piece is
        // chosen now for the preview.
        cursorX = 0;
        cursorY = 6;
        currentBlock = randomBlock();
        grid[cursorX][cursorY][0] = currentBlock;
        nextBlock = randomBlock();
    }

    // renders the level background and the board frame into the offscreen image
    private static final void drawBoardBackground() {
        try {
            Graphics g = offscreen.getGraphics();
            // level % 4 picks both the fill colour and the background image, so levels 0, 4 and 8
            // look the same.
            int bgType = level % 4;
            switch (bgType) {
                case 0:
                    g.setColor(0x006600);
                    break;
                case 1:
                    g.setColor(0x660066);
                    break;
                case 2:
                    g.setColor(0x000066);
                    break;
                case 3:
                    g.setColor(0x660000);
                    break;
            }
            g.fillRect(0, 0, screenWidth, screenHeight);

            // The caches are created together with the tile sheet on first use and then filled one
            // image at a time.
            if (bgTiles == null) {
                bgTiles = Image.createImage("/b.png");
                bgImages = new Image[4];
                for (int i = 0; i < 4; i++) {
                    bgImages[i] = null;
                }

                blockImages = new Image[12];
                for (int i = 0; i < 12; i++) {
                    blockImages[i] = null;
                }
            }

            if (bgImages[bgType] == null) {
                bgImages[bgType] = Image.createImage("/g" + bgType + ".png");
            }
            Image bgImage = bgImages[bgType];

            if (blockImages[level] == null) {
                blockImages[level] = Image.createImage("/b" + level + ".png");
            }
            Image blockImage = blockImages[level];

            g.drawImage(bgImage, (screenWidth - bgImage.getWidth()) / 2, (screenHeight - bgImage.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);

            // bgTiles holds a 112 px wide back part at x 0 and a 96 px wide front part at x 112.
            // The level picture is drawn between them, 18 px in, so the front part overlays its
            // edges. borderLeft centres the 96 px part.
            int borderLeft = (screenWidth - 96) / 2;
            int borderTop = originY;
            int borderHeight = bgTiles.getHeight();
            drawClippedImage(g, bgTiles, borderLeft - 8, borderTop, 0, 0, 112, borderHeight);
            g.drawImage(blockImage, borderLeft + 18, borderTop + 18, Graphics.TOP | Graphics.LEFT);
            drawClippedImage(g, bgTiles, borderLeft, borderTop, 112, 0, 96, borderHeight);
        } catch (IOException e) {
        }
    }

    // 99 = changing block, +40 = rising block, otherwise a plain colour
    private static final byte randomBlock() {
        // roll is 0 to 19. A roll below the changing chance gives 99. Otherwise a colour is
        // chosen, and rolls at or above 20 minus the rising chance add 40. Level 5 (changing 3,
        // rising 5): rolls 0 to 2 give changing, 15 to 19 rising, 3 to 14 plain. Bonus blocks
        // never come from here.
        int roll = randomInt(20);
        if (roll < levelParams[level][5]) {
            return 99;
        }

        int type = blockTypes[level][randomInt(blockTypes[level].length)];
        if (roll >= 20 - levelParams[level][4]) {
            type += 40;
        }
        return (byte) type;
    }

    // finds the first position from which a push is possible; none means the game is lost
    private static final void findStartPos() {
        // Scans the bottom edge (y = 6) left to right, pushing in direction 3, then the right edge
        // (x = 6) top to bottom in direction 1. The first position canMove accepts is kept for the
        // push made when time runs out.
        startFound = false;
        altDir = 3;
        altY = 6;
        altX = 0;
        while (altX < 6) {
            if (canMove(altX, altY, altDir)) {
                startFound = true;
                break;
            }
            ++altX;
        }
        if (!startFound) {
            altDir = 1;
            altX = 6;
            altY = 0;
            while (altY < 6) {
                if (canMove(altX, altY, altDir)) {
                    startFound = true;
                    break;
                }
                ++altY;
            }
        }

        // If no push is possible anywhere, the game is lost.
        if (!startFound) {
            resultType = 2;
            setState(RESULT);
        } else {
            // Turn time in ticks: 72 in normal mode, 60, 48 or 36 in challenge mode by difficulty,
            // minus 6 for every 4 levels. Level 5 in normal mode: 72 - 6 = 66 ticks. Level 11 in
            // hard challenge: 36 - 12 = 24.
            frameCounter = 0;
            if (playMode == 0) {
                timer = 72;
            } else {
                timer = 60 - bonusLevel * 12;
            }
            timer -= level / 4 * 6;
        }
        showButtons("退出", "暂停");

    }

    private static final void handleGameInput() {

        switch (pressedKey) {
            // Left soft saves the game and leaves for the menus.
            case 1:
                saveGameState();
                setState(LEAVE_GAME);
                break;
            case 2:
                // Right soft pauses with the level tip. This dialog saves the timer and restores
                // it when closed.
                showDialog(levelTexts[level], PLAYER_TURN, true);
                break;
            case 3:
            case 7:
                // A push goes into the board: -x from the right edge, -y from the bottom edge.
                // Nothing happens if canMove refuses.
                if (cursorX == 6) {
                    moveDir = 1;
                } else {
                    moveDir = 3;
                }
                if (canMove(cursorX, cursorY, moveDir)) {
                    setState(PLACING);
                }
                break;
            case 4:
            case 8:
                // Down or star toggles the upper two layers.
                showGhost = !showGhost;
                break;
            case 5:
                // move the waiting piece around the board's two outer edges
                grid[cursorX][cursorY][0] = -1;
                // Left walks the path (6,0) → … → (6,5) → (5,6) → … → (0,6) and wraps to (6,0);
                // the corner (6,6) is never used. The piece is lifted out of grid before the move
                // and written back after it.
                if (cursorX == 6) {
                    ++cursorY;
                }
                if (cursorY == 6) {
                    if (cursorX == 0) {
                        cursorX = 6;
                        cursorY = 0;
                    } else {
                        --cursorX;
                    }
                }
                grid[cursorX][cursorY][0] = currentBlock;
                break;
            case 6:
                // Right walks the same path backwards: (0,6) → … → (5,6) → (6,5) → … → (6,0), then
                // wraps to (0,6).
                grid[cursorX][cursorY][0] = -1;
                if (cursorY == 6) {
                    ++cursorX;
                }
                if (cursorX == 6) {
                    if (cursorY == 0) {
                        cursorY = 6;
                        cursorX = 0;
                    } else {
                        --cursorY;
                    }
                }
                grid[cursorX][cursorY][0] = currentBlock;
                break;
        }

        needsRedraw = true;
    }

    private static final void tickTurn() {
        // The turn timer runs only in challenge mode or from level 4, the fifth level, on.
        if (playMode == 1 || level >= 4) {
            --timer;
            if (timer == 0) {
                // time is up: push from here, or from the first possible position
                if (cursorX == 6) {
                    moveDir = 1;
                } else {
                    moveDir = 3;
                }
                // If the current spot cannot push, the piece moves to the position findStartPos
                // recorded at the start of the turn.
                if (!canMove(cursorX, cursorY, moveDir)) {
                    grid[cursorX][cursorY][0] = -1;
                    cursorX = altX;
                    cursorY = altY;
                    moveDir = altDir;
                    grid[cursorX][cursorY][0] = currentBlock;
                }
                // stepBlocks runs at once, so the first step happens in this same tick.
                // resetAnim's frameCounter of -1 makes that call act immediately.
                setState(PLACING);
                stepBlocks();
                return;
            }
        }

        // Cycles 0 to 5 with a redraw at 3 and at 0, giving markers and the waiting piece a 600 ms
        // blink.
        ++frameCounter;
        if (frameCounter == 3 || frameCounter == 6) {
            needsRedraw = true;
            if (frameCounter == 6) {
                frameCounter = 0;
            }
        }
    }

    private static final void drawGame(Graphics g) {

        g.drawImage(offscreen, 0, 0, Graphics.TOP | Graphics.LEFT);

        // Layer is the outer loop, then x and y ascending, so higher layers and nearer cells are
        // painted over farther ones.
        for (int gz = 0; gz < 3; ++gz) {
            for (int gx = 0; gx <= 6; ++gx) {
                for (int gy = 0; gy <= 6; ++gy) {
                    // the waiting piece blinks when little time is left
                    if (grid[gx][gy][gz] != -1 && (showGhost || gz == 0)
                            && (timer > 18 || frameCounter >= 3 || gx < 6 && gy < 6)) {
                        // Isometric projection: each x step moves 8 px right and down, each y step
                        // 8 px left and down, and each layer 9 px up. Cell (2, 1, 1) lands at
                        // originX + 8, originY + 7. Once timer is 18 or less, the waiting piece (x
                        // or y = 6) is skipped during the first half of each blink cycle.
                        int smx = originX + (gx - gy) * 8;
                        int smy = originY + (gx + gy) * 8 - 8 - 9 * gz;
                        drawBlock(g, grid[gx][gy][gz], smx, smy, true);
                    }
                }
            }
        }

        drawHud(g);

    }

    // whether the piece at (fromX, fromY) can be pushed in direction dir
    private static final boolean canMove(int fromX, int fromY, int dir) {
        // Looks only one cell ahead. An obstacle there refuses the push. A rising piece needs the
        // target stack's top layer free so it can lift the stack. Any other piece needs the target
        // cell empty, or the cell beyond it empty so the hit block can be pushed. Pushes start
        // from x or y = 6, so the target is at 5 and the cell beyond at 4.
        boolean clear = true;
        int tx = fromX + directions[dir][0];
        int ty = fromY + directions[dir][1];
        if (grid[tx][ty][0] == 98) {
            return false;
        }

        if (currentBlock / 20 == 2) {
            // a rising block needs room on top of the target stack
            if (grid[tx][ty][2] != -1) {
                clear = false;
            }
        } else if (grid[tx][ty][0] != -1) {
            int nx = tx + directions[dir][0];
            int ny = ty + directions[dir][1];
            if (grid[nx][ny][0] != -1) {
                clear = false;
            }
        }

        return clear;
    }

    /**
     * Draws a grid value as a 16×23 sprite at (bx, by); showPluses lets the marker blink with
     * frameCounter.
     */
    private static final void drawBlock(Graphics g, byte id, int bx, int by,
                                        boolean showPluses) {
        if (id == 98) { // obstacle
            drawClippedImage(g, specialSheet, bx, by, 0, 0, 16, 23);
            return;
        }
        if (id == 99) { // changing block
            drawClippedImage(g, specialSheet, bx, by, 16, 0, 16, 23);
            return;
        }
        // Plain colour sprite, taken from column value % 20.
        drawClippedImage(g, blockSheet, bx, by, id % 20 * 16, 0, 16, 23);
        if (id / 20 > 0) {
            // bonus / rising marker, flashing when requested
            bx += 4;
            by += 3;
            // value / 20 picks the 8×8 marker at x 32 (bonus) or x 40 (rising), placed 4 px right
            // and 3 px down. Row 8 is the alternate frame, shown while frameCounter is 3 to 5.
            int srcX = 32 + 8 * (id / 20 - 1);
            int clipY = 0;
            if (showPluses && frameCounter >= 3) {
                clipY = 8;
            }
            drawClippedImage(g, specialSheet, bx, by, srcX, clipY, 8, 8);
        }
    }

    // score, target and the next piece
    private static final void drawHud(Graphics g) {
        // The score is right-aligned at x 42 and the target 7 px from the right edge, both 7 px
        // from the top. The next piece sits 7 px above the bottom-left corner.
        drawDigits(g, gemImage, score, 42, 7);
        drawDigits(g, gemImage, targetCount, screenWidth - 7, 7);
        g.drawImage(glowImage, screenWidth - 45, 5, Graphics.TOP | Graphics.LEFT);
        drawBlock(g, nextBlock, 5, screenHeight - 23 - 7, false);
    }

    // inserts the final score into the high-score table of the mode played
    private static final void recordScore() {
        // Normal mode uses table 0; challenge mode uses 1 to 3 by difficulty.
        if (playMode == 0) {
            modeIndex = 0;
        } else {
            modeIndex = bonusLevel + 1;
        }
        int[] list = highScores[modeIndex];
        // Insertion from the bottom: the last entry is replaced if beaten, then the score swaps
        // upward while it beats the entry above. Example: {50, 40, 30, 20, 10} with 35 becomes
        // {50, 40, 35, 30, 20} at rank 2. A score equal to the last entry is not recorded.
        newScoreRank = 4;
        if (score > list[newScoreRank]) {
            list[newScoreRank] = score;
            while (newScoreRank > 0 && score > list[newScoreRank - 1]) {
                list[newScoreRank] = list[newScoreRank - 1];
                list[newScoreRank - 1] = score;
                newScoreRank--;
            }
        } else {
            newScoreRank = -1;
        }

        // A finished game clears the saved-game flag; LEAVE_GAME writes it with the options.
        if (saveBuffer[2] == 1) {
            saveBuffer[2] = 0;
        }

        // afterLoad then shows this table if the score ranked.
        setState(LEAVE_GAME);
    }

    private static final void resetAnim() {
        // frameCounter starts at -1, so the first stepBlocks call advances it to 0 and acts at
        // once.
        changed = false;
        hasMatch = false;
        removedCount = 0;
        bonusCount = 0;
        comboCount = 0;
        frameCounter = -1;
    }

    // one animation step: push, gravity, then matching until the board settles
    private static final void stepBlocks() {
        // Cleared every tick, so a half-step offset shows only on the frame right after the move.
        for (int gx = 0; gx < 6; ++gx) {
            for (int gy = 0; gy < 6; ++gy) {
                for (int gz = 0; gz < 3; ++gz) {
                    moveState[gx][gy][gz] = -1;
                }
            }
        }

        // Frame pacing: normally there is one board step every 2 ticks, and the tick in between
        // draws blocks in place. After a match, ticks 1 to 3 play the collapse; on tick 4 the
        // marked blocks are removed and the counter returns to 0, so the next step runs in that
        // same tick.
        ++frameCounter;
        if (hasMatch) {
            if (frameCounter >= 4) {
                frameCounter = 0;
                for (int gx = 0; gx < 6; ++gx) {
                    for (int gy = 0; gy < 6; ++gy) {
                        for (int gz = 0; gz < 3; ++gz) {
                            if (matchMask[gx][gy][gz]) {
                                grid[gx][gy][gz] = -1;
                            }
                        }
                    }
                }
            }
        } else if (frameCounter >= 2) {
            frameCounter = 0;
        }

        // A step continues the push, drops blocks one layer, and looks for matches only when
        // nothing moved.
        if (frameCounter == 0) {
            changed = false;
            hasMatch = false;
            if (moveDir != -1) {
                moveBlock();
            }
            applyGravity();

            if (!changed) {
                markMatches();
                if (!hasMatch) {
                    // board settled: bring in the next piece and score the turn
                    currentBlock = nextBlock;
                    // The board has settled. The next piece appears at the cursor, which moveBlock
                    // returned to the edge spot the push started from.
                    grid[cursorX][cursorY][0] = currentBlock;
                    nextBlock = randomBlock();
                    // Scoring happens once per turn, after all chain reactions.
                    int add = computeScore();
                    targetCount -= removedCount;
                    score += add;
                    // best single-turn scores
                    int[] list = highScores[4];
                    // Same insertion as in recordScore, into the best single-turn table (index 4).
                    int i = 4;
                    if (add > list[4]) {
                        list[4] = add;
                        for (; i > 0 && add > list[i - 1]; i--) {
                            list[i] = list[i - 1];
                            list[i - 1] = add;
                        }
                    }

                    // Clearing the target wins the level (resultType 1 on the last level).
                    // Otherwise a turn worth 100 or more shows the big-score screen, which returns
                    // to play. Otherwise a scoring turn plays its sound and the next turn starts.
                    if (targetCount <= 0) {
                        targetCount = 0;

                        if (level == 11) {
                            resultType = 1;
                        } else {
                            resultType = 0;
                        }

                        setState(RESULT);
                        return;
                    }
                    if (add >= 100) {
                        resultType = 3;
                        lastScore = add;
                        setState(RESULT);
                        return;
                    }
                    if (add > 0 && saveBuffer[0] == 1) {
                        playSound(soundScore);
                    }
                    setState(PLAYER_TURN);
                    return;
                }

                // Counts the blocks marked this round before they are removed. Bonus blocks are
                // those whose value / 20 is 1.
                for (int gx = 0; gx < 6; ++gx) {
                    for (int gy = 0; gy < 6; ++gy) {
                        for (int gz = 0; gz < 3; ++gz) {
                            if (matchMask[gx][gy][gz]) {
                                ++removedCount;
                                if (grid[gx][gy][gz] / 20 == 1) {
                                    ++bonusCount;
                                }
                            }
                        }
                    }
                }
                // One more match round in this turn's chain.
                ++comboCount;
            }
        }

        needsRedraw = true;
    }

    private static final void drawBlocksMoving(Graphics g) {

        g.drawImage(offscreen, 0, 0, Graphics.TOP | Graphics.LEFT);
        // Unlike drawGame, only cells inside the board are drawn, so no waiting piece shows while
        // the board moves.
        for (int gz = 0; gz < 3; ++gz) {
            for (int gx = 0; gx < 6; ++gx) {
                for (int gy = 0; gy < 6; ++gy) {
                    if (grid[gx][gy][gz] == -1) {
                        continue;
                    }
                    int smx = originX + (gx - gy) * 8;
                    int smy = originY + (gx + gy) * 8 - 8 - 9 * gz;
                    // half-step offset for blocks moving this step
                    int snap = moveState[gx][gy][gz];
                    // Offsets draw a block halfway back toward where it came from. Directions 1
                    // (-x) and 3 (-y) undo half a cell step, a lifted block (4) is drawn 4 px
                    // lower, and a dropped block (5) 4 px higher.
                    if (snap == 1) {
                        smx += 4;
                        smy += 4;
                    } else if (snap == 3) {
                        smx -= 4;
                        smy += 4;
                    } else if (snap == 4) {
                        smy += 4;
                    } else if (snap == 5) {
                        smy -= 4;
                    }
                    if (matchMask[gx][gy][gz] && frameCounter >= 2) {
                        // collapsing frames of a removed block
                        int srcX = grid[gx][gy][gz] % 20 * 16;
                        // Collapse: frame 2 uses the 21 px high sprite from row 23, moved down 1
                        // px; frame 3 uses the 12 px high one from row 44, moved down 5 px. Frame
                        // 1 still shows the whole block.
                        if (frameCounter == 2) {
                            smy += 1;
                            drawClippedImage(g, blockSheet, smx, smy, srcX, 23, 16, 21);
                        } else {
                            smy += 5;
                            drawClippedImage(g, blockSheet, smx, smy, srcX, 44, 16, 12);
                        }
                    } else {
                        drawBlock(g, grid[gx][gy][gz], smx, smy, false);
                    }
                }
            }
        }

        drawHud(g);
    }

    // moves the pushed piece one cell and applies the special block rules on collision
    private static final void moveBlock() {
        // Stays true unless the piece moves into an empty cell; every other outcome ends the push
        // after this step.
        boolean pushOver = true;
        int targetX = cursorX + directions[moveDir][0];
        int targetY = cursorY + directions[moveDir][1];
        // Pushes only decrease x or y, so a negative coordinate means the piece has reached the
        // far edge.
        if (targetX >= 0 && targetY >= 0) {
            // If the target is empty, the piece advances one cell and the cursor follows it.
            if (grid[targetX][targetY][0] == -1) {
                grid[targetX][targetY][0] = currentBlock;
                grid[cursorX][cursorY][0] = -1;
                cursorX = targetX;
                cursorY = targetY;
                moveState[targetX][targetY][0] = moveDir;
                changed = true;
                pushOver = false;
            } else if (grid[targetX][targetY][0] == 98) {
                // hit an obstacle
                if (currentBlock / 20 == 2) {
                    // Against an obstacle a rising piece loses its lift (value % 20) and a
                    // changing piece becomes an obstacle; a plain piece just stops.
                    grid[cursorX][cursorY][0] = (byte) (currentBlock % 20);
                } else if (currentBlock == 99) {
                    grid[cursorX][cursorY][0] = 98;
                }
            } else if (currentBlock / 20 == 2) {
                // rising block lifts the stack it hits
                currentBlock %= 20;
                // A rising piece loses its lift on contact. If the target's top layer is free, the
                // stack shifts up one layer and the piece slides in underneath; otherwise the
                // piece stays where it is.
                grid[cursorX][cursorY][0] = currentBlock;
                if (grid[targetX][targetY][2] == -1) {
                    grid[targetX][targetY][2] = grid[targetX][targetY][1];
                    grid[targetX][targetY][1] = grid[targetX][targetY][0];
                    grid[targetX][targetY][0] = currentBlock;
                    grid[cursorX][cursorY][0] = -1;
                    moveState[targetX][targetY][2] = 4;
                    moveState[targetX][targetY][1] = 4;
                    moveState[targetX][targetY][0] = moveDir;
                    changed = true;
                }
            } else {
                if (currentBlock == 99) {
                    // changing block takes the colour of the block it hits
                    currentBlock = (byte) (grid[targetX][targetY][0] % 20);
                    // A changing piece takes the hit block's colour, then pushes like a plain
                    // piece.
                    grid[cursorX][cursorY][0] = currentBlock;
                }
                // push the hit block one cell further
                int nextX = targetX + directions[moveDir][0];
                // The hit block moves on only if the next cell is inside the board and empty; the
                // piece then takes its place.
                int nextY = targetY + directions[moveDir][1];
                if (nextX >= 0 && nextY >= 0 && grid[nextX][nextY][0] == -1) {
                    grid[nextX][nextY][0] = grid[targetX][targetY][0];
                    grid[targetX][targetY][0] = currentBlock;
                    grid[cursorX][cursorY][0] = -1;
                    moveState[nextX][nextY][0] = moveDir;
                    moveState[targetX][targetY][0] = moveDir;
                    changed = true;
                }
            }
        } else if (currentBlock == 99) {
            // hit the board edge
            grid[cursorX][cursorY][0] = 98;
        } else if (currentBlock / 20 == 2) {
            grid[cursorX][cursorY][0] = (byte) (currentBlock % 20);
        }

        if (pushOver) {
            // the push is over: the next piece starts outside the board again
            if (moveDir == 1) {
                // The cursor goes back to the edge it was pushed from, keeping its row or column.
                // moveDir -1 stops further moveBlock calls.
                cursorX = 6;
            } else {
                cursorY = 6;
            }
            moveDir = -1;
        }
    }

    // drops every block one layer onto an empty cell below it
    private static final void applyGravity() {
        // Layer 1 is handled before layer 2, so a block on layer 2 can fall into the space just
        // left by the block below. A column of empty, A, B becomes A, B, empty in one call. Blocks
        // drop one layer per call, which gives the animation its steps.
        for (int gz = 1; gz < 3; ++gz) {
            for (int gx = 0; gx < 6; ++gx) {
                for (int gy = 0; gy < 6; ++gy) {
                    if (grid[gx][gy][gz] != -1 && grid[gx][gy][gz - 1] == -1) {
                        grid[gx][gy][gz - 1] = grid[gx][gy][gz];
                        grid[gx][gy][gz] = -1;
                        moveState[gx][gy][gz - 1] = 5;
                        changed = true;
                    }
                }
            }
        }
    }

    // marks every block with at least two same-coloured neighbours, plus those neighbours
    private static final void markMatches() {
        // Clears the previous marks before searching.
        for (int gx = 0; gx < 6; ++gx) {
            for (int gy = 0; gy < 6; ++gy) {
                for (int gz = 0; gz < 3; ++gz) {
                    matchMask[gx][gy][gz] = false;
                }
            }
        }
        for (int gx = 0; gx < 6; ++gx) {
            for (int gy = 0; gy < 6; ++gy) {
                for (int gz = 0; gz < 3; ++gz) {
                    // For each coloured block, the first same-coloured neighbour is remembered.
                    // When a second is found, the block and both neighbours are marked, and each
                    // further neighbour is marked too. Any line or bend of three same-coloured
                    // blocks has a middle block with two such neighbours, so every group of three
                    // or more is found. Colours are compared by value % 20, so bonus and rising
                    // blocks match plain ones.
                    if (grid[gx][gy][gz] != -1 && grid[gx][gy][gz] != 98) {
                        int type = grid[gx][gy][gz] % 20;
                        int bx = -1;
                        int by = -1;
                        int bz = -1;
                        for (int d = 0; d < directions.length; ++d) {
                            int nx = gx + directions[d][0];
                            int ny = gy + directions[d][1];
                            int nz = gz + directions[d][2];
                            if (nx >= 0 && nx < 6 && ny >= 0 && ny < 6 && nz >= 0 && nz < 3
                                    && grid[nx][ny][nz] != -1 && grid[nx][ny][nz] % 20 == type) {
                                if (bx == -1) {
                                    bx = nx;
                                    by = ny;
                                    bz = nz;
                                } else {
                                    matchMask[gx][gy][gz] = true;
                                    matchMask[bx][by][bz] = true;
                                    matchMask[nx][ny][nz] = true;
                                    hasMatch = true;
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    private static final int computeScore() {
        // A turn that removed nothing scores 0.
        if (removedCount == 0) {
            return 0;
        }
        // Example: 5 blocks in one round including one bonus block gives k = 3, so 10 × 6 = 60,
        // with no chain extra, doubled to 120. Removing 3 + 3 blocks over two rounds gives k = 4,
        // so 100, plus 20 for the second round, 120.
        int added;
        // clearing N blocks gives 10 * (1 + 2 + ... + (N-2))
        int k = removedCount - 2;
        added = k * (k + 1) / 2 * 10;
        // each chain step after the first adds 20
        added += (comboCount - 1) * 20;
        // every removed bonus block doubles the score
        for (int i = 0; i < bonusCount; ++i) {
            added *= 2;
        }
        return added;
    }

    // ── result screen ──
    private static final void startResult() throws IOException {
        // Starts at -1 so the first tickResult makes it 0; the screen lasts 18 ticks.
        frameCounter = -1;

        if (resultType != 3) {
            // Result images r0 to r2 match resultType; the big-score screen draws digits instead.
            resultImage = Image.createImage("/r" + resultType + ".png");
        }
        // The win sound plays for a cleared level or game and the lose sound for a lost game; a
        // big score plays none.
        if (saveBuffer[0] == 1) {
            switch (resultType) {
                case 0:
                case 1:
                    playSound(soundWin);
                    return;
                case 2:
                    playSound(soundLose);
                    break;
            }
        }

    }

    private static final void tickResult() {
        ++frameCounter;
        // After 18 ticks a big score returns to play (findStartPos sets a new turn timer), a loss
        // records the score, and a cleared level advances.
        if (frameCounter == 18) {
            if (resultType == 3) {
                setState(PLAYER_TURN);
            } else if (resultType == 2) {
                recordScore();
            } else {
                ++level;
                // Only normal mode unlocks levels. saveBuffer[1] keeps the highest level reached
                // and is written at once.
                if (playMode == 0 && level > saveBuffer[1]) {
                    saveBuffer[1] = (byte) level;
                    saveOptions();
                }
                // Level 12 means the last level is done; the run ends and its score is recorded.
                if (level == 12) {
                    recordScore();
                } else {
                    // The same grid is refilled for the next level, and the score carries over.
                    fillBoard();
                    drawBoardBackground();
                    if (playMode == 0) {
                        showDialog(levelTexts[level], PLAYER_TURN, false);
                    } else {
                        setState(PLAYER_TURN);
                    }
                }
            }
        }
        needsRedraw = true;
    }

    private static final void drawResult(Graphics g) {

        g.drawImage(offscreen, 0, 0, Graphics.TOP | Graphics.LEFT);

        // Draws the whole board, including the waiting piece, without marker blinking.
        for (int gz = 0; gz < 3; ++gz) {
            for (int gx = 0; gx <= 6; ++gx) {
                for (int gy = 0; gy <= 6; ++gy) {
                    if (grid[gx][gy][gz] != -1) {
                        int smx = originX + (gx - gy) * 8;
                        int smy = originY + (gx + gy) * 8 - 8 - 9 * gz;
                        drawBlock(g, grid[gx][gy][gz], smx, smy, false);
                    }
                }
            }
        }

        drawHud(g);

        // blinks for the first 12 frames, then stays
        if (frameCounter >= 12 || frameCounter % 6 < 3) {
            // The image is visible while frameCounter % 6 < 3 until frame 12, then stays on.
            if (resultType != 3) {
                int rx = (screenWidth - resultImage.getWidth()) / 2;
                int ry = (screenHeight - resultImage.getHeight()) / 2;
                g.drawImage(resultImage, rx, ry, Graphics.TOP | Graphics.LEFT);
                return;
            }
            // digitStep is the width of one glyph in the 10-digit strip. The score is
            // right-aligned two digits right of centre, or half a digit less below 1000, so three-
            // and four-digit scores are both centred. With 10 px digits, 120 spans from centre -
            // 15 to centre + 15.
            int digitStep = numberImage.getWidth() / 10;
            int digitHeight = numberImage.getHeight();
            int rx = screenWidth / 2 + digitStep * 2;
            if (lastScore < 1000) {
                rx -= digitStep / 2;
            }
            int ry = screenHeight / 2;
            // A single match round shows only the score, centred vertically. A chain shows the
            // score above centre and the chain count below it.
            if (comboCount == 1) {
                drawDigits(g, numberImage, lastScore, rx, ry - digitHeight / 2);
                return;
            }
            drawDigits(g, numberImage, lastScore, rx, ry - (digitHeight + 1));
            // chain count below the score
            int bx = (screenWidth + digitStep + 2 - bannerImage.getWidth()) / 2;
            // The banner, one digit and a 2 px gap are centred together, and the count is
            // right-aligned 2 px left of the banner. Example: width 176, 10 px digits, 50 px
            // banner: the banner starts at 69 and the count digit spans 57 to 67.
            int by = screenHeight / 2 + 1;
            g.drawImage(bannerImage, bx, by, Graphics.TOP | Graphics.LEFT);
            bx -= 2;
            int digitY = by + (bannerImage.getHeight() - digitHeight) / 2;
            drawDigits(g, numberImage, comboCount, bx, digitY);
        }
    }

    // ── dialog box ──
    private static final void startDialog() throws IOException {

        // The box is half the screen plus 30 px each way, centred, with the text inset 15 px. On
        // 176×208 that is 118×134 at (29, 37).
        dialogW = screenWidth / 2 + 30;
        dialogH = screenHeight / 2 + 30;
        dialogBoxX = (screenWidth - dialogW) / 2;
        dialogBoxY = (screenHeight - dialogH) / 2;
        initTextBox(dialogText, dialogBoxX + 15, dialogBoxY + 15, dialogW - 30, dialogH - 30, 0xffffff);

        frameCounter = 0;

        if (dialogTile == null) {
            dialogTile = Image.createImage("/d1.png");
        }
        // Only the right button is shown; right soft or fire closes the dialog.
        showButtons(null, "继续");
    }

    private static final void handleDialogInput() {
        if (pressedKey == 3) {
            // Scrolling restarts frameCounter, so an auto-closing dialog stays up while it is
            // being read.
            frameCounter = 0;
            scrollViewport(0, rowHeight);
        }
        if (pressedKey == 4) {
            frameCounter = 0;
            scrollViewport(0, -rowHeight);
        }
        if (pressedKey == 2 || pressedKey == 7) {
            // setState(PLAYER_TURN) runs findStartPos, which sets a fresh timer. Restoring
            // savedTimer afterwards makes a paused turn continue its countdown.
            setState(dialogNextState);
            if (dialogWaits) {
                timer = savedTimer; // restore the turn's countdown
            }
        }

    }

    // dialogs that do not wait for a key close by themselves after 20 ticks
    private static final void tickDialog() {
        if (!dialogWaits) {
            ++frameCounter;
            if (frameCounter == 20) {
                setState(dialogNextState);
            }
        }
        needsRedraw = true;
    }

    private static final void drawDialog(Graphics g) {

        g.drawImage(offscreen, 0, 0, Graphics.TOP | Graphics.LEFT);

        g.setColor(0xaa7700);
        // Brown fill first. dialogTile is a 90×90 sheet of 30 px pieces: corners at x and y of 0
        // or 60, edges in the middle column and row.
        g.fillRect(dialogBoxX, dialogBoxY, dialogW, dialogH);
        int ax = dialogBoxX;
        int bx = dialogBoxX + dialogW - 30;
        int ay = dialogBoxY;
        int by = dialogBoxY + dialogH - 30;

        // 30 px border tiles
        for (int i = 1; i < dialogW / 30; ++i) {
            // Edge tiles run from 30 px in to the last whole 30 px step, and the corners drawn
            // afterwards cover any overlap. With width 118, top tiles go at 30 and 60 and the
            // right corner at 88.
            drawClippedImage(g, dialogTile, ax + i * 30, ay, 30, 0, 30, 30);
            drawClippedImage(g, dialogTile, ax + i * 30, by, 30, 60, 30, 30);
        }
        for (int j = 1; j < dialogH / 30; ++j) {
            drawClippedImage(g, dialogTile, ax, ay + j * 30, 0, 30, 30, 30);
            drawClippedImage(g, dialogTile, bx, ay + j * 30, 60, 30, 30, 30);
        }

        drawClippedImage(g, dialogTile, ax, ay, 0, 0, 30, 30);
        drawClippedImage(g, dialogTile, bx, ay, 60, 0, 30, 30);
        drawClippedImage(g, dialogTile, ax, by, 0, 60, 30, 30);
        drawClippedImage(g, dialogTile, bx, by, 60, 60, 30, 30);

        drawTextBox(g);

    }

    private static final void showDialog(String text, int nextState, boolean pauseTimer) {
        // pauseTimer true makes a pause dialog, which saves the turn timer and waits for a key;
        // false gives a notice that closes after 20 ticks.
        dialogText = text;
        dialogNextState = nextState;
        dialogWaits = pauseTimer;
        if (dialogWaits) {
            savedTimer = timer;
        }
        setState(SHOWING_DIALOG);
    }

    // ── persistence: record 1 = options, 2 = saved game, 3 = high scores ──
    public static final byte[][] buildDefaultData() {
        // Defaults: sound on, no level cleared, no saved game, a zeroed 120-byte game record and
        // five zeroed score tables. This also replaces saveBuffer and highScores, so falling back
        // to defaults resets the options and scores held in memory.
        byte[][] records = new byte[3][];
        saveBuffer = new byte[3];
        saveBuffer[0] = 1;
        saveBuffer[1] = 0;
        saveBuffer[2] = 0;
        records[0] = saveBuffer;
        byte[] gameData = new byte[120];
        for (int i = 0; i < 120; ++i) {
            gameData[i] = 0;
        }
        records[1] = gameData;
        highScores = new int[5][5];
        for (int i = 0; i < 4; ++i) {
            highScores[i][0] = 0;
            highScores[i][1] = 0;
            highScores[i][2] = 0;
            highScores[i][3] = 0;
            highScores[i][4] = 0;
        }
        highScores[4][0] = 0;
        highScores[4][1] = 0;
        highScores[4][2] = 0;
        highScores[4][3] = 0;
        highScores[4][4] = 0;
        // 25 scores at 4 bytes each, written in the order loadScores reads them.
        byte[] scores = new byte[100];
        int pos = 0;
        for (int i = 0; i < 5; ++i) {
            for (int j = 0; j < 5; ++j) {
                writeInt(highScores[i][j], scores, pos);
                pos += 4;
            }
        }
        records[2] = scores;
        return records;
    }

    private static final void loadSaveData() {
        // Record 1 goes straight into saveBuffer, and later saveOptions calls write that same
        // array back.
        byte[][] recs = new byte[1][];
        readRecords(recs, 0);
        saveBuffer = recs[0];
    }

    private static final void saveOptions() {
        byte[][] recs = new byte[1][];
        recs[0] = saveBuffer;
        writeRecords(recs, 0);
    }

    private static final void loadGameState() {
        byte[][] recs = new byte[1][];
        readRecords(recs, 1);
        // Game record layout: bytes 0 to 7 hold playMode, targetCount, level, bonusLevel,
        // currentBlock, cursorX, cursorY and nextBlock; 8 to 11 the score; 12 to 119 the 6×6×3
        // board cells, ordered by x, then y, then layer. targetCount fits in a byte because
        // targets are at most 90.
        playMode = recs[0][0];
        targetCount = recs[0][1];
        level = recs[0][2];
        bonusLevel = recs[0][3];
        currentBlock = recs[0][4];
        cursorX = recs[0][5];
        cursorY = recs[0][6];
        nextBlock = recs[0][7];
        score = readInt(recs[0], 8);
        grid = new byte[7][7][3];
        int pos = 12;

        for (int gx = 0; gx <= 6; ++gx) {
            for (int gy = 0; gy <= 6; ++gy) {
                for (int gz = 0; gz < 3; ++gz) {
                    // The outside row and column are not stored. They are cleared here, and the
                    // waiting piece is put back at the cursor afterwards.
                    if (gx < 6 && gy < 6) {
                        grid[gx][gy][gz] = recs[0][pos];
                        ++pos;
                    } else {
                        grid[gx][gy][gz] = -1;
                    }
                }
            }
        }

        grid[cursorX][cursorY][0] = currentBlock;
    }

    private static final void saveGameState() {
        // Writes the layout that loadGameState reads. The waiting piece is kept through
        // currentBlock and the cursor, not through the outside cells.
        byte[][] recs = new byte[1][120];
        recs[0][0] = (byte) playMode;
        recs[0][1] = (byte) targetCount;
        recs[0][2] = (byte) level;
        recs[0][3] = (byte) bonusLevel;
        recs[0][4] = currentBlock;
        recs[0][5] = (byte) cursorX;
        recs[0][6] = (byte) cursorY;
        recs[0][7] = nextBlock;
        writeInt(score, recs[0], 8);
        int pos = 12;

        for (int gx = 0; gx < 6; ++gx) {
            for (int gy = 0; gy < 6; ++gy) {
                for (int gz = 0; gz < 3; ++gz) {
                    recs[0][pos] = grid[gx][gy][gz];
                    ++pos;
                }
            }
        }

        writeRecords(recs, 1);
        // Sets the flag in memory only; it reaches the store with the next saveOptions, which runs
        // when leaving the game.
        saveBuffer[2] = 1;
    }

    // high scores: 5 tables of 5 ints, 4 bytes each
    private static final void loadScores() {
        // Reads record 3 in the order buildDefaultData and saveScores write it: table by table,
        // rank by rank.
        byte[][] recs = new byte[1][];
        readRecords(recs, 2);
        highScores = new int[5][5];
        int pos = 0;
        for (int i = 0; i < 5; ++i) {
            for (int j = 0; j < 5; ++j) {
                highScores[i][j] = readInt(recs[0], pos);
                pos += 4;
            }
        }
    }

    private static final void saveScores() {
        byte[][] recs = new byte[1][100];
        int pos = 0;
        for (int i = 0; i < 5; ++i) {
            for (int j = 0; j < 5; ++j) {
                writeInt(highScores[i][j], recs[0], pos);
                pos += 4;
            }
        }
        writeRecords(recs, 2);
    }

    // ── scrollable viewports ──
    // Builds a viewport { x, y, w, h, scrollX, scrollY, contentW, contentH }
    // and makes it the active one.
    public static final int[] createViewport(int x, int y, int w, int h,
                                       int contentW, int contentH) {
        // A new viewport starts unscrolled.
        final int[] vp = new int[8];
        vp[0] = x;
        vp[1] = y;
        vp[2] = w;
        vp[3] = h;
        vp[4] = 0;
        vp[5] = 0;
        vp[6] = contentW;
        vp[7] = contentH;
        setViewport(vp);
        return vp;
    }

    public static final void setViewport(int[] vp) {
        viewport = vp;
        // viewX and viewY are where content point (0, 0) lands on screen.
        viewX   = vp[0] + vp[4];
        viewY   = vp[1] + vp[5];
    }

    // sets the scroll offset, clamped to [size - contentSize, 0]
    public static final void setViewportOffset(int scrollX, int scrollY) {
        // Clamping example: with h 100 and content 160, the y offset stays between -60 and 0. When
        // the content is shorter than the view, the lower bound is positive, so the first clamp
        // raises the offset to it and the second sets it to 0; short content never scrolls.
        viewport[4] = scrollX;
        viewport[5] = scrollY;
        int minScrollX = viewport[2] - viewport[6];
        if (viewport[4] < minScrollX) viewport[4] = minScrollX;
        if (viewport[4] > 0)          viewport[4] = 0;
        int minScrollY = viewport[3] - viewport[7];
        if (viewport[5] < minScrollY) viewport[5] = minScrollY;
        if (viewport[5] > 0)          viewport[5] = 0;

        viewX = viewport[0] + viewport[4];
        viewY = viewport[1] + viewport[5];
    }

    public static final void scrollViewport(int dx, int dy) {
        // A positive dy moves the content down, showing earlier lines.
        setViewportOffset(viewport[4] + dx, viewport[5] + dy);
    }

    // centres the viewport on a content-space point
    public static final void centerViewport(int cx, int cy) {
        // The offset puts content point (cx, cy) at the viewport's centre before clamping. An item
        // centred at 70 in a 40 px view gives 20 - 70 = -50.
        setViewportOffset(
            viewport[2] / 2 - cx,
            viewport[3] / 2 - cy
        );
    }

    public static final void applyClip(Graphics g) {
        // Sets the clip to the viewport rectangle and leaves it there.
        g.setClip(viewport[0], viewport[1], viewport[2], viewport[3]);
    }

    // lays out the menu list (vertically centred if shorter than the area) and selects the first enabled item
    public static final void initScroll(int x, int y, int w, int h) {
        // Only enabled items add height, so totalH is the list's real length.
        int n = itemEnabled.length;
        int totalH  = 0;
        itemOffsets = new int[n];
        for (int i = 0; i < n; ++i) {
            itemOffsets[i] = totalH;
            if (itemEnabled[i]) totalH += itemHeight[i];
        }

        // A short list shrinks the box and centres it in the area. Example: six 14 px items with
        // one disabled give 70 px; in a 100 px area the box moves down 15 and becomes 70 high.
        if (totalH < h) {
            y += (h - totalH) / 2;
            h = totalH;
        }

        scrollBox = createViewport(x, y, w, h, w, totalH);
        // Starting at -1 lets scrollNext pick the first enabled item.
        selectedItem = -1;
        scrollNext();
    }

    public static final void scrollNext() {
        // Wraps to the first item after the last and skips disabled ones; the loop stops only on
        // an enabled item, so at least one must exist.
        do {
            ++selectedItem;
            if (selectedItem > itemEnabled.length - 1) {
                selectedItem = 0;
            }
        } while (!itemEnabled[selectedItem]);

        // The menu viewport is made active again, since the text or score viewports may have
        // replaced it.
        setViewport(scrollBox);
        centerViewport(0, itemOffsets[selectedItem]
                          + itemHeight[selectedItem] / 2);
    }

    public static final void scrollPrev() {
        do {
            --selectedItem;
            if (selectedItem < 0) {
                selectedItem = itemEnabled.length - 1;
            }
        } while (!itemEnabled[selectedItem]);

        setViewport(scrollBox);
        centerViewport(0, itemOffsets[selectedItem]
                          + itemHeight[selectedItem] / 2);
    }

    public static final void drawScrollList(Graphics g) {
        // Saves the caller's clip and restores it after drawing the clipped list.
        int clipX = g.getClipX(), clipY = g.getClipY(),
            clipW = g.getClipWidth(), clipH = g.getClipHeight();

        setViewport(scrollBox);
        applyClip(g);

        for (int i = 0; i < itemEnabled.length; ++i) {
            if (itemEnabled[i]) {
                // Each row is placed at its item's offset from the scrolled origin; drawMenuItem
                // centres it horizontally.
                drawMenuItem(g, itemOffsets[i] + viewY, i,
                                selectedItem == i);
            }
        }

        g.setClip(clipX, clipY, clipW, clipH);
    }

    // wraps the text and creates a viewport large enough for all lines
    public static final void initTextBox(String text, int x, int y, int w, int h, int color) {
        // The line pitch is fontHeight + 1, so the content height is that times the number of
        // lines.
        textLines = wrapText(text, w);
        textColor   = color;
        textBox = createViewport(x, y, w, h, w, (fontHeight + 1) * textLines.length);
    }

    public static final void drawTextBox(Graphics g) {
        int clipX = g.getClipX(), clipY = g.getClipY(),
            clipW = g.getClipWidth(), clipH = g.getClipHeight();

        setViewport(textBox);
        applyClip(g);
        g.setColor(textColor);

        for (int i = 0; i < textLines.length; ++i) {
            // Empty lines, made by '//' in the text, only take up space.
            if (textLines[i] != null && !textLines[i].equals("")) {
                g.drawString(textLines[i], viewX, (fontHeight + 1) * i + viewY,
                             Graphics.TOP | Graphics.LEFT);
            }
        }

        g.setClip(clipX, clipY, clipW, clipH);
    }

    // splits text into lines that fit viewWidth; '/' forces a line break
    public static final String[] wrapText(String src, int viewWidth) {
        Vector result = new Vector();
        int beginIdx = 0;

        // Each pass starts where the last line ended. Leading spaces are skipped, along with a '/'
        // right after one. The line runs to findLineEnd, and a '/' that ends the line is consumed.
        // Example: "A//B" gives "A", "" and "B"; the second '/' produces the empty middle line.
        for (int endIdx = 0; endIdx < src.length(); beginIdx = endIdx) {
            int firstChar = beginIdx;
            while (src.charAt(firstChar) == ' ') {
                ++firstChar;
                if (src.charAt(firstChar) == '/') {
                    ++firstChar;
                }
            }

            endIdx = findLineEnd(src, firstChar, viewWidth);
            result.addElement(src.substring(firstChar, endIdx));

            if (endIdx < src.length() && src.charAt(endIdx) == '/') {
                ++endIdx;
            }
        }

        String[] lineTxt = new String[result.size()];
        for (int n = 0; n < lineTxt.length; ++n) {
            lineTxt[n] = (String) result.elementAt(n);
        }
        return lineTxt;
    }

    private static final int findLineEnd(String src, int firstChar, int viewWidth) {
        // The first guess is how many CJK ideographs fit, measured by one ideograph's width, plus
        // one. The loop widens the line while it is still narrower than viewWidth, then the end
        // steps back one character. Example: viewWidth 144 with 12 px glyphs guesses 13; 13 glyphs
        // measure 156, so the loop does not run and the line holds 12 glyphs (144 px).
        int endIdx = firstChar;
        int nlPos  = src.indexOf('/', firstChar);

        endIdx += viewWidth / font.stringWidth("\u4e2d") + 1;
        while (endIdx <= src.length() && font.substringWidth(src, firstChar, endIdx - firstChar) < viewWidth) {
            ++endIdx;
        }
        --endIdx;

        // A '/' before that end cuts the line there; otherwise the end is clamped to the string
        // length.
        if (nlPos != -1 && nlPos < endIdx) {
            endIdx = nlPos;
        } else if (src.length() < endIdx) {
            endIdx = src.length();
        }
        return endIdx;
    }

    // ── record store access; a missing store is created from the defaults ──
    public static final void readRecords(byte[][] bufs, int recIndex) {
        RecordStore store = null;
        try {
            // Record IDs start at 1: index 0 (options) is record 1, the game record is 2 and the
            // scores are 3.
            store = RecordStore.openRecordStore("x", false);
            for (int i = 0; i < bufs.length; ++i) {
                bufs[i] = store.getRecord(recIndex + 1 + i);
            }
        } catch (RecordStoreNotFoundException e) {
            // Without a store, defaults are returned for the requested records and a new store is
            // created holding all three.
            byte[][] initial = buildDefaultData();
            for (int i = 0; i < bufs.length; ++i) {
                bufs[i] = initial[recIndex + i];
            }
            appendRecords(initial);
        } catch (RecordStoreException e) {
        } finally {
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (Exception e) {
            }
        }
    }

    public static final void writeRecords(byte[][] bufs, int recIndex) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("x", false);
            for (int i = 0; i < bufs.length; ++i) {
                store.setRecord(recIndex + 1 + i, bufs[i], 0, bufs[i].length);
            }
        } catch (RecordStoreNotFoundException e) {
            // Without a store, the buffers being written replace the matching defaults before the
            // store is created.
            byte[][] initial = buildDefaultData();
            for (int i = 0; i < bufs.length; ++i) {
                initial[recIndex + i] = bufs[i];
            }
            appendRecords(initial);
        } catch (RecordStoreException e) {
        } finally {
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (Exception e) {
            }
        }
    }

    private static final void appendRecords(byte[][] bufs) {
        RecordStore store = null;
        try {
            // Creates the store if needed. addRecord assigns IDs in call order, so the records get
            // IDs 1, 2 and 3 when the store starts empty.
            store = RecordStore.openRecordStore("x", true);
            for (int i = 0; i < bufs.length; ++i) {
                store.addRecord(bufs[i], 0, bufs[i].length);
            }
        } catch (RecordStoreException e) {
        } finally {
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (Exception e) {
            }
        }
    }

    // big-endian int encoding
    public static final void writeInt(int val, byte[] buf, int off) {
        // Example: 300 is written as 0x00, 0x00, 0x01, 0x2C.
        buf[off + 0] = (byte)((0xFF000000 & val) >> 24);
        buf[off + 1] = (byte)((0x00FF0000 & val) >> 16);
        buf[off + 2] = (byte)((0x0000FF00 & val) >>  8);
        buf[off + 3] = (byte)( 0x000000FF & val);
    }

    public static final int readInt(byte[] buf, int off) {
        // Masking with 0xFF undoes Java's signed bytes, so 0x80 counts as 128 rather than -128
        // before shifting.
        return ((0xFF & buf[off + 0]) << 24)
             | ((0xFF & buf[off + 1]) << 16)
             | ((0xFF & buf[off + 2]) <<  8)
             |  (0xFF & buf[off + 3]);
    }

    // draws the (srcX, srcY, w, h) region of img at (destX, destY), within the current clip
    public static final void drawClippedImage(Graphics g, Image img,
                                               int destX, int destY,
                                               int srcX, int srcY,
                                               int w, int h) {
        int cx = g.getClipX(), cy = g.getClipY();
        int cw = g.getClipWidth(), ch = g.getClipHeight();
        // Nothing is drawn when the region misses the current clip.
        if (destX + w <= cx || destX >= cx + cw
                || destY + h <= cy || destY >= cy + ch) {
            return;
        }
        // The clip becomes the intersection of the region and the current clip. The whole image is
        // then drawn shifted so (srcX, srcY) lands at (destX, destY), and only the region shows.
        // Example: the side frame tile (20, 40, 20×40) at (x, y) draws the image at (x - 20, y -
        // 40).
        int newX = (destX > cx) ? destX : cx;
        int newY = (destY > cy) ? destY : cy;
        int newW = destX + w - newX;
        int newH = destY + h - newY;
        if (newX + newW > cx + cw) newW = cx + cw - newX;
        if (newY + newH > cy + ch) newH = cy + ch - newY;

        g.setClip(newX, newY, newW, newH);
        g.drawImage(img, destX - srcX, destY - srcY,
                    Graphics.TOP | Graphics.LEFT);
        // Restores the caller's clip.
        g.setClip(cx, cy, cw, ch);
    }

    // draws a number right-aligned at rightPos from a 10-digit strip
    public static final void drawDigits(Graphics g, Image img, int value,
                                         int rightPos, int topY) {
        // digitW is a tenth of the strip's width.
        int digitW = img.getWidth() / 10;
        int digitH = img.getHeight();
        int x = rightPos - digitW;
        // Digits are drawn least significant first, from right to left; the do-while draws a
        // single 0 for value 0. 305 draws 5, then 0, then 3 to their left.
        do {
            drawClippedImage(g, img, x, topY, value % 10 * digitW, 0, digitW, digitH);
            value /= 10;
            x -= digitW;
        } while (value > 0);
    }

}
