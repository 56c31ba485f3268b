import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.PlayerListener;

public final class GameCanvas extends Canvas implements Runnable, PlayerListener {

    static int[] intValues;
    static String[] textLines;
    static int[] auxValues;
    static String[] hintTexts = null;
    Display display = Display.getDisplay(GloftTO2007.a);
    static int[] counters;
    public static int[][] valueGrid;
    public static boolean optionEnabled;
    private static byte[][] byteData;
    static String[] extraTexts;
    public static int[][] layoutTable;
    public static int soundState = 0;
    public static String message = null;
    static int scratchValue;
    static int stepValue;
    private static int[] pendingPos = new int[2];
    private static boolean needsRedraw2;
    private static boolean confirmed;
    private static int lineProgress;
    private static BoardView activePanel;
    private static boolean stateFlag;
    private static boolean modeFlag;
    private static int introPhase = 0;
    // set while an overlay is shown; skips one frame of view drawing
    static boolean loaded = false;
    private static int gameMode = 0;
    private static boolean lowMemory = false, musicOn = false, pausedByHide = false;
    private static Object[] cache = new Object[12];

    static  Graphics graphics;

    public static final int[] angleTable;
    public static boolean ready;
    public static int frameCounter3;
    public static Sprite smallFont, smallFont2;
    static int keyState;
    static int heldKeys;
    static int frameLimit;
    static int keysReleasedLatch;
    static int keyHistory;
    static int gameState;
    public static int difficulty2;
    public static int[] currentValues;
    private static BoardView boardView, bottomView;
    public static int choiceA, extraSlot;
    private static int lastDirection;
    public static byte[][] rawFlags;
    public static int currentStage, stageCount;
    static int selectedIndex;
    static int[][] bounceTable;
    public static boolean needsRedraw;
    public static boolean active;
    private static int idleTicksA, idleTicksB;
    static boolean bonusEnabled;
    static String playerName;
    private static int keyRow;
    private static int keyCol;
    static byte maxState, selectedColumn;
    static byte pendingLevel;
    static int difficulty;
    static boolean isTimedOut;
    private static byte lastDirX, lastDirY;
    private static byte handedness;
    private static int rankPoints;
    public static int[] hitStrength;
    private static int[] levelScores;
    private static int[] levelTimes;
    private static int[][] aiTableA;
    private static int[][] aiTableB;
    private static int[][] aiTableC;
    public static int[] xOffsets, yOffsets;

	private static void updateMenu3()
    {
        int i = -1;
        int j = -1;
        int[] ai;
        if((ai = aiTableA[maxState])[0] == -1 && ai[1] == -1 && ai[2] == -1 && lastDirY == -1 && lastDirX == -1)
        {
            i = 31;
        } else
        if(lastDirY == 1)
        {
            j = 72;
            i = 1;
        } else
        if(lastDirY == -1 && lastDirX == -1)
        {
            i = 31;
            j = 2;
        } else
        if(lastDirX == 2)
        {
            i = 1;
        } else
        if(lastDirX != -1)
        {
            i = 5;
            j = 4;
        } else
        if(lastDirY == 0)
        {
            i = 1;
            j = 2;
        } else
        if(lastDirY == 2)
            j = 2;
        drawBackdropMessage(getString(1, 177), i, j);

		drawInfoPanel(0, 99, hitStrength, null, false);
        drawSummary();
        
		// Mask 0x900 is DOWN or '8'. At stage 51 the pending choice is 0, which wraps to the
		// start; otherwise it is 1, which advances. So choice 1 never pushes maxState past 51
		// here.
		if((keyState & 0x900) != 0 && lastDirY == -1 && lastDirX == -1)
            if(maxState == 51)
                lastDirX = 0;
            else
                lastDirX = 1;

		int level = aiTableA[maxState][selectedColumn];
        // Mask 0x14020 is FIRE, '5' or the 65536 soft key.
        if((keyState & 0x14020) != 0)
        {
            if(lastDirY == 1)
            {

                // Level 13 and above changes the game state instead of starting a level.
                if(level >= 13)
                    gameState = 29;
                else
                    startLevel2(true);
                resetKeys();
                drawGrid();
                drawCursor();
                drawSoftKeys();
                activePanel = null;
                bottomView = null;
                boardView = null;
                // Returning here keeps the rest of this frame from drawing over the newly started
                // state.
                return;
            }
            // The pending choice is consumed before it is acted on, so each confirm applies it
            // once.
            byte byte0 = lastDirX;
            lastDirX = -1;
            switch(byte0)
            {
            case -1:
                int[] ai1 = aiTableA[maxState];
                if(lastDirY == -1 && (ai1[0] != -1 || ai1[1] != -1 || ai1[2] != -1))
                {
                    lastDirY = 0;
                    introPhase = 0;
                    resetKeys();
                    drawCursor();
                    drawGrid();
                    updateTabMenu();
                    drawSoftKeys();
                    return;
                }
                break;

            case 1:
                maxState++;
                pendingLevel++;
                // A negative argument raises handedness: -250 scales to -25, so handedness goes up
                // by 25.
                reduceHealth(-250);
                accessRecordStore(true, 2);
                break;

            case 2:
                lastDirX = 2;
                break;

            case 0:
                maxState = 0;
                selectedColumn = 0;
                pendingLevel = -1;
                break;

            default:
                lastDirY = -1;
                break;
            }
        } else
        if((keyState & 0x8000) != 0)
            if(lastDirX == -1 && lastDirY == -1)
            {
                gameState = 25;
            } else
            if(lastDirX == 2)
            {
                lastDirX = -1;
                lastDirY = -1;
            } else
            if(lastDirX == 1 || lastDirX == 0)
                lastDirX = -1;
            else
            if(lastDirX == -1 && lastDirY == 1)
            {
                resetKeys();
                lastDirY = 0;
            }
        drawCursor();
        drawGrid();
        if(lastDirY == 0)
        {
            loaded = true;
            updateTabMenu();
        } else
        if(lastDirY == 1)
        {
            loaded = true;
            // The text is wrapped at 110 px before it is drawn with the same width and string
            // index.
            smallFont2.wrapText(getString(1, 134 + level), 110);
            fillRectColor(10003877, 0, 32, 130, 65);
            fillRectColor(1738215, 0, 33, 130, 63);
            smallFont2.drawWrapped(graphics, getString(1, 134 + level), 10, 64, 6, 110);
        }
        if(lastDirY == 2)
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
        if(boardView != null && bottomView != null)
            if(!loaded)
            {
                // loaded is cleared here, after it has hidden both views for one frame.
                boardView.drawAt(93, 21);
                bottomView.drawAt(93, 86);
            } else
            {
                loaded = false;
            }
    }

    private static void nextStage()
    {
        // maxState runs 0..51 and wraps to 0. pendingLevel goes back to -1 together with
        // selectedColumn.
        if(maxState == 51)
        {
            maxState = 0;
            selectedColumn = 0;
            pendingLevel = -1;
        } else
        {
            maxState++;
            pendingLevel++;
        }
    }

    private static void startLevel2(boolean flag)
    {
        if(flag)
        {
            selectedIndex = aiTableA[maxState][selectedColumn];
            startGame(bounceTable[selectedIndex][3]);
            fillSlots(countNonNull(lastLevelSize()), choiceA, -1);
            applyLevelSettings();
        }
        startLevel(flag);
        needsRedraw = true;
    }

    private static void applyLevelSettings()
    {
        // A rank under 10 adds 2 to the difficulty and a rank under 50 adds 1. isTimedOut uses the
        // sum before it is capped at 2. For example, difficulty 1 and rank 8 give 3: isTimedOut is
        // set on the last stage, and 2 is stored.
        int int1 = timeToRank(rankPoints);
        int int2 = difficulty;
        if(int1 < 10)
            int2 += 2;
        else
        if(int1 < 50)
            int2++;
        isTimedOut = int2 > 2 && currentStage == stageCount - 1;
        if(int2 > 2)
            int2 = 2;
        currentValues[1] = int2;
        currentValues[2] = bounceTable[selectedIndex][1];
        currentValues[3] = bounceTable[selectedIndex][2];
        currentValues[4] = bounceTable[selectedIndex][0];
    }

    private static void drawResults()
    {
        drawBackdropMessage(getString(1, 168), -1, -1);
        drawPanel(10003877, 1738215, playerName, 15, 11, 100, 47, 10, smallFont, 0, 3, false);
        String s;
        drawButton(s = (new StringBuffer()).append(getString(1, 94)).append(" ").append(gameMode).toString(), 16, 23, 98, 9, 5723991, smallFont2, 0, 6);
        fillRectColor(5723991, 16, 34, 98, 12);
        fillRectColor(10003877, 18, 36, 94, 8);
        int i = timeToRank(rankPoints);
        int k = 0;
        // The bar fills 92 px across the points between this rank's threshold and the next better
        // one. At rank 1 or better, any pending points are dropped.
        if(i > 1)
        {
            int j = rankToTime(i);
            int i1;
            int l = (i1 = rankToTime(i - 1)) - j;
            k = (rankPoints - j) * 92 / l;
        } else
        {
            gameMode = 0;
        }
        fillRectColor(1738215, 19, 37, k, 6);
        // Every third frame moves one pending point into rankPoints; the last few are moved at
        // once.
        if(frameCounter3 % 3 == 0)
            if(gameMode - 1 > 1)
            {
                rankPoints++;
                gameMode--;
            } else
            {
                rankPoints += gameMode;
                gameMode = 0;
            }
        drawButton((new StringBuffer()).append(getString(1, 91)).append(": ").append(timeToRank(rankPoints)).toString(), 16, 48, 98, 9, 5723991, smallFont2, 0, 6);
        boolean flag = drawStatList(22, 72);
        drawHeader(-1, flag ? 2 : -1, true);
        // Confirm works only after every stat bar has finished animating. Any points still pending
        // are then added at once.
        if(flag && (keyState & 0x14020) != 0)
        {
            startContinueGame();
            rankPoints += gameMode;
            gameMode = 0;
        }
    }

    static void endLevel(boolean flag)
    {
        gameState = flag ? 23 : 24;
        // Pending reward points, which drawResults animates, come only after the first stage and
        // never for level 13.
        if(currentStage > 0 && aiTableA[maxState][selectedColumn] != 13)
            gameMode = aiTableB[aiTableC[selectedIndex][7]][currentStage - 1];
        // The stage is advanced before both save slots are written, so the saves hold the next
        // stage.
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
        // Scales i from 30% (handedness 0) to 100% (handedness 100). With handedness 50 and i 200
        // this gives 200*65/100 = 130.
        if(bonusEnabled && ((Tile) (h)).x == 0)
            return i * (30 + (handedness * 70) / 100) / 100;
        else
            return i;
    }

    public static void reduceHealth(int i)
    {
        // The argument is in thousandths of the 0..100 range: 250 becomes 25.
        i = 100 * i / 1000;
        handedness -= i;
        if(handedness < 0)
            handedness = 0;
        else
        if(handedness > 100)
            handedness = 100;
    }

    /**
     * Piecewise linear mapping, where more points give a smaller (better) rank: 0 gives 150, 120
     * gives 100, 460 gives 50, 1360 gives 10, 2960 gives 3, and 5960 or more gives 1. For example,
     * 790 gives 50 - 330*40/900 = 36.
     */
    private static int timeToRank(int i)
    {
        int j = 0;
        if(i >= 5960)
            j = 1;
        else
        if(i > 2960)
            j = 3 - (i - 2960) * 2 / 3000;
        else
        if(i > 1360)
            j = 10 - (i - 1360) * 7 / 1600;
        else
        if(i > 460)
            j = 50 - (i - 460) * 40 / 900;
        else
        if(i > 120)
            j = 100 - (i - 120) * 50 / 340;
        else
            j = 150 - (i * 50) / 120;
        return j;
    }

    /**
     * The inverse of timeToRank, using the same breakpoints. Integer truncation makes it inexact:
     * rank 36 gives 775, while 790 points also map to 36.
     */
    private static int rankToTime(int i)
    {
        if(i <= 0)
            i = 1;
        int j = 0;
        if(i >= 100)
            j = (150 - i) * 120 / 50;
        else
        if(i >= 50)
            j = 120 + (100 - i) * 340 / 50;
        else
        if(i >= 10)
            j = 460 + (50 - i) * 900 / 40;
        else
        if(i >= 3)
            j = 1360 + (10 - i) * 1600 / 7;
        else
        if(i >= 1)
            j = 2960 + (3 - i) * 3000 / 2;
        return j;
    }

    public static void addReward(int i, int j)
    {
        // The old scores are copied first so that drawStatList can animate each bar from its old
        // value to its new one.
        for(int j1 = 0; j1 < 5; j1++)
            levelTimes[j1] = levelScores[j1];

        int k = -1;
        int l = -1;
	    // Each reward kind credits xOffsets[j] to up to two of the five stats. An unknown kind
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
        int i1 = xOffsets[j];
        if(k >= 0)
            levelScores[k] += i1;
        if(l >= 0)
            levelScores[l] += i1;
	}

    private static boolean drawStatList(int i, int j)
    {
        int k = i;
        int l = j;
        // Each stat takes a 9 px row, and the frame adds 3 px.
        int i1 = 9 * hintTexts.length + 3;
        fillRectColor(1738215, k, l, 85, i1);
        fillRectColor(10003877, k + 1, l + 1, 83, i1 - 2);
        fillRectColor(1738215, k, l - 10, 70, 10);
        fillRectColor(10003877, k + 1, (l - 10) + 1, 68, 10);
        fillRectColor(5723991, k + 2, (l - 10) + 2, 65, 8);
        smallFont2.drawString(graphics, getString(0, 68), k + 5, l - 5, 6);
        // Stays true only if every shown value has caught up with its score.
        boolean flag = true;
        for(int j1 = 0; j1 < hintTexts.length; j1++)
        {
            fillRectColor(5723991, k + 2, l + 9 * j1 + 2, 81, 8);
            smallFont2.drawString(graphics, hintTexts[j1], k + 3, l + 9 * j1 + 3, 20);
            int k1 = k + 2 + 85 - 4 - 25 - 2;
            fillRectColor(10003877, k1, l + 9 * j1 + 3, 25, 5);
            int j2 = 1;
            // Every fourth frame, the shown value rises by 1/25 of the level threshold
            // yOffsets[level]. On reaching the threshold, that amount is taken off both values and
            // the level goes up. Stats at level 5 no longer animate.
            if(hitStrength[j1] < 5)
            {
                int l1 = j2 = yOffsets[hitStrength[j1]];
                int l2 = l1 / 25;
                if(levelTimes[j1] != levelScores[j1])
                {
                    flag = false;
                    if(frameCounter3 % 4 == 0)
                    {
                        levelTimes[j1] += l2;
                        if(levelTimes[j1] >= levelScores[j1])
                            levelTimes[j1] = levelScores[j1];
                        if(levelTimes[j1] >= j2)
                        {
                            levelScores[j1] -= j2;
                            levelTimes[j1] -= j2;
                            hitStrength[j1]++;
                        }
                    }
                    fillRectColor(16773120, k1, l + 9 * j1 + 3, Math.min(j2, levelScores[j1]) * 25 / j2, 5);
                }
            }
            if(hitStrength[j1] < 5)
                fillRectColor(1738215, k1, l + 9 * j1 + 3, Math.min(j2, levelTimes[j1]) * 25 / j2, 5);
            smallFont2.drawString(graphics, (new StringBuffer()).append(getString(1, 95)).append(hitStrength[j1]).toString(), 53, l + 9 * j1 + 3, 20);
        }

        return flag;
    }

    /**
     * Draws one round of a bracket, then recurses one column to the right. Each pair of entries in
     * question[i1] becomes two lines meeting halfway, and the larger value of each pair is drawn
     * in color k1. The row length must be even.
     */
    private static void drawTree(int i, int j, int k, int l, byte[][] question, int i1, int j1, int k1)
    {
        int i2 = 0;
        int j2 = 0;
        int l2 = i + k;
        int i3 = question[i1].length - 1;
        int j3;
        // Half the row spacing, rounded up; for example l 64 and 7 gaps give 9, then 5. The
        // highlight is complete when its vertical part reaches this.
        int k3 = (1 + (j3 = l / i3)) >> 1;
        int l3 = 0;
        int j4 = 0;
        for(int i4 = 0; i4 <= i3; i4 += 2)
        {
            i2 = j1;
            j2 = j1;
            if(question[i1][i4] > question[i1][i4 + 1])
                i2 = k1;
            else
            if(question[i1][i4] < question[i1][i4 + 1])
                j2 = k1;
            int l1 = j + (i4 * l) / i3;
            int i2_1 = j + ((i4 + 1) * l) / i3;
            int j2_1 = (l1 + i2_1) >> 1;
            graphics.setColor(i2);
            graphics.drawLine(i, l1, l2, l1);
            graphics.drawLine(l2, l1, l2, j2_1);
            graphics.setColor(j2);
            graphics.drawLine(i, i2_1, l2, i2_1);
            graphics.drawLine(l2, i2_1, l2, j2_1);
            int exact = currentSlot();
            int node = nodeIndex(i1);
            // Records where the winning branch of the round before the current slot meets, for
            // later use.
            if(i1 == exact - 1 && (i4 == node && i2 == k1 || i4 + 1 == node && j2 == k1))
            {
                l3 = i + k;
                j4 = j2_1;
                pendingPos[0] = l3;
                pendingPos[1] = j4;
            }
            // animate the highlighted branch, growing by one pixel per call
            if(needsRedraw2 && i1 == exact)
                if(i4 == node || i4 + 1 == node)
                {
                    graphics.setColor(0xffff00);
                    if(lineProgress < k)
                    {
                        graphics.drawLine(i, i2_1, i + lineProgress, i2_1);
                        graphics.drawLine(i, l1, i + lineProgress, l1);
                    } else
                    {
                        int k2_1 = lineProgress - k;
                        if(k2_1 >= k3)
                            k2_1 = k3;
                        graphics.drawLine(i, i2_1, i + k, i2_1);
                        graphics.drawLine(i + k, i2_1, i + k, i2_1 - k2_1);
                        graphics.drawLine(i, l1, i + k, l1);
                        graphics.drawLine(i + k, l1, i + k, l1 + k2_1);
                        if(k2_1 == k3)
                            confirmed = true;
                    }
                }
            }

        if(i3 == 1)
        {
            graphics.setColor(j1);
            int k_2 = j + (l >> 1);
            graphics.drawLine(i + k, k_2, i + k + k, k_2);
        } else
        {
            // The next round is shifted down half a row and spans one row less, so its entries sit
            // between the pairs of this one.
            drawTree(i + k, j + (1 * l) / (i3 << 1), k, (l * (i3 - 1)) / i3, rawFlags, i1 + 1, j1, k1);
        }
        // This runs once per round, so one full draw advances the highlight by the number of
        // rounds.
        lineProgress++;
    }

    private static void drawMarker(int i, int j)
    {
        // A 20x8 box centered on the given point.
        int k = i - 10;
        int l = j - 4;
        graphics.setColor(0xffff00);
        graphics.drawRect(k, l, 20, 8);
        fillRectColor(0x6d0505, k + 1, l + 1, 19, 7);
        smallFont2.drawString(graphics, getString(1, 90), k + 10, l + 2, 17);
    }

    private static final void drawSegment(int[] ai, int i, int ai1[], int j)
    {
        graphics.setColor(j);
        graphics.fillRect(ai[0], ai[1], ai[2], ai[3]);
        graphics.setColor(i);
        // An inset of zero on either axis leaves just the outer fill. Otherwise the inner rect is
        // shrunk by twice the inset; for example, an inset of 1 turns 128x21 into 126x19.
        if(ai1[0] == 0 || ai1[1] == 0)
            return;
        else
            graphics.fillRect(ai[0] + ai1[0], ai[1] + ai1[1], ai[2] - (ai1[0] << 1), ai[3] - (ai1[1] << 1));
    }

    private static void drawInfoPanel(int cursorX, int offset, int ai[], int ai1[], boolean flag)
    {
        if(!flag)
        {
            int ai2[] = {
                    cursorX, offset, 128, 21
            };
            drawSegment(ai2, 0x575757, new int[] {
                    1, 1
            },0x1a85e7);
        } else
        {
            graphics.setColor(0x1a85e7);
            graphics.drawRect(cursorX, offset, 64, 27);
            graphics.drawRect(cursorX, (offset + 18) - 1, 128, 10);
            graphics.setColor(0x575757);
            graphics.fillRect(cursorX + 1, offset + 1, 63, 26);
            graphics.fillRect(cursorX + 1, offset + 1 + 17, 127, 9);
        }
        int k = cursorX;
        int i1 = (offset + 2);
        for(int l = 0; l < 5; l++)
        {
            int j1;
            int k1;
            int i3;
            // first rows go in the left column, the rest in the right one
            if(l < (flag ? 4 : 3))
            {
                j1 = 2;
                k1 = 6;
                i3 = l;
            } else
            {
                j1 = 68;
                k1 = 6;
                i3 = flag ? l - 1 : l - 3;
            }
            int l2 = k1 * i3;
            smallFont2.selectPalette(1);
            smallFont2.drawString(graphics, hintTexts[l], k + j1, i1 + l2, 20);
            graphics.setColor(0x98a5a5);
            graphics.fillRect(k + j1 + 24, i1 + l2, 34, 5);
            graphics.setColor(0xffffff);
            // A value of 0..6 fills 0..34 px. The bar is 2 px high where a second value may go
            // under it, and 5 px otherwise.
            if(gameState != 22 && (difficulty2 != 4 || isDoubleMode()) && gameState != 15)
                graphics.fillRect(k + j1 + 24, i1 + l2, (ai[l] * 34) / 6, 2);
            else
                graphics.fillRect(k + j1 + 24, i1 + l2, (ai[l] * 34) / 6, 5);
            if(ai1 != null)
            {
                graphics.setColor(0x6d0505);
                graphics.fillRect(k + j1 + 24, i1 + l2 + 3, (ai1[l] * 34) / 6, 2);
            }
        }

    }

    private static void drawStatBlock(int i, int j, int k[], int ai[])
    {
        graphics.setColor(0x575757);
        graphics.fillRect(i, j, 74, 37);
        graphics.setColor(0x1a85e7);
        graphics.drawRect(i, j, 74, 37);
        smallFont2.drawString(graphics, hintTexts[0], i + 28, j + 3, 20);
        smallFont2.drawString(graphics, hintTexts[1], i + 2, j + 12, 20);
        smallFont2.drawString(graphics, hintTexts[2], i + 50, j + 12 + 20, 20);
        smallFont2.drawString(graphics, hintTexts[3], i + 2, j + 12 + 20, 20);
        smallFont2.drawString(graphics, hintTexts[4], i + 54, j + 10, 20);
        int ai1[];
        // The full shape, with every value at 6, is drawn first, so the current and the compared
        // values sit inside it.
        drawShape(ai1 = new int[] {
                6, 6, 6, 6, 6
        }, 11, i + 37, j + 12 + 12, 0x1a85e7);
        drawShape(k, 11, i + 37, j + 12 + 12, 0x24fecc);
        if(ai != null)
            drawShape(ai, 11, i + 37, j + 12 + 12, 0xfe00ae);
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
                // serviceRepaints forces the paint to finish before the frame is timed, so the 83
                // ms covers drawing too.
                serviceRepaints();
                tickRepeat();
                long l2 = System.currentTimeMillis();
                // wait out the rest of an 83 ms frame
                for(long l1 = 0L; l2 - l < 83L && (l1 == 0L || 83L - (l2 - l) >= l2 - l1); l1 = l2, l2 = System.currentTimeMillis())
                {
                    yieldThread();
                    // Skipping the rest of a frame is a way to undo a clock that went backwards;
                    // otherwise a negative elapsed time would keep the wait loop running.
                    if(l > l2)
                        l = l2;
                }

                try
                {
                    if(message != null)
                    {
                        // The track is stopped and the thread sleeps 200 ms before handing the
                        // request to the platform.
                        stopTrack(-1);
                        Thread.sleep(200L);
                        String s = message;
                        // The request is cleared before it is issued, so a failing platformRequest
                        // is not retried every frame.
                        message = null;
                        GloftTO2007.a.platformRequest(s);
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
            // The loop goes on only by queueing itself again. While active is set, the frame just
            // yields and nothing is drawn.
            display.callSerially(this);
        } else
        {
            // This is reached only with ready false, so exitGame always takes the destroy branch
            // from here.
            exitGame();
        }
    }

    private static void exitGame()
    {
        // If ready is set, it is only cleared; run then sees it false on the next pass and ends
        // the application.
        if(ready)
        {
            ready = false;
            return;
        } else
        {
            stopTrack(-1);
            GloftTO2007.a.notifyDestroyed();
            return;
        }
    }

    protected final void keyReleased(int i)
    {
        int j = mapKeyCode(i);
        // The release latch is set only for keys that were seen pressed. frameLimit collects every
        // release for releaseKeys.
        if((heldKeys & j) != 0)
            keysReleasedLatch |= j;
        frameLimit |= j;
    }

    protected final void keyPressed(int i)
    {
        int j = mapKeyCode(i);
        // A key that is already held does not set keyState again, so auto-repeat can't retrigger
        // an action until releaseKeys drops it from heldKeys.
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
        frameLimit = 0;
        keysReleasedLatch = 0;
    }

    /**
     * Unlike resetKeys, this keeps keys that are still physically held in heldKeys.
     */
    private static void releaseKeys()
    {
        heldKeys &= ~frameLimit;
        keyState = 0;
        frameLimit = 0;
        keysReleasedLatch = 0;
    }

    /**
     * Each direction returns two bits: the game action bit plus the matching digit bit. 1028 is
     * 1024|4 ('2'), 4112 is 4096|16 ('4'), 8256 is 8192|64 ('6'), 2304 is 2048|256 ('8') and 16416
     * is 16384|32 ('5'). A test for a digit therefore also catches the direction.
     */
    private int mapKeyCode(int i)
    {
        // Code -10 is ignored and maps to no bit.
        if(i == -10)
            return 0;
        switch(i)
        {
        // Any code not listed falls back to the Canvas game action. Unknown actions give 0.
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
}
