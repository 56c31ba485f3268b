import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

// Game canvas: resource loading steps, menu screens, palette setup and shape drawing.
public final class GameCanvas
  extends Canvas
  implements Runnable, PlayerListener
{
  static String[] categoryNames = null;
  
  static int[] valueTable;
  
  static int[] slotTable;
  
  static String[] textLines = null;
  
  static String[] helpLines;
  
  static String[] colLabels;
  
  static int[][] layoutTable;
  
  static int[][] positionTable;
  
  static String[] nameList = null;
  
  private static boolean optionFlag = false;
  
  public static int scrollTop = 0;
  
  static int[] history;
  
  private static Sprite[] fonts = new Sprite[6];
  
  public static byte[] flags = new byte[6];
  
  public static boolean adsEnabled = false;
  
  private static byte[][] iconData;
  
  private static Image logoImage;
  
  private static Sprite creditsMenuSprite;
  
  private static BoardView creditsLogoViewA;
  
  private static BoardView creditsLogoViewB;
  
  static String[] appProperties;
  
  public static int[][] adSlots;
  
  public static int menuCursor = 0;
  
  public static int menuCursor2 = 0;
  
  public static int adCount = 0;
  
  static int defaultLevel = 2;
  
  static String[] infoLines;
  
  static int selectedLevel;
  
  static int selectedMode;
  
  private static int[] pendingPos = new int[2];
  
  private static boolean animMenu;
  
  private static byte[][] frameData;
  
  private static BoardView activePanel;
  
  private static BoardView courtSprite;
  
  public static int selectionIndex;
  
  private static boolean introDone;
  
  private static boolean confirming;
  
  private static byte[][] resourceBlobs = new byte[5][];
  
  static Graphics graphics;
  
  static int pauseTicks;
  
  public static final int[] angleTable;
  
  private static boolean pausedByHide;
  
  public static int frameCounter3;
  
  static int menuTicks;
  
  private static int gameMode2;
  
  private static Image backdropImage;
  
  private static int difficultyLevel;
  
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
  
  public static Sprite creditsSprite;
  
  static int keyState;
  
  static int gameState;
  
  public static int difficulty2;
  
  public static long startTime;
  
  private static int frameDelay;
  
  public static AnimationData saveData;
  
  public static int[] currentValues;
  
  private static String[][] helpTexts;
  
  public static int[] baseValues;
  
  private static String[][] languageTexts;
  
  static InputHandler inputHandler;
  
  public static int levelIndex;
  
  public static int cursorIndex;
  
  private static int choiceIndex;
  
  private static BoardView boardView;
  
  private static BoardView bottomView;
  
  private static int animPhase;
  
  private static Image[] iconImages;
  
  public static int bounceCount;
  
  public static int breakCount;
  
  public static int choiceC;
  
  public static int faultCount;
  
  public static int aceCount;
  
  public static int choiceE;
  
  public static int breakPoints;
  
  public static int setCount;
  
  public static int extraRow;
  
  public static int extraCol;
  
  static Sprite[] buttonPanels;
  
  private static int lastDirection;
  
  public static int cursorIndex2;
  
  static int bounceRow;
  
  static int[][] bounceTable;
  
  public static int[] courtPoints;
  
  public static boolean needsRedraw;
  
  static boolean bonusEnabled;
  
  static byte maxState;
  
  static byte pendingLevel;
  
  static int tickCount;
  
  private static byte lastDirY;
  
  // Runs one resource loading step; returns the progress in percent, or -1 when loading is done.
  private static int runLoadStep()
  {
    switch (menuTicks)
    {
    case 1: 
      if (gameState == 2)
      {
        buttonStyle = loadSprite(null, false, 1, false);
        loadResources();
        releaseStream();
      }
      break;
    case 3: 
      Sprite.reserveSlots(new int[] { 128 });
      loadPages("/d2", true);
      if (resourceBlobs[0] == null)
      {
        setStrings(0, readPage(2, null), readPage(3, null));
        helpLines = getStrings(0, 38, 52);
        colLabels = getStrings(0, 53, 67);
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
      // Frame 0 is used on the splash (state 2). Every other state uses frame 1.
      bgSprite.setFrame(gameState == 2 ? 0 : 1);
      releasePage(4);
      break;
    case 7: 
      if (backdropImage == null)
      {
        backdropImage = Image.createImage(bgSprite.getWidth(0), bgSprite.getHeight(0));
        bgSprite.paintFrame(backdropImage.getGraphics(), 0, 0, 0, 0, 0, 0);
        
        needsRedraw = true;
      }
      break;
    case 9: 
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
        // Pages 5 through 14 are the ones ticks 9 and 11 would have consumed.
        for (int i = 5; i <= 14; i++) {
          releasePage(i);
        }
        // The fonts are already loaded, so the pages read at ticks 9 and 11 are dropped. Setting
        // 12 makes the next call run tick 13, which skips tick 11.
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
      
      // getStrings ranges include both ends, so 77..78 yields two strings. Rows 2 and 3 are the
      // numbers "2".."6" and "1","3".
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
      
      // Icon images are stored into the existing iconImages array. unloadResources nulls the
      // entries but keeps the array.
      iconImages[0] = Image.createImage(readPage(15, null), 0, readPage(15, null).length);
      releasePage(15);
      break;
    case 15: 
      iconImages[1] = Image.createImage(readPage(16, null), 0, readPage(16, null).length);
      releasePage(16);
      break;
    case 17: 
      iconImages[2] = Image.createImage(readPage(17, null), 0, readPage(17, null).length);
      releaseStream();
      break;
    case 19: 
      buttonPanels = new Sprite[5];
      buttonPanels[0] = loadSprite("/st", true, 0, false);
      for (int i = 1; i < 5; i++) {
        buttonPanels[i] = loadSprite(null, false, 0 + i, i >= 4);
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
        int amazingSupportType = 0;
        int plsType = 0;
        int MMEdgeType = 0;
        int SDKType = 0;
        // Property names come from string table 4, entries 3 to 15. Values are trimmed and
        // lower-cased, so " NO " counts as "no". A missing value or "del" always disables an
        // entry.
        for (int i = 0; i < appProperties.length; i++)
        {
          String currProperty = ((MIDlet)GloftTO2007.midlet).getAppProperty(getString(4, 3 + i));
          if (currProperty != null) {
            currProperty = currProperty.trim().toLowerCase();
          }
          appProperties[i] = currProperty;
          if ((currProperty == null) || (currProperty.compareTo("del") == 0)) {
            continue;
          }
          // Entries 0 to 2 count with any value. Entries 3 to 10 and entry 11 also need a value
          // that is neither "no" nor empty. Entry 12 counts with any value except "del".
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
        // Each of entries 0 to 2 gets its own one-element slot. Entries 3 to 6 share one slot, 7
        // to 10 share the next, and 11 and 12 get one slot each. That gives at most 3 + 1 + 1 + 2
        // = 7 slots, which matches the array size.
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
        // Example: entries 0, 1, 4, 5 and 12 are set. Then adSlots is {0}, {1}, {4, 5}, {12} and
        // adCount is 4.
        adCount = (k + SDKType);
        
        // These fill loops repeat the counting tests above. Both must change together, or the
        // sizes and indices stop matching.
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
        // The credits sprite, logo views and icon pages exist only when some ad entry is enabled.
        // unloadResources relies on this.
        if (adsEnabled)
        {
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
        releaseStream();
        break;
      }
    case 23: 
      dialogStyle = loadSprite("/s3", true, 0, true);
      dialogStyle.setStyle(4);
      dialogStyle.setAnimation(0);
      break;
    case 25: 
      overlaySprite = loadSprite("/s4", true, 0, true);
      overlaySprite.setStyle(4);
      overlaySprite.setAnimation(0);
      if (creditsSprite == null) {
        creditsSprite = loadSprite("/s1", false, 6, true);
      }
      setSlotSprite(0, 0);
      
      break;
    case 27: 
      initMusic();
      break;
    default: 
      pauseBriefly();
    }
    // Loading ends after tick 27. In state 8 it also waits until 3 s have passed since the last
    // hint change, so the last hint stays on screen long enough to read.
    if ((menuTicks >= 27) && (
      (gameState != 8) || (System.currentTimeMillis() - startTime > 3000L))) {
      return -1;
    }
    if ((gameState == 8) && (menuTicks >= 3)) {
      if (menuTicks == 3)
      {
        // Hint strings are 1:113 plus aceCount. Early sessions (pauseTicks <= 3) always start on
        // the first hint.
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
          // A non-zero frameDelay, set by finishSaveLoad, forces hint 5 instead of a random one.
          if (frameDelay != 0)
          {
            aceCount = 5;
          }
          else
          {
            // The new hint must differ from the one on screen, so this redraws until the value
            // changes.
            while (tAceCount == aceCount) {
              aceCount = randomInt(0, 4);
            }
          }
          needsRedraw = true;
          startTime = System.currentTimeMillis();
        }
        else
        {
          // This undoes the increment below, so tick 16 repeats until 3 s have passed since the
          // hint shown at tick 3.
          menuTicks -= 1;
        }
      }
    }
    // The splash state draws nothing here. Other states show the loading text and, in state 8, the
    // current hint.
    if ((needsRedraw) && (gameState != 2))
    {
      drawBackdropMessage(getString(0, 19), -1, -1);
      if ((gameState == 8) && (menuTicks >= 3)) {
        showMessage(getString(1, 113 + aceCount), false);
      }
    }
    // Steps advance one tick per call and only odd ticks do work; even ticks fall to the pause.
    // Progress is 100 * ticks / 27 after the increment, so leaving with menuTicks 13 reports 100 *
    // 14 / 27 = 51. In state 8 it can pass 100 while waiting, and updateScreen caps it.
    return 100 * ++menuTicks / 27;
  }
  
  private static void unloadResources()
  {
    backdropImage = null;
    helpTexts = null;
    languageTexts = null;
    // This only disposes what runLoadStep created while ads were enabled.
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
    buttonPanels = null;
    
    Sprite.clearAll();
    
    activatePanels();
    tileSheet.dispose(true);
    dialogSprite.dispose(true);
    boardView = null;
    bottomView = null;
    activePanel = null;
    courtSprite = null;
  }
  
  /**
   * This is a view with no sprite whose slot animation is set, used as a placeholder until real
   * views replace it.
   */
  private static BoardView createEmptyView()
  {
    BoardView group = new BoardView(null, 0, 0);
    updateSlotAnimation(group);
    return group;
  }
  
  private static void enterMainMenu()
  {
    setMenuItems(2, getStrings(1, 44, 53), getString(1, 24), null);
    animPhase = 0xFFFFFFFF;
    cursorIndex = 2;
    boardView = createEmptyView();
    bottomView = createEmptyView();
    activePanel = createEmptyView();
    courtSprite = createEmptyView();
    setSlotSprite(cursorIndex, 0);
    // courtPoints must hold at least 4 entries. -1 marks a point as unset.
    for (int i = 0; i < 4; i++) {
      courtPoints[i] = -1;
    }
    gameState = 13;
    needsRedraw = true;
  }
  
  private static void enterLevelSelect()
  {
    setMenuItems(2, getStrings(1, 44, 53), getString(1, 24), null);
    cursorIndex2 = 0xFFFFFFFF;
    cursorIndex = 2;
    // Column 4 of the row is used in double mode and column 3 otherwise.
    startGame(bounceTable[bounceRow][(isDoubleMode() ? 4 : 3)]);
    
    boardView = createEmptyView();
    setSlotSprite(cursorIndex, 0);
    // Only row 13 stays in state 15. Every other row falls through to the main menu, which sets
    // state 13.
    if (bounceRow != 13) {
      enterMainMenu();
    } else {
      gameState = 15;
    }
    difficultyLevel = 0;
    needsRedraw = true;
  }
  
  private static void startLevel(boolean first)
  {
    gameState = 18;
    // On the first entry the bonus path writes stores 2 and 3 and save slot 4. Otherwise it writes
    // store 5 and slot 6.
    if (first) {
      if (bonusEnabled)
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
    // Columns 5 and 6 of the current bounceTable row pick the panel and its frame.
    buttonPanels[bounceTable[bounceRow][5]].setFrame(bounceTable[bounceRow][6]);
    needsRedraw = true;
    resetKeys();
  }
  
  private static void showOptionsMenu()
  {
    int[] configValues = { 50, 50, 50, 70, 60 };
    String[] configLabels = { getString(1, 85), getString(1, 74), getString(1, 75), getString(1, 73), getString(1, 86) };
    setMenu(configLabels, languageTexts, baseValues, configValues, 0, null);
    gameState = 26;
    cursorIndex = 0;
    needsRedraw = true;
  }
  
  private static void showResultScreen()
  {
    gameState = 12;
    currentValues[1] = baseValues[3];
    currentValues[2] = baseValues[1];
    currentValues[3] = baseValues[2];
    
    int[] resultMenuValues = null;
    int[] resultMenuBaseValues = null;
    String[] resultMenuConfigLabels = null;
    String[][] resultMenuLanguageTexts = (String[][])null;
    int[] resultMenuColLabels = null;
    if (difficulty2 == 3)
    {
      resultMenuValues = new int[] { 66, 66, 40, 40, 66 };
      resultMenuConfigLabels = getStrings(1, 72, 76);
      resultMenuLanguageTexts = helpTexts;
      resultMenuBaseValues = currentValues;
    }
    else if (difficulty2 == 4)
    {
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
      // Mode 4 always starts from row 0, whose columns 1, 2 and 0 seed values 2, 3 and 4.
      bounceRow = 0;
      
      currentValues[2] = bounceTable[bounceRow][1];
      currentValues[3] = bounceTable[bounceRow][2];
      currentValues[4] = bounceTable[bounceRow][0];
      
      System.arraycopy(currentValues, 0, resultMenuBaseValues, 1, 5);
      
      resultMenuColLabels = new int[] { 3, 4, 5 };
    }
    setMenu(resultMenuConfigLabels, resultMenuLanguageTexts, resultMenuBaseValues, resultMenuValues, 0, resultMenuColLabels);
    needsRedraw = true;
  }
  
  private static void resetSelections()
  {
    choiceC = 0xFFFFFFFF;
    faultCount = 0xFFFFFFFF;
    choiceE = 0xFFFFFFFF;
    breakPoints = 0xFFFFFFFF;
    extraRow = 0xFFFFFFFF;
    extraCol = 0xFFFFFFFF;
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
    if (adsEnabled)
    {
      // With ads enabled, the ad label from table 4 entry 0 is inserted as item 6. Items 0-5 take
      // strings 2-7 and items 7-10 take strings 8-11, so the ten normal labels stay in order.
      menuLabels = new String[11];
      for (int i = 0; i < 6; i++) {
        menuLabels[i] = getString(1, i + 1 + 1);
      }
      menuLabels[6] = getString(4, 0);
      for (int i = 6 + 1; i < 11; i++) {
        menuLabels[i] = getString(1, i + 1 + 1 - 1);
      }
      setMenuItems(1, menuLabels, getString(1, 1), null);
      if (hasSaveSlot(12)) {
        accessRecordStore(false, 12);
      }
    }
    else
    {
      menuLabels = getStrings(1, 2, 11);
    }
    setMenuItems(1, menuLabels, getString(1, 1), null);
    // Choice 1 pushed a state before reaching the menu, so that state is popped here.
    if (choiceIndex == 1) {
      popState();
    }
    choiceIndex = 0;
    needsRedraw = true;
    if (playMenuMusic)
    {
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
    String[] configLabels = new String[5];
    // history maps each menu row to a value. The mapping is currently the identity, 0 to 4.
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
    int maxLevel = InputHandler.maxPhase;
    int currentLevel = InputHandler.phaseCode;
    // Hints list the levels above phaseCode and below maxPhase. Example: max 5 and current 2 give
    // {3, 4}. With no such level, hints stays null.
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
    unloadResources();
    // Resources and music are released before the match loader runs. saveData is reused when it
    // already exists.
    inputHandler = null;
    
    stopTrack(-1);
    releaseMusic();
    pauseBriefly();
    if (saveData == null) {
      saveData = new AnimationData();
    }
    AnimationData.mode = currentValues[4];
    startMatch(10);
  }
  
  private static void loadSaveGame()
  {
    activePanel = new BoardView(dialogStyle, 3, 0);
    loadPalette(angleTable, flags);
    activePanel.sprite.setPalette(angleTable, 0, null);
    initMenuItems();
    if (frameData == null)
    {
      int i = 8;
      frameData = new byte[8][2];
      frameData[0][1] = (byte)categoryNames.length;
      frameData[1][1] = 3;
      for (; i < frameData.length; i++) {
        frameData[2][1] = 1;
      }
    }
    // Column 0 of frameData is cleared only when coming from the main menu (state 7). Other
    // entries keep their stored values.
    if (gameState == 7) {
      for (int i = 0; i < frameData.length; i++) {
        frameData[i][0] = 0;
      }
    }
    cursorIndex = 0;
    confirming = false;
    introDone = false;
    gameState = 21;
    needsRedraw = true;
  }
  
  private static void startContinueGame()
  {
    activePanel = new BoardView(dialogStyle, 3, 0);
    loadPalette(angleTable, flags);
    activePanel.sprite.setPalette(angleTable, 0, null);
    
    boardView = new BoardView(dialogSprite, 5, 0);
    bottomView = new BoardView(dialogSprite, 6, 0);
    
    cursorIndex = 0;
    lastDirY = -1;
    gameState = 22;
    // Continuing starts from the last state, maxState - 1.
    pendingLevel = (byte)(maxState - 1);
    needsRedraw = true;
    accessRecordStore(true, 2);
  }
  
  private static void drawShape(int[] circles, int valueRange, int center_x, int center_y, int color)
  {
    // Five values are plotted around the centre. circles[0] is the top point at valueRange * v /
    // 5. Points 2 and 3 lie below and points 4 and 1 lie upper right and upper left, scaled by
    // 59/500, 81/500 and 30/500. Example: valueRange * v = 100 puts the top point 20 px up and
    // point 2 at (+11, +16). Integer division truncates toward zero.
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
    
    int COLOR_FILL = 1738215;
    // Only this colour gets a grey fill, made of three triangles fanned from point 2, before the
    // outline.
    if (COLOR_FILL == color)
    {
      graphics.setColor(131, 131, 131);
      graphics.fillTriangle(c1x, c1y, c4x, c4y, c3x, c3y);
      graphics.fillTriangle(c1x, c1y, c3x, c3y, c5x, c5y);
      graphics.fillTriangle(c1x, c1y, c5x, c5y, c2x, c2y);
    }
    graphics.setColor(color);
    // The outline runs 2, 4, 0, 1, 3 and back to 2, one edge per pair of neighbouring points.
    graphics.drawLine(c1x, c1y, c4x, c4y);
    graphics.drawLine(c4x, c4y, c3x, c3y);
    graphics.drawLine(c3x, c3y, c5x, c5y);
    graphics.drawLine(c5x, c5y, c2x, c2y);
    graphics.drawLine(c2x, c2y, c1x, c1y);
  }
  
  public static void loadPalette(int[] pal, byte[] varCache)
  {
    boolean lastWasLocal = false;
    
    pal[0] = 16711935;
    int count = fonts.length;
    pal[14] = -983296;
    pal[15] = -4478437;
    for (int i = 0; i < count; i++)
    {
      // Missing fonts load from "/s1". The stream opens at most once per call and is released only
      // when it was opened.
      if (fonts[i] == null)
      {
        if (!lastWasLocal)
        {
          loadPages("/s1", false);
          lastWasLocal = true;
        }
        fonts[i] = new Sprite();
        
        fonts[i].load(readPage(0 + i, null), 0);
      }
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
      // Font i supplies the palette row chosen by varCache[i]. Fonts 0 to 5 fill entries 1-3, 4-6,
      // 7-8, 10, 11-13 and 16-17. Entries 0, 14 and 15 are fixed, and entry 9 is not written here.
      // pal needs at least 18 entries and varCache at least 6.
      System.arraycopy(fonts[i].getPaletteRow(varCache[i]), 0, pal, idx, len);
    }
    if (lastWasLocal) {
      releaseStream();
    }
  }
  
  private static void updateScreen()
  {
    int loadingBarLength = 0;
    // Mode 10 loads through AnimationData, mode 36 through InputHandler, and every other mode
    // through runLoadStep.
    switch (gameMode2)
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
    // -1 from the loader means done: the state switches to gameMode2, and state 24 also starts the
    // default track.
    if (loadingBarLength == -1)
    {
      resetGameState();
      gameState = gameMode2;
      if (gameState == 24) {
        playDefaultTrack();
      }
      resetKeys();
    }
    else if (loadingBarLength > 100)
    {
      loadingBarLength = 100;
    }
    drawProgressBar(16776960, 114, 86, 2, loadingBarLength);
    needsRedraw = false;
  }
  
  private static void paintScreen()
  {
    if (needsRedraw)
    {
      resetClip();
      graphics.drawImage(backdropImage, 0, 0, 0);
    }
    else
    {
      // Between full redraws only the strip at y 112 to 120 is repainted, which is where the
      // blinking prompt sits.
      graphics.setClip(0, 112, 130, 9);
      graphics.drawImage(backdropImage, 0, 0, 0);
    }
    buttonStyle.paintFrame(graphics, 0, 0, 130 - buttonStyle.getHeight(0), 0, 0, 0);
    // The prompt shows for 6 frames out of every 12.
    if (frameCounter3 % 12 < 6)
    {
      smallFont.setFrame(0);
      smallFont.drawText(graphics, getString(0, 6), 65, 116, 3);
    }
    needsRedraw = false;
    // Key bit 0x20 leaves the splash. buttonStyle is disposed and set to null, so this method must
    // not run again afterwards. The backdrop is repainted with frame 1 before the main menu
    // appears without music.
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
    // -1 from nextState means the save is still loading. Nothing changes until a real state comes
    // back.
    if ((loadNext = saveData.nextState()) != -1)
    {
      // frameDelay records whether runLoadStep should later force hint 5.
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
}
