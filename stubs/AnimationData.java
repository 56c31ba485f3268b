/*
 * Plays a simplified match as a per-frame state machine: update loads it in three steps, then
 * nextState is called once a frame and returns -1 until the match ends. A point starts with a
 * serve, made either by the player's fire key or by the opponent after twelve frames. A ball
 * flying to the player must be hit within the last timings[1] of its timings[0] frames; a ball
 * flying to the opponent comes back with a chance set by the two sides' strengths. scorePoint
 * keeps the tennis score, and finish copies the sets and statistics into the public fields and
 * hands the result to GameCanvas.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Stand-in for the game's match engine, which is not rebuilt here. It plays a plain match:
 * the court is a blank placeholder, and each shot that comes to the player is returned by
 * pressing 5 (or fire) in the last frames of its flight; a direction held at the hit aims it.
 * Whether the opponent returns a shot depends on the two sides' strengths from the game's
 * tables. Points, games and sets are scored as tennis, in the format the setup chose.
 */
public final class AnimationData {

    /** The court chosen in the menus. */
    public static int mode;
    /** Set when the player won the last match. */
    public static boolean soundOn;
    /** The sets won by the player (0) and by the opponent (1) in the last match. */
    public static int[] stateFlags = new int[2];
    /**
     * The match statistics, column 0 the player's side and 1 the opponent's: 0 points won, 1
     * games, 2 aces, 3 sets, 4 shots hit, 5 shots missed, 6 what the career adds to the aces
     * beside row 2 (this stand-in plays one serve a point, so it counts nothing there), 7 breaks
     * of serve, 8 the longest rally, 9 winners (points won by an aimed shot).
     */
    public static int[][] values = new int[10][2];
    /** The strain of the match on the player, in thousandths of the form. */
    public static int bonus;
    public static Image screenImage;
    public static int scrollX;
    public static int scrollY;
    /** 0 while the score bar is shown, -1 when no overlay is. */
    public static int activeIndex = -1;
    public static int[][] frames;
    /** [0] the frames a shot takes to cross the court, [1] the frames at its end to hit it in. */
    public static int[] timings;

    private static final int[] COURT_COLORS = {0xB05A2A, 0x3C8C3C, 0x3060A0};
    private static final int FIRE = 0x4020;
    private static final int AIM = 0x1010 | 0x2040;

    private static int loadStep;
    /** The members of the two sides; x is the side, 0 for the player's. */
    private static Tile[] players;
    private static int[] strength = new int[2];
    private static int[] points = new int[2];
    private static int[] games = new int[2];
    private static int[] sets = new int[2];
    private static int gamesToWin;
    private static int setsToWin;
    private static boolean over;
    private static int endFrames;
    /** The side the ball flies to, the frames it has flown, and its lane. */
    private static int ballTo;
    private static int ballStep;
    private static int lane;
    private static boolean waitingServe;
    private static int pauseFrames;
    /** The shots of the point so far, and whether the last one was aimed. */
    private static int rally;
    private static boolean aimed;

    public AnimationData() {
        loadStep = 0;
    }

    /** Loads the match in steps: the percentage done, then -1. */
    public static int update() {
        switch (++loadStep) {
            case 1:
                screenImage = GameCanvas.createImage(130, 130);
                refresh();
                break;
            case 2:
                choosePlayers();
                break;
            case 3:
                // Games a set: the setup's 2 to 6; sets: best of 1 or 3.
                start(GameCanvas.currentValues[2] + 2, GameCanvas.currentValues[3] == 0 ? 1 : 2);
                break;
            default:
                return -1;
        }
        return loadStep * 100 / 3;
    }

    /** The teams of the two sides and their strengths, the opponent's raised by the difficulty. */
    private static void choosePlayers() {
        boolean doubles = GameCanvas.isDoubleMode();
        players = doubles ? new Tile[4] : new Tile[2];
        int[] teams = doubles ? new int[] {GameCanvas.playerTeam, GameCanvas.aceCount,
                GameCanvas.opponentTeam, GameCanvas.opponentPartnerTeam}
                : new int[] {GameCanvas.playerTeam, GameCanvas.opponentTeam};
        strength[0] = strength[1] = 0;
        for (int i = 0; i < teams.length; i++) {
            players[i] = new Tile();
            players[i].x = i * 2 / teams.length;
            players[i].team = teams[i];
            strength[players[i].x] += GameCanvas.adjustForHandedness(GameCanvas.slotValue(teams[i], false), players[i]);
        }
        strength[1] = strength[1] * (80 + 20 * GameCanvas.currentValues[1]) / 100;
    }

    /** A new match: games to win a set, sets to win the match. */
    static void start(int games, int sets) {
        gamesToWin = games;
        setsToWin = sets;
        for (int i = 0; i < 2; i++) {
            points[i] = AnimationData.games[i] = AnimationData.sets[i] = 0;
            for (int j = 0; j < values.length; j++) {
                values[j][i] = 0;
            }
        }
        over = false;
        activeIndex = 0;
        newPoint();
    }

    /**
     * Scores a point for a side, as tennis does: a game at four points and two ahead (deuce and
     * advantage before), a set at gamesToWin games and two ahead or at one more than gamesToWin,
     * the match at setsToWin sets. Returns true when the match is over.
     */
    static boolean scorePoint(int side) {
        int other = 1 - side;
        values[0][side]++;
        points[side]++;
        if (points[0] == points[1] && points[side] > 3) {
            // Deuce again after an advantage.
            points[0] = points[1] = 3;
        }
        if (points[side] < 4 || points[side] - points[other] < 2) {
            return false;
        }
        points[0] = points[1] = 0;
        if (server() != side) {
            values[7][side]++;
        }
        values[1][side]++;
        games[side]++;
        if (games[side] < gamesToWin || games[side] - games[other] < 2 && games[side] <= gamesToWin) {
            return false;
        }
        games[0] = games[1] = 0;
        values[3][side]++;
        return ++sets[side] == setsToWin;
    }

    /** The side that serves: the player in the even games of the match. */
    private static int server() {
        return (values[1][0] + values[1][1]) % 2;
    }

    private static void newPoint() {
        rally = 0;
        ballStep = 0;
        lane = GameCanvas.randomInt(20, 110);
        waitingServe = server() == 0;
        // The opponent serves after a short wait.
        ballTo = 0;
        pauseFrames = waitingServe ? 0 : 12;
    }

    /** Ends a point won by a side; a point lost vibrates the phone while option row 4 is On. */
    private static void pointTo(int side) {
        if (side == 0 && aimed) {
            values[9][0]++;
        }
        if (side == 1 && GameCanvas.baseValues[4] == 0) {
            Display.getDisplay(GloftTO2007.instance).vibrate(200);
        }
        if (side == server() && rally == 1) {
            values[2][side]++;
        }
        values[8][0] = Math.max(values[8][0], rally);
        if (scorePoint(side)) {
            over = true;
            endFrames = 36;
        } else {
            newPoint();
            pauseFrames = 12;
        }
    }

    /** A side hits the ball over to the other. */
    private static void hit(int side) {
        values[4][side]++;
        rally++;
        ballTo = 1 - side;
        ballStep = 0;
        aimed = side == 0 && (GameCanvas.heldKeys & AIM) != 0;
        lane = GameCanvas.randomInt(20, 110);
    }

    /** Plays a frame of the match: -1 while it goes on, then the state that follows it. */
    public int nextState() {
        int keys = GameCanvas.keyState;
        if (over) {
            draw();
            if (--endFrames <= 0 || (keys & FIRE) != 0) {
                return finish();
            }
            return -1;
        }
        if (pauseFrames > 0) {
            if (--pauseFrames == 0 && !waitingServe) {
                hit(1);
            }
        } else if (waitingServe) {
            if ((keys & FIRE) != 0) {
                waitingServe = false;
                hit(0);
            }
        } else {
            ballStep++;
            if (ballTo == 0) {
                if ((keys & FIRE) != 0) {
                    if (ballStep > timings[0] - timings[1]) {
                        hit(0);
                    } else {
                        values[5][0]++;
                        pointTo(1);
                    }
                } else if (ballStep >= timings[0]) {
                    values[5][0]++;
                    pointTo(1);
                }
            } else if (ballStep >= timings[0]) {
                // The opponent returns by its share of the strength; an aimed shot is harder.
                int chance = strength[1] * 100 / Math.max(1, strength[0] + strength[1]) + 20 - (aimed ? 15 : 0);
                if (GameCanvas.randomInt(1, 100) <= chance) {
                    hit(1);
                } else {
                    values[5][1]++;
                    pointTo(0);
                }
            }
        }
        draw();
        return -1;
    }

    /** The match is over: its result goes to the bracket, and the state that follows is given. */
    private static int finish() {
        soundOn = sets[0] > sets[1];
        stateFlags[0] = sets[0];
        stateFlags[1] = sets[1];
        bonus = values[4][0] * 2;
        activeIndex = -1;
        if (GameCanvas.careerMode || GameCanvas.selectedMode == 4) {
            GameCanvas.recordScore(sets[0], sets[1]);
            return 16;
        }
        return 5;
    }

    private static void draw() {
        Graphics g = GameCanvas.graphics;
        g.drawImage(screenImage, -scrollX, -scrollY, 0);
        for (int i = 0; i < players.length; i++) {
            int y = players[i].x == 0 ? 96 : 14;
            int x = players.length == 2 ? 61 : (i % 2 == 0 ? 35 : 87);
            g.setColor(players[i].x == 0 ? 0xFFFFFF : 0xE04040);
            g.fillRect(x, y, 8, 14);
        }
        if (!waitingServe && pauseFrames == 0 && !over) {
            int from = ballTo == 0 ? 24 : 100;
            int to = ballTo == 0 ? 100 : 24;
            g.setColor(0xFFF000);
            g.fillRect(lane, from + (to - from) * ballStep / timings[0], 4, 4);
        }
        GameCanvas.drawHeader(-1, -1, false);
        String[] calls = {"0", "15", "30", "40", "AD"};
        StringBuffer score = new StringBuffer().append(sets[0]).append('-').append(sets[1]).append("  ")
                .append(games[0]).append('-').append(games[1]);
        if (!over) {
            score.append("  ").append(calls[points[0]]).append('-').append(calls[points[1]]);
        }
        GameCanvas.smallFont2.drawString(g, score.toString(), 65, 121, Graphics.HCENTER | Graphics.TOP);
    }

    /** Draws the court into screenImage. */
    public static void refresh() {
        Graphics g = screenImage.getGraphics();
        g.setColor(0x202020);
        g.fillRect(0, 0, 130, 130);
        g.setColor(COURT_COLORS[mode]);
        g.fillRect(15, 10, 100, 108);
        g.setColor(0xFFFFFF);
        g.drawRect(15, 10, 99, 107);
        g.fillRect(10, 63, 110, 2);
    }

    public static void close() {
        screenImage = null;
        players = null;
    }
}
