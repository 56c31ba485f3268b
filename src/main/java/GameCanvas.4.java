import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

/**
 * Main canvas of the game. All state is static and shared, so every draw helper reads and writes
 * the globals below (graphics, menuCursor, needsRedraw and so on) rather than taking them as
 * arguments.
 */
public final class GameCanvas extends Canvas implements Runnable, PlayerListener {

    private static final int PANEL_BORDER_COLOR = 0x1A85E7;

    private static final int CURSOR_COLOR_DARK = 0x575757;

    private static final int INDENT_WIDTH = 2;

    private static final int PAUSED_DIALOG_MODE = 13;

    static int[] iconIds;
    static int[] scores;
    static int[] scores2;
    static String[] itemNames = null;
    static String[] descriptions = null;
    static String[] namePrefixes;
    static String[] nameSuffixes;
    static int[] starCounts;
    static int[][] loadouts;
    static int[] itemParams;
    static String[] auxStrings = null;
    static int[] auxValues;
    public static boolean redrawNeeded;
    public static boolean adsEnabled = false;
    private static byte[][] textureAtlas;
    private static Sprite currentMenu;
    public static int pendingIndex = 0;
    public static String message = null;
    private static int savedValue;
    private static int arrowIndex = 4;
    static int lineHeight = 10;
    static int defaultLevel = 2;
    static String[] creditLines;
    static int aiLevel;
    static int itemCount;
    static int frameCounter;
    static String version = "1.0.3";
    private static int mailTimer;
    private static BoardView activePanel;
    private static BoardView petanque;
    private static int introPhase = 0;
    private static int brightness = 0;
    static byte[][] iconData;
    static String[][] strings = new String[5][];
    static Graphics graphics;
    private static int lastKey = -1;
    private static boolean dirty;
    public static int frameCounter2;
    private static Image backgroundImage;
    public static Sprite smallFont2;
    public static Sprite smallFont;
    public static Sprite dialogSprite;
    public static Sprite tileSheet;
    private static Sprite idleAnimation;
    private static Sprite actionAnimation;
    public static Sprite actorSprite;
    static int keyState;
    static int gameState;
    public static int selectedMode;
    public static long startTime;
    public static GameData gameData;
    public static int[] currentValues;
    public static int[] baseValues;
    public static int menuCursor;
    private static int[] selectedSlots;
    private static String[] labels;
    public static String helpText;
    private static int pendingTimer;
    private static int pendingDelay;
    private static boolean infoScreenShown;
    private static BoardView boardView;
    private static BoardView meterSprite;
    private static int menuIndex;
    public static int choiceA;
    public static int choiceB;
    public static int reservedChoice;
    public static int choiceC;
    public static int reservedIndex;
    public static int lastMode;
    public static int cursorIndex2;
    public static int[] courtX;
    public static byte[] frameBytes;
    public static byte[][] rankTable;
    static int lastResult;
    public static int[] courtPositions;
    public static boolean needsRedraw;
    static int stepCounter;

    /**
     * Draws one menu row. With flag false only the ad marker is drawn, so the row background and
     * label are left as they are on screen. The row under menuCursor is highlighted and its label
     * shifted 5 px right.
     */
    private static void drawSlotRow(boolean flag, int row, int yPos) {
        int col = 2;
        if (flag) {
            int itemSize = dialogSprite.getModuleIndex(2, 0);
            int h = dialogSprite.getModuleHeight(itemSize);
            int c2 = dialogSprite.getModuleIndex(3, 0);
            int h2 = dialogSprite.getModuleHeight(c2);
            int w2 = dialogSprite.getModuleWidth(c2);
            int mode = 3;
            if (row == menuCursor) {
                col += 5;
                fillRectColor(PANEL_BORDER_COLOR, 7, yPos, 62 + 13, h);
                graphics.drawLine(7, yPos + h + 1, 129, yPos + h + 1);
                mode = 2;
            } else {
                fillRectColor(CURSOR_COLOR_DARK, 2, yPos, 75, h);
                graphics.drawLine(2, yPos + h2 + 1, 2 + 75 + w2, yPos + h2 + 1);
            }

            dialogSprite.drawFrame(graphics, mode, 0, 75 + col, yPos);
        }
        if (adsEnabled) {
            // The marker appears only on row 6 while gameState is 7. Every other row resets the
            // font palette so the marker's palette does not leak into later labels.
            if (row == 6 && gameState == 7) {
                col = 2 + (row == menuCursor ? 5 : 0);
                graphics.drawRegion(backgroundImage, col + 85 + 2, yPos - 9, 26, 10, 0, col + 85 + 2, yPos, 0);
                smallFont.setPalette(2);
                if (!redrawNeeded) {
                    // blinking marker next to the ad entry
                    if (frameCounter2 % 6 < 3) {
                        currentMenu.drawAnimFrame(graphics, 16, col + 85 + 3, yPos + 2, 0, 0, 0);
                    } else {
                        currentMenu.drawAnimFrame(graphics, 16, col + 85 + 3 + 3, yPos + 2, 0, 0, 0);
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
        int x = (130 - width) / 2;
        graphics.drawLine(x, yPos - 2, x + width, yPos - 2);
        graphics.drawLine(x, yPos + barH + 1, x + width, yPos + barH + 1);
        if (e == -1) {
            e = 100;
        }
        fillRectColor(color, x, yPos, (e * width) / 100, barH);
        if (gameState != 2 && needsRedraw) {
            smallFont2.setPalette(0);
            smallFont2.drawString(graphics, getString(0, 8), 65, 129, 33);
        }
    }

    public static void drawHeader(int leftInd, int rightInd, boolean round) {
        if (round && dialogSprite != null) {
            dialogSprite.drawFrame(graphics, 1, 0, 0, 129 + 1);
        } else if (GameData.activeIndex != -1 && gameState == 11) {
            fillRectColor(0, 0, 119, 129 + 1, 11);
        }
        smallFont.setPalette(0);
        if (leftInd != -1) {
            smallFont.drawString(graphics, getString(0, leftInd), 65 + 65, 65 + 64, 40);
        }
        if (rightInd != -1) {
            // A label whose text is exactly "a" uses smallFont2 instead of smallFont.
            if (getString(0, rightInd).compareTo("a") == 0) {
                smallFont2.drawString(graphics, getString(0, rightInd), 1, 65 + 64, 36);
            } else {
                smallFont.drawString(graphics, getString(0, rightInd), 1, 65 + 64, 36);
            }
        }
    }

    /**
     * Rebuilds currentValues from baseValues in a permuted order. Slot 1 takes base 3, slot 2
     * takes base 1 and slot 3 takes base 2, while slots 0 and 4 restart at zero.
     */
    private static void resetValues() {
        currentValues[0] = 0;
        currentValues[1] = baseValues[3];
        currentValues[2] = baseValues[1];
        currentValues[3] = baseValues[2];
        currentValues[4] = 0;
    }

    /**
     * Picks two different values in 0..9. The reroll loop ends only because the range holds more
     * than one value.
     */
    private static void chooseRandomPair() {
        choiceA = randomInt(0, 9);
        do {
            choiceB = randomInt(0, 9);
        } while (choiceB == choiceA);
        resetValues();
        startMatch();
    }

    private static void updateMenu() {
        if (infoScreenShown) {
            if (needsRedraw) {
                graphics.drawImage(backgroundImage, 0, 9, 0);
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
            int selected = updateMenuList(true, -1, 2);
            needsRedraw = false;
            if (selected < 0) {
                return;
            }
            // Maps the list position to a mode, so the first entry is mode 2. With ads on, entry 6
            // is the ad (mode 100) and later entries move down one so their modes stay the same.
            // For example, entry 7 gives 9 - 1 = 8.
            selectedMode = selected + 2;
            if (adsEnabled) {
                if (selected == 6) {
                    selectedMode = 100;
                }
                if (selected > 6) {
                    selectedMode--;
                }
            }
            // The state is pushed before any case changes gameState.
            pushState();
            // Mode 11 only toggles the info screen, so the panels are kept.
            if (selectedMode != 11) {
                resetPanels();
            }

            switch (selectedMode) {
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
                    resetSelections();
                    break;
                case 10:
                    enterCredits();
                    break;
                case 11:
                    needsRedraw = true;
                    infoScreenShown = true;
                    break;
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
     * Scrolls the credits. itemCount 0 is the setup pass and any other value is a scrolling frame.
     * The back key leaves the credits and drops the split lines so they are rebuilt next time.
     */
    private static void updateScroll() {
        if ((keyState & 0x8000) != 0) {
            showMainMenu(false);
            itemCount = 0;
            creditLines = null;
            resetClip();
            return;
        }
        // defaultLevel is the scroll speed in pixels per frame, kept within 1..8.
        if ((keyState & 0x900) != 0) {
            defaultLevel++;
            if (defaultLevel > 8) {
                defaultLevel = 8;
            }
        } else if ((keyState & 0x404) != 0) {
            defaultLevel--;
            if (defaultLevel < 1) {
                defaultLevel = 1;
            }
        }
        if (itemCount == 0) {
            if (creditLines == null) {
                String str = strings[1][167];
                int lines = 0;
                for (int i = 0, strLen = (str = str.toUpperCase()).length(); i < strLen; i++) {
                    if (str.charAt(i) == '\n') {
                        lines++;
                    }
                }
                // n line breaks give n + 1 lines. The version is appended to the third line.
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
                    if (u == 2) {
                        creditLines[u] = new StringBuffer().append(creditLines[u]).append(new StringBuffer().append("  ").append(version).toString().toUpperCase()).toString();
                    }
                    u++;
                }
            }
            // Starts 110 px below the top, which is the height of the scroll area (130 - 20), so
            // the text enters from the bottom edge.
            aiLevel = 0 - 110;
            itemCount = 1;
            frameCounter = 0;
            // Line spacing is never less than the font height plus 5.
            if (lineHeight < smallFont.getLineHeight() + 5) {
                lineHeight = smallFont.getLineHeight() + 5;
            }
        } else {
            if (needsRedraw) {
                resetClip();
                drawGradient();
                drawTitle(strings[1][10], 1, -1, null);
                // The title is drawn unclipped first, then drawing is limited to the scroll area
                // from y = 10 to y = 120.
                graphics.setClip(0, 0 + 10, 130, 65 + 65 - 20);
                needsRedraw = false;
            } else {
                graphics.setClip(0, 0 + 10, 130, 65 + 65 - 20);
                drawGradient();
            }
            int j1;
            // Always draws 20 lines starting at frameCounter, so creditLines must hold at least
            // frameCounter + 20 entries.
            for (j1 = 0; j1 < 20; j1++) {
                smallFont.drawString(graphics, creditLines[frameCounter + j1], 65, 10 + lineHeight * (frameCounter + j1) - aiLevel, 17);
            }
            aiLevel += defaultLevel;
            if ((65 + 65 - 20 + aiLevel) > (lineHeight * 20)) {
                // frameCounter becomes the first of the 20 lines whose last one still reaches the
                // bottom of the area. With lineHeight 12 and aiLevel 150: (110 + 150) / 12 - 20 =
                // 1. It is then clamped so the window ends at the last line.
                frameCounter = (65 + 65 - 20 + aiLevel) / lineHeight - 20;
                if (frameCounter >= creditLines.length - 20) {
                    frameCounter = creditLines.length - 20;
                }
                // Once every line has scrolled past the top, setup runs again and the credits
                // restart from the bottom. The lines already split are reused.
                if (aiLevel >= lineHeight * creditLines.length) {
                    itemCount = 0;
                    frameCounter = 0;
                    return;
                }
            }
        }
        itemCount++;
    }

    /**
     * The value stays below 256, so only the blue channel varies. It runs from 100 at the top to
     * 248 at row 129.
     */
    private static void drawGradient() {
        for (int i = 0; i < 65 + 65; i++) {
            graphics.setColor(100 + i * 150 / 130);
            graphics.fillRect(0, 0 + i, 130, 1);
        }
    }

    /**
     * Draws a white 22x21 frame with a grey inside. The board is clipped to the inside, and the
     * clip is reset so later drawing is not cut off.
     */
    private static void drawSlotFrame(BoardView board, int x, int y) {
        fillRectColor(0xFFFFFF, x, y, 22, 21);
        fillRectColor(0x747474, x + 1, y + 1, 20, 19);
        graphics.setClip(x + 1, y + 1, 20, 19);
        board.draw(x + 11, y + 21 + 1);
        resetClip();
    }

    /**
     * flag picks the compact two-column layout, and flag2 puts its portrait on the right (+58)
     * rather than the left (-22). flag3 redraws the text and stars. The portrait frame is redrawn
     * every call except in double mode with mode 3.
     */
    private static void drawSlotPanel(BoardView board, int i, String label, int x, int y, boolean flag, boolean flag2, boolean flag3) {
        int offsetX;
        int offsetY;
        offsetY = offsetX = 0;
        int startX = x;
        int startY = y;
        if (!flag) {
            if (flag3) {
                drawPanel(0x98A5A5, PANEL_BORDER_COLOR, itemNames[i], x, y, 60, 46, 6, smallFont, 1, 6, false);
                drawButton(label, x + 60 - 15, y - 1, 15, 7, PANEL_BORDER_COLOR, smallFont, 1, 6);
                y += 7 + 1;
                x += 30;
                drawButton(new StringBuffer().append(scores[i]).append(" ").append(getString(0, 27)).toString(), x, y, 29, 8, CURSOR_COLOR_DARK, smallFont, 0, 6);
                y += 8 + 2;
                drawButton(new StringBuffer().append(scores2[i]).append(" ").append(getString(0, 28)).toString(), x, y, 29, 8, CURSOR_COLOR_DARK, smallFont, 0, 6);
                y += 8 + 2;
                x -= 29;
                drawButton(descriptions[i], x, y + 1, 58, 7, CURSOR_COLOR_DARK, smallFont, 0, 6);
                y += 7 + 2;
                fillRectColor(CURSOR_COLOR_DARK, x, y, 58, dialogSprite.getModuleHeight(dialogSprite.getModuleIndex(7, 0)) + 2);

                tileSheet.drawFrame(graphics, 11 + iconIds[i], 0, x + 49 + 0, y + 2);
            }
            offsetX += 2;
            offsetY += 7;
        } else {
            offsetX += flag2 ? 58 : -22;
            offsetY += 0;
            if (flag3) {
                drawPanel(0x98A5A5, PANEL_BORDER_COLOR, itemNames[i], x + 1, y, 58, 24, 8, smallFont, 1, 6, false);
                drawButton(label, x + 29 - 17 + 29, y + 0, 18, 7, PANEL_BORDER_COLOR, smallFont, 0, 6);
                x += 2 + 2;
                y += 9 + 0;
                drawButton(new StringBuffer().append(scores[i]).append(" ").append(getString(0, 27)).toString(), x - 2, y, 28, 7, CURSOR_COLOR_DARK, smallFont, 0, 6);
                drawButton(new StringBuffer().append(scores2[i]).append(" ").append(getString(0, 28)).toString(), x + 29 - 2, y, 28, 7, CURSOR_COLOR_DARK, smallFont, 0, 6);
                y += 7 + 0;

                tileSheet.drawFrame(graphics, 11 + iconIds[i], 0, x + 29 + 12, y + 2);
            }
        }
        if (flag3) {
            for (int j = 0; j < starCounts[i]; j++) {
                // Stars are spaced by the star module height plus 1 px.
                dialogSprite.drawFrame(graphics, 7, 0, x + 5 + j * (dialogSprite.getModuleHeight(dialogSprite.getModuleIndex(7, 0)) + 1), y + 4);
            }
        }
        if (!isDoubleMode() || selectedMode != 3) {
            drawSlotFrame(board, startX + offsetX, startY + offsetY);

            updateSlotAnimation(board);
        }
    }

    /**
     * Both animations take the same image and palette, so switching between idle and action keeps
     * the look.
     */
    private static void setSlotSprite(int i, int j) {
        idleAnimation.setImage(actorSprite.getImage(i), j, null);
        actionAnimation.setImage(actorSprite.getImage(i), j, null);
    }

    private static void setSlotFrame(int i) {
        idleAnimation.setPalette(i);
        actionAnimation.setPalette(i);
    }

    /**
     * With no animation or a finished one, idle 0 is set and 12..36 ticks are waited. A negative
     * loopCount leaves the current animation running. When the timer runs out, idle 0 moves to
     * idle 1 or 2. Any other animation moves to an action: 5 or 11 after animId 1, 4 or 10
     * otherwise.
     */
    private static void updateSlotAnimation(BoardView boardview) {
        if (boardview.animSprite == null || boardview.animDone) {
            boardview.setAnimation(idleAnimation, 0, 0);
            boardview.timer = randomInt(12, 36);
            return;
        }
        if (boardview.loopCount < 0) {
            return;
        }
        if (--boardview.timer > 0) {
            return;
        }
        int i = boardview.animId;
        if (i == 0) {
            // idle: start one of the two random idle animations
            boardview.setAnimation(idleAnimation, randomInt(0, 1) == 0 ? 1 : 2, 0);
            boardview.timer = randomInt(12, 24);
            return;
        }
        int j;
        if (boardview.animId == 1) {
            j = randomInt(0, 1) == 0 ? 5 : 11;
        } else {
            j = randomInt(0, 1) == 0 ? 4 : 10;
        }
        boardview.setAnimation(actionAnimation, j, -1);
        boardview.timer = 0;
    }

    private static void drawPicker(int yPos, int currVal, int otherVal, int clr) {
        graphics.setColor(CURSOR_COLOR_DARK);
        graphics.fillRect(0 + 25, yPos, 80, 20);
        smallFont.setPalette(1);
        // The three channels are equal, so both edges are grey, from 87 in the middle to 162 at
        // the outer side. The 255 clamp is never reached for i up to 25.
        for (int i = 25; i >= 0; i--) {
            int clrval = 0 + 87 + i * 3;
            if (clrval > 255) {
                clrval = 255;
            }
            int clrval1 = 0 + 87 + i * 3;
            if (clrval1 > 255) {
                clrval1 = 255;
            }
            int clrval2 = 0 + 87 + i * 3;
            if (clrval2 > 255) {
                clrval2 = 255;
            }
            graphics.setColor(clrval, clrval1, clrval2);
            graphics.drawLine(105 + i, yPos, 105 + i, yPos + 19);
            graphics.drawLine(0 + 25 - i, yPos, 0 + 25 - i, yPos + 19);
        }

        tileSheet.drawFrame(graphics, 32, 0, 1, yPos + 10 + 2);
        tileSheet.drawFrame(graphics, 33, 0, 129, yPos + 10 + 2);
        int yPos1 = yPos + 10 + 1;
        // five of the ten entries, centred on the current one
        for (int i = 0; i < 5; i++) {
            // The + 10 keeps the index non-negative: currVal 0 shows 8, 9, 0, 1, 2. currVal must
            // stay at or above -8.
            int d = (i + currVal - 2 + 10) % 10;
            int xPos = 0 + 20 + i * 22;
            tileSheet.drawFrame(graphics, 0 + d, 0, xPos, yPos1);
            if (gameState == PAUSED_DIALOG_MODE && otherVal != -1 && d == otherVal) {
                dialogSprite.drawFrame(graphics, 4, 0, xPos, yPos1);
            }
        }

        graphics.setColor(clr);
        // The double box frames the middle cell (i = 2, x = 64), which is the current value.
        graphics.drawRect(52, yPos, 24, 19);
        graphics.drawRect(53, yPos + 1, 22, 17);
        smallFont.setPalette(0);
    }

    private static void updateSelection() {
        int selected;
        // -2 leaves the picker. Below, -3 is a local marker meaning the pick changed and the
        // panels must be redrawn.
        if ((selected = updateMenuList(false, -1, -1)) == -2) {
            resetPanels();
            showResultScreen();
            setSlotFrame(0);
            return;
        }

        if (selected >= 0 && menuCursor >= 0) {
            if (isDoubleMode() && (selectedMode != 4)) {
                if (menuIndex == -1) {
                    menuIndex = selected;
                }
                int i = findFreeIndex(courtPositions);
                // Only the last slot is free, so this pick ends the selection. It goes to lastMode
                // rather than the array, and slots 0, 1 and 2 become choiceA, choiceC and choiceB
                // in that order.
                if (i == courtPositions.length - 1) {
                    choiceA = courtPositions[0];
                    choiceC = courtPositions[1];
                    choiceB = courtPositions[2];
                    lastMode = selected;
                    resetPanels();
                    startMatch();
                    return;
                }
                courtPositions[i] = selected;
                selected = -3;
                // menuCursor is kept across setMenu, then moved off entries already taken.
                int cursor = menuCursor;
                setMenu(2, getStrings(1, 44, 53), getString(1, 24), courtPositions);
                menuCursor = cursor;
                skipUsedIndices();
            } else {
                // A second pick is needed only in mode 3 and in double mode 4. Otherwise the first
                // confirm starts play at once.
                if (menuIndex != -1 || ((!isDoubleMode() || (selectedMode != 4)) && (selectedMode != 3))) {
                    if ((selectedMode == 4)) {
                        // In single mode 4 the pick moves into menuIndex, and menuCursor -1 marks
                        // that there is no second pick.
                        if (!isDoubleMode()) {
                            menuIndex = menuCursor;
                            menuCursor = -1;
                        }

                        fillSlots(nodeSpan(lastLevelSize()), menuIndex, menuCursor);

                        resetPanels();
                        startLevel(true);
                        return;
                    }
                    choiceA = menuIndex;
                    choiceB = menuCursor;

                    resetPanels();
                    startMatch();
                    return;
                }
                menuIndex = selected;
                selected = -3;
                selectedSlots = new int[]{menuIndex};
                skipUsedIndices();
            }
        }
        if (selected == -3) {
            // Previews the sprite for the slot being chosen: the next free court slot in double
            // mode 3, otherwise slot 0 before the first pick and slot 1 after it.
            if (isDoubleMode() && (selectedMode == 3)) {
                int i;
                if ((i = findFreeIndex(courtPositions)) != -1) {
                    setSlotSprite(menuCursor, i);
                }
            } else {
                if (menuIndex == -1) {
                    setSlotSprite(menuCursor, 0);
                } else {
                    setSlotSprite(menuCursor, 1);
                }
            }
        }
        int pickerMode = 25;
        if (needsRedraw || selected == -3) {
            drawBackdropMessage(helpText, 1, 2);
        }
        if (isDoubleMode() && (selectedMode == 3)) {
            for (int i = 0; i < 4; i++) {
                int cursor = menuCursor;
                boolean flag = i > 1;
                String str = (i > 0) ? getString(0, 10) : getString(0, 11);
                BoardView board = boardView;
                switch (i) {
                    case 1:
                        board = meterSprite;
                        break;
                    case 2:
                        board = activePanel;
                        break;
                    case 3:
                        board = petanque;
                        break;
                    default:
                        break;
                }
                if (i == 0) {
                    if (courtPositions[0] != -1) {
                        cursor = courtPositions[0];
                    }
                } else {
                    // Stops at the first slot whose predecessor is still empty, so only chosen
                    // slots and the one in progress are drawn.
                    if (courtPositions[i - 1] == -1) {
                        break;
                    }
                    if (courtPositions[i] != -1) {
                        cursor = courtPositions[i];
                    }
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
                boolean flag2 = i % 2 == 1;
                drawSlotPanel(board, cursor, str, 65 + (flag2 ? 2 : -60), 47 + (flag ? 46 : 0), true, flag2, needsRedraw || selected == -3);
            }
        } else {
            if (needsRedraw || selected == -3) {
                int cursor = menuCursor;
                int cursor2 = -1;
                if (menuIndex != -1) {
                    cursor = menuIndex;
                    cursor2 = menuCursor;
                }
                drawRowPair(1, 97, loadouts[cursor], cursor2 != -1 ? loadouts[cursor2] : null, false);
            }

            for (int j = 0; j < 2; j++) {
                int cursor = menuCursor;
                int x = 2;
                String str = getString(0, 11);
                BoardView board = boardView;
                if (j == 0) {
                    if (menuIndex != -1) {
                        cursor = menuIndex;
                    }
                    setSlotFrame(0);
                } else {
                    if (menuIndex != -1) {
                        x = 2 + 66;
                        board = meterSprite;
                        str = getString(0, 10);
                        setSlotFrame(1);
                        smallFont2.setPalette(1);
                    } else {
                        // The second panel appears only after the first pick.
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
            // pickerMode 27 frames the picker in red, and any other mode uses the border blue.
            drawPicker(20, menuCursor, menuIndex, pickerMode != 27 ? PANEL_BORDER_COLOR : 0xB80000);
        }
        needsRedraw = false;
    }

    /**
     * Returns the first -1 entry, or -1 when every slot is filled.
     */
    private static int findFreeIndex(int[] freeSlots) {
        for (int i = 0; i < freeSlots.length; i++) {
            if (freeSlots[i] == -1) {
                return i;
            }
        }
        return -1;
    }

    static String buildLabel(int idx, int row, int col) {
        // row -1 selects the plain item name. Otherwise the label is built from a prefix and a
        // suffix.
        if (row == -1) {
            return itemNames[idx];
        }
        return namePrefixes[row] + nameSuffixes[col];
    }

    private static void drawSlotList(int x, int y, int cursorPos, int cursorMoveIndex, int totalLength) {
        int smallY = 0;
        int bigY = 0;
        if (gameState == 15) {
            smallY = 7;
            bigY = 8;
        } else {
            smallY = 10;
            bigY = 12;
        }
        // gap is 1 px in state 15 and 2 px otherwise. With 5 rows of 10 px the background is 5 *
        // 12 + 2 = 62 px tall.
        int gap = bigY - smallY;
        fillRectColor(0x98A5A5, x, y, 55, totalLength * (smallY + gap) + gap);

        for (int i = 0; i < totalLength; i++) {
            int top = y;
            if (isDoubleMode()) {
                // In double mode, even rows move down 1 px and odd rows up 1 px, pulling each pair
                // together.
                top += i * (smallY + gap) + (i % 2 == 0 ? 1 : -1);
            } else {
                top += i * (smallY + gap);
            }
            String s = null;
            // The cursor row shows the candidate item instead of the stored entry.
            if (i == cursorPos) {
                s = itemNames[cursorMoveIndex];
                graphics.setColor(255, 255, 0);
                if (!isDoubleMode()) {
                    graphics.drawRect(x + INDENT_WIDTH - 1, top + gap - 1, 52, smallY + 1);
                }
                graphics.setColor(PANEL_BORDER_COLOR);
            } else if (courtX[i] != -1) {
                s = buildLabel(courtX[i], rankTable[i][0], rankTable[i][1]);
                graphics.setColor(PANEL_BORDER_COLOR);
            } else {
                graphics.setColor(CURSOR_COLOR_DARK);
            }
            graphics.fillRect(x + INDENT_WIDTH, top + gap, 51, smallY);
            if (i == cursorIndex2) {
                smallFont.setPalette(1);
                smallFont.drawString(graphics, getString(0, 11), x + 55 - INDENT_WIDTH, top + gap + 1, 8);
                smallFont.setPalette(0);
            }
            if (s != null) {
                smallFont2.setPalette(0);
                smallFont.drawString(graphics, s, x + INDENT_WIDTH + INDENT_WIDTH, top + gap + 1, 0);
            }
        }
        // In double mode the cursor outline is drawn after all rows so the shifted row fills
        // cannot cover it.
        if (isDoubleMode() && cursorPos >= 0) {
            graphics.setColor(255, 255, 0);
            int offset = cursorPos % 2 == 0 ? 1 : -1;
            graphics.drawRect(x + INDENT_WIDTH - 1, y + cursorPos * (smallY + gap) + offset + gap, 52, smallY - 1);
        }
    }

    /**
     * Keeps the non-empty entries in their order and returns null rather than an empty array when
     * all are -1.
     */
    private static int[] compactArray(int[] freeSlots) {
        int cnt = 0;
        for (int i = 0; i < freeSlots.length; i++) {
            if (freeSlots[i] != -1) {
                cnt++;
            }
        }
        if (cnt == 0) {
            return null;
        }
        int[] tmp = new int[cnt];
        int curr = 0;
        for (int i = 0; i < freeSlots.length; i++) {
            if (freeSlots[i] != -1) {
                tmp[curr++] = freeSlots[i];
            }
        }
        return tmp;
    }

    /**
     * Picks uniformly among the zero entries of the first 10 bytes, so frameBytes needs at least
     * 10 entries. Returns -1 when none is zero.
     */
    private static int findEmptySlot() {
        int cnt = 0;
        for (int i = 0; i < 10; i++) {
            if (frameBytes[i] == 0) {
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
            if (frameBytes[i] == 0) {
                if (curr == rand) {
                    return i;
                }
                curr++;
            }
        }
        return -1;
    }
}
