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

public final class GameCanvas extends Canvas implements Runnable, PlayerListener {


    public static final String[] MIME_TYPES = {"", "audio/x-wav", "audio/midi", "audio/amr"};

    /**
     * The record store name and the slot count define the save layout. Changing either causes
     * initSaveStore to treat an existing store as stale.
     */
    private static final String RECORD_STORE = "_tennis";
    private static final int SAVE_SLOT_COUNT = 12;

    static String[] categoryNames = null;
    static int[] iconIds;
    static int[] seedValues;
    static int[] scores;
    static int[] scores2;
    static String[] itemNames = null;
    static String[] descriptions = null;
    static String[] helpLines;
    static String[] colLabels;
    static int[] freeSlots;
    static int[][] loadouts;
    static int[][] courtGrid;
    static int[][] menuItems;
    static int[][] pieceCosts;
    static int[] choices;
    static String[] hintTexts = null;
    static int[][] frameTable;
    Display display = Display.getDisplay(GloftTO2007.instance);
    static int[] categoryIndex;

    private static boolean lowMemory = false;
    private static boolean musicOn = false;
    private static boolean pausedByHide = false;
    public static int selectedSlot = 0;
    public static int menuOffset = 0;
    public static int displayMode;
    public static boolean gameOver;
    static int[] history;
    private static Sprite[] fonts = new Sprite[6];
    public static int[][] aiNames;
    public static byte[] flags = new byte[6];
    private static int[] buttonMap = {2, 0, 1, 5, 4, 3};
    public static boolean redrawNeeded;
    public static boolean adsEnabled = false;
    private static byte[][] iconData;
    private static Image logoImage;
    private static Sprite currentMenu;
    private static BoardView ballSprite;
    private static BoardView backgroundGroup;
    static String[] menuLabels;
    public static int[][] layoutRows;
    public static int scrollX = 0;
    public static int scrollY = 0;
    public static int scrollLimit = 0;
    public static String statusText = null;
    private static int dialogIndex;
    private static int textMargin = 4;
    static int lineHeight = 10;
    static int aiLevel = 2;
    static String[] tipLines;
    static int tipIndex;
    static int tipCount;
    static int tipTimer;
    static String version = "1.0.3";
    private static int[] viewOffset = new int[2];
    private static boolean needsRedraw2;
    private static boolean confirmed;
    private static int frameTimer;
    private static byte[][] frameData;
    private static BoardView activePanel;
    private static BoardView courtSprite;
    public static int viewWidth;
    public static int viewHeight;
    private static boolean introDone;
    private static boolean confirming;
    private static int loadStep = 0;
    static boolean loaded = false;
    private static int gameMode = 0;
    static int packIndex;
    static int packOffset;
    static int[] packOffsets;
    static byte[][] packData;
    static InputStream resourceStream;
    private static byte[][] pageData = new byte[5][];
    private static short[][] pageIndex = new short[5][];
    static String[][] strings = new String[5][];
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
    public static final int[] angleTable = new int[32];
    public static final int[] colorTable = new int[8];
    public static final int[] dirCol = new int[8];
    public static final int[] sizeTable = new int[8];
    public static byte[] resourceA;
    public static byte[] resourceB;
    public static boolean ready;
    private static boolean dirty = false;
    public static int currentTrack;
    static int trackCount;
    private static int gameMode2;
    private static Image backBuffer;
    private static int difficultyLevel;
    public static Sprite smallFont;
    public static Sprite arrowSprite;
    public static Sprite buttonSprite;
    public static Sprite smallFont2;
    public static Sprite fontScore;
    public static Sprite fontHint;
    public static Sprite borderSprite;
    public static Sprite dialogSprite;
    public static Sprite tileSheet;
    public static Sprite overlaySprite;
    private static Sprite hudSprite;
    private static Sprite cursorSprite;
    public static Sprite creditsSprite;
    static Sprite iconSprite;
    static int offsetX;
    static int offsetY;
    static int stepX;
    static int stepY;
    static int menuTop;
    static int menuBottom;
    static int gameState;
    public static int frameCount;
    public static long lastTime;
    private static int sleepTime;
    public static AnimationData inputHandler;
    public static int[] slotValues = new int[5];
    private static String[][] slotTexts;
    public static int[] slotStates = {0, 1, 0, 0, 0};
    private static String[][] optionTexts;
    static GameSession session;
    public static int optionIndex = 0;
    public static int optionCount;
    private static int[] itemFilter;
    private static String[] labels;
    public static String titleText;
    private static int introPhase2;
    private static int downMask;
    private static int choiceIndex;
    private static int[] audioIds = new int[4];
    private static int[] audioVolumes = new int[4];
    private static boolean awaitingInput;
    private static BoardView boardView;
    private static BoardView bottomView;
    private static int scrollPos;
    private static Image[] iconImages = new Image[3];
    public static int marginLeft;
    public static int marginTop;
    public static int marginRight;
    public static int marginBottom;
    public static int columnWidth;
    public static int rowHeight;
    public static int columnGap;
    public static int rowGap;
    public static int panelWidth;
    public static int panelHeight;
    static Sprite[] sprites;
    private static int lastDirection;
    public static int cursorIndex2;
    public static int[] playerStats = new int[8];
    public static byte[] frameBytes = new byte[11];
    public static byte[][] rankTable = new byte[8][2];
    public static byte[][] rawFlags = {new byte[8], new byte[4], new byte[2]};
    public static int cursorX;
    public static int cursorY;
    public static int targetX;
    public static int targetY;
    static int roundCount;
    static int[][] bounceTable;
    public static int[] keyStates = new int[4];
    public static boolean active;
    public static boolean paused;
    public static boolean visible;
    public static boolean suspended = false;
    static int statusCode;
    private static int holdTime;
    private static int repeatTime;
    private static boolean isLoading;
    static boolean bonusEnabled;
    static String inputText = "";
    static byte keyMapA;
    static byte keyMapB;
    private static int[][] courtBounds;
    private static int keyRow;
    private static int keyCol;
    static byte decayInterval;
    static byte lives;
    static byte level;
    static int matchTime;
    static short matchSeed;
    static boolean extraMode;
    private static byte lastDirX = -1;
    private static byte lastDirY = -1;
    private static byte handedness = 100;
    private static int arState = 0;
    public static int[] results = new int[5];
    private static int[] resultsTemp = new int[5];
    private static int[] resultsBest = new int[5];
    private static int[] table533;
    private static int[][] table544;
    private static int[][] table1468;
    private static int[][] table1495;
    public static int[] table1602;
    public static int[] table1613;
    static final byte[] buttonCodes = new byte[6];
    static String[] nameList;
    static String[][] nameGroups;
    static int[] buttonColumns;
    static int[] buttonRows;
    static int[] buttonGlyphs;

    public GameCanvas() {
        // Track state is reset before the canvas is marked ready and given its first state.
        resetTrackState();
        ready = true;
        gameState = 1;
        try {
            setFullScreenMode(true);
            new Thread(this);
            // run() is queued to execute on the display's event thread.
            display.callSerially(this);
            initSaveStore();
        } catch (Exception exception1) {
        }
    }

    /**
     * Loops until the image is created: on an Error such as running out of memory, it frees the
     * sprite cache and reclaims memory, then tries again. It never returns if memory never frees
     * up.
     */
    public static Image createRgbImage(int[] rgb, int width, int height, boolean hasAlpha) {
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
        while (true) {
            try {
                return Image.createImage(width, height);
            } catch (Error _ex) {
                Sprite.releaseCache(-1);
                reclaimMemory();
            }
        }
    }

    /**
     * Only Errors are retried after freeing memory. Exceptions, such as an unsupported MIME type,
     * pass straight to the caller.
     */
    private static Player createPlayer(InputStream stream, String type) throws Exception {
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
        // Entries are 8 bytes: a marker byte, a 4-byte key, a length byte and a 2-byte data
        // offset. Only key bits above the low `shift` bytes must match. Example: with shift 1,
        // entries keyed 0x01020300..0x01020304 match, and the result is the last low byte (4) plus
        // 1, giving 5.
        int base = readInt(resourceB, offset + 1) >>> (shift << 3);
        int key = base << (shift << 3);
        int count = 0;
        int marker = resourceB[offset];
        int i = 0;
        while (offset < resourceB.length) {
            if (marker != resourceB[offset + i * 8]) break;
            int value = readInt(resourceB, 1 + offset + i * 8);
            int p = value >>> (shift << 3);
            int match = p << (shift << 3);
            if (match != key) break;
            // Keeps the byte just below the compared part of the key from the last matching entry,
            // so the result depends on the final entry, not on how many matched.
            count = (value >>> ((shift - 1) << 3) & 0xFF);
            ++i;
        }
        return count + 1;
    }

    /**
     * Counts the consecutive 8-byte entries from offset that share the marker and the key bits
     * above the low `shift` bytes; nested readers use it to step past a whole row or group.
     */
    private static int countRepeats(int offset, int shift) {
        int base = readInt(resourceB, offset + 1) >>> (shift << 3);
        int key = base << (shift << 3);
        int marker = resourceB[offset];
        int count = 0;
        while (offset < resourceB.length) {
            if (marker != resourceB[offset + count * 8]) break;
            int value = readInt(resourceB, 1 + offset + count * 8);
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
        // into resourceA is a signed short, so data must start below 32768.
        int[] result = new int[resourceB[offset + 1 + 4]];
        short record = readShort(resourceB, offset + 1 + 4 + 1);
        for (int i = 0; i < result.length; i++) {
            // The width byte selects signed bytes (0), shorts (1) or ints (2). Any other value
            // leaves the array all zeros.
            switch (resourceB[typeOffset]) {
                case 0:
                    result[i] = resourceA[record + i];
                    break;
                case 1:
                    result[i] = readShort(resourceA, record + i * 2);
                    break;
                case 2:
                    result[i] = readInt(resourceA, record + i * 4);
                    break;
            }
        }
        return result;
    }

    /**
     * Each row is its own entry, and the rows follow one another at 8-byte steps.
     */
    private static int[][] readIntArrayRows(int offset, int typeOffset) {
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
        for (int i = 0; i < groups; i++) {
            // Groups differ in row count, so the offset moves by the number of entries each group
            // used rather than by a fixed stride.
            array[i] = readIntArrayRows(offset + consumed * 8, typeOffset);
            consumed += countRepeats(offset + consumed * 8, 1);
        }
        return array;
    }

    private static int[][][][] readIntArrayBlocks(int offset, int typeOffset) {
        int blocks = readRunLength(offset, 3);
        int[][][][] array = new int[blocks][][][];
        int consumed = 0;
        for (int i = 0; i < blocks; i++) {
            // Same stepping as in readIntArrayGroups, one level up: each block moves on by the
            // entries its groups used.
            array[i] = readIntArrayGroups(offset + consumed * 8, typeOffset);
            consumed += countRepeats(offset + consumed * 8, 2);
        }
        return array;
    }

    private static void loadResources() {
        // Both pages must be loaded before any table read, because every reader indexes resourceB
        // for headers and resourceA for values.
        resourceA = readPage(2, (byte[]) null);
        resourceB = readPage(3, (byte[]) null);
        // Each width byte sits three bytes before its table's header offset, which is why every
        // call passes offset minus 3.
        bounceTable = readIntArrayRows(3, 0);
        scores = readIntArray(118, 115);
        scores2 = readIntArray(129, 126);
        seedValues = readIntArray(140, 137);
        courtBounds = readIntArrayRows(151, 148);
        iconIds = readIntArray(194, 191);
        freeSlots = readIntArray(205, 202);
        loadouts = readIntArrayRows(216, 213);
        courtGrid = readIntArrayRows(307, 304);
        menuItems = readIntArrayRows(390, 387);
        pieceCosts = readIntArrayRows(417, 414);
        choices = readIntArray(444, 441);
        frameTable = readIntArrayRows(455, 452);
        aiNames = readIntArrayRows(482, 479);
        table533 = readIntArray(533, 530);
        table544 = readIntArrayRows(544, 541);
        readIntArrayRows(1382, 1379);
        readIntArrayRows(1425, 1422);
        table1468 = readIntArrayRows(1468, 1465);
        table1495 = readIntArrayRows(1495, 1492);
        table1602 = readIntArray(1602, 1599);
        table1613 = readIntArray(1613, 1610);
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
        AnimationData.frames = readIntArrayRows(2912, 2909);
        AnimationData.timings = readIntArray(2977, 2974);
        // The raw pages are dropped once every table is built. No read helper may run after this
        // point, because the helpers index these arrays directly.
        resourceA = null;
        resourceB = null;
    }


    private static void loadMenuTexts() {
        categoryIndex = new int[11];
        // Starts as the identity mapping. The sort below permutes it in step with the names.
        for (int cycle = 0; cycle < 11; cycle++) categoryIndex[cycle] = cycle;
        // Each range is inclusive, so 33..43 gives the 11 entries that categoryIndex and the sort
        // below expect.
        categoryNames = getStrings(1, 33, 43);
        itemNames = getStrings(1, 44, 54);
        descriptions = getStrings(1, 55, 65);
        hintTexts = getStrings(1, 66, 70);
        if (bonusEnabled) {
            // Swaps the last description for a bonus string chosen by keyMapB, so 97 + keyMapB
            // must be a valid string id.
            descriptions[10] = getString(1, 97 + keyMapB);
        }
        // Insertion sort by name that mirrors every swap in categoryIndex. Afterwards
        // categoryIndex[k] is the original index of the k-th name in alphabetical order.
        for (int i = 0; i <= 10; i++) {
            int j = i;
            while (j > 0 && categoryNames[j - 1].compareTo(categoryNames[j]) > 0) {
                swapInts(categoryIndex, j, j - 1);
                swapObjects(categoryNames, j, j - 1);
                j--;
            }
        }
        // Reloads the names in their original order. Only the index permutation from the sort is
        // kept.
        categoryNames = getStrings(1, 33, 43);
    }

    // --- Button system ---

    private static void drawButton(String label, int x, int y, int colWidth, int btnHeight, int color, Sprite font, int align, int alignment) {
        fillRectColor(color, x, y, colWidth, btnHeight);
        if (font == null || label == null || label.length() == 0) return;
        font.setFrame(align);
        // Bit 4 places text one pixel in from the left edge, and bit 1 centres it in the column.
        // With neither bit set, only the fill is drawn. Vertically the text sits at the middle: a
        // height of 11 gives y + 5.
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
        // Fills one pixel beyond every edge to form the border. The flag swaps in a fixed yellow
        // for the border colour.
        fillRectColor(flag ? 0xFFF000 : bottom, x - 1, y - 1, width + 2, height + 2);
        // With a bar height of 0, only the border fill is drawn. Otherwise the label bar uses the
        // bottom colour and the rest of the panel the top colour.
        if (barHeight != 0) {
            drawButton(label, x, y, width, barHeight, bottom, font, align, alignment);
            fillRectColor(top, x, y + barHeight, width, height - barHeight);
        }
    }

    /**
     * The store must hold exactly SAVE_SLOT_COUNT records, and an empty record means an empty
     * slot. Any other count, except a brand-new empty store, is treated as stale. Failures are
     * ignored, so the game still starts without saving.
     */
    private static void initSaveStore() {
        try {
            RecordStore rs = RecordStore.openRecordStore(RECORD_STORE, true);
            int count = rs.getNumRecords();
            if (count != SAVE_SLOT_COUNT) {
                if (count != 0) {
                    RecordStore.deleteRecordStore(RECORD_STORE);
                }
                for (int i = 0; i < SAVE_SLOT_COUNT; i++) {
                    rs.addRecord(new byte[0], 0, 0);
                }
            }
            rs.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /**
     * Returns true if the given save slot holds data.
     */
    static boolean hasSaveSlot(int slot) {
        // A slot is a record id, and record ids in a new store start at 1. A zero-size record, or
        // any failure such as an unknown id, counts as no save.
        boolean exists = true;
        try {
            RecordStore rs = RecordStore.openRecordStore(RECORD_STORE, true);
            int size = rs.getRecordSize(slot);
            exists = size != 0 && rs.getRecord(slot) != null;
            rs.closeRecordStore();
        } catch (Exception e) {
            exists = false;
        }
        return exists;
    }

    /**
     * Resets the state that belongs to the given save slot and empties the slot.
     */
    private static void writeSaveSlot(int slot) {

        // Slot 2 resets the whole state, and slots 3 and 5 reset only the round. This happens
        // before the record is emptied, so memory matches the empty slot even if the store write
        // fails.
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
        try {
            // Opened without create, so if the store is missing the write is skipped and the error
            // ignored.
            RecordStore rs = RecordStore.openRecordStore(RECORD_STORE, false);
            rs.setRecord(slot, new byte[0], 0, 0);
            rs.closeRecordStore();
        } catch (Exception e) {
        }
    }

}
