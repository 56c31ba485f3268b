import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.PlayerListener;

public final class GameCanvas extends Canvas implements Runnable, PlayerListener {
    static int[] valueTable;
    static int[] indexTable;
    static String[] helpLines;
    static String[] colLabels;
    static int[] offsetTable;
    static int[][] loadouts;
    static int[][] courtGrid;
    static int[][] rangeTable;
    static int[] sizeTable;
    static String[] hintTexts = null;
    static int[] lookupValues;
    static int[] lookupIndices;
    private static Sprite[] sprites = new Sprite[6];
    public static int[][] pieceCosts;
    private static byte[][] rawData;
    static String[] aiNames;
    static int frameCounter;
    private static int[] pendingPos = new int[2];
    private static boolean needsRedraw2;
    private static boolean confirmed;
    private static int frameTimer;
    static byte[][] pageData;
    static InputStream resourceStream;
    private static short[][] shortTables = new short[5][];
    static String[][] stringTables = new String[5][];
    private static final Random random = new Random(System.currentTimeMillis());
    static Graphics graphics;
    private static int gameState = -1;
    private static int animTick;
    private static int animTick2;
    private static int animTimer;
    private static int repeatsLeft;
    private static int moveCount;
    public static final int[] colorTable;
    public static final int[] dirCol;
    public static int frameCounter3;
    private static int choiceIndex;
    private static int tickerOffset;
    public static Sprite smallFont;
    public static Sprite buttonSprite;
    public static Sprite smallFont2;
    public static Sprite dialogSprite;
    static int keyState;
    static int introPhase2;
    public static long startTime;
    public static AnimationData saveData;
    public static int[] currentValues;
    private static String[][] helpTexts;
    public static int selectedIndex;
    private static int[] itemFilter;
    private static String[] labels;
    public static String helpText;
    private static int numChoices;
    private static int choiceStep;
    private static int[] choiceValues;
    private static BoardView boardView;
    public static int cursorIndex;
    public static int bounceCount;
    public static int faultCount;
    public static int aceCount;
    public static int choiceA;
    public static int choiceC;
    public static int choiceE;
    public static int breakPoints;
    public static int extraSlot;
    public static int extraRow;
    static Sprite[] fonts;
    private static int lastDirection;
    public static int cursorIndex2;
    public static int[] courtX;
    public static byte[] frameBytes;
    public static byte[][] rankTable;
    public static byte[][] rawFlags;
    public static int fieldN;
    public static int currentStage;
    public static int fieldP;
    public static int fieldQ;
    static int levelIndex;
    static int[][] bounceTable;
    public static boolean needsRedraw;
    static boolean bonusEnabled;
    static String playerName;
    private static int[][] courtBounds;
    private static int keyRow;
    private static int keyCol;
    static short bestScore;
    static final byte[] buttonCodes;

    /**
     * When cursorIndex2 is -1, the player's entry is placed first, and then every remaining slot
     * below span is filled. A fixedA or fixedB of -1 means the team is picked at random. In double
     * mode the partner slot always gets a team that frameBytes does not yet mark as taken.
     */
    private static void fillSlots(int span, int fixedA, int fixedB) {
        if (cursorIndex2 == -1) {
            cursorIndex2 = randomInt(0, span - 1);
            if (fixedA == -1) {
                fixedA = randomInt(0, 9);
            }
            courtX[cursorIndex2] = fixedA;
            frameBytes[fixedA] = 1;
            if (isDoubleMode()) {
                if (fixedB == -1) {
                    do {
                        fixedB = randomInt(0, 9);
                    } while (frameBytes[fixedB] != 0);
                }
                courtX[partner(cursorIndex2)] = fixedB;
                frameBytes[fixedB] = 1;
            }
        }

        // Number of complete groups of fieldQ rounds; with fieldP 7 and fieldQ 3 this is 2.
        int spanGroups = fieldP / fieldQ;

        for (int i = 0; i < span; i++) {
            if (courtX[i] == -1) {
                int free = findEmptySlot();
                // An unused team is taken only if the roll stays within fieldN + 1, so this
                // becomes likelier as fieldN rises. Otherwise the slot repeats a team id under a
                // generated name pair.
                if (free != -1 && randomInt(1, spanGroups) <= fieldN + 1) {
                    frameBytes[free] = 1;
                } else {
                    // With no team left unused, any id from 0 to 9 is reused.
                    if (free == -1) free = randomInt(0, 9);
                    int slot1, slot2, j;
                    // pick a name pair that no slot uses yet
                    do {
                        slot1 = randomInt(0, helpLines.length - 1);
                        slot2 = randomInt(0, colLabels.length - 1);
                        for (j = 0; j < rankTable.length && (rankTable[j][0] != slot1 || rankTable[j][1] != slot2); j++) {
                        }
                    } while (j != rankTable.length);
                    // A rankTable entry other than -1 marks the slot as a generated name, which
                    // slotValue scores lower.
                    rankTable[i][0] = (byte) slot1;
                    rankTable[i][1] = (byte) slot2;
                }
                courtX[i] = free;
            }
        }
    }

    /**
     * Steps selectedIndex forward, wrapping from 9 to 0, until it lands on a value not listed in
     * itemFilter. A null filter leaves it unchanged.
     */
    private static void skipFilteredIndex() {
        if (itemFilter == null) {
            return;
        }
        while (true) {
            int i;
            for (i = 0; i < itemFilter.length && selectedIndex != itemFilter[i]; i++) {
            }
            if (i == itemFilter.length) {
                return;
            }
            if (++selectedIndex == 10) {
                selectedIndex = 0;
            }
        }
    }

    private static void drawTitleBar(String ticker) {
        fillRectColor(0x98A5A5, 0, 9, 130, 7);
        graphics.setColor(0);
        graphics.drawLine(0, 9, 129, 9);
        graphics.drawLine(0, 16, 129, 16);
        // scroll the ticker every second frame
        if (frameCounter3 % 2 == 0 && ++tickerOffset == ticker.length()) {
            tickerOffset = 0;
        }
        // Shows up to 35 characters starting at tickerOffset.
        int end = Math.min(tickerOffset + 35, ticker.length() - 1);
        String visible = ticker.substring(tickerOffset, end);
        smallFont2.setStyle(1);
        smallFont2.drawText(graphics, visible, 2, 11, 0);
        dialogSprite.draw(graphics, 0, 0, 0, 0);
        // Centres helpText on the 130-pixel-wide screen.
        int x = (130 - smallFont2.textWidth(helpText)) / 2;
        smallFont2.setStyle(0);
        smallFont2.drawText(graphics, helpText, x, 3, 0);
    }

    private static void updateTeamSelect() {
        int redrawStats = 0;
        int redrawName = 0;
        int action = updateMenuList(false, -1, -1);
        int shownTeam = selectedIndex;
        int emptySlot = indexOfEmpty(courtX);
        // Ten labels means the list is showing teams to pick. Any other length means it is
        // choosing a slot for choiceValues[choiceStep - 1].
        if (labels.length == 10) {
            // Key bit 2 fills all eight slots at random while one is still empty. Bit 8 frees
            // every chosen team and returns to an empty field.
            if ((keyState & 2) != 0 && emptySlot >= 0) {
                fillSlots(8, -1, -1);
                emptySlot = -1;
                selectedIndex = courtX[cursorIndex2];
                shownTeam = selectedIndex;
                setSlotSprite(selectedIndex, 0);
                needsRedraw = true;
            } else if ((keyState & 8) != 0) {
                for (int i = 0; i < courtX.length; i++) {
                    int team;
                    if ((team = courtX[i]) != -1) {
                        frameBytes[team] = 0;
                        courtX[i] = -1;
                    }
                }
                cursorIndex2 = -1;
                itemFilter = null;
                emptySlot = 0;
                needsRedraw = true;
            }
            if (action == -2) {
                closeMenu();
                showPreviousScreen();
                return;
            }
            // Action -3 while a slot is still empty only redraws the highlighted team. A
            // non-negative action opens slot selection while slots remain empty, and the picker
            // otherwise.
            if (action != -3 || emptySlot < 0) {
                if (action >= 0 && selectedIndex >= 0) {
                    if (emptySlot != -1) {
                        prepareMenu();
                        setMenuItems(1, new String[8], getString(1, 24), new int[]{cursorIndex2});
                        selectedIndex = emptySlot;
                    } else {
                        showPicker(true);
                        choiceStep = 1;
                    }
                }
            } else {
                redrawStats = 1;
                redrawName = 1;
                setSlotSprite(selectedIndex, 0);
            }
        } else {
            shownTeam = choiceValues[choiceStep - 1];
            if (action == -2) {
                setMenuItems(2, getStrings(1, 44, 53), getString(1, 24), collectSlots(courtX));
                showMenu();
            } else if (action >= 0 && selectedIndex >= 0) {
                courtX[selectedIndex] = choiceValues[choiceStep - 1];
                if (cursorIndex2 == -1) {
                    cursorIndex2 = selectedIndex;
                }
                // Marks the team as taken so that random filling skips it.
                frameBytes[courtX[selectedIndex]] = 1;
                setMenuItems(2, getStrings(1, 44, 53), getString(1, 24), collectSlots(courtX));
                showMenu();
                skipFilteredIndex();
                shownTeam = selectedIndex;
                // Once no slot is empty, the view jumps to the player's own team at cursorIndex2.
                if ((emptySlot = indexOfEmpty(courtX)) == -1) {
                    selectedIndex = courtX[cursorIndex2];
                    shownTeam = selectedIndex;
                    needsRedraw = true;
                } else {
                    redrawName = 1;
                    redrawStats = 1;
                }
                setSlotSprite(selectedIndex, 0);
            }
        }
        // 0 while the player has a slot and other slots remain empty, 1 otherwise. It selects both
        // the label and the name colour.
        int slotState = cursorIndex2 != -1 && emptySlot != -1 ? 0 : 1;
        if (needsRedraw) {
            drawHeader(helpText, 1, emptySlot == -1 ? 72 : 2);
        }
        if (labels.length == 10) {
            drawSlotList(73, 41, -1, -1, 8);
        } else {
            drawSlotList(73, 41, selectedIndex, shownTeam, 8);
        }
        drawTitleBar(getString(1, 29));
        drawTeamPanel(boardView, shownTeam, getString(0, slotState != 0 ? 11 : 10), 1, 44, false, false, redrawStats != 0 || needsRedraw);
        if (redrawStats != 0 || needsRedraw) {
            drawStatBars(0, 94, loadouts[shownTeam], null, true);
        }
        if (redrawName != 0 || needsRedraw) {
            drawTeamName(18, shownTeam, -1, slotState != 0 ? 0x1A85E7 : 0xB80000);
        }
        needsRedraw = false;
    }

    private static boolean hasPendingMarks(int row) {
        for (int i = 0; i < rawFlags[row].length; i++) {
            if (rawFlags[row][i] != 0) return true;
        }
        return false;
    }

    // team strength; slots with a generated name pair count for two thirds
    private static int slotValue(int teamId, boolean hasAce) {
        // Team 10 has a fixed strength of 100. Any other team sums five loadout and five grid
        // values. With a total of 300, a generated name gives 300 * 66 / 100 = 198.
        int value = 0;
        if (teamId == 10) return 100;
        for (int i = 0; i < 5; i++) {
            value += loadouts[teamId][i];
            value += courtGrid[teamId][i];
        }
        if (hasAce) {
            value = (value * 66) / 100;
        }
        return value;
    }

    /**
     * Simulates every pairing in this row. rawFlags[row][i] and [i + 1] are opponents, and the
     * winner's flag is set to 2.
     */
    private static void resolveRow(int row) {
        for (int i = 0; i < rawFlags[row].length; i += 2) {
            int slotA = findLeaf(row, i);
            int slotB = findLeaf(row, i + 1);
            // In double mode each team fills two adjacent court slots, so the team index is
            // doubled and both members' strengths are added.
            if (isDoubleMode()) {
                slotA <<= 1;
                slotB <<= 1;
            }
            int powerA = 0;
            int powerB = 0;

            powerA += slotValue(courtX[slotA], rankTable[slotA][0] != -1);
            powerB += slotValue(courtX[slotB], rankTable[slotB][0] != -1);

            if (isDoubleMode()) {
                powerA += slotValue(courtX[slotA + 1], rankTable[slotA + 1][0] != -1);
                powerB += slotValue(courtX[slotB + 1], rankTable[slotB + 1][0] != -1);
            }
            // A wins with a chance of about powerA / (powerA + powerB), so 200 against 100 gives A
            // roughly two thirds.
            if (randomInt(0, powerA + powerB) < powerA) {
                rawFlags[row][i] = 2;
            } else {
                rawFlags[row][i + 1] = 2;
            }
        }
    }

    /**
     * Flips the lowest bit, pairing 0 with 1, 2 with 3 and so on.
     */
    private static int partner(int idx) {
        if ((idx & 1) == 0) return idx + 1;
        return idx - 1;
    }

    // follows the winners of earlier rows down to the first row's slot
    private static int findLeaf(int row, int idx) {
        if (row == treeDepthBase()) return idx;
        int next = (idx << 1);
        // The larger flag in the pair below marks the winner. On a tie the even index is followed.
        if (rawFlags[row - 1][next] < rawFlags[row - 1][next + 1]) {
            next++;
        }
        return findLeaf(row - 1, next);
    }

    /**
     * Index of the player's node in displayRow, with one bit dropped per row above the base.
     * Double mode drops one more, since each team holds two slots.
     */
    private static int nodeIndex(int displayRow) {
        return (cursorIndex2 >> (displayRow - treeDepthBase() + (isDoubleMode() ? 1 : 0)));
    }

    /**
     * Slot count for a bracket of displayRow rounds: 3 rounds give 8, and 2 rounds in double mode
     * also give 8.
     */
    private static int nodeSpan(int displayRow) {
        return 1 << (displayRow + (isDoubleMode() ? 1 : 0));
    }

    private static void resetRound() {
        for (int round = 0; round < rawFlags.length; round++) {
            for (int i = 0; i < rawFlags[round].length; i++) {
                rawFlags[round][i] = 0;
            }
        }
        currentStage = 0;
        needsRedraw2 = false;
        confirmed = false;
        lastDirection = 0;
        bestScore = 0;
    }

    /**
     * Row of the current match: each group starts at treeDepthBase and moves down one row per
     * stage.
     */
    private static int currentSlot() {
        return treeDepthBase() + currentStage % fieldQ;
    }

    /**
     * The rawFlags rows hold 8, 4 and 2 entries. A group of 3 rounds starts at row 0 and a group
     * of 2 at row 1.
     */
    private static int treeDepthBase() {
        return 3 - lastLevelSize();
    }

    /**
     * Rounds in the group holding currentStage: fieldQ for full groups and fieldP % fieldQ for the
     * final one. With fieldP 7 and fieldQ 3, stages 0 to 5 give 3 and stage 6 gives 1. If fieldP
     * divides evenly, currentStage == fieldP gives 0.
     */
    private static int lastLevelSize() {
        if ((currentStage / fieldQ) < (fieldP / fieldQ)) {
            return fieldQ;
        } else {
            return fieldP % fieldQ;
        }
    }

    private static void copySlotOut(int[] dst, int idx) {
        dst[0] = courtX[idx];
        dst[1] = rankTable[idx][0];
        dst[2] = rankTable[idx][1];
    }

    private static void copySlotIn(int[] src, int idx) {
        courtX[idx] = (byte) src[0];
        rankTable[idx][0] = (byte) src[1];
        rankTable[idx][1] = (byte) src[2];
    }

    /**
     * Once a group's last round is won, the next stage starts a new bracket. The player's entry,
     * and its partner in double mode, is held in colorTable and dirCol while the slots are
     * cleared, then moved to a fresh random slot.
     */
    private static void advanceRound() {
        currentStage++;
        int row = currentSlot();
        int rootRow = treeDepthBase();
        if (currentStage < fieldP && row == rootRow) {
            copySlotOut(colorTable, cursorIndex2);
            if (isDoubleMode()) {
                copySlotOut(dirCol, partner(cursorIndex2));
            }

            clearSlots();

            cursorIndex2 = randomInt(0, nodeSpan(lastLevelSize()) - 1);
            copySlotIn(colorTable, cursorIndex2);
            if (isDoubleMode()) {
                copySlotIn(dirCol, partner(cursorIndex2));
            }

            // fieldN counts the groups started, which raises the chance in fillSlots of meeting
            // unused teams.
            fieldN++;
            fillSlots(nodeSpan(lastLevelSize()), -1, -1);

            if (bonusEnabled) {
                saveBracket();
            }
        }
    }

    private static void clearSlots() {
        // Row r holds the results of 8 >> r entries.
        rawFlags = new byte[3][];
        rawFlags[0] = new byte[8];
        rawFlags[1] = new byte[4];
        rawFlags[2] = new byte[2];

        for (int i = 0; i < courtX.length; i++) {
            courtX[i] = -1;
            rankTable[i][0] = -1;
            rankTable[i][1] = -1;
        }
    }

    private static void startGame(int count) {
        fieldP = count;
        currentStage = 0;
        fieldN = 0;
        cursorIndex2 = -1;
        // Either way the first row covers 8 court slots: 3 rounds of single entries, or 2 rounds
        // of two-slot teams.
        fieldQ = isDoubleMode() ? 2 : 3;
        for (int i = 0; i < frameBytes.length; i++) {
            frameBytes[i] = 0;
        }

        clearSlots();
    }

    public static boolean isDoubleMode() {
        if (currentValues[0] == 1) return true;
        return false;
    }

    /**
     * Stores the player's result in the current row. The rest of the row is simulated first, but
     * only if nothing in it is marked yet. A replayed match therefore keeps the earlier simulated
     * results, and the player's scores overwrite the simulated outcome for that pair.
     */
    public static void recordScore(int scoreA, int scoreB) {

        int row = currentSlot();

        if (!hasPendingMarks(row)) {
            resolveRow(row);
        }
        int idxA = nodeIndex(row), idxB = partner(idxA);
        // The scores double as flags for findLeaf, so the higher score wins and a draw follows the
        // even index. Only scoreA > scoreB advances the player.
        rawFlags[row][idxA] = (byte) scoreA;
        rawFlags[row][idxB] = (byte) scoreB;
        if (scoreA > scoreB) {
            lastDirection = 1;
            advanceRound();
        } else {
            lastDirection = -1;
        }

        if (bonusEnabled) {
            buttonCodes[2] += scoreA;
            buttonCodes[3] += scoreB;
            buttonCodes[4] += AnimationData.values[2][0] + AnimationData.values[6][0];
            buttonCodes[5] += AnimationData.values[9][0];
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
        int skipped = treeDepthBase();
        int depth = currentSlot();
        int cancel = -1, scrollType = -1, done = -1;
        if (!needsRedraw2) {
            if (lastDirection == 0) {
                cancel = 2;
            } else if (currentStage >= fieldP) {
                exit = true;
                bonus = true;
                done = 110;
                // After the final match currentStage equals fieldP, which may fall in an empty
                // group. The base row is therefore taken from the previous stage.
                currentStage--;
                skipped = treeDepthBase();
                currentStage++;
                cancel = 2;
            } else {
                if (lastDirection > 0) {
                    bonus = true;
                    if (depth == 3) {
                        done = 112;
                    }
                    cancel = 2;
                } else {
                    if (bonusEnabled) {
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
        drawHeader(getString(1, 28), scrollType, cancel);
        int prev;
        // index is the number of slots listed and prev is their height in pixels. For 8 slots,
        // prev is 8 * 12 + 2 = 98 and posy is 65 - 49 = 16, which centres the list vertically.
        int posy = 65 - ((prev = (index = 1 << (3 - skipped + (dbl ? 1 : 0))) * 12 + 2) / 2);

        drawSlotList(8, posy, -1, -1, index);
        pendingPos[0] = pendingPos[1] = 0;
        int off = dbl ? 14 : 7;
        drawRawBoard(63, posy + off, (33 / (4 - skipped)), prev - (off << 1), rawFlags, skipped, 0x575757, 0xFFFF00);
        int view;

        // Rounds in the final group; a remainder of 0 means the final group is full.
        if (((view = fieldP % fieldQ) == 0)) {
            view = fieldQ;
        }
        if (fieldP - currentStage <= view) {
            Sprite sprite = fonts[bounceTable[levelIndex][5]];
            sprite.draw(graphics, 0, 0, 96 + sprite.frameWidth(0) / 2, 51 + sprite.frameHeight(0));
        }

        if (pendingPos[0] != 0) {
            if (bonus) {
                drawBonusPanel(pendingPos[0], pendingPos[1]);
            }
        }

        if ((view = fieldP - currentStage) > 0) {
            Object spare = null;
            String str;
            if (view <= 3) {
                str = getString(1, 108 - (view - 1));
            } else {
                StringBuffer sb = new StringBuffer();
                str = sb.append(formatRank(currentStage + 1)).append(getString(1, 173)).toString();
            }
            smallFont2.setText(str);
            fillRectColor(0x575757, 130 - (Sprite.width + 4 + 1), 11, Sprite.width + 4, Sprite.height + 4);
            smallFont2.setStyle(0);
            smallFont2.drawText(graphics, str, 128, 13, Graphics.RIGHT | Graphics.TOP);
        }

        if (!needsRedraw2) {
            if (lastDirection != 0) {
                if (done != -1) {
                    String str = getString(1, done);
                    smallFont.setText(str);
                    int posx = (130 - (Sprite.width + 16)) / 2, posy2 = (130 - (Sprite.height + 16)) / 2;
                    graphics.setColor(0x1A85E7);
                    graphics.drawRect(posx, posy2, Sprite.width + 16, Sprite.height + 16);
                    fillRectColor(0x575757, posx + 1, posy2 + 1, Sprite.width + 15, Sprite.height + 15);
                    smallFont.setStyle(1);
                    smallFont.drawLabel(graphics, str, 65, posy2 + 10, Graphics.HCENTER | Graphics.TOP);
                }
            }
        }

        if (scrollType >= 0 && ((keyState & 0x8000) != 0) && !needsRedraw2) {
            if (!exit && !bonus && !bonusEnabled) {
                resetRound();
                showMainMenu(true);
            }
        } else if ((keyState & 0x14020) != 0) {
            if (exit) {
                if (bonusEnabled) {
                    reduceHealth(bestScore);
                    int varidx = levelIndex > 3 ? 0 : 1;
                    buttonCodes[varidx]++;
                    accessRecordStore(true, 2);
                    endLevel(false);
                } else {
                    showMainMenu(true);
                    writeSaveSlot(5);
                }
            } else {
                if (!needsRedraw2) {
                    // After a loss the row still holds marks, so the player's pair is reset to 0
                    // for a replay. With bonusEnabled, a loss ends the level instead.
                    if (hasPendingMarks(depth)) {
                        int slotIndex = nodeIndex(depth);
                        rawFlags[depth][slotIndex] = rawFlags[depth][partner(slotIndex)] = 0;
                        if (!bonus && bonusEnabled) {
                            endLevel(false);
                        }
                    }
                    needsRedraw2 = true;
                    frameTimer = 0;
                }
            }
        }

        if (confirmed) {
            if (!exit) {
                int slot = 0;
                // At the base row the opponent is the player's partner slot. In later rows it is
                // the winner reached from the partner node.
                if (depth == skipped) {
                    index = partner(cursorIndex2);
                } else {
                    index = findLeaf(depth, partner(nodeIndex(depth)));
                }
                cursorIndex = courtX[cursorIndex2];
                if (dbl) {
                    if (depth == skipped) {
                        // Base-row slots in double mode come in blocks of four, two per team. For
                        // cursorIndex2 5, the partner 4 lies in the first half, so the opposing
                        // team starts at 6.
                        if (((index % 4) < 2)) {
                            index = (index / 4) * 4 + 2;
                        } else {
                            index = (index / 4) * 4;
                        }
                    } else {
                        // findLeaf yields a team index, which is doubled to get its first court
                        // slot.
                        index = index << 1;
                    }
                    prev = partner(index);
                    slot = partner(cursorIndex2);
                    choiceA = courtX[slot];
                    choiceC = rankTable[slot][0];
                    choiceE = rankTable[slot][1];
                    breakPoints = courtX[prev];
                    extraSlot = rankTable[prev][0];
                    extraRow = rankTable[prev][1];

                }
                bounceCount = courtX[index];
                faultCount = rankTable[index][0];
                aceCount = rankTable[index][1];
                commitCursor();
            }
            needsRedraw2 = false;
            confirmed = false;
        }
    }

    /**
     * t is the combined mask for one direction (0x404, 0x900, 0x1010 or 0x2040). The cursor wraps
     * at the grid edges, and any other value leaves it in place.
     */
    private static int moveCursor(int t) {
        switch (t) {
            case 1028:
                if (keyRow <= 0) {
                    keyRow = courtBounds.length - 1;
                } else {
                    keyRow--;
                }
                break;
            case 2304:
                if (keyRow >= courtBounds.length - 1) {
                    keyRow = 0;
                } else {
                    keyRow++;
                }
                break;
            case 4112:
                if (keyCol <= 0) {
                    keyCol = courtBounds[0].length - 1;
                } else {
                    keyCol--;
                }
                break;
            case 8256:
                if (keyCol >= courtBounds[0].length - 1) {
                    keyCol = 0;
                } else {
                    keyCol++;
                }
                break;
            default:
                break;
        }
        return courtBounds[keyRow][keyCol];
    }

    /**
     * Outlines a tw by th box with its four corner pixels left out.
     */
    private static void drawFrame(int gap, int x, int y, int tw, int th) {
        graphics.setColor(gap);
        graphics.drawLine(x, y + 1, x, y + 1 + th - 2);
        graphics.drawLine(x + 1, y + th, x + 1 + tw - 2, y + th);
        graphics.drawLine(x + tw, y + 1, x + tw, y + 1 + th - 2);
        graphics.drawLine(x + 1, y, x + 1 + tw - 2, y);
    }

    private static void resetCursor() {
        keyRow = 0;
        keyCol = 0;
        introPhase2 = 20;
    }

    private static void drawNameEntry() {
        // A name needs 3 to 6 characters, and the confirm marker only appears from 3.
        drawHeader(getString(1, 152), 1, playerName.length() < 3 ? -1 : 0);
        String message = getString(1, 152);
        int width = smallFont.textWidth(message) + 4;
        drawButton(message, 130 - width >> 1, 17, width, 11, 0x1A85E7, smallFont, 0, Graphics.HCENTER | Graphics.VCENTER);
        // The box turns yellow once the name is full at 6 characters.
        fillRectColor(playerName.length() >= 6 ? 0xFFF000 : 0x1A85E7, 33, 36, 64, 11);
        drawButton(playerName, 34, 37, 62, 9, 0x575757, buttonSprite, 0, Graphics.LEFT | Graphics.VCENTER);
        int x = buttonSprite.frameWidth(0);
        int height2 = buttonSprite.frameHeight(0) + 4;
        fillRectColor(0x1A85E7, 12, 55, 105, 55);
        fillRectColor(0x575757, 13, 56, 103, 53);
        for (int row = 0; row < courtBounds.length; row++) {
            for (int col = 0; col < courtBounds[row].length; col++) {
                buttonSprite.drawText(graphics, String.valueOf((char) courtBounds[row][col]), 16 + col * x, 59 + row * height2, Graphics.TOP | Graphics.LEFT);
            }
        }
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
            drawPrompt(20, 0, true);
        }
        if ((keyState & 0x8000) != 0) {
            cancelNameEntry();
            return;
        }
        if ((keyState & 0x10000) != 0 && playerName.length() >= 3) {
            finishNameEntry();
            return;
        }
        if ((keyState & 0x20) != 0) {
            char key;
            // The 'b' cell deletes the last character and is never appended.
            if ((key = (char) courtBounds[keyRow][keyCol]) == 'b' && playerName.length() > 0) {
                playerName = playerName.substring(0, playerName.length() - 1);
                return;
            }
            if (playerName.length() < 6 && key != 'b') {
                StringBuffer sb = new StringBuffer();
                playerName = sb.append(playerName).append(key).toString();
            }
        }
    }

}
