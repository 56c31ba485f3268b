import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

public final class GameCanvas extends Canvas implements Runnable, PlayerListener {

	static int[] numbers;
	static String[] lines = null;
	static String[] texts;
	static int[][] table;
	static String[] descriptions = null;
	private static boolean musicOn = false;
	public static byte[] settingsBytes = new byte[6];
	private static int[] buttonMap = {2, 0, 1, 5, 4, 3};
	private static byte[][] iconData;
	private static Image logoImage;
	private static Sprite currentMenu;
	private static BoardView ballSprite;
	private static BoardView backgroundGroup;
	static String[] appProperties;
	public static int[][] adSlots;
	public static int menuCursor = 0;	// 当前所在区域
	public static int menuCursor2 = 0;	// 当前所在选项
	public static int adCount = 0;// 区域个数
	public static String message = null;
	private static int dialogIndex;// 提示信息
	private static int dialogCount = 4;
	static int counter;
	private static int[] pair = new int[2];
	private static int waitCounter;
	private static BoardView extraView;
	private static int introPhase = 0;
	private static int introStep = 0;
	static Graphics graphics;
	private static int auxIndex;
	private static int auxOffset;
	public static int frameCounter3;
	static int menuTicks;
	private static Image backgroundImage;
	private static int auxTimer;
	public static Sprite smallFont;
	public static Sprite smallFont2;
	public static Sprite bgSprite;
	public static Sprite dialogSprite;
	public static Sprite tileSheet;
	static Sprite cursorStyle;
	static int keyState;
	static int frameLimit;
	static int frameStep;
	static int keyHistory;
	static int heightA;
	static int gameState;
	public static int difficulty2;
	public static long startTime;
	private static int frameDelay;
	public static AnimationData saveData;
	public static int[] currentValues;
	public static int[] baseValues;
	static InputHandler inputHandler;
	public static int scrollOffset;
	public static int selectedIndex;
	private static int[] itemFilter;
	private static String[] labels;
	public static String helpText;
	private static int upMask;
	private static int downMask;
	private static int stackDepth;
	private static int[] selectionStack;
	private static int[] scrollStack;
	private static BoardView boardView;
	private static BoardView bottomView;
	private static int auxState;
	private static Image[] iconImages;
	public static int cursorIndex2;
	public static int currentStage;
	public static int stageCount;
	public static int stageScore;
	public static int totalScore;
	public static int bestScore;
	public static int moveCount;
	public static int timeLeft;
	public static int lifeCount;
	static int bounceRow;
	static int[][] bounceTable;
	public static boolean needsRedraw;
	static int sharedState;
	static boolean bonusEnabled;
	static byte flagByte;
	private static int arState;
	static String[] hintNames;
	static String[][] menuOptions;
	static int[] cellX;
	static int[] cellY;
	static int[] cellSize;

	private static void updateAdScreen() {
		if ((keyState & 0x1010) != 0) {
			// The logo is cached per area and cleared on every area change so the next entry's
			// image is decoded.
			logoImage = null;
			menuCursor2 = 0;
			menuCursor--;
			if (menuCursor < 0) {
				menuCursor = adCount - 1;
			}
		} else if ((keyState & 0x2040) != 0) {
			logoImage = null;
			menuCursor2 = 0;
			menuCursor++;
			if (menuCursor == adCount) {
				menuCursor = 0;
			}
		} else if ((keyState & 0x8000) != 0) {
			logoImage = null;
			showMainMenu(false);
			menuCursor = 0;
			menuCursor2 = 0;
			return;
		} else {
			if ((keyState & 0x900) != 0) {
				menuCursor2++;
				// The item cursor clamps at both ends, while the area cursor above wraps.
				if (menuCursor2 >= adSlots[menuCursor].length) {
					menuCursor2--;
				}
			} else {
				if ((keyState & 0x404) != 0) {
					menuCursor2--;
					if (menuCursor2 < 0) {
						menuCursor2 = 0;
					}
				}
			}
		}
		
		// 选中的按钮
		String label = appProperties[adSlots[menuCursor][menuCursor2]];
		int entry = adSlots[menuCursor][menuCursor2];
		
		// 面板2：确定键
		if ((keyState & 0x14020) != 0 && isEnabledProperty(label)) {
			try {
				message = label;
			} catch (final Exception e) {
				e.printStackTrace();
			}
		}
		
		// 面板1：渐变背景色
		for (int i = 0; i < 22; ++i) {
			if (i < 11) {
				// Blue falls by 22 per row away from row 10 (254, 232, ..., down to 12 at row 21).
				// 22 rows of 6 pixels cover the 130-pixel height.
				graphics.setColor(0, 0, 254 + (i - 10) * 22);
			} else {
				graphics.setColor(0, 0, 254 - (i - 10) * 22);
			}
			graphics.fillRect(0, i * 6, 130, 6);
		}
		if (entry == 11) {
			for (int i = 0; i < 22; ++i) {
				if (i < 11) {
					// Same symmetric fade, starting from green 137 and blue 156: row 0 gives 17
					// and 16, row 21 gives 5 and 2.
					graphics.setColor(0, 137 + (i - 10) * 12, 156 + (i - 10) * 14);
				} else {
					graphics.setColor(0, 137 - (i - 10) * 12, 156 - (i - 10) * 14);
				}
				graphics.fillRect(0, i * 6, 130, 6);
			}
		}
		
		// 面板1：标题图片
		if (entry <= 2) {
			if (logoImage == null) {
				logoImage = Image.createImage(iconData[entry], 0, iconData[entry].length);
			}
			graphics.drawImage(logoImage, 65, 15, Graphics.HCENTER | Graphics.TOP);
			final int imageBottom = 15 + logoImage.getHeight();
			// Centres the text in the space left below the logo: with a bottom of 55 and line
			// height 12, 55 + (130 - 67) / 2 = 86.
			final int textY = imageBottom + (130 - (imageBottom + smallFont.lineHeight())) / 2;
			smallFont2.drawWrapped(graphics, getString(4, 16 + entry), 65, textY, Graphics.HCENTER | Graphics.VCENTER, 120);
		} else if (entry <= 6) {
			currentMenu.drawFrame(graphics, 18, 65, 25, 0, 0, 0);
		} else if (entry <= 10) {
			currentMenu.drawFrame(graphics, 19, 65, 25, 0, 0, 0);
		} else if (entry == 12) {
			currentMenu.drawFrame(graphics, 20, 65, 25, 0, 0, 0);
			smallFont2.drawLabel(graphics, getString(4, 16 + entry), 65, 52, Graphics.HCENTER | Graphics.TOP);
		} else if (entry == 11) {
			currentMenu.drawFrame(graphics, 17, 65, 30, 0, 0, 0);
			smallFont2.drawLabel(graphics, getString(4, 16 + entry), 65, 72, Graphics.HCENTER | Graphics.VCENTER);
		}
		
		// 面板2：显示循环菜单
		if (entry > 2 && entry <= 10) {
			int listTop;
			if (adSlots[menuCursor].length >= 3) {
				// Items are 18 pixels apart. Three or more are pushed 20 pixels lower, so three
				// start at 58 and two at 47.
				listTop = 20 + (130 - 18 * adSlots[menuCursor].length) / 2;
			} else {
				listTop = (130 - 18 * adSlots[menuCursor].length) / 2;
			}
			graphics.setColor(16711680);
			graphics.drawRect(17, listTop + 18 * menuCursor2, 95, 18);
			
			// 子菜单的文字等..
			for (int i = 0; i < adSlots[menuCursor].length; ++i) {
				String itemText = getString(4, 16 + adSlots[menuCursor][i]);
				smallFont2.layoutText(itemText, -1);
				int textOffset = Sprite.layoutMode == 1 ? 5 : 2;
				// Entries 3..10 map to frames 21..28.
				currentMenu.drawFrame(graphics, 21 + adSlots[menuCursor][i] - 3, 22, listTop + 1 + i * 18, 0, 0, 0);
				smallFont2.drawLabel(graphics, itemText, 45, listTop + 1 + textOffset + i * 18, Graphics.LEFT | Graphics.TOP);
			}
		}
		
		// 底部命令提示文字闪烁
		if (frameCounter3 % 10 < 5 && isEnabledProperty(label)) {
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
		ballSprite.draw(graphics, 0, 65);
		backgroundGroup.draw(graphics, 130, 65);
		
		// 底部命令提示文字
		if (isEnabledProperty(label)) {
			drawHeader(1, 2, true);
		} else {
			drawHeader(1, -1, true);
		}
	}

	// 按当前状态分发更新
	private static void updateState() {
		switch (gameState) {
		case 38: {
			updateAdScreen();
			return;
		}
		case 31: {
			// Falls through into case 32 so the resumed game is updated in the same frame; cases
			// 29, 1 and 17 fall through the same way into 30, 2 and 18.
			resumeGame();
		}
		case 32: {
			if (keyHistory == 49) {
				heightA = keyHistory;
				InputHandler.phaseCode = 4;
				gameState = 31;
			}
			updateGameScreen();
			return;
		}
		case 29: {
			if (!bonusEnabled) {
				playDefaultTrack();
			}
			initGame();
		}
		case 30: {
			updateGame();
			return;
		}
		case 1: {
			cursorStyle = loadSprite("/it", true, 0, false);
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
			if (InputHandler.pendingCount == 0) {
				releaseGameData();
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
			gameState = inputHandler.nextState();
			// Any next state below 29 pauses briefly and restarts the frame delay.
			if (gameState < 29) {
				pauseBriefly();
				frameDelay = 0;
			}
			return;
		}
		case 3: {
			updateTitleScreen();
			return;
		}
		case 13: {
			updateModeScreen();
			return;
		}
		case 4: {
			updateStartPrompt();
			return;
		}
		case 5: {
			startMatch(6);
			return;
		}
		case 6: {
			showMainMenu(true);
			bonusEnabled = false;
			updateMainMenu();
			return;
		}
		case 7: {
			bonusEnabled = false;
			updateMainMenu();
			return;
		}
		case 8: {
			updateExitPrompt();
			return;
		}
		case 9: {
			if (updateInfoMenu() == -1) {
				showMainMenu(false);
			}
			return;
		}
		case 11: {
			updateRecordsScreen();
			return;
		}
		case 10: {
			gameState = 11;
			return;
		}
		case 19: {
			handleKeys(2);
			return;
		}
		case 12: {
			updateSetupMenu();
			return;
		}
		case 37: {
			updateDemoScreen();
			return;
		}
		case 14: {
			handleKeys(5);
			return;
		}
		case 15: {
			updateStageIntro();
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
			updateLevel();
			return;
		}
		case 20: {
			updateResultScreen();
			return;
		}
		case 21: {
			updateScoreScreen();
			return;
		}
		case 22: {
			updateRankScreen();
			return;
		}
		case 23: {
			startMatch(24);
			return;
		}
		case 24: {
			updateEnding();
			return;
		}
		case 25: {
			updatePauseMenu();
			return;
		}
		case 26: {
			updateSoundMenu();
		}
		}
	}

	private static int updateAboutScreen() {
		if (needsRedraw) {
			drawMenuBackground();
			drawTitle(getString(0, 68), 1, -1, null);
			smallFont.setStyle(0);
			smallFont.drawWrapped(graphics, getString(0, 69), 65, 26, Graphics.HCENTER | Graphics.TOP, 116);
			smallFont.setStyle(1);
			smallFont.drawLabel(graphics, getString(0, 70), 7, 57, 0);
		}
		if ((keyState & 0x8000) != 0) {
			smallFont.setStyle(0);
			// Style 1 is left set by the redraw, so it is reset before leaving.
			return -1;
		}
		needsRedraw = false;
		return 0;
	}

	public static void initInfoMenu() {
		setMenu(new String[] { getString(0, 25), getString(0, 68) }, new String[][] { null, null },
				new int[] { 0, 0 }, new int[] { 0, 0, }, 0, null);
		menuTicks = 0;
		if (gameState == 7) {
			gameState = 9;
		}
		needsRedraw = true;
	}

	public static int updateInfoMenu() {
		if (menuTicks == 0) {
			int choice;
			if (needsRedraw) {
				if (gameState == 9) {
					drawBackdropMessage(getString(0, 71), 1, 2);
				} else {
					drawTitle(getString(0, 71), 1, 2, null);
				}
			}
			if ((choice = runSelectList(-1, 59, 12, gameState == 9? 130: 100, needsRedraw)) == -2) {
				menuTicks = 0;
				clearMenuData();
				return -1;
			}
			if (choice >= 0) {
				// menuTicks doubles as the open sub-screen here: 0 is the list, 1 is help and 2 is
				// about.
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
		int choice = runSelectList(4, 30, 12, 130, false);
		needsRedraw = false;
		if (choice == -2) {
			clearMenuData();
			showMainMenu(false);
			accessRecordStore(true, 1);
		} else if (choice == -4 && selectedIndex == 0) {
			// Toggles music by the stored value of option 0.
			if (baseValues[selectedIndex] == 0) {
				playTrack(6, 1);
			} else {
				stopTrack(-1);
			}
		}
	}

	private static int updateHelpScreen() {
		if ((keyState & 0x8000) != 0) {
			dialogIndex = 0;
			return -1;
		}
		if ((keyState & 0x3050) != 0) {
			needsRedraw = true;
			if ((keyState & 0x1010) != 0) {
				--dialogIndex;
			} else {
				++dialogIndex;
			}
			// Adding dialogCount before the modulo keeps the index non-negative: going back from
			// page 0 gives (-1 + 4) % 4 = 3.
			dialogIndex = (dialogIndex + dialogCount) % dialogCount;
		}
		fillRectColor(2567742, 0, 0, 130, 130);
		drawTitle(getString(0, 25), 1, -1, null);
		fillRectColor(1738215, 0, 30, 130, 41);
		smallFont2.drawWrapped(graphics, getString(0, 34 + dialogIndex), 65, 50, Graphics.HCENTER | Graphics.VCENTER, 126);
		smallFont.drawText(graphics, new StringBuffer().append(dialogIndex + 1).append("/").append(dialogCount).toString(),
				125, 108, Graphics.RIGHT | Graphics.TOP);
		needsRedraw = false;
		// The title is redrawn inside each arrow's clip to erase the last animation frame before
		// the next one. The clip is then restored to the full screen.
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
		final int spacing = style == 2 ? 8 : 14;
		final int radius = style == 2 ? 4 : 6;
		final int[] columnX = new int[]{centerX - spacing, centerX, centerX + spacing};
		// The top and bottom rows sit 2 pixels closer to the centre than spacing alone would put
		// them.
		final int[] rowY = new int[]{centerY - spacing + 2 + topShift, centerY + middleShift,
				centerY + spacing - 2 + bottomShift};
		graphics.setColor(16755989);
		for (int key = 0; key < 9; ++key) {
			if (style == 0) {
				if (key < 8) {
					if (highlightFrame != -1 && 22 + key == highlightFrame) {
						// The highlight style is reset right after this tile, so it applies to one
						// tile only.
						tileSheet.setStyle(1);
					}
					// Key indexes 4..7 move one grid cell on, so the eight tiles skip the centre:
					// key 4 lands in column 2, row 1.
					tileSheet.drawPart(graphics, 22 + key, 0,
							columnX[(key >= 4 ? key + 1 : key) % 3],
							rowY[(key >= 4 ? key + 1 : key) / 3]);
					tileSheet.setStyle(0);
				}
			} else {
				graphics.fillArc(columnX[key % 3] - radius,
						rowY[key / 3] - radius, 2 * radius, 2 * radius, 0, 360);
			}
			// Digit labels use the plain 3x3 grid, so the centre digit 5 is drawn only when
			// showCenter is set.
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
		if ((choice = runSelectList(4, 10, 12, 130, true)) == -4) {
			if (difficulty2 == 3) {
				System.arraycopy(cellX, 0, currentValues, 0, 5);
			} else if (difficulty2 == 4) {
				if (selectedIndex == 0) {
					bounceRow = cellX[0];
					// Row cellX[0] of bounceTable supplies cellX[3..5]. Row 13 drops cellSize, and
					// the menu is rebuilt with the new values.
					cellX[3] = bounceTable[bounceRow][1];
					cellX[4] = bounceTable[bounceRow][2];
					cellX[5] = bounceTable[bounceRow][0];
					if (bounceRow == 13) {
						cellSize = null;
					} else {
						cellSize = new int[] { 3, 4, 5 };
					}
					setMenu(hintNames, menuOptions, cellX, cellY, 0, cellSize);
				}
				// In this mode currentValues mirrors cellX[1..5]; in mode 3 it mirrors
				// cellX[0..4]. currentValues[4] picks the icon image below.
				System.arraycopy(cellX, 1, currentValues, 0, 5);
			}
			needsRedraw = true;
		}
		int width;
		int height;
		int left;
		if (needsRedraw) {
			width = iconImages[currentValues[4]].getWidth();
			height = iconImages[currentValues[4]].getHeight();
			left = (130 - width) / 2;
			if (difficulty2 == 3) {
				fillRectColor(0, left, 79, width, 2);
				graphics.drawImage(iconImages[currentValues[4]], left, 81, 0);
				fillRectColor(0, left,
						81 + iconImages[currentValues[4]].getHeight(), width, 2);
			} else if (difficulty2 == 4) {
				// Centres the image in a 30-pixel band below y 81, then adds 3: a 20-pixel image
				// gives 81 + 5 + 3 = 89.
				int imageY = 81 + (30 - iconImages[currentValues[4]].getHeight()) / 2 + 3;
				int labelHeight = smallFont2.fontHeight(0) - 2;
				fillRectColor(0, left - 1, imageY - 1,
						width + 2, height + 2 + labelHeight);
				int count = bounceTable[bounceRow][isAlternateMode() ? 4 : 3];
				int unitKey;
				if (count > 1) {
					unitKey = 174;
				} else {
					unitKey = 173;
				}
				drawButton(new StringBuffer().append(count).append(" ")
						.append(getString(1, unitKey)).toString(),
						left - 1, imageY - 1, width + 2, labelHeight,
						5723991, smallFont2, 0, 3);
				graphics.drawImage(iconImages[currentValues[4]], left,
						imageY + labelHeight, 0);
			}
			needsRedraw = false;
		}
		if (choice == -3) {
			if (difficulty2 == 3) {
				clearMenuData();
				enterMainMenu();
			} else if (difficulty2 == 4) {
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

		// Unless everything is redrawn, only the selected row with options is repainted, which
		// keeps its arrows animating.
		if (needsRedraw || options != null && selected) {
			final int top = y;
			// Shift binds looser than subtraction, so this is (130 - width) / 2, which centres the
			// row on the 130-pixel screen.
			final int left = 130 - width >> 1;// 居中时的左边界

			if (selected) {
				graphics.setColor(1738215);
			} else {
				graphics.setColor(5723991);
			}
			graphics.fillRect(left, top, width, 11);
			smallFont2.setStyle(0);

			if (title != null) {
				smallFont2.setStyle(0);
				int textX = titleX;
				int anchor = Graphics.LEFT | Graphics.VCENTER;
				if (titleX == -1) {
           			//居中
					textX = 65;
					anchor = Graphics.HCENTER | Graphics.VCENTER;
					// A centred title pulls the option box toward the middle: with optionWidth 40,
					// margin is 20, the arrows start at 70 and the text centres at 90.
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
		selectedIndex = 0;
		upMask = 0;
		downMask = 0;
		scrollOffset = 0;
		if ((mode & 1) != 0) {
			upMask |= 0x404;
			downMask |= 0x900;
		}
		if ((mode & 2) != 0) {
			upMask |= 0x1010;
			downMask |= 0x2040;
		}
	}

	private static void clearMenuItems() {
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
		// Pushes and pops must pair up, and the depth must stay within the stack arrays.
		selectionStack[stackDepth] = selectedIndex;
		scrollStack[stackDepth] = scrollOffset;
		stackDepth++;
	}

	public static void popMenuState() {
		stackDepth--;
		selectedIndex = selectionStack[stackDepth];
		scrollOffset = scrollStack[stackDepth];
	}

	static void drawTitle(final String title, final int leftCommand, final int rightCommand, final String text) {
		if (dialogSprite != null) {
			dialogSprite.drawPart(graphics, 0, 0, 0, 0);
		}
		if (title != null) {
			final int titleX = (130 - smallFont.stringWidth(title)) / 2;
			smallFont.setStyle(0);
			smallFont.drawText(graphics, title, titleX, 3, 0);
		}
		drawHeader(leftCommand, rightCommand, true);
		if (text != null) {
			fillRectColor(1738215, 6, 50, 118, 30);
			smallFont2.drawWrapped(graphics, text, 65, 65, Graphics.HCENTER | Graphics.VCENTER, 116);
		}
	}

	static void drawBackdropMessage(final String title, final int leftCommand, final int rightCommand) {
		// Background sources are tried in order: the loading screen, then the image, then the
		// sprite, then a flat colour.
		if (gameState == 36 && InputHandler.loadPhase == 3) {
			graphics.drawImage(AnimationData.screenImage, -AnimationData.scrollX,
					-AnimationData.scrollY, 0);
			AnimationData.refresh();
		} else if (backgroundImage != null) {
			graphics.drawImage(backgroundImage, 0, 9, 0);
		} else if (bgSprite != null) {
			bgSprite.drawFrame(graphics, 0, 0, 9, 0, 0, 0);
		} else {
			fillRectColor(14668239, 0, 0, 130, 130);
		}
		drawTitle(title, leftCommand, rightCommand, null);
	}

	private static int updateMenuList(final boolean drawList, final int leftCommand, final int rightCommand) {
		// Scrolling applies only with more than five labels and a drawn list; the window then
		// shows five rows from scrollOffset.
		final int scrolling = labels.length > 5 && drawList?1:0;
		int step = 0;
		int skip = 1;
		
		if ((keyState & upMask) != 0) {
			step = -1;
		} else if ((keyState & downMask) != 0) {
			step = 1;
		}
		
		int result = -1;
		if (step != 0 || selectedIndex == -1 || itemFilter != null && itemFilter[0] == selectedIndex) {
			// A cursor of -1 becomes 0 and then takes one step forward, because a zero step is
			// forced to 1.
			if (selectedIndex == -1) {
				selectedIndex = 0;
			}
			if (scrolling != 0) {
				// Going down, the window follows once the cursor passes row 2 and stops at
				// labels.length - 5. From the last row the cursor wraps to 0, so the offset goes
				// back to 0.
				if (step > 0) {
					if (selectedIndex > 2) {
						if (selectedIndex != labels.length - 1) {
							if (scrollOffset < labels.length - 5) {
								++scrollOffset;
							}
						} else {
							scrollOffset = 0;
						}
					}
				} else {
					if (step < 0 && selectedIndex < scrollOffset + 2) {
						// Going up from row 0 wraps to the last row, so the window jumps to the
						// last five.
						if (selectedIndex == 0) {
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
			if (step == 0) {
				step = 1;
			}
			// 跳过itemFilter中列出的选项
			while (skip != 0) {
				selectedIndex += step;
				if (selectedIndex == -1) {
					selectedIndex = labels.length - 1;
				} else if (selectedIndex == labels.length) {
					selectedIndex = 0;
				}
				skip = 0;
				if (itemFilter != null) {
					// Every index must not be in itemFilter, or this skip loop never ends. Moving
					// past either end wraps, so with a filter of {0} a step down from the last row
					// lands on 1.
					for (int i = 0; i < itemFilter.length && (skip = itemFilter[i] == selectedIndex ? 1 : 0) == 0; ++i) {
					}
				}
			}
			// Landing on row 0 while going up always shows the top of the list.
			if (step < 0 && selectedIndex == 0) {
				scrollOffset = 0;
			}
			result = -3;
		}
		
		if ((keyState & 0x14020) != 0) {
			if (scrolling != 0) {
				// The arrow views are dropped on leaving and rebuilt below on the next scrolling
				// list.
				bottomView = null;
				boardView = null;
			}
			return selectedIndex;
		}
		
		// Back is ignored in state 7 and returns -2 everywhere else; confirm returns the index and
		// -3 means the cursor moved.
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
			
			// Rows are 15 pixels high and centred in a 75-pixel band from y 27: five rows start at
			// 27, three at 42.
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
				// backgroundImage is drawn at y 9, so source y is top - 9. This path needs
				// backgroundImage to be non-null. While scrolling, the whole band 13..112 is
				// restored, which also covers the arrows.
				graphics.drawRegion(backgroundImage, 0, top - 9, 130, bottom - top, 0, 0, top, 0);
			
			}
			
			for (int i = scrollOffset; i < end; ++i) {
				int rowY = listTop + (i - scrollOffset) * 15;
				//画菜单
				drawSlotRow(needsRedraw || result == -3, i, rowY);
			}
		}
		
		if (scrolling != 0) {
			if (result != -3 && !needsRedraw) {
				// Source rows 4 and 93 are screen rows 13 and 102 less the 9-pixel offset. This
				// restores the arrow cells before they animate again.
				graphics.drawRegion(backgroundImage, 28, 4, 8, 10, 0, 28, 13, 0);
				graphics.drawRegion(backgroundImage, 28, 93, 8, 10, 0, 28, 102, 0);
			}
			
			if (boardView == null) {
				boardView = new BoardView(dialogSprite, 5, 0);
				bottomView = new BoardView(dialogSprite, 6, 0);
			}
			
			boardView.animate(32, 23);
			bottomView.animate(32, 102);
		}
		return result;
	}

}
