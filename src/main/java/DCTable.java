/*
 * Runs a table tennis game as a state machine held in the static field state: update collects time
 * and runs one tick of the current state, onKey routes input by state, and renderFrame draws what
 * that state shows. Most game data lives in shared static arrays (stats for rally and match
 * numbers, flags, timers, loadPhase for stepwise loading), so setState, handleCommand, the hit and
 * scoring code and the drawing code all read and write the same slots. Menus are built into the
 * menus array by numeric id and rebuilt when unlocks, names or language change. Progress,
 * statistics and settings persist as three byte records written through MediaCanvas. Startup
 * follows a fixed order: a boot tick, the language or sound screen, the splash, state 0 setup, a
 * stepwise image load, then the menus.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DCTable extends GameMidlet {
    // Key sequence that, typed while waiting to serve, unlocks everything
    private static final int[] cheatCode = {55, 56, 54, 51, 50, 50, 51, 50, 50, 52};
    /**
     * Position reached in cheatCode. onKey advances it on each matching key in state 2 and resets
     * it on a mismatch; update also resets it after 2000 ms without progress.
     */
    private static int cheatIndex = 0;
    /**
     * Milliseconds since the last matching cheat key. Only the serving state counts it.
     */
    private static int cheatTimer = 0;
    /**
     * Once set, every level is unlocked and saveProgress and saveStats return early. Score
     * recording is skipped, keys 57 and 55 add points while serving, and renderFrame outlines the
     * screen.
     */
    private static boolean cheatUnlocked = false;
    /**
     * Selected language, -1 until loadSettings or the language menu sets it. While it is -1 the
     * progress bar shows only the percentage.
     */
    private static int languageIndex = -1;
    /**
     * Second byte of the DCTSet record, read by loadSettings and written back by saveSettings.
     */
    private static int settingByte = 0;
    /**
     * Largest frame time since the last tick. Outside state 5 each update call first overwrites it
     * with the raw delta. updateMatch counts the post-point delays stats[17] and stats[18] down by
     * it rather than by the tick length.
     */
    private static int peakFrameTime = 0;
    /**
     * True keeps the parallax shift in drawMatch. State 0 clears it for screens taller than 108
     * pixels and centres cameraY at the same time.
     */
    private static boolean fullHorizon = true;
    /**
     * Text for drawStatusBanner: the current opponent's line while sprites load, or the chosen
     * line on the alert screen.
     */
    public String[] statusText = {" --- "};
    /**
     * Table in play, 0 to 5 from the table picker, indexing GameData.tableNames and tableTypes.
     */
    public static int tableIndex = 0;
    /**
     * Table fixed for the current career stage. buildStageMenu copies it back into tableIndex and
     * saveProgress stores it.
     */
    public static int savedTableIndex = 0;
    /**
     * Current opponent, 1 to 6. GameData.playerNames[0] is used for the player's own name, so
     * per-opponent statistics use opponentIndex - 1.
     */
    public static int opponentIndex = 1;
    public static int stageIndex = 0;
    /**
     * Menus by id, 22 slots. A menu's id doubles as the action code that opens it, because
     * handleCommand assigns unknown action codes straight to currentMenu.
     */
    private Menu[] menus;
    /**
     * Rebuilt by setState(1) for every match, so its restart item follows careerMode.
     */
    private Menu pauseMenu;
    /**
     * Language picker, built at boot with one item per MediaCanvas.getEntries row.
     */
    private Menu languageMenu;
    /**
     * Id of the menu shown in state 5. It is -1 until buildMenu first runs.
     */
    public static int currentMenu = -1;
    /**
     * Lane position the player's return aims at. updateAim computes it and drawPowerGauge marks it
     * at the far end of the table.
     */
    public static int aimX = 0;
    /**
     * 1 while playing a career stage, 0 for a single match. It decides where a table choice leads
     * and whether results count toward the stage.
     */
    public static int careerMode = 0;
    /**
     * [0] highest table index available, [1] number of opponents available, [2] highest stage
     * index available.
     */
    private static int[] unlockedLevels = new int[3];
    /**
     * Lifetime totals in order: matches, wins, losses, points won, points lost, half the hit count
     * and seconds of rally time. buildStatsMenu shows them.
     */
    private static int[] teamTotals;
    /**
     * Per stage: [0] best stage score, then [1..6] the number of completions on each table.
     */
    private static int[][] stageStats;
    /**
     * Per opponent, indexed by opponentIndex - 1: [0] matches the player won, [1] matches the
     * player lost.
     */
    private static int[][] opponentStats;
    /**
     * Current screen or phase. setState assigns it and runs the entry actions for the new value.
     */
    public static int state;
    /**
     * State before the last setState. The resume command 84 returns to it without running any
     * entry action.
     */
    private static int previousState;
    /**
     * Matches already won in the current stage. It indexes GameData.stageOpponents[stageIndex] to
     * find the next opponent.
     */
    private static int stageProgress = 0;
    /**
     * Rally and match numbers shared by hit detection, scoring and the HUD. 0-14 are per rally and
     * cleared by resetRally; 15 and 16 are the player's and opponent's points; 17 and 18 the short
     * and long post-point delays; 19 the hits this match; 20 the summed point ratings; 21-23 the
     * end-of-match bonuses and total; 24 the career stage score; 25 the opponent's serve delay; 26
     * the serve intro countdown; 27 the net animation clock.
     */
    public static int[] stats = new int[28];
    /**
     * [0] player serves the first five points of every ten; [1] player won the last point; [2]
     * boot done; [3] a tick ran since the last paint; [4] a loading overlay is up; [5] a sprite
     * load has begun and its end has not yet been announced; [6] set by onStateChange on events 0
     * and 1.
     */
    public static boolean[] flags = new boolean[7];
    /**
     * [0] and [1] are the right and left arrow highlight times in the pickers. [2] and [3] are
     * clocks that wrap at 600000 ms and drive scrolling text and the splash.
     */
    public static int[] timers = new int[4];
    /**
     * Milliseconds gathered until a tick runs.
     */
    private int accumulatedTime = 0;
    private int screenWidth = MediaCanvas.getScreenWidth();
    private int screenHeight = MediaCanvas.getScreenHeight();
    /**
     * Screen point of the table centre. drawMatch shifts it for parallax and restores it
     * afterwards.
     */
    private int cameraX;
    private int cameraY;
    /**
     * Point of the opponent's last return, midway between racket and ball, where drawBall shows
     * the hit effect. A negative hitHeight hides the effect.
     */
    private static int hitX = 0;
    private static int hitDepth = 0;
    private static int hitHeight = -60000;
    private static int randomSeed = (int) System.currentTimeMillis() >> 4;
    public static RateController ball = new RateController();
    public static TempoController player = new TempoController(true);
    public static TempoController opponent = new TempoController(false);
    public PitStop highScores;
    /**
     * Sine of 256 equal steps of a turn, scaled so that 1.0 is 1 << fixedShift, that is 1024.
     */
    public static int[] sinTable = new int[256];
    public static int fixedShift = 10;
    /**
     * Angle units per turn, so 900 is a quarter turn.
     */
    public static int fullCircle = 3600;
    public Font boldFont = Font.getFont(0, 1, 0);
    public Font smallFont = Font.getFont(0, 0, 8);
    /**
     * Eighteen opponent poses: two mirrored sets of seven, the waiting and end-of-game poses, and
     * the hit effect at 17.
     */
    private SpriteAnimator[] opponentSprites = null;
    /**
     * Eight player poses chosen by updatePlayerSprite.
     */
    private SpriteAnimator[] playerSprites = null;
    /**
     * Allocated by loadImageStep only when bonusFrames[0] is not -1. The alert screen, state 11,
     * animates slot 0.
     */
    public static SpriteAnimator[] alertSprites = null;
    private Image[] splashImages;
    /**
     * Sprite resource per slot. loadSpriteStep takes the opponent poses from row 6, and
     * loadImageStep takes alert sprites from column 14 of the earlier rows.
     */
    public static final int[][] frameTable = {{-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 65559}, {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 65559}, {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 65559}, {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 65559}, {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 65559}, {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 65559}, {65582, 65563, 65565, 65564, 65562, 65568, 65567, 65581, 65572, 65574, 65573, 65571, 65577, 65576, 65578, 65579, 65580, 65559}};
    private static final int[] bonusFrames = {-1, -1, -1, -1, -1, -1};
    /**
     * Opponent pose shown now, an index into opponentSprites.
     */
    private int spriteIndex = 0;
    /**
     * Player pose drawn last frame. updatePlayerSprite advances an animation only when the pose
     * repeats.
     */
    private int indicatorIndex = 1;
    /**
     * Resource ids of the eight player poses, in pose order.
     */
    private static final int[] overlayFrames = {65556, 65549, 65550, 65540, 65554, 65547, 65552, 65545};
    /**
     * Images loaded during startup, one per imageIds slot.
     */
    public static Image[] images;
    /**
     * Resource id per image slot. A -1 leaves the slot null, and drawing code checks slots such as
     * 8, 10, 16, 34 and 40 for null before using them.
     */
    public static final int[] imageIds = {65606, 65591, 65592, 65607, 65604, 65605, 65611, 65631, 65627, 65628, 65629, 65630, 65608, 65632, 65609, 65610, 65590, 65615, 65616, 65617, 65618, 65619, 65620, 65593, 65594, 65595, 65596, 65597, 65598, 65599, 65600, 65601, 65602, 65603, 65621, 65622, 65623, 65624, 65625, 65626, 65612, 65613, 65614, 65634, 65635, 65640, 65636, 65637, 65638, 65639, 65633, 65641, 65642, 65643, 65644, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
    /**
     * [0] sprite-load marker, 6 once a pre-match load finished; [1] steps done; [2] steps in the
     * current load.
     */
    private static int[] loadPhase = new int[3];
    /**
     * Cached progress label text. It is cleared on a language change so it is read again.
     */
    private static String loadingLabel;

    /**
     * Builds the menu with the given id, or every menu when menuId is 22; an id with no branch,
     * such as 7, only resets the labels. Items take their text from MediaCanvas.readString at
     * build time, so a rebuild after a language or unlock change refreshes them. Locked entries
     * show string 102 but keep their action code; handleCommand refuses them by comparing against
     * unlockedLevels.
     */
    public final void buildMenu(int menuId) {
        // Allocated on first use, so later partial rebuilds keep the menus they don't touch.
        if (menus == null) {
            menus = new Menu[22];
        }
        if (menuId == 0 || menuId == 22) {
            menus[0] = new Menu();
            menus[0].setRect(0, 8, screenWidth, screenHeight, 0, 80);
            // Taller screens get an image as the main menu title instead of string 2.
            if (screenHeight > 100) {
                menus[0].addItem(0, 0, "", MediaCanvas.loadImage(65588), 82);
            } else {
                menus[0].addItem(0, 0, MediaCanvas.readString(2), null, 82);
            }
            menus[0].addItem(1, 1, MediaCanvas.readString(3), null, 1);
            // A non-null MediaCanvas.getString(n) switches optional content on here and elsewhere.
            // 3 changes a label, while 6 and 5 add items whose actions lead to screens 9 and 12.
            if (MediaCanvas.getString(3) != null) {
                menus[0].addItem(2, 1, MediaCanvas.readString(131), null, 85);
            } else {
                menus[0].addItem(2, 1, MediaCanvas.readString(4), null, 85);
            }
            menus[0].addItem(3, 1, MediaCanvas.readString(5), null, 3);
            if (MediaCanvas.getString(6) != null) {
                menus[0].addItem(4, 1, MediaCanvas.readString(139), null, 92);
            }
            if (MediaCanvas.getString(5) != null) {
                menus[0].addItem(5, 1, MediaCanvas.readString(140), null, 93);
            }
            menus[0].addItem(6, 1, MediaCanvas.readString(6), null, 4);
            menus[0].setFlag(6, 1);
        }
        if (menuId == 1 || menuId == 22) {
            menus[1] = new Menu();
            menus[1].setRect(0, 6, screenWidth, screenHeight, 0, 0);
            menus[1].addItem(0, 0, MediaCanvas.readString(8), null, 82);
            // The continue item exists only while a stage is under way. Its action 16 opens the
            // stage menu.
            if (stageProgress != 0) {
                menus[1].addItem(1, 1, MediaCanvas.readString(120), null, 16);
            }
            menus[1].addItem(2, 1, MediaCanvas.readString(79), null, 5);
            menus[1].addItem(3, 1, MediaCanvas.readString(9), null, 8);
            menus[1].addItem(5, 1, MediaCanvas.readString(61), null, 2);
        }
        if (menuId == 2 || menuId == 22) {
            menus[2] = new Menu();
            menus[2].setRect(0, 8, screenWidth, screenHeight, 0, 1);
            menus[2].addItem(0, 0, MediaCanvas.readString(10), null, 82);
            menus[2].addItem(1, 1, MediaCanvas.readString(14), null, 13);
            menus[2].addItem(2, 1, MediaCanvas.readString(15), null, 14);
            menus[2].addItem(3, 1, MediaCanvas.readString(16), null, 15);
            menus[2].addItem(4, 1, MediaCanvas.readString(17), null, 20);
        }
        if (menuId == 8 || menuId == 22) {
            menus[8] = new Menu();
            menus[8].setRect(0, 4, screenWidth, screenHeight, 0, 1);
            menus[8].addItem(0, 0, MediaCanvas.readString(9), null, 82);
            menus[8].addItem(1, 1, MediaCanvas.readString(3), null, 83);
            menus[8].addItem(2, 1, new StringBuffer().append(MediaCanvas.readString(18)).append(" ").append(GameData.playerNames[opponentIndex]).toString(), null, 9);
            menus[8].addItem(3, 1, new StringBuffer().append(MediaCanvas.readString(13)).append(" ").append(GameData.tableNames[tableIndex]).toString(), null, 6);
        }
        if (menuId == 5 || menuId == 22) {
            menus[5] = new Menu();
            menus[5].setRect(0, 7, screenWidth, screenHeight, 0, 1);
            menus[5].addItem(0, 0, MediaCanvas.readString(12), null, 82);
            // Stage k gets item k + 1 with action 120 + k. Stages beyond unlockedLevels[2] show
            // string 102 instead of their name.
            for (int i2 = 0; i2 < 6; i2++) {
                if (i2 > unlockedLevels[2]) {
                    menus[5].addItem(i2 + 1, 1, new StringBuffer().append(i2 + 1).append(") ").append(MediaCanvas.readString(102)).toString(), null, 120 + i2);
                } else {
                    menus[5].addItem(i2 + 1, 1, new StringBuffer().append(i2 + 1).append(") ").append(GameData.stageNames[i2]).toString(), null, 120 + i2);
                }
            }
        }
        if (menuId == 9 || menuId == 22) {
            menus[9] = new Menu();
            menus[9].setRect(0, 7, screenWidth, screenHeight, 0, 8);
            menus[9].addItem(0, 0, MediaCanvas.readString(18), null, 82);
            // Opponent i is listed with action 110 + i - 1 and shows as locked when i exceeds
            // unlockedLevels[1], the count of available opponents.
            for (int i3 = 1; i3 < 7; i3++) {
                if (i3 > unlockedLevels[1]) {
                    menus[9].addItem(i3, 1, new StringBuffer().append(i3).append(") ").append(MediaCanvas.readString(102)).toString(), null, 110 + i3 - 1);
                } else {
                    menus[9].addItem(i3, 1, new StringBuffer().append(i3).append(") ").append(GameData.playerNames[i3]).toString(), null, 110 + i3 - 1);
                }
            }
        }
        if (menuId == 6 || menuId == 22) {
            menus[6] = new Menu();
            menus[6].setRect(0, 7, screenWidth, screenHeight, 0, 8);
            menus[6].addItem(0, 0, MediaCanvas.readString(13), null, 82);
            // Table j, counted from 0, gets action 100 + j and shows as locked when j exceeds
            // unlockedLevels[0].
            for (int i4 = 1; i4 < 7; i4++) {
                if (i4 - 1 > unlockedLevels[0]) {
                    menus[6].addItem(i4, 1, new StringBuffer().append(i4).append(") ").append(MediaCanvas.readString(102)).toString(), null, 100 + i4 - 1);
                } else {
                    menus[6].addItem(i4, 1, new StringBuffer().append(i4).append(") ").append(GameData.tableNames[i4 - 1]).toString(), null, 100 + i4 - 1);
                }
            }
        }
        // Besides menu 4 this branch builds the text and dialog menus 10, 11, 12, 17, 19, 20 and
        // 21, which have no branch of their own.
        if (menuId == 4 || menuId == 22) {
            menus[4] = new Menu();
            menus[4].setRect(0, 5, screenWidth, screenHeight, 0, 0);
            menus[4].addItem(0, 0, MediaCanvas.readString(6), null, 82);
            menus[4].addItem(1, 1, MediaCanvas.readString(19), null, 10);
            menus[4].addItem(2, 1, MediaCanvas.readString(10), null, 11);
            menus[4].addItem(3, 1, MediaCanvas.readString(81), null, 19);
            menus[4].addItem(4, 1, MediaCanvas.readString(20), null, 12);
            menus[10] = new Menu();
            menus[10].setRect(1, 4, screenWidth, screenHeight, 0, 4);
            menus[10].addItem(0, 0, MediaCanvas.readString(19), null, 82);
            menus[10].addItem(1, 2, MediaCanvas.readString(124), null, 82);
            menus[10].addItem(2, 2, new StringBuffer().append("\\n").append(MediaCanvas.readString(125)).toString(), null, 82);
            menus[10].addItem(3, 2, new StringBuffer().append("\\n").append(MediaCanvas.readString(126)).toString(), null, 82);
            menus[19] = new Menu();
            menus[19].setRect(1, 3, screenWidth, screenHeight, 0, 4);
            menus[19].addItem(0, 0, MediaCanvas.readString(81), null, 82);
            menus[19].addItem(1, 2, MediaCanvas.readString(128), null, 82);
            menus[19].addItem(2, 2, new StringBuffer().append("\\n").append(MediaCanvas.readString(129)).toString(), null, 82);
            menus[11] = new Menu();
            menus[11].setRect(1, 3, screenWidth, screenHeight, 0, 4);
            menus[11].addItem(0, 0, MediaCanvas.readString(10), null, 82);
            menus[11].addItem(1, 2, MediaCanvas.readString(21), null, 4);
            menus[12] = new Menu();
            menus[12].setRect(1, 5, screenWidth, screenHeight, 0, 4);
            menus[12].addItem(0, 0, MediaCanvas.readString(20), null, 82);
            menus[12].addItem(1, 2, new StringBuffer().append(MediaCanvas.readString(132)).append("\\n").toString(), null, 4);
            menus[12].addItem(2, 2, " ", images[43], 4);
            menus[12].addItem(3, 2, MediaCanvas.readString(133), null, 4);
            menus[12].addItem(4, 2, new StringBuffer().append("\\n").append(MediaCanvas.readString(134)).toString(), null, 4);
            // Confirm dialog for resetting progress. handleCommand treats action 2 here as yes and
            // 7 as no.
            menus[20] = new Menu();
            menus[20].setRect(1, 2, MediaCanvas.getScreenWidth(), MediaCanvas.getScreenHeight(), 3, 2);
            menus[20].addItem(0, 2, MediaCanvas.readString(82), null, 82);
            menus[20].setFlag(2, 0);
            menus[20].setFlag(7, 1);
            // Dialog shown after the final stage. Action 2 opens high-score entry and 7 returns to
            // the main menu.
            menus[21] = new Menu();
            menus[21].setRect(2, 2, MediaCanvas.getScreenWidth(), MediaCanvas.getScreenHeight(), 3, 1);
            menus[21].addItem(0, 2, MediaCanvas.readString(130), null, 82);
            if (MediaCanvas.getString(3) != null) {
                menus[21].addItem(1, 2, new StringBuffer().append("\\n").append(MediaCanvas.readString(122)).toString(), null, 82);
                menus[21].setFlag(2, 0);
                menus[21].setFlag(7, 1);
            }
            // Empty results menu. checkMatchEnd replaces it with a filled one at the end of each
            // match.
            menus[17] = new Menu();
            menus[17].setRect(2, 3, screenWidth, screenHeight, 0, 82);
        }
        if (menuId == 3 || menuId == 22) {
            menus[3] = new Menu();
            menus[3].setRect(0, 4, screenWidth, screenHeight, 0, 0);
            menus[3].addItem(0, 0, MediaCanvas.readString(5), null, 82);
            // Sound toggle. The two-option item lists the current setting first.
            menus[3].addItem(1, 5, MediaCanvas.readString(65), null, 81);
            if (MediaCanvas.getSoundEnabled()) {
                menus[3].addItem(1, 0, new String[]{MediaCanvas.readString(66), MediaCanvas.readString(67)}, null, 0, 2);
            } else {
                menus[3].addItem(1, 0, new String[]{MediaCanvas.readString(67), MediaCanvas.readString(66)}, null, 0, 2);
            }
            menus[3].addItem(3, 1, MediaCanvas.readString(141), null, 96);
        }
        MediaCanvas.resetLabels();
        // The first build of any menu makes the main menu current.
        if (currentMenu == -1) {
            currentMenu = 0;
        }
    }

    /**
     * Performs one of the 82 steps of the startup load that setState(15) sets up. Steps 0-64 load
     * images[step] unless its id is -1, step 65 does nothing, steps 66-71 create alert sprites
     * when alertSprites exists, and steps 72-81 build menus 0-9. update calls it once per tick and
     * moves to state 5 when loadPhase[1] reaches loadPhase[2].
     */
    public final void loadImageStep() {
        if (images == null) {
            images = new Image[65];
            if (bonusFrames[0] != -1) {
                alertSprites = new SpriteAnimator[7];
            }
        }
        if (loadPhase[1] < 65 && imageIds[loadPhase[1]] != -1) {
            images[loadPhase[1]] = MediaCanvas.loadImage(imageIds[loadPhase[1]]);
        }
        if (loadPhase[1] > 65 && loadPhase[1] < 72) {
            int slot = loadPhase[1] - 65;
            if (alertSprites != null) {
                alertSprites[slot] = new SpriteAnimator(0, frameTable[slot - 1][14], true);
            }
        }
        if (loadPhase[1] >= 72) {
            buildMenu(loadPhase[1] - 72);
        }
        loadPhase[1]++;
    }

    /**
     * Performs one step of the 26-step pre-match load that setState(10) sets up. Steps 0-17 create
     * the opponent poses from frameTable row 6, and steps 18-25 create the player poses from
     * overlayFrames. A part that is already loaded is skipped by moving loadPhase[1] ahead. At the
     * end loadPhase[0] becomes 6, and the step count is clamped so the progress bar stops at 100%.
     */
    public final void loadSpriteStep() {
        if (loadPhase[1] == 0) {
            statusText[0] = GameData.opponentLines[opponentIndex - 1];
        }
        // If an earlier load finished (loadPhase[0] is 6) and the opponent poses exist, loading
        // jumps straight to the player part. Otherwise any existing opponent poses release unused
        // data before being replaced.
        if (loadPhase[1] == 0 && 6 == loadPhase[0] && opponentSprites != null) {
            loadPhase[1] = 18;
        } else if (loadPhase[1] == 0 && opponentSprites != null) {
            for (int i = 0; i < 18; i++) {
                opponentSprites[i].releaseUnused();
            }
        }
        if (loadPhase[1] < 18) {
            if (opponentSprites == null) {
                opponentSprites = new SpriteAnimator[18];
            }
            int slot = loadPhase[1];
            boolean looping = false;
            // The idle, waiting and end-of-game poses loop; the others play once.
            if (slot == 0 || slot == 7 || slot == 14 || slot == 15 || slot == 16) {
                looping = true;
            }
            opponentSprites[slot] = new SpriteAnimator(0, frameTable[6][slot], looping);
            loadPhase[1]++;
        }
        // The player poses come from the fixed overlayFrames, so an existing set skips to the end
        // of the load.
        if (loadPhase[1] == 18 && playerSprites != null) {
            loadPhase[1] = 26;
        }
        if (loadPhase[1] >= 18 && loadPhase[1] < 26) {
            int slot = loadPhase[1] - 18;
            if (playerSprites == null) {
                playerSprites = new SpriteAnimator[8];
            }
            playerSprites[slot] = new SpriteAnimator(0, overlayFrames[slot], false);
            loadPhase[1]++;
        }
        if (loadPhase[1] >= loadPhase[2]) {
            loadPhase[0] = 6;
        }
        loadPhase[1] = Math.min(loadPhase[1], loadPhase[2]);
    }

    /**
     * Takes the milliseconds since the last call and gathers them until more than 30 ms have
     * passed. It then runs one tick of the current state with that total as elapsed. Example:
     * calls of 12, 12 and 12 ms do nothing twice, then run a tick with elapsed 36. Outside state 5
     * delta is capped at 100 ms, and state 10 uses lastFrameTime instead. Each tick ends by
     * setting flags[3], so renderFrame draws the next frame.
     */
    public final void update(int delta) {
        if (state != 5) {
            peakFrameTime = delta;
            delta = Math.min(100, delta);
        }
        int max = Math.max(1, delta);
        if (state == 10) {
            max = lastFrameTime();
        }
        this.accumulatedTime += max;
        if (this.accumulatedTime > 30) {
            int elapsed;
            peakFrameTime = Math.max(elapsed = this.accumulatedTime, peakFrameTime);
            this.accumulatedTime = 0;
            // Keeps both clocks below 600000 ms, ten minutes.
            timers[2] = (timers[2] + elapsed) % 600000;
            timers[3] = (timers[3] + elapsed) % 600000;
            // Boot tick, run once. It loads the palettes and splash images and builds the language
            // menu from the entry list. It then opens the language menu if no language is known,
            // or screen 13 if one is. The startLoading calls in between move the bar of a 100-step
            // load.
            if (!flags[2]) {
                loadPhase[2] = 100;
                flags[2] = true;
                loadPhase[0] = -1;
                startLoading(20);
                try {
                    // A failed palette load is ignored and boot goes on.
                    SpriteAnimator.loadPalettes();
                } catch (IOException unused) {
                }
                startLoading(40);
                // Sound stays off until a choice on screen 13 turns it on or off.
                MediaCanvas.setSoundEnabled(false);
                splashImages = new Image[3];
                splashImages[0] = MediaCanvas.loadImage(65587);
                splashImages[1] = MediaCanvas.loadImage(65588);
                splashImages[2] = MediaCanvas.loadImage(65589);
                startLoading(60);
                startLoading(80);
                MediaCanvas.putEntry(0, 103, null, 0);
                String[][] entries = MediaCanvas.getEntries();
                languageMenu = new Menu();
                languageMenu.setRect(0, entries.length, screenWidth, screenHeight, 3, 80);
                languageMenu.setFlag(-1, 1);
                for (int i3 = 0; i3 < entries.length; i3++) {
                    languageMenu.addItem(i3, 1, entries[i3][0], null, 95);
                }
                MediaCanvas.resetLabels();
                startLoading(95);
                flags[4] = false;
                // From here the progress label shows text instead of a bare percentage, even if
                // loadSettings then finds no record.
                languageIndex = 0;
                if (!loadSettings()) {
                    MediaCanvas.putEntry(0, 103, null, 0);
                    setState(16);
                } else {
                    setState(13);
                }
            } else if (state == 0) {
                startLoading(0);
                GameData.initNames();
                flags[4] = false;
                highScores = new PitStop();
                opponent.loadTable(opponentIndex);
                player.loadTable(0);
                cameraX = screenWidth / 2;
                cameraY = 3 * screenHeight / 5;
                // Screens taller than 108 pixels centre the table vertically and drop the parallax
                // shift.
                if (screenHeight > 108) {
                    fullHorizon = false;
                    cameraY = screenHeight / 2;
                }
                // Builds the sine table by incremental rotation in fixed point
                int sine = 0;
                // Starts at angle 0 with cosine 1.0 held as 32768. Each pass stores sine / 32 (the
                // << 1 << 10 >> 16), which gives an amplitude of 1024, then rotates by 804 / 32768
                // radians. That step is close to 2π/256, so 256 passes cover one turn. Sine is
                // updated from the already updated cosine, which keeps the rotation from
                // spiralling outward.
                int cosine = 32768;
                for (int i6 = 0; i6 < 256; i6++) {
                    sinTable[i6] = sine << 1 << fixedShift >> 16;
                    cosine -= sine * 804 >> 15;
                    sine += cosine * 804 >> 15;
                }
                // One opponent is available by default; loadProgress may raise this.
                unlockedLevels[1] = 1;
                loadProgress();
                // loadStats fills these arrays, so they must exist before it runs.
                teamTotals = new int[7];
                stageStats = new int[6][7];
                opponentStats = new int[6][2];
                loadStats();
                setState(15);
            } else if (state == 15) {
                // One load step per tick. The menus are in place once all 82 steps have run.
                loadImageStep();
                if (loadPhase[1] >= loadPhase[2]) {
                    setState(5);
                }
            } else if (state == 10) {
                // While loading, each tick does one sprite step and holds timers[2] at 0. The
                // first tick after the load shows label 1 and restarts timers[2] for the scrolling
                // banner. onKey then starts the match.
                if (loadPhase[1] >= loadPhase[2]) {
                    if (flags[5]) {
                        MediaCanvas.showLabel(1, 0);
                        flags[5] = false;
                        timers[2] = 0;
                    }
                } else {
                    loadSpriteStep();
                    timers[2] = 0;
                }
            } else if (state == 14) {
                // The splash lasts 6000 ms on timers[2]. renderFrame switches image at 3000 ms,
                // and key 53 in onKey jumps ahead.
                if (timers[2] > 6000) {
                    splashImages = null;
                    setState(0);
                }
            } else if (state == 11) {
                alertSprites[0].update(elapsed);
            } else if (state == 1) {
                // The serve intro counts stats[26] down from 1500-2999 to below -1500. The intro
                // therefore runs 3000 to 4499 ms before the first serve.
                stats[26] -= elapsed;
                if (stats[26] < -1500) {
                    setState(3);
                }
            } else if (state == 8) {
                if (highScores.tick(elapsed) == 1) {
                    setState(5);
                }
            } else if (MediaCanvas.getString(6) != null && state == 9) {
                if (SmsScreen.update(elapsed) != 0) {
                    setState(5);
                }
            } else if (MediaCanvas.getString(5) != null && state == 12) {
                if (PromoLauncher.runStep(elapsed) != 0) {
                    setState(5);
                }
            } else if (state == 16) {
                // Action 95 confirms a language. A new choice reloads names and rebuilds menus
                // under the progress bar and saves the settings; the same choice just leaves.
                // Another result with action 5 restores the saved language, since onKey applies it
                // as focus moves. Without menus, which happens at boot, both paths go on to screen
                // 13 instead of state 5.
                int[] result = languageMenu.update(elapsed);
                if (result != null) {
                    if (result[1] == 95) {
                        MediaCanvas.resetLabels();
                        if (languageIndex != languageMenu.focus) {
                            languageIndex = languageMenu.focus;
                            MediaCanvas.setLanguageIndex(languageIndex);
                            loadingLabel = null;
                            startLoading(0);
                            registerCommands();
                            saveSettings();
                            startLoading(10);
                            GameData.initNames();
                            startLoading(20);
                            // Menus are rebuilt only if they already exist. At boot they are built
                            // later by the startup load.
                            if (menus != null) {
                                for (int i7 = 0; i7 < 10; i7++) {
                                    buildMenu(i7);
                                    startLoading(20 + (i7 * 9));
                                }
                                setState(5);
                            } else {
                                setState(13);
                            }
                            flags[4] = false;
                        } else if (menus != null) {
                            setState(5);
                        } else {
                            setState(13);
                        }
                    } else if (result[0] != 1 && result[1] == 5) {
                        MediaCanvas.setLanguageIndex(languageIndex);
                        setState(5);
                    }
                }
            } else if (state != 5 && state != 7) {
                // Opponent serving. Pose 11 is held at its first frame for the random stats[25]
                // delay of 0-1499 ms. Then the rally starts with opponent.threshold set to
                // 600-1099 and play begins.
                if (state == 3) {
                    spriteIndex = 11;
                    opponentSprites[spriteIndex].setFrame(0);
                    stats[25] -= elapsed;
                    if (stats[25] < 0) {
                        ball.reset();
                        opponent.threshold = 600 + randomInt(500);
                        opponent.trigger();
                        setState(4);
                    }
                } else if (state == 2) {
                    spriteIndex = 14;
                    opponentSprites[spriteIndex].update(elapsed);
                    if (player.upwardFlag) {
                        player.output += (3 * elapsed) * player.agility;
                        if (player.output > 450000) {
                            player.upwardFlag = false;
                        }
                    } else {
                        player.output -= (3 * elapsed) * player.agility;
                        if (player.output < 150000) {
                            player.upwardFlag = true;
                        }
                    }
                    ball.value = player.output;
                    ball.pos = player.limit;
                    ball.budget = player.baseTarget;
                    // More than 2000 ms between cheat keys restarts the sequence.
                    cheatTimer += elapsed;
                    if (cheatTimer > 2000) {
                        cheatIndex = 0;
                        cheatTimer = 0;
                    }
                } else if (state == 4) {
                    updateMatch(elapsed);
                }
            } else {
                // Menus return an int pair. A command that changes currentMenu resets the new
                // menu's focus and scroll and restarts both text clocks.
                int[] result = null;
                if (state == 7) {
                    result = pauseMenu.update(elapsed);
                } else if (state == 5) {
                    result = menus[currentMenu].update(elapsed);
                }
                if (result != null) {
                    int previousMenu = currentMenu;
                    handleCommand(result);
                    if (previousMenu != currentMenu) {
                        menus[currentMenu].focus = menus[currentMenu].firstFocus(0);
                        menus[currentMenu].scrollOffset = 0;
                        timers[2] = 0;
                        timers[3] = 0;
                    }
                }
                // Arrow highlight timers count down only while a menu is shown.
                if (timers[0] > 0) {
                    timers[0] -= elapsed;
                }
                if (timers[1] > 0) {
                    timers[1] -= elapsed;
                }
            }
            flags[3] = true;
        }
    }

    /**
     * One tick of rally play, in a fixed order: move the ball, move both players, test for hits,
     * choose animation frames, then ball.correct. It then updates the net clock, the rally time,
     * the post-point delays and the match-end test. Last, it recomputes aimX while the player is
     * swinging at an incoming ball.
     */
    public final void updateMatch(int delta) {
        ball.advance(delta);
        player.update(delta);
        opponent.update(delta);
        checkHits(delta);
        updateOpponentSprite(delta);
        updatePlayerSprite(delta);
        ball.correct();
        // stats[27] grows while the ball is settled, paused and in range, and drawNet animates
        // from it. Any other tick resets it.
        if (ball.settled && ball.paused && ball.isInRange()) {
            stats[27] = stats[27] + delta;
        } else {
            stats[27] = 0;
        }
        stats[9] = stats[9] + delta;
        // When a post-point delay runs out with the ball paused, setState(3) prepares the next
        // serve. The long delay follows a game-winning point. checkMatchEnd runs right after and
        // needs stats[18] <= 0, so in that same tick it replaces the serve with the results menu.
        if (stats[17] > 0) {
            stats[17] = stats[17] - peakFrameTime;
            if (stats[17] <= 0 && ball.paused) {
                setState(3);
                stats[17] = 0;
            }
        }
        if (stats[18] > 0) {
            stats[18] = stats[18] - peakFrameTime;
            if (stats[18] <= 0 && ball.paused) {
                setState(3);
                stats[18] = 0;
            }
        }
        // stats[1] to stats[3] are countdowns. A bonus player shot starts stats[3], and drawHud
        // shows images[16] while any of them runs.
        if (stats[1] > 0) {
            stats[1] = stats[1] - delta;
        }
        if (stats[2] > 0) {
            stats[2] = stats[2] - delta;
        }
        if (stats[3] > 0) {
            stats[3] = stats[3] - delta;
        }
        checkMatchEnd();
        // Aim is recomputed only while the ball comes to the player (ball.reverse) and
        // player.active, and never on the rally's first ball (ball.initial).
        if (!ball.reverse || !player.active || ball.initial) {
            return;
        }
        updateAim();
    }

    /**
     * Predicts the lane where the player's return will land. base moves the player's lane toward
     * the centre 300000 by the share tableTypes[t][1] / 133. offset is the gap, in units of 1024,
     * between the ball's depth projected by speed * level / 5 and player.limit. Negative gaps
     * divide by 89 and positive ones by 179. The correction scales with swing level and flips sign
     * with player.locked, and the result is clamped to a band around the 0-600000 lane.
     */
    public static void updateAim() {
        int range = (300000 * player.aim) / 100;
        int base = player.output + (((300000 - player.output) * GameData.tableTypes[tableIndex][1]) / 133);
        int offset = ((ball.pos + ((ball.speed * player.level) / 5)) - player.limit) >> 10;
        int shift;
        if (offset < 0) {
            shift = (range * offset) / 89;
        } else {
            shift = (range * offset) / 179;
        }
        // level >> 4 drops the low bits. Example: level 800 gives 50, so the correction is shift *
        // 50 / 75.
        int correction = (shift * (player.level >> 4)) / 75;
        if (!player.locked) {
            correction *= -1;
        }
        aimX = base + correction;
        // With k = tableTypes[t][3] / 10, the band runs from -600000 / (3 + k) to 600000 + 600000
        // / (3 + k), give or take rounding. Example: k = 0 gives -200000 to 800000, and k = 1
        // gives -150000 to 750000.
        aimX = Math.max((-600000) / (3 + (GameData.tableTypes[tableIndex][3] / 10)), aimX);
        aimX = Math.min(((4 + (GameData.tableTypes[tableIndex][3] / 10)) * 600000) / (3 + (GameData.tableTypes[tableIndex][3] / 10)), aimX);
    }

    /**
     * Acts on a menu result pair. When command[0] is 1, an item was chosen and command[1] is its
     * action: 80 exit, 96 language menu, 100-105 tables, 110-115 opponents, 120-125 stages, 0 main
     * menu, 83 start a match, 85 high scores, 92 and 93 optional screens, 84 resume, 81 sound,
     * 86-91 alert screen, 82 nothing. Any other value is a menu id to open. Otherwise command[1]
     * is a soft action (1 confirm, 2 yes, 5 or 101 back, 6 exit, 7 no, 102 play the next stage
     * match) read against currentMenu.
     */
    public final void handleCommand(int[] command) {
        if (command[0] == 1) {
            if (command[1] == 80) {
                saveSettings();
                // Settings are written before the exit request is raised.
                exitRequested = true;
            } else if (command[1] == 96) {
                setState(16);
            } else if (command[1] >= 100 && command[1] < 106) {
                // Locked tables are refused: table k needs k <= unlockedLevels[0].
                if (command[1] > 100 + unlockedLevels[0]) {
                    return;
                }
                tableIndex = command[1] - 100;
                // A single match returns to the menu's parent. In a career, the table becomes the
                // stage's table and the stage menu opens.
                if (careerMode == 0) {
                    currentMenu = menus[currentMenu].parent;
                } else {
                    currentMenu = 16;
                    savedTableIndex = tableIndex;
                    buildStageMenu();
                }
                // Re-adds item 3 of the match setup menu so it names the new table.
                menus[8].addItem(3, 1, new StringBuffer().append(MediaCanvas.readString(13)).append(" ").append(GameData.tableNames[tableIndex]).toString(), null, 6);
                menus[currentMenu].show();
            } else if (command[1] >= 110 && command[1] < 116) {
                // Opponent k, counted from 1, is allowed when k <= unlockedLevels[1].
                if (command[1] >= 110 + unlockedLevels[1]) {
                    return;
                }
                opponentIndex = (command[1] - 110) + 1;
                opponent.loadTable(opponentIndex);
                currentMenu = 8;
                menus[8].addItem(2, 1, new StringBuffer().append(MediaCanvas.readString(18)).append(" ").append(GameData.playerNames[opponentIndex]).toString(), null, 9);
                menus[currentMenu].show();
            } else if (command[1] >= 120 && command[1] < 126) {
                if (command[1] > 120 + unlockedLevels[2]) {
                    return;
                }
                // Choosing a stage restarts it from its first match with a stage score of 0. It
                // then asks for a table, with the stage list as the way back.
                stageIndex = command[1] - 120;
                stageProgress = 0;
                buildMenu(1);
                stats[24] = 0;
                menus[6].parent = currentMenu;
                currentMenu = 6;
                menus[currentMenu].show();
            } else if (command[1] == 0) {
                currentMenu = command[1];
                setState(5);
                menus[currentMenu].show();
            } else if (command[1] == 83) {
                setState(10);
            } else if (command[1] == 85) {
                setState(8);
            } else if (MediaCanvas.getString(6) != null && command[1] == 92) {
                SmsScreen.setMessage(MediaCanvas.readString(137));
                setState(9);
            } else if (MediaCanvas.getString(5) != null && command[1] == 93) {
                setState(12);
            } else if (command[1] == 84) {
                MediaCanvas.resetLabels();
                MediaCanvas.showLabel(9, 0);
                // Resume returns to the state before the pause without running setState, so the
                // rally goes on where it stopped.
                state = previousState;
            } else if (command[1] == 81) {
                MediaCanvas.setSoundEnabled(!MediaCanvas.getSoundEnabled());
                if (!MediaCanvas.getSoundEnabled()) {
                    MediaCanvas.closeEffect();
                } else if (state == 5) {
                    MediaCanvas.playEffect(65645, -1);
                }
                // While paused, menu 3 is rebuilt so its toggle lists the new setting first.
                if (state == 7 && menus != null) {
                    buildMenu(3);
                    pauseMenu.show();
                    return;
                }
                return;
            } else if (command[1] >= 86 && command[1] <= 91) {
                // Actions 86-91 open the alert screen for slot action - 86, using the sprite from
                // bonusFrames and the matching opponent line. It stays until key 5 of type 3
                // returns to the menus.
                MediaCanvas.resetLabels();
                startLoading(25);
                alertSprites[0] = new SpriteAnimator(0, bonusFrames[command[1] - 86], false);
                startLoading(50);
                alertSprites[0].play(0, true, false);
                statusText[0] = GameData.opponentLines[command[1] - 86];
                startLoading(75);
                setState(11);
                flags[4] = false;
            } else if (command[1] != 82) {
                if (currentMenu == 5 && command[1] == 16) {
                    loadProgress();
                }
                currentMenu = command[1];
                if (currentMenu == 5) {
                    careerMode = 1;
                    menus[6].parent = currentMenu;
                } else if (currentMenu == 8) {
                    careerMode = 0;
                    menus[6].parent = currentMenu;
                } else if (currentMenu == 16) {
                    careerMode = 1;
                    buildStageMenu();
                } else if (currentMenu == 2) {
                    MediaCanvas.resetLabels();
                    startLoading(25);
                    buildStatsMenu();
                    flags[4] = false;
                }
                if (state == 5) {
                    menus[currentMenu].show();
                }
            }
        } else {
            int action = command[1];
            if (action == 1) {
                // Confirming the results of a career match offers the next stage match until
                // stageProgress reaches the stage's match count, stageOpponents[stage][6]. Then
                // the stage is complete: the score is recorded unless cheats are on, the next
                // stage and table unlock, progress resets and menu 18 shows a summary.
                if (currentMenu == 17) {
                    if (careerMode == 1) {
                        if (stageProgress < GameData.stageOpponents[stageIndex][6]) {
                            buildStageMenu();
                            currentMenu = 16;
                        } else {
                            if (!cheatUnlocked) {
                                highScores.record(1, new int[]{stats[24]}, null);
                                stageStats[stageIndex][0] = Math.max(stats[24], stageStats[stageIndex][0]);
                                stageStats[stageIndex][1 + tableIndex]++;
                                saveStats();
                            }
                            currentMenu = 18;
                            // Mirrors the height drawStageHeader uses above menu 18, so the menu
                            // fits beneath the header.
                            int height = 2 + ((4 * boldFont.getHeight()) / 3);
                            if (images[40] != null) {
                                height += images[40].getHeight() + ((4 * images[4].getHeight()) / 3);
                            }
                            menus[18] = new Menu();
                            menus[18].setRect(2, 7, screenWidth, screenHeight - height, 0, 5);
                            String str = "";
                            // The unlock lines, and the break after the score line, appear only
                            // when this stage opens a new one.
                            if (stageIndex < 5 && unlockedLevels[2] < stageIndex + 1) {
                                str = "\\n";
                            }
                            menus[18].addItem(1, 2, new StringBuffer().append(MediaCanvas.readString(23)).append(" ").append(GameData.stageNames[stageIndex]).toString(), null, 82);
                            menus[18].addItem(2, 2, new StringBuffer().append(MediaCanvas.readString(24)).append(" ").append(stats[24]).append(str).toString(), null, 82);
                            if (stageIndex < 5 && unlockedLevels[2] < stageIndex + 1) {
                                menus[18].addItem(3, 2, new StringBuffer().append(MediaCanvas.readString(63)).append(" ").append(GameData.stageNames[stageIndex + 1]).toString(), images[14], 82);
                                menus[18].addItem(4, 2, new StringBuffer().append(MediaCanvas.readString(64)).append(" ").append(GameData.tableNames[stageIndex + 1]).toString(), images[13], 82);
                            }
                            // Finishing stage s unlocks stage s + 1 and table s + 1.
                            unlockedLevels[2] = Math.max(unlockedLevels[2], stageIndex + 1);
                            unlockedLevels[0] = Math.max(unlockedLevels[0], stageIndex + 1);
                            stageProgress = 0;
                            buildMenu(1);
                            stats[24] = 0;
                            saveProgress();
                        }
                    } else {
                        currentMenu = 8;
                    }
                    MediaCanvas.playEffect(65645, -1);
                    menus[currentMenu].show();
                } else if (currentMenu == 18) {
                    // From the summary, the last stage (5) leads to menu 21 instead of the stage
                    // list.
                    currentMenu = 5;
                    if (stageIndex == 5) {
                        currentMenu = 21;
                    }
                    menus[currentMenu].show();
                } else {
                    currentMenu = menus[currentMenu].parent;
                    menus[currentMenu].show();
                }
            } else if (action == 2) {
                // Yes on the reset dialog restores every default unlock and selection and clears
                // the cheat. It zeroes and saves all statistics, then shows the rebuilt statistics
                // menu.
                if (currentMenu == 20) {
                    unlockedLevels[1] = 1;
                    unlockedLevels[0] = 0;
                    unlockedLevels[2] = 0;
                    cheatUnlocked = false;
                    tableIndex = 0;
                    savedTableIndex = 0;
                    opponentIndex = 1;
                    stageIndex = 0;
                    stageProgress = 0;
                    buildMenu(1);
                    stats[24] = 0;
                    menus[8].addItem(2, 1, new StringBuffer().append(MediaCanvas.readString(18)).append(" ").append(GameData.playerNames[opponentIndex]).toString(), null, 9);
                    menus[8].addItem(3, 1, new StringBuffer().append(MediaCanvas.readString(13)).append(" ").append(GameData.tableNames[tableIndex]).toString(), null, 6);
                    saveProgress();
                    startLoading(25);
                    teamTotals = new int[7];
                    stageStats = new int[6][7];
                    opponentStats = new int[6][2];
                    saveStats();
                    buildStatsMenu();
                    flags[4] = false;
                    currentMenu = 2;
                    menus[currentMenu].show();
                } else if (currentMenu == 21) {
                    currentMenu = 0;
                    setState(8);
                    highScores.setMode(1);
                }
            } else if (action == 5 || action == 101) {
                // Leaving the stage menu saves progress.
                if (currentMenu == 16) {
                    saveProgress();
                }
                currentMenu = menus[currentMenu].parent;
                menus[currentMenu].show();
            } else if (action == 6) {
                saveSettings();
                exitRequested = true;
            } else if (action == 7) {
                if (currentMenu == 20) {
                    currentMenu = 2;
                    menus[currentMenu].show();
                } else if (currentMenu == 21) {
                    currentMenu = 0;
                    menus[currentMenu].show();
                }
            } else if (action == 102 && currentMenu == 16) {
                opponentIndex = GameData.stageOpponents[stageIndex][stageProgress];
                menus[8].addItem(2, 1, new StringBuffer().append(MediaCanvas.readString(18)).append(" ").append(GameData.playerNames[opponentIndex]).toString(), null, 9);
                opponent.loadTable(opponentIndex);
                saveProgress();
                setState(10);
            }
        }
    }

    /**
     * Ends the match once a side has more than 10 points, leads by at least 2, and the long
     * post-point delay has run out. It builds menu 17 with the score and three bonuses. Efficiency
     * (stats[21]) starts at 10000 and loses a third for every 10 points played and 20 per hit.
     * Example: 11-5 with 40 hits gives 10000 - 16 * 10000 / 30 - 40 * 1000 / 50 = 10000 - 5333 -
     * 800 = 3867.
     */
    public final void checkMatchEnd() {
        if ((stats[16] > 10 || stats[15] > 10) && stats[18] <= 0 && Math.abs(stats[15] - stats[16]) > 1) {
            currentMenu = 17;
            setState(5);
            menus[17] = new Menu();
            menus[17].setRect(2, 10, screenWidth, screenHeight, 0, 82);
            menus[17].addItem(0, 0, MediaCanvas.formatString(MediaCanvas.readString(101), new String[]{GameData.playerNames[0], GameData.playerNames[opponentIndex]}), null, 82);
            menus[17].addItem(1, 2, new StringBuffer().append(MediaCanvas.readString(25)).append(" ").append(stats[15]).append(" - ").append(stats[16]).append("\\n").toString(), null, 82);
            stats[21] = 10000;
            stats[21] -= (stats[15] + stats[16]) * stats[21] / 30;
            stats[21] -= (stats[19] * 1000) / 50;
            int stageBonus = 0;
            if (careerMode == 1) {
                stageBonus = stageIndex;
            }
            // Difficulty grows with opponent, career stage and table. Example: opponent 3, stage
            // 0, table 2 gives 6666 * 8 / 100 = 533. An 11-5 win turns that into 9 * 53 + 6 * 10 =
            // 537, while a 5-11 loss gives 4 * 53 - 6 * 10 = 152.
            stats[22] = (6666 * ((2 * opponentIndex) + (8 * stageBonus) + tableIndex)) / 100;
            if (stats[15] > stats[16]) {
                stats[22] = 9 * (stats[22] / 10) + (stats[15] - stats[16]) * (stats[22] / 50);
            } else {
                stats[22] = 4 * (stats[22] / 10) - (stats[16] - stats[15]) * (stats[22] / 50);
                // A lost career match scores nothing at all.
                if (careerMode == 1) {
                    stats[20] = 0;
                    stats[21] = 0;
                    stats[22] = 0;
                    stats[23] = 0;
                }
            }
            stats[23] = stats[20] + stats[21] + stats[22];
            menus[17].addItem(2, 2, new StringBuffer().append(MediaCanvas.readString(26)).append(" ").append(stats[20]).toString(), images[14], 82);
            menus[17].addItem(3, 2, new StringBuffer().append(MediaCanvas.readString(27)).append(" ").append(stats[21]).toString(), images[12], 82);
            menus[17].addItem(4, 2, new StringBuffer().append(MediaCanvas.readString(28)).append(" ").append(stats[22]).toString(), images[15], 82);
            menus[17].addItem(5, 2, new StringBuffer().append(MediaCanvas.readString(24)).append(" ").append(stats[23]).toString(), images[44], 82);
            // A career win advances the stage. The opponent at the new position becomes available
            // for single matches as well.
            if (careerMode == 1 && stats[15] > stats[16]) {
                stageProgress++;
                buildMenu(1);
                stats[24] += stats[23];
                unlockedLevels[1] = Math.max(unlockedLevels[1], GameData.stageOpponents[stageIndex][stageProgress]);
                saveProgress();
            } else if (careerMode == 1) {
                stats[24] = Math.max(0, stats[24]);
            }
            // Lifetime statistics and high scores are left alone while cheats are on.
            if (!cheatUnlocked) {
                highScores.record(0, new int[]{stats[23]}, null);
                if (MediaCanvas.getString(3) != null) {
                    // When string 3 exists, a second high-score table (mode -1) gets a fiftieth of
                    // the total.
                    highScores.record(-1, new int[]{stats[23] / 50}, null);
                }
                teamTotals[0] = teamTotals[0] + 1;
                if (stats[15] < stats[16]) {
                    teamTotals[2] = teamTotals[2] + 1;
                    opponentStats[opponentIndex - 1][1] = opponentStats[opponentIndex - 1][1] + 1;
                } else {
                    teamTotals[1] = teamTotals[1] + 1;
                    opponentStats[opponentIndex - 1][0] = opponentStats[opponentIndex - 1][0] + 1;
                }
                teamTotals[3] = teamTotals[3] + stats[15];
                teamTotals[4] = teamTotals[4] + stats[16];
                teamTotals[5] = teamTotals[5] + (stats[19] / 2);
                saveStats();
            }
            menus[17].show();
        }
    }

    /**
     * Writes the two-byte record DCTSet: language index, then settingByte. An IOException ends the
     * save silently.
     */
    public static void saveSettings() {
        try {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            dataOutputStream.write(languageIndex);
            dataOutputStream.write(settingByte);
            byte[] byteArray = byteArrayOutputStream.toByteArray();
            dataOutputStream.close();
            byteArrayOutputStream.close();
            MediaCanvas.writeRecord("DCTSet", byteArray);
        } catch (IOException unused) {
        }
    }

    /**
     * Writes DCTLock as three unlock bytes, stage, stage progress, the four-byte stage score and
     * the stage table, ten bytes in the order loadProgress reads them. DataOutputStream.write
     * keeps only the low eight bits of each int. It returns early while cheats are on, so cheat
     * unlocks are not stored. Afterwards the three picker menus are rebuilt to show the current
     * unlocks.
     */
    public final void saveProgress() {
        if (cheatUnlocked) {
            return;
        }
        try {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            for (int i = 0; i < 3; i++) {
                dataOutputStream.write(unlockedLevels[i]);
            }
            dataOutputStream.write(stageIndex);
            dataOutputStream.write(stageProgress);
            dataOutputStream.writeInt(stats[24]);
            dataOutputStream.write(savedTableIndex);
            byte[] byteArray = byteArrayOutputStream.toByteArray();
            dataOutputStream.close();
            byteArrayOutputStream.close();
            MediaCanvas.writeRecord("DCTLock", byteArray);
            if (menus != null) {
                buildMenu(9);
                buildMenu(5);
                buildMenu(6);
            }
        } catch (IOException unused) {
        }
    }

    /**
     * Writes DCTStat as 61 big-endian ints, 244 bytes: 7 totals, 6 x 7 stage figures, then 6 x 2
     * opponent figures, in the order loadStats reads them. It returns early while cheats are on.
     */
    public static void saveStats() {
        if (cheatUnlocked) {
            return;
        }
        try {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            for (int i = 0; i < 7; i++) {
                dataOutputStream.writeInt(teamTotals[i]);
            }
            for (int i2 = 0; i2 < 6; i2++) {
                for (int i3 = 0; i3 < 7; i3++) {
                    dataOutputStream.writeInt(stageStats[i2][i3]);
                }
            }
            for (int i4 = 0; i4 < 6; i4++) {
                for (int i5 = 0; i5 < 2; i5++) {
                    dataOutputStream.writeInt(opponentStats[i4][i5]);
                }
            }
            byte[] byteArray = byteArrayOutputStream.toByteArray();
            dataOutputStream.close();
            byteArrayOutputStream.close();
            MediaCanvas.writeRecord("DCTStat", byteArray);
        } catch (IOException unused) {
        }
    }

    /**
     * Restores language and settingByte from DCTSet and applies the language. Without a record, a
     * non-null getString(7) makes it take MediaCanvas.getLanguageIndex instead. Returns whether a
     * language was set; update opens the language menu when it is false.
     */
    public static boolean loadSettings() {
        byte[] data;
        boolean loaded = false;
        try {
            if ((data = MediaCanvas.readRecord("DCTSet")) != null) {
                ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(data);
                DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
                languageIndex = dataInputStream.read();
                settingByte = dataInputStream.read();
                MediaCanvas.setLanguageIndex(languageIndex);
                loaded = true;
            } else if (MediaCanvas.getString(7) != null) {
                languageIndex = MediaCanvas.getLanguageIndex();
                MediaCanvas.setLanguageIndex(languageIndex);
                loaded = true;
            }
        } catch (IOException unused) {
        }
        return loaded;
    }

    /**
     * Reads DCTLock in saveProgress's order. Without a record the current defaults stay. A
     * negative stage score becomes 0, and a progress at or past the stage's match count restarts
     * at 0.
     */
    public static void loadProgress() {
        try {
            byte[] readRecord = MediaCanvas.readRecord("DCTLock");
            if (readRecord != null) {
                ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(readRecord);
                DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
                for (int i = 0; i < 3; i++) {
                    unlockedLevels[i] = dataInputStream.read();
                }
                stageIndex = dataInputStream.read();
                stageProgress = dataInputStream.read();
                stats[24] = dataInputStream.readInt();
                stats[24] = Math.max(0, stats[24]);
                savedTableIndex = dataInputStream.read();
                if (stageProgress >= GameData.stageOpponents[stageIndex][6]) {
                    stageProgress = 0;
                }
            }
        } catch (IOException unused) {
        }
    }

    /**
     * Fills the three statistic arrays from DCTStat in saveStats's order. The arrays must already
     * be allocated; state 0 does this just before calling it.
     */
    public static void loadStats() {
        try {
            byte[] readRecord = MediaCanvas.readRecord("DCTStat");
            if (readRecord != null) {
                ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(readRecord);
                DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
                for (int i = 0; i < 7; i++) {
                    teamTotals[i] = dataInputStream.readInt();
                }
                for (int i2 = 0; i2 < 6; i2++) {
                    for (int i3 = 0; i3 < 7; i3++) {
                        stageStats[i2][i3] = dataInputStream.readInt();
                    }
                }
                for (int i4 = 0; i4 < 6; i4++) {
                    for (int i5 = 0; i5 < 2; i5++) {
                        opponentStats[i4][i5] = dataInputStream.readInt();
                    }
                }
            }
        } catch (IOException unused) {
        }
    }

    /**
     * (angle << 8) / fullCircle maps one turn onto the 256 entries, and & 255 wraps whole turns,
     * negative angles included. Example: 900 gives index 64, about 1024, and -900 gives -64 & 255
     * = 192, about -1024. A zero entry comes back as 1, so the result is never zero.
     */
    public static int sinFor(int angle) {
        int value = sinTable[((angle << 8) / fullCircle) & 255];
        if (value == 0) {
            return 1;
        }
        return value;
    }

    /**
     * Looks up a quarter turn ahead, with the same rule that zero comes back as 1.
     */
    public static int cosFor(int angle) {
        return sinFor(angle + (fullCircle / 4));
    }

    // Pseudo-random value in [0, bound) from a multiplicative generator
    public static int randomInt(int bound) {
        // A negative bound counts as its absolute value and 0 as 1, so randomInt(0) returns 0.
        int max = Math.max(1, Math.abs(bound));
        // Every call advances the one shared seed, so all callers draw from a single sequence. The
        // low four bits are dropped before the modulo.
        randomSeed = (randomSeed + 1) * -1644122275;
        return Math.abs((randomSeed >> 4) % max);
    }

    /**
     * Approximates the direction from (x1, y1) to (x2, y2) in fullCircle units without
     * trigonometry. It takes a quarter turn minus a quarter turn scaled by dx / (|dx| + |dy| + 1),
     * and mirrors the result when dy is negative. The + 1 makes coincident points give 900 instead
     * of dividing by zero. Example: dx = 10, dy = 10 gives 900 - 9000 / 21 = 472 (the true angle
     * is 450), and dy = -10 gives 3600 - 472 = 3128.
     */
    public static int angleBetween(int x1, int y1, int x2, int y2) {
        int dx = x2 - x1;
        int dy = y2 - y1;
        int angle = (fullCircle / 4) - dx * fullCircle / 4 / (Math.abs(dy) + Math.abs(dx) + 1);
        if (angle < 0) {
            angle += fullCircle;
        }
        int result = angle % fullCircle;
        if (dy < 0) {
            return fullCircle - result;
        }
        return result;
    }

    /**
     * Detects a racket meeting the ball this tick. The opponent can only hit a ball travelling
     * toward it (!ball.reverse) while opponent.recovering, and the player only one coming back
     * (ball.reverse) while player.recovering. A hit needs the ball within 50000 sideways and
     * inside a depth window that grows with the tick and the hitter's agility. ball.update then
     * gets the hitter's depth and momentum, a force (positive from the opponent, negative from the
     * player), a side sign from locked, and spin that grows with distance from the centre lane.
     */
    public final void checkHits(int delta) {
        if (ball.paused) {
            return;
        }
        // Full side spin is 3 * tableTypes[t][1] angle units, passed in full at a lane edge (0 or
        // 600000) and not at all at the centre 300000.
        int spinRange = (GameData.tableTypes[tableIndex][1] * fullCircle) / 1200;
        int offsetX = ball.value - opponent.output;
        int offsetY = ball.pos - opponent.bound;
        if (ball.reverse) {
            offsetY /= 2;
        }
        if (opponent.recovering && !ball.paused && !ball.reverse) {
            // Example: a 40 ms tick with agility 50 gives reach 36000 and a limit of 18000 + 9000
            // = 27000, so offsetY must lie between -81000 and 27000.
            int reach = delta * 900;
            int reachLimit = reach / 2 + opponent.agility * reach / 200;
            if (Math.abs(offsetX) < 50000 && offsetY < reachLimit && offsetY > (-3) * reachLimit) {
                if (ball.reverse) {
                    opponent.momentum = 0;
                }
                // Momentum already in the racket costs power, and strength sets how much of it
                // becomes force. Example: level 900, momentum 300 and strength 100 give power 800
                // and force 266 + 266 = 532.
                int power = opponent.level - (Math.abs(opponent.momentum) / 3);
                int force = power / 3 + opponent.strength * 2 * power / 3 / 200;
                int spin = (opponent.agility * opponent.skill) / 10000;
                if (opponent.locked) {
                    ball.update(opponent.bound, opponent.momentum, force, 1, (spinRange * (300000 - opponent.output)) / 300000, opponent.fast, spin);
                } else {
                    ball.update(opponent.bound, opponent.momentum, force, -1, (spinRange * (opponent.output - 300000)) / 300000, opponent.fast, spin);
                }
                // The hit effect is placed midway between racket and ball, at the ball's height.
                hitX = (opponent.output + ball.value) / 2;
                hitDepth = (opponent.limit + ball.pos) / 2;
                hitHeight = ball.budget;
                opponentSprites[17].setFrame(0);
                stats[8]++;
                stats[4]++;
                // Past 15 hits the count stays at 15 and both sums shrink by a fifteenth before
                // the new hit is added. stats[5] and stats[6] thus act as running sums over about
                // the last 15 hits.
                if (stats[4] > 15) {
                    stats[4] = 15;
                    stats[5] = (14 * stats[5]) / 15;
                    stats[6] = (14 * stats[6]) / 15;
                }
                // The hit's distance from the centre lane feeds the running sum and, as a
                // percentage of half a lane, the opponent's stats[12]. Its speed goes into
                // stats[11] as a percentage of 1200.
                int abs = Math.abs(300000 - ball.value);
                stats[5] += abs;
                stats[12] += (abs * 100) / 300000;
                stats[6] += Math.abs(ball.speed);
                stats[11] += (ball.speed * 100) / 1200;
                // Shots faster than 1200 play a different sound.
                if (ball.speed > 1200) {
                    MediaCanvas.playMusic(65655, 1);
                } else {
                    MediaCanvas.playMusic(65654, 1);
                }
            }
        }
        int rivalOffsetX = ball.value - player.output;
        int rivalOffsetY = ball.pos - player.bound;
        // For an incoming ball the depth gap is halved, which doubles the window's reach in table
        // units.
        if (ball.reverse) {
            rivalOffsetY /= 2;
        }
        if (player.recovering && !ball.paused && ball.reverse) {
            int reach = delta * 900;
            int reachLimit = reach / 2 + player.agility * reach / 200;
            if (Math.abs(rivalOffsetX) < 50000 && rivalOffsetY < 3 * reachLimit && rivalOffsetY > (-reachLimit)) {
                if (ball.reverse) {
                    player.momentum = 0;
                }
                int power = player.level - (Math.abs(player.momentum) / 3);
                // Player force is power / 2 plus strength percent of power, negated so the ball
                // heads back. Example: power 800 and strength 50 give -(400 + 400) = -800.
                int force = (power / 2) + ((player.strength * power) / 200);
                int spin = (player.agility * player.skill) / 10000;
                if (player.locked) {
                    ball.update(player.bound, player.momentum, -force, 1, (spinRange * (300000 - player.output)) / 300000, player.fast, spin);
                } else {
                    ball.update(player.bound, player.momentum, -force, -1, (spinRange * (player.output - 300000)) / 300000, player.fast, spin);
                }
                stats[8]++;
                stats[4]++;
                if (stats[4] > 15) {
                    stats[4] = 15;
                    stats[5] = (14 * stats[5]) / 15;
                    stats[6] = (14 * stats[6]) / 15;
                }
                int abs = Math.abs(300000 - ball.value);
                stats[5] += abs;
                stats[13] += (abs * 100) / 300000;
                stats[6] += Math.abs(ball.speed);
                // The player's shots have negative speed, so -speed makes stats[10] grow with the
                // shot's pace.
                stats[10] += -ball.speed * 100 / 1200;
                // When the window sums divided by 15 exceed 150000 off centre and speed 1200, the
                // streak counts as a bonus in stats[0]. The window then restarts, and stats[3]
                // shows the bonus icon for 1500 ms.
                if (stats[5] / 15 > 150000 && stats[6] / 15 > 1200) {
                    stats[5] = 0;
                    stats[6] = 0;
                    stats[4] = 0;
                    stats[0]++;
                    stats[3] = 1500;
                }
                if (ball.speed < (-1200)) {
                    MediaCanvas.playMusic(65653, 1);
                    return;
                }
                MediaCanvas.playMusic(65652, 1);
            }
        }
    }

    /**
     * Awards a rally to the player (won) or the opponent. It returns while the ball is paused and
     * sets the pause itself, so each rally is scored once. It starts a post-point delay of 6000 ms
     * when the point wins the game and 3000 ms otherwise. The rally is rated in stats[7] from 0 to
     * 1100: 400 for a win plus capped terms from stats[0] and stats[10]-stats[14] per hit and from
     * the hit rate.
     */
    public static void scorePoint(boolean won) {
        if (ball.paused) {
            return;
        }
        stats[8]++;
        if (won) {
            stats[15]++;
            if (stats[15] > 10 && stats[15] - stats[16] > 1) {
                stats[18] = 6000;
                MediaCanvas.playEffect(65647, 1);
            } else {
                stats[17] = 3000;
                MediaCanvas.playEffect(-1, 1);
            }
            stats[10] += 100;
            stats[12] += 100;
            stats[11] += 100;
            stats[13] += 100;
            stats[7] += 400;
            flags[1] = true;
        } else {
            stats[16]++;
            if (stats[16] > 10 && stats[16] - stats[15] > 1) {
                stats[18] = 6000;
                MediaCanvas.playEffect(65648, 1);
            } else {
                stats[17] = 3000;
                MediaCanvas.playEffect(-1, 1);
            }
            stats[11] -= 100;
            stats[13] -= 100;
            flags[1] = false;
        }
        ball.paused = true;
        // Every term divides by stats[8], which resetRally starts at 1 and each hit raises.
        // Example for the last term: 5 hits over 4000 ms give min(50, 50 * 2500 / 4000) = 31.
        stats[7] += Math.min(200, 250 * (stats[0] * 10) / stats[8]);
        stats[7] += Math.min(150, 100 * (stats[10] * 2) / (100 * stats[8]));
        stats[7] += Math.min(150, 100 * (stats[12] * 3) / (100 * stats[8]));
        stats[7] += Math.min(150, 100 * stats[13] / (100 * stats[8]));
        stats[7] += Math.min(150, 100 * stats[11] / (100 * stats[8]));
        stats[7] += Math.min(50, 50 * (stats[14] * 10) / stats[8]);
        stats[7] += Math.min(50, 50 * (stats[8] * 500) / stats[9]);
        // A lost rally in which the player added no pace (stats[10] == 0) and that lasted under
        // four hits is rated 0.
        if (!won && stats[10] == 0 && stats[8] < 4) {
            stats[7] = 0;
        }
        // Rally time in whole seconds joins the lifetime total, whoever won the point.
        teamTotals[6] = teamTotals[6] + (stats[9] / 1000);
        // A win stretches the rating away from 750: 850 becomes 875 and 600 becomes 570.
        if (won && stats[7] > 750) {
            stats[7] += (stats[7] - 750) / 4;
        } else if (won) {
            stats[7] += (stats[7] - 750) / 5;
        }
        stats[7] = Math.max(0, stats[7]);
        stats[7] = Math.min(1100, stats[7]);
        // The point's rating adds to the match total shown in the HUD, and its hits to the match
        // hit count.
        stats[20] = stats[20] + stats[7];
        stats[19] = stats[19] + stats[8];
    }

    /**
     * Clears the per-rally numbers before a serve; full also clears the scores, delays and bonuses
     * for a new match. stats[8] and stats[9] restart at 1, so scorePoint always divides by
     * something non-zero. hitHeight -1 hides the hit effect.
     */
    public static void resetRally(boolean full) {
        for (int i = 0; i <= 14; i++) {
            stats[i] = 0;
        }
        stats[8] = 1;
        stats[9] = 1;
        ball.savedA = 0;
        ball.savedB = 0;
        hitHeight = -1;
        stats[27] = 0;
        if (full) {
            for (int i2 = 15; i2 <= 23; i2++) {
                stats[i2] = 0;
            }
            stats[15] = 0;
            stats[16] = 0;
        }
    }

    /**
     * Records the previous state, switches, and runs the entry action of the new one. Entries set
     * up loads (10 and 15 via loadPhase), build or show menus (5, 7, 16), or prepare a rally (1,
     * 2, 3). A state with no branch only switches.
     */
    public final void setState(int newState) {
        previousState = state;
        state = newState;
        if (newState == 3) {
            resetRally(false);
            hitHeight = -1;
            player.reset();
            opponent.reset();
            // The serve changes every five points. With flags[0] set the player serves when the
            // total mod 10 is 0-4, otherwise when it is 5-9. Example: 3-4 is a total of 7, so the
            // player serves only if flags[0] is false.
            if (((stats[15] + stats[16]) % 10 < 5 && flags[0]) || ((stats[15] + stats[16]) % 10 > 4 && !flags[0])) {
                setState(2);
                state = 2;
                return;
            }
            // The opponent serves from its own position after a random wait of 0-1499 ms, counted
            // in update.
            ball.setPosition(opponent.output, opponent.limit);
            stats[25] = randomInt(1500);
        } else if (newState == 2) {
            // The ball sits at the player's position, and a new cheat attempt starts from the
            // beginning.
            ball.setPosition(player.output, player.limit);
            cheatIndex = 0;
            cheatTimer = 0;
        } else if (newState == 14) {
            timers[2] = 0;
            MediaCanvas.playEffect(65646, 1);
        } else if (newState == 5) {
            MediaCanvas.resetLabels();
            if (previousState == 7) {
                MediaCanvas.playEffect(65645, -1);
            }
            // Menus are rebuilt here under the progress bar if they were never built or were
            // dropped by state 11.
            if (menus == null) {
                for (int i2 = 0; i2 < 10; i2++) {
                    startLoading(i2 * 10);
                    buildMenu(i2);
                }
                flags[4] = false;
            }
            menus[currentMenu].show();
        } else if (newState == 1) {
            // The intro lasts 1500-2999 ms, and the same value mod 400 picks who serves first.
            // Example: 1750 mod 400 = 150, so the player starts.
            stats[26] = 1500 + randomInt(1500);
            if (stats[26] % 400 < 200) {
                flags[0] = true;
            } else {
                flags[0] = false;
            }
            resetRally(true);
            // The ball starts in the centre lane, just past the net at depth 550000.
            ball.setPosition(300000, 550001);
            spriteIndex = 14;
            pauseMenu = new Menu();
            pauseMenu.setRect(0, 5, screenWidth, screenHeight, 0, 80);
            pauseMenu.addItem(0, 0, MediaCanvas.readString(29), null, 82);
            pauseMenu.addItem(1, 1, MediaCanvas.readString(121), null, 84);
            // Single matches can be restarted from the pause menu; career matches cannot.
            if (careerMode != 1) {
                pauseMenu.addItem(2, 1, MediaCanvas.readString(30), null, 83);
            }
            pauseMenu.addItem(3, 5, MediaCanvas.readString(65), null, 81);
            if (MediaCanvas.getSoundEnabled()) {
                pauseMenu.addItem(3, 0, new String[]{MediaCanvas.readString(66), MediaCanvas.readString(67)}, null, 0, 2);
            } else {
                pauseMenu.addItem(3, 0, new String[]{MediaCanvas.readString(67), MediaCanvas.readString(66)}, null, 0, 2);
            }
            pauseMenu.addItem(4, 1, MediaCanvas.readString(136), null, 0);
            MediaCanvas.resetLabels();
            MediaCanvas.showLabel(9, 0);
            if (!MediaCanvas.getSoundEnabled()) {
                return;
            }
            // The sound depends on the opponent group: 1-2, 3-4, or 5 and above.
            if ((opponentIndex - 1) / 2 < 1) {
                MediaCanvas.playEffect(65649, 1);
            } else if ((opponentIndex - 1) / 2 < 2) {
                MediaCanvas.playEffect(65650, 1);
            } else {
                MediaCanvas.playEffect(65651, 1);
            }
        } else if (newState == 11) {
            // Menus are dropped while the alert screen shows, and setState(5) rebuilds them.
            menus = null;
            MediaCanvas.showLabel(5, 0);
        } else if (newState == 7) {
            MediaCanvas.closeEffect();
            MediaCanvas.closeMusic();
            pauseMenu.setFlag(6, 1);
            pauseMenu.show();
        } else if (newState == 8) {
            MediaCanvas.resetLabels();
            startLoading(25);
            highScores.setMode(0);
            startLoading(50);
            flags[4] = false;
            highScores.tick(1);
        } else if (MediaCanvas.getString(6) != null && newState == 9) {
            MediaCanvas.resetLabels();
        } else if (MediaCanvas.getString(5) != null && newState == 12) {
            MediaCanvas.resetLabels();
        } else if (newState == 15) {
            // 82 steps: 65 image slots, one empty step, six alert-sprite steps and ten menus.
            loadPhase[2] = 82;
            loadPhase[1] = 0;
            MediaCanvas.resetLabels();
        } else if (newState == 10) {
            flags[5] = true;
            // 26 steps: 18 opponent poses and 8 player poses. A career match saves progress first.
            loadPhase[2] = 26;
            MediaCanvas.closeEffect();
            loadPhase[1] = 0;
            if (careerMode == 1) {
                saveProgress();
            }
            MediaCanvas.resetLabels();
        } else if (state == 13) {
            registerCommands();
            MediaCanvas.showLabel(2, 0);
            MediaCanvas.showLabel(7, 0);
        } else if (state == 16) {
            // The language menu reopens at its first entry. Flag 5 is set only when menus exist,
            // that is, when it is opened again after boot.
            loadPhase[2] = 100;
            languageMenu.focus = 0;
            languageMenu.scrollOffset = 0;
            if (menus != null) {
                languageMenu.setFlag(5, 1);
            }
            languageMenu.show();
        }
    }

    /**
     * Builds the three statistics pages 13, 14 and 15 from teamTotals, stageStats and
     * opponentStats. It runs when menu 2 opens and after a reset, so the pages show current
     * figures. The startLoading calls advance the overlay bar meanwhile.
     */
    public final void buildStatsMenu() {
        menus[13] = new Menu();
        menus[13].setRect(1, 8, screenWidth, screenHeight, 0, 2);
        menus[13].addItem(0, 0, MediaCanvas.readString(14), null, 82);
        menus[13].addItem(1, 2, new StringBuffer().append(MediaCanvas.readString(83)).append(" ").append(teamTotals[0]).toString(), null, 82);
        menus[13].addItem(2, 2, new StringBuffer().append(MediaCanvas.readString(84)).append(" ").append(teamTotals[1]).toString(), null, 82);
        menus[13].addItem(3, 2, new StringBuffer().append(MediaCanvas.readString(85)).append(" ").append(teamTotals[2]).toString(), null, 82);
        menus[13].addItem(4, 2, new StringBuffer().append(MediaCanvas.readString(86)).append(" ").append(teamTotals[3]).toString(), null, 82);
        menus[13].addItem(5, 2, new StringBuffer().append(MediaCanvas.readString(87)).append(" ").append(teamTotals[4]).toString(), null, 82);
        menus[13].addItem(6, 2, new StringBuffer().append(MediaCanvas.readString(88)).append(" ").append(teamTotals[5]).toString(), null, 82);
        // Play time is stored in seconds and shown in whole minutes.
        menus[13].addItem(7, 2, MediaCanvas.formatString(MediaCanvas.readString(89), new String[]{new StringBuffer().append("").append(teamTotals[6] / 60).toString()}), null, 82);
        startLoading(50);
        menus[14] = new Menu();
        menus[14].setRect(1, 7, screenWidth, screenHeight, 0, 2);
        menus[14].addItem(0, 0, MediaCanvas.readString(15), null, 82);
        for (int i = 0; i < 6; i++) {
            String stringBuffer = new StringBuffer().append(i + 1).append(") ").append(GameData.stageNames[i]).append("\\n").append(MediaCanvas.readString(90)).append(" ").append(stageStats[i][0]).append("\\n").toString();
            String stringBuffer2 = new StringBuffer().append(stringBuffer).append(MediaCanvas.readString(91)).append("\\n").toString();
            for (int i2 = 0; i2 < 6; i2++) {
                stringBuffer2 = new StringBuffer().append(stringBuffer2).append(GameData.tableNames[i2]).append(": ").append(stageStats[i][i2 + 1]).append("\\n").toString();
            }
            // The last stage's text drops its final two characters, the break sequence appended
            // above.
            if (i == 5) {
                stringBuffer2 = stringBuffer2.substring(0, stringBuffer2.length() - 2);
            }
            menus[14].addItem(1 + i, 2, stringBuffer2, null, 82);
        }
        menus[15] = new Menu();
        menus[15].setRect(1, 7, screenWidth, screenHeight, 0, 2);
        menus[15].addItem(0, 0, MediaCanvas.readString(16), null, 82);
        startLoading(75);
        int[] difficultyTexts = {95, 96, 97, 98, 99, 100};
        for (int i3 = 0; i3 < 6; i3++) {
            // Opponent i + 1 is listed with rank 6 - i, difficulty string 95 + i, and the wins and
            // losses against them.
            String stringBuffer3 = new StringBuffer().append(i3 + 1).append(") ").append(GameData.playerNames[i3 + 1]).append("\\n").append(MediaCanvas.readString(92)).append(" ").append(6 - i3).append("\\n").toString();
            String stringBuffer4 = new StringBuffer().append(stringBuffer3).append(MediaCanvas.readString(93)).append(" ").append(MediaCanvas.readString(difficultyTexts[i3])).append("\\n").toString();
            String formatString = MediaCanvas.formatString(MediaCanvas.readString(94), new String[]{new StringBuffer().append("").append(opponentStats[i3][0]).toString(), new StringBuffer().append("").append(opponentStats[i3][1]).toString(), GameData.playerNames[i3 + 1]});
            String stringBuffer5 = new StringBuffer().append(stringBuffer4).append(formatString).toString();
            menus[15].addItem(1 + i3, 2, new StringBuffer().append(stringBuffer5).append(i3 < 5 ? "\\n" : "").toString(), null, 82);
        }
    }

    /**
     * Builds menu 16 for the current stage after first restoring the stage's table into
     * tableIndex. It shows the title, the stage score and table, then one line per stage match:
     * images[4] for matches won, images[44] for the next, and images[5] for later ones. The soft
     * actions 102 (play next) and 101 (back) are handled in handleCommand.
     */
    public final void buildStageMenu() {
        tableIndex = savedTableIndex;
        menus[16] = new Menu();
        menus[16].setRect(0, 8, screenWidth, screenHeight, 0, 0);
        menus[16].addItem(0, 0, GameData.stageNames[stageIndex], null, 82);
        menus[16].addItem(1, 2, new StringBuffer().append(MediaCanvas.readString(32)).append(" ").append(stats[24]).append("\\n").append(MediaCanvas.readString(62)).append(" ").append(GameData.tableNames[tableIndex]).append("\\n").toString(), null, 82);
        for (int i = 0; i < GameData.stageOpponents[stageIndex][6]; i++) {
            if (stageProgress > i) {
                menus[16].addItem(i + 2, 2, new StringBuffer().append(" ").append(GameData.playerNames[GameData.stageOpponents[stageIndex][i]]).toString(), images[4], 83);
            } else if (stageProgress == i) {
                menus[16].addItem(i + 2, 2, new StringBuffer().append(" ").append(GameData.playerNames[GameData.stageOpponents[stageIndex][i]]).toString(), images[44], 83);
            } else {
                menus[16].addItem(i + 2, 2, new StringBuffer().append(" ").append(GameData.playerNames[GameData.stageOpponents[stageIndex][i]]).toString(), images[5], 83);
            }
        }
        menus[16].setFlag(102, 0);
        menus[16].setFlag(101, 1);
    }

    /**
     * Routes a key event by state. Input is ignored while a loading overlay is up, while pre-match
     * sprites still load, and during the startup load. Outside states 8, 9 and 12, every event
     * whose type is not 3 has the codes 8, 6, 1, 5 and 2 replaced by 53, 56, 50, 54 and 52, so
     * later tests need one code per action.
     */
    public final void onKey(int key, int type) {
        if (!flags[4] && (state != 10 || loadPhase[1] >= loadPhase[2]) && state != 15) {
            if (type != 3 && state != 8 && state != 9 && state != 12) {
                if (key == 8) {
                    key = 53;
                } else if (key == 6) {
                    key = 56;
                } else if (key == 1) {
                    key = 50;
                } else if (key == 5) {
                    key = 54;
                } else if (key == 2) {
                    key = 52;
                }
            }
            if (state == 5) {
                // In the three pickers, 54 and 52 become the menu's 56 and 50 and light the right
                // or left arrow for 200 ms. Every other key except 53, on non-type-3 events,
                // becomes -999.
                if (currentMenu == 6 || currentMenu == 5 || currentMenu == 9) {
                    if (key == 54) {
                        key = 56;
                        timers[0] = 200;
                    } else if (key == 52) {
                        key = 50;
                        timers[1] = 200;
                    } else if (key != 53 && type != 3) {
                        key = -999;
                    }
                }
                int previousFocus = menus[currentMenu].focus;
                menus[currentMenu].handleKey(key, type);
                // A focus change restarts the name's scroll clock.
                if (previousFocus != menus[currentMenu].focus) {
                    timers[2] = 0;
                }
            } else {
                // Once the pre-match load is done, key 1 of type 3 or a press of 53 starts the
                // serve intro.
                if (state == 10 && loadPhase[1] >= loadPhase[2] && ((key == 1 && type == 3) || (key == 53 && type == 0))) {
                    setState(1);
                    return;
                }
                if (state == 7) {
                    pauseMenu.handleKey(key, type);
                    return;
                }
                // Screen 13 takes two commands: 2 turns sound on and 7 turns it off. Both go on to
                // the splash.
                if (state == 13) {
                    if (key == 2 && type == 3) {
                        MediaCanvas.resetLabels();
                        MediaCanvas.setSoundEnabled(true);
                        setState(14);
                    } else if (key == 7 && type == 3) {
                        MediaCanvas.resetLabels();
                        MediaCanvas.setSoundEnabled(false);
                        setState(14);
                    }
                } else if (state == 16) {
                    int previousFocus = languageMenu.focus;
                    languageMenu.handleKey(key, type);
                    // The focused language is applied at once; update restores languageIndex if
                    // the menu is left with action 5. At boot a focus change also re-registers
                    // entry 0 and shows the menu again.
                    MediaCanvas.setLanguageIndex(languageMenu.focus);
                    if (previousFocus != languageMenu.focus && menus == null) {
                        MediaCanvas.putEntry(0, 103, null, 0);
                        languageMenu.show();
                    }
                } else {
                    if (state == 14 && key == 53 && type == 0) {
                        // The first press skips to the second splash image, and the next ends the
                        // splash.
                        if (timers[2] < 3000) {
                            timers[2] = 3000;
                        } else {
                            timers[2] = 6000;
                        }
                        return;
                    }
                    if (state == 8) {
                        highScores.handleKey(key, type);
                        return;
                    }
                    if (MediaCanvas.getString(6) != null && state == 9) {
                        SmsScreen.handleKey(key, type);
                        return;
                    }
                    if (MediaCanvas.getString(5) != null && state == 12) {
                        PromoLauncher.handleKey(key, type);
                        return;
                    }
                    // Key 9 of type 3 pauses from any state that reaches here. Key 5 of type 3
                    // leaves the alert screen.
                    if (type == 3) {
                        if (key == 9) {
                            setState(7);
                        } else if (key == 5 && state == 11) {
                            setState(5);
                        }
                    } else if (type == 0) {
                        // A press of 53 while serving starts play, with aimX at the player's lane.
                        if (key == 53 && state == 2) {
                            ball.reset();
                            setState(4);
                            player.trigger();
                            player.target = player.output;
                            aimX = player.output;
                        } else if (key == 53 && !player.active && !player.recovering && ball.reverse) {
                            player.trigger();
                        } else if (key == 53 && !ball.reverse && player.recovering && ball.mode == 0 && ball.holdCount > 0) {
                            ball.mode = 1;
                            player.momentum = (-player.level) + 1;
                        } else if (state == 2) {
                            // While serving, non-53 presses either adjust the score (cheats on) or
                            // are checked against the cheat sequence.
                            if (cheatUnlocked) {
                                if (key == 57) {
                                    stats[15] = stats[15] + 1;
                                } else if (key == 55) {
                                    stats[16] = stats[16] + 1;
                                }
                            } else if (cheatCode[cheatIndex] != key) {
                                cheatIndex = 0;
                                cheatTimer = 0;
                            } else {
                                cheatIndex++;
                                cheatTimer = 0;
                                // Completing the sequence unlocks every opponent, table and stage
                                // and rebuilds the pickers. From then on saving is suppressed.
                                if (cheatIndex >= cheatCode.length) {
                                    cheatUnlocked = true;
                                    unlockedLevels[1] = 7;
                                    unlockedLevels[0] = 6;
                                    unlockedLevels[2] = 6;
                                    if (menus != null) {
                                        buildMenu(9);
                                        buildMenu(5);
                                        buildMenu(6);
                                        MediaCanvas.resetLabels();
                                        MediaCanvas.showLabel(9, 0);
                                    }
                                }
                            }
                        }
                    } else if (type == 1 && key == 53 && player.active) {
                        player.release();
                    }
                }
            }
        }
    }

    /**
     * Reacts to events passed in by the caller. Event 3 saves settings. Events 0 and 1 set
     * flags[6] and pause a serve or rally in progress (states 1-4).
     */
    public final void onStateChange(int event) {
        if (event == 3) {
            saveSettings();
        }
        if (event == 0 || event == 1) {
            flags[6] = true;
            if (state == 4 || state == 3 || state == 2 || state == 1) {
                setState(7);
            }
        }
    }

    /**
     * Registers fifteen entries with MediaCanvas (ids 0-12, 101 and 102), each with a string index
     * and, for entry 9, an image. It runs on entering screen 13 and after a language change in
     * update.
     */
    public static void registerCommands() {
        MediaCanvas.putEntry(0, 103, null, 0);
        MediaCanvas.putEntry(1, 104, null, 0);
        MediaCanvas.putEntry(2, 105, null, 0);
        MediaCanvas.putEntry(3, 106, null, 1);
        MediaCanvas.putEntry(4, 107, null, 1);
        MediaCanvas.putEntry(5, 108, null, 2);
        MediaCanvas.putEntry(6, 109, null, 3);
        MediaCanvas.putEntry(7, 110, null, 2);
        MediaCanvas.putEntry(8, 111, null, 4);
        MediaCanvas.putEntry(9, 112, MediaCanvas.loadImage(65586), 2);
        MediaCanvas.putEntry(10, 113, null, 2);
        MediaCanvas.putEntry(12, 127, null, 0);
        MediaCanvas.putEntry(11, 114, null, 2);
        MediaCanvas.putEntry(101, 135, null, 2);
        MediaCanvas.putEntry(102, 3, null, 0);
    }

    /**
     * Chooses the opponent's pose each rally tick. Poses come in two sets of seven, the second
     * offset by 7 when opponent.locked is false, and a threshold above 1050 picks 4-6 instead of
     * 1-3. Pose 1 or 4 is chosen while active or recovering late in the ball's path, 2 or 5 while
     * momentum is non-zero, and 3 or 6 after 2 or 5 finishes. 0 and 7 are idle by upwardFlag, 14
     * is shown during cooldown, and 15 and 16 follow a game point. A running 3 or 6 plays out
     * before any new choice.
     */
    public final void updateOpponentSprite(int delta) {
        int next = spriteIndex;
        int duration = 0;
        if (spriteIndex != 3 && spriteIndex != 6 && spriteIndex != 10 && spriteIndex != 13 || opponentSprites[spriteIndex].isFinished()) {
            if (spriteIndex != 2 && spriteIndex != 5 && spriteIndex != 9 && spriteIndex != 12) {
                if (opponent.momentum != 0 && (ball.steps < 300 || ball.reverse)) {
                    next = 2;
                    if (opponent.threshold > 1050) {
                        next = 5;
                    }
                    if (!opponent.locked) {
                        next += 7;
                    }
                    // The duration fits the animation to the shot. Example: threshold 800 and
                    // momentum 400 give max(300, 1200 / 4) = 300 ms.
                    duration = Math.max(300, (opponent.threshold + opponent.momentum) / 4);
                } else if (!opponent.active && (!opponent.recovering || ball.steps <= 300)) {
                    if (!opponent.active && !opponent.recovering) {
                        // Once 1000 ms of the 6000 ms game-point delay have passed, pose 16 shows
                        // if the player won the point and 15 otherwise.
                        if (flags[1] && stats[18] > 0 && stats[18] < 5000) {
                            next = 16;
                        } else if (!flags[1] && stats[18] > 0 && stats[18] < 5000) {
                            next = 15;
                        } else if (opponent.cooldown > 0) {
                            next = 14;
                        } else if (!opponent.upwardFlag) {
                            next = 7;
                        } else {
                            next = 0;
                        }
                    } else {
                        next = 2;
                        if (opponent.threshold > 1050) {
                            next = 5;
                        }
                        if (!opponent.locked) {
                            next += 7;
                        }
                        duration = Math.max(300, (opponent.threshold + opponent.momentum) / 4);
                    }
                } else {
                    next = 1;
                    if (opponent.threshold > 1050) {
                        next = 4;
                    }
                    if (!opponent.locked) {
                        next += 7;
                    }
                    // Example: threshold 800 gives 500 + 4 * 300 / 3 = 900 ms.
                    duration = 500 + 4 * (opponent.threshold - 500) / 3;
                }
            } else {
                // A duration of 1 rather than 0 keeps the running pose from restarting while it
                // finishes.
                duration = 1;
                if (opponentSprites[spriteIndex].isFinished()) {
                    next = 3;
                    duration = 300;
                    if (opponent.threshold > 1050) {
                        next = 6;
                        duration = 500;
                    }
                    if (!opponent.locked) {
                        next += 7;
                    }
                }
            }
        } else {
            next = spriteIndex;
            duration = 300;
        }
        // The same pose advances and restarts only when it was chosen without a duration. A new
        // pose starts at frame 0 and, given a duration, has its frame times scaled to it.
        if (next == spriteIndex) {
            opponentSprites[spriteIndex].update(delta);
            if (opponentSprites[spriteIndex].isFinished() && duration == 0) {
                opponentSprites[spriteIndex].setFrame(0);
            }
        } else {
            spriteIndex = next;
            opponentSprites[spriteIndex].setFrame(0);
            if (duration > 0) {
                opponentSprites[spriteIndex].scaleDurations(duration);
            }
        }
        // The hit effect plays out on its own, whatever the pose.
        if (!opponentSprites[17].isFinished()) {
            opponentSprites[17].update(delta);
        }
    }

    /**
     * Chooses one of eight player poses. While active it is 0; while recovering it is 1-3 by swing
     * level (above 700 gives 2, above 900 gives 3); either way 4 is added when player.locked is
     * false. At rest it is 1, or 5 when upwardFlag is false, held at frame 1 while ball.speed is
     * negative. A pose kept from the last frame advances, and a new one restarts at frame 0.
     */
    public final void updatePlayerSprite(int delta) {
        int pose;
        if (player.active) {
            pose = 0;
            if (!player.locked) {
                pose += 4;
            }
            if (pose == indicatorIndex) {
                playerSprites[pose].update(delta);
            } else {
                playerSprites[pose].setFrame(0);
            }
        } else if (player.recovering) {
            if (player.level > 900) {
                pose = 3;
            } else if (player.level > 700) {
                pose = 2;
            } else {
                pose = 1;
            }
            if (!player.locked) {
                pose += 4;
            }
            if (pose == indicatorIndex) {
                playerSprites[pose].update(delta);
            } else {
                playerSprites[pose].setFrame(0);
            }
        } else {
            pose = 1;
            if (!player.upwardFlag) {
                pose += 4;
            }
            if (ball.speed < 0) {
                playerSprites[pose].setFrame(1);
            } else {
                playerSprites[pose].setFrame(0);
            }
        }
        indicatorIndex = pose;
    }

    /**
     * Draws only after a tick has run (flags[3]) or while a loading overlay is up (flags[4]), then
     * clears flags[3]. The screen is cleared first. Loading states get the gradient and bar, play
     * states the match, and menu states the background plus the menu or picker. A cheat session
     * adds an outline round the whole screen.
     */
    public final void renderFrame(Graphics graphics) {
        if (!flags[3] && !flags[4]) {
            return;
        }
        graphics.setColor(16777215);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        switch (state) {
            case 0:
                graphics.setColor(328965);
                Menu.fillGradient(graphics, 0, 0, screenWidth, screenHeight, 16766825, 16774827, screenHeight / 20);
                break;
            case 1:
                drawMatch(graphics);
                drawServeIntro(graphics);
                break;
            case 2:
            case 3:
            case 4:
                drawMatch(graphics);
                break;
            case 5:
                // During a loading overlay only the gradient is drawn, and the bar goes on top at
                // the end.
                if (flags[4]) {
                    Menu.fillGradient(graphics, 0, 0, screenWidth, screenHeight, 16766825, 16774827, screenHeight / 20);
                    break;
                } else if (currentMenu == 6 || currentMenu == 9 || currentMenu == 5) {
                    drawBackground(graphics);
                    drawPickerPanel(graphics);
                    break;
                } else if (currentMenu == 18) {
                    drawBackground(graphics);
                    int headerBottom = drawStageHeader(graphics);
                    menus[currentMenu].draw(graphics, (screenWidth - menus[currentMenu].width) >> 1, headerBottom);
                    break;
                } else {
                    drawBackground(graphics);
                    if (!(menus == null || currentMenu == -1)) {
                        menus[currentMenu].draw(graphics, (screenWidth - menus[currentMenu].width) >> 1, (screenHeight - menus[currentMenu].height) >> 1);
                        break;
                    }
                }
                break;
            case 7:
                Menu.fillGradient(graphics, 0, 0, screenWidth, screenHeight, 16766825, 16774827, screenHeight / 20);
                pauseMenu.draw(graphics, (screenWidth - pauseMenu.width) >> 1, (screenHeight - pauseMenu.height) >> 1);
                break;
            case 8:
                if (!flags[4]) {
                    drawBackground(graphics);
                    highScores.draw(graphics);
                    break;
                } else {
                    Menu.fillGradient(graphics, 0, 0, screenWidth, screenHeight, 16766825, 16774827, screenHeight / 20);
                    break;
                }
            case 9:
                drawBackground(graphics);
                if (MediaCanvas.getString(6) != null) {
                    SmsScreen.paint(graphics);
                    break;
                }
                break;
            case 10:
            case 15:
                Menu.fillGradient(graphics, 0, 0, screenWidth, screenHeight, 16766825, 16774827, screenHeight / 20);
                drawProgressBar(graphics);
                break;
            case 11:
                Menu.fillGradient(graphics, 0, 0, screenWidth, screenHeight, 16766825, 16774827, screenHeight / 20);
                drawStatusBanner(graphics);
                break;
            case 12:
                drawBackground(graphics);
                if (MediaCanvas.getString(5) != null) {
                    PromoLauncher.draw(graphics);
                    break;
                }
                break;
            case 13:
                graphics.setFont(smallFont);
                graphics.setColor(328965);
                // Screen 13 shows string 119, wrapped to the width and centred as one block with
                // splash image 2 above it.
                String[] wrapText = Menu.wrapText(MediaCanvas.readString(119), smallFont, screenWidth - 2);
                int length = wrapText.length * (smallFont.getHeight() + 2);
                int height = (splashImages == null || splashImages[2] == null) ? 0 : splashImages[2].getHeight();
                int total = length + height;
                if (!(splashImages == null || splashImages[2] == null)) {
                    graphics.drawImage(splashImages[2], screenWidth / 2, (screenHeight - total) / 2, 17);
                }
                for (int i2 = 0; i2 < wrapText.length; i2++) {
                    graphics.drawString(wrapText[i2], screenWidth / 2, ((screenHeight - total) / 2) + height + 2 + (i2 * (smallFont.getHeight() + 2)), 17);
                }
                break;
            case 14:
                // The first 3000 ms show the first splash image; after that the second shows on a
                // filled background.
                if (timers[2] >= 3000) {
                    graphics.setColor(43263);
                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                    graphics.drawImage(splashImages[1], screenWidth / 2, screenHeight / 2, 3);
                    break;
                } else {
                    graphics.drawImage(splashImages[0], screenWidth / 2, screenHeight / 2, 3);
                    break;
                }
            case 16:
                // At boot, with no menus, the language list sits on the plain cleared screen;
                // otherwise it sits on the gradient.
                if (flags[4] || menus != null) {
                    Menu.fillGradient(graphics, 0, 0, screenWidth, screenHeight, 16766825, 16774827, screenHeight / 20);
                }
                if (!flags[4]) {
                    languageMenu.draw(graphics, (screenWidth - languageMenu.width) >> 1, (screenHeight - languageMenu.height) >> 1);
                    break;
                }
                break;
            default:
                break;
        }
        if (flags[4]) {
            drawProgressBar(graphics);
        }
        if (cheatUnlocked) {
            graphics.setColor(15601680);
            graphics.drawRect(0, 0, screenWidth - 1, screenHeight - 1);
        }
        flags[3] = false;
    }

    /**
     * Draws the stage title, scrolling if too wide, the emblem for stageIndex % 3, and one
     * images[4] per stage number, stageIndex + 1. Returns the y just below, where menu 18 starts;
     * handleCommand subtracts the same height when building that menu.
     */
    public final int drawStageHeader(Graphics graphics) {
        if (drawScrollingText(graphics, MediaCanvas.readString(22), boldFont, true, 2, timers[3], 16763904)) {
            timers[3] = 0;
        }
        int i2 = 2 + ((4 * boldFont.getHeight()) / 3);
        int i3 = stageIndex % 3;
        graphics.drawImage(images[40 + i3], screenWidth / 2, i2, 17);
        int height = i2 + images[40 + i3].getHeight();
        int i4 = stageIndex + 1;
        int width = i4 * (images[4].getWidth() + 1);
        for (int i5 = 0; i5 < i4; i5++) {
            graphics.drawImage(images[4], ((screenWidth - width) / 2) + (i5 * (images[4].getWidth() + 1)), height, 20);
        }
        return height + ((4 * images[4].getHeight()) / 3);
    }

    // Draws centered text; text wider than the screen scrolls with the given timer
    public final boolean drawScrollingText(Graphics graphics, String str, Font font, boolean outlined, int y, int time, int color) {
        boolean wrapped = false;
        graphics.setFont(font);
        int stringWidth = font.stringWidth(str);
        int x = (screenWidth - stringWidth) / 2;
        // Text that does not fit moves left from the screen centre at 500 * speed pixels per
        // minute of time, with speed 3, or 5 for the bold font. Example: bold text after 1200 ms
        // is 50 px left of centre. Once gone on the left it re-enters from the right. The method
        // returns true when the text is half a screen past the left edge, and callers then reset
        // their clock.
        if (stringWidth > screenWidth - 4) {
            int speed = 3;
            if (font == boldFont) {
                speed = 3 + 2;
            }
            x = (screenWidth / 2) - (((500 * time) * speed) / 60000);
            if (x + stringWidth < (-1) * screenWidth / 2) {
                wrapped = true;
            }
            if (x + stringWidth < 0) {
                x = screenWidth + (x + stringWidth);
            }
        }
        if (outlined) {
            Menu.drawText(graphics, str, x, y, 20, color, 328965);
        } else {
            graphics.drawString(str, x, y, 20);
        }
        return wrapped;
    }

    /**
     * Draws a sky gradient on the top three quarters, ground colour below, and images[34] tiled
     * along the horizon. Until images[34] has loaded it falls back to the plain gradient.
     */
    public final void drawBackground(Graphics graphics) {
        if (images == null || images[34] == null) {
            Menu.fillGradient(graphics, 0, 0, screenWidth, screenHeight, 16766825, 16774827, screenHeight / 20);
            return;
        }
        graphics.setColor(16766825);
        graphics.fillRect(0, (3 * screenHeight) / 4, screenWidth, screenHeight / 4);
        Menu.fillGradient(graphics, 0, 0, screenWidth, (3 * screenHeight) / 4, 642815, 3792895, screenHeight >> 4);
        for (int i = 0; i < screenWidth; i += images[34].getWidth()) {
            graphics.drawImage(images[34], i, (3 * screenHeight) / 4, 20);
        }
    }

    /**
     * Draws the detail panel of the opponent (9), table (6) and stage (5) pickers for the focused
     * item, at focus - 1 since item 0 is the title. It shows three labelled rows of rating icons,
     * a framed picture with a lock overlay when the item is locked, the scrolling name and header,
     * an n/6 counter, and arrows that light up while timers[0] or timers[1] run.
     */
    public final void drawPickerPanel(Graphics graphics) {
        String[] strArr;
        int[] iconCounts;
        int index = menus[currentMenu].focus - 1;
        Image image = images[13];
        if (currentMenu == 9) {
            image = images[3];
        }
        int height = images[51].getHeight();
        // Row height is the larger of the icon and font heights plus 1, halved for stages, which
        // show no rows.
        int height2 = Math.max(image.getHeight(), smallFont.getHeight()) + 1;
        if (currentMenu == 5) {
            height2 /= 2;
        }
        // Top margin that centres the header, picture and three rows vertically.
        int height3 = (screenHeight - ((3 * height2) + height + (boldFont.getHeight() / 2))) / 2;
        String[] strArr2 = new String[5];
        int[] counts = new int[3];
        if (currentMenu == 9) {
            strArr2[0] = MediaCanvas.readString(68);
            strArr2[1] = MediaCanvas.readString(69);
            strArr2[2] = MediaCanvas.readString(70);
            strArr2[3] = GameData.playerNames[index + 1];
            strArr2[4] = MediaCanvas.readString(18);
            // Each rating becomes rating / 33 + 1 icons, so 0-32 gives 1 icon and 66-98 gives 3.
            counts[0] = (GameData.opponentRatings[index][0] / 33) + 1;
            counts[1] = (GameData.opponentRatings[index][1] / 33) + 1;
            counts[2] = (GameData.opponentRatings[index][2] / 33) + 1;
            strArr = strArr2;
            iconCounts = counts;
        } else if (currentMenu == 6) {
            strArr2[0] = MediaCanvas.readString(71);
            strArr2[1] = MediaCanvas.readString(72);
            strArr2[2] = MediaCanvas.readString(73);
            strArr2[3] = GameData.tableNames[index];
            strArr2[4] = MediaCanvas.readString(13);
            counts[0] = (GameData.tableRatings[index][0] / 33) + 1;
            counts[1] = (GameData.tableRatings[index][1] / 33) + 1;
            counts[2] = (GameData.tableRatings[index][2] / 33) + 1;
            strArr = strArr2;
            iconCounts = counts;
        } else if (currentMenu == 5) {
            strArr2[0] = "";
            strArr2[1] = "";
            strArr2[2] = "";
            strArr2[3] = GameData.stageNames[index];
            strArr2[4] = MediaCanvas.readString(12);
            counts[0] = 0;
            counts[1] = 0;
            counts[2] = 0;
            strArr = strArr2;
            iconCounts = counts;
        } else {
            strArr = strArr2;
            iconCounts = counts;
        }
        int max = Math.max(smallFont.stringWidth(strArr[0]), Math.max(smallFont.stringWidth(strArr[1]), smallFont.stringWidth(strArr[2])));
        int width = (screenWidth - ((3 * (height2 + image.getWidth())) + 5)) / 2;
        graphics.setFont(smallFont);
        graphics.setColor(328965);
        Menu.drawText(graphics, strArr[0], width, height3 + boldFont.getHeight() + 1 + (0 * height2) + height + ((height2 - smallFont.getHeight()) / 2), 20, 16768369, 328965);
        Menu.drawText(graphics, strArr[1], width, height3 + boldFont.getHeight() + 1 + (1 * height2) + height + ((height2 - smallFont.getHeight()) / 2), 20, 16768369, 328965);
        Menu.drawText(graphics, strArr[2], width, height3 + boldFont.getHeight() + 1 + (2 * height2) + height + ((height2 - smallFont.getHeight()) / 2), 20, 16768369, 328965);
        for (int i3 = 0; i3 < 3; i3++) {
            for (int i4 = 0; i4 < iconCounts[i3]; i4++) {
                graphics.drawImage(image, 3 + (i4 * (image.getWidth() + 1)) + width + max, height3 + boldFont.getHeight() + 1 + (i3 * height2) + height + (height2 / 2), 6);
            }
        }
        graphics.setFont(boldFont);
        int height4 = height3 + boldFont.getHeight() + (height / 2);
        if (currentMenu == 9) {
            graphics.drawImage(images[51], screenWidth / 2, height4, 3);
            graphics.drawImage(images[17 + index], screenWidth / 2, height4, 3);
            // Lock overlays use the same unlock tests as buildMenu.
            if (index + 1 > unlockedLevels[1]) {
                graphics.drawImage(images[45], screenWidth / 2, height4 - (height / 10), 3);
            }
        } else if (currentMenu == 6) {
            graphics.drawImage(images[51], screenWidth / 2, height4, 3);
            graphics.drawImage(images[50], screenWidth / 2, height4 - (height / 10), 3);
            if (index > unlockedLevels[0]) {
                graphics.drawImage(images[45], screenWidth / 2, height4 - (height / 10), 3);
            }
        } else if (currentMenu == 5) {
            graphics.drawImage(images[51], screenWidth / 2, height4, 3);
            graphics.drawImage(images[52 + (index % 3)], (screenWidth / 2) + 2, height4 - (height / 20), 3);
            if (index > unlockedLevels[2]) {
                graphics.drawImage(images[45], screenWidth / 2, height4 - (height / 10), 3);
            }
            int i5 = index + 1;
            int width2 = i5 * (images[4].getWidth() + 1);
            for (int i6 = 0; i6 < i5; i6++) {
                graphics.drawImage(images[4], ((screenWidth - width2) / 2) + (i6 * (images[4].getWidth() + 1)), height3 + height + boldFont.getHeight(), 20);
            }
        }
        if (drawScrollingText(graphics, strArr[4], boldFont, true, 3, timers[3], 16768369)) {
            timers[3] = 0;
        }
        if (drawScrollingText(graphics, strArr[3], boldFont, true, height3, timers[2], 16777215)) {
            timers[2] = 0;
        }
        Menu.drawText(graphics, new StringBuffer().append(index + 1).append("/").append(6).toString(), screenWidth / 2, (height3 + height) - (boldFont.getHeight() / 2), 17, 16768369, 328965);
        // There is no right arrow on the last item and no left arrow on the first.
        if (index < 5) {
            if (timers[0] > 0) {
                graphics.drawImage(images[49], screenWidth - images[49].getWidth(), height4, 17);
            } else {
                graphics.drawImage(images[48], screenWidth - images[48].getWidth(), height4, 17);
            }
        }
        if (index <= 0) {
            return;
        }
        if (timers[1] > 0) {
            graphics.drawImage(images[47], images[47].getWidth(), height4, 17);
        } else {
            graphics.drawImage(images[46], images[46].getWidth(), height4, 17);
        }
    }

    /**
     * Shows progress as a percentage label and a row of images[0] icons set alternately 4 px below
     * and above the middle. In state 10 a finished load shows the opponent banner instead.
     * Example: 13 of 26 steps gives 50%; with 20-px icons on a 176-px screen the step is 23,
     * giving 8 slots with 4 filled.
     */
    public final void drawProgressBar(Graphics graphics) {
        int percent = (100 * loadPhase[1]) / loadPhase[2];
        if (loadPhase[1] >= loadPhase[2] && state == 10) {
            drawStatusBanner(graphics);
            return;
        }
        if (languageIndex == -1) {
            drawScrollingText(graphics, new StringBuffer().append(percent).append("%").toString(), smallFont, true, screenHeight - 5 - smallFont.getHeight(), timers[2], 16777215);
        } else {
            if (loadingLabel == null) {
                loadingLabel = MediaCanvas.readString(116);
            }
            drawScrollingText(graphics, new StringBuffer().append(loadingLabel).append(" ").append(percent).append("%").toString(), smallFont, true, screenHeight - 5 - smallFont.getHeight(), timers[2], 16777215);
        }
        if (images != null && images[0] != null) {
            int step = images[0].getWidth() + 3;
            int slots = (screenWidth / step) + 1;
            int filled = (slots * loadPhase[1]) / loadPhase[2];
            for (int i = 0; i < filled; i++) {
                graphics.drawImage(images[0], (i * step) + 1, ((screenHeight / 2) + 4) - (8 * (i % 2)), 6);
            }
        }
    }

    /**
     * Draws a band two small-font lines tall across the middle, with statusText[0] scrolling on
     * timers[2]. The outline runs 3 px past each side, so only its top and bottom edges show.
     */
    public final void drawStatusBanner(Graphics graphics) {
        graphics.setColor(16768369);
        graphics.fillRect(0, screenHeight / 2, screenWidth, 2 * smallFont.getHeight());
        graphics.setColor(328965);
        graphics.drawRect(-3, screenHeight / 2, screenWidth + 6, 2 * smallFont.getHeight());
        graphics.setColor(752558);
        if (drawScrollingText(graphics, statusText[0], smallFont, false, (screenHeight / 2) + (smallFont.getHeight() / 2) + 1, timers[2], 328965)) {
            timers[2] = 0;
        }
    }

    /**
     * Draws sky, ground band, horizon tiles and a landmark for the theme, which is the career
     * stage % 3 and otherwise 0. Space above and below the gradients is filled with their end
     * colours. Tiles move by three quarters of scrollX and the landmark by half, which gives the
     * parallax.
     */
    public final void drawScenery(Graphics graphics, int baseY, int scrollX, int scrollY) {
        int theme = 0;
        if (careerMode == 1) {
            theme = stageIndex % 3;
        }
        int[][] palette = {{642815, 3792895, 16766825, 16774827}, {3201278, 8321279, 16760952, 16770222},
                {16747418, 16770467, 16763502, 16770474}};
        int bandHeight = 3 * screenHeight / 5;
        int groundY = baseY - 27 + images[34 + theme].getHeight() / 4 - scrollY;
        Menu.fillGradient(graphics, 0, groundY, screenWidth, bandHeight, palette[theme][2], palette[theme][3], 12);
        if (groundY + bandHeight < screenHeight) {
            graphics.setColor(palette[theme][3]);
            graphics.fillRect(0, groundY + bandHeight, screenWidth, screenHeight - (groundY + bandHeight));
        }
        int skyY = groundY - images[34 + theme].getHeight() - bandHeight;
        Menu.fillGradient(graphics, 0, skyY, screenWidth, bandHeight + 2, palette[theme][0], palette[theme][1], 12);
        if (skyY > 0) {
            graphics.setColor(palette[theme][0]);
            graphics.fillRect(0, 0, screenWidth, skyY);
        }
        for (int x = -images[34 + theme].getWidth() / 2 - 3 * scrollX / 4; x < screenWidth; x += images[34 + theme].getWidth()) {
            graphics.drawImage(images[34 + theme], x, groundY, 36);
        }
        if (theme == 0) {
            graphics.drawImage(images[37 + theme], 2 * screenWidth / 3 - 2 * scrollX / 4,
                    groundY - images[34 + theme].getHeight() + images[37 + theme].getHeight() / 5, 33);
            return;
        }
        if (theme == 1) {
            graphics.drawImage(images[37 + theme], screenWidth / 2 - 2 * scrollX / 4,
                    groundY - images[34 + theme].getHeight() + images[37 + theme].getHeight() / 2, 33);
            return;
        }
        if (theme == 2) {
            graphics.drawImage(images[37 + theme], screenWidth / 2 - 2 * scrollX / 4,
                    groundY - images[34 + theme].getHeight() + images[37 + theme].getHeight() / 5, 33);
        }
    }

    /**
     * Draws the rally with a temporary camera shift and draws the ball once, in the layer its
     * depth falls in. The layers run from below the table (when the ball has dropped off it)
     * through the opponent, the net and the player, to in front of everything. The camera is
     * restored at the end so the shift does not accumulate across frames.
     */
    public final void drawMatch(Graphics graphics) {
        int savedX = this.cameraX;
        int savedY = this.cameraY;
        int shiftY;
        if (ball.reverse) {
            // The view shifts up to 13 px with the ball's depth within the half it heads for, and
            // up to 12 px sideways with its lane. Example: ball.pos 0 on an incoming ball gives
            // -275000 * 54 / 1100000 = -13.
            shiftY = ((Math.max(0, Math.min(550000, ball.pos)) - 275000) * 54) / 1100000;
        } else {
            shiftY = ((Math.min(1100000, Math.max(550000, ball.pos)) - 825000) * 54) / 1100000;
        }
        int shiftX = ((ball.value - 300000) * 96) / 2400000;
        if (!fullHorizon) {
            shiftY = 0;
            shiftX = 0;
        }
        if (state == 1) {
            // During the serve intro the view pans with the countdown: 1500 gives -36, 0 gives 0,
            // and -750 or below gives 18.
            shiftY = -((Math.max(stats[26], -750) * 36) / 1500);
        }
        drawScenery(graphics, this.cameraY, shiftX, shiftY);
        this.cameraX -= shiftX;
        this.cameraY -= shiftY;
        boolean z = false;
        if (!ball.isInRange() && ball.budget < 0) {
            drawBall(graphics);
            z = true;
        }
        drawTable(graphics, this.cameraX, (this.cameraY - 27) + 1);
        if (!z && (ball.pos < opponent.limit - 250 * Math.abs(ball.speed) || (ball.pos < opponent.limit && (!opponent.recovering || ball.paused)))) {
            drawBall(graphics);
            z = true;
        }
        drawOpponent(graphics);
        // A ball at depth 550000 or less is on the opponent's half and is drawn before the net.
        if (ball.pos <= 550000 && !z) {
            drawBall(graphics);
            z = true;
        }
        drawNet(graphics, this.cameraX, this.cameraY);
        if (!z && (ball.pos < player.limit || ball.pos < player.limit + 250 * Math.abs(ball.speed) && (player.recovering || player.active || player.momentum != 0))) {
            drawBall(graphics);
            z = true;
        }
        drawPlayer(graphics);
        if (!z) {
            drawBall(graphics);
        }
        drawHud(graphics);
        this.cameraX = savedX;
        this.cameraY = savedY;
    }

    /**
     * Draws the table from images[8] with images[9 + theme] below it, where the theme follows the
     * career stage only when images[10] exists. The primitive version widens from 64 px at the far
     * edge to 96 px at the near edge over 54 px, the same scale laneToX and depthToY use.
     */
    public final void drawTable(Graphics graphics, int x, int y) {
        if (images[8] != null) {
            graphics.drawImage(images[8], x, y, 17);
            int theme = 0;
            if (images[10] != null && careerMode == 1) {
                theme = stageIndex % 3;
            }
            graphics.drawImage(images[9 + theme], x, y + images[8].getHeight(), 17);
            return;
        }
        // Fallback table drawn with primitives when the image is missing
        graphics.setColor(102657);
        graphics.fillRect(x - 32 - 1, y, 66, 54);
        for (int i = 0; i < 19; i++) {
            graphics.drawLine(x - 32 - 1, y, x - 32 - 1 - i, y + 54);
            graphics.drawLine(x + 32 + 1, y, x + 32 + 1 + i, y + 54);
        }
        graphics.setColor(16777215);
        graphics.fillRect(x - 32, y + 1, 64, 1);
        graphics.fillRect(x - 48 + 2, y + 54 - 5, 92, 2);
        graphics.fillRect(x, y + 1, 2, 49);
        graphics.drawLine(x - 32 + 1, y + 1, cameraX - 48 + 3, y + 54 - 4);
        graphics.drawLine(x - 32, y + 1, x - 48 + 2, y + 54 - 4);
        graphics.drawLine(x + 32 - 1, y + 1, x + 48 - 3, y + 54 - 4);
        graphics.drawLine(x + 32, y + 1, x + 48 - 2, y + 54 - 4);
        graphics.setColor(6832923);
        graphics.fillRect(x - 48 - 2, y + 54, 100, 2);
        graphics.fillRect(x - 38, y + 54, 4, 18);
        graphics.fillRect(x + 38 - 4, y + 54, 4, 18);
    }

    /**
     * Draws str with images 23-33 for the characters 0-9 and '-', each width + 1 apart; other
     * characters leave a gap. anchor 0 puts x at the left edge, 1 centres, and 2 right-aligns.
     * Example: "11-5" with 7-px digits right-aligned at 174 starts at 174 - 4 * 8 = 142.
     */
    public static void drawDigits(Graphics graphics, String str, int x, int y, int anchor) {
        String str2 = "0123456789-";
        int length = str2.length();
        int width = images[23].getWidth();
        int height = y + (images[23].getHeight() / 2);
        if (anchor == 2) {
            x -= str.length() * (width + 1);
        } else if (anchor == 1) {
            x -= (str.length() * (width + 1)) / 2;
        }
        int i4 = x + (width / 2);
        for (int i5 = 0; i5 < str.length(); i5++) {
            // The index starts past the table, so an unmatched character draws nothing.
            int i6 = length + 1;
            for (int i7 = 0; i7 < length; i7++) {
                if (str.charAt(i5) == str2.charAt(i7)) {
                    i6 = i7;
                }
            }
            if (i6 < length) {
                graphics.drawImage(images[23 + i6], i4, height, 3);
            }
            i4 += width + 1;
        }
    }

    /**
     * Draws the power gauge, the score top left and the match rating total top right. During the
     * post-point delays it adds a panel with the point's rating and five stars, plus the winner's
     * caption on a game-winning point. images[16] marks a running bonus countdown.
     */
    public final void drawHud(Graphics graphics) {
        drawPowerGauge(graphics, this.cameraX + laneToX(player.output, player.limit), (this.cameraY + depthToY(player.limit)) - laneToY(player.baseTarget, player.limit));
        graphics.setColor(328965);
        graphics.setFont(smallFont);
        drawDigits(graphics, new StringBuffer().append(stats[15]).append("-").append(stats[16]).toString(), 2, 2, 0);
        drawDigits(graphics, new StringBuffer().append("").append(stats[20]).toString(), screenWidth - 2, 2, 2);
        // The panel appears once the first 1000 ms of a delay have passed: stats[17] below 2000 of
        // its 3000, or stats[18] below 5000 of its 6000.
        if ((stats[17] > 0 && stats[17] < 2000) || (stats[18] > 0 && stats[18] < 5000)) {
            graphics.setFont(smallFont);
            int height = smallFont.getHeight();
            int height2 = images[23].getHeight();
            int panelHeight = height + height2 + 6 + images[4].getHeight();
            int top = (2 * screenHeight) / 3 - panelHeight / 2;
            int width = 5 * (images[4].getWidth() + 1);
            int left = (screenWidth / 2) - (width / 2);
            graphics.setColor(15601680);
            if (stats[15] > 10 && stats[15] - stats[16] > 1) {
                Menu.drawText(graphics, MediaCanvas.readString(33), screenWidth / 2, top + 1, 17, 16768369, 328965);
            }
            if (stats[16] > 10 && stats[16] - stats[15] > 1) {
                Menu.drawText(graphics, MediaCanvas.readString(34), screenWidth / 2, top + 1, 17, 15601680, 328965);
            }
            drawDigits(graphics, new StringBuffer().append("").append(stats[7]).toString(), screenWidth / 2, top + 3 + height, 1);
            for (int i3 = 0; i3 < 5; i3++) {
                // Star i uses images[4] from a rating of 200 + 180i, that is 200, 380, 560, 740
                // and 920, and images[5] below that.
                if (stats[7] < 200 + (i3 * 180)) {
                    graphics.drawImage(images[5], left + (i3 * (images[5].getWidth() + 2)), top + 5 + height + height2, 20);
                } else {
                    graphics.drawImage(images[4], left + (i3 * (images[4].getWidth() + 2)), top + 5 + height + height2, 20);
                }
            }
        }
        if (images[16] != null && (stats[1] > 0 || stats[2] > 0 || stats[3] > 0)) {
            graphics.drawImage(images[16], screenWidth / 2, 2, 17);
        }
    }

    // Maps table depth to a screen offset, steeper towards the viewer
    public static int depthToY(int depth) {
        // Five bands of 220000, with slopes 13, 17, 20, 23 and 27 over 54 px, each starting where
        // the last ended (0, 7, 16, 27, 39). The full 1100000 depth therefore spans about 0-53 px
        // before the -27 centring. Example: 550000 gives 16 + 110000 * 20 * 54 / 22000000 = 21,
        // returned as -6.
        int offset;
        if (depth < 220000) {
            offset = depth * 13 * 54 / 22000000;
        } else if (depth < 440000) {
            offset = 7 + (depth - 220000) * 17 * 54 / 22000000;
        } else if (depth < 660000) {
            offset = 16 + (depth - 440000) * 20 * 54 / 22000000;
        } else if (depth < 880000) {
            offset = 27 + (depth - 660000) * 23 * 54 / 22000000;
        } else {
            offset = 39 + (depth - 880000) * 27 * 54 / 22000000;
        }
        return offset - 27;
    }

    /**
     * Maps a lane position to an offset from the table centre. The half-width grows from 32 px at
     * depth 0 to 48 px at 1100000. Example: lane 600000 at depth 550000 gives 300000 * 80 / 2 /
     * 300000 = 40.
     */
    public static int laneToX(int x, int depth) {
        return (x - 300000) * (64 + depth * 32 / 1100000) / 2 / 300000;
    }

    /**
     * Turns a height into an upward offset of 3 to 6 px per 60000, growing toward the near end.
     * Example: height 120000 at depth 1100000 gives 6 * 2 = 12 px.
     */
    public static int laneToY(int height, int depth) {
        int scale = 3 + ((3 * depth) / 1100000);
        return (scale * height) / 60000;
    }

    /**
     * Draws the opponent's pose at depth 0. While in pose 14 with cooldown left, it is shifted by
     * (cooldown - 150) * 15 / 150 px, in a direction set by upwardFlag.
     */
    public final void drawOpponent(Graphics graphics) {
        int x = this.cameraX + laneToX(opponent.output, opponent.limit);
        if (spriteIndex == 14 && opponent.cooldown > 0) {
            if (opponent.upwardFlag) {
                x += ((opponent.cooldown - 150) * 15) / 150;
            } else {
                x -= ((opponent.cooldown - 150) * 15) / 150;
            }
        }
        opponentSprites[spriteIndex].draw(graphics, x, this.cameraY + depthToY(0));
    }

    /**
     * Draws the player's pose at its lane and depth, raised by its baseTarget height.
     */
    public final void drawPlayer(Graphics graphics) {
        playerSprites[indicatorIndex].draw(graphics, this.cameraX + laneToX(player.output, player.limit), (this.cameraY + depthToY(player.limit)) - laneToY(player.baseTarget, player.limit));
    }

    /**
     * Draws the hit effect, the bounce mark at ball.savedA and savedB, the shadow and the ball.
     * The ball grows from 4 px at depth 0 to 6 px at the near end, and grows again with height.
     * The shadow shrinks with height but not below 3 px, and is left out once the ball is below
     * the table or out of range.
     */
    public final void drawBall(Graphics graphics) {
        if (!opponentSprites[17].isFinished() && hitHeight >= 0) {
            opponentSprites[17].draw(graphics, this.cameraX + laneToX(hitX, hitDepth), (this.cameraY + depthToY(hitDepth)) - laneToY(hitHeight, hitDepth));
        }
        int size = 4 + ball.pos * 7 / 3 / 1100000;
        int lift = laneToY(ball.budget, ball.pos);
        int shadow = Math.max(3, size - ((size * ball.budget) / 160000));
        if (ball.budget < 0 || !ball.isInRange()) {
            shadow = 0;
        }
        int ballSize = size + ball.budget * size / 4 / 160000;
        if (ball.savedA != 0 && ball.budget >= 0) {
            int markSize = 4 + ball.savedB * 7 / 3 / 1100000;
            graphics.setColor(6316128);
            graphics.fillArc((this.cameraX + laneToX(ball.savedA, ball.savedB)) - (markSize / 2), (this.cameraY + depthToY(ball.savedB)) - (markSize / 2), markSize, markSize, 0, 360);
        }
        graphics.setColor(20736);
        if (ball.budget >= 0 && ball.isInRange()) {
            graphics.fillArc(this.cameraX + laneToX(ball.value, ball.pos) - shadow / 2 + lift / 2, this.cameraY + depthToY(ball.pos) - shadow / 2 + lift / 2, shadow, shadow, 0, 360);
        }
        graphics.setColor(16777215);
        graphics.fillArc((this.cameraX + laneToX(ball.value, ball.pos)) - (ballSize / 2), (this.cameraY + depthToY(ball.pos)) - (ballSize / 2) - lift, ballSize, ballSize, 0, 360);
    }

    /**
     * Draws one of three stacked net frames from images[7] by clipping to a third of its height
     * and shifting it up. stats[27] picks frame 1 at 100-199 and 400-599 ms, frame 2 at 300-399
     * and 600-799 ms, and frame 0 otherwise.
     */
    public final void drawNet(Graphics graphics, int x, int y) {
        int top = y + depthToY(550000) - images[7].getHeight() / 3;
        top++;
        int frame = 0;
        if ((stats[27] >= 100 && stats[27] < 200) || (stats[27] >= 400 && stats[27] < 600)) {
            frame = 1;
        } else if ((stats[27] >= 300 && stats[27] < 400) || (stats[27] >= 600 && stats[27] < 800)) {
            frame = 2;
        }
        graphics.setClip(0, top, screenWidth, images[7].getHeight() / 3);
        graphics.drawImage(images[7], x, top - frame * images[7].getHeight() / 3, 17);
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * images[6] holds four quarter-size frames in a 2 x 2 grid. The countdown picks one every 200
     * ms and cycles every 800 ms. Below 300 (player serving) or 700 (opponent serving) the frame
     * sticks at 1 or 3, and the server's name then shows on screens wider than 110 px. Example:
     * countdown 1250 gives 450 / 100 = 4, so frame 2, the lower left quarter.
     */
    public final void drawServeIntro(Graphics graphics) {
        int i = stats[26];
        int i2 = i % 800 / 100;
        if (flags[0] && i < 300) {
            i = 300;
            i2 = 2;
        } else if (!flags[0] && i < 700) {
            i = 700;
            i2 = 6;
        }
        int i3 = i2 / 2;
        int width = images[6].getWidth() / 2;
        int height = images[6].getHeight() / 2;
        graphics.setClip((screenWidth / 2) - (width / 2), (screenHeight / 2) - (height / 2), width, height);
        graphics.drawImage(images[6], (screenWidth / 2) - (width / 2) - i3 % 2 * width, (screenHeight / 2) - (height / 2) - i3 / 2 * height, 20);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        if (i > stats[26] && screenWidth > 110) {
            graphics.setFont(smallFont);
            if (flags[0]) {
                Menu.drawText(graphics, MediaCanvas.formatString(MediaCanvas.readString(35), new String[]{GameData.playerNames[0]}), screenWidth / 2, screenHeight / 3, 17, 16768369, 328965);
                return;
            }
            Menu.drawText(graphics, MediaCanvas.formatString(MediaCanvas.readString(35), new String[]{GameData.playerNames[opponentIndex]}), screenWidth / 2, screenHeight / 3, 17, 15601680, 328965);
        }
    }

    /**
     * Draws the swing gauge beside the player sprite, on the left when player.locked, and the aim
     * marker at aimX on the far end. The bar height is 25 * (level - 500) / 700, so level 850
     * gives 12 of 25. While ball.mode is non-zero the marker follows ball.target. The marker uses
     * images[1] only while ball.mode is 0 and holdCount is not positive.
     */
    public final void drawPowerGauge(Graphics graphics, int x, int y) {
        if (player.active || ((ball.speed < 0 && ball.pos > 366666 && !ball.paused) || player.recovering)) {
            int length = x + (playerSprites[indicatorIndex].getLength() / 2);
            if (player.locked) {
                length = (x - (playerSprites[indicatorIndex].getLength() / 2)) - 5;
            }
            graphics.setColor(15601680);
            int i3 = (25 * (player.level - 500)) / 700;
            graphics.fillRect(length, (y + 25) - i3, 5, i3 + 1);
            graphics.setColor(16777215);
            graphics.drawRect(length - 2, y - 2, 8, 28);
            graphics.setColor(328965);
            graphics.drawRect(length - 1, y - 1, 6, 26);
            if (ball.mode != 0) {
                aimX = ball.target;
            }
            int targetX = this.cameraX + laneToX(aimX, 0);
            int targetY = this.cameraY + depthToY(0);
            if (ball.mode == 0 && ball.holdCount <= 0) {
                graphics.drawImage(images[1], targetX, targetY + (images[1].getHeight() / 2), 3);
            } else {
                graphics.drawImage(images[2], targetX, targetY + (images[1].getHeight() / 2), 3);
            }
        }
    }

    /**
     * Reads strings 117 and 118, each paired with string 80, in the current language.
     */
    public final String[][] getStringTable() {
        return new String[][]{new String[]{MediaCanvas.readString(117), MediaCanvas.readString(80)}, new String[]{MediaCanvas.readString(118), MediaCanvas.readString(80)}};
    }

    /**
     * Raises the loading overlay and sets the done count to percent of the current load size, then
     * calls MediaCanvas.repaintNow. Example: with loadPhase[2] at 100, startLoading(40) sets 40;
     * in the 26-step load, 50 gives 13.
     */
    public static void startLoading(int percent) {
        flags[4] = true;
        loadPhase[1] = (loadPhase[2] * percent) / 100;
        MediaCanvas.repaintNow();
    }
}
