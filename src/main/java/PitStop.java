/*
 * Keeps the five best scores of each table in a record store named after the table number, and
 * shows them as a menu. load turns the stored bytes into five ints. record inserts a new score and
 * writes all five back. setMode rebuilds the menu from load each time it runs, so the screen shows
 * what is stored at that moment. handleKey switches between tables 0 and 1, and tick reports when
 * the menu yields a selection.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

// The high score screen: the best scores of each table, kept in a record store of its own.
public final class PitStop
{
    private static final int SCORES = 5;
    
    private Menu screen;
    
    private int mode;
    
    /**
     * Table 0 gives the store DCTHigh0 and table 1 gives DCTHigh1, so each table keeps a record of
     * its own.
     */
    private static String recordName(int table)
    {
        return new StringBuffer().append("DCTHigh").append(table).toString();
    }
    
    private static int[] load(int table)
    {
        // Slots that are never read stay 0. With no record the result is five zeros. A record
        // shorter than five ints stops at the EOFException and keeps the ints read before it.
        int[] scores = new int[SCORES];
        byte[] data = MediaCanvas.readRecord(recordName(table));
        
        try
        {
            if (data != null)
            {
                DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(data));
                
                for (int i = 0; i < SCORES; ++i)
                {
                    scores[i] = dataInputStream.readInt();
                }
            }
        }
        catch (IOException e)
        {
            // an unreadable table starts empty
        }
        
        return scores;
    }
    
    // Keeps values[0] among the table's best scores, highest first.
    public final void record(int table, int[] values, String[] names)
    {
        int[] scores = load(table);
        int score = values[0];
        
        try
        {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            
            // The new score sinks through the sorted list: where it beats a slot, it takes that
            // slot and carries the old value on down, so the fifth value falls off. Example: {900,
            // 700, 500, 300, 200} with 600 becomes {900, 700, 600, 500, 300}. A tie goes below the
            // equal score, and 0 changes nothing over an empty table, though the record is still
            // rewritten.
            for (int i = 0; i < SCORES; ++i)
            {
                if (score > scores[i])
                {
                    int lower = scores[i];
                    scores[i] = score;
                    score = lower;
                }
                
                dataOutputStream.writeInt(scores[i]);
            }
            
            MediaCanvas.writeRecord(recordName(table), byteArrayOutputStream.toByteArray());
            dataOutputStream.close();
        }
        catch (IOException e)
        {
            // nothing is kept
        }
    }
    
    // Opens the screen on table 0 (single matches) or 1 (careers).
    public final void setMode(int mode)
    {
        this.mode = mode;
        int[] scores = load(mode);
        screen = new Menu();
        // The row count SCORES + 2 matches the rows added below: a title, the table name, then
        // five scores.
        screen.setRect(1, SCORES + 2, MediaCanvas.getScreenWidth(), MediaCanvas.getScreenHeight(), 0, 0);
        screen.addItem(0, 0, MediaCanvas.readString(4), null, 82);
        // The table's name sits between arrows because the keys in handleKey switch tables from
        // this screen.
        screen.addItem(1, 2, new StringBuffer().append("< ").append(MediaCanvas.readString(mode == 0 ? 9 : 79)).append(" >").toString(), null, 82);
        
        for (int i = 0; i < SCORES; ++i)
        {
            screen.addItem(i + 2, 2, new StringBuffer().append(i + 1).append(". ").append(scores[i]).toString(), null, 82);
        }
        
        screen.show();
    }
    
    // 1 when the player leaves the screen, else 0.
    public final int tick(int elapsed)
    {
        // A selection comes back from Menu.update once, so only the first tick after it gives 1,
        // as RulesTest checks.
        return screen.update(elapsed) != null ? 1 : 0;
    }
    
    public final void handleKey(int key, int type)
    {
        // Only a press (type 0) of keys 2, 5, 52 ('4') or 54 ('6') switches the table: 1 - mode
        // turns 0 into 1 and 1 into 0, and setMode reloads and rebuilds the whole screen. Every
        // other key or event goes to the menu.
        if (type == 0 && (key == 2 || key == 5 || key == 52 || key == 54))
        {
            setMode(1 - mode);
        }
        else
        {
            screen.handleKey(key, type);
        }
    }
    
    public final void draw(Graphics g)
    {
        screen.draw(g, 0, 0);
    }
}
