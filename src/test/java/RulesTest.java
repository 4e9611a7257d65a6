/*
 * Tests the game's rules on its own classes, loaded by the test's class loader with no running
 * MIDlet. The rules covered are scoring, ball bounces, net and out-of-table points, the opponent's
 * and the player's swings, menu focus and soft keys, text wrapping, high scores, packed texts and
 * sprite decoding. phone runs once before all tests and sets up the emulator device and
 * MediaCanvas, which the fonts, texts and images below need. Each rule test starts from score,
 * which gives DCTable fresh stats and a fresh ball.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

// The rules a match rests on, on the game's own classes, with MicroEmulator's device behind them.
public class RulesTest
{
    @BeforeClass
    public static void phone() throws Exception
    {
        // MediaCanvas runs with no MIDlet set; init runs once here, before any test reads texts or
        // files through it.
        Phone.device();
        MediaCanvas.setMidlet(null);
        MediaCanvas.init();
        Field totals = DCTable.class.getDeclaredField("teamTotals");
        totals.setAccessible(true);
        // teamTotals gets seven entries, as many as GameData.playerNames has names.
        totals.set(null, new int[7]);
        DCTable.registerCommands();
    }
    
    private static void score(int player, int opponent)
    {
        // Twenty-eight fresh stats with stats[8] and stats[9] set to 1. stats[15] is the player's
        // score and stats[16] the opponent's.
        DCTable.stats = new int[28];
        DCTable.stats[8] = 1;
        DCTable.stats[9] = 1;
        DCTable.stats[15] = player;
        DCTable.stats[16] = opponent;
        DCTable.ball = new RateController();
    }
    
    @Test
    public void matchIsWonAtElevenByTwoClearWithDeuceAfterTen()
    {
        // At 10-3 the player's point wins 11-3 and sets stats[18] to 6000. At 10-10 it makes
        // 11-10, only one clear, so stats[18] stays 0 and stats[17] gets 3000.
        score(10, 3);
        DCTable.scorePoint(true);
        assertEquals(11, DCTable.stats[15]);
        assertEquals(6000, DCTable.stats[18]);
        score(10, 10);
        DCTable.scorePoint(true);
        assertEquals(0, DCTable.stats[18]);
        assertEquals(3000, DCTable.stats[17]);
        // the point is over: a second call changes nothing until the next serve
        DCTable.scorePoint(true);
        assertEquals(11, DCTable.stats[15]);
        for (int point = 0; point < 2; ++point)
        {
            // Clearing ball.paused lets the next point count, as a new serve would.
            DCTable.ball.paused = false;
            DCTable.scorePoint(false);
        }
        
        // 11-12 is one clear, 11-13 ends it
        assertEquals(0, DCTable.stats[18]);
        DCTable.ball.paused = false;
        DCTable.scorePoint(false);
        assertEquals(6000, DCTable.stats[18]);
    }
    
    @Test
    public void ballBouncesOnTheTableThenLosesThePointOffIt()
    {
        score(0, 0);
        RateController ball = DCTable.ball;
        // A ball that is reversed and rising, with its budget spent, is corrected at (300000,
        // 900000). It bounces: it keeps that position in savedA and savedB, stops rising, and
        // nobody scores.
        ball.setPosition(300000, 900000);
        ball.reverse = true;
        ball.rising = true;
        ball.budget = -5;
        ball.correct();
        assertEquals(300000, ball.savedA);
        assertEquals(900000, ball.savedB);
        assertFalse(ball.rising);
        assertEquals(0, DCTable.stats[15] + DCTable.stats[16]);
        // the opponent's ball bounced on the player's side and was not returned: the opponent wins
        ball.setPosition(700000, 900000);
        ball.budget = -5;
        ball.correct();
        assertEquals(1, DCTable.stats[16]);
        assertTrue(ball.paused);
        // the opponent's ball lands off the table before any bounce: the player wins
        score(0, 0);
        ball = DCTable.ball;
        ball.setPosition(700000, 300000);
        ball.reverse = true;
        ball.rising = true;
        ball.budget = -5;
        ball.correct();
        assertEquals(1, DCTable.stats[15]);
    }
    
    @Test
    public void lowBallIntoTheNetBouncesBackAndLosesThePoint()
    {
        score(0, 0);
        RateController ball = DCTable.ball;
        // At speed 800 for 20 ms, the ball starts at 540000 and correct puts it at 549999, with
        // the speed turned to -200, a quarter of 800 the other way.
        ball.setPosition(300000, 540000);
        ball.speed = 800;
        ball.budget = 70000;
        ball.limit = 70000;
        ball.span = 1000;
        ball.settled = true;
        ball.advance(20);
        ball.correct();
        assertEquals(549999, ball.pos);
        assertEquals(-200, ball.speed);
        // the opponent's shot went into the net
        assertEquals(1, DCTable.stats[15]);
    }
    
    @Test
    public void ballFlyingPastTheEndWinsThePointForTheOtherSide()
    {
        score(0, 0);
        RateController ball = DCTable.ball;
        // Past 1500000 and falling, the ball gives the opponent the point and slows from 900 to
        // 720, four fifths of its speed.
        ball.setPosition(300000, 1500000);
        ball.speed = 900;
        ball.rising = false;
        ball.budget = 50000;
        ball.correct();
        assertEquals(1, DCTable.stats[16]);
        assertEquals(720, ball.speed);
    }
    
    @Test
    public void opponentSwingsAtAReachableBallAndReleasesAtItsThreshold()
    {
        score(0, 0);
        RateController ball = DCTable.ball;
        // The ball comes toward the opponent (reverse is false); loadTable(6) sets the opponent up
        // before it updates.
        ball.target = 240000;
        ball.steps = 0;
        ball.pos = 0;
        ball.reverse = false;
        TempoController opponent = new TempoController(false);
        opponent.loadTable(6);
        boolean swung = false;
        
        // The loop allows up to 50 updates of 10 ms, half a second, for the swing to start.
        for (int i = 0; i < 50 && !swung; ++i)
        {
            opponent.update(10);
            swung = opponent.active;
        }
        
        assertTrue(swung);
        assertTrue(opponent.threshold >= 500 && opponent.threshold <= 1200);
        
        // The swing releases on its own; after that the opponent recovers, with momentum equal to
        // the threshold it chose.
        while (opponent.active)
        {
            opponent.update(40);
        }
        
        assertTrue(opponent.recovering);
        assertEquals(opponent.threshold, opponent.momentum);
        // a ball going the other way is no reason to swing
        TempoController idle = new TempoController(false);
        ball.reverse = true;
        idle.update(10);
        assertFalse(idle.active);
    }
    
    @Test
    public void playerReleaseHitsAtLeastHalfPower()
    {
        TempoController player = new TempoController(true);
        // A level of 300 is raised to 500 on release, half power, and the shot counts as fast.
        player.trigger();
        assertTrue(player.active);
        player.level = 300;
        player.release();
        assertTrue(player.recovering);
        assertEquals(500, player.momentum);
        assertTrue(player.fast);
        // a second press while recovering is refused
        player.trigger();
        assertFalse(player.active);
    }
    
    /**
     * Rows 1 and 3 hold text. Row 2 is a choice with value 10, and row 4 is a label with an option
     * that cycles between two values; only rows 2 and 4 take focus.
     */
    private static Menu list()
    {
        Menu menu = new Menu();
        menu.setRect(0, 5, 176, 220, 0, 7);
        menu.addItem(0, 0, "Title", null, 82);
        menu.addItem(1, 2, "Text", null, 82);
        menu.addItem(2, 1, "First", null, 10);
        menu.addItem(3, 2, "More text", null, 82);
        menu.addItem(4, 5, "Sound", null, 81);
        menu.addItem(4, 0, new String[]{"On", "Off"}, null, 0, 2);
        return menu;
    }
    
    @Test
    public void menuFocusSkipsRowsThatAreNotChoicesAndOptionRowsCycle() throws Exception
    {
        Menu menu = list();
        // Focus starts on the first choice, row 2. Key 56 moves past text row 3 to row 4 and stays
        // there at the end. Key 53 on the option row returns {1, 81} once and moves its value from
        // 0 to 1 and back to 0.
        assertEquals(2, menu.focus);
        assertEquals(2, menu.firstFocus(0));
        menu.handleKey(56, 0);
        assertEquals(4, menu.focus);
        menu.handleKey(56, 0);
        assertEquals(4, menu.focus);
        menu.handleKey(53, 0);
        assertArrayEquals(new int[]{1, 81}, menu.update(0));
        assertNull(menu.update(0));
        assertEquals(1, ((int[])Phone.field(menu, "selected"))[4]);
        menu.handleKey(53, 0);
        assertEquals(0, ((int[])Phone.field(menu, "selected"))[4]);
        // Key 1 moves focus back up, key 8 selects row 2 and returns {1, 10}, and key 5 with type
        // 3 returns {0, 5}.
        menu.handleKey(1, 0);
        assertEquals(2, menu.focus);
        menu.handleKey(8, 0);
        assertArrayEquals(new int[]{1, 10}, menu.update(0));
        menu.handleKey(5, 3);
        assertArrayEquals(new int[]{0, 5}, menu.update(0));
        // a release does nothing
        menu.handleKey(53, 1);
        assertNull(menu.update(0));
    }
    
    @Test
    public void menuSoftKeysDefaultByType()
    {
        // A list (type 0) gets labels 0 on the left and 5 on the right. A page (type 1) gets 1 on
        // the left, and key 53 returns {0, 1}. A dialog (type 2) has no right label until
        // setFlag(n, 0) and setFlag(n, 1) set the left and right ones.
        list().show();
        assertEquals(0, labelIndex("leftIndex"));
        assertEquals(5, labelIndex("rightIndex"));
        Menu page = new Menu();
        page.setRect(1, 2, 176, 220, 0, 4);
        page.addItem(0, 2, "Only text", null, 82);
        page.show();
        assertEquals(1, labelIndex("leftIndex"));
        page.handleKey(53, 0);
        assertArrayEquals(new int[]{0, 1}, page.update(0));
        Menu dialog = new Menu();
        dialog.setRect(2, 1, 176, 220, 3, 4);
        dialog.show();
        assertEquals(-1, labelIndex("rightIndex"));
        dialog.setFlag(2, 0);
        dialog.setFlag(7, 1);
        dialog.show();
        assertEquals(2, labelIndex("leftIndex"));
        assertEquals(7, labelIndex("rightIndex"));
    }
    
    private static int labelIndex(String name)
    {
        try
        {
            Field field = MediaCanvas.class.getDeclaredField(name);
            field.setAccessible(true);
            return field.getInt(null);
        }
        catch (Exception e)
        {
            // Reflection failures become an AssertionError, so the tests that use this need not
            // declare exceptions.
            throw new AssertionError(e);
        }
    }
    
    @Test
    public void longPagesScrollAndTextWrapsAtBreaksAndWidth()
    {
        Font font = Font.getFont(0, 0, 8);
        // The doubled backslash in the literal makes a two-character backslash-n, which is the
        // break wrapText splits on. A width one pixel over "one two" keeps those two words
        // together and pushes "three" to the next line.
        String[] lines = Menu.wrapText("one two three\\nfour", font, font.stringWidth("one two") + 1);
        assertArrayEquals(new String[]{"one two", "three", "four"}, lines);
        // A break at the end gives an empty last line.
        assertArrayEquals(new String[]{"a", ""}, Menu.wrapText("a\\n", font, 100));
        Menu page = new Menu();
        page.setRect(1, 2, 176, 80, 0, 4);
        // Nine lines on an 80-pixel page scroll. Two downs (a press of type 0, then type 2) give
        // offset 2, and three ups stop at 0.
        page.addItem(1, 2, "1\\n2\\n3\\n4\\n5\\n6\\n7\\n8\\n9", null, 82);
        page.handleKey(56, 0);
        page.handleKey(56, 2);
        assertEquals(2, page.scrollOffset);
        page.handleKey(50, 0);
        page.handleKey(50, 0);
        page.handleKey(50, 0);
        assertEquals(0, page.scrollOffset);
    }
    
    @Test
    public void highScoresAreKeptBestFirst() throws Exception
    {
        PitStop scores = new PitStop();
        // Six scores into table 1 keep the best five, 900 down to 200, and 100 drops out. Table 0
        // gets 50 from another instance, because both instances read the same record stores.
        int[] values = {300, 900, 100, 500, 700, 200};
        
        for (int i = 0; i < values.length; ++i)
        {
            scores.record(1, new int[]{values[i]}, null);
        }
        
        new PitStop().record(0, new int[]{50}, null);
        scores.setMode(1);
        assertEquals("1. 900", field(scores, 2));
        assertEquals("5. 200", field(scores, 6));
        // Key 5 switches to table 0. Key 8 then selects, so tick gives 1 once and 0 after that.
        scores.handleKey(5, 0);
        assertEquals("1. 50", field(scores, 2));
        scores.handleKey(8, 0);
        assertEquals(1, scores.tick(0));
        assertEquals(0, scores.tick(0));
    }
    
    private static String field(PitStop scores, int row) throws Exception
    {
        // Returns the menu's text for a row: row 2 is first place and row 6 is fifth.
        return ((String[])Phone.field(Phone.field(scores, "screen"), "texts"))[row];
    }
    
    @Test
    public void packedFilesAndFormattedTexts()
    {
        // Language 1 and language 0 switch readString's texts, and id 7 has no text. getString and
        // readString take separate ids: getString(2) differs from readString(2).
        MediaCanvas.setLanguageIndex(1);
        assertEquals("Tischtennis", MediaCanvas.readString(2));
        MediaCanvas.setLanguageIndex(0);
        assertEquals("Table Tennis", MediaCanvas.readString(2));
        // an id with no text
        assertNull(MediaCanvas.readString(7));
        assertEquals(26, MediaCanvas.loadBytes(65645).length);
        assertEquals("demo", MediaCanvas.getString(2));
        // %U takes the first argument, while %0U and %1U pick arguments by index.
        assertEquals("Tom serves", MediaCanvas.formatString("%U serves", new String[]{"Tom"}));
        assertEquals("You vs Tom", MediaCanvas.formatString("%0U vs %1U", new String[]{"You", "Tom"}));
    }
    
    @Test
    public void softKeyLabelsTakeTheirSideByOrder()
    {
        // The calls come in reverse order, 5 first and then 0, yet 0 still ends up on the left.
        MediaCanvas.resetLabels();
        MediaCanvas.showLabel(5, 0);
        MediaCanvas.showLabel(0, 0);
        assertEquals(0, labelIndex("leftIndex"));
        assertEquals(5, labelIndex("rightIndex"));
        // a lower order takes the left side and pushes the other label over
        MediaCanvas.resetLabels();
        MediaCanvas.showLabel(3, 0);
        MediaCanvas.showLabel(0, 0);
        assertEquals(0, labelIndex("leftIndex"));
        assertEquals(3, labelIndex("rightIndex"));
    }
    
    @Test
    public void spritesDecodeRgbRgbaAndPalettedImages() throws Exception
    {
        // The three sprites fill image slots 0, 1 and 2 in load order, and the first pixel of each
        // is checked without its alpha byte.
        SpriteAnimator.loadPalettes();
        new SpriteAnimator(0, 65559, true);
        new SpriteAnimator(0, 65582, true);
        SpriteAnimator bat = new SpriteAnimator(0, 65556, false);
        int[] pixel = new int[1];
        SpriteAnimator.images[0].getRGB(pixel, 0, 1, 0, 0, 1, 1);
        assertEquals(0xfff060, pixel[0] & 0xffffff);
        SpriteAnimator.images[1].getRGB(pixel, 0, 1, 0, 0, 1, 1);
        assertEquals(0x2050c0, pixel[0] & 0xffffff);
        Image paletted = SpriteAnimator.images[2];
        assertEquals(12, paletted.getWidth());
        paletted.getRGB(pixel, 0, 1, 0, 0, 1, 1);
        assertEquals(0xc02020, pixel[0] & 0xffffff);
        // After frame 1 is set, 150 ms of updates finish the animation.
        bat.setFrame(1);
        bat.update(150);
        assertTrue(bat.isFinished());
        // released, an image frees its slot for the next one; one still in use by another sprite stays
        new SpriteAnimator(0, 65563, true).releaseUnused();
        bat.releaseUnused();
        assertNotNull(SpriteAnimator.images[1]);
        assertNull(SpriteAnimator.images[2]);
        new SpriteAnimator(0, 65556, false);
        // The released slot 2 is refilled in place, and the array keeps three entries.
        assertEquals(3, SpriteAnimator.images.length);
        assertNotNull(SpriteAnimator.images[2]);
    }
}
