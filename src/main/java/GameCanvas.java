/*
 * Drives the whole game on a 130-pixel-square MIDP canvas as one static state machine: run()
 * requeues itself with callSerially, repaints about every 83 ms, and paint() hands the Graphics to
 * updateState, which runs the handler for gameState. Key events become bit masks in keyState and
 * heldKeys, and tickRepeat releases them after every frame. Loading passes (startMatch, state 8)
 * fill the static fields step by step from packed pages, string tables and number tables, then
 * switch to stateAfterLoad. Menu, bracket, calendar and option screens share cursorIndex,
 * needsRedraw and the views, and persist through twelve record-store slots that accessRecordStore
 * writes and reads.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;
import javax.microedition.midlet.MIDlet;

/**
 * Implements Runnable so the display can run frames through callSerially, and PlayerListener so a
 * track that has played out is released in playerUpdate; the constructor queues the first run.
 */
public final class GameCanvas extends Canvas implements Runnable, PlayerListener {


    /**
     * Indexed by track type; playTrack passes entry 1 for every track, and entry 0 is empty and
     * not read in this class.
     */
    public static final String[] MIME_TYPES = {"", "audio/x-wav", "audio/midi", "audio/amr"};

    /**
     * Record store used by initSaveStore, hasSaveSlot, writeSaveSlot and accessRecordStore; every
     * open is closed again in a finally block through closeStore.
     */
    private static final String RECORD_STORE = "_tennis";
    /**
     * A new store numbers its records from 1, so the twelve empty records that initSaveStore adds
     * become the fixed slot ids 1 to 12 used with setRecord and getRecord.
     */
    private static final int SAVE_SLOT_COUNT = 12;

    /**
     * Country names from string table 1, ids 33 to 43; after loadMenuTexts they are in file order
     * again, and countryOrder gives the alphabetical order over them.
     */
    static String[] countryNames = null;
    /**
     * Per-team columns indexed by team id, read by loadResources; the panels show playerAges,
     * playerWeights, playerStars and a flag frame at 11 + playerCountries[team].
     */
    static int[] playerCountries;
    static int[] seedValues;
    static int[] playerAges;
    static int[] playerWeights;
    /**
     * teamNames and teamStyles hold eleven entries, ids 44 to 54 and 55 to 65; entry 10 belongs to
     * the career player, and its style text is replaced to match playStyle.
     */
    static String[] teamNames = null;
    static String[] teamStyles = null;
    /**
     * initials and surnames are joined by buildLabel into generated entrant names; slotNames
     * stores the two indexes per bracket slot as bytes.
     */
    static String[] initials;
    static String[] surnames;
    static int[] playerStars;
    /**
     * Five skill values per team; drawInfoPanel scales each out of 6, and slotValue adds the
     * matching playerBonuses row to rate a team.
     */
    static int[][] playerSkills;
    static int[][] playerBonuses;
    static int[][] menuItems;
    static int[][] pieceCosts;
    static int[] choices;
    static String[] skillNames = null;
    /**
     * One row of five skill values per play style; committing a new career player copies the
     * chosen row into skillLevels.
     */
    static int[][] styleSkills;
    /**
     * Taken when the canvas is built, from the MIDlet instance, and used by run() to queue the
     * next frame with callSerially.
     */
    Display display = Display.getDisplay(GloftTO2007.instance);
    /**
     * After loadMenuTexts, countryOrder[k] is the file index of the k-th country in alphabetical
     * order; careerCountry and the flag frames use file indexes.
     */
    static int[] countryOrder;

    /**
     * lowMemory, musicOn and pausedByHide are set by showNotify and hideNotify and consumed at the
     * start of run(), which resumes play and starts or stops the music from them.
     */
    private static boolean lowMemory = false;
    private static boolean musicOn = false;
    private static boolean pausedByHide = false;
    public static int selectedSlot = 0;
    public static int menuOffset = 0;
    public static int displayMode;
    public static boolean gameOver;
    /**
     * Maps each row of the training list to the drill number that updateGame stores in
     * InputHandler.drill; showDifficultyMenu fills it with 0 to 4.
     */
    static int[] history;
    /**
     * Six palette sprites loaded once by loadPalette from pages 0 to 5 of the pack /s1 and kept
     * for later calls.
     */
    private static Sprite[] colourSprites = new Sprite[6];
    /**
     * Rows of selectable swatch colours per colour group; colourPicks[slot] indexes into
     * colourChoices[slot] for the swatch drawn beside each colour row.
     */
    public static int[][] colourChoices;
    /**
     * One pick per colour group; loadPalette uses it to choose the palette row of each colour
     * sprite, and slot 2 saves it with the career player.
     */
    public static byte[] colourPicks = new byte[6];
    /**
     * Maps the on-screen colour row to its colour group, so row 0 edits group 2 and row 3 edits
     * group 5.
     */
    private static int[] buttonMap = {2, 0, 1, 5, 4, 3};
    /**
     * Set once the ad screen has been opened and saved in slot 12; while it is false, drawSlotRow
     * blinks a marker beside the ad entry of the main menu.
     */
    public static boolean redrawNeeded;
    /**
     * Set during the /ads loading step when any of the thirteen app properties qualifies; it adds
     * the ad row to the main menu and loads the ad graphics.
     */
    public static boolean adsEnabled = false;
    /**
     * Encoded images for ad entries 0 to 2, from pages 1 to 3 of the pack /ads; updateAdScreen
     * decodes one into logoImage when it is shown.
     */
    private static byte[][] iconData;
    private static Image logoImage;
    private static Sprite creditsMenuSprite;
    private static BoardView creditsLogoViewA;
    private static BoardView creditsLogoViewB;
    /**
     * Thirteen app properties, trimmed and lowercased, whose keys are strings 3 to 15 of table 4;
     * a value of null or "del" removes the entry from the ad screen.
     */
    static String[] appProperties;
    /**
     * Groups of property indexes shown by the ad screen; adArea picks the group, adItem its entry,
     * and adCount is the number of groups filled.
     */
    public static int[][] adSlots;
    public static int adArea = 0;
    public static int adItem = 0;
    public static int adCount = 0;
    /**
     * A property value queued by the ad screen; run() sends it to platformRequest after stopping
     * the music and clears it.
     */
    public static String message = null;
    /**
     * Current help page, 0 to helpPageCount - 1, reset to 0 when the help screen is left.
     */
    private static int helpPage;
    private static int helpPageCount = 4;
    /**
     * Credit line spacing in pixels; updateScroll raises it to the font line height plus 5 when
     * that is larger.
     */
    static int lineHeight = 10;
    static int creditsSpeed = 2;
    /**
     * Credit text split at line breaks and uppercased; dropped when the credits are left so it is
     * rebuilt next time.
     */
    static String[] creditLines;
    static int creditsScroll;
    static int creditsFrame;
    static int firstCreditLine;
    static String version = "1.0.3";
    /**
     * Screen point where the player's winning branch joins the next round, written by drawTree and
     * drawn over by drawMarker; an x of 0 means no such point this frame.
     */
    private static int[] branchMeet = new int[2];
    /**
     * branchAnimating runs the yellow branch growth in drawTree, lineProgress is its length in
     * pixels, and confirmed is set when the growth completes so drawBoard can start the match.
     */
    private static boolean branchAnimating;
    private static boolean confirmed;
    private static int lineProgress;
    /**
     * Eight rows of [current choice, choice count] for the new-player screen: row 0 chooses the
     * country, row 1 the play style, and the other rows have a count of 1.
     */
    private static byte[][] frameData;
    private static BoardView activePanel;
    private static BoardView courtSprite;
    public static int ballX;
    public static int ballY;
    private static boolean introDone;
    private static boolean confirming;
    private static int offerIndex = 0;
    static boolean loaded = false;
    /**
     * Rank points still to be counted into rankPoints on the results screen, a few at a time.
     */
    private static int pendingPoints = 0;
    /**
     * Open resource pack: packIndex is its page count, packOffsets its page boundaries with entry
     * 0 at 0, packData the pages read so far, and packOffset how far the stream has read into the
     * page data.
     */
    static int packIndex;
    static int packOffset;
    static int[] packOffsets;
    static byte[][] packData;
    static InputStream resourceStream;
    /**
     * Five string tables: resourceBlobs keeps the raw text bytes, pageIndex the start offsets, and
     * strings the decoded texts that getString returns.
     */
    private static byte[][] resourceBlobs = new byte[5][];
    private static short[][] pageIndex = new short[5][];
    static String[][] strings = new String[5][];
    /**
     * Seeded with the clock, so bracket draws, fills and loading hints differ from run to run.
     */
    private static final Random random = new Random(System.currentTimeMillis());
    private static final String[] messages = new String[8];
    private static final Sprite[] menuPanels = new Sprite[8];
    private static final int[][] messageTimers = new int[8][5];
    private static Object[] cache = new Object[12];
    private static byte[] cacheFlags = new byte[12];
    static Graphics graphics;
    private static int lastKey = -1;
    static boolean gameStarted = false;
    private static int animTick;
    private static int animFrame;
    private static int animDelay;
    private static int animStep;
    private static int animLimit;
    private static byte[][] musicData;
    private static Player musicPlayer;
    static int pauseTicks;
    /**
     * Palette built by loadPalette from colourPicks and applied to the player's portrait and
     * preview views.
     */
    public static final int[] playerPalette = new int[32];
    /**
     * Team, initial and surname of the player's slot, and its partner's in double mode, kept
     * across the reset when a new bracket group starts.
     */
    public static final int[] savedPlayerSlot = new int[8];
    public static final int[] savedPartnerSlot = new int[8];
    public static final int[] sizeTable = new int[8];
    /**
     * Table pages that exist only while loadResources runs; the table readers take 8-byte headers
     * from tableHeaders and the values from tableValues.
     */
    public static byte[] tableValues;
    public static byte[] tableHeaders;
    /**
     * Cleared by exitGame; run() keeps requeueing itself only while it is set.
     */
    public static boolean ready;
    private static boolean dirty = false;
    /**
     * Frames drawn since start, incremented by tickRepeat; the blinking prompts and scroll steps
     * test it with a modulo.
     */
    public static int frameCount;
    /**
     * Step counter of a loading pass; runLoadStep uses it to pick the next step, and the info menu
     * reuses it for its subpage.
     */
    static int menuTicks;
    /**
     * State entered when the current loading pass reports -1; it also picks which loader
     * updateScreen runs.
     */
    private static int stateAfterLoad;
    /**
     * Off-screen copy of the menu background, painted once from bgSprite and drawn under menus to
     * erase them.
     */
    private static Image backdropImage;
    /**
     * Index of the first visible character of the title ticker, wrapping at its length.
     */
    private static int tickerOffset;
    public static Sprite smallFont;
    public static Sprite arrowSprite;
    public static Sprite buttonSprite;
    public static Sprite smallFont2;
    public static Sprite fontScore;
    public static Sprite fontHint;
    public static Sprite bgSprite;
    public static Sprite buttonStyle;
    public static Sprite dialogSprite;
    public static Sprite tileSheet;
    private static Sprite dialogStyle;
    private static Sprite overlaySprite;
    public static Sprite actorSprite;
    static Sprite cursorStyle;
    /**
     * keyState holds the key bits to act on this frame, heldKeys the keys currently down,
     * releasedKeys and keysReleasedLatch the releases since the last frame, and keyHistory the
     * last four raw key codes.
     */
    static int keyState;
    static int heldKeys;
    static int releasedKeys;
    static int keysReleasedLatch;
    static int keyHistory;
    static int heightA;
    /**
     * Current screen state; updateState dispatches on it every frame, and several handlers set it
     * to move on.
     */
    static int gameState;
    /**
     * Main-menu row plus 2, with the ad row mapped to 100 and later rows shifted down, so the
     * modes are the same whether or not the ad row exists.
     */
    public static int selectedMode;
    /**
     * Time a loading pass or a hint started; runLoadStep waits for 3000 ms after it in state 8.
     */
    public static long startTime;
    /**
     * Set to 1 by finishSaveLoad when currentValues[1] is not 2, AnimationData.soundOn is set and
     * stateFlags[1] is 0; the next loading pass then ends on hint 5.
     */
    private static int frameDelay;
    public static AnimationData saveData;
    /**
     * Five match options: index 0 is 1 in double mode, 1 to 3 come from the options or the event,
     * and 4 selects the setup picture and AnimationData.mode.
     */
    public static int[] currentValues = new int[5];
    private static String[][] helpTexts;
    /**
     * Values of the five option rows, saved in slot 1; a nonzero entry 0 keeps playTrack silent,
     * and entries 1 to 3 seed currentValues.
     */
    public static int[] baseValues = {0, 1, 0, 0, 0};
    private static String[][] languageTexts;
    /**
     * Created on the first entry into state 35 and kept; its nextState drives state 36.
     */
    static InputHandler inputHandler;
    public static int scrollOffset = 0;
    public static int cursorIndex;
    /**
     * Values that updateMenuList steps over; for team lists these are team indexes already taken.
     */
    private static int[] itemFilter;
    /**
     * labels and helpText are the rows and title of the list that updateMenuList runs.
     */
    private static String[] labels;
    public static String helpText;
    /**
     * Key masks that move the list cursor back and forward, set by setMenuItems from its mode
     * bits.
     */
    private static int upMask;
    private static int downMask;
    /**
     * Cursor and scroll of up to four parent lists, pushed and popped around submenus.
     */
    private static int stackDepth;
    private static int[] selectionStack = new int[4];
    private static int[] scrollStack = new int[4];
    /**
     * Set while the exit confirmation is up on the main menu.
     */
    private static boolean infoScreenShown;
    /**
     * boardView and bottomView serve as the two arrow views of lists and as the first two portrait
     * views; activePanel and courtSprite are further portrait views.
     */
    private static BoardView boardView;
    private static BoardView bottomView;
    /**
     * First pick on the team selection screen, or -1 before it is made.
     */
    private static int menuIndex;
    /**
     * Three decoded pictures, one per value of currentValues[4], shown on the match setup screen.
     */
    private static Image[] iconImages = new Image[3];
    /**
     * Teams and generated-name indexes for the next match: the player, the opponent, and in double
     * mode the partner and the opposing partner. aceCount holds the partner's team, and during
     * loading it is reused as the hint number.
     */
    public static int playerTeam;
    public static int opponentTeam;
    public static int opponentInitial;
    public static int opponentSurname;
    public static int aceCount;
    public static int partnerInitial;
    public static int partnerSurname;
    public static int opponentPartnerTeam;
    public static int opponentPartnerInitial;
    public static int opponentPartnerSurname;
    /**
     * Five sprites: index 0 opens the pack /st and 1 to 4 follow from it; eventTable column 5
     * picks the one shown for an event.
     */
    static Sprite[] trophySprites;
    /**
     * Result of the player's last recorded match: 1 won, -1 lost, 0 none yet in this bracket.
     */
    private static int lastDirection;
    /**
     * Bracket slot of the player, or -1 before the player is placed.
     */
    public static int playerSlot;
    /**
     * Team of each of the eight bracket slots, or -1 when empty; in double mode slots 2k and 2k +
     * 1 form one pair.
     */
    public static int[] slotTeams = new int[8];
    /**
     * Per-team flag: 1 once the team holds a bracket slot, so random fills prefer unused teams.
     */
    public static byte[] teamsTaken = new byte[11];
    /**
     * Initial and surname indexes of a generated entrant per slot, or -1 when the slot shows the
     * team name.
     */
    public static byte[][] slotNames = new byte[8][2];
    /**
     * Rows of 8, 4 and 2 results, one row per round; the larger value of each pair marks its
     * winner, and an all-zero row is unplayed.
     */
    public static byte[][] bracketResults = {new byte[8], new byte[4], new byte[2]};
    /**
     * groupsStarted counts bracket groups begun, stageCount is the number of rounds in the event,
     * currentStage counts rounds won, and stagesPerGroup is 3 in single and 2 in double mode.
     */
    public static int groupsStarted;
    public static int currentStage;
    public static int stageCount;
    public static int stagesPerGroup;
    /**
     * Row of eventTable for the current event: column 0 goes to currentValues[4], 1 and 2 to
     * currentValues[2] and [3], 3 and 4 are the round counts for single and double, 5 and 6 pick
     * the trophy.
     */
    static int eventIndex;
    static int[][] eventTable;
    /**
     * Four picks of the doubles selection, -1 until made.
     */
    public static int[] exhibitionTeams = new int[4];
    public static boolean needsRedraw;
    /**
     * Set while hidden; run() then skips drawing and only yields.
     */
    public static boolean active;
    public static boolean visible;
    public static boolean suspended = false;
    static int statusCode;
    /**
     * Frames a direction key has been held, and frames since its last repeat.
     */
    private static int holdTime;
    private static int repeatTime;
    private static boolean isLoading;
    /**
     * Career games use team 10 as the player, save to slots 2 to 4, and count stats.
     */
    static boolean careerMode;
    /**
     * Entered name; 3 to 6 characters before it can be used.
     */
    static String playerName = "";
    static byte careerCountry;
    static byte playStyle;
    /**
     * Grid of character codes for name entry; 32 is a blank cell the cursor skips and 'b' deletes.
     */
    private static int[][] nameGrid;
    /**
     * keyRow and keyCol point into nameGrid and wrap at its edges.
     */
    private static int keyRow;
    private static int keyCol;
    /**
     * currentWeek runs 0 to 51, eventColumn is the chosen column of that week, and firstShownWeek
     * is the top row of the calendar, which may be -1.
     */
    static byte currentWeek;
    static byte eventColumn;
    static byte firstShownWeek;
    /**
     * Difficulty picked on the calendar, 0 to 2.
     */
    static int difficulty;
    /**
     * Sum of AnimationData.bonus over the career's matches, applied through reduceHealth when an
     * event ends.
     */
    static short bestScore;
    /**
     * Set by applyLevelSettings when the combined level exceeds 2 on the final round.
     */
    static boolean isTimedOut;
    /**
     * calendarMessage picks a message box (0 to 3) and calendarPanel the lower panel (0
     * difficulty, 1 event text, 2 event list); -1 means none.
     */
    private static byte calendarMessage = -1;
    private static byte calendarPanel = -1;
    /**
     * A percentage 0 to 100 kept by reduceHealth; it sizes the bar in drawSummary and scales
     * values in adjustForHandedness.
     */
    private static byte handedness = 100;
    /**
     * Career points; pointsToRank turns them into a rank where 1 is best.
     */
    private static int rankPoints = 0;
    /**
     * Level 0 to 5 of each of five skills; skillExperience holds the earned points and
     * shownExperience the points the animated bar has reached.
     */
    public static int[] skillLevels = new int[5];
    private static int[] skillExperience = new int[5];
    private static int[] shownExperience = new int[5];
    /**
     * Frame of dialogSprite per event type, indexed by the values in weekEvents.
     */
    private static int[] eventIcons;
    /**
     * Three event types per week, -1 for an empty cell.
     */
    private static int[][] weekEvents;
    /**
     * roundPoints[row][rounds won - 1] is the rank points earned; eventRules[event][7] picks the
     * row and eventRules[event][2] is the rank limit for entry.
     */
    private static int[][] roundPoints;
    private static int[][] eventRules;
    /**
     * skillRewards gives the experience per reward, and skillThresholds the experience needed to
     * leave each level.
     */
    public static int[] skillRewards;
    public static int[] skillThresholds;
    /**
     * Career counters: 0 and 1 count finished events split by eventIndex above 3 or not, 2 and 3
     * sum the match scores, 4 and 5 sum AnimationData values.
     */
    static final byte[] careerStats = new byte[6];
    static String[] hintNames;
    /**
     * Option list set by setMenu: hintNames are row labels, menuOptions their choices, cellX the
     * chosen indexes, cellY the option widths and cellSize the fixed rows.
     */
    static String[][] menuOptions;
    static int[] cellX;
    static int[] cellY;
    static int[] cellSize;
    /**
     * Highlight colour of selected rows and frames; drawShape adds its grey fill only when given
     * this colour.
     */
    private static final int PANEL_BORDER_COLOR = 0x1A85E7;
    private static final int CURSOR_COLOR_DARK = 0x575757;
    private static final int INDENT_WIDTH = 2;
    /**
     * drawPicker marks the first pick only when gameState equals this value, which is the team
     * selection state that enterMainMenu sets.
     */
    private static final int PAUSED_DIALOG_MODE = 13;
    /** The track that musicPlayer plays, or -1. */
    private static int playingTrack = -1;

    /**
     * gameState 1 makes the first frame open the /it pack and start the first loading pass; any
     * exception here is swallowed.
     */
    public GameCanvas() {
        resetTrackState();
        ready = true;
        gameState = 1;
        try {
            setFullScreenMode(true);
            new Thread(this);
            // Queues run(), which then requeues itself every frame.
            display.callSerially(this);
            // Makes sure all twelve records exist before any save is read or written.
            initSaveStore();
        } catch (Exception exception1) {
        }
    }

    public static Image createRgbImage(int[] rgb, int width, int height, boolean hasAlpha) {
        // Loops until the image is made: an Error, such as running out of memory, frees the sprite
        // cache, runs the collector and tries again, so the call only returns with an image.
        while (true) {
            try {
                return Image.createRGBImage(rgb, width, height, hasAlpha);
            } catch (Error _ex) {
                Sprite.releaseCache(-1);
                reclaimMemory();
            }
        }
    }

    public static Image createImage(int width, int height) {
        // The same retry as createRgbImage, for a blank mutable image.
        while (true) {
            try {
                return Image.createImage(width, height);
            } catch (Error _ex) {
                Sprite.releaseCache(-1);
                reclaimMemory();
            }
        }
    }

    private static Player createPlayer(InputStream stream, String type) throws Exception {
        // The same retry for a player; only Errors are retried.
        while (true) {
            try {
                return Manager.createPlayer(stream, type);
            } catch (Error _ex) {
                Sprite.releaseCache(-1);
                reclaimMemory();
            } catch (Exception ex) {
                throw ex;
            }
        }
    }

    /**
     * Returns one more than the last index byte of the consecutive entries that share the given key.
     */
    private static int readRunLength(int offset, int shift) {
        // Each header entry is 8 bytes: a marker byte, a 4-byte key packing one index per byte, a
        // length byte and a short data offset. shift says how many low key bytes vary within the
        // run; the upper bytes must match the first entry.
        int base = readInt(tableHeaders, offset + 1) >>> (shift << 3);
        int key = base << (shift << 3);
        int count = 0;
        int marker = tableHeaders[offset];
        int i = 0;
        // Walks consecutive entries until the marker or the upper key bytes differ; count keeps
        // the index byte just below the cleared part, so rows numbered 0, 1 and 2 give 3.
        while (offset < tableHeaders.length) {
            if (marker != tableHeaders[offset + i * 8]) break;
            int value = readInt(tableHeaders, 1 + offset + i * 8);
            int p = value >>> (shift << 3);
            int match = p << (shift << 3);
            if (match != key) break;
            count = (value >>> ((shift - 1) << 3) & 0xFF);
            ++i;
        }
        return count + 1;
    }

    /**
     * Unlike readRunLength this counts the entries in the run, which is how many headers a caller
     * must skip to reach the next group.
     */
    private static int countRepeats(int offset, int shift) {
        int base = readInt(tableHeaders, offset + 1) >>> (shift << 3);
        int key = base << (shift << 3);
        int marker = tableHeaders[offset];
        int count = 0;
        while (offset < tableHeaders.length) {
            if (marker != tableHeaders[offset + count * 8]) break;
            int value = readInt(tableHeaders, 1 + offset + count * 8);
            int masked = value >>> (shift << 3);
            int p = masked << (shift << 3);
            if (p != key) {
                break;
            }
            ++count;
        }
        return count;
    }

    private static int[] readIntArray(int offset, int typeOffset) {
        // The length is one signed byte, so an array holds at most 127 elements. The data offset
        // into tableValues is a signed short, so data must start below 32768.
        int[] result = new int[tableHeaders[offset + 1 + 4]];
        short record = readShort(tableHeaders, offset + 1 + 4 + 1);
        for (int i = 0; i < result.length; i++) {
            // The type byte chooses the element size: 0 one signed byte, 1 a short, 2 an int, all
            // big-endian; any other type leaves zeros.
            switch (tableHeaders[typeOffset]) {
                case 0:
                    result[i] = tableValues[record + i];
                    break;
                case 1:
                    result[i] = readShort(tableValues, record + i * 2);
                    break;
                case 2:
                    result[i] = readInt(tableValues, record + i * 4);
                    break;
            }
        }
        return result;
    }

    private static int[][] readIntArrayRows(int offset, int typeOffset) {
        // Row i is the i-th 8-byte header after offset, so the rows of one table must be stored
        // next to each other.
        int rows = readRunLength(offset, 1);
        int[][] array = new int[rows][];
        for (int i = 0; i < rows; i++) {
            array[i] = readIntArray(offset + 1 * i * 8, typeOffset);
        }
        return array;
    }

    private static int[][][] readIntArrayGroups(int offset, int typeOffset) {
        int groups = readRunLength(offset, 2);
        int[][][] array = new int[groups][][];
        int consumed = 0;
        // Each group is read from where the previous one ended; countRepeats gives the number of
        // row headers it used.
        for (int i = 0; i < groups; i++) {
            array[i] = readIntArrayRows(offset + consumed * 8, typeOffset);
            consumed += countRepeats(offset + consumed * 8, 1);
        }
        return array;
    }

    private static int[][][][] readIntArrayBlocks(int offset, int typeOffset) {
        int blocks = readRunLength(offset, 3);
        int[][][][] array = new int[blocks][][][];
        int consumed = 0;
        // Blocks advance the same way, by the count of entries sharing their group-level key.
        for (int i = 0; i < blocks; i++) {
            array[i] = readIntArrayGroups(offset + consumed * 8, typeOffset);
            consumed += countRepeats(offset + consumed * 8, 2);
        }
        return array;
    }

    private static void loadResources() {
        // Both pages must be loaded before any table read, because every reader indexes
        // tableHeaders for headers and tableValues for values.
        tableValues = readPage(2, null);
        tableHeaders = readPage(3, null);
        // Each table pairs a header offset with the offset of its type byte, three bytes before
        // it.
        eventTable = readIntArrayRows(3, 0);
        playerAges = readIntArray(118, 115);
        playerWeights = readIntArray(129, 126);
        seedValues = readIntArray(140, 137);
        nameGrid = readIntArrayRows(151, 148);
        playerCountries = readIntArray(194, 191);
        playerStars = readIntArray(205, 202);
        playerSkills = readIntArrayRows(216, 213);
        playerBonuses = readIntArrayRows(307, 304);
        menuItems = readIntArrayRows(390, 387);
        pieceCosts = readIntArrayRows(417, 414);
        choices = readIntArray(444, 441);
        styleSkills = readIntArrayRows(455, 452);
        colourChoices = readIntArrayRows(482, 479);
        eventIcons = readIntArray(533, 530);
        weekEvents = readIntArrayRows(544, 541);
        readIntArrayRows(1382, 1379);
        readIntArrayRows(1425, 1422);
        roundPoints = readIntArrayRows(1468, 1465);
        eventRules = readIntArrayRows(1495, 1492);
        skillRewards = readIntArray(1602, 1599);
        skillThresholds = readIntArray(1613, 1610);
        Tables.table1624 = readIntArray(1624, 1621);
        Tables.table1635 = readIntArray(1635, 1632);
        Tables.table1646 = readIntArray(1646, 1643);
        Tables.table1657 = readIntArray(1657, 1654);
        Tables.table1668 = readIntArray(1668, 1665);
        Tables.table1679 = readIntArray(1679, 1676);
        Tables.table1690 = readIntArray(1690, 1687);
        Tables.table1701 = readIntArray(1701, 1698);
        Tables.table1712 = readIntArray(1712, 1709);
        Tables.table1723 = readIntArray(1723, 1720);
        Tables.table1734 = readIntArray(1734, 1731);
        Tables.table1745 = readIntArray(1745, 1742);
        Tables.table1756 = readIntArray(1756, 1753);
        Tables.table1767 = readIntArray(1767, 1764);
        Tables.table1778 = readIntArray(1778, 1775);
        Tables.table1789 = readIntArray(1789, 1786);
        Tables.table1800 = readIntArray(1800, 1797);
        readIntArray(1811, 1808);
        Tables.table1822 = readIntArray(1822, 1819);
        Tables.table1833 = readIntArray(1833, 1830);
        Tables.table1844 = readIntArray(1844, 1841);
        Tables.table1855 = readIntArrayRows(1855, 1852);
        Tables.table1898 = readIntArray(1898, 1895);
        Tables.table1909 = readIntArray(1909, 1906);
        Tables.table1920 = readIntArray(1920, 1917);
        Tables.table1931 = readIntArray(1931, 1928);
        Tables.table1942 = readIntArray(1942, 1939);
        Tables.table1953 = readIntArrayRows(1953, 1950);
        Tables.table2036 = readIntArrayRows(2036, 2033);
        Tables.table2119 = readIntArrayRows(2119, 2116);
        Tables.table2154 = readIntArray(2154, 2151);
        Tables.table2165 = readIntArrayBlocks(2165, 2162);
        Tables.table2648 = readIntArrayRows(2648, 2645);
        Tables.table2683 = readIntArrayRows(2683, 2680);
        Tables.table2710 = readIntArrayRows(2710, 2707);
        Tables.table2781 = readIntArrayGroups(2781, 2778);
        // AnimationData reads its frame and timing tables from here, so it depends on this first
        // loading pass.
        AnimationData.frames = readIntArrayRows(2912, 2909);
        AnimationData.timings = readIntArray(2977, 2974);
        // The pages are dropped as soon as every table is built.
        tableValues = null;
        tableHeaders = null;
    }


    private static void loadMenuTexts() {
        // Starts as the identity so every swap of the sort below is mirrored.
        countryOrder = new int[11];
        for (int cycle = 0; cycle < 11; cycle++) countryOrder[cycle] = cycle;
        // Each range is inclusive, so 33..43 gives the 11 entries that countryOrder and the sort
        // below expect.
        countryNames = getStrings(1, 33, 43);
        teamNames = getStrings(1, 44, 54);
        teamStyles = getStrings(1, 55, 65);
        skillNames = getStrings(1, 66, 70);
        if (careerMode) {
            // Swaps the last description for a bonus string chosen by playStyle, so 97 + playStyle
            // must be a valid string id.
            teamStyles[10] = getString(1, 97 + playStyle);
        }
        // Insertion sort by name that mirrors every swap in countryOrder. Afterwards
        // countryOrder[k] is the original index of the k-th name in alphabetical order.
        for (int i = 0; i <= 10; i++) {
            int j = i;
            // compareTo orders by character codes, not by a locale.
            while (j > 0 && countryNames[j - 1].compareTo(countryNames[j]) > 0) {
                swapInts(countryOrder, j, j - 1);
                swapObjects(countryNames, j, j - 1);
                j--;
            }
        }
        // Reloads the names in file order, so countryNames[countryOrder[k]] gives the k-th
        // alphabetical name and careerCountry can index countryNames directly.
        countryNames = getStrings(1, 33, 43);
    }

    // --- Button system ---

    private static void drawButton(String label, int x, int y, int colWidth, int btnHeight, int color, Sprite font, int align, int alignment) {
        // The box is filled even with no text, so a null or empty label draws a plain box.
        fillRectColor(color, x, y, colWidth, btnHeight);
        if (font == null || label == null || label.length() == 0) return;
        // align is used as the font frame.
        font.setFrame(align);
        // Bit 4 (Graphics.LEFT) puts the text 1 pixel in from the left edge and bit 1
        // (Graphics.HCENTER) centres it; both are centred vertically on the box. Other anchors
        // draw only the box.
        if ((alignment & 4) != 0) {
            font.drawText(graphics, label, x + 1, y + (btnHeight - 1) / 2, alignment);
        } else if ((alignment & 1) != 0) {
            font.drawText(graphics, label, x + colWidth / 2, y + (btnHeight - 1) / 2, alignment);
        }
    }

    static void fillRectColor(int color, int x, int y, int w, int h) {
        graphics.setColor(color);
        graphics.fillRect(x, y, w, h);
    }


    private static void drawPanel(int top, int bottom, String label, int x, int y, int width, int height, int barHeight, Sprite font, int align, int alignment, boolean flag) {
        // A 1-pixel border outside the box, in a fixed highlight colour when flag is set; with
        // barHeight 0 only this border is drawn.
        fillRectColor(flag ? 0xFFF000 : bottom, x - 1, y - 1, width + 2, height + 2);
        if (barHeight != 0) {
            drawButton(label, x, y, width, barHeight, bottom, font, align, alignment);
            fillRectColor(top, x, y + barHeight, width, height - barHeight);
        }
    }

    private static void initSaveStore() {
        RecordStore rs = null;
        try {
            // Opened with create, so the first run makes the store.
            rs = RecordStore.openRecordStore(RECORD_STORE, true);
            int count = rs.getNumRecords();
            // Any count other than 12 means an unknown layout; the store is recreated empty and
            // refilled with twelve empty records.
            if (count != SAVE_SLOT_COUNT) {
                if (count != 0) {
                    // An open store cannot be deleted.
                    rs.closeRecordStore();
                    RecordStore.deleteRecordStore(RECORD_STORE);
                    rs = RecordStore.openRecordStore(RECORD_STORE, true);
                }
                for (int i = 0; i < SAVE_SLOT_COUNT; i++) {
                    // Zero-length records mark empty slots, which hasSaveSlot reports as not
                    // saved.
                    rs.addRecord(new byte[0], 0, 0);
                }
            }
        } catch (Exception e) {
        } finally {
            closeStore(rs);
        }
    }

    /** Closes a store that was opened; a store that failed to open is null. */
    private static void closeStore(RecordStore rs) {
        try {
            if (rs != null) {
                rs.closeRecordStore();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Returns true if the given save slot holds data.
     */
    static boolean hasSaveSlot(int slot) {
        boolean exists = true;
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(RECORD_STORE, true);
            // An empty record means no save; an unknown id or any other failure also reports
            // false.
            int size = rs.getRecordSize(slot);
            exists = size != 0 && rs.getRecord(slot) != null;
        } catch (Exception e) {
            exists = false;
        } finally {
            closeStore(rs);
        }
        return exists;
    }

    /**
     * Resets the state that belongs to the given save slot and empties the slot.
     */
    private static void writeSaveSlot(int slot) {

        // Emptying a slot also resets its in-memory state: slot 2 the career player, slots 3 and 5
        // the bracket round data.
        switch (slot) {
            case 2:
                resetState();
                break;
            case 3:
            case 5:
                resetRound();
                break;
            default:
                break;
        }
        RecordStore rs = null;
        try {
            // Opened without create, so nothing is written if the store is missing.
            rs = RecordStore.openRecordStore(RECORD_STORE, false);
            rs.setRecord(slot, new byte[0], 0, 0);
        } catch (Exception e) {
        } finally {
            closeStore(rs);
        }
    }

// Game canvas: resource loading steps, menu screens, palette setup and shape drawing.

  
  // Runs one resource loading step; returns the progress in percent, or -1 when loading is done.
  private static int runLoadStep()
  {
    // Work runs on odd ticks 1 to 27; even ticks fall to default, which only collects garbage and
    // pauses, spreading the loading over frames.
    switch (menuTicks)
    {
    case 1: 
      // Only the first loading pass (state 2) reads the number tables, from pages 2 and 3 of the
      // /it pack opened in state 1; page 1 of that pack is the splash button sprite.
      if (gameState == 2)
      {
        buttonStyle = loadSprite(null, false, 1, false);
        loadResources();
        releaseStream();
      }
      break;
    case 3: 
      Sprite.reserveSlots(new int[] { 128 });
      // The /d2 pack stays open from here until tick 17 releases it; the steps in between read its
      // pages through readPage and loadSprite with a null pack.
      loadPages("/d2", true);
      // String tables 0 and 1 are built only once; later passes find resourceBlobs set and only
      // release the pages.
      if (resourceBlobs[0] == null)
      {
        setStrings(0, readPage(2, null), readPage(3, null));
        initials = getStrings(0, 38, 52);
        surnames = getStrings(0, 53, 67);
      }
      releasePage(3);
      releasePage(2);
      if (resourceBlobs[1] == null)
      {
        setStrings(1, readPage(0, null), readPage(1, null));
        loadMenuTexts();
      }
      releasePage(1);
      releasePage(0);
      break;
    case 5: 
      if (bgSprite == null) {
        bgSprite = loadSprite(null, false, 4, false);
      }
      // Frame 0 is the splash backdrop during the first pass, frame 1 the menu backdrop
      // afterwards.
      bgSprite.setFrame(gameState == 2 ? 0 : 1);
      releasePage(4);
      break;
    case 7: 
      // The backdrop is painted once from bgSprite and kept until unloadResources drops it.
      if (backdropImage == null)
      {
        backdropImage = Image.createImage(bgSprite.getWidth(0), bgSprite.getHeight(0));
        bgSprite.paintFrame(backdropImage.getGraphics(), 0, 0, 0, 0, 0, 0);
        
        needsRedraw = true;
      }
      break;
    case 9: 
      // The fonts are built once; the smaller fonts share the glyph data page of smallFont, and
      // fontHint that of fontScore.
      if (smallFont == null)
      {
        smallFont = loadSprite(null, false, 6, false);
        smallFont.data = readPage(5, null);
        releasePage(5);
        
        smallFont.init();
        smallFont.setFrameCount(smallFont.getFrameCount() + 2);
        
        buttonSprite = loadSprite(null, false, 7, false);
        buttonSprite.data = smallFont.data;
        buttonSprite.init();
        
        arrowSprite = loadSprite(null, false, 8, false);
        arrowSprite.data = smallFont.data;
        arrowSprite.init();
        
        smallFont2 = loadSprite(null, false, 9, false);
        smallFont2.data = smallFont.data;
        smallFont2.init();
        smallFont2.setFrameCount(smallFont2.getFrameCount() + 1);
        
        fontScore = loadSprite(null, false, 11, false);
        fontScore.data = readPage(10, null);
        releasePage(10);
        
        fontHint = loadSprite(null, false, 12, false);
        fontHint.data = fontScore.data;
      }
      else
      {
        // On later passes the fonts exist, so their pages are dropped and menuTicks jumps to 12;
        // the return then makes it 13, which skips the sprite step of tick 11.
        for (int i = 5; i <= 14; i++) {
          releasePage(i);
        }
        menuTicks = 12;
      }
      break;
    case 11: 
      dialogSprite = loadSprite(null, false, 13, false);
      tileSheet = loadSprite(null, false, 14, false);
      break;
    case 13: 
      arrowSprite.setFrame(0);
      
      updatePanels(0);
      dialogSprite.setAnimation(0);
      tileSheet.setAnimation(0);
      
      // Rows of helpTexts serve as option lists: rows 2 and 3 are numbers built here, "2" to "6"
      // and "1", "3". languageTexts reuses them as the choices of the options menu.
      helpTexts = new String[5][];
      helpTexts[0] = getStrings(1, 77, 78);
      helpTexts[1] = getStrings(1, 79, 81);
      helpTexts[2] = new String[5];
      for (int i = 2; i <= 6; i++) {
        helpTexts[2][i - 2] = String.valueOf(i);
      }
      helpTexts[3] = new String[2];
      for (int i = 1; i <= 3; i += 2) {
        helpTexts[3][i / 2] = String.valueOf(i);
      }
      helpTexts[4] = getStrings(1, 82, 84);

      languageTexts = new String[5][];
      languageTexts[0] = getStrings(0, 17, 18);
      languageTexts[1] = helpTexts[2];
      languageTexts[2] = helpTexts[3];
      languageTexts[3] = helpTexts[1];
      languageTexts[4] = getStrings(1, 88, 89);
      
      // readPage returns the cached page, so the second call in the argument list only supplies
      // its length.
      iconImages[0] = Image.createImage(readPage(15, null), 0, readPage(15, null).length);
      releasePage(15);
      break;
    case 15: 
      iconImages[1] = Image.createImage(readPage(16, null), 0, readPage(16, null).length);
      releasePage(16);
      break;
    case 17: 
      iconImages[2] = Image.createImage(readPage(17, null), 0, readPage(17, null).length);
      // Closes /d2; tick 19 opens /st.
      releaseStream();
      break;
    case 19: 
      trophySprites = new Sprite[5];
      // Page 0 opens /st with preload, pages 1 to 4 follow, and the last one closes the stream.
      trophySprites[0] = loadSprite("/st", true, 0, false);
      for (int i = 1; i < 5; i++) {
        trophySprites[i] = loadSprite(null, false, 0 + i, i >= 4);
      }
      break;
    case 21: 
      {
        loadPages("/ads", true);
        if (resourceBlobs[4] == null) {
          setStrings(4, readPage(4, null), readPage(5, null));
        }
        appProperties = new String[13];
        adSlots = new int[7][];
        // Properties 0 to 2 each form a group of one, 3 to 6 share one group, 7 to 10 another, and
        // 11 and 12 each stand alone; 3 to 11 also need a value other than "no" or empty. Example:
        // 0, 2, 4, 5 and 12 set gives groups [0], [2], [4, 5], [12] and adCount 4.
        int amazingSupportType = 0;
        int plsType = 0;
        int MMEdgeType = 0;
        int SDKType = 0;
        for (int i = 0; i < appProperties.length; i++)
        {
          String currProperty = ((MIDlet)GloftTO2007.instance).getAppProperty(getString(4, 3 + i));
          if (currProperty != null) {
            currProperty = currProperty.trim().toLowerCase();
          }
          appProperties[i] = currProperty;
          if ((currProperty == null) || (currProperty.compareTo("del") == 0)) {
            continue;
          }
          if (i <= 2)
          {
            MMEdgeType++;
            adsEnabled = true;
          }
          else if (i <= 6)
          {
            if ((currProperty.compareTo("no") != 0) && (currProperty.compareTo("") != 0))
            {
              amazingSupportType++;
              adsEnabled = true;
            }
          }
          else if (i <= 10)
          {
            if ((currProperty.compareTo("no") != 0) && (currProperty.compareTo("") != 0))
            {
              plsType++;
              adsEnabled = true;
            }
          }
          else if ((i <= 12) && (((currProperty.compareTo("no") != 0) && (currProperty.compareTo("") != 0)) || (i != 11)))
          {
            SDKType++;
            adsEnabled = true;
          }
        }
        // adSlots has room for seven groups, the most these rules allow: three singles, two shared
        // groups and two more singles.
        if (MMEdgeType != 0) {
          for (int i = 0; i < MMEdgeType; i++) {
            adSlots[i] = new int[1];
          }
        }
        int k = MMEdgeType;
        int offset_plsGroup = 0;
        int offset_amzGroup = 0;
        if (amazingSupportType != 0)
        {
          adSlots[k] = new int[amazingSupportType];
          offset_amzGroup = 1;
          k++;
        }
        if (plsType != 0)
        {
          adSlots[k] = new int[plsType];
          offset_plsGroup = 1;
          k++;
        }
        if (SDKType != 0) {
          for (int i = 0; i < SDKType; i++) {
            adSlots[(k + i)] = new int[1];
          }
        }
        adCount = (k + SDKType);
        
        // The second pass fills the groups in the order the first pass counted them, so each index
        // lands in a group sized for it.
        int n = 0;
        for (int j = 0; j <= 2; j++) {
          if ((appProperties[j] != null) && (appProperties[j].compareTo("del") != 0))
          {
            adSlots[n][0] = j;
            n++;
          }
        }
        n = 0;
        for (int j = 3; j <= 6; j++) {
          if (isEnabledProperty(appProperties[j]))
          {
            adSlots[MMEdgeType][n] = j;
            n++;
          }
        }
        n = 0;
        for (int j = 7; j <= 10; j++) {
          if (isEnabledProperty(appProperties[j]))
          {
            adSlots[(MMEdgeType + offset_amzGroup)][n] = j;
            n++;
          }
        }
        k = MMEdgeType + offset_amzGroup + offset_plsGroup;
        for (int j = 11; j <= 12; j++) {
          if ((appProperties[j] != null) && (appProperties[j].compareTo("del") != 0) && (((appProperties[j].compareTo("no") != 0) && (appProperties[j].compareTo("") != 0)) || (j != 11)))
          {
            adSlots[k][0] = j;
            k++;
          }
        }
        if (adsEnabled)
        {
          // The ad graphics load only when some entry is shown; both arrow views use the same
          // sprite.
          if (creditsMenuSprite == null)
          {
            creditsMenuSprite = new Sprite();
            creditsMenuSprite.load(readPage(0, null), 0);
          }
          creditsMenuSprite.setAnimation(0);
          releasePage(0);
          
          creditsLogoViewA = new BoardView(creditsMenuSprite, 1, 0);
          creditsLogoViewB = new BoardView(creditsMenuSprite, 0, 0);
          
          iconData = new byte[3][];
          for (int i = 0; i < 3; i++)
          {
            iconData[i] = readPage(1 + i, null);
            releasePage(1 + i);
          }
        }
        // Closes /ads; ticks 23 and 25 open their own packs.
        releaseStream();
        break;
      }
    case 23: 
      // Loaded and closed in one call; style 4 and animation 0 prepare the portrait sprites.
      dialogStyle = loadSprite("/s3", true, 0, true);
      dialogStyle.setStyle(4);
      dialogStyle.setAnimation(0);
      break;
    case 25: 
      overlaySprite = loadSprite("/s4", true, 0, true);
      overlaySprite.setStyle(4);
      overlaySprite.setAnimation(0);
      // actorSprite survives unloadResources, so it is read once; setSlotSprite then puts team 0's
      // image into both portrait sprites.
      if (actorSprite == null) {
        actorSprite = loadSprite("/s1", false, 6, true);
      }
      setSlotSprite(0, 0);
      
      break;
    case 27: 
      initMusic();
      break;
    default: 
      pauseBriefly();
    }
    // Loading ends after tick 27, but in state 8 not before 3000 ms have passed since the current
    // hint appeared.
    if ((menuTicks >= 27) && (
      (gameState != 8) || (System.currentTimeMillis() - startTime > 3000L))) {
      return -1;
    }
    // From tick 3 the loading screen of state 8 shows a hint: at tick 3 one is chosen, and at tick
    // 16 the counter holds until 3000 ms have passed, then a different hint replaces it.
    if ((gameState == 8) && (menuTicks >= 3)) {
      if (menuTicks == 3)
      {
        // pauseTicks counts loading passes; the first three show hint 0.
        if (pauseTicks <= 3) {
          aceCount = 0;
        } else {
          aceCount = randomInt(0, 4);
        }
        needsRedraw = true;
        startTime = System.currentTimeMillis();
      }
      else if (menuTicks == 16)
      {
        if (System.currentTimeMillis() - startTime > 3000L)
        {
          int tAceCount = aceCount;
          // After a match for which finishSaveLoad set frameDelay, the second hint is always 5.
          if (frameDelay != 0)
          {
            aceCount = 5;
          }
          else
          {
            // Rerolls until the new hint differs from the first one.
            while (tAceCount == aceCount) {
              aceCount = randomInt(0, 4);
            }
          }
          needsRedraw = true;
          startTime = System.currentTimeMillis();
        }
        else
        {
          // Undoes the increment below so the counter stays at 16.
          menuTicks -= 1;
        }
      }
    }
    // The splash state draws its own screen, so the backdrop, title and hint here are only for
    // state 8.
    if ((needsRedraw) && (gameState != 2))
    {
      drawBackdropMessage(getString(0, 19), -1, -1);
      if ((gameState == 8) && (menuTicks >= 3)) {
        showMessage(getString(1, 113 + aceCount), false);
      }
    }
    // Percent done: after tick 13 this gives 100 * 14 / 27 = 51.
    return 100 * ++menuTicks / 27;
  }
  
  private static void unloadResources()
  {
    // Frees what the menus use before a match or training; the next loading pass rebuilds whatever
    // is null.
    backdropImage = null;
    helpTexts = null;
    languageTexts = null;
    if (adsEnabled)
    {
      creditsMenuSprite.dispose(true);
      creditsMenuSprite = null;
      creditsLogoViewA = null;
      creditsLogoViewB = null;
      iconData = null;
    }
    appProperties = null;
    adSlots = null;
    clearStrings(4);
    clearStrings(1);
    dialogStyle = null;
    overlaySprite = null;
    for (int i = 0; i < iconImages.length; i++) {
      iconImages[i] = null;
    }
    trophySprites = null;
    
    Sprite.clearAll();
    
    activatePanels();
    // tileSheet and dialogSprite are disposed but keep their fields, unlike the sprites nulled
    // above.
    tileSheet.dispose(true);
    dialogSprite.dispose(true);
    boardView = null;
    bottomView = null;
    activePanel = null;
    courtSprite = null;
  }
  
  private static BoardView createEmptyView()
  {
    // The view starts with no sprite; updateSlotAnimation gives it the idle animation and a random
    // wait of 12 to 36 frames.
    BoardView group = new BoardView(null, 0, 0);
    updateSlotAnimation(group);
    return group;
  }
  
  private static void enterMainMenu()
  {
    // Ten team names in a list moved by left and right (mode 2); updateSelection runs it without
    // drawing it, and the picker shows the teams instead.
    setMenuItems(2, getStrings(1, 44, 53), getString(1, 24), null);
    // -1 marks that no first pick is made yet.
    menuIndex = 0xFFFFFFFF;
    cursorIndex = 2;
    // Four portrait views, one per panel of the doubles layout.
    boardView = createEmptyView();
    bottomView = createEmptyView();
    activePanel = createEmptyView();
    courtSprite = createEmptyView();
    setSlotSprite(cursorIndex, 0);
    // exhibitionTeams must hold at least 4 entries. -1 marks a pick as unset.
    for (int i = 0; i < 4; i++) {
      exhibitionTeams[i] = -1;
    }
    // State 13 is handled by updateSelection.
    gameState = 13;
    needsRedraw = true;
  }
  
  private static void enterLevelSelect()
  {
    setMenuItems(2, getStrings(1, 44, 53), getString(1, 24), null);
    playerSlot = 0xFFFFFFFF;
    cursorIndex = 2;
    // Builds a fresh bracket with the event's round count, column 4 in double mode and column 3
    // otherwise.
    startGame(eventTable[eventIndex][(isDoubleMode() ? 4 : 3)]);
    
    boardView = createEmptyView();
    setSlotSprite(cursorIndex, 0);
    // Only event 13 uses the slot screen of state 15; the others go through the team selection of
    // state 13.
    if (eventIndex != 13) {
      enterMainMenu();
    } else {
      gameState = 15;
    }
    tickerOffset = 0;
    needsRedraw = true;
  }
  
  private static void startLevel(boolean first)
  {
    gameState = 18;
    // Only a new start saves: the career writes slots 2 and 3 and empties slot 4; otherwise slot 5
    // is written and slot 6 emptied.
    if (first) {
      if (careerMode)
      {
        accessRecordStore(true, 2);
        accessRecordStore(true, 3);
        writeSaveSlot(4);
      }
      else
      {
        accessRecordStore(true, 5);
        writeSaveSlot(6);
      }
    }
    // Columns 5 and 6 of the current eventTable row pick the panel and its frame.
    trophySprites[eventTable[eventIndex][5]].setFrame(eventTable[eventIndex][6]);
    needsRedraw = true;
    resetKeys();
  }
  
  private static void showOptionsMenu()
  {
    // Option widths of the five rows in pixels.
    int[] configValues = { 50, 50, 50, 70, 60 };
    String[] configLabels = { getString(1, 85), getString(1, 74), getString(1, 75), getString(1, 73), getString(1, 86) };
    // baseValues is the value array, so changes land in the options directly and slot 1 stores
    // them.
    setMenu(configLabels, languageTexts, baseValues, configValues, 0, null);
    gameState = 26;
    cursorIndex = 0;
    needsRedraw = true;
  }
  
  private static void showResultScreen()
  {
    gameState = 12;
    // The options seed three of the match values.
    currentValues[1] = baseValues[3];
    currentValues[2] = baseValues[1];
    currentValues[3] = baseValues[2];
    
    int[] resultMenuValues = null;
    int[] resultMenuBaseValues = null;
    String[] resultMenuConfigLabels = null;
    String[][] resultMenuLanguageTexts = (String[][])null;
    int[] resultMenuColLabels = null;
    // Mode 3 edits currentValues in place over five rows with helpTexts as the choices.
    if (selectedMode == 3)
    {
      resultMenuValues = new int[] { 66, 66, 40, 40, 66 };
      resultMenuConfigLabels = getStrings(1, 72, 76);
      resultMenuLanguageTexts = helpTexts;
      resultMenuBaseValues = currentValues;
    }
    else if (selectedMode == 4)
    {
      // Mode 4 adds a first row choosing the event; rows 3 to 5 take their values from eventTable
      // and stay fixed. currentValues is copied in after that row and copied back by
      // updateSetupMenu.
      resultMenuValues = new int[] { 118, 66, 66, 40, 40, 66 };
      resultMenuConfigLabels = new String[6];
      resultMenuConfigLabels[0] = null;
      System.arraycopy(getStrings(1, 72, 76), 0, resultMenuConfigLabels, 1, 5);
      resultMenuLanguageTexts = new String[6][];
      resultMenuLanguageTexts[0] = getStrings(1, 119, 132);
      resultMenuLanguageTexts[0][13] = getString(1, 133);
      System.arraycopy(helpTexts, 0, resultMenuLanguageTexts, 1, 5);
      resultMenuBaseValues = new int[6];
      resultMenuBaseValues[0] = 0;
      // The event choice always starts on event 0.
      eventIndex = 0;
      
      currentValues[2] = eventTable[eventIndex][1];
      currentValues[3] = eventTable[eventIndex][2];
      currentValues[4] = eventTable[eventIndex][0];
      
      System.arraycopy(currentValues, 0, resultMenuBaseValues, 1, 5);
      
      resultMenuColLabels = new int[] { 3, 4, 5 };
    }
    setMenu(resultMenuConfigLabels, resultMenuLanguageTexts, resultMenuBaseValues, resultMenuValues, 0, resultMenuColLabels);
    needsRedraw = true;
  }
  
  private static void resetSelections()
  {
    // -1 marks each generated-name index as unset, so the team names show.
    opponentInitial = 0xFFFFFFFF;
    opponentSurname = 0xFFFFFFFF;
    partnerInitial = 0xFFFFFFFF;
    partnerSurname = 0xFFFFFFFF;
    opponentPartnerInitial = 0xFFFFFFFF;
    opponentPartnerSurname = 0xFFFFFFFF;
    lastDirection = 0;
    resetValues();
  }
  
  private static void showMainMenu(boolean playMenuMusic)
  {
    resetSelections();
    gameState = 7;
    bottomView = null;
    boardView = null;
    
    String[] menuLabels = null;
    // With ads the list has eleven rows: strings 2 to 7, the ad label from table 4, then strings 8
    // to 11; without ads it is strings 2 to 11.
    if (adsEnabled)
    {
      menuLabels = new String[11];
      for (int i = 0; i < 6; i++) {
        menuLabels[i] = getString(1, i + 1 + 1);
      }
      menuLabels[6] = getString(4, 0);
      for (int i = 6 + 1; i < 11; i++) {
        menuLabels[i] = getString(1, i + 1 + 1 - 1);
      }
      setMenuItems(1, menuLabels, getString(1, 1), null);
      // Slot 12 restores redrawNeeded, which stops the blinking ad marker once the ad screen has
      // been visited.
      if (hasSaveSlot(12)) {
        accessRecordStore(false, 12);
      }
    }
    else
    {
      menuLabels = getStrings(1, 2, 11);
    }
    setMenuItems(1, menuLabels, getString(1, 1), null);
    // Returning from a submenu that updateMainMenu opened restores the cursor it pushed.
    if (stackDepth == 1) {
      popMenuState();
    }
    stackDepth = 0;
    needsRedraw = true;
    if (playMenuMusic)
    {
      // Track 6 plays once.
      stopTrack(-1);
      playTrack(6, 1);
    }
    resetKeys();
    smallFont2.setFrame(0);
  }
  
  private static void enterCredits()
  {
    gameState = 37;
    needsRedraw = true;
  }
  
  private static void showDifficultyMenu()
  {
    // Five trainings; history maps each row to its drill id.
    String[] configLabels = new String[5];
    history = new int[5];
    configLabels[0] = getString(1, 13);
    history[0] = 0;
    configLabels[1] = getString(1, 14);
    history[1] = 1;
    configLabels[2] = getString(1, 15);
    history[2] = 2;
    configLabels[3] = getString(1, 16);
    history[3] = 3;
    configLabels[4] = getString(1, 17);
    history[4] = 4;
    setMenuItems(1, configLabels, getString(1, 12), null);
    gameState = 30;
    needsRedraw = true;
    resetKeys();
  }
  
  private static void showLevelMenu()
  {
    int[] hints = null;
    // Levels above phaseCode and below maxPhase are locked and skipped; with maxPhase 5 and
    // phaseCode 1 that is 2, 3 and 4.
    int maxLevel = InputHandler.maxPhase;
    int currentLevel = InputHandler.phaseCode;
    if (maxLevel - 1 > currentLevel)
    {
      hints = new int[maxLevel - 1 - currentLevel];
      for (int i = currentLevel + 1; i < maxLevel; i++) {
        hints[(i - currentLevel - 1)] = i;
      }
    }
    setMenuItems(1, getStrings(1, 19, 23), getString(1, 18), hints);
    gameState = 32;
    needsRedraw = true;
  }
  
  private static void startNewGame()
  {
    // Menu resources and music are freed before the match data is built.
    unloadResources();
    inputHandler = null;
    
    stopTrack(-1);
    releaseMusic();
    pauseBriefly();
    if (saveData == null) {
      saveData = new AnimationData();
    }
    // currentValues[4] picks the match mode; the loading pass then runs AnimationData.update until
    // it returns -1 and enters state 10.
    AnimationData.mode = currentValues[4];
    startMatch(10);
  }
  
  private static void loadSaveGame()
  {
    // Portrait of the new player, coloured from colourPicks.
    activePanel = new BoardView(dialogStyle, 3, 0);
    loadPalette(playerPalette, colourPicks);
    activePanel.sprite.setPalette(playerPalette, 0, null);
    initMenuItems();
    // frameData is built once and kept across visits; row 0 has one choice per country, row 1
    // three styles.
    if (frameData == null)
    {
      int i = 2;
      frameData = new byte[8][2];
      frameData[0][1] = (byte)countryNames.length;
      frameData[1][1] = 3;
      for (; i < frameData.length; i++) {
        frameData[i][1] = 1;
      }
    }
    // Coming from the main menu resets every choice; returning from name entry keeps them.
    if (gameState == 7) {
      for (int i = 0; i < frameData.length; i++) {
        frameData[i][0] = 0;
      }
    }
    cursorIndex = 0;
    confirming = false;
    introDone = false;
    // State 21 is updateNewPlayer.
    gameState = 21;
    needsRedraw = true;
  }
  
  private static void startContinueGame()
  {
    activePanel = new BoardView(dialogStyle, 3, 0);
    loadPalette(playerPalette, colourPicks);
    activePanel.sprite.setPalette(playerPalette, 0, null);
    
    // Frames 5 and 6 of dialogSprite are the arrow views the calendar draws through drawSoftKeys.
    boardView = new BoardView(dialogSprite, 5, 0);
    bottomView = new BoardView(dialogSprite, 6, 0);
    
    cursorIndex = 0;
    calendarPanel = -1;
    // State 22 is the calendar; the career player is saved right away.
    gameState = 22;
    // Continuing shows the calendar from the week before the current one.
    firstShownWeek = (byte)(currentWeek - 1);
    needsRedraw = true;
    accessRecordStore(true, 2);
  }
  
  private static void drawShape(int[] circles, int valueRange, int center_x, int center_y, int color)
  {
    // Each vertex lies on a ray from the centre, scaled by its value times valueRange: circles[0]
    // straight up at valueRange * v / 5, [4] and [1] to the upper right and left, [2] and [3] to
    // the lower right and left. With value 6 and range 11 the top vertex is 13 px up and the lower
    // right one 7 px right and 10 px down.
    int c1x = center_x + valueRange * circles[2] * 59 / 500;
    int c1y = center_y + valueRange * circles[2] * 81 / 500;
    
    int c2x = center_x - valueRange * circles[3] * 59 / 500;
    int c2y = center_y + valueRange * circles[3] * 81 / 500;
    
    int c3x = center_x;
    int c3y = center_y - valueRange * circles[0] / 5;
    
    int c4x = center_x + valueRange * circles[4] * 81 / 500;
    int c4y = center_y - valueRange * circles[4] * 30 / 500;
    
    int c5x = center_x - valueRange * circles[1] * 81 / 500;
    int c5y = center_y - valueRange * circles[1] * 30 / 500;
    
    // Only the highlight colour gets a grey fill, drawn as three triangles fanned from the lower
    // right vertex before the outline.
    if (PANEL_BORDER_COLOR == color)
    {
      graphics.setColor(131, 131, 131);
      graphics.fillTriangle(c1x, c1y, c4x, c4y, c3x, c3y);
      graphics.fillTriangle(c1x, c1y, c3x, c3y, c5x, c5y);
      graphics.fillTriangle(c1x, c1y, c5x, c5y, c2x, c2y);
    }
    // The outline runs lower right, right, top, left, lower left and back.
    graphics.setColor(color);
    graphics.drawLine(c1x, c1y, c4x, c4y);
    graphics.drawLine(c4x, c4y, c3x, c3y);
    graphics.drawLine(c3x, c3y, c5x, c5y);
    graphics.drawLine(c5x, c5y, c2x, c2y);
    graphics.drawLine(c2x, c2y, c1x, c1y);
  }
  
  public static void loadPalette(int[] pal, byte[] varCache)
  {
    boolean lastWasLocal = false;
    
    // Entries 0, 14 and 15 are fixed; the six groups fill 1 to 8, 10 to 13, 16 and 17.
    pal[0] = 16711935;
    int count = colourSprites.length;
    pal[14] = -983296;
    pal[15] = -4478437;
    for (int i = 0; i < count; i++)
    {
      // Missing colour sprites load from "/s1". The stream opens at most once per call and is
      // released only when it was opened.
      if (colourSprites[i] == null)
      {
        if (!lastWasLocal)
        {
          loadPages("/s1", false);
          lastWasLocal = true;
        }
        colourSprites[i] = new Sprite();
        
        colourSprites[i].load(readPage(0 + i, null), 0);
      }
      // Group i copies len colours from its palette row to index idx: group 0 gives 1 to 3, 1
      // gives 4 to 6, 2 gives 7 and 8, 3 gives 10, 4 gives 11 to 13 and 5 gives 16 and 17.
      int idx = 1;
      int len = 3;
      switch (i) {
      case 1: 
        idx = 4;
        break;
      case 2: 
        idx = 7;
        len = 2;
        break;
      case 3: 
        idx = 10;
        len = 1;
        break;
      case 4: 
        idx = 11;
        break;
      case 5: 
        idx = 16;
        len = 2;
        break;
      default: 
        break;
      }
      // varCache[i] picks which row of sprite i's palette is used.
      System.arraycopy(colourSprites[i].getPaletteRow(varCache[i]), 0, pal, idx, len);
    }
    if (lastWasLocal) {
      releaseStream();
    }
  }
  
  private static void updateScreen()
  {
    int loadingBarLength = 0;
    // stateAfterLoad picks the loader: AnimationData for a match, InputHandler for a training,
    // runLoadStep for the rest.
    switch (stateAfterLoad)
    {
    case 10: 
      loadingBarLength = AnimationData.update();
      break;
    case 36: 
      loadingBarLength = InputHandler.update();
      break;
    default: 
      loadingBarLength = runLoadStep();
      break;
    }
    // -1 from the loader means done: the state switches to stateAfterLoad, and state 24 also starts the
    // default track.
    if (loadingBarLength == -1)
    {
      resetGameState();
      gameState = stateAfterLoad;
      if (gameState == 24) {
        playDefaultTrack();
      }
      resetKeys();
    }
    else if (loadingBarLength > 100)
    {
      loadingBarLength = 100;
    }
    // The bar is 86 px wide at y 114, so 51 percent fills 43 px.
    drawProgressBar(16776960, 114, 86, 2, loadingBarLength);
    needsRedraw = false;
  }
  
  private static void paintScreen()
  {
    // A full redraw paints the whole backdrop; otherwise only the strip at y 112 to 120 is
    // restored for the blinking prompt.
    if (needsRedraw)
    {
      resetClip();
      graphics.drawImage(backdropImage, 0, 0, 0);
    }
    else
    {
      graphics.setClip(0, 112, 130, 9);
      graphics.drawImage(backdropImage, 0, 0, 0);
    }
    // The button sprite sits at the bottom edge, its top at 130 minus its height.
    buttonStyle.paintFrame(graphics, 0, 0, 130 - buttonStyle.getHeight(0), 0, 0, 0);
    // The prompt shows for 6 frames of every 12.
    if (frameCount % 12 < 6)
    {
      smallFont.setFrame(0);
      smallFont.drawText(graphics, getString(0, 6), 65, 116, 3);
    }
    needsRedraw = false;
    // Key 5, whose bit the fire action also sets, leaves the splash: the button sprite is freed,
    // the backdrop is repainted with the menu frame and the main menu opens with the saved
    // options.
    if ((keyState & 0x20) != 0)
    {
      buttonStyle.dispose(true);
      buttonStyle = null;
      
      bgSprite.setFrame(1);
      bgSprite.paintFrame(backdropImage.getGraphics(), 0, 0, 0, 0, 0, 0);
      
      resetClip();
      
      pauseBriefly();
      
      showMainMenu(false);
      if (hasSaveSlot(1)) {
        accessRecordStore(false, 1);
      }
    }
  }
  
  private static void finishSaveLoad()
  {
    int loadNext = 0;
    // saveData.nextState returns -1 until the match is over; the state it returns is entered after
    // cleanup.
    if ((loadNext = saveData.nextState()) != -1)
    {
      // frameDelay is set again after every match, so only the pass right after it can show hint
      // 5.
      if ((currentValues[1] != 2) && (AnimationData.soundOn) && (AnimationData.stateFlags[1] == 0)) {
        frameDelay = 1;
      } else {
        frameDelay = 0;
      }
      AnimationData.close();
      saveData = null;
      
      pauseBriefly();
      needsRedraw = true;
      gameState = loadNext;
    }
  }
  
  private static boolean isEnabledProperty(String property)
  {
    if ((property != null) && (property.compareTo("del") != 0) && (property.compareTo("no") != 0) && (property.compareTo("") != 0)) {
      return true;
    }
    return false;
  }


	private static void updateAdScreen() {
		// Left (0x1010) and right (0x2040) step through the groups with wrap-around and reset the
		// entry; back returns to the main menu; down and up move within the group and stop at its
		// ends.
		if ((keyState & 0x1010) != 0) {
			// Dropping logoImage makes the next image entry decode its own picture.
			logoImage = null;
			adItem = 0;
			adArea--;
			if (adArea < 0) {
				adArea = adCount - 1;
			}
		} else if ((keyState & 0x2040) != 0) {
			logoImage = null;
			adItem = 0;
			adArea++;
			if (adArea == adCount) {
				adArea = 0;
			}
		} else if ((keyState & 0x8000) != 0) {
			logoImage = null;
			showMainMenu(false);
			adArea = 0;
			adItem = 0;
			return;
		} else {
			if ((keyState & 0x900) != 0) {
				adItem++;
				if (adItem >= adSlots[adArea].length) {
					adItem--;
				}
			} else {
				if ((keyState & 0x404) != 0) {
					adItem--;
					if (adItem < 0) {
						adItem = 0;
					}
				}
			}
		}
		
		// 选中的按钮
		String label = appProperties[adSlots[adArea][adItem]];
		// entry is the property index 0 to 12 that chooses the layout below.
		int entry = adSlots[adArea][adItem];
		
		// 面板2：确定键
		if ((keyState & 0x14020) != 0 && isEnabledProperty(label)) {
			// A confirm on an enabled entry queues its value; run() hands it to platformRequest on
			// the next frame.
			try {
				message = label;
			} catch (final Exception e) {
				e.printStackTrace();
			}
		}
		
		// 面板1：渐变背景色
		for (int i = 0; i < 22; ++i) {
			if (i < 11) {
				// 22 bands of 6 px whose level peaks at band 10: 254 - |i - 10| * 22, so band 0
				// gets 34 and band 21 gets 12.
				graphics.setColor(0, 0, 254 + (i - 10) * 22);
			} else {
				graphics.setColor(0, 0, 254 - (i - 10) * 22);
			}
			graphics.fillRect(0, i * 6, 130, 6);
		}
		// Entry 11 paints a second gradient over the first.
		if (entry == 11) {
			for (int i = 0; i < 22; ++i) {
				if (i < 11) {
					graphics.setColor(0, 137 + (i - 10) * 12, 156 + (i - 10) * 14);
				} else {
					graphics.setColor(0, 137 - (i - 10) * 12, 156 - (i - 10) * 14);
				}
				graphics.fillRect(0, i * 6, 130, 6);
			}
		}
		
		// 面板1：标题图片
		if (entry <= 2) {
			// The picture is decoded once and kept until the area changes or the screen is left.
			if (logoImage == null) {
				logoImage = Image.createImage(iconData[entry], 0, iconData[entry].length);
			}
			graphics.drawImage(logoImage, 65, 15, Graphics.HCENTER | Graphics.TOP);
			final int imageBottom = 15 + logoImage.getHeight();
			// Centres the text in the space between the picture and the bottom of the screen.
			final int textY = imageBottom + (130 - (imageBottom + smallFont.lineHeight())) / 2;
			smallFont2.drawWrapped(graphics, getString(4, 16 + entry), 65, textY, Graphics.HCENTER | Graphics.VCENTER, 120);
		} else if (entry <= 6) {
			creditsMenuSprite.drawFrame(graphics, 18, 65, 25, 0, 0, 0);
		} else if (entry <= 10) {
			creditsMenuSprite.drawFrame(graphics, 19, 65, 25, 0, 0, 0);
		} else if (entry == 12) {
			creditsMenuSprite.drawFrame(graphics, 20, 65, 25, 0, 0, 0);
			smallFont2.drawLabel(graphics, getString(4, 16 + entry), 65, 52, Graphics.HCENTER | Graphics.TOP);
		} else if (entry == 11) {
			creditsMenuSprite.drawFrame(graphics, 17, 65, 30, 0, 0, 0);
			smallFont2.drawLabel(graphics, getString(4, 16 + entry), 65, 72, Graphics.HCENTER | Graphics.VCENTER);
		}
		
		// 面板2：显示循环菜单
		if (entry > 2 && entry <= 10) {
			int listTop;
			// Rows are 18 px; three or more are shifted 20 px down, so four rows start at 20 +
			// (130 - 72) / 2 = 49.
			if (adSlots[adArea].length >= 3) {
				listTop = 20 + (130 - 18 * adSlots[adArea].length) / 2;
			} else {
				listTop = (130 - 18 * adSlots[adArea].length) / 2;
			}
			graphics.setColor(16711680);
			graphics.drawRect(17, listTop + 18 * adItem, 95, 18);
			
			// 子菜单的文字等..
			for (int i = 0; i < adSlots[adArea].length; ++i) {
				String itemText = getString(4, 16 + adSlots[adArea][i]);
				smallFont2.layoutText(itemText, -1);
				// The text offset depends on Sprite.layoutMode after layoutText: 5 px when it is
				// 1, otherwise 2.
				int textOffset = Sprite.layoutMode == 1 ? 5 : 2;
				// Icon frames start at 21 for property 3, so each property from 3 to 10 has its
				// own frame.
				creditsMenuSprite.drawFrame(graphics, 21 + adSlots[adArea][i] - 3, 22, listTop + 1 + i * 18, 0, 0, 0);
				smallFont2.drawLabel(graphics, itemText, 45, listTop + 1 + textOffset + i * 18, Graphics.LEFT | Graphics.TOP);
			}
		}
		
		// 底部命令提示文字闪烁
		if (frameCount % 10 < 5 && isEnabledProperty(label)) {
			if (entry >= 11) {
				graphics.setColor(16711680);
				graphics.fillRect(12, 104, 106, 12);
				smallFont2.drawLabel(graphics, getString(4, 2), 65, 112,
				 Graphics.HCENTER | Graphics.BOTTOM);
			} else {
				if (entry <= 2) {
					graphics.setColor(16711680);
					graphics.fillRect(30, 54, 70, 22);
					smallFont2.drawLabel(graphics, getString(4, 1), 65, 71,
							Graphics.HCENTER | Graphics.BOTTOM);
				}
			}
		}
		// 面板2：左右箭头
		creditsLogoViewA.draw(graphics, 0, 65);
		creditsLogoViewB.draw(graphics, 130, 65);
		
		// 底部命令提示文字
		if (isEnabledProperty(label)) {
			drawHeader(1, 2, true);
		} else {
			drawHeader(1, -1, true);
		}
	}

	// 按当前状态分发更新
	private static void updateState() {
		// Several cases have no return and fall through: 31 into 32, 29 into 30, 1 into 2 and 17
		// into 18, so the entering step and the first update run in one frame.
		switch (gameState) {
		case 38: {
			updateAdScreen();
			return;
		}
		case 31: {
			showLevelMenu();
		}
		case 32: {
			// keyHistory is 49 only when the key '1' follows the sequence *, #, #, * (which leaves
			// 0x2a23232a), because keyPressed then replaces the history with the single key code;
			// this sets phaseCode 4 and rebuilds the level list through state 31.
			if (keyHistory == 49) {
				heightA = keyHistory;
				InputHandler.phaseCode = 4;
				gameState = 31;
			}
			updateGameScreen();
			return;
		}
		case 29: {
			if (!careerMode) {
				playDefaultTrack();
			}
			showDifficultyMenu();
		}
		case 30: {
			updateGame();
			return;
		}
		case 1: {
			// The /it pack stays open for the first loading pass, which reads its pages 1 to 3.
			cursorStyle = loadSprite("/it", true, 0, false);
			// startMatch resets the loading counters and sets state 8, which is then replaced by
			// state 2, so updateSplash rather than updateScreen runs the first pass.
			startMatch(-1);
			startTime = System.currentTimeMillis();
			needsRedraw = true;
			gameState = 2;
		}
		case 2: {
			updateSplash();
			return;
		}
		case 35: {
			// When no training is pending the menu resources are freed; in every case a loading
			// pass runs toward state 36.
			if (InputHandler.pendingCount == 0) {
				unloadResources();
				saveData = null;
				pauseBriefly();
			}
			stopTrack(-1);
			startMatch(36);
			if (inputHandler == null) {
				inputHandler = new InputHandler();
			}
			return;
		}
		case 36: {
			// A returned state below 29 leaves the training, so memory is collected and frameDelay
			// cleared.
			gameState = inputHandler.nextState();
			if (gameState < 29) {
				pauseBriefly();
				frameDelay = 0;
			}
			return;
		}
		case 13: {
			updateSelection();
			return;
		}
		case 5: {
			startMatch(6);
			return;
		}
		case 6: {
			showMainMenu(true);
			careerMode = false;
			updateMainMenu();
			return;
		}
		case 7: {
			careerMode = false;
			updateMainMenu();
			return;
		}
		case 8: {
			updateScreen();
			return;
		}
		case 9: {
			if (updateInfoMenu() == -1) {
				showMainMenu(false);
			}
			return;
		}
		case 11: {
			finishSaveLoad();
			return;
		}
		case 10: {
			// State 10 lasts one frame before finishSaveLoad waits in state 11.
			gameState = 11;
			return;
		}
		case 19: {
			// State 19 is the career new-or-continue screen (mode 2), state 14 the same for
			// tournaments (mode 5).
			handleKeys(2);
			return;
		}
		case 12: {
			updateSetupMenu();
			return;
		}
		case 37: {
			updateScroll();
			return;
		}
		case 14: {
			handleKeys(5);
			return;
		}
		case 15: {
			updateTeamSelect();
			return;
		}
		case 16: {
			startMatch(17);
			return;
		}
		case 17: {
			startLevel(true);
		}
		case 18: {
			drawBoard();
			return;
		}
		case 20: {
			drawNameEntry();
			return;
		}
		case 21: {
			updateNewPlayer();
			return;
		}
		case 22: {
			updateCalendar();
			return;
		}
		case 23: {
			startMatch(24);
			return;
		}
		case 24: {
			drawResults();
			return;
		}
		case 25: {
			drawTitleScreen();
			return;
		}
		case 26: {
			updateSoundMenu();
		}
		}
	}

	private static int updateAboutScreen() {
		// The text is drawn only on a redraw; back restores the font style before leaving.
		if (needsRedraw) {
			drawGradient();
			drawTitle(getString(0, 68), 1, -1, null);
			smallFont.setStyle(0);
			smallFont.drawWrapped(graphics, getString(0, 69), 65, 26, Graphics.HCENTER | Graphics.TOP, 116);
			smallFont.setStyle(1);
			smallFont.drawLabel(graphics, getString(0, 70), 7, 57, 0);
		}
		if ((keyState & 0x8000) != 0) {
			smallFont.setStyle(0);
			return -1;
		}
		needsRedraw = false;
		return 0;
	}

	public static void initInfoMenu() {
		// Two plain rows with no options, so a confirm returns the row index.
		setMenu(new String[] { getString(0, 25), getString(0, 68) }, new String[][] { null, null },
				new int[] { 0, 0 }, new int[] { 0, 0, }, 0, null);
		menuTicks = 0;
		// Only from the main menu does this switch to state 9.
		if (gameState == 7) {
			gameState = 9;
		}
		needsRedraw = true;
	}

	public static int updateInfoMenu() {
		// menuTicks 0 shows the list, 1 the help pages and 2 the about screen.
		if (menuTicks == 0) {
			int choice;
			if (needsRedraw) {
				if (gameState == 9) {
					drawBackdropMessage(getString(0, 71), 1, 2);
				} else {
					drawTitle(getString(0, 71), 1, 2, null);
				}
			}
			// From state 9 the list spans the full width, elsewhere 100 px.
			if ((choice = runSelectList(-1, 59, 12, gameState == 9? 130: 100, needsRedraw)) == -2) {
				menuTicks = 0;
				clearMenuData();
				return -1;
			}
			if (choice >= 0) {
				// Row 0 opens help, row 1 about.
				menuTicks = choice + 1;
				needsRedraw = true;
				return 0;
			}
			if (gameState == 9) {
				needsRedraw = false;
			}
		} else {
			int result;
			if (menuTicks == 1) {
				result = updateHelpScreen();
			} else {
				result = updateAboutScreen();
			}
			if (result == -1) {
				menuTicks = 0;
				needsRedraw = true;
			}
		}
		return 0;
	}

	private static void updateSoundMenu() {
		if (needsRedraw) {
			drawBackdropMessage(getString(1, 8), 1, -1);
		}
		// Redraws only rows that change; runSelectList draws all rows when needsRedraw was set.
		int choice = runSelectList(4, 30, 12, 130, false);
		needsRedraw = false;
		if (choice == -2) {
			clearMenuData();
			showMainMenu(false);
			// Leaving saves the options to slot 1.
			accessRecordStore(true, 1);
		} else if (choice == -4 && cursorIndex == 0) {
			if (baseValues[cursorIndex] == 0) {
				playTrack(6, 1);
			} else {
				stopTrack(-1);
			}
		}
	}

	private static int updateHelpScreen() {
		if ((keyState & 0x8000) != 0) {
			helpPage = 0;
			return -1;
		}
		if ((keyState & 0x3050) != 0) {
			needsRedraw = true;
			if ((keyState & 0x1010) != 0) {
				--helpPage;
			} else {
				++helpPage;
			}
			// Adding helpPageCount before the modulo keeps the index non-negative: going back from
			// page 0 gives (-1 + 4) % 4 = 3.
			helpPage = (helpPage + helpPageCount) % helpPageCount;
		}
		fillRectColor(2567742, 0, 0, 130, 130);
		drawTitle(getString(0, 25), 1, -1, null);
		fillRectColor(PANEL_BORDER_COLOR, 0, 30, 130, 41);
		smallFont2.drawWrapped(graphics, getString(0, 34 + helpPage), 65, 50, Graphics.HCENTER | Graphics.VCENTER, 126);
		smallFont.drawText(graphics, new StringBuffer().append(helpPage + 1).append("/").append(helpPageCount).toString(),
				125, 108, Graphics.RIGHT | Graphics.TOP);
		needsRedraw = false;
		// Restores the title behind the left arrow and animates it, then the same for the right
		// arrow; the arrow views come from the list screen that opened help.
		graphics.setClip(10, 1, 10, 10);
		drawTitle(getString(0, 25), 1, -1, null);
		graphics.setClip(0, 0, 130, 130);
		boardView.animate(10, 5);
		graphics.setClip(112, 1, 10, 10);
		drawTitle(getString(0, 25), 1, -1, null);
		graphics.setClip(0, 0, 130, 130);
		bottomView.animate(120, 5);
		return 0;
	}

	public static void drawKeypad(final int centerX, final int centerY, final int style, final int highlightFrame,
			final int topShift, final int middleShift, final int bottomShift, final boolean showCenter) {
		final Sprite font = smallFont2;
		// Style 2 is a compact grid: 8 px spacing and 4 px circles instead of 14 and 6.
		final int spacing = style == 2 ? 8 : 14;
		final int radius = style == 2 ? 4 : 6;
		// Row y values start 2 px inside the spacing and can be shifted per row.
		final int[] columnX = new int[]{centerX - spacing, centerX, centerX + spacing};
		final int[] rowY = new int[]{centerY - spacing + 2 + topShift, centerY + middleShift,
				centerY + spacing - 2 + bottomShift};
		graphics.setColor(16755989);
		for (int key = 0; key < 9; ++key) {
			if (style == 0) {
				// Style 0 draws eight tiles, 22 to 29, around an empty centre: keys 4 and up move
				// one cell on, so tile 26 sits where key 6 is.
				if (key < 8) {
					// The highlighted tile is drawn with style 1, then the style goes back to 0.
					if (highlightFrame != -1 && 22 + key == highlightFrame) {
						tileSheet.setStyle(1);
					}
					tileSheet.drawPart(graphics, 22 + key, 0,
							columnX[(key >= 4 ? key + 1 : key) % 3],
							rowY[(key >= 4 ? key + 1 : key) / 3]);
					tileSheet.setStyle(0);
				}
			} else {
				// Other styles draw a filled circle per key.
				graphics.fillArc(columnX[key % 3] - radius,
						rowY[key / 3] - radius, 2 * radius, 2 * radius, 0, 360);
			}
			// The centre label 5 shows only when showCenter is set.
			if (key + 1 != 5 || showCenter) {
				font.drawText(graphics, String.valueOf(key + 1), columnX[key % 3],
						rowY[key / 3], Graphics.HCENTER | Graphics.VCENTER);
			}
		}
	}

	private static void updateSetupMenu() {
		if (needsRedraw) {
			drawBackdropMessage(getString(1, 71), 1, 0);
		}
		int choice;
		// -4 means a value changed: mode 3 copies all five into currentValues, mode 4 rebuilds the
		// list for a new event on row 0 and copies rows 1 to 5.
		if ((choice = runSelectList(4, 10, 12, 130, true)) == -4) {
			if (selectedMode == 3) {
				System.arraycopy(cellX, 0, currentValues, 0, 5);
			} else if (selectedMode == 4) {
				if (cursorIndex == 0) {
					eventIndex = cellX[0];
					// Row cellX[0] of eventTable supplies cellX[3..5]. Row 13 drops cellSize, and
					// the menu is rebuilt with the new values.
					cellX[3] = eventTable[eventIndex][1];
					cellX[4] = eventTable[eventIndex][2];
					cellX[5] = eventTable[eventIndex][0];
					if (eventIndex == 13) {
						cellSize = null;
					} else {
						cellSize = new int[] { 3, 4, 5 };
					}
					setMenu(hintNames, menuOptions, cellX, cellY, 0, cellSize);
				}
				System.arraycopy(cellX, 1, currentValues, 0, 5);
			}
			needsRedraw = true;
		}
		int width;
		int height;
		int left;
		if (needsRedraw) {
			// The picture for currentValues[4] is drawn centred between two bars.
			width = iconImages[currentValues[4]].getWidth();
			height = iconImages[currentValues[4]].getHeight();
			left = (130 - width) / 2;
			if (selectedMode == 3) {
				fillRectColor(0, left, 79, width, 2);
				graphics.drawImage(iconImages[currentValues[4]], left, 81, 0);
				fillRectColor(0, left,
						81 + iconImages[currentValues[4]].getHeight(), width, 2);
			} else if (selectedMode == 4) {
				int imageY = 81 + (30 - iconImages[currentValues[4]].getHeight()) / 2 + 3;
				int labelHeight = smallFont2.fontHeight(0) - 2;
				fillRectColor(0, left - 1, imageY - 1,
						width + 2, height + 2 + labelHeight);
				// The label counts the rounds of the event, with string 174 above 1 and 173
				// otherwise.
				int count = eventTable[eventIndex][isDoubleMode() ? 4 : 3];
				int unitKey;
				if (count > 1) {
					unitKey = 174;
				} else {
					unitKey = 173;
				}
				drawButton(new StringBuffer().append(count).append(" ")
						.append(getString(1, unitKey)).toString(),
						left - 1, imageY - 1, width + 2, labelHeight,
						CURSOR_COLOR_DARK, smallFont2, 0, 3);
				graphics.drawImage(iconImages[currentValues[4]], left,
						imageY + labelHeight, 0);
			}
			needsRedraw = false;
		}
		// -3 is a confirm on an option row: it goes on to team selection for mode 3 or to the
		// bracket for mode 4; back (-2) returns to the main menu.
		if (choice == -3) {
			if (selectedMode == 3) {
				clearMenuData();
				enterMainMenu();
			} else if (selectedMode == 4) {
				clearMenuData();
				enterLevelSelect();
			}
		} else if (choice == -2) {
			clearMenuData();
			showMainMenu(true);
		}
	}

	private static void drawScrollPair(final BoardView first, final BoardView second,
			final int x, final int y, final int spacing, final boolean animate) {
		final int gap = 0;
		// Animated views advance their animation; otherwise the current frame is drawn still.
		if (animate) {
			first.animate(x, y);
			second.animate(x + spacing + gap, y);
		} else {
			first.sprite.drawPart(graphics, first.frame, 0, x, y);
			second.sprite.drawPart(graphics, second.frame, 0, x + spacing + gap, y);
		}
	}

	private static void drawListRow(final String title, final String[] options,
			final int titleX, final int y, final int width, final int optionWidth,
			final int optionIndex, final boolean selected, final boolean hideArrows) {
		int margin = 4;

		// A row redraws on a full redraw or, for option rows, when it is selected, so moving the
		// cursor needs needsRedraw.
		if (needsRedraw || options != null && selected) {
			final int top = y;
			final int left = 130 - width >> 1;// 居中时的左边界

			if (selected) {
				graphics.setColor(PANEL_BORDER_COLOR);
			} else {
				graphics.setColor(CURSOR_COLOR_DARK);
			}
			graphics.fillRect(left, top, width, 11);
			smallFont2.setStyle(0);

			if (title != null) {
				smallFont2.setStyle(0);
				int textX = titleX;
				int anchor = Graphics.LEFT | Graphics.VCENTER;
				// titleX -1 centres the title and moves the option area 5 px in from the centre.
				if (titleX == -1) {
           			//居中
					textX = 65;
					anchor = Graphics.HCENTER | Graphics.VCENTER;
					margin = 65 - optionWidth - 5;
				}
				smallFont2.drawText(graphics, title, textX, y + 5, anchor);
			}
			if (options != null) {
				if (!hideArrows) {
					drawScrollPair(boardView, bottomView, 130 - margin - optionWidth, y + 6, optionWidth, selected);
				}
				smallFont2.setStyle(1);
				final int optionX = 130 - margin - optionWidth/2;
				smallFont2.drawText(graphics, options[optionIndex], optionX, y + 5, Graphics.HCENTER | Graphics.VCENTER);
			}
		}
	}

	private static void setMenuItems(final int mode, final String[] items, final String title,
			final int[] filter) {
		labels = items;
		helpText = title;
		itemFilter = filter;
		cursorIndex = 0;
		upMask = 0;
		downMask = 0;
		scrollOffset = 0;
		// Mode bit 1 moves with up and down (also keys 2 and 8), bit 2 with left and right (also
		// keys 4 and 6).
		if ((mode & 1) != 0) {
			upMask |= 0x404;
			downMask |= 0x900;
		}
		if ((mode & 2) != 0) {
			upMask |= 0x1010;
			downMask |= 0x2040;
		}
	}

	private static void resetPanels() {
		labels = null;
		helpText = null;
		itemFilter = null;
	}

	private static void resetMenuStack() {
		stackDepth = 0;
		selectionStack[0] = 0;
		scrollStack[0] = 0;
	}

	public static void pushMenuState() {
		// The stack holds four entries, and each push is matched by a pop.
		selectionStack[stackDepth] = cursorIndex;
		scrollStack[stackDepth] = scrollOffset;
		stackDepth++;
	}

	public static void popMenuState() {
		stackDepth--;
		cursorIndex = selectionStack[stackDepth];
		scrollOffset = scrollStack[stackDepth];
	}

	static void drawTitle(final String title, final int leftCommand, final int rightCommand, final String text) {
		if (dialogSprite != null) {
			dialogSprite.drawPart(graphics, 0, 0, 0, 0);
		}
		if (title != null) {
			// Centred with the width of smallFont.
			final int titleX = (130 - smallFont.stringWidth(title)) / 2;
			smallFont.setStyle(0);
			smallFont.drawText(graphics, title, titleX, 3, 0);
		}
		drawHeader(leftCommand, rightCommand, true);
		if (text != null) {
			fillRectColor(PANEL_BORDER_COLOR, 6, 50, 118, 30);
			smallFont2.drawWrapped(graphics, text, 65, 65, Graphics.HCENTER | Graphics.VCENTER, 116);
		}
	}

	static void drawBackdropMessage(final String title, final int leftCommand, final int rightCommand) {
		// During the match screen of a training (state 36, load phase 3) the game image is drawn
		// under the title instead of the backdrop.
		if (gameState == 36 && InputHandler.loadPhase == 3) {
			graphics.drawImage(AnimationData.screenImage, -AnimationData.scrollX,
					-AnimationData.scrollY, 0);
			AnimationData.refresh();
		} else if (backdropImage != null) {
			graphics.drawImage(backdropImage, 0, 9, 0);
		} else if (bgSprite != null) {
			bgSprite.drawFrame(graphics, 0, 0, 9, 0, 0, 0);
		} else {
			fillRectColor(14668239, 0, 0, 130, 130);
		}
		drawTitle(title, leftCommand, rightCommand, null);
	}

	private static int updateMenuList(final boolean drawList, final int leftCommand, final int rightCommand) {
		// Only drawn lists longer than five rows scroll, showing five rows at a time.
		final int scrolling = labels.length > 5 && drawList?1:0;
		int step = 0;
		int skip = 1;
		
		if ((keyState & upMask) != 0) {
			step = -1;
		} else if ((keyState & downMask) != 0) {
			step = 1;
		}
		
		int result = -1;
		// A move also runs when the cursor is -1 or sits on the first filtered value, so a new
		// list never starts on a skipped row.
		if (step != 0 || cursorIndex == -1 || itemFilter != null && itemFilter[0] == cursorIndex) {
			if (cursorIndex == -1) {
				cursorIndex = 0;
			}
			if (scrolling != 0) {
				// The window scrolls before the cursor moves: with ten rows, down from row 3 makes
				// scrollOffset 1, and wrapping from the last row resets it to 0.
				if (step > 0) {
					if (cursorIndex > 2) {
						if (cursorIndex != labels.length - 1) {
							if (scrollOffset < labels.length - 5) {
								++scrollOffset;
							}
						} else {
							scrollOffset = 0;
						}
					}
				} else {
					// Moving up near the top scrolls back; from row 0 the cursor wraps to the end
					// and the window shows the last five rows.
					if (step < 0 && cursorIndex < scrollOffset + 2) {
						if (cursorIndex == 0) {
							scrollOffset = labels.length - 5;
						} else {
							if (scrollOffset - 1 > 0) {
								--scrollOffset;
							} else {
								scrollOffset = 0;
							}
						}
					}
				}
			}
			// A move with no key steps forward.
			if (step == 0) {
				step = 1;
			}
			// 跳过itemFilter中列出的选项
			while (skip != 0) {
				cursorIndex += step;
				if (cursorIndex == -1) {
					cursorIndex = labels.length - 1;
				} else if (cursorIndex == labels.length) {
					cursorIndex = 0;
				}
				skip = 0;
				if (itemFilter != null) {
					for (int i = 0; i < itemFilter.length && (skip = itemFilter[i] == cursorIndex ? 1 : 0) == 0; ++i) {
					}
				}
			}
			if (step < 0 && cursorIndex == 0) {
				scrollOffset = 0;
			}
			// -3 reports that the cursor moved.
			result = -3;
		}
		
		// Confirm returns the cursor row; the arrow views are dropped so they are rebuilt with the
		// dialog sprite.
		if ((keyState & 0x14020) != 0) {
			if (scrolling != 0) {
				bottomView = null;
				boardView = null;
			}
			return cursorIndex;
		}
		
		// Back returns -2, except on the main menu, where it does nothing.
		if ((keyState & 0x8000) != 0 && gameState != 7) {
			if (scrolling != 0) {
				bottomView = null;
				boardView = null;
			}
			return -2;
		}
		
		if (drawList) {
			int count = labels.length;
			int end;
			int visible;
			
			if(scrolling != 0) {
				end = scrollOffset + 5;
				visible = 5;
			}else{
				end = count;
				visible = count;
			}
			
			// Rows are 15 px, centred in 75 px below y 27: five rows start at 27, three at 42.
			final int listTop = 27 + (75 - visible * 15) / 2;
			
			if (needsRedraw) {
				drawBackdropMessage(helpText, leftCommand, rightCommand);
			} else if (result == -3) {
				int top = listTop;
				int bottom = listTop + (end - scrollOffset) * 15;
				if (scrolling != 0) {
					top = 13;
					bottom = 112;
				}
				// backdropImage is drawn at y 9, so source y is top - 9. This path needs
				// backdropImage to be non-null. While scrolling, the whole band 13..112 is
				// restored, which also covers the arrows.
				graphics.drawRegion(backdropImage, 0, top - 9, 130, bottom - top, 0, 0, top, 0);
			
			}
			
			for (int i = scrollOffset; i < end; ++i) {
				// Only rows inside the window are drawn.
				int rowY = listTop + (i - scrollOffset) * 15;
				//画菜单
				drawSlotRow(needsRedraw || result == -3, i, rowY);
			}
		}
		
		if (scrolling != 0) {
			// When nothing moved, the arrow areas are restored from the backdrop before the arrows
			// animate again.
			if (result != -3 && !needsRedraw) {
				graphics.drawRegion(backdropImage, 28, 4, 8, 10, 0, 28, 13, 0);
				graphics.drawRegion(backdropImage, 28, 93, 8, 10, 0, 28, 102, 0);
			}
			
			// The scroll arrows are created lazily from frames 5 and 6 of dialogSprite.
			if (boardView == null) {
				boardView = new BoardView(dialogSprite, 5, 0);
				bottomView = new BoardView(dialogSprite, 6, 0);
			}
			
			boardView.animate(32, 23);
			bottomView.animate(32, 102);
		}
		return result;
	}

/**
 * Main canvas of the game. All state is static and shared, so every draw helper reads and writes
 * the globals below (graphics, gameState, needsRedraw and so on) rather than taking them as
 * arguments.
 */


    /**
     * Draws one menu row. With flag false only the ad marker is drawn, so the row background and
     * label are left as they are on screen. The row under cursorIndex is highlighted and its label
     * shifted 5 px right.
     */
    private static void drawSlotRow(boolean flag, int row, int yPos) {
        // col is the x of the label: 2 px, or 7 px for the selected row.
        int col = 2;
        if (flag) {
            // Row height comes from module 2 of dialogSprite, the line below each row from module
            // 3.
            int itemSize = dialogSprite.getModuleIndex(2, 0);
            int h = dialogSprite.getModuleHeight(itemSize);
            int rowModule = dialogSprite.getModuleIndex(3, 0);
            int rowModuleHeight = dialogSprite.getModuleHeight(rowModule);
            int rowModuleWidth = dialogSprite.getModuleWidth(rowModule);
            int mode = 3;
            if (row == cursorIndex) {
                col += 5;
                fillRectColor(PANEL_BORDER_COLOR, 7, yPos, 62 + 13, h);
                graphics.drawLine(7, yPos + h + 1, 129, yPos + h + 1);
                mode = 2;
            } else {
                fillRectColor(CURSOR_COLOR_DARK, 2, yPos, 75, h);
                graphics.drawLine(2, yPos + rowModuleHeight + 1, 2 + 75 + rowModuleWidth, yPos + rowModuleHeight + 1);
            }

            dialogSprite.drawFrame(graphics, mode, 0, 75 + col, yPos);
        }
        // The ad row of the main menu (row 6) restores its marker area every call and blinks the
        // marker, 3 frames at each of two x positions, until the ad screen has been visited.
        if (adsEnabled) {
            if (row == 6 && gameState == 7) {
                col = 2 + (row == cursorIndex ? 5 : 0);
                graphics.drawRegion(backdropImage, col + 85 + 2, yPos - 9, 26, 10, 0, col + 85 + 2, yPos, 0);
                smallFont.setPalette(2);
                if (!redrawNeeded) {
                    // blinking marker next to the ad entry
                    if (frameCount % 6 < 3) {
                        creditsMenuSprite.drawAnimFrame(graphics, 16, col + 85 + 3, yPos + 2, 0, 0, 0);
                    } else {
                        creditsMenuSprite.drawAnimFrame(graphics, 16, col + 85 + 3 + 3, yPos + 2, 0, 0, 0);
                    }
                }
            } else {
                smallFont.setPalette(0);
            }
        }
        if (flag) {
            smallFont.drawString(graphics, labels[row], col + 1, yPos + 5, 6);
        }
    }

    private static void drawProgressBar(int color, int yPos, int width, int barH, int e) {
        graphics.setColor(PANEL_BORDER_COLOR);
        // The bar is centred; e of -1 draws it full.
        int x = (130 - width) / 2;
        graphics.drawLine(x, yPos - 2, x + width, yPos - 2);
        graphics.drawLine(x, yPos + barH + 1, x + width, yPos + barH + 1);
        if (e == -1) {
            e = 100;
        }
        fillRectColor(color, x, yPos, (e * width) / 100, barH);
        // The loading text is drawn only on full redraws outside the splash state.
        if (gameState != 2 && needsRedraw) {
            smallFont2.setPalette(0);
            smallFont2.drawString(graphics, getString(0, 8), 65, 129, 33);
        }
    }

    public static void drawHeader(int leftInd, int rightInd, boolean round) {
        // round with a loaded dialogSprite draws the bar frame; otherwise, in state 11 with an
        // active match animation, the bottom strip is cleared.
        if (round && dialogSprite != null) {
            dialogSprite.drawFrame(graphics, 1, 0, 0, 129 + 1);
        } else if (AnimationData.activeIndex != -1 && gameState == 11) {
            fillRectColor(0, 0, 119, 129 + 1, 11);
        }
        smallFont.setPalette(0);
        // String leftInd is anchored at the lower right corner (anchor 40 is RIGHT | BOTTOM) and
        // string rightInd at the lower left; -1 skips a side.
        if (leftInd != -1) {
            smallFont.drawString(graphics, getString(0, leftInd), 65 + 65, 65 + 64, 40);
        }
        if (rightInd != -1) {
            // A label equal to "a" is drawn with smallFont2 instead of smallFont.
            if (getString(0, rightInd).compareTo("a") == 0) {
                smallFont2.drawString(graphics, getString(0, rightInd), 1, 65 + 64, 36);
            } else {
                smallFont.drawString(graphics, getString(0, rightInd), 1, 65 + 64, 36);
            }
        }
    }

    private static void resetValues() {
        // Single mode, the options from baseValues, and mode 0.
        currentValues[0] = 0;
        currentValues[1] = baseValues[3];
        currentValues[2] = baseValues[1];
        currentValues[3] = baseValues[2];
        currentValues[4] = 0;
    }

    private static void chooseRandomPair() {
        // Two different random teams from 0 to 9, then straight to a match.
        playerTeam = randomInt(0, 9);
        do {
            opponentTeam = randomInt(0, 9);
        } while (opponentTeam == playerTeam);
        resetValues();
        startNewGame();
    }

    private static void updateMainMenu() {
        // The exit confirmation: back returns to the menu, confirm ends the app.
        if (infoScreenShown) {
            if (needsRedraw) {
                graphics.drawImage(backdropImage, 0, 9, 0);
                drawTitle(getString(1, 11), 5, 4, getString(0, 22));
                needsRedraw = false;
            }
            if ((keyState & 0x8000) != 0) {
                infoScreenShown = false;
                needsRedraw = true;
                showMainMenu(false);
                return;
            } else if ((keyState & 0x14020) != 0) {
                GloftTO2007.exitApp();
                return;
            }
        } else {
            // Back is ignored in state 7, so selected is a row, or negative for no action.
            int selected = updateMenuList(true, -1, 2);
            needsRedraw = false;
            if (selected < 0) {
                return;
            }
            // With ads, row 6 is the ad screen (mode 100) and the rows after it shift down one, so
            // row 7 gives mode 8 as in the list without ads.
            selectedMode = selected + 2;
            if (adsEnabled) {
                if (selected == 6) {
                    selectedMode = 100;
                }
                if (selected > 6) {
                    selectedMode--;
                }
            }
            // The cursor is saved so showMainMenu can restore it on return.
            pushMenuState();
            // Mode 11 keeps the labels because the exit confirmation is drawn over the menu.
            if (selectedMode != 11) {
                resetPanels();
            }

            switch (selectedMode) {
                // Modes 2 and 6 start a quick match with random teams; 3 and 4 open the match
                // setup and the tournament save screen, 5 the career save screen, 7 the trainings,
                // 8 to 10 options, info and credits, and 11 the exit confirmation.
                case 2:
                case 6:
                    stopTrack(6);
                    chooseRandomPair();
                    break;
                case 3:
                    stopTrack(6);
                    playDefaultTrack();
                    showResultScreen();
                    break;
                case 4:
                    stopTrack(6);
                    playDefaultTrack();
                    enterPreviewB();
                    break;
                case 5:
                    stopTrack(6);
                    playDefaultTrack();
                    enterPreviewA();
                    break;
                case 7:
                    stopTrack(6);
                    gameState = 29;
                    break;
                case 8:
                    showOptionsMenu();
                    break;
                case 9:
                    initInfoMenu();
                    break;
                case 10:
                    enterCredits();
                    break;
                case 11:
                    needsRedraw = true;
                    infoScreenShown = true;
                    break;
                // Opening the ad screen sets redrawNeeded and saves it to slot 12, which stops the
                // marker from then on.
                case 100:
                    redrawNeeded = true;
                    accessRecordStore(true, 12);
                    gameState = 38;
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Scrolls the credits. creditsFrame 0 is the setup pass and any other value is a scrolling
     * frame. The back key leaves the credits and drops the split lines so they are rebuilt next
     * time.
     */
    private static void updateScroll() {
        if ((keyState & 0x8000) != 0) {
            showMainMenu(false);
            creditsFrame = 0;
            creditLines = null;
            resetClip();
            return;
        }
        // creditsSpeed is the scroll speed in pixels per frame, kept within 1..8.
        if ((keyState & 0x900) != 0) {
            creditsSpeed++;
            if (creditsSpeed > 8) {
                creditsSpeed = 8;
            }
        } else if ((keyState & 0x404) != 0) {
            creditsSpeed--;
            if (creditsSpeed < 1) {
                creditsSpeed = 1;
            }
        }
        if (creditsFrame == 0) {
            if (creditLines == null) {
                // Credits come from string 167 of table 1, uppercased; each line break ends a
                // line.
                String str = strings[1][167];
                int lines = 0;
                for (int i = 0, strLen = (str = str.toUpperCase()).length(); i < strLen; i++) {
                    if (str.charAt(i) == '\n') {
                        lines++;
                    }
                }
                creditLines = new String[lines + 1];
                int u = 0;
                while (u < creditLines.length) {
                    try {
                        int k;
                        creditLines[u] = str.substring(0, k = str.indexOf("\n"));
                        str = str.substring(k + 1);
                    } catch (Exception ex) {
                        // the last line has no trailing line break
                        creditLines[lines] = str;
                    }
                    // Line index 2 gets the version appended.
                    if (u == 2) {
                        creditLines[u] = new StringBuffer().append(creditLines[u]).append(new StringBuffer().append("  ").append(version).toString().toUpperCase()).toString();
                    }
                    u++;
                }
            }
            // Starting at -110 lets the first line enter at the bottom of the 110 px area that
            // begins at y 10.
            creditsScroll = 0 - 110;
            creditsFrame = 1;
            firstCreditLine = 0;
            if (lineHeight < smallFont.getLineHeight() + 5) {
                lineHeight = smallFont.getLineHeight() + 5;
            }
        } else {
            // A full redraw paints the title too; otherwise only the area below it is cleared,
            // through the clip.
            if (needsRedraw) {
                resetClip();
                drawGradient();
                drawTitle(strings[1][10], 1, -1, null);
                graphics.setClip(0, 0 + 10, 130, 65 + 65 - 20);
                needsRedraw = false;
            } else {
                graphics.setClip(0, 0 + 10, 130, 65 + 65 - 20);
                drawGradient();
            }
            int lineIndex;
            // Always draws 20 lines starting at firstCreditLine, so creditLines must hold at least
            // firstCreditLine + 20 entries.
            for (lineIndex = 0; lineIndex < 20; lineIndex++) {
                smallFont.drawString(graphics, creditLines[firstCreditLine + lineIndex], 65, 10 + lineHeight * (firstCreditLine + lineIndex) - creditsScroll, 17);
            }
            creditsScroll += creditsSpeed;
            if ((65 + 65 - 20 + creditsScroll) > (lineHeight * 20)) {
                // firstCreditLine becomes the first of the 20 lines whose last one still reaches
                // the bottom of the area. With lineHeight 12 and creditsScroll 150: (110 + 150) /
                // 12 - 20 = 1. It is then clamped so the window ends at the last line.
                firstCreditLine = (65 + 65 - 20 + creditsScroll) / lineHeight - 20;
                if (firstCreditLine >= creditLines.length - 20) {
                    firstCreditLine = creditLines.length - 20;
                }
                // Once the scroll passes the whole text height, the next frame starts over from
                // the setup pass with the same lines.
                if (creditsScroll >= lineHeight * creditLines.length) {
                    creditsFrame = 0;
                    firstCreditLine = 0;
                    return;
                }
            }
        }
        creditsFrame++;
    }

    private static void drawGradient() {
        for (int i = 0; i < 65 + 65; i++) {
            // One line per row with a value rising from 100 to 248 down the screen.
            graphics.setColor(100 + i * 150 / 130);
            graphics.fillRect(0, 0 + i, 130, 1);
        }
    }

    private static void drawSlotFrame(BoardView board, int x, int y) {
        // A 22 by 21 frame; the portrait is clipped to its inside and anchored at its bottom
        // centre.
        fillRectColor(0xFFFFFF, x, y, 22, 21);
        fillRectColor(0x747474, x + 1, y + 1, 20, 19);
        graphics.setClip(x + 1, y + 1, 20, 19);
        board.draw(x + 11, y + 21 + 1);
        resetClip();
    }

    /**
     * compact picks the compact two-column layout, and portraitRight puts its portrait on the right
     * (+58) rather than the left (-22). showDetails redraws the text and stars. The portrait frame
     * is redrawn every call except in double mode with mode 3.
     */
    private static void drawSlotPanel(BoardView board, int team, String label, int x, int y, boolean compact, boolean portraitRight, boolean showDetails) {
        int offsetX;
        int offsetY;
        offsetY = offsetX = 0;
        int startX = x;
        int startY = y;
        if (!compact) {
            if (showDetails) {
                // Tall layout: name bar, slot label at the top right, age and weight on the right
                // half, style text, then a strip with the flag and the stars.
                drawPanel(0x98A5A5, PANEL_BORDER_COLOR, teamNames[team], x, y, 60, 46, 6, smallFont, 1, 6, false);
                drawButton(label, x + 60 - 15, y - 1, 15, 7, PANEL_BORDER_COLOR, smallFont, 1, 6);
                y += 7 + 1;
                x += 30;
                drawButton(new StringBuffer().append(playerAges[team]).append(" ").append(getString(0, 27)).toString(), x, y, 29, 8, CURSOR_COLOR_DARK, smallFont, 0, 6);
                y += 8 + 2;
                drawButton(new StringBuffer().append(playerWeights[team]).append(" ").append(getString(0, 28)).toString(), x, y, 29, 8, CURSOR_COLOR_DARK, smallFont, 0, 6);
                y += 8 + 2;
                x -= 29;
                drawButton(teamStyles[team], x, y + 1, 58, 7, CURSOR_COLOR_DARK, smallFont, 0, 6);
                y += 7 + 2;
                fillRectColor(CURSOR_COLOR_DARK, x, y, 58, dialogSprite.getModuleHeight(dialogSprite.getModuleIndex(7, 0)) + 2);

                tileSheet.drawFrame(graphics, 11 + playerCountries[team], 0, x + 49, y + 2);
            }
            offsetX += 2;
            offsetY += 7;
        } else {
            // Compact layout: the portrait goes outside the panel, 58 px right or 22 px left.
            offsetX += portraitRight ? 58 : -22;
            if (showDetails) {
                drawPanel(0x98A5A5, PANEL_BORDER_COLOR, teamNames[team], x + 1, y, 58, 24, 8, smallFont, 1, 6, false);
                drawButton(label, x + 29 - 17 + 29, y, 18, 7, PANEL_BORDER_COLOR, smallFont, 0, 6);
                x += 2 + 2;
                y += 9;
                drawButton(new StringBuffer().append(playerAges[team]).append(" ").append(getString(0, 27)).toString(), x - 2, y, 28, 7, CURSOR_COLOR_DARK, smallFont, 0, 6);
                drawButton(new StringBuffer().append(playerWeights[team]).append(" ").append(getString(0, 28)).toString(), x + 29 - 2, y, 28, 7, CURSOR_COLOR_DARK, smallFont, 0, 6);
                y += 7;

                tileSheet.drawFrame(graphics, 11 + playerCountries[team], 0, x + 29 + 12, y + 2);
            }
        }
        if (showDetails) {
            // One star per playerStars[team], spaced by the star module's height plus 1.
            for (int j = 0; j < playerStars[team]; j++) {
                dialogSprite.drawFrame(graphics, 7, 0, x + 5 + j * (dialogSprite.getModuleHeight(dialogSprite.getModuleIndex(7, 0)) + 1), y + 4);
            }
        }
        if (!isDoubleMode() || selectedMode != 3) {
            drawSlotFrame(board, startX + offsetX, startY + offsetY);

            // Each call moves the view's animation on by one step.
            updateSlotAnimation(board);
        }
    }

    private static void setSlotSprite(int i, int j) {
        // Image i of actorSprite is the team's picture; j is the panel number the callers pass, so
        // each panel shows its own team.
        dialogStyle.setImage(actorSprite.getImage(i), j, null);
        overlaySprite.setImage(actorSprite.getImage(i), j, null);
    }

    private static void setSlotFrame(int i) {
        // Selects palette i on both portrait sprites; callers pass the panel number.
        dialogStyle.setPalette(i);
        overlaySprite.setPalette(i);
    }

    private static void updateSlotAnimation(BoardView boardview) {
        // A view with no animation or a finished one goes idle with animation 0 and waits 12 to 36
        // frames.
        if (boardview.animSprite == null || boardview.animDone) {
            boardview.setAnimation(dialogStyle, 0, 0);
            boardview.timer = randomInt(12, 36);
            return;
        }
        // A negative loopCount leaves the current animation running.
        if (boardview.loopCount < 0) {
            return;
        }
        if (--boardview.timer > 0) {
            return;
        }
        int i = boardview.animId;
        if (i == 0) {
            // idle: start one of the two random idle animations
            boardview.setAnimation(dialogStyle, randomInt(0, 1) == 0 ? 1 : 2, 0);
            boardview.timer = randomInt(12, 24);
            return;
        }
        int j;
        // From idle animation 1 the follow-up is 5 or 11, from 2 it is 4 or 10, both from
        // overlaySprite; once it finishes, the first branch makes the view idle again.
        if (boardview.animId == 1) {
            j = randomInt(0, 1) == 0 ? 5 : 11;
        } else {
            j = randomInt(0, 1) == 0 ? 4 : 10;
        }
        boardview.setAnimation(overlaySprite, j, -1);
        boardview.timer = 0;
    }

    private static void drawPicker(int yPos, int currVal, int otherVal, int clr) {
        graphics.setColor(CURSOR_COLOR_DARK);
        // A bar 80 px wide between two 26 px shaded edges.
        graphics.fillRect(0 + 25, yPos, 80, 20);
        smallFont.setPalette(1);
        for (int i = 25; i >= 0; i--) {
            int clrval = 0 + 87 + i * 3;
            if (clrval > 255) {
                clrval = 255;
            }
            graphics.setColor(clrval, clrval, clrval);
            graphics.drawLine(105 + i, yPos, 105 + i, yPos + 19);
            graphics.drawLine(0 + 25 - i, yPos, 0 + 25 - i, yPos + 19);
        }

        tileSheet.drawFrame(graphics, 32, 0, 1, yPos + 10 + 2);
        tileSheet.drawFrame(graphics, 33, 0, 129, yPos + 10 + 2);
        int yPos1 = yPos + 10 + 1;
        // five of the ten entries, centred on the current one
        for (int i = 0; i < 5; i++) {
            // d wraps around the ten teams: with currVal 0 the entries are 8, 9, 0, 1, 2, and the
            // middle one at x 64 falls inside the frame at x 52.
            int d = (i + currVal - 2 + 10) % 10;
            int xPos = 0 + 20 + i * 22;
            tileSheet.drawFrame(graphics, 0 + d, 0, xPos, yPos1);
            // In the selection state the first pick gets a marker wherever it shows.
            if (gameState == PAUSED_DIALOG_MODE && otherVal != -1 && d == otherVal) {
                dialogSprite.drawFrame(graphics, 4, 0, xPos, yPos1);
            }
        }

        graphics.setColor(clr);
        graphics.drawRect(52, yPos, 24, 19);
        graphics.drawRect(53, yPos + 1, 22, 17);
        smallFont.setPalette(0);
    }

    private static void updateSelection() {
        int selected;
        // Back returns to the match setup and resets palette 0 on the portrait sprites.
        if ((selected = updateMenuList(false, -1, -1)) == -2) {
            resetPanels();
            showResultScreen();
            setSlotFrame(0);
            return;
        }

        if (selected >= 0 && cursorIndex >= 0) {
            // Double mode 3 collects four picks; single mode 4 needs one pick, and double mode 4
            // and single mode 3 need two.
            if (isDoubleMode() && (selectedMode != 4)) {
                if (menuIndex == -1) {
                    menuIndex = selected;
                }
                int i = findFreeIndex(exhibitionTeams);
                // Only the last slot is free, so this pick ends the selection. It goes to
                // opponentPartnerTeam rather than the array, and slots 0, 1 and 2 become
                // playerTeam, aceCount and opponentTeam in that order.
                if (i == exhibitionTeams.length - 1) {
                    playerTeam = exhibitionTeams[0];
                    aceCount = exhibitionTeams[1];
                    opponentTeam = exhibitionTeams[2];
                    opponentPartnerTeam = selected;
                    resetPanels();
                    startNewGame();
                    return;
                }
                // The pick is stored, and the list now filters every stored pick.
                exhibitionTeams[i] = selected;
                selected = -3;
                // cursorIndex is kept across setMenu, then moved off entries already taken.
                int cursor = cursorIndex;
                setMenuItems(2, getStrings(1, 44, 53), getString(1, 24), exhibitionTeams);
                cursorIndex = cursor;
                skipFilteredIndex();
            } else {
                // Either the first pick exists or this mode needs only one pick.
                if (menuIndex != -1 || ((!isDoubleMode() || (selectedMode != 4)) && (selectedMode != 3))) {
                    if ((selectedMode == 4)) {
                        // In single mode 4 the pick moves into menuIndex, and cursorIndex -1 marks
                        // that there is no second pick.
                        if (!isDoubleMode()) {
                            menuIndex = cursorIndex;
                            cursorIndex = -1;
                        }

                        // Places the chosen team, and the partner in double mode, in a new bracket
                        // of the current group size, then opens the bracket.
                        fillSlots(nodeSpan(lastLevelSize()), menuIndex, cursorIndex);

                        resetPanels();
                        startLevel(true);
                        return;
                    }
                    // Single mode 3: the first pick plays the second.
                    playerTeam = menuIndex;
                    opponentTeam = cursorIndex;

                    resetPanels();
                    startNewGame();
                    return;
                }
                // First of two picks: it is kept in menuIndex and filtered out of the list.
                menuIndex = selected;
                selected = -3;
                itemFilter = new int[]{menuIndex};
                skipFilteredIndex();
            }
        }
        // After a move or pick, the portrait shows the team under the cursor in the slot of the
        // panel being chosen.
        if (selected == -3) {
            if (isDoubleMode() && (selectedMode == 3)) {
                int i;
                if ((i = findFreeIndex(exhibitionTeams)) != -1) {
                    setSlotSprite(cursorIndex, i);
                }
            } else {
                if (menuIndex == -1) {
                    setSlotSprite(cursorIndex, 0);
                } else {
                    setSlotSprite(cursorIndex, 1);
                }
            }
        }
        // pickerMode marks which pick is being made: 25 first, 26 second, 27 an opponent; 27 draws
        // the picker frame in the other colour.
        int pickerMode = 25;
        if (needsRedraw || selected == -3) {
            drawBackdropMessage(helpText, 1, 2);
        }
        if (isDoubleMode() && (selectedMode == 3)) {
            for (int i = 0; i < 4; i++) {
                int cursor = cursorIndex;
                boolean lowerRow = i > 1;
                String str = (i > 0) ? getString(0, 10) : getString(0, 11);
                BoardView board = boardView;
                switch (i) {
                    case 1:
                        board = bottomView;
                        break;
                    case 2:
                        board = activePanel;
                        break;
                    case 3:
                        board = courtSprite;
                        break;
                    default:
                        break;
                }
                if (i == 0) {
                    if (exhibitionTeams[0] != -1) {
                        cursor = exhibitionTeams[0];
                    }
                } else {
                    // Panels after the first appear only once the previous pick exists.
                    if (exhibitionTeams[i - 1] == -1) {
                        break;
                    }
                    if (exhibitionTeams[i] != -1) {
                        cursor = exhibitionTeams[i];
                    }
                    // The lower row gets a bar with string 12 above it.
                    if (i > 1 && (needsRedraw || selected == -3)) {
                        fillRectColor(PANEL_BORDER_COLOR, 0, 75, 130, 14);
                        fillRectColor(CURSOR_COLOR_DARK, 0, 76, 130, 12);
                        smallFont2.setPalette(1);
                        smallFont2.drawString(graphics, getString(0, 12), 65, 79, 17);
                    }
                }
                setSlotFrame(i);
                if (i == 1) {
                    pickerMode = 26;
                } else if (i >= 2) {
                    pickerMode = 27;
                }
                // Odd panels sit on the right, with their portrait on the right.
                boolean portraitRight = i % 2 == 1;
                drawSlotPanel(board, cursor, str, 65 + (portraitRight ? 2 : -60), 47 + (lowerRow ? 46 : 0), true, portraitRight, needsRedraw || selected == -3);
            }
        } else {
            if (needsRedraw || selected == -3) {
                int cursor = cursorIndex;
                int cursor2 = -1;
                if (menuIndex != -1) {
                    cursor = menuIndex;
                    cursor2 = cursorIndex;
                }
                // Skill bars of the first pick, with the second pick's bars below them for
                // comparison.
                drawInfoPanel(1, 97, playerSkills[cursor], cursor2 != -1 ? playerSkills[cursor2] : null, false);
            }

            for (int j = 0; j < 2; j++) {
                int cursor = cursorIndex;
                int x = 2;
                String str = getString(0, 11);
                BoardView board = boardView;
                if (j == 0) {
                    if (menuIndex != -1) {
                        cursor = menuIndex;
                    }
                    setSlotFrame(0);
                } else {
                    // The second panel appears once the first pick exists, with its own palette.
                    if (menuIndex != -1) {
                        x = 2 + 66;
                        board = bottomView;
                        str = getString(0, 10);
                        setSlotFrame(1);
                        smallFont2.setPalette(1);
                    } else {
                        break;
                    }
                }
                if (j == 1) {
                    if (selectedMode != 4) {
                        pickerMode = 27;
                    } else {
                        pickerMode = 26;
                    }
                }

                drawSlotPanel(board, cursor, str, x, 47, false, false, needsRedraw || selected == -3);
            }
        }
        if (needsRedraw || selected == -3) {
            drawPicker(20, cursorIndex, menuIndex, pickerMode != 27 ? PANEL_BORDER_COLOR : 0xB80000);
        }
        needsRedraw = false;
    }

    private static int findFreeIndex(int[] slotList) {
        for (int i = 0; i < slotList.length; i++) {
            if (slotList[i] == -1) {
                return i;
            }
        }
        return -1;
    }

    static String buildLabel(int idx, int row, int col) {
        if (row == -1) {
            return teamNames[idx];
        }
        // row and col are indexes into initials and surnames, joined with no separator.
        return initials[row] + surnames[col];
    }

    private static void drawSlotList(int x, int y, int cursorPos, int cursorMoveIndex, int totalLength) {
        int smallY = 0;
        int bigY = 0;
        // State 15 uses tighter 8 px rows; other screens use 12 px rows.
        if (gameState == 15) {
            smallY = 7;
            bigY = 8;
        } else {
            smallY = 10;
            bigY = 12;
        }
        int gap = bigY - smallY;
        fillRectColor(0x98A5A5, x, y, 55, totalLength * (smallY + gap) + gap);

        for (int i = 0; i < totalLength; i++) {
            int top = y;
            if (isDoubleMode()) {
                // In double mode the rows of a pair are pulled 1 px toward each other, so with 12
                // px rows slots 0 and 1 start at 1 and 11.
                top += i * (smallY + gap) + (i % 2 == 0 ? 1 : -1);
            } else {
                top += i * (smallY + gap);
            }
            String s = null;
            // The cursor row shows the team being placed, filled rows show their entrant, and
            // empty rows are dark.
            if (i == cursorPos) {
                s = teamNames[cursorMoveIndex];
                graphics.setColor(255, 255, 0);
                if (!isDoubleMode()) {
                    graphics.drawRect(x + INDENT_WIDTH - 1, top + gap - 1, 52, smallY + 1);
                }
                graphics.setColor(PANEL_BORDER_COLOR);
            } else if (slotTeams[i] != -1) {
                s = buildLabel(slotTeams[i], slotNames[i][0], slotNames[i][1]);
                graphics.setColor(PANEL_BORDER_COLOR);
            } else {
                graphics.setColor(CURSOR_COLOR_DARK);
            }
            graphics.fillRect(x + INDENT_WIDTH, top + gap, 51, smallY);
            // The player's slot gets string 11 at its right edge.
            if (i == playerSlot) {
                smallFont.setPalette(1);
                smallFont.drawString(graphics, getString(0, 11), x + 55 - INDENT_WIDTH, top + gap + 1, 8);
                smallFont.setPalette(0);
            }
            if (s != null) {
                smallFont2.setPalette(0);
                smallFont.drawString(graphics, s, x + INDENT_WIDTH + INDENT_WIDTH, top + gap + 1, 0);
            }
        }
        // In double mode one frame surrounds the cursor row, offset like the rows.
        if (isDoubleMode() && cursorPos >= 0) {
            graphics.setColor(255, 255, 0);
            int offset = cursorPos % 2 == 0 ? 1 : -1;
            graphics.drawRect(x + INDENT_WIDTH - 1, y + cursorPos * (smallY + gap) + offset + gap, 52, smallY - 1);
        }
    }

    private static int[] collectSlots(int[] slotList) {
        // Used as a list filter so placed teams are skipped; null means no filter.
        int cnt = 0;
        for (int i = 0; i < slotList.length; i++) {
            if (slotList[i] != -1) {
                cnt++;
            }
        }
        if (cnt == 0) {
            return null;
        }
        int[] tmp = new int[cnt];
        int curr = 0;
        for (int i = 0; i < slotList.length; i++) {
            if (slotList[i] != -1) {
                tmp[curr++] = slotList[i];
            }
        }
        return tmp;
    }

    /**
     * Picks uniformly among the zero entries of the first 10 bytes, so teamsTaken needs at least
     * 10 entries. Returns -1 when none is zero.
     */
    private static int findEmptySlot() {
        int cnt = 0;
        for (int i = 0; i < 10; i++) {
            if (teamsTaken[i] == 0) {
                cnt++;
            }
        }
        if (cnt == 0) {
            return -1;
        }
        // pick a random one among the empty slots
        int rand = randomInt(0, cnt - 1);
        int curr = 0;
        for (int i = 0; i < 10; i++) {
            if (teamsTaken[i] == 0) {
                if (curr == rand) {
                    return i;
                }
                curr++;
            }
        }
        return -1;
    }


    /**
     * When playerSlot is -1, the player's entry is placed first, and then every remaining slot
     * below span is filled. A fixedA or fixedB of -1 means the team is picked at random. In double
     * mode the partner slot always gets a team that teamsTaken does not yet mark as taken.
     */
    private static void fillSlots(int span, int fixedA, int fixedB) {
        if (playerSlot == -1) {
            // The player's slot is random within the bracket.
            playerSlot = randomInt(0, span - 1);
            if (fixedA == -1) {
                fixedA = randomInt(0, 9);
            }
            slotTeams[playerSlot] = fixedA;
            teamsTaken[fixedA] = 1;
            if (isDoubleMode()) {
                if (fixedB == -1) {
                    do {
                        fixedB = randomInt(0, 9);
                    } while (teamsTaken[fixedB] != 0);
                }
                slotTeams[partner(playerSlot)] = fixedB;
                teamsTaken[fixedB] = 1;
            }
        }

        // Number of complete groups of stagesPerGroup rounds; with stageCount 7 and stagesPerGroup
        // 3 this is 2.
        int spanGroups = stageCount / stagesPerGroup;

        // Every empty slot below span is filled; slots already set stay.
        for (int i = 0; i < span; i++) {
            if (slotTeams[i] == -1) {
                // With spanGroups 2 the first group takes an unused team half the time, and from
                // the second group on always.
                int free = findEmptySlot();
                // An unused team is taken only if the roll stays within groupsStarted + 1, so this
                // becomes likelier as groupsStarted rises. Otherwise the slot repeats a team id
                // under a generated name pair.
                if (free != -1 && randomInt(1, spanGroups) <= groupsStarted + 1) {
                    teamsTaken[free] = 1;
                } else {
                    if (free == -1) free = randomInt(0, 9);
                    int slot1, slot2, j;
                    // pick a name pair that no slot uses yet
                    do {
                        slot1 = randomInt(0, initials.length - 1);
                        slot2 = randomInt(0, surnames.length - 1);
                        for (j = 0; j < slotNames.length && (slotNames[j][0] != slot1 || slotNames[j][1] != slot2); j++) {
                        }
                    } while (j != slotNames.length);
                    // A slotNames entry other than -1 marks the slot as a generated name, which
                    // slotValue scores lower.
                    slotNames[i][0] = (byte) slot1;
                    slotNames[i][1] = (byte) slot2;
                }
                slotTeams[i] = free;
            }
        }
    }

    /**
     * Steps cursorIndex forward, wrapping from 9 to 0, until it lands on a value not listed in
     * itemFilter. A null filter leaves it unchanged.
     */
    private static void skipFilteredIndex() {
        if (itemFilter == null) {
            return;
        }
        while (true) {
            int i;
            for (i = 0; i < itemFilter.length && cursorIndex != itemFilter[i]; i++) {
            }
            if (i == itemFilter.length) {
                return;
            }
            if (++cursorIndex == 10) {
                cursorIndex = 0;
            }
        }
    }

    private static void drawTitleBar(String ticker) {
        fillRectColor(0x98A5A5, 0, 9, 130, 7);
        graphics.setColor(0);
        graphics.drawLine(0, 9, 129, 9);
        graphics.drawLine(0, 16, 129, 16);
        // scroll the ticker every second frame
        if (frameCount % 2 == 0 && ++tickerOffset == ticker.length()) {
            tickerOffset = 0;
        }
        // Shows at most 35 characters from tickerOffset; near the end the window shortens until it
        // wraps.
        int end = Math.min(tickerOffset + 35, ticker.length());
        String visible = ticker.substring(tickerOffset, end);
        smallFont2.setStyle(1);
        smallFont2.drawText(graphics, visible, 2, 11, 0);
        dialogSprite.draw(graphics, 0, 0, 0, 0);
        int x = (130 - smallFont2.textWidth(helpText)) / 2;
        smallFont2.setStyle(0);
        smallFont2.drawText(graphics, helpText, x, 3, 0);
    }

    private static void updateTeamSelect() {
        int redrawStats = 0;
        int redrawName = 0;
        int action = updateMenuList(false, -1, -1);
        int shownTeam = cursorIndex;
        int emptySlot = findFreeIndex(slotTeams);
        // Ten labels means the list is showing teams to pick. Any other length means it is
        // choosing a slot for selectionStack[stackDepth - 1].
        if (labels.length == 10) {
            // Key 1 fills every empty slot at random, placing the player first if needed, and
            // jumps to the player's team; key 3 empties the bracket and the taken flags.
            if ((keyState & 2) != 0 && emptySlot >= 0) {
                fillSlots(8, -1, -1);
                emptySlot = -1;
                cursorIndex = slotTeams[playerSlot];
                shownTeam = cursorIndex;
                setSlotSprite(cursorIndex, 0);
                needsRedraw = true;
            } else if ((keyState & 8) != 0) {
                for (int i = 0; i < slotTeams.length; i++) {
                    int team;
                    if ((team = slotTeams[i]) != -1) {
                        teamsTaken[team] = 0;
                        slotTeams[i] = -1;
                    }
                }
                playerSlot = -1;
                itemFilter = null;
                emptySlot = 0;
                needsRedraw = true;
            }
            if (action == -2) {
                resetPanels();
                showResultScreen();
                return;
            }
            // A confirm while slots are empty opens the slot list with the chosen team saved on
            // the stack; with a full bracket it starts the first round.
            if (action != -3 || emptySlot < 0) {
                if (action >= 0 && cursorIndex >= 0) {
                    if (emptySlot != -1) {
                        pushMenuState();
                        // Eight null labels: the slot list is used only for its cursor, and the
                        // player's slot, once placed, is filtered so it cannot be replaced.
                        setMenuItems(1, new String[8], getString(1, 24), new int[]{playerSlot});
                        cursorIndex = emptySlot;
                    } else {
                        startLevel(true);
                        // stackDepth 1 lets the next showMainMenu restore the saved cursor.
                        stackDepth = 1;
                    }
                }
            } else {
                redrawStats = 1;
                redrawName = 1;
                setSlotSprite(cursorIndex, 0);
            }
        } else {
            // The team being placed is the cursor value pushed before the slot list opened.
            shownTeam = selectionStack[stackDepth - 1];
            if (action == -2) {
                setMenuItems(2, getStrings(1, 44, 53), getString(1, 24), collectSlots(slotTeams));
                popMenuState();
            } else if (action >= 0 && cursorIndex >= 0) {
                // The first placed team takes the player's slot.
                slotTeams[cursorIndex] = selectionStack[stackDepth - 1];
                if (playerSlot == -1) {
                    playerSlot = cursorIndex;
                }
                teamsTaken[slotTeams[cursorIndex]] = 1;
                setMenuItems(2, getStrings(1, 44, 53), getString(1, 24), collectSlots(slotTeams));
                popMenuState();
                skipFilteredIndex();
                shownTeam = cursorIndex;
                // Once no slot is empty, the view jumps to the player's own team at playerSlot.
                if ((emptySlot = findFreeIndex(slotTeams)) == -1) {
                    cursorIndex = slotTeams[playerSlot];
                    shownTeam = cursorIndex;
                    needsRedraw = true;
                } else {
                    redrawName = 1;
                    redrawStats = 1;
                }
                setSlotSprite(cursorIndex, 0);
            }
        }
        // 0 while the player is placed and slots remain, which selects label 10 and the other
        // frame colour.
        int slotState = playerSlot != -1 && emptySlot != -1 ? 0 : 1;
        if (needsRedraw) {
            drawBackdropMessage(helpText, 1, emptySlot == -1 ? 72 : 2);
        }
        if (labels.length == 10) {
            drawSlotList(73, 41, -1, -1, 8);
        } else {
            drawSlotList(73, 41, cursorIndex, shownTeam, 8);
        }
        drawTitleBar(getString(1, 29));
        drawSlotPanel(boardView, shownTeam, getString(0, slotState != 0 ? 11 : 10), 1, 44, false, false, redrawStats != 0 || needsRedraw);
        if (redrawStats != 0 || needsRedraw) {
            drawInfoPanel(0, 94, playerSkills[shownTeam], null, true);
        }
        if (redrawName != 0 || needsRedraw) {
            drawPicker(18, shownTeam, -1, slotState != 0 ? PANEL_BORDER_COLOR : 0xB80000);
        }
        needsRedraw = false;
    }

    private static boolean hasPendingMarks(int row) {
        for (int i = 0; i < bracketResults[row].length; i++) {
            if (bracketResults[row][i] != 0) return true;
        }
        return false;
    }

    // team strength; slots with a generated name pair count for two thirds
    static int slotValue(int teamId, boolean hasAce) {
        // Team 10 has a fixed strength of 100. Any other team sums five skill and five bonus
        // values. With a total of 300, a generated name gives 300 * 66 / 100 = 198.
        int value = 0;
        if (teamId == 10) return 100;
        for (int i = 0; i < 5; i++) {
            value += playerSkills[teamId][i];
            value += playerBonuses[teamId][i];
        }
        if (hasAce) {
            value = (value * 66) / 100;
        }
        return value;
    }

    /**
     * Simulates every pairing in this row. bracketResults[row][i] and [i + 1] are opponents, and
     * the winner's flag is set to 2.
     */
    private static void resolveRow(int row) {
        for (int i = 0; i < bracketResults[row].length; i += 2) {
            // The two sides are the first-row entries that reached this pair, found by following
            // earlier winners.
            int slotA = findLeaf(row, i);
            int slotB = findLeaf(row, i + 1);
            // In double mode a first-row entry stands for the two slots 2k and 2k + 1, and both
            // add their strength.
            if (isDoubleMode()) {
                slotA <<= 1;
                slotB <<= 1;
            }
            int powerA = 0;
            int powerB = 0;

            powerA += slotValue(slotTeams[slotA], slotNames[slotA][0] != -1);
            powerB += slotValue(slotTeams[slotB], slotNames[slotB][0] != -1);

            if (isDoubleMode()) {
                powerA += slotValue(slotTeams[slotA + 1], slotNames[slotA + 1][0] != -1);
                powerB += slotValue(slotTeams[slotB + 1], slotNames[slotB + 1][0] != -1);
            }
            // Each side wins in proportion to its strength: 300 against 198 wins with chance 300 /
            // 499.
            if (randomInt(0, powerA + powerB) < powerA) {
                bracketResults[row][i] = 2;
            } else {
                bracketResults[row][i + 1] = 2;
            }
        }
    }

    private static int partner(int idx) {
        // Pairs are 0 and 1, 2 and 3, and so on.
        if ((idx & 1) == 0) return idx + 1;
        return idx - 1;
    }

    // follows the winners of earlier rows down to the first row's slot
    private static int findLeaf(int row, int idx) {
        // The base row maps to entries directly.
        if (row == treeDepthBase()) return idx;
        int next = (idx << 1);
        // The larger result wins; a tie follows the first entry.
        if (bracketResults[row - 1][next] < bracketResults[row - 1][next + 1]) {
            next++;
        }
        return findLeaf(row - 1, next);
    }

    private static int nodeIndex(int displayRow) {
        // One row up halves the index: a single-mode player in slot 5 is 5 in row 0, 2 in row 1
        // and 1 in row 2. Double mode shifts once more, since a row-0 entry is a pair of slots.
        return (playerSlot >> (displayRow - treeDepthBase() + (isDoubleMode() ? 1 : 0)));
    }

    private static int nodeSpan(int displayRow) {
        // Slots in a bracket of the given rounds: 3 rounds give 8, and in double mode 2 rounds
        // also give 8.
        return 1 << (displayRow + (isDoubleMode() ? 1 : 0));
    }

    private static void resetRound() {
        for (int round = 0; round < bracketResults.length; round++) {
            for (int i = 0; i < bracketResults[round].length; i++) {
                bracketResults[round][i] = 0;
            }
        }
        currentStage = 0;
        branchAnimating = false;
        confirmed = false;
        lastDirection = 0;
        bestScore = 0;
    }

    private static int currentSlot() {
        // Row of the round being played: with stagesPerGroup 3, stageCount 7 and stage 4, the base
        // is 0 and the row is 1.
        return treeDepthBase() + currentStage % stagesPerGroup;
    }

    /**
     * The bracketResults rows hold 8, 4 and 2 entries. A group of 3 rounds starts at row 0 and a
     * group of 2 at row 1.
     */
    private static int treeDepthBase() {
        return 3 - lastLevelSize();
    }

    /**
     * Rounds in the group holding currentStage: stagesPerGroup for full groups and stageCount %
     * stagesPerGroup for the final one. With stageCount 7 and stagesPerGroup 3, stages 0 to 5 give
     * 3 and stage 6 gives 1. If stageCount divides evenly, currentStage == stageCount gives 0.
     */
    private static int lastLevelSize() {
        if ((currentStage / stagesPerGroup) < (stageCount / stagesPerGroup)) {
            return stagesPerGroup;
        } else {
            return stageCount % stagesPerGroup;
        }
    }

    private static void copySlotOut(int[] dst, int idx) {
        dst[0] = slotTeams[idx];
        dst[1] = slotNames[idx][0];
        dst[2] = slotNames[idx][1];
    }

    private static void copySlotIn(int[] src, int idx) {
        slotTeams[idx] = src[0];
        slotNames[idx][0] = (byte) src[1];
        slotNames[idx][1] = (byte) src[2];
    }

    /**
     * Once a group's last round is won, the next stage starts a new bracket. The player's entry,
     * and its partner in double mode, is held in savedPlayerSlot and savedPartnerSlot while the
     * slots are cleared, then moved to a fresh random slot.
     */
    private static void advanceRound() {
        currentStage++;
        int row = currentSlot();
        int rootRow = treeDepthBase();
        // A new group starts when the next round would be the base row again and rounds remain.
        if (currentStage < stageCount && row == rootRow) {
            copySlotOut(savedPlayerSlot, playerSlot);
            if (isDoubleMode()) {
                copySlotOut(savedPartnerSlot, partner(playerSlot));
            }

            clearSlots();

            playerSlot = randomInt(0, nodeSpan(lastLevelSize()) - 1);
            copySlotIn(savedPlayerSlot, playerSlot);
            if (isDoubleMode()) {
                copySlotIn(savedPartnerSlot, partner(playerSlot));
            }

            // groupsStarted counts the groups started, which raises the chance in fillSlots of
            // meeting unused teams.
            groupsStarted++;
            fillSlots(nodeSpan(lastLevelSize()), -1, -1);

            if (careerMode) {
                saveBracket();
            }
        }
    }

    private static void clearSlots() {
        // New arrays replace the old rows, so any array still referring to the old rows keeps its
        // values.
        bracketResults = new byte[3][];
        bracketResults[0] = new byte[8];
        bracketResults[1] = new byte[4];
        bracketResults[2] = new byte[2];

        for (int i = 0; i < slotTeams.length; i++) {
            slotTeams[i] = -1;
            slotNames[i][0] = -1;
            slotNames[i][1] = -1;
        }
    }

    private static void startGame(int count) {
        stageCount = count;
        currentStage = 0;
        groupsStarted = 0;
        playerSlot = -1;
        // Double mode uses 2 rounds per group because its eight slots hold four pairs.
        stagesPerGroup = isDoubleMode() ? 2 : 3;
        for (int i = 0; i < teamsTaken.length; i++) {
            teamsTaken[i] = 0;
        }

        clearSlots();
    }

    public static boolean isDoubleMode() {
        if (currentValues[0] == 1) return true;
        return false;
    }

    public static void recordScore(int scoreA, int scoreB) {

        // The row of the match just played.
        int row = currentSlot();

        // The first result in a row simulates every pair before the player's pair is written.
        if (!hasPendingMarks(row)) {
            resolveRow(row);
        }
        int idxA = nodeIndex(row), idxB = partner(idxA);
        // The player's pair gets the real scores, which replace the simulated winner flag.
        bracketResults[row][idxA] = (byte) scoreA;
        bracketResults[row][idxB] = (byte) scoreB;
        // Only a win moves on; a loss keeps currentStage so the round can be replayed or the level
        // ends.
        if (scoreA > scoreB) {
            lastDirection = 1;
            advanceRound();
        } else {
            lastDirection = -1;
        }

        if (careerMode) {
            // Career totals add the scores and two AnimationData counters; then the player and
            // bracket are saved and slot 4 is emptied.
            careerStats[2] += scoreA;
            careerStats[3] += scoreB;
            careerStats[4] += AnimationData.values[2][0] + AnimationData.values[6][0];
            careerStats[5] += AnimationData.values[9][0];
            bestScore += AnimationData.bonus;
            accessRecordStore(true, 2);
            accessRecordStore(true, 3);
            writeSaveSlot(4);
            return;
        }

        accessRecordStore(true, 5);
        writeSaveSlot(6);
    }

    private static void drawBoard() {
        int index;
        boolean bonus = false, exit = false;
        boolean dbl = isDoubleMode();
        // skipped is the base row of this group and depth the row being played.
        int skipped = treeDepthBase();
        int depth = currentSlot();
        int cancel = -1, scrollType = -1, done = -1;
        if (!branchAnimating) {
            // No result yet in this bracket: only the start command is offered.
            if (lastDirection == 0) {
                cancel = 2;
            } else if (currentStage >= stageCount) {
                exit = true;
                bonus = true;
                done = 110;
                // After the final match currentStage equals stageCount, which may fall in an empty
                // group. The base row is therefore taken from the previous stage.
                currentStage--;
                skipped = treeDepthBase();
                currentStage++;
                cancel = 2;
            } else {
                // After a win the marker shows where the player advanced.
                if (lastDirection > 0) {
                    bonus = true;
                    if (depth == 3) {
                        done = 112;
                    }
                    cancel = 2;
                } else {
                    // After a loss the career shows message 111; otherwise 109 appears with a back
                    // command to abandon.
                    if (careerMode) {
                        done = 111;
                        scrollType = -1;
                        cancel = 2;
                    } else {
                        done = 109;
                        cancel = 4;
                        scrollType = 5;
                    }
                }
            }
        }
        drawBackdropMessage(getString(1, 28), scrollType, cancel);
        int prev;
        // index is the number of first-row entries, 2^(3 - skipped), doubled in double mode; the
        // list is index * 12 + 2 px tall and centred on y 65, so eight entries give 98 px starting
        // at y 16.
        int posy = 65 - ((prev = (index = 1 << (3 - skipped + (dbl ? 1 : 0))) * 12 + 2) / 2);

        drawSlotList(8, posy, -1, -1, index);
        branchMeet[0] = branchMeet[1] = 0;
        int off = dbl ? 14 : 7;
        // The tree starts 7 px (14 in double mode) into the list so each line meets the middle of
        // a 12 px row; with base row 0 the arm length is 33 / 4 = 8.
        drawTree(63, posy + off, (33 / (4 - skipped)), prev - (off << 1), bracketResults, skipped, CURSOR_COLOR_DARK, 0xFFFF00);
        int view;

        // view is the size of the last group; the trophy appears once the remaining rounds fit in
        // it.
        if (((view = stageCount % stagesPerGroup) == 0)) {
            view = stagesPerGroup;
        }
        if (stageCount - currentStage <= view) {
            Sprite sprite = trophySprites[eventTable[eventIndex][5]];
            sprite.draw(graphics, 0, 0, 96 + sprite.frameWidth(0) / 2, 51 + sprite.frameHeight(0));
        }

        if (branchMeet[0] != 0) {
            if (bonus) {
                drawMarker(branchMeet[0], branchMeet[1]);
            }
        }

        // The round label: strings 108, 107 and 106 for the last three rounds, otherwise the
        // ordinal of the next round.
        if ((view = stageCount - currentStage) > 0) {
            Object spare = null;
            String str;
            if (view <= 3) {
                str = getString(1, 108 - (view - 1));
            } else {
                StringBuffer sb = new StringBuffer();
                str = sb.append(formatRank(currentStage + 1)).append(getString(1, 173)).toString();
            }
            smallFont2.setText(str);
            fillRectColor(CURSOR_COLOR_DARK, 130 - (Sprite.width + 4 + 1), 11, Sprite.width + 4, Sprite.height + 4);
            smallFont2.setStyle(0);
            smallFont2.drawText(graphics, str, 128, 13, Graphics.RIGHT | Graphics.TOP);
        }

        if (!branchAnimating) {
            if (lastDirection != 0) {
                if (done != -1) {
                    String str = getString(1, done);
                    smallFont.setText(str);
                    int posx = (130 - (Sprite.width + 16)) / 2, posy2 = (130 - (Sprite.height + 16)) / 2;
                    graphics.setColor(PANEL_BORDER_COLOR);
                    graphics.drawRect(posx, posy2, Sprite.width + 16, Sprite.height + 16);
                    fillRectColor(CURSOR_COLOR_DARK, posx + 1, posy2 + 1, Sprite.width + 15, Sprite.height + 15);
                    smallFont.setStyle(1);
                    smallFont.drawLabel(graphics, str, 65, posy2 + 10, Graphics.HCENTER | Graphics.TOP);
                }
            }
        }

        // Back is offered only after a loss outside the career; it clears the round data and
        // returns to the menu.
        if (scrollType >= 0 && ((keyState & 0x8000) != 0) && !branchAnimating) {
            if (!exit && !bonus && !careerMode) {
                resetRound();
                showMainMenu(true);
            }
        } else if ((keyState & 0x14020) != 0) {
            // Confirm after the final: the career applies bestScore, counts the event and ends the
            // level, while a tournament returns to the menu and empties its save.
            if (exit) {
                if (careerMode) {
                    reduceHealth(bestScore);
                    int statIndex = eventIndex > 3 ? 0 : 1;
                    careerStats[statIndex]++;
                    accessRecordStore(true, 2);
                    endLevel(false);
                } else {
                    showMainMenu(true);
                    writeSaveSlot(5);
                }
            } else {
                if (!branchAnimating) {
                    // After a loss the row still holds marks, so the player's pair is reset to 0
                    // for a replay. With careerMode, a loss ends the level instead.
                    if (hasPendingMarks(depth)) {
                        int slotIndex = nodeIndex(depth);
                        bracketResults[depth][slotIndex] = bracketResults[depth][partner(slotIndex)] = 0;
                        if (!bonus && careerMode) {
                            endLevel(false);
                        }
                    }
                    // Starts the branch animation; drawTree sets confirmed once the yellow lines
                    // meet.
                    branchAnimating = true;
                    lineProgress = 0;
                }
            }
        }

        if (confirmed) {
            if (!exit) {
                int slot = 0;
                // In the base row the opponent is found from the slot next to the player; later
                // rows take the winner that reached the neighbouring entry.
                if (depth == skipped) {
                    index = partner(playerSlot);
                } else {
                    index = findLeaf(depth, partner(nodeIndex(depth)));
                }
                playerTeam = slotTeams[playerSlot];
                if (dbl) {
                    if (depth == skipped) {
                        // Base-row slots in double mode come in blocks of four, two per team. For
                        // playerSlot 5, the partner 4 lies in the first half, so the opposing
                        // team starts at 6.
                        if (((index % 4) < 2)) {
                            index = (index / 4) * 4 + 2;
                        } else {
                            index = (index / 4) * 4;
                        }
                    } else {
                        // Later rows give a first-row entry, which in double mode is the pair
                        // starting at slot index * 2.
                        index = index << 1;
                    }
                    prev = partner(index);
                    slot = partner(playerSlot);
                    // aceCount takes the partner's team here.
                    aceCount = slotTeams[slot];
                    partnerInitial = slotNames[slot][0];
                    partnerSurname = slotNames[slot][1];
                    opponentPartnerTeam = slotTeams[prev];
                    opponentPartnerInitial = slotNames[prev][0];
                    opponentPartnerSurname = slotNames[prev][1];

                }
                opponentTeam = slotTeams[index];
                opponentInitial = slotNames[index][0];
                opponentSurname = slotNames[index][1];
                startNewGame();
            }
            branchAnimating = false;
            confirmed = false;
        }
    }

    private static int moveCursor(int t) {
        switch (t) {
            // t is one of the direction masks mapKeyCode gives: 1028 up, 2304 down, 4112 left and
            // 8256 right; any other value keeps the position.
            case 1028:
                if (keyRow <= 0) {
                    keyRow = nameGrid.length - 1;
                } else {
                    keyRow--;
                }
                break;
            case 2304:
                if (keyRow >= nameGrid.length - 1) {
                    keyRow = 0;
                } else {
                    keyRow++;
                }
                break;
            case 4112:
                if (keyCol <= 0) {
                    keyCol = nameGrid[0].length - 1;
                } else {
                    keyCol--;
                }
                break;
            case 8256:
                if (keyCol >= nameGrid[0].length - 1) {
                    keyCol = 0;
                } else {
                    keyCol++;
                }
                break;
            default:
                break;
        }
        // Returns the character under the cursor.
        return nameGrid[keyRow][keyCol];
    }

    private static void drawFrame(int color, int x, int y, int tw, int th) {
        // A rectangle outline with its four corner pixels left out.
        graphics.setColor(color);
        graphics.drawLine(x, y + 1, x, y + 1 + th - 2);
        graphics.drawLine(x + 1, y + th, x + 1 + tw - 2, y + th);
        graphics.drawLine(x + tw, y + 1, x + tw, y + 1 + th - 2);
        graphics.drawLine(x + 1, y, x + 1 + tw - 2, y);
    }

    private static void resetCursor() {
        keyRow = 0;
        keyCol = 0;
        gameState = 20;
    }

    private static void drawNameEntry() {
        // The right command appears once the name has 3 characters.
        drawBackdropMessage(getString(1, 152), 1, playerName.length() < 3 ? -1 : 0);
        String message = getString(1, 152);
        int width = smallFont.textWidth(message) + 4;
        drawButton(message, 130 - width >> 1, 17, width, 11, PANEL_BORDER_COLOR, smallFont, 0, Graphics.HCENTER | Graphics.VCENTER);
        // The name box border turns to the highlight colour at the 6-character limit.
        fillRectColor(playerName.length() >= 6 ? 0xFFF000 : PANEL_BORDER_COLOR, 33, 36, 64, 11);
        drawButton(playerName, 34, 37, 62, 9, CURSOR_COLOR_DARK, buttonSprite, 0, Graphics.LEFT | Graphics.VCENTER);
        int x = buttonSprite.frameWidth(0);
        int height2 = buttonSprite.frameHeight(0) + 4;
        fillRectColor(PANEL_BORDER_COLOR, 12, 55, 105, 55);
        fillRectColor(CURSOR_COLOR_DARK, 13, 56, 103, 53);
        for (int row = 0; row < nameGrid.length; row++) {
            for (int col = 0; col < nameGrid[row].length; col++) {
                buttonSprite.drawText(graphics, String.valueOf((char) nameGrid[row][col]), 16 + col * x, 59 + row * height2, Graphics.TOP | Graphics.LEFT);
            }
        }
        // Below 6 characters the cursor frame is drawn and moved; at 6 the header shows strings 20
        // and 0 instead.
        if (playerName.length() < 6) {
            drawFrame(0xFFF000, 14 + keyCol * x, 57 + keyRow * height2, x, height2);
            int holdDirection = -1;
            if ((keyState & 0x404) != 0) {
                holdDirection = 1028;
            } else if ((keyState & 0x900) != 0) {
                holdDirection = 2304;
            } else if ((keyState & 0x1010) != 0) {
                holdDirection = 4112;
            } else if ((keyState & 0x2040) != 0) {
                holdDirection = 8256;
            }
            // keep moving until the cursor is off a blank cell
            for (int cell = 32; cell == 32; cell = moveCursor(holdDirection)) {
            }
        } else {
            drawHeader(20, 0, true);
        }
        if ((keyState & 0x8000) != 0) {
            enterPreviewA();
            return;
        }
        // The 0x10000 key with at least 3 characters goes on to the player setup.
        if ((keyState & 0x10000) != 0 && playerName.length() >= 3) {
            loadSaveGame();
            return;
        }
        // Key 5, or fire, types the character under the cursor; 'b' removes the last one instead.
        if ((keyState & 0x20) != 0) {
            char key;
            if ((key = (char) nameGrid[keyRow][keyCol]) == 'b' && playerName.length() > 0) {
                playerName = playerName.substring(0, playerName.length() - 1);
                return;
            }
            if (playerName.length() < 6 && key != 'b') {
                StringBuffer sb = new StringBuffer();
                playerName = sb.append(playerName).append(key).toString();
            }
        }
    }



    private static void handleKeys(int mode) {
        // mode 2 is the career slot and 5 the tournament slot; hasSave decides whether continue is
        // possible.
        boolean hasSave = hasSaveSlot(mode);
        // Up and down both toggle between row 0 (new) and row 1 (continue).
        if ((keyState & 0x404) != 0) {
            if (cursorIndex == 0) {
                cursorIndex = 1;
            } else {
                cursorIndex = 0;
            }
        } else if ((keyState & 0x900) != 0) {
            if (cursorIndex == 1) {
                cursorIndex = 0;
            } else {
                cursorIndex = 1;
            }
        } else {
            // Back clears both the career and the bracket data in memory, not the saves.
            if ((keyState & 0x8000) != 0) {
                showMainMenu(true);
                resetState();
                resetRound();
                return;
            }
            if ((keyState & 0x14020) != 0) {
                // Starting over discards the old saves of this mode.
                if (cursorIndex == 0) {
                    writeSaveSlot(mode);
                    if (mode == 2) {
                        writeSaveSlot(3);
                        writeSaveSlot(4);
                    } else {
                        writeSaveSlot(6);
                    }
                }
                // The career always plays as team 10, whose strength slotValue fixes at 100.
                if (mode == 2) {
                    careerMode = true;
                    playerTeam = 10;
                    if (cursorIndex == 0) {
                        resetCursor();
                        return;
                    }
                    // A saved bracket in slot 3 resumes the event; otherwise the calendar opens.
                    if (hasSave) {
                        if (hasSaveSlot(3)) {
                            accessRecordStore(false, 3);
                            enterEvent(false);
                            return;
                        }
                        startContinueGame();
                        return;
                    }
                } else if (mode == 5) {
                    if (cursorIndex == 0) {
                        showResultScreen();
                        return;
                    }
                    // Continuing a tournament opens the bracket that enterPreviewB loaded, without
                    // saving again.
                    if (hasSave) {
                        startLevel(false);
                    }
                }
                return;
            }
        }
        // Without a save the confirm label is hidden on the continue row.
        drawBackdropMessage(getString(1, 156), 1, !hasSave && cursorIndex != 0 ? -1 : 2);
        for (int i = 0; i < 2; i++) {
            fillRectColor(10003877, 22, 16 + i * 16, 85, 13);
            graphics.setColor(cursorIndex == i ? PANEL_BORDER_COLOR : CURSOR_COLOR_DARK);
            graphics.fillRect(23, 17 + i * 16, 83, 11);
            String label = null;
            switch (i) {
                case 0:
                    label = getString(1, 155);
                    break;
                case 1:
                    label = getString(1, 156);
                    break;
                default:
                    break;
            }
            smallFont2.setColorMode(0);
            smallFont2.drawString(graphics, label, 65, 22 + i * 16, 3);
        }
        fillRectColor(CURSOR_COLOR_DARK, 5, 53, 120, 60);
        String newText = mode == 2 ? getString(1, 157) : getString(1, 158);
        String noSaveText = getString(1, 30);
        if (cursorIndex == 0) {
            smallFont2.drawWrapped(graphics, newText, 9, 57, 20, 112);
            return;
        }
        if (hasSave) {
            if (mode == 2) {
                drawSlotFrame(boardView, 10, 57);
                smallFont2.setColorMode(1);
                smallFont2.drawString(graphics, playerName, 42, 59, 20);
                smallFont2.setColorMode(0);
                graphics.setColor(10003877);
                graphics.drawLine(42, 68, 108, 68);
                String rankLabel = getString(1, 31);
                smallFont2.drawString(graphics, new StringBuffer().append(rankLabel).append(" ").append(pointsToRank(rankPoints)).toString(), 42, 71, 20);
                graphics.drawLine(42, 80, 108, 80);
                int level = currentWeek + 1;
                String levelText = new StringBuffer().append(getString(1, 32)).append(" ").append(level).toString();
                smallFont2.drawString(graphics, levelText, 42, 83, 20);
                return;
            }
            if (mode == 5) {
                int item = slotTeams[playerSlot];
                tileSheet.drawFrame(graphics, 0 + item, 0, 18, 76);
                graphics.setColor(10003877);
                graphics.drawLine(30, 68, 108, 68);
                smallFont.setColorMode(1);
                smallFont.drawString(graphics, teamNames[item], 31, 60, 20);
                smallFont.setColorMode(0);
                int remaining;
                String status;
                // The stage text matches drawBoard: 176 when done, 108 to 106 for the last three
                // rounds, otherwise an ordinal.
                if ((remaining = stageCount - currentStage) == 0) {
                    status = getString(1, 176);
                } else if (remaining <= 3) {
                    status = getString(1, 108 - (remaining - 1));
                } else {
                    status = new StringBuffer().append(formatRank(currentStage + 1)).append(getString(1, 173)).toString();
                }
                smallFont.drawWrapped(graphics, status, 31, 73, 20, 95);
                return;
            }
        } else {
            smallFont2.drawWrapped(graphics, noSaveText, 9, 57, 20, 110);
        }
    }

    private static void drawLabelPair(String first, String second, int x, int y) {
        smallFont2.setColorMode(0);
        smallFont2.drawString(graphics, first, x, y, 6);
        smallFont2.setColorMode(1);
        int valueX = x + smallFont.stringWidth(first) + 4;
        smallFont2.drawString(graphics, second, valueX, y, 6);
    }

    private static void drawStatsBox(int x, int y) {
        int top = drawTitledBox(getString(0, 32), x, y, 122, 79);
        // Seven rows share the space below the title: (79 - 9) / 7 = 10 px each.
        int rowHeight = (79 - (top - y)) / 7;
        for (int i = 0; i < 7; i++) {
            if (i > 0) {
                graphics.setColor(10003877);
                graphics.drawLine(x + 1, top + i * rowHeight, x + 1 + 122 - 2, top + i * rowHeight);
            }
            int labelX = x + 1 + 3;
            int labelY = top + i * rowHeight + (rowHeight >> 1);
            if (i == 0) {
                buttonSprite.drawString(graphics, playerName, labelX, labelY, 6);
            } else {
                String value = null;
                // Rows 1 to 6 use labels 161 to 166.
                int labelId = i - 1 + 161;
                switch (i) {
                    case 1:
                        value = String.valueOf(pointsToRank(rankPoints));
                        break;
                    case 2:
                        value = String.valueOf(careerStats[0]);
                        break;
                    case 3:
                        value = String.valueOf(careerStats[1]);
                        break;
                    case 4:
                        value = new StringBuffer().append(careerStats[2])
                                .append(" - ").append(careerStats[3]).toString();
                        break;
                    case 5:
                        value = String.valueOf(careerStats[4]);
                        break;
                    case 6:
                        value = String.valueOf(careerStats[5]);
                        break;
                    default:
                        break;
                }
                drawLabelPair(getString(1, labelId), value, labelX, labelY);
            }
        }
    }

    // Draws a titled frame and returns the y coordinate below its title bar.
    private static int drawTitledBox(String title, int x, int y, int width, int height) {
        drawButton(title, x, y, width, height, PANEL_BORDER_COLOR, smallFont, 0, 3);
        fillRectColor(CURSOR_COLOR_DARK, x + 1, y + 9, width - 2, height - 9 - 1);
        return y + 9;
    }

    private static void drawTitleScreen() {
        // Back returns to the calendar; confirm saves the career and goes to the main menu.
        if ((keyState & 0x8000) != 0) {
            startContinueGame();
            return;
        }
        if ((keyState & 0x14020) != 0) {
            accessRecordStore(true, 2);
            showMainMenu(true);
            return;
        }
        drawBackdropMessage(getString(0, 31), 1, 0);
        String title = getString(1, 154);
        int width = smallFont.stringWidth(title) + 4;
        int x = 130 - width >> 1;
        graphics.setColor(16773120);
        graphics.fillRect(x, 16, width, 11);
        graphics.setColor(CURSOR_COLOR_DARK);
        graphics.fillRect(x + 1, 17, width - 2, 9);
        smallFont2.setColorMode(0);
        smallFont2.drawString(graphics, title, 65, 21, 3);
        drawStatsBox(4, 30);
    }

    private static void enterPreviewA() {
        boardView = createEmptyView();
        if (hasSaveSlot(2)) {
            // The cursor starts on continue only when the slot exists, and the preview is
            // recoloured from the loaded colourPicks.
            cursorIndex = 1;
            accessRecordStore(false, 2);
            loadPalette(playerPalette, colourPicks);
            boardView.model.applyPalette(playerPalette, 0, null);
        } else {
            cursorIndex = 0;
        }
        gameState = 19;
        needsRedraw = true;
    }

    private static void enterPreviewB() {
        // Same as enterPreviewA for the tournament save in slot 5, entering state 14.
        boardView = createEmptyView();
        if (hasSaveSlot(5)) {
            cursorIndex = 1;
            accessRecordStore(false, 5);
            loadPalette(playerPalette, colourPicks);
            boardView.model.applyPalette(playerPalette, 0, null);
        } else {
            cursorIndex = 0;
        }
        gameState = 14;
        needsRedraw = true;
    }

    private static void resetState() {
        careerCountry = 0;
        currentWeek = 0;
        eventColumn = 0;
        firstShownWeek = 0;
        rankPoints = 0;
        for (int i = 0; i < 5; i++) {
            skillExperience[i] = 0;
            shownExperience[i] = 0;
            skillLevels[i] = 0;
        }
        handedness = 100;
        for (int i = 0; i < 5; i++) {
            careerStats[i] = 0;
            Records.counts[i] = 0;
            Records.totals[i] = 0;
        }
        careerStats[5] = 0;
        bestScore = 0;
        playerName = "";
        // A new array replaces colourPicks, so any code still holding the old array keeps its
        // values.
        colourPicks = new byte[6];
        frameData = (byte[][]) null;
    }

    private static void drawColorPanel(BoardView view, boolean cycle, boolean full) {
        if (full) {
            // The frame takes the highlight colour while a colour row (cursor 1 to 6) is selected.
            fillRectColor(cursorIndex > 0 && cursorIndex < 7 ? 16773120 : PANEL_BORDER_COLOR, ballX, ballY, 68, 51);
            fillRectColor(10003877, ballX + 1, ballY + 1, 66, 49);
        }
        for (int row = 0; row < 6; row++) {
            boolean selected = cursorIndex - 1 == row;
            // Only the selected row redraws unless full is set.
            if (full || selected) {
                drawRow(row, selected);
            }
        }
        // Cursor rows 1 to 6 are the colour rows. Cycling wraps colourPicks[slot] through 0 to
        // length - 1, so with 4 colours 3 steps forward to 0 and 0 steps back to 3. The palette is
        // then rebuilt and applied to the view.
        if (cycle && cursorIndex - 1 >= 0) {
            int slot = buttonMap[cursorIndex - 1];
            int length = colourChoices[slot].length;
            if ((keyState & 0x1010) != 0) {
                if (colourPicks[slot] < length - 1) {
                    colourPicks[slot]++;
                } else {
                    colourPicks[slot] = 0;
                }
            } else if ((keyState & 0x2040) != 0) {
                if (colourPicks[slot] > 0) {
                    colourPicks[slot]--;
                } else {
                    // colourPicks holds bytes, so a colour list longer than 128 entries would not
                    // round-trip here.
                    colourPicks[slot] = (byte) (length - 1);
                }
            }
            loadPalette(playerPalette, colourPicks);
            view.model.applyPalette(playerPalette, 0, null);
        }
    }

    private static void drawRow(int row, boolean highlighted) {
        int color = highlighted ? PANEL_BORDER_COLOR : CURSOR_COLOR_DARK;
        drawButton(getString(1, 100 + row), ballX + 1, ballY + 8 * row + 2, 66, 7, color, smallFont2, 0, 6);
        // The swatch shows the picked colour of the row's group, centred between the arrows.
        int mapIdx = buttonMap[row];
        int left = ballX + 34 + 10 - 8;
        int right = ballX + 34 + 25 + 8;
        int y = ballY + 8 * row + 1 + 3 + 2;
        int swatch;
        fillRectColor(swatch = colourChoices[mapIdx][colourPicks[mapIdx]], (right + left >> 1) - 3, y - 3, 7, 5);
        drawScrollPair(boardView, bottomView, left, y, 31, highlighted);
    }

    private static void updateNewPlayer() {
        int redrawRows = 0;
        boolean moved = false;
        // row is the frameData row the cursor edits: cursor 0 the country, 7 the style, and the
        // colour rows 1 to 6 map to rows 2 to 7, whose single choice makes left and right do
        // nothing here.
        int row = cursorIndex + 1;
        if (cursorIndex == 7) {
            row = 1;
        } else if (cursorIndex == 0) {
            row = 0;
        }
        if (!confirming) {
            // Up wraps from 0 to 7 and down from 7 to 0; moved asks drawColorPanel for a full
            // redraw.
            if ((keyState & 0x404) != 0) {
                if (cursorIndex <= 0) {
                    cursorIndex = 7;
                } else {
                    cursorIndex--;
                }
                moved = cursorIndex >= 0 && cursorIndex < 7;
                redrawRows = cursorIndex == 6 ? 1 : 0;
                needsRedraw = true;
            } else if ((keyState & 0x900) != 0) {
                if (cursorIndex >= frameData.length - 1) {
                    cursorIndex = 0;
                    redrawRows = 1;
                } else {
                    cursorIndex++;
                }
                moved = cursorIndex > 0 && cursorIndex <= 7;
                needsRedraw = cursorIndex == 7;
            } else if ((keyState & 0x1010) != 0) {
                // Left and right wrap the choice within its count, so three styles go 0, 2, 1 when
                // pressing left.
                if (frameData[row][0] > 0) {
                    frameData[row][0]--;
                } else {
                    frameData[row][0] = (byte) (frameData[row][1] - 1);
                }
            } else if ((keyState & 0x2040) != 0) {
                if (frameData[row][0] < frameData[row][1] - 1) {
                    frameData[row][0]++;
                } else {
                    frameData[row][0] = 0;
                }
            }
        }
        if ((keyState & 0x8000) != 0) {
            // Back first closes the confirmation; otherwise it returns to name entry.
            if (introDone && confirming) {
                confirming = false;
                needsRedraw = true;
                return;
            }
            activePanel = null;
            resetCursor();
            return;
        }
        if ((keyState & 0x14020) != 0) {
            // The second select commits the menu. It copies 5 strengths from the chosen styleSkills
            // row and sets the key map, the description and the category before the game starts.
            if (introDone && confirming) {
                System.arraycopy(styleSkills[frameData[1][0]], 0, skillLevels, 0, 5);
                playStyle = frameData[1][0];
                teamStyles[10] = getString(1, 97 + frameData[1][0]);
                careerCountry = (byte) countryOrder[frameData[0][0]];
                startContinueGame();
                calendarPanel = 2;
                calendarMessage = -1;
                return;
            }
            if (introDone) {
                confirming = true;
                needsRedraw = true;
            }
        }
        // Confirm works only after the cursor has reached the style row once.
        introDone |= cursorIndex == 7;
        if (needsRedraw) {
            int stringId = confirming ? 5 : 1;
            int hint = confirming ? 4 : introDone ? 2 : -1;
            drawBackdropMessage(getString(1, 153), stringId, hint);
        }
        BoardView panel = activePanel;
        ballX = 60;
        ballY = 15;
        int previewX = 0;
        int previewY = 0;
        // Portrait box 22 by 25 at (19, 16), with the view clipped inside.
        fillRectColor(16777215, 19, 16, 22, 25);
        fillRectColor(7631988, 20, 17, 20, 23);
        graphics.setClip(20, 17, 20, 23);
        panel.paint(30, 38);
        graphics.setClip(0, 0, 130, 130);
        drawPanel(10003877, PANEL_BORDER_COLOR, playerName, 4, 43, 50, 22, 9, smallFont2, 0, 3, cursorIndex == 0);
        String categoryName;
        drawButton(categoryName = countryNames[countryOrder[frameData[0][0]]], 14, 55, 29, 8, CURSOR_COLOR_DARK, smallFont2, 0, 6);
        tileSheet.drawFrame(graphics, 11 + countryOrder[frameData[0][0]], 0, 34, 56);
        drawScrollPair(boardView, bottomView, 4, 59, 49, cursorIndex == 0);
        // The style panel redraws on full redraws, while it is selected, or after a wrap to row 0.
        if (needsRedraw || cursorIndex == 7 || redrawRows != 0) {
            int height = 9 * skillNames.length;
            drawPanel(0, PANEL_BORDER_COLOR, getString(1, 97 + frameData[1][0]), 26, 72, 75, height, 8, smallFont2, 0, 3, cursorIndex == 7);
            drawStatBlock(26, 79, styleSkills[frameData[1][0]], null);
            drawScrollPair(boardView, bottomView, 27, 77, 71, cursorIndex == 7);
        }
        // The colour panel updates while a colour row is selected; left and right then cycle its
        // colour.
        if (moved || needsRedraw || cursorIndex > 0 && cursorIndex < 7) {
            drawColorPanel(panel, (keyState & 0x3050) != 0 && cursorIndex > 0 && cursorIndex < 7, moved | needsRedraw);
        }
        // The confirmation box height follows the laid-out line count of the question.
        if (confirming) {
            String question = getString(1, 159);
            smallFont2.layout(question, 110);
            int height = Sprite.layoutMode * smallFont2.lineHeight() + 6;
            int top = 130 - height >> 1;
            fillRectColor(PANEL_BORDER_COLOR, 6, top, 118, height);
            fillRectColor(CURSOR_COLOR_DARK, 7, top + 1, 116, height - 2);
            smallFont2.drawLines(graphics, question, 65, top + 4, 17);
        }
        needsRedraw = false;
    }

    private static String formatRank(int i) {
        // Ranks 1 to 4 use strings 169 to 172 followed by a space; higher ranks show the number.
        return i <= 4 ? new StringBuffer().append(getString(1, 169 + i - 1)).append(
                " ").toString() : String.valueOf(i);
    }

    private static void drawGrid() {
        fillRectColor(PANEL_BORDER_COLOR, 57, 21, 72, 65);
        fillRectColor(10003877, 58, 22, 70, 63);
        int endWeek;
        // Shows at most 4 weeks from firstShownWeek and never goes past week index 51.
        if ((endWeek = firstShownWeek + 4) > 52) {
            endWeek = 52;
        }

        for (int week = firstShownWeek; week < endWeek; ++week) {
            int rowY = 24 + (week - firstShownWeek) * 15;

            for (int v = 0; v < 3; ++v) {
                int color;
                // The whole current week is highlighted. Earlier cells up to index currentWeek * 3
                // + eventColumn in row-major order are drawn as done. For example, currentWeek 2
                // and eventColumn 1 cover cells up to 7.
                if (week == currentWeek) {
                    color = 1613039;
                } else if (week * 3 + v <= currentWeek * 3 + eventColumn) {
                    color = 0;
                } else {
                    color = 6052956;
                }

                fillRectColor(color, 83 + v * 15 - 1, rowY - 1, 15, 15);
                graphics.setColor(10003877);
                graphics.drawRect(83 + v * 15 - 1, rowY - 1, 15, 15);
                // A -1 entry in weekEvents marks an empty cell with no icon.
                if (week >= 0 && weekEvents[week][v] >= 0) {
                    int frame = eventIcons[weekEvents[week][v]];
                    dialogSprite.drawFrame(graphics, frame, 0, 83 + v * 15, rowY);
                }
            }

            // Week -1 draws empty cells without a label.
            if (week >= 0) {
                String label = getString(1, 32);
                String number = new StringBuffer().append("").append(week + 1).toString();
                smallFont2.drawLines(graphics, label, 62, rowY + 2, 20);
                smallFont2.drawLines(graphics, number, 72, rowY + 2 + 6, 17);
            }
        }

        // The yellow frame marks currentWeek and lies inside the grid only when currentWeek is
        // within the 4 shown weeks.
        int frameY = 24 + (currentWeek - firstShownWeek) * 15 - 1;
        graphics.setColor(16776960);
        graphics.drawRect(58, frameY, 69, 15);
    }

    private static void drawSummary() {
        drawPanel(10003877, PANEL_BORDER_COLOR, playerName, 1, 46, 52, 38, 10, smallFont2, 0, 3, false);
        String name;
        drawButton(name = countryNames[careerCountry], 2, 57, 30, 7, CURSOR_COLOR_DARK, smallFont2, 0, 6);
        tileSheet.drawFrame(graphics, 11 + careerCountry, 0, 20, 58);
        String rankText;
        drawButton(rankText = new StringBuffer().append(getString(1, 91)).append(": ").append(pointsToRank(rankPoints)).toString(), 2, 65, 50, 7, CURSOR_COLOR_DARK,
                smallFont2, 0, 6);
        drawButton(getString(1, 92), 2, 73, 50, 10, CURSOR_COLOR_DARK, smallFont2, 0, 6);
        fillRectColor(6052956, 23, 74, 27, 7);
        // The bar is 25 px at 100, so handedness 60 gives 15 px.
        fillRectColor(15400704, 24, 75, 25 * handedness / 100, 5);
    }

    private static void drawMessage() {
        int msgId = -1;
        int table = 1;
        // calendarMessage 0 to 2 pick messages from table 1 and 3 picks one from table 0. Any other
        // value draws nothing and leaves loaded unchanged.
        switch (calendarMessage) {
            case 0:
                msgId = 148;
                break;
            case 1:
                msgId = 151;
                break;
            case 2:
                msgId = 150;
                break;
            case 3:
                msgId = 22;
                table = 0;
                break;
            default:
                break;
        }

        if (msgId != -1) {
            loaded = true;
            String message = getString(table, msgId);
            smallFont2.layout(message, 114);
            int height = Sprite.layoutMode * smallFont2.lineHeight() + 8;
            int top = 130 - height >> 1;
            fillRectColor(PANEL_BORDER_COLOR, 1, top, 128, height);
            fillRectColor(CURSOR_COLOR_DARK, 2, top + 1, 126, height - 2);
            smallFont2.drawLines(graphics, message, 65, top + 2 + 3, 17);
        }
    }

    private static void updateSlotMenu() {
        int slotCount = 0;
        // slots lists the week's columns that hold an event, in column order.
        for (int i = 0; i < 3; i++) {
            if (weekEvents[currentWeek][i] != -1) {
                slotCount++;
            }
        }

        int[] slots = new int[slotCount];
        int filled = 0;
        for (int i = 0; i < 3; i++) {
            if (weekEvents[currentWeek][i] != -1) {
                slots[filled++] = i;
            }
        }

        fillRectColor(10003877, 0, 32, 130, 65);
        fillRectColor(PANEL_BORDER_COLOR, 0, 33, 130, 63);
        // One event is shown with a fixed pointer; two show the pointer at offerIndex unless a
        // message covers them.
        if (slotCount == 1) {
            tileSheet.drawFrame(graphics, 33, 0, 16, 64);
            smallFont.drawWrapped(graphics, getString(1, 119 + weekEvents[currentWeek][slots[0]]), 22, 64, 6, 100);
        } else if (slotCount == 2) {
            if (calendarMessage == -1) {
                if (offerIndex == 0) {
                    tileSheet.drawFrame(graphics, 33, 0, 16, 58);
                } else {
                    tileSheet.drawFrame(graphics, 33, 0, 16, 78);
                }
            }

            smallFont.drawWrapped(graphics, getString(1, 119 + weekEvents[currentWeek][slots[0]]), 22, 55, 20, 100);
            smallFont.drawWrapped(graphics, getString(1, 119 + weekEvents[currentWeek][slots[1]]), 22, 75, 20, 100);
        } else {
            // With 0 or 3 open columns nothing is offered and calendarPanel becomes -1.
            calendarPanel = -1;
        }

        // The pointer moves only while no message is shown (calendarMessage == -1) and wraps within
        // the offered columns.
        if ((keyState & 0x900) != 0 && calendarMessage == -1) {
            if (offerIndex >= slotCount - 1) {
                offerIndex = 0;
            } else {
                ++offerIndex;
            }
        } else if ((keyState & 0x404) != 0 && calendarMessage == -1) {
            if (offerIndex <= 0) {
                offerIndex = slotCount - 1;
            } else {
                --offerIndex;
            }
        } else if ((keyState & 0x14020) != 0) {
            int choice = weekEvents[currentWeek][slots[offerIndex]];
            // Choice 13 skips the rank check. Any other choice whose eventRules limit is below the
            // player's rank sets calendarMessage to 2, which shows message 150 instead of
            // committing.
            if (choice != 13 && calendarMessage == -1 && pointsToRank(rankPoints) > eventRules[choice][2]) {
                calendarMessage = 2;
            } else if (calendarMessage != 2) {
                // A pick commits only when no rejection message is open, and it opens the event
                // text (panel 1).
                eventColumn = (byte) slots[offerIndex];
                offerIndex = 0;
                calendarPanel = 1;
            }
        } else if ((keyState & 0x8000) != 0 && calendarMessage == -1) {
            calendarPanel = -1;
        }
    }

    private static void updateTabMenu() {
        fillRectColor(10003877, 0, 32, 130, 65);
        fillRectColor(PANEL_BORDER_COLOR, 0, 33, 130, 63);
        // Row spacing is 6 px plus half the character height.
        int spacing = 6 + smallFont2.charHeight(0) / 2;
        smallFont2.setColorMode(1);
        smallFont2.drawString(graphics, getString(1, 160), 65, 36, 17);
        smallFont2.setColorMode(0);

        for (int i = 0; i < 3; ++i) {
            String title = getString(1, 79 + i);
            // The current difficulty gets a pointer and the highlight colour.
            if (i == difficulty) {
                int x = 130 - smallFont.stringWidth(title) >> 1;
                tileSheet.drawFrame(graphics, 33, 0, x - 3, 57 + i * spacing + 1);
                smallFont2.setColorMode(1);
            }

            smallFont2.drawString(graphics, title, 65, 57 + i * spacing, 3);
            smallFont2.setColorMode(0);
        }

        if ((keyState & 0x900) != 0) {
            if (calendarMessage == 3) {
                // After select, calendarMessage is 3 and up and down are dropped from heldKeys, so
                // the difficulty stays fixed until back sets calendarMessage to -1.
                heldKeys &= ~0x900;
                return;
            }

            if (difficulty >= 2) {
                difficulty = 0;
            } else {
                ++difficulty;
            }
        } else if ((keyState & 0x404) != 0) {
            if (calendarMessage == 3) {
                heldKeys &= ~0x404;
                return;
            }

            if (difficulty <= 0) {
                difficulty = 2;
            } else {
                --difficulty;
            }
        } else if ((keyState & 0x14020) != 0) {
            calendarMessage = 3;
        } else if ((keyState & 0x8000) != 0) {
            calendarMessage = -1;
        }
    }


	private static void updateCalendar()
    {
        // i and j are the left and right header commands, chosen by which panel or message is
        // open.
        int i = -1;
        int j = -1;
        int[] weekCells;
        if((weekCells = weekEvents[currentWeek])[0] == -1 && weekCells[1] == -1 && weekCells[2] == -1 && calendarPanel == -1 && calendarMessage == -1)
        {
            i = 31;
        } else
        if(calendarPanel == 1)
        {
            j = 72;
            i = 1;
        } else
        if(calendarPanel == -1 && calendarMessage == -1)
        {
            i = 31;
            j = 2;
        } else
        if(calendarMessage == 2)
        {
            i = 1;
        } else
        if(calendarMessage != -1)
        {
            i = 5;
            j = 4;
        } else
        if(calendarPanel == 0)
        {
            i = 1;
            j = 2;
        } else
        if(calendarPanel == 2)
            j = 2;
        drawBackdropMessage(getString(1, 177), i, j);

		drawInfoPanel(0, 99, skillLevels, null, false);
        drawSummary();
        
		// Mask 0x900 is DOWN or '8'. At stage 51 the pending choice is 0, which wraps to the
		// start; otherwise it is 1, which advances. So choice 1 never pushes currentWeek past 51
		// here.
		if((keyState & 0x900) != 0 && calendarPanel == -1 && calendarMessage == -1)
            if(currentWeek == 51)
                calendarMessage = 0;
            else
                calendarMessage = 1;

		// level is the event type of the chosen column; it picks the description text and, at 13
		// and above, a training instead of a bracket.
		int level = weekEvents[currentWeek][eventColumn];
        if((keyState & 0x14020) != 0)
        {
            if(calendarPanel == 1)
            {

                if(level >= 13)
                    gameState = 29;
                else
                    enterEvent(true);
                // The frame ends here after the calendar is drawn once more.
                resetKeys();
                drawGrid();
                drawCursor();
                drawSoftKeys();
                activePanel = null;
                bottomView = null;
                boardView = null;
                return;
            }
            byte confirmedMessage = calendarMessage;
            calendarMessage = -1;
            switch(confirmedMessage)
            {
            case -1:
                int[] currentCells = weekEvents[currentWeek];
                // Confirm on the plain calendar, with events this week, opens the difficulty
                // panel.
                if(calendarPanel == -1 && (currentCells[0] != -1 || currentCells[1] != -1 || currentCells[2] != -1))
                {
                    calendarPanel = 0;
                    offerIndex = 0;
                    resetKeys();
                    drawCursor();
                    drawGrid();
                    updateTabMenu();
                    drawSoftKeys();
                    return;
                }
                break;

            case 1:
                currentWeek++;
                firstShownWeek++;
                // Skipping a week raises handedness by 25: -250 * 100 / 1000 = -25 is subtracted.
                reduceHealth(-250);
                accessRecordStore(true, 2);
                break;

            case 2:
                calendarMessage = 2;
                break;

            // After week 51 the career returns to week 0.
            case 0:
                currentWeek = 0;
                eventColumn = 0;
                firstShownWeek = -1;
                break;

            case 3:
                // The difficulty is confirmed: the week's events are offered next.
                calendarPanel = 2;
                resetKeys();
                break;

            default:
                calendarPanel = -1;
                break;
            }
        } else
        if((keyState & 0x8000) != 0)
            if(calendarMessage == -1 && calendarPanel == -1)
            {
                // Back on the plain calendar opens the stats screen (state 25); otherwise it
                // closes the open message, or returns from the event text to the difficulty panel.
                gameState = 25;
            } else
            if(calendarMessage == 2)
            {
                calendarMessage = -1;
                calendarPanel = -1;
            } else
            if(calendarMessage == 1 || calendarMessage == 0)
                calendarMessage = -1;
            else
            if(calendarMessage == -1 && calendarPanel == 1)
            {
                resetKeys();
                calendarPanel = 0;
            }
        drawCursor();
        drawGrid();
        // The open panel is drawn over the grid, and loaded tells drawSoftKeys to skip the arrows
        // this frame.
        if(calendarPanel == 0)
        {
            loaded = true;
            updateTabMenu();
        } else
        if(calendarPanel == 1)
        {
            loaded = true;
            smallFont2.wrapText(getString(1, 134 + level), 110);
            fillRectColor(10003877, 0, 32, 130, 65);
            fillRectColor(PANEL_BORDER_COLOR, 0, 33, 130, 63);
            smallFont2.drawWrapped(graphics, getString(1, 134 + level), 10, 64, 6, 110);
        }
        if(calendarPanel == 2)
        {
            loaded = true;
            updateSlotMenu();
        }
        drawMessage();
        drawSoftKeys();
    }

    private static void drawCursor()
    {
        if(activePanel != null)
            drawSlotFrame(activePanel, 15, 20);
    }

    private static void drawSoftKeys()
    {
        // The scroll arrows are drawn only on frames where no panel covered them.
        if(boardView != null && bottomView != null)
            if(!loaded)
            {
                boardView.drawAt(93, 21);
                bottomView.drawAt(93, 86);
            } else
            {
                loaded = false;
            }
    }

    private static void nextStage()
    {
        // currentWeek runs 0..51 and wraps to 0. firstShownWeek goes back to -1 together with
        // eventColumn.
        if(currentWeek == 51)
        {
            currentWeek = 0;
            eventColumn = 0;
            firstShownWeek = -1;
        } else
        {
            currentWeek++;
            firstShownWeek++;
        }
    }

    private static void enterEvent(boolean flag)
    {
        if(flag)
        {
            // A new event from the calendar: the player's team goes into a fresh bracket with
            // random opponents.
            eventIndex = weekEvents[currentWeek][eventColumn];
            startGame(eventTable[eventIndex][3]);
            fillSlots(nodeSpan(lastLevelSize()), playerTeam, -1);
            applyLevelSettings();
        }
        // With flag false a saved bracket resumes without saving.
        startLevel(flag);
        needsRedraw = true;
    }

    private static void applyLevelSettings()
    {
        int rank = pointsToRank(rankPoints);
        // Low ranks make matches harder: below rank 10 the level rises by 2, below 50 by 1, capped
        // at 2; difficulty 1 at rank 30 gives 2.
        int level = difficulty;
        if(rank < 10)
            level += 2;
        else
        if(rank < 50)
            level++;
        // isTimedOut is decided before the cap, and only for the final round.
        isTimedOut = level > 2 && currentStage == stageCount - 1;
        if(level > 2)
            level = 2;
        currentValues[1] = level;
        currentValues[2] = eventTable[eventIndex][1];
        currentValues[3] = eventTable[eventIndex][2];
        currentValues[4] = eventTable[eventIndex][0];
    }

    private static void drawResults()
    {
        drawBackdropMessage(getString(1, 168), -1, -1);
        drawPanel(10003877, PANEL_BORDER_COLOR, playerName, 15, 11, 100, 47, 10, smallFont, 0, 3, false);
        String s;
        drawButton(s = (new StringBuffer()).append(getString(1, 94)).append(" ").append(pendingPoints).toString(), 16, 23, 98, 9, CURSOR_COLOR_DARK, smallFont2, 0, 6);
        fillRectColor(CURSOR_COLOR_DARK, 16, 34, 98, 12);
        fillRectColor(10003877, 18, 36, 94, 8);
        // The bar shows progress from the current rank's points toward the next better rank: at
        // rank 36 (775 points) toward 797, 790 points fill 15 * 92 / 22 = 62 px.
        int i = pointsToRank(rankPoints);
        int k = 0;
        // At rank 1 there is no better rank, so the pending points are dropped.
        if(i > 1)
        {
            int j = rankToPoints(i);
            int betterRankPoints;
            int l = (betterRankPoints = rankToPoints(i - 1)) - j;
            k = (rankPoints - j) * 92 / l;
        } else
        {
            pendingPoints = 0;
        }
        fillRectColor(PANEL_BORDER_COLOR, 19, 37, k, 6);
        // Every third frame one point moves over while more than 2 remain, then the rest at once.
        if(frameCount % 3 == 0)
            if(pendingPoints - 1 > 1)
            {
                rankPoints++;
                pendingPoints--;
            } else
            {
                rankPoints += pendingPoints;
                pendingPoints = 0;
            }
        drawButton((new StringBuffer()).append(getString(1, 91)).append(": ").append(pointsToRank(rankPoints)).toString(), 16, 48, 98, 9, CURSOR_COLOR_DARK, smallFont2, 0, 6);
        boolean flag = drawStatList(22, 72);
        drawHeader(-1, flag ? 2 : -1, true);
        // Confirm works once every skill bar has finished; points still pending are added at once.
        if(flag && (keyState & 0x14020) != 0)
        {
            startContinueGame();
            rankPoints += pendingPoints;
            pendingPoints = 0;
        }
    }

    static void endLevel(boolean flag)
    {
        // flag true runs a loading pass before the results (state 23), false shows them directly
        // with the default music.
        gameState = flag ? 23 : 24;
        // Points depend on the rounds won, currentStage; event type 13 and a first-round exit earn
        // none.
        if(currentStage > 0 && weekEvents[currentWeek][eventColumn] != 13)
            pendingPoints = roundPoints[eventRules[eventIndex][7]][currentStage - 1];
        // The week moves on and the event's bracket save is emptied.
        nextStage();
        writeSaveSlot(3);
        writeSaveSlot(4);
        if(!flag)
        {
            stopTrack(-1);
            playDefaultTrack();
        }
        needsRedraw = true;
    }

    public static int adjustForHandedness(int i, ResourceTables h)
    {
        // In the career, for an object whose x is 0, the value is scaled by 30 to 100 percent:
        // handedness 50 keeps 65 percent.
        if(careerMode && ((Tile) (h)).x == 0)
            return i * (30 + (handedness * 70) / 100) / 100;
        else
            return i;
    }

    public static void reduceHealth(int i)
    {
        // Amounts are in tenths of a percent, so 300 lowers it by 30; the result is kept within 0
        // to 100.
        i = 100 * i / 1000;
        handedness -= i;
        if(handedness < 0)
            handedness = 0;
        else
        if(handedness > 100)
            handedness = 100;
    }

    private static int pointsToRank(int points)
    {
        int rank = 0;
        // Piecewise linear, with fewer points giving a larger rank: 0 points is rank 150, 120 is
        // 100, 460 is 50, 1360 is 10, 2960 is 3, and 5960 or more is 1. 790 points give 50 - 330 *
        // 40 / 900 = 36.
        if(points >= 5960)
            rank = 1;
        else
        if(points > 2960)
            rank = 3 - (points - 2960) * 2 / 3000;
        else
        if(points > 1360)
            rank = 10 - (points - 1360) * 7 / 1600;
        else
        if(points > 460)
            rank = 50 - (points - 460) * 40 / 900;
        else
        if(points > 120)
            rank = 100 - (points - 120) * 50 / 340;
        else
            rank = 150 - (points * 50) / 120;
        return rank;
    }

    /**
     * The inverse of pointsToRank, using the same breakpoints. Integer truncation makes it inexact:
     * rank 36 gives 775, while 790 points also map to 36.
     */
    private static int rankToPoints(int rank)
    {
        // Ranks below 1 count as 1, which maps to 5960.
        if(rank <= 0)
            rank = 1;
        int points = 0;
        if(rank >= 100)
            points = (150 - rank) * 120 / 50;
        else
        if(rank >= 50)
            points = 120 + (100 - rank) * 340 / 50;
        else
        if(rank >= 10)
            points = 460 + (50 - rank) * 900 / 40;
        else
        if(rank >= 3)
            points = 1360 + (10 - rank) * 1600 / 7;
        else
        if(rank >= 1)
            points = 2960 + (3 - rank) * 3000 / 2;
        return points;
    }

    public static void addReward(int i, int j)
    {
        for(int skill = 0; skill < 5; skill++)
            shownExperience[skill] = skillExperience[skill];

        int k = -1;
        int l = -1;
	    // Each reward kind credits skillRewards[j] to up to two of the five stats. An unknown kind
	    // credits nothing.
	    switch(i)
        {
        case 0:
            k = 2;
            l = 4;
            break;
        case 1:
            k = 3;
            l = 1;
            break;
        case 2:
            k = 0;
            break;
        case 3:
            k = 3;
            break;
        case 4:
            k = 0;
            l = 4;
            break;
        }
        int rewardAmount = skillRewards[j];
        if(k >= 0)
            skillExperience[k] += rewardAmount;
        if(l >= 0)
            skillExperience[l] += rewardAmount;
	}

    private static boolean drawStatList(int k, int l)
    {
        int boxHeight = 9 * skillNames.length + 3;
        fillRectColor(PANEL_BORDER_COLOR, k, l, 85, boxHeight);
        fillRectColor(10003877, k + 1, l + 1, 83, boxHeight - 2);
        fillRectColor(PANEL_BORDER_COLOR, k, l - 10, 70, 10);
        fillRectColor(10003877, k + 1, (l - 10) + 1, 68, 10);
        fillRectColor(CURSOR_COLOR_DARK, k + 2, (l - 10) + 2, 65, 8);
        smallFont2.drawString(graphics, getString(0, 68), k + 5, l - 5, 6);
        boolean flag = true;
        for(int skill = 0; skill < skillNames.length; skill++)
        {
            fillRectColor(CURSOR_COLOR_DARK, k + 2, l + 9 * skill + 2, 81, 8);
            smallFont2.drawString(graphics, skillNames[skill], k + 3, l + 9 * skill + 3, 20);
            int barX = k + 2 + 85 - 4 - 25 - 2;
            fillRectColor(10003877, barX, l + 9 * skill + 3, 25, 5);
            int levelThreshold = 1;
            // Every fourth frame, the shown value rises by 1/25 of the level threshold
            // skillThresholds[level]. On reaching the threshold, that amount is taken off both
            // values and the level goes up. Stats at level 5 no longer animate.
            if(skillLevels[skill] < 5)
            {
                int barRange = levelThreshold = skillThresholds[skillLevels[skill]];
                int growth = barRange / 25;
                if(shownExperience[skill] != skillExperience[skill])
                {
                    flag = false;
                    if(frameCount % 4 == 0)
                    {
                        shownExperience[skill] += growth;
                        if(shownExperience[skill] >= skillExperience[skill])
                            shownExperience[skill] = skillExperience[skill];
                        if(shownExperience[skill] >= levelThreshold)
                        {
                            skillExperience[skill] -= levelThreshold;
                            shownExperience[skill] -= levelThreshold;
                            skillLevels[skill]++;
                        }
                    }
                    fillRectColor(16773120, barX, l + 9 * skill + 3, Math.min(levelThreshold, skillExperience[skill]) * 25 / levelThreshold, 5);
                }
            }
            if(skillLevels[skill] < 5)
                fillRectColor(PANEL_BORDER_COLOR, barX, l + 9 * skill + 3, Math.min(levelThreshold, shownExperience[skill]) * 25 / levelThreshold, 5);
            smallFont2.drawString(graphics, (new StringBuffer()).append(getString(1, 95)).append(skillLevels[skill]).toString(), 53, l + 9 * skill + 3, 20);
        }

        return flag;
    }

    /**
     * Draws one round of a bracket, then recurses one column to the right. Each pair of entries in
     * roundResults[roundRow] becomes two lines meeting halfway, and the larger value of each pair
     * is drawn in color winnerColor. The row length must be even.
     */
    private static void drawTree(int treeLeft, int treeTop, int armLength, int treeHeight, byte[][] roundResults, int roundRow, int lineColor, int winnerColor)
    {
        int upperColor = 0;
        int lowerColor = 0;
        int joinX = treeLeft + armLength;
        int lastEntry = roundResults[roundRow].length - 1;
        int entryGap;
        // Half the row spacing, rounded up; for example treeHeight 64 and 7 gaps give 9, then 5.
        // The highlight is complete when its vertical part reaches this.
        int halfGap = (1 + (entryGap = treeHeight / lastEntry)) >> 1;
        for(int pairStart = 0; pairStart <= lastEntry; pairStart += 2)
        {
            upperColor = lineColor;
            lowerColor = lineColor;
            if(roundResults[roundRow][pairStart] > roundResults[roundRow][pairStart + 1])
                upperColor = winnerColor;
            else
            if(roundResults[roundRow][pairStart] < roundResults[roundRow][pairStart + 1])
                lowerColor = winnerColor;
            int upperY = treeTop + (pairStart * treeHeight) / lastEntry;
            int lowerY = treeTop + ((pairStart + 1) * treeHeight) / lastEntry;
            int middleY = (upperY + lowerY) >> 1;
            graphics.setColor(upperColor);
            graphics.drawLine(treeLeft, upperY, joinX, upperY);
            graphics.drawLine(joinX, upperY, joinX, middleY);
            graphics.setColor(lowerColor);
            graphics.drawLine(treeLeft, lowerY, joinX, lowerY);
            graphics.drawLine(joinX, lowerY, joinX, middleY);
            int exact = currentSlot();
            int node = nodeIndex(roundRow);
            if(roundRow == exact - 1 && (pairStart == node && upperColor == winnerColor || pairStart + 1 == node && lowerColor == winnerColor))
            {
                branchMeet[0] = joinX;
                branchMeet[1] = middleY;
            }
            // animate the highlighted branch, growing by one pixel per call
            if(branchAnimating && roundRow == exact)
                if(pairStart == node || pairStart + 1 == node)
                {
                    graphics.setColor(0xffff00);
                    if(lineProgress < armLength)
                    {
                        graphics.drawLine(treeLeft, lowerY, treeLeft + lineProgress, lowerY);
                        graphics.drawLine(treeLeft, upperY, treeLeft + lineProgress, upperY);
                    } else
                    {
                        int riseLength = lineProgress - armLength;
                        if(riseLength >= halfGap)
                            riseLength = halfGap;
                        graphics.drawLine(treeLeft, lowerY, treeLeft + armLength, lowerY);
                        graphics.drawLine(treeLeft + armLength, lowerY, treeLeft + armLength, lowerY - riseLength);
                        graphics.drawLine(treeLeft, upperY, treeLeft + armLength, upperY);
                        graphics.drawLine(treeLeft + armLength, upperY, treeLeft + armLength, upperY + riseLength);
                        if(riseLength == halfGap)
                            confirmed = true;
                    }
                }
            }

        if(lastEntry == 1)
        {
            graphics.setColor(lineColor);
            int finalY = treeTop + (treeHeight >> 1);
            graphics.drawLine(treeLeft + armLength, finalY, treeLeft + armLength + armLength, finalY);
        } else
        {
            drawTree(treeLeft + armLength, treeTop + treeHeight / (lastEntry << 1), armLength, (treeHeight * (lastEntry - 1)) / lastEntry, bracketResults, roundRow + 1, lineColor, winnerColor);
        }
        lineProgress++;
    }

    private static void drawMarker(int i, int j)
    {
        int k = i - 10;
        int l = j - 4;
        graphics.setColor(0xffff00);
        graphics.drawRect(k, l, 20, 8);
        fillRectColor(0x6d0505, k + 1, l + 1, 19, 7);
        smallFont2.drawString(graphics, getString(1, 90), k + 10, l + 2, 17);
    }

    private static final void drawSegment(int[] segmentRect, int i, int segmentInset[], int j)
    {
        graphics.setColor(j);
        graphics.fillRect(segmentRect[0], segmentRect[1], segmentRect[2], segmentRect[3]);
        graphics.setColor(i);
        if(segmentInset[0] == 0 || segmentInset[1] == 0)
            return;
        else
            graphics.fillRect(segmentRect[0] + segmentInset[0], segmentRect[1] + segmentInset[1], segmentRect[2] - (segmentInset[0] << 1), segmentRect[3] - (segmentInset[1] << 1));
    }

    private static void drawInfoPanel(int cursorX, int offset, int panelValues[], int comparedValues[], boolean flag)
    {
        if(!flag)
        {
            int frameRect[] = {
                    cursorX, offset, 128, 21
            };
            drawSegment(frameRect, CURSOR_COLOR_DARK, new int[] {
                    1, 1
            },PANEL_BORDER_COLOR);
        } else
        {
            graphics.setColor(PANEL_BORDER_COLOR);
            graphics.drawRect(cursorX, offset, 64, 27);
            graphics.drawRect(cursorX, (offset + 18) - 1, 128, 10);
            graphics.setColor(CURSOR_COLOR_DARK);
            graphics.fillRect(cursorX + 1, offset + 1, 63, 26);
            graphics.fillRect(cursorX + 1, offset + 1 + 17, 127, 9);
        }
        int textTop = (offset + 2);
        for(int l = 0; l < 5; l++)
        {
            int columnLeft;
            int rowStep;
            int rowInColumn;
            // first rows go in the left column, the rest in the right one
            if(l < (flag ? 4 : 3))
            {
                columnLeft = 2;
                rowStep = 6;
                rowInColumn = l;
            } else
            {
                columnLeft = 68;
                rowStep = 6;
                rowInColumn = flag ? l - 1 : l - 3;
            }
            int rowOffset = rowStep * rowInColumn;
            smallFont2.selectPalette(1);
            smallFont2.drawString(graphics, skillNames[l], cursorX + columnLeft, textTop + rowOffset, 20);
            graphics.setColor(0x98a5a5);
            graphics.fillRect(cursorX + columnLeft + 24, textTop + rowOffset, 34, 5);
            graphics.setColor(0xffffff);
            if(gameState != 22 && (selectedMode != 4 || isDoubleMode()) && gameState != 15)
                graphics.fillRect(cursorX + columnLeft + 24, textTop + rowOffset, (panelValues[l] * 34) / 6, 2);
            else
                graphics.fillRect(cursorX + columnLeft + 24, textTop + rowOffset, (panelValues[l] * 34) / 6, 5);
            if(comparedValues != null)
            {
                graphics.setColor(0x6d0505);
                graphics.fillRect(cursorX + columnLeft + 24, textTop + rowOffset + 3, (comparedValues[l] * 34) / 6, 2);
            }
        }

    }

    private static void drawStatBlock(int i, int j, int k[], int comparedValues[])
    {
        graphics.setColor(CURSOR_COLOR_DARK);
        graphics.fillRect(i, j, 74, 37);
        graphics.setColor(PANEL_BORDER_COLOR);
        graphics.drawRect(i, j, 74, 37);
        smallFont2.drawString(graphics, skillNames[0], i + 28, j + 3, 20);
        smallFont2.drawString(graphics, skillNames[1], i + 2, j + 12, 20);
        smallFont2.drawString(graphics, skillNames[2], i + 50, j + 12 + 20, 20);
        smallFont2.drawString(graphics, skillNames[3], i + 2, j + 12 + 20, 20);
        smallFont2.drawString(graphics, skillNames[4], i + 54, j + 10, 20);
        int fullShape[];
        drawShape(fullShape = new int[] {
                6, 6, 6, 6, 6
        }, 11, i + 37, j + 12 + 12, PANEL_BORDER_COLOR);
        drawShape(k, 11, i + 37, j + 12 + 12, 0x24fecc);
        if(comparedValues != null)
            drawShape(comparedValues, 11, i + 37, j + 12 + 12, 0xfe00ae);
    }

    private static void yieldThread()
    {
        Thread.yield();
    }

    public final void run()
    {
        if(musicOn || lowMemory)
        {
            if(musicOn && lowMemory)
            {
                if(pausedByHide)
                {
                    beginPlay();
                    musicOn = false;
                    lowMemory = true;
                } else
                {
                    resumeIfActive();
                    lowMemory = false;
                }
            } else
            if(musicOn)
            {
                beginPlay();
                musicOn = false;
            } else
            {
                resumeIfActive();
                lowMemory = false;
                musicOn = true;
            }
        }
        if(ready)
        {
            if(!active)
            {
                long l = System.currentTimeMillis();
                repaint();
                serviceRepaints();
                tickRepeat();
                long now = System.currentTimeMillis();
                // wait out the rest of an 83 ms frame
                for(long lastCheck = 0L; now - l < 83L && (lastCheck == 0L || 83L - (now - l) >= now - lastCheck); lastCheck = now, now = System.currentTimeMillis())
                {
                    yieldThread();
                    if(l > now)
                        l = now;
                }

                try
                {
                    if(message != null)
                    {
                        stopTrack(-1);
                        Thread.sleep(200L);
                        String s = message;
                        message = null;
                        GloftTO2007.instance.platformRequest(s);
                    }
                }
                catch(Exception _ex)
                {
                    _ex.printStackTrace();
                }
            } else
            {
                yieldThread();
            }
            display.callSerially(this);
        } else
        {
            exitGame();
        }
    }

    private static void exitGame()
    {
        if(ready)
        {
            ready = false;
            return;
        } else
        {
            stopTrack(-1);
            GloftTO2007.instance.notifyDestroyed();
            return;
        }
    }

    protected final void keyReleased(int i)
    {
        int j = mapKeyCode(i);
        // The release latch is set only for keys that were seen pressed. releasedKeys collects
        // every release for releaseKeys.
        if((heldKeys & j) != 0)
            keysReleasedLatch |= j;
        releasedKeys |= j;
    }

    protected final void keyPressed(int i)
    {
        int j = mapKeyCode(i);
        if((heldKeys & j) == 0)
        {
            keyState |= j;
            heldKeys |= j;
        }
        // keeps the last four key codes, newest in the top byte
        if(keyHistory == 0x2a23232a)
        {
            keyHistory = i;
            return;
        } else
        {
            keyHistory = keyHistory >>> 8 | i << 24;
            return;
        }
    }

    public static void resetKeys()
    {
        keyState = 0;
        heldKeys = 0;
        releasedKeys = 0;
        keysReleasedLatch = 0;
    }

    private static void releaseKeys()
    {
        heldKeys &= ~releasedKeys;
        keyState = 0;
        releasedKeys = 0;
        keysReleasedLatch = 0;
    }

    private int mapKeyCode(int i)
    {
        if(i == -10)
            return 0;
        switch(i)
        {
        default:
            switch(getGameAction(i))
            {
            default:
                return 0;

            case 1:
                return 1028;

            case 2:
                return 4112;

            case 5:
                return 8256;

            case 6:
                return 2304;

            case 8:
                return 16416;
            }

        case -21: 
        case -6: 
        case -1: 
            return 65536;

        case -22: 
        case -7: 
        case -4: 
            return 32768;

        case 48: // '0'
            return 1;

        case 49: // '1'
            return 2;

        case 50: // '2'
            return 4;

        case 51: // '3'
            return 8;

        case 52: // '4'
            return 16;

        case 53: // '5'
            return 32;

        case 54: // '6'
            return 64;

        case 55: // '7'
            return 128;

        case 56: // '8'
            return 256;

        case 57: // '9'
            return 512;

        case 42: // '*'
            return 0x40000;

        case 35: // '#'
            return 0x80000;
        }
    }
    // --- Helpers ---

    /** Returns a uniform value from lo to hi, both included. */
    static int randomInt(int lo, int hi) {
        return lo + random.nextInt(hi - lo + 1);
    }

    /** Reads the big-endian 4-byte integer at off. */
    static int readInt(byte[] buf, int off) {
        return (buf[off] << 24) | ((buf[off + 1] & 0xFF) << 16) | ((buf[off + 2] & 0xFF) << 8) | (buf[off + 3] & 0xFF);
    }

    /** Reads the big-endian signed 2-byte integer at off. */
    static short readShort(byte[] buf, int off) {
        return (short) ((buf[off] << 8) | (buf[off + 1] & 0xFF));
    }

    static void swapInts(int[] a, int i, int j) {
        int t = a[i];
        a[i] = a[j];
        a[j] = t;
    }

    static void swapObjects(Object[] a, int i, int j) {
        Object t = a[i];
        a[i] = a[j];
        a[j] = t;
    }

    static void resetClip() {
        graphics.setClip(0, 0, 130, 130);
    }

    /** Returns the strings from id to last of a table, both included. */
    static String[] getStrings(int table, int id, int last) {
        String[] result = new String[last - id + 1];
        for (int i = 0; i < result.length; i++) {
            result[i] = getString(table, id + i);
        }
        return result;
    }

    static void reclaimMemory() {
        System.gc();
    }

    /** Gives memory back after objects were freed, and the other threads a moment. */
    static void pauseBriefly() {
        reclaimMemory();
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
        }
    }

    // --- Resource packs ---

    /**
     * Opens a resource pack: a page count, the end offset of each page, then the pages, all
     * big-endian. With preload every page is read at once; otherwise readPage reads a page when it
     * is first asked for, so pages that are not preloaded must be asked for in rising order.
     */
    static void loadPages(String pack, boolean preload) {
        releaseStream();
        try {
            DataInputStream in = new DataInputStream(GameCanvas.class.getResourceAsStream(pack));
            packIndex = in.readInt();
            packOffsets = new int[packIndex + 1];
            for (int i = 1; i <= packIndex; i++) {
                packOffsets[i] = in.readInt();
            }
            packData = new byte[packIndex][];
            packOffset = 0;
            resourceStream = in;
        } catch (Exception e) {
            throw new RuntimeException(new StringBuffer("resource pack ").append(pack).append(": ").append(e).toString());
        }
        if (preload) {
            for (int i = 0; i < packIndex; i++) {
                readPage(i, null);
            }
        }
    }

    /**
     * Returns a page of the open pack, each page in an array of its own; the array is kept until
     * releasePage or releaseStream.
     */
    static byte[] readPage(int page, byte[] buf) {
        if (packData[page] == null) {
            try {
                DataInputStream in = (DataInputStream) resourceStream;
                in.skipBytes(packOffsets[page] - packOffset);
                packData[page] = new byte[packOffsets[page + 1] - packOffsets[page]];
                in.readFully(packData[page]);
                packOffset = packOffsets[page + 1];
            } catch (IOException e) {
                throw new RuntimeException(new StringBuffer("resource page ").append(page).append(": ").append(e).toString());
            }
        }
        return packData[page];
    }

    static void releasePage(int page) {
        packData[page] = null;
    }

    static void releaseStream() {
        if (resourceStream != null) {
            try {
                resourceStream.close();
            } catch (IOException e) {
            }
        }
        resourceStream = null;
        packOffsets = null;
        packData = null;
    }

    /**
     * Builds a sprite from a page, of the pack that is open when pack is null.
     */
    static Sprite loadSprite(String pack, boolean preload, int page, boolean closeAfter) {
        if (pack != null) {
            loadPages(pack, preload);
        }
        Sprite sprite = new Sprite();
        sprite.load(readPage(page, null), 0);
        if (closeAfter) {
            releaseStream();
        }
        return sprite;
    }

    /**
     * Stores a string table: the data page holds the texts one after another, the index page a
     * short start offset per text and then the end. Every text is decoded at once, because some
     * screens read strings[table] directly.
     */
    static void setStrings(int table, byte[] data, byte[] index) {
        resourceBlobs[table] = data;
        pageIndex[table] = new short[index.length / 2];
        for (int i = 0; i < pageIndex[table].length; i++) {
            pageIndex[table][i] = readShort(index, i * 2);
        }
        strings[table] = new String[pageIndex[table].length - 1];
        for (int i = 0; i < strings[table].length; i++) {
            strings[table][i] = new String(data, pageIndex[table][i], pageIndex[table][i + 1] - pageIndex[table][i]);
        }
    }

    static String getString(int table, int id) {
        return strings[table][id];
    }

    static void clearStrings(int table) {
        strings[table] = null;
        resourceBlobs[table] = null;
        pageIndex[table] = null;
    }

    // --- Frame loop and loading ---

    /** Draws a frame: the handler of the current state runs on the screen's Graphics. */
    public void paint(Graphics g) {
        graphics = g;
        updateState();
    }

    /**
     * Hidden, the game stands still (active) and run() stops its music at the next frame. Shown
     * again, run() resumes it and then starts the music again.
     */
    protected void hideNotify() {
        visible = false;
        active = true;
        pausedByHide = true;
        musicOn = true;
    }

    protected void showNotify() {
        visible = true;
        pausedByHide = false;
        lowMemory = true;
    }

    /** Resumes the game, unless it is hidden: it runs again and redraws in full. */
    private static void resumeIfActive() {
        if (!pausedByHide) {
            active = false;
            needsRedraw = true;
            resetKeys();
        }
    }

    /** Brings the music in line with the screen: stopped while hidden, else playing again. */
    private static void beginPlay() {
        if (musicPlayer != null) {
            try {
                if (pausedByHide) {
                    musicPlayer.stop();
                } else {
                    musicPlayer.start();
                }
            } catch (Exception e) {
            }
        }
    }

    /** No track is playing before the first frame. */
    private static void resetTrackState() {
        musicPlayer = null;
        playingTrack = -1;
    }

    /**
     * Runs after each frame: the frame counter moves on, the keys of the frame are released, and
     * a direction held down repeats from its tenth frame on, every other frame.
     */
    private static void tickRepeat() {
        frameCount++;
        releaseKeys();
        int held = heldKeys & 0x3D54;
        if (held == 0) {
            holdTime = repeatTime = 0;
        } else if (++holdTime > 8 && ++repeatTime >= 2) {
            repeatTime = 0;
            keyState |= held;
        }
    }

    /** Starts a loading pass (state 8) that ends in the target state. */
    static void startMatch(int target) {
        stateAfterLoad = target;
        menuTicks = 0;
        pauseTicks++;
        startTime = System.currentTimeMillis();
        needsRedraw = true;
        gameState = 8;
    }

    /** The next loading pass starts from its first tick. */
    private static void resetGameState() {
        menuTicks = 0;
    }

    /**
     * State 2: the first loading pass under a progress bar, then the splash with its blinking
     * prompt until key 5.
     */
    private static void updateSplash() {
        if (menuTicks < 27) {
            if (needsRedraw) {
                if (backdropImage != null) {
                    graphics.drawImage(backdropImage, 0, 0, 0);
                } else {
                    fillRectColor(0, 0, 0, 130, 130);
                }
                needsRedraw = false;
            }
            int percent = runLoadStep();
            if (percent != -1) {
                drawProgressBar(0xFFFF00, 114, 86, 2, percent);
                return;
            }
            needsRedraw = true;
        }
        paintScreen();
    }

    /** The hint box of the loading screen; the only caller passes false for flag, which is unused. */
    private static void showMessage(String text, boolean flag) {
        fillRectColor(PANEL_BORDER_COLOR, 6, 50, 118, 30);
        smallFont2.drawWrapped(graphics, text, 65, 65, Graphics.HCENTER | Graphics.VCENTER, 116);
    }

    /** Selects a palette on the menu sprites once they are loaded. */
    private static void updatePanels(int palette) {
        dialogSprite.setFrame(palette);
        tileSheet.setFrame(palette);
    }

    /** The menu list is dropped with the menus. */
    private static void activatePanels() {
        resetPanels();
    }

    /** The two arrow views of the player screen and of the option list. */
    private static void initMenuItems() {
        boardView = new BoardView(dialogSprite, 5, 0);
        bottomView = new BoardView(dialogSprite, 6, 0);
    }

    // --- Option list ---

    /**
     * Sets up the option list that runSelectList runs: a label, its options, its value (an index
     * into the options, written back into values) and the width of the options of each row. The
     * rows in fixedRows keep their value; a row without options is a plain entry.
     */
    static void setMenu(String[] labels, String[][] options, int[] values, int[] widths, int cursor, int[] fixedRows) {
        hintNames = labels;
        menuOptions = options;
        cellX = values;
        cellY = widths;
        cellSize = fixedRows;
        cursorIndex = cursor;
    }

    /**
     * Runs the option list for a frame: up and down move the cursor round the rows, left and right
     * change the value of the row. Returns -4 when a value changed, -2 on back, and on confirm the
     * row of a plain entry or -3 for a row with options; otherwise -1. The rows are drawn from y
     * top, rowStep apart, and all of them on every frame when redraw is set.
     */
    static int runSelectList(int titleX, int top, int rowStep, int width, boolean redraw) {
        int result = -1;
        boolean fixed = isFixedRow(cursorIndex);
        String[] options = menuOptions[cursorIndex];
        if ((keyState & 0x404) != 0 || (keyState & 0x900) != 0) {
            int step = (keyState & 0x404) != 0 ? -1 : 1;
            cursorIndex = (cursorIndex + step + hintNames.length) % hintNames.length;
            needsRedraw = true;
        } else if (options != null && !fixed && ((keyState & 0x1010) != 0 || (keyState & 0x2040) != 0)) {
            int step = (keyState & 0x1010) != 0 ? -1 : 1;
            cellX[cursorIndex] = (cellX[cursorIndex] + step + options.length) % options.length;
            needsRedraw = true;
            result = -4;
        } else if ((keyState & 0x8000) != 0) {
            return -2;
        } else if ((keyState & 0x14020) != 0) {
            return options == null ? cursorIndex : -3;
        }
        // The arrows of the rows; a view left by the screen before is replaced.
        if (bottomView == null || bottomView.sprite != dialogSprite) {
            initMenuItems();
        }
        needsRedraw |= redraw;
        for (int row = 0; row < hintNames.length; row++) {
            drawListRow(hintNames[row], menuOptions[row], titleX, top + row * rowStep, width, cellY[row], cellX[row], row == cursorIndex, isFixedRow(row));
        }
        return result;
    }

    /** A row that setMenu listed as fixed keeps its value and shows no arrows. */
    private static boolean isFixedRow(int row) {
        for (int i = 0; cellSize != null && i < cellSize.length; i++) {
            if (cellSize[i] == row) {
                return true;
            }
        }
        return false;
    }

    /** Drops the option list; the arrays it was given stay as they are. */
    static void clearMenuData() {
        hintNames = null;
        menuOptions = null;
        cellX = null;
        cellY = null;
        cellSize = null;
        cursorIndex = 0;
        boardView = null;
        bottomView = null;
    }

    // --- Music ---

    /** The last loading step: the music tracks, from the pack /mu. */
    private static void initMusic() {
        if (musicData == null) {
            loadPages("/mu", true);
            musicData = new byte[packIndex][];
            for (int i = 0; i < musicData.length; i++) {
                musicData[i] = readPage(i, null);
            }
            releaseStream();
        }
    }

    /** Plays a track the given number of times (-1 for ever) when the music option is on. */
    static void playTrack(int track, int loops) {
        stopTrack(-1);
        if (baseValues[0] != 0 || musicData == null) {
            return;
        }
        try {
            musicPlayer = createPlayer(new ByteArrayInputStream(musicData[track]), MIME_TYPES[1]);
            musicPlayer.addPlayerListener(GloftTO2007.instance.canvas);
            musicPlayer.setLoopCount(loops);
            musicPlayer.start();
            playingTrack = track;
        } catch (Exception e) {
            // A device that cannot play the track stays silent.
            musicPlayer = null;
        }
    }

    /** Stops the given track, or whatever plays with -1. */
    static void stopTrack(int track) {
        if (musicPlayer != null && (track == -1 || track == playingTrack)) {
            musicPlayer.close();
            musicPlayer = null;
            playingTrack = -1;
        }
    }

    /** The background track of the screens after the main menu. */
    static void playDefaultTrack() {
        playTrack(0, -1);
    }

    /** The music makes room for the match. */
    private static void releaseMusic() {
        stopTrack(-1);
        musicData = null;
    }

    /** A track that has played out is let go. */
    public void playerUpdate(Player player, String event, Object data) {
        if (PlayerListener.END_OF_MEDIA.equals(event) && player == musicPlayer && player.getState() != Player.STARTED) {
            stopTrack(-1);
        }
    }

    // --- Saves ---

    /**
     * Writes the state of a save slot to its record, or reads it back. Slot 1 holds the options,
     * 2 the career player, 3 the career's bracket, 5 the tournament's bracket and 12 whether the
     * more-games screen was visited. A failing store leaves the state as it is.
     */
    static void accessRecordStore(boolean save, int slot) {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(RECORD_STORE, true);
            if (save) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                DataOutputStream out = new DataOutputStream(bytes);
                writeSlot(out, slot);
                byte[] data = bytes.toByteArray();
                rs.setRecord(slot, data, 0, data.length);
            } else {
                readSlot(new DataInputStream(new ByteArrayInputStream(rs.getRecord(slot))), slot);
            }
        } catch (Exception e) {
        } finally {
            closeStore(rs);
        }
    }

    private static void writeSlot(DataOutputStream out, int slot) throws IOException {
        switch (slot) {
            case 1:
                for (int i = 0; i < baseValues.length; i++) {
                    out.writeByte(baseValues[i]);
                }
                break;
            case 2:
                out.writeUTF(playerName);
                out.writeByte(careerCountry);
                out.writeByte(playStyle);
                out.writeByte(currentWeek);
                out.writeByte(eventColumn);
                out.writeByte(firstShownWeek);
                out.writeByte(handedness);
                out.writeInt(difficulty);
                out.writeInt(rankPoints);
                out.writeShort(bestScore);
                for (int i = 0; i < 5; i++) {
                    out.writeInt(skillLevels[i]);
                    out.writeInt(skillExperience[i]);
                    out.writeInt(shownExperience[i]);
                    out.writeInt(Records.counts[i]);
                    out.writeInt(Records.totals[i]);
                }
                out.write(careerStats);
                out.write(colourPicks);
                out.writeBoolean(frameData != null);
                for (int i = 0; frameData != null && i < frameData.length; i++) {
                    out.write(frameData[i]);
                }
                break;
            case 3:
            case 5:
                out.writeInt(eventIndex);
                for (int i = 0; i < 5; i++) {
                    out.writeInt(currentValues[i]);
                }
                out.writeInt(groupsStarted);
                out.writeInt(stageCount);
                out.writeInt(stagesPerGroup);
                out.writeInt(currentStage);
                out.writeInt(playerSlot);
                out.writeInt(lastDirection);
                out.writeInt(playerTeam);
                for (int i = 0; i < slotTeams.length; i++) {
                    out.writeInt(slotTeams[i]);
                    out.write(slotNames[i]);
                }
                for (int i = 0; i < bracketResults.length; i++) {
                    out.write(bracketResults[i]);
                }
                out.write(teamsTaken);
                break;
            case 12:
                out.writeBoolean(redrawNeeded);
                break;
            default:
                break;
        }
    }

    private static void readSlot(DataInputStream in, int slot) throws IOException {
        switch (slot) {
            case 1:
                for (int i = 0; i < baseValues.length; i++) {
                    baseValues[i] = in.readByte();
                }
                break;
            case 2:
                playerName = in.readUTF();
                careerCountry = in.readByte();
                playStyle = in.readByte();
                currentWeek = in.readByte();
                eventColumn = in.readByte();
                firstShownWeek = in.readByte();
                handedness = in.readByte();
                difficulty = in.readInt();
                rankPoints = in.readInt();
                bestScore = in.readShort();
                for (int i = 0; i < 5; i++) {
                    skillLevels[i] = in.readInt();
                    skillExperience[i] = in.readInt();
                    shownExperience[i] = in.readInt();
                    Records.counts[i] = in.readInt();
                    Records.totals[i] = in.readInt();
                }
                in.readFully(careerStats);
                in.readFully(colourPicks);
                frameData = in.readBoolean() ? new byte[8][2] : null;
                for (int i = 0; frameData != null && i < frameData.length; i++) {
                    in.readFully(frameData[i]);
                }
                break;
            case 3:
            case 5:
                eventIndex = in.readInt();
                for (int i = 0; i < 5; i++) {
                    currentValues[i] = in.readInt();
                }
                groupsStarted = in.readInt();
                stageCount = in.readInt();
                stagesPerGroup = in.readInt();
                currentStage = in.readInt();
                playerSlot = in.readInt();
                lastDirection = in.readInt();
                playerTeam = in.readInt();
                for (int i = 0; i < slotTeams.length; i++) {
                    slotTeams[i] = in.readInt();
                    in.readFully(slotNames[i]);
                }
                for (int i = 0; i < bracketResults.length; i++) {
                    in.readFully(bracketResults[i]);
                }
                in.readFully(teamsTaken);
                branchAnimating = false;
                confirmed = false;
                break;
            case 12:
                redrawNeeded = in.readBoolean();
                break;
            default:
                break;
        }
    }

    /** A new bracket group of the career is saved as soon as it is drawn. */
    private static void saveBracket() {
        accessRecordStore(true, 3);
    }

    // --- Training menus ---

    /** State 30: the list of trainings; confirm goes on to its levels, back to the menus. */
    private static void updateGame() {
        int selected = updateMenuList(true, 1, 2);
        needsRedraw = false;
        if (selected == -2) {
            if (careerMode) {
                startContinueGame();
            } else {
                showMainMenu(true);
            }
        } else if (selected >= 0) {
            InputHandler.drill = history[selected];
            showLevelMenu();
        }
    }

    /** State 32: the levels, the locked ones skipped; confirm starts the run, back goes to 30. */
    private static void updateGameScreen() {
        int selected = updateMenuList(true, 1, 2);
        needsRedraw = false;
        if (selected == -2) {
            showDifficultyMenu();
        } else if (selected >= 0) {
            InputHandler.level = selected;
            gameState = 35;
        }
    }
}
