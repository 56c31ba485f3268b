import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.PlayerListener;

/**
 * All fields are static, so every instance shares one game state.
 */
public final class GameCanvas extends Canvas implements Runnable, PlayerListener {
    static String[] categoryNames = null;
    static int[] frameIndex;
    static int[] colIcons;
    static String[] itemNames = null;
    static String[] descriptions = null;
    static String[] colLabels;
    static String[] hintTexts = null;
    static int[][] frameTable;
    static int[] categoryIndex;
    public static int cursorIndex3 = 0;
    public static int[][] courtMaps;
    public static byte[] flags = new byte[6];
    // Maps a displayed colour row to its palette slot.
    private static int[] buttonMap = {2, 0, 1, 5, 4, 3};
    static String[] appProperties;
    static int frameCounter;
    private static byte[][] frameData;
    private static BoardView activePanel;
    public static int ballX;
    public static int ballY;
    private static boolean introDone;
    private static boolean confirming;
    private static int introPhase = 0;
    static boolean loaded = false;
    private static final Random random = new Random(System.currentTimeMillis());
    static Graphics graphics;
    private static int lastDirection;
    public static final int[] angleTable;
    private static int gameMode2;
    public static Sprite smallFont;
    public static Sprite buttonSprite;
    public static Sprite smallFont2;
    public static Sprite dialogSprite;
    public static Sprite tileSheet;
    static int keyState;
    static int heldKeys;
    static int gameState;
    private static int animTick2;
    public static int cursorIndex;
    private static int lastDirX2;
    private static int lastDirY2;
    private static int downMask;
    private static BoardView boardView;
    private static BoardView bottomView;
    private static int animPhase;
    public static int choiceA;
    public static int extraSlot;
    private static int choiceIndex;
    public static int cursorIndex2;
    public static int[] courtX;
    public static int currentStage;
    public static int fieldP;
    public static boolean needsRedraw;
    private static int idleTicksA;
    private static int idleTicksB;
    static boolean bonusEnabled;
    static String playerName;
    static byte charIndex;
    static byte keyMapB;
    private static int keyRow2;
    private static int keyCol2;
    static byte maxState;
    static byte selectedColumn;
    static byte pendingLevel;
    static int difficulty;
    static short bestScore;
    private static byte lastDirX;
    private static byte lastDirY;
    private static byte handedness;
    private static int arState;
    public static int[] hitStrength;
    private static int[] levelScores;
    private static int[] levelTimes;
    private static int[] scoreboardH;
    private static int[][] aiTableA;
    private static int[][] aiTableC;
    static final byte[] buttonCodes;

    private static void handleKeys(int mode) {
        // Read before any save is deleted, so the rest of this frame still reflects the saves as
        // they were on entry.
        boolean hasSave = hasSaveSlot(mode);
        // With only two rows, both key groups simply flip the cursor between 0 and 1.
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
            if ((keyState & 0x8000) != 0) {
                exitToMenu(true);
                resetState();
                resetRound();
                return;
            }
            if ((keyState & 0x14020) != 0) {
                // Starting over discards the old saves of this mode.
                if (cursorIndex == 0) {
                    // Mode 2 also drops slots 3 and 4. Every other mode also drops slot 6.
                    deleteSaveSlot(mode);
                    if (mode == 2) {
                        deleteSaveSlot(3);
                        deleteSaveSlot(4);
                    } else {
                        deleteSaveSlot(6);
                    }
                }
                if (mode == 2) {
                    bonusEnabled = true;
                    choiceA = 10;
                    if (cursorIndex == 0) {
                        resetCursor();
                        return;
                    }
                    // With no save, choosing continue does nothing except set the mode 2 fields
                    // above.
                    if (hasSave) {
                        if (hasSaveSlot(3)) {
                            accessRecordStore(false, 3);
                            resumeGame(false);
                            return;
                        }
                        startContinueGame();
                        return;
                    }
                } else if (mode == 5) {
                    if (cursorIndex == 0) {
                        beginNewRun();
                        return;
                    }
                    if (hasSave) {
                        continueRun(false);
                    }
                }
                return;
            }
        }
        // Hint -1 is passed when the continue row is selected but there is no save to continue.
        drawBackdropMessage(getString(1, 156), 1, !hasSave && cursorIndex != 0 ? -1 : 2);
        for (int i = 0; i < 2; i++) {
            fillRectColor(10003877, 22, 16 + i * 16, 85, 13);
            graphics.setColor(cursorIndex == i ? 1738215 : 5723991);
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
        fillRectColor(5723991, 5, 53, 120, 60);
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
                smallFont2.drawString(graphics, new StringBuffer().append(rankLabel).append(" ").append(timeToRank(arState)).toString(), 42, 71, 20);
                graphics.drawLine(42, 80, 108, 80);
                int level = maxState + 1;
                String levelText = new StringBuffer().append(getString(1, 32)).append(" ").append(level).toString();
                smallFont2.drawString(graphics, levelText, 42, 83, 20);
                return;
            }
            if (mode == 5) {
                int item = courtX[cursorIndex2];
                tileSheet.drawFrame(graphics, 0 + item, 0, 18, 76);
                graphics.setColor(10003877);
                graphics.drawLine(30, 68, 108, 68);
                smallFont.setColorMode(1);
                smallFont.drawString(graphics, itemNames[item], 31, 60, 20);
                smallFont.setColorMode(0);
                int remaining;
                String status;
                // remaining 0 uses string 176. remaining 1, 2 and 3 pick strings 108, 107 and 106.
                // Larger gaps show the next stage's rank followed by string 173.
                if ((remaining = fieldP - currentStage) == 0) {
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
        // drawTitledBox always returns y + 9, so rowHeight is (79 - 9) / 7 = 10.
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
                // Rows 1 to 6 use label strings 161 to 166.
                int labelId = i - 1 + 161;
                switch (i) {
                    case 1:
                        value = String.valueOf(timeToRank(arState));
                        break;
                    case 2:
                        value = String.valueOf(buttonCodes[0]);
                        break;
                    case 3:
                        value = String.valueOf(buttonCodes[1]);
                        break;
                    case 4:
                        value = new StringBuffer().append(buttonCodes[2])
                                .append(" - ").append(buttonCodes[3]).toString();
                        break;
                    case 5:
                        value = String.valueOf(buttonCodes[4]);
                        break;
                    case 6:
                        value = String.valueOf(buttonCodes[5]);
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
        drawButton(title, x, y, width, height, 1738215, smallFont, 0, 3);
        // Leaves a 1-pixel border on the left, right and bottom around the body.
        fillRectColor(5723991, x + 1, y + 9, width - 2, height - 9 - 1);
        return y + 9;
    }

    private static void drawTitleScreen() {
        if ((keyState & 0x8000) != 0) {
            startContinueGame();
            return;
        }
        if ((keyState & 0x14020) != 0) {
            accessRecordStore(true, 2);
            exitToMenu(true);
            return;
        }
        drawBackdropMessage(getString(0, 31), 1, 0);
        String title = getString(1, 154);
        int width = smallFont.stringWidth(title) + 4;
        // Subtraction binds before the shift, so this centres on the 130-pixel width. For a width
        // of 60, x is 35.
        int x = 130 - width >> 1;
        graphics.setColor(16773120);
        graphics.fillRect(x, 16, width, 11);
        graphics.setColor(5723991);
        graphics.fillRect(x + 1, 17, width - 2, 9);
        smallFont2.setColorMode(0);
        smallFont2.drawString(graphics, title, 65, 21, 3);
        drawStatsBox(4, 30);
    }

    private static void enterPreviewA() {
        boardView = createEmptyView();
        if (hasSaveSlot(2)) {
            // The cursor starts on continue only when the slot exists, and the preview is
            // recoloured from the loaded flags.
            cursorIndex = 1;
            accessRecordStore(false, 2);
            loadPalette(angleTable, flags);
            boardView.model.applyPalette(angleTable, 0, null);
        } else {
            cursorIndex = 0;
        }
        gameState = 19;
        needsRedraw = true;
    }

    private static void enterPreviewB() {
        boardView = createEmptyView();
        if (hasSaveSlot(5)) {
            cursorIndex = 1;
            accessRecordStore(false, 5);
            loadPalette(angleTable, flags);
            boardView.model.applyPalette(angleTable, 0, null);
        } else {
            cursorIndex = 0;
        }
        gameState = 14;
        needsRedraw = true;
    }

    private static void resetState() {
        charIndex = 0;
        maxState = 0;
        selectedColumn = 0;
        pendingLevel = 0;
        arState = 0;
        for (int i = 0; i < 5; i++) {
            levelScores[i] = 0;
            levelTimes[i] = 0;
            hitStrength[i] = 0;
        }
        // 100 fills the summary bar. drawSummary draws 25 * handedness / 100 px, so 50 gives 12
        // px.
        handedness = 100;
        for (int i = 0; i < 5; i++) {
            buttonCodes[i] = 0;
            Records.counts[i] = 0;
            Records.totals[i] = 0;
        }
        bestScore = 0;
        playerName = "";
        // A new array replaces flags, so any code still holding the old array keeps its values.
        flags = new byte[6];
        frameData = (byte[][]) null;
    }

    private static void drawColorPanel(BoardView view, boolean cycle, boolean full) {
        if (full) {
            fillRectColor(cursorIndex > 0 && cursorIndex < 7 ? 16773120 : 1738215, ballX, ballY, 68, 51);
            fillRectColor(10003877, ballX + 1, ballY + 1, 66, 49);
        }
        for (int row = 0; row < 6; row++) {
            boolean selected = cursorIndex - 1 == row;
            if (full || selected) {
                drawRow(row, selected);
            }
        }
        // Cursor rows 1 to 6 are the colour rows. Cycling wraps flags[slot] through 0 to length -
        // 1, so with 4 colours 3 steps forward to 0 and 0 steps back to 3. The palette is then
        // rebuilt and applied to the view.
        if (cycle && cursorIndex - 1 >= 0) {
            int slot = buttonMap[cursorIndex - 1];
            int length = courtMaps[slot].length;
            if ((keyState & 0x1010) != 0) {
                if (flags[slot] < length - 1) {
                    flags[slot]++;
                } else {
                    flags[slot] = 0;
                }
            } else if ((keyState & 0x2040) != 0) {
                if (flags[slot] > 0) {
                    flags[slot]--;
                } else {
                    // flags holds bytes, so a colour list longer than 128 entries would not
                    // round-trip here.
                    flags[slot] = (byte) (length - 1);
                }
            }
            loadPalette(angleTable, flags);
            view.model.applyPalette(angleTable, 0, null);
        }
    }

    private static void drawRow(int row, boolean highlighted) {
        int color = highlighted ? 1738215 : 5723991;
        // Rows are 8 px apart, and each button is 7 px tall.
        drawButton(getString(1, 100 + row), ballX + 1, ballY + 8 * row + 2, 66, 7, color, smallFont2, 0, 6);
        int mapIdx = buttonMap[row];
        int left = ballX + 34 + 10 - 8;
        int right = ballX + 34 + 25 + 8;
        int y = ballY + 8 * row + 1 + 3 + 2;
        int swatch;
        // left and right are ballX + 36 and ballX + 67. Their midpoint is ballX + 51, so the
        // 7-pixel swatch starts at ballX + 48.
        fillRectColor(swatch = courtMaps[mapIdx][flags[mapIdx]], (right + left >> 1) - 3, y - 3, 7, 5);
        drawScrollPair(boardView, bottomView, left, y, 31, highlighted);
    }

    private static void updateMenu2() {
        int redrawRows = 0;
        boolean moved = false;
        // Maps the cursor to a frameData row for left and right. Cursor 0 uses row 0, cursor 7
        // uses row 1, and cursors 1 to 6 use rows 2 to 7.
        int row = cursorIndex + 1;
        if (cursorIndex == 7) {
            row = 1;
        } else if (cursorIndex == 0) {
            row = 0;
        }
        if (!confirming) {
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
                // Up wraps to 7 but down wraps after frameData.length - 1, so the cursor range 0
                // to 7 holds only while frameData has 8 rows. frameData is null after resetState,
                // so it must be rebuilt before this menu runs.
                if (cursorIndex >= frameData.length - 1) {
                    cursorIndex = 0;
                    redrawRows = 1;
                } else {
                    cursorIndex++;
                }
                moved = cursorIndex > 0 && cursorIndex <= 7;
                needsRedraw = cursorIndex == 7;
            } else if ((keyState & 0x1010) != 0) {
                // frameData[row][0] is the current choice and frameData[row][1] the number of
                // choices. The choice wraps, so with 4 choices it goes 0 to 3 here and 3 back to 0
                // on the other side.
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
            // Back while confirming only closes the question. Otherwise it clears activePanel and
            // leaves, returning before panel.paint below can use it.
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
            // The second select commits the menu. It copies 5 strengths from the chosen frameTable
            // row and sets the key map, the description and the category before the game starts.
            if (introDone && confirming) {
                System.arraycopy(frameTable[frameData[1][0]], 0, hitStrength, 0, 5);
                keyMapB = frameData[1][0];
                descriptions[10] = getString(1, 97 + frameData[1][0]);
                charIndex = (byte) categoryIndex[frameData[0][0]];
                startContinueGame();
                lastDirY = 2;
                lastDirX = -1;
                return;
            }
            if (introDone) {
                confirming = true;
                needsRedraw = true;
            }
        }
        // Once the cursor has reached row 7, introDone stays true. Only after that can select open
        // the confirmation and hint 2 appear.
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
        fillRectColor(16777215, 19, 16, 22, 25);
        fillRectColor(7631988, 20, 17, 20, 23);
        // Clips the preview paint to the inner frame, then restores the full 130 by 130 area.
        graphics.setClip(20, 17, 20, 23);
        panel.paint(30, 38);
        graphics.setClip(0, 0, 130, 130);
        drawPanel(10003877, 1738215, playerName, 4, 43, 50, 22, 9, smallFont2, 0, 3, cursorIndex == 0);
        String categoryName;
        drawButton(categoryName = categoryNames[categoryIndex[frameData[0][0]]], 14, 55, 29, 8, 5723991, smallFont2, 0, 6);
        tileSheet.drawFrame(graphics, 11 + categoryIndex[frameData[0][0]], 0, 34, 56);
        drawScrollPair(boardView, bottomView, 4, 59, 49, cursorIndex == 0);
        if (needsRedraw || cursorIndex == 7 || redrawRows != 0) {
            int height = 9 * hintTexts.length;
            drawPanel(0, 1738215, getString(1, 97 + frameData[1][0]), 26, 72, 75, height, 8, smallFont2, 0, 3, cursorIndex == 7);
            drawFrameRow(26, 79, frameTable[frameData[1][0]], null);
            drawScrollPair(boardView, bottomView, 27, 77, 71, cursorIndex == 1);
        }
        if (moved || needsRedraw || cursorIndex > 0 && cursorIndex < 7) {
            drawColorPanel(panel, (keyState & 0x3050) != 0 && cursorIndex > 0 && cursorIndex < 7, moved | needsRedraw);
        }
        if (confirming) {
            String question = getString(1, 159);
            smallFont2.layout(question, 110);
            // layout runs first, so the height uses this question wrapped at 110 px. The box is
            // then centred vertically.
            int height = Sprite.layoutMode * smallFont2.lineHeight() + 6;
            int top = 130 - height >> 1;
            fillRectColor(1738215, 6, top, 118, height);
            fillRectColor(5723991, 7, top + 1, 116, height - 2);
            smallFont2.drawLines(graphics, question, 65, top + 4, 17);
        }
        // Full redraws happen only on the frame in which needsRedraw was set.
        needsRedraw = false;
    }

    private static String formatRank(int i) {
        // Ranks 1 to 4 use word strings 169 to 172 plus a space. Other ranks are shown as digits.
        return i <= 4 ? new StringBuffer().append(getString(1, 169 + i - 1)).append(
                " ").toString() : String.valueOf(i);
    }

    private static void drawGrid() {
        fillRectColor(1738215, 57, 21, 72, 65);
        fillRectColor(10003877, 58, 22, 70, 63);
        int var5;
        // Shows at most 4 levels from pendingLevel and never goes past level index 51.
        if ((var5 = pendingLevel + 4) > 52) {
            var5 = 52;
        }

        for (int level = pendingLevel; level < var5; ++level) {
            int var6 = 24 + (level - pendingLevel) * 15;

            for (int v = 0; v < 3; ++v) {
                int var8 = 0;
                int color;
                // The whole current level is highlighted. Earlier cells up to index maxState * 3 +
                // selectedColumn in row-major order are drawn as done. For example, maxState 2 and
                // selectedColumn 1 cover cells up to 7.
                if (level == maxState) {
                    color = 1613039;
                } else if (level * 3 + v <= maxState * 3 + selectedColumn) {
                    color = 0;
                } else {
                    color = 6052956;
                }

                fillRectColor(color, 83 + v * 15 - 1, var6 - 1, 15, 15);
                graphics.setColor(10003877);
                graphics.drawRect(83 + v * 15 - 1, var6 - 1, 15, 15);
                // A -1 entry in aiTableA marks an empty cell with no icon.
                if (level >= 0 && aiTableA[level][v] >= 0) {
                    int frame = scoreboardH[aiTableA[level][v]];
                    dialogSprite.drawFrame(graphics, frame, 0, 83 + v * 15, var6);
                }
            }

            if (level >= 0) {
                String label = getString(1, 32);
                String number = new StringBuffer().append("").append(level + 1).toString();
                smallFont2.drawLines(graphics, label, 62, var6 + 2, 20);
                smallFont2.drawLines(graphics, number, 72, var6 + 2 + 6, 17);
            }
        }

        // The yellow frame marks maxState and lies inside the grid only when maxState is within
        // the 4 shown levels.
        int var7 = 24 + (maxState - pendingLevel) * 15 - 1;
        graphics.setColor(16776960);
        graphics.drawRect(58, var7, 69, 15);
    }

    private static void drawSummary() {
        drawPanel(10003877, 1738215, playerName, 1, 46, 52, 38, 10, smallFont2, 0, 3, false);
        String name;
        drawButton(name = categoryNames[charIndex], 2, 57, 30, 7, 5723991, smallFont2, 0, 6);
        tileSheet.drawFrame(graphics, 11 + charIndex, 0, 20, 58);
        String rankText;
        drawButton(rankText = new StringBuffer().append(getString(1, 91)).append(": ").append(timeToRank(arState)).toString(), 2, 65, 50, 7, 5723991,
                smallFont2, 0, 6);
        drawButton(getString(1, 92), 2, 73, 50, 10, 5723991, smallFont2, 0, 6);
        fillRectColor(6052956, 23, 74, 27, 7);
        fillRectColor(15400704, 24, 75, 25 * handedness / 100, 5);
    }

    private static void drawMessage() {
        int msgId = -1;
        int table = 1;
        // lastDirX 0 to 2 pick messages from table 1 and 3 picks one from table 0. Any other value
        // draws nothing and leaves loaded unchanged.
        switch (lastDirX) {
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
            // Box height is the wrapped line count times the line height plus 8. For 3 lines of 8
            // px that gives 32 and a top of (130 - 32) >> 1 = 49.
            int height = Sprite.layoutMode * smallFont2.lineHeight() + 8;
            int top = 130 - height >> 1;
            fillRectColor(1738215, 1, top, 128, height);
            fillRectColor(5723991, 2, top + 1, 126, height - 2);
            smallFont2.drawLines(graphics, message, 65, top + 2 + 3, 17);
        }
    }

    private static void updateSlotMenu() {
        int slotCount = 0;
        // Counts the columns of the current level that are not -1. slots then lists their column
        // numbers in order, for example {0, 2}.
        for (int i = 0; i < 3; i++) {
            if (aiTableA[maxState][i] != -1) {
                slotCount++;
            }
        }

        int[] slots = new int[slotCount];
        int filled = 0;
        for (int i = 0; i < 3; i++) {
            if (aiTableA[maxState][i] != -1) {
                slots[filled++] = i;
            }
        }

        fillRectColor(10003877, 0, 32, 130, 65);
        fillRectColor(1738215, 0, 33, 130, 63);
        if (slotCount == 1) {
            tileSheet.drawFrame(graphics, 33, 0, 16, 64);
            smallFont.drawWrapped(graphics, getString(1, 119 + aiTableA[maxState][slots[0]]), 22, 64, 6, 100);
        } else if (slotCount == 2) {
            if (lastDirX == -1) {
                if (introPhase == 0) {
                    tileSheet.drawFrame(graphics, 33, 0, 16, 58);
                } else {
                    tileSheet.drawFrame(graphics, 33, 0, 16, 78);
                }
            }

            smallFont.drawWrapped(graphics, getString(1, 119 + aiTableA[maxState][slots[0]]), 22, 55, 20, 100);
            smallFont.drawWrapped(graphics, getString(1, 119 + aiTableA[maxState][slots[1]]), 22, 75, 20, 100);
        } else {
            // With 0 or 3 open columns nothing is offered and lastDirY becomes -1.
            lastDirY = -1;
        }

        // The pointer moves only while no message is shown (lastDirX == -1) and wraps within the
        // offered columns.
        if ((keyState & 0x900) != 0 && lastDirX == -1) {
            if (introPhase >= slotCount - 1) {
                introPhase = 0;
            } else {
                ++introPhase;
            }
        } else if ((keyState & 0x404) != 0 && lastDirX == -1) {
            if (introPhase <= 0) {
                introPhase = slotCount - 1;
            } else {
                --introPhase;
            }
        } else if ((keyState & 0x14020) != 0) {
            int choice = aiTableA[maxState][slots[introPhase]];
            // Choice 13 skips the rank check. Any other choice whose aiTableC limit is below the
            // player's rank sets lastDirX to 2, which shows message 150 instead of committing.
            if (choice != 13 && lastDirX == -1 && timeToRank(arState) > aiTableC[choice][2]) {
                lastDirX = 2;
            } else if (lastDirX != 2) {
                selectedColumn = (byte) slots[introPhase];
                introPhase = 0;
                lastDirY = 1;
            }
        } else if ((keyState & 0x8000) != 0 && lastDirX == -1) {
            lastDirY = -1;
        }
    }

    private static void updateTabMenu() {
        fillRectColor(10003877, 0, 32, 130, 65);
        fillRectColor(1738215, 0, 33, 130, 63);
        // Line spacing is half the character height plus 6, so an 8 px font gives 10 px between
        // rows.
        int spacing = 6 + smallFont2.charHeight(0) / 2;
        smallFont2.setColorMode(1);
        smallFont2.drawString(graphics, getString(1, 160), 65, 36, 17);
        smallFont2.setColorMode(0);

        for (int i = 0; i < 3; ++i) {
            String title = getString(1, 79 + i);
            if (i == difficulty) {
                int x = 130 - smallFont.stringWidth(title) >> 1;
                tileSheet.drawFrame(graphics, 33, 0, x - 3, 57 + i * spacing + 1);
                smallFont2.setColorMode(1);
            }

            smallFont2.drawString(graphics, title, 65, 57 + i * spacing, 3);
            smallFont2.setColorMode(0);
        }

        if ((keyState & 0x900) != 0) {
            if (lastDirX == 3) {
                // After select, lastDirX is 3 and up and down are dropped from heldKeys, so the
                // difficulty stays fixed until back sets lastDirX to -1.
                heldKeys &= ~0x900;
                return;
            }

            // Difficulty wraps through 0, 1 and 2, matching the three titles drawn above.
            if (difficulty >= 2) {
                difficulty = 0;
            } else {
                ++difficulty;
            }
        } else if ((keyState & 0x404) != 0) {
            if (lastDirX == 3) {
                heldKeys &= ~0x404;
                return;
            }

            if (difficulty <= 0) {
                difficulty = 2;
            } else {
                --difficulty;
            }
        } else if ((keyState & 0x14020) != 0) {
            lastDirX = 3;
        } else if ((keyState & 0x8000) != 0) {
            lastDirX = -1;
        }
    }
}
