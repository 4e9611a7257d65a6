/*
 * Drives the game as a player would: each test runs DCTable in the emulator through Phone, presses
 * keys, and checks the game's private state and record stores by reflection. The helpers chain
 * together. quickMatch uses toServe to get from the menus to the first serve, and finish ends a
 * match through the game's own scoring. request opens a main menu row and returns what the game
 * handed to the phone. Most tests begin with Phone.toMainMenu, which starts with empty record
 * stores, so no test depends on another's saved data.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

// The game as a player finds it: each test drives the running MIDlet with the keys a player presses.
public class GameTest
{
    private static void down(int rows) throws Exception
    {
        for (int i = 0; i < rows; ++i)
        {
            Phone.press(Phone.DOWN);
        }
    }
    
    /**
     * Reads the running game's currentMenu afresh on each call.
     */
    private static int menu() throws Exception
    {
        return Phone.num("DCTable", "currentMenu");
    }
    
    private static Object record(String name) throws Exception
    {
        // Runs on the game thread. The tests below expect null when the store holds no record.
        return Phone.call("MediaCanvas", "readRecord", name);
    }
    
    // From the main menu: Play > Quick match > Play, until the player waits to serve.
    private static void quickMatch() throws Exception
    {
        Phone.press(Phone.FIRE, Phone.DOWN, Phone.FIRE, Phone.FIRE);
        toServe();
    }
    
    private static void toServe() throws Exception
    {
        // FIRE is pressed as long as state 10 lasts, however many presses that takes.
        Phone.await("DCTable", "state", 10);
        
        while (Phone.num("DCTable", "state") == 10)
        {
            Phone.press(Phone.FIRE);
        }
        
        // during the start lights: the player serves first
        Phone.await("DCTable", "state", 1);
        ((boolean[])Phone.get("DCTable", "flags"))[0] = true;
        // State 2 is the player waiting to serve; the callers press FIRE or keys from there.
        Phone.await("DCTable", "state", 2);
    }
    
    // Ends the match through the game's own scoring, won 11-0 or lost 0-11.
    private static void finish(boolean won) throws Exception
    {
        // stats[15] holds the player's points and stats[16] the opponent's (see RulesTest.score).
        // Setting one of them to 11 and pressing FIRE lets the game's scoring end the match and
        // show the results, menu 17.
        Phone.set("DCTable", "stats", won ? 15 : 16, 11);
        Phone.press(Phone.FIRE);
        Phone.await("DCTable", "currentMenu", 17);
    }
    
    @Test
    public void startShowsLanguagesSoundQuestionSplashAndMainMenu() throws Exception
    {
        Phone.start();
        Phone.await("DCTable", "state", 16);
        // State 16 is the language picker, and getEntries gives its two languages.
        assertEquals(2, ((String[][])Phone.call("MediaCanvas", "getEntries")).length);
        Phone.press(Phone.FIRE);
        Phone.await("DCTable", "state", 13);
        // SOFT_LEFT answers the sound question with yes, as the last assert shows; toMainMenu
        // answers no with SOFT_RIGHT.
        Phone.press(Phone.SOFT_LEFT);
        // Any of 14, 0, 15 or 5 ends the wait, so it passes whether the screens in between are
        // caught or already over.
        Phone.await("DCTable", "state", 14, 0, 15, 5);
        Phone.await("DCTable", "state", 5);
        assertEquals(0, menu());
        assertTrue(((Boolean)Phone.call("MediaCanvas", "getSoundEnabled")).booleanValue());
    }
    
    @Test
    public void languageSwitchesTextsAndIsUsedAtTheNextStart() throws Exception
    {
        Phone.start();
        Phone.await("DCTable", "state", 16);
        // DOWN then FIRE picks the second language, whose texts are read back below.
        Phone.press(Phone.DOWN, Phone.FIRE);
        Phone.await("DCTable", "state", 13);
        assertEquals("Ton einschalten?", Phone.call("MediaCanvas", "readString", 119));
        // With a language saved, the restart skips the picker and stops at the sound question.
        Phone.restart();
        Phone.await("DCTable", "state", 13);
        assertEquals("Tischtennis", Phone.call("MediaCanvas", "readString", 2));
        Phone.press(Phone.SOFT_RIGHT);
        Phone.await("DCTable", "state", 5);
        // Options > Language > English
        down(2);
        Phone.press(Phone.FIRE, Phone.DOWN, Phone.FIRE);
        // The language option opens the same picker as the first start; UP then FIRE takes the
        // first entry.
        Phone.await("DCTable", "state", 16);
        Phone.press(Phone.UP, Phone.FIRE);
        Phone.await("DCTable", "state", 5);
        assertEquals("Language", Phone.call("MediaCanvas", "readString", 141));
        assertEquals("You", ((String[])Phone.get("GameData", "playerNames"))[0]);
        // The first byte of the settings record keeps the language index, 0 for the first
        // language.
        assertEquals(0, ((byte[])record("DCTSet"))[0]);
    }
    
    @Test
    public void soundOptionFlips() throws Exception
    {
        Phone.toMainMenu();
        down(2);
        Phone.press(Phone.FIRE);
        // Menu 3 holds the options. Because toMainMenu answered no, the first FIRE here turns
        // sound on and the second turns it off again.
        assertEquals(3, menu());
        Phone.press(Phone.FIRE);
        // The pauses give the game thread time to act on the key before the flag is read.
        Thread.sleep(200);
        assertTrue(((Boolean)Phone.call("MediaCanvas", "getSoundEnabled")).booleanValue());
        Phone.press(Phone.FIRE);
        Thread.sleep(200);
        assertFalse(((Boolean)Phone.call("MediaCanvas", "getSoundEnabled")).booleanValue());
    }
    
    @Test
    public void quickMatchPlaysPointsToElevenAndShowsResults() throws Exception
    {
        Phone.toMainMenu();
        Phone.press(Phone.FIRE, Phone.DOWN, Phone.FIRE, Phone.DOWN, Phone.FIRE);
        // Menu 9 picks the opponent; on a fresh start only the first one is open.
        assertEquals(9, menu());
        // the second opponent is locked and refused
        Phone.press(Phone.RIGHT, Phone.FIRE);
        assertEquals(9, menu());
        Phone.press(Phone.LEFT, Phone.FIRE);
        assertEquals(8, menu());
        Phone.press(Phone.FIRE);
        toServe();
        // statusText[0] is text 55, the same id that GameData.initNames gives opponentLines[0],
        // the first opponent's line.
        assertEquals(Phone.call("MediaCanvas", "readString", 55), ((String[])Phone.get("DCTable", "statusText"))[0]);
        // This is the sum of both scores before the serve; the loop waits up to 30 s for it to
        // grow by one.
        int points = Phone.num("DCTable", "stats", 15) + Phone.num("DCTable", "stats", 16);
        Phone.press(Phone.FIRE);
        long end = System.currentTimeMillis() + 30000;
        
        while (Phone.num("DCTable", "stats", 15) + Phone.num("DCTable", "stats", 16) == points && System.currentTimeMillis() < end)
        {
            Thread.sleep(20);
        }
        
        assertEquals(points + 1, Phone.num("DCTable", "stats", 15) + Phone.num("DCTable", "stats", 16));
        // At 0-10 the opponent's next point ends the match. FIRE is pressed whenever the game
        // waits for the player's serve, so play goes on until the results menu 17.
        Phone.set("DCTable", "stats", 15, 0);
        Phone.set("DCTable", "stats", 16, 10);
        
        while (menu() != 17 && System.currentTimeMillis() < end + 30000)
        {
            if (Phone.num("DCTable", "state") == 2)
            {
                Phone.press(Phone.FIRE);
            }
            
            Thread.sleep(100);
        }
        
        assertEquals(17, menu());
        assertEquals(11, Phone.num("DCTable", "stats", 16));
        // SOFT_LEFT leaves the results and returns to menu 8.
        Phone.press(Phone.SOFT_LEFT);
        assertEquals(8, menu());
    }
    
    @Test
    public void careerStageUnlocksAndContinues() throws Exception
    {
        Phone.toMainMenu();
        // Menu 5 picks the career stage, and RIGHT then FIRE on a locked stage is refused.
        Phone.press(Phone.FIRE, Phone.FIRE);
        assertEquals(5, menu());
        Phone.press(Phone.RIGHT, Phone.FIRE);
        assertEquals(5, menu());
        Phone.press(Phone.LEFT, Phone.FIRE, Phone.FIRE);
        // Menu 16 comes before each match of a stage: SOFT_LEFT starts the match, and the results
        // lead back to it.
        assertEquals(16, menu());
        
        // The first stage has three matches, the last value in GameData.stageOpponents[0].
        for (int match = 0; match < 3; ++match)
        {
            Phone.press(Phone.SOFT_LEFT);
            toServe();
            finish(true);
            Phone.press(Phone.SOFT_LEFT);
            
            if (match == 0)
            {
                assertEquals(16, menu());
                assertEquals(2, Phone.num("DCTable", "unlockedLevels", 1));
                // The restart checks that the won match was saved: stageProgress stays 1 and the
                // stage reopens at menu 16.
                Phone.restart();
                Phone.press(Phone.SOFT_RIGHT);
                Phone.await("DCTable", "state", 5);
                Phone.press(Phone.FIRE, Phone.FIRE);
                assertEquals(16, menu());
                assertEquals(1, Phone.num("DCTable", "stageProgress"));
            }
        }
        
        // After the third win, menu 18 closes the stage and the next stage is open.
        assertEquals(18, menu());
        assertEquals(1, Phone.num("DCTable", "unlockedLevels", 2));
        assertEquals(1, Phone.num("DCTable", "unlockedLevels", 0));
        // the last stage ends on the final screen
        Phone.set("DCTable", "unlockedLevels", 2, 5);
        // Five presses of RIGHT move from stage 0 to stage 5, the last. Its row in stageOpponents
        // counts six matches, hence the loop of six.
        Phone.press(Phone.SOFT_LEFT, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.FIRE, Phone.FIRE);
        assertEquals(16, menu());
        Phone.set("DCTable", "unlockedLevels", 1, 6);
        
        for (int match = 0; match < 6; ++match)
        {
            Phone.press(Phone.SOFT_LEFT);
            toServe();
            finish(true);
            Phone.press(Phone.SOFT_LEFT);
        }
        
        Phone.press(Phone.SOFT_LEFT);
        assertEquals(21, menu());
    }
    
    @Test
    public void pauseFromTheSoftKeyAndFromAnInterrupt() throws Exception
    {
        Phone.toMainMenu();
        quickMatch();
        Phone.press(Phone.SOFT_RIGHT);
        // SOFT_RIGHT during play pauses the game (state 7), and FIRE resumes at the serve, state
        // 2.
        assertEquals(7, Phone.num("DCTable", "state"));
        Phone.press(Phone.FIRE);
        assertEquals(2, Phone.num("DCTable", "state"));
        Object canvas = Phone.get("MediaCanvas", "instance");
        // The phone calls hideNotify and then showNotify around an interruption; the game comes
        // back paused.
        canvas.getClass().getMethod("hideNotify").invoke(canvas);
        canvas.getClass().getMethod("showNotify").invoke(canvas);
        Phone.await("DCTable", "state", 7);
        // The fourth row of the pause menu leads back to the main menu.
        down(3);
        Phone.press(Phone.FIRE);
        Phone.await("DCTable", "state", 5);
        assertEquals(0, menu());
    }
    
    @Test
    public void statisticsShowAndReset() throws Exception
    {
        Phone.toMainMenu();
        quickMatch();
        finish(true);
        // From the results, this key path reaches menu 2, whose first row opens the statistics,
        // menu 13.
        Phone.press(Phone.SOFT_LEFT, Phone.SOFT_RIGHT, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        assertEquals(2, menu());
        Phone.press(Phone.FIRE);
        assertEquals(13, menu());
        // One won match counts 1 in teamTotals[0].
        assertEquals(1, Phone.num("DCTable", "teamTotals", 0));
        Phone.press(Phone.SOFT_RIGHT);
        // The fourth row asks to reset (menu 20) and SOFT_LEFT confirms it, which clears the
        // totals and the stored record.
        down(3);
        Phone.press(Phone.FIRE);
        assertEquals(20, menu());
        Phone.press(Phone.SOFT_LEFT);
        assertEquals(2, menu());
        assertEquals(0, Phone.num("DCTable", "teamTotals", 0));
        assertEquals(0, ((byte[])record("DCTStat"))[3]);
    }
    
    @Test
    public void highScoresAreKeptAcrossARestart() throws Exception
    {
        Phone.toMainMenu();
        quickMatch();
        finish(true);
        // stats[23] holds the match's score; it must be above 0 to show that something was
        // recorded.
        int total = Phone.num("DCTable", "stats", 23);
        assertTrue(total > 0);
        Phone.restart();
        Phone.press(Phone.SOFT_RIGHT);
        Phone.await("DCTable", "state", 5);
        // The second main menu row opens the high scores (state 8), shown for table 0, single
        // matches.
        Phone.press(Phone.DOWN, Phone.FIRE);
        assertEquals(8, Phone.num("DCTable", "state"));
        // PitStop.load reads the store directly, so its best entry must equal the score from
        // before the restart.
        assertEquals(total, ((int[])Phone.call("PitStop", "load", 0))[0]);
        Phone.press(Phone.RIGHT, Phone.FIRE);
        Phone.await("DCTable", "state", 5);
    }
    
    @Test
    public void helpPagesScroll() throws Exception
    {
        Phone.toMainMenu();
        down(5);
        Phone.press(Phone.FIRE);
        assertEquals(4, menu());
        Phone.press(Phone.FIRE);
        assertEquals(10, menu());
        Phone.press(Phone.DOWN, Phone.FIRE);
        assertEquals(4, menu());
    }
    
    // Opens the main menu's row and presses OK: what the game handed to the phone.
    private static String request(int row, int state) throws Exception
    {
        Phone.toMainMenu();
        // Rows count from 1, so row n takes n - 1 presses of DOWN.
        down(row - 1);
        Phone.press(Phone.FIRE);
        assertEquals(state, Phone.num("DCTable", "state"));
        // The list is cleared so that only what the OK press produces is kept.
        Phone.requests.clear();
        Phone.press(Phone.FIRE);
        Phone.await("DCTable", "state", 5);
        // This gives the emulator time to pass the request text to Phone's message listener.
        Thread.sleep(300);
        // List.toString wraps the entries in brackets, which is why the expected texts end in ].
        return Phone.requests.toString();
    }
    
    @Test
    public void moreGamesHandsTheLinkToThePhone() throws Exception
    {
        // Row 5 opens state 12, and its OK hands a link with the game's parameters to the phone.
        assertTrue(request(5, 12).endsWith("http://localhost/games?src=dctable&aid=APP_ID&clk=0&car=demo&lng=en]"));
    }
    
    @Test
    public void tellAFriendHandsAnSmsLinkToThePhone() throws Exception
    {
        // Row 4 opens the tell-a-friend screen, state 9; the text is the sms: request that
        // SmsScreen builds.
        assertTrue(request(4, 9).endsWith("sms:?body=Play Table Tennis on your phone!]"));
    }
    
    @Test
    public void exitSavesSettingsAndDestroysTheMidlet() throws Exception
    {
        Phone.toMainMenu();
        // SOFT_RIGHT on the main menu exits, and after that the emulator no longer runs DCTable.
        Phone.press(Phone.SOFT_RIGHT);
        Thread.sleep(500);
        assertFalse(MIDletBridge.getCurrentMIDlet().getClass().getName().equals("DCTable"));
        Phone.restart();
        // The restart stops at the sound question, not the language picker, so the language was
        // saved on exit.
        Phone.await("DCTable", "state", 13);
    }
    
    @Test
    public void unlockCodeOpensEverythingAndSavesNothing() throws Exception
    {
        Phone.toMainMenu();
        quickMatch();
        
        // typed at once: the code must come within two seconds of game time, which runs fast on this phone
        for (char key : "7863223224".toCharArray())
        {
            // The keys go straight to the display, without Phone.press's 120 ms waits, so the
            // whole sequence arrives within the time the game allows.
            MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
            MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
        }
        
        Thread.sleep(300);
        assertTrue(((Boolean)Phone.get("DCTable", "cheatUnlocked")).booleanValue());
        // The sequence opens every level (7 in unlockedLevels[1]); key '9' then adds a point for
        // the player.
        assertEquals(7, Phone.num("DCTable", "unlockedLevels", 1));
        int won = Phone.num("DCTable", "stats", 15);
        Phone.press('9');
        assertEquals(won + 1, Phone.num("DCTable", "stats", 15));
        finish(true);
        // After the sequence nothing is stored: there is no statistics record and no high score
        // for table 0.
        assertNull(record("DCTStat"));
        assertNull(record("DCTHigh0"));
    }
    
    @Test
    public void averageFrameTimeCapsALongFrame() throws Exception
    {
        Phone.toMainMenu();
        final Object[] average = new Object[1];
        // Runs on the game thread, so no frame moves lastTime between resetting the timer and
        // reading the average.
        Phone.onGameThread(new Runnable()
        {
            public void run()
            {
                try
                {
                    Object midlet = MIDletBridge.getCurrentMIDlet();
                    java.lang.reflect.Field last = Phone.type("GameMidlet").getDeclaredField("lastTime");
                    last.setAccessible(true);
                    Phone.type("GameMidlet").getMethod("resetTimer").invoke(midlet);
                    // Setting lastTime ten seconds back makes the next frame 10 s long.
                    last.setLong(midlet, System.currentTimeMillis() - 10000);
                    // The expected value, (7 × 40 + 500) / 8, is 780 / 8, which is 97 in integer
                    // division. If a call fails, average[0] holds the exception and the assert
                    // fails on it.
                    average[0] = Phone.type("GameMidlet").getMethod("averageFrameTime").invoke(midlet);
                }
                catch (Exception e)
                {
                    average[0] = e;
                }
            }
        });
        // seven frames of 40 ms and one of 10 s counted as 500 ms
        assertEquals((7 * 40 + 500) / 8, average[0]);
    }
}
