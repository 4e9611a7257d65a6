/*
 * Builds and runs one list-style screen: setRect allocates the per-row arrays and must come before
 * the addItem calls that fill them. Row texts are wrapped into a cached list of lines, each tagged
 * with its row, and layout rebuilds that list for move and draw whenever addItem or pick has
 * cleared it. handleKey moves the focus or scroll position and leaves a pending result that update
 * hands out once and then clears. draw uses wrapText and drawText, while fillGradient stands
 * alone.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// The menu, text page (type 1) and dialog (type 2) that every screen uses.
public final class Menu
{
    /**
     * Pixel size; width limits wrapped line length and height sets how many lines fit.
     */
    public int width;
    
    public int height;
    
    /**
     * Row with the focus, or -1 while no choice row exists; addItem gives it to the first choice
     * row added, not necessarily the lowest one.
     */
    public int focus = -1;
    
    /**
     * Index into lines of the first line drawn.
     */
    public int scrollOffset;
    
    public int parent;
    
    /**
     * Type 2 hides the right soft key unless setFlag chose one.
     */
    private int type;
    
    private int style;
    
    // per row: 0 title, 1 choice, 2 text, 5 label of an option row, -1 empty
    private int[] kinds;
    
    private String[] texts;
    
    private Image[] images;
    
    /**
     * Reported as the second value of the result when the row is picked.
     */
    private int[] commands;
    
    /**
     * Choices of an option row; selected holds the index shown, which pick advances.
     */
    private String[][] options;
    
    private int[] selected;
    
    // -2 leaves the soft key at its default
    private int leftCommand = -2;
    
    private int rightCommand = -2;
    
    /**
     * Pending result, {0, soft key command} or {1, row command}, until update takes it.
     */
    private int[] result;
    
    /**
     * Wrapped lines, null when stale; lineRows gives the row of each line.
     */
    private String[] lines;
    
    private int[] lineRows;
    
    public final void setRect(int type, int rows, int width, int height, int style, int parent)
    {
        this.type = type;
        this.width = width;
        this.height = height;
        this.style = style;
        this.parent = parent;
        // Arrays are sized once here, so addItem must use rows below this count.
        kinds = new int[rows];
        texts = new String[rows];
        images = new Image[rows];
        commands = new int[rows];
        options = new String[rows][];
        selected = new int[rows];
        
        for (int i = 0; i < rows; ++i)
        {
            // -1 marks an empty row, which layout skips and isChoice rejects.
            kinds[i] = -1;
        }
    }
    
    public final void addItem(int row, int kind, String text, Image image, int command)
    {
        kinds[row] = kind;
        texts[row] = text;
        images[row] = image;
        commands[row] = command;
        // Clearing lines makes the next move or draw rewrap the text.
        lines = null;
        
        if (focus == -1 && isChoice(row))
        {
            focus = row;
        }
    }
    
    public final void addItem(int row, int kind, String[] items, Image image, int first, int count)
    {
        // Copies the first count items, throwing if items is shorter; layout shows them only once
        // the row's kind is 5, which the text form of addItem sets.
        options[row] = new String[count];
        System.arraycopy(items, 0, options[row], 0, count);
        selected[row] = first;
        lines = null;
    }
    
    public final void setFlag(int command, int side)
    {
        // Side 0 sets the left soft key, any other value the right; -1 hides it.
        if (side == 0)
        {
            leftCommand = command;
        }
        else
        {
            rightCommand = command;
        }
    }
    
    private int leftFlag()
    {
        if (leftCommand != -2)
        {
            return leftCommand;
        }
        
        // By default the left soft key carries command 0 when a choice row exists, else 1.
        return firstFocus(0) != -1 ? 0 : 1;
    }
    
    private int rightFlag()
    {
        if (rightCommand != -2)
        {
            return rightCommand;
        }
        
        // A dialog shows no right soft key by default, other types command 5.
        return type == 2 ? -1 : 5;
    }
    
    public final void show()
    {
        MediaCanvas.resetLabels();
        
        if (leftFlag() != -1)
        {
            MediaCanvas.showLabel(leftFlag(), 0);
        }
        
        if (rightFlag() != -1)
        {
            MediaCanvas.showLabel(rightFlag(), 0);
        }
    }
    
    private boolean isChoice(int row)
    {
        // The bounds check makes a focus of -1 or any out-of-range row answer false.
        return row >= 0 && row < kinds.length && (kinds[row] == 1 || kinds[row] == 5);
    }
    
    public final int firstFocus(int from)
    {
        // Negative starts count from row 0.
        for (int row = Math.max(0, from); row < kinds.length; ++row)
        {
            if (isChoice(row))
            {
                return row;
            }
        }
        
        return -1;
    }
    
    // Keys: 50/56 (or the game actions 1/6) up/down, 53 (or 8) fire; type 0 press, 1 release, 2 repeat, 3 soft key
    public final void handleKey(int key, int type)
    {
        // Soft key 0 picks the focused choice row; other soft keys, or 0 with nothing focused,
        // report {0, key}.
        if (type == 3)
        {
            if (key == 0 && isChoice(focus))
            {
                pick();
            }
            else
            {
                result = new int[]{0, key};
            }
        }
        else if (type != 1)
        {
            // Releases are ignored; repeats move the focus but fire acts only on a first press.
            if (key == 50 || key == 1)
            {
                move(-1);
            }
            else if (key == 56 || key == 6)
            {
                move(1);
            }
            else if ((key == 53 || key == 8) && type == 0)
            {
                // Fire with no focused choice row acts like the left soft key.
                if (isChoice(focus))
                {
                    pick();
                }
                else if (leftFlag() != -1)
                {
                    result = new int[]{0, leftFlag()};
                }
            }
        }
    }
    
    private void pick()
    {
        // The command is recorded before an option row advances, so the result is the same for
        // every option.
        result = new int[]{1, commands[focus]};
        
        // an option row shows its next option
        if (kinds[focus] == 5 && options[focus] != null)
        {
            // Wraps around: with three options, index 2 goes back to 0.
            selected[focus] = (selected[focus] + 1) % options[focus].length;
            lines = null;
        }
    }
    
    private void move(int step)
    {
        // layout runs first because both branches read lines or lineRows.
        layout();
        int visible = visibleLines();
        
        if (firstFocus(0) == -1)
        {
            // A page with no choice rows scrolls its text instead, clamped to 0 through
            // lines.length minus visible; 10 lines with 4 visible stop at offset 6, and fewer
            // lines than visible keep offset 0.
            scrollOffset = Math.max(0, Math.min(lines.length - visible, scrollOffset + step));
            return;
        }
        
        // Takes the nearest choice row in the step direction; if there is none, focus stays put.
        for (int row = focus + step; row >= 0 && row < kinds.length; row += step)
        {
            if (isChoice(row))
            {
                focus = row;
                break;
            }
        }
        
        // keep the focused row on the screen
        int line = 0;
        
        // Finds the first wrapped line of the focused row.
        while (line < lineRows.length && lineRows[line] != focus)
        {
            ++line;
        }
        
        if (line < scrollOffset)
        {
            scrollOffset = line;
        }
        else if (line >= scrollOffset + visible)
        {
            // Scrolls just enough that the line becomes the last visible one; with 4 visible and
            // the line at index 5, the offset becomes 2.
            scrollOffset = line - visible + 1;
        }
    }
    
    public final int[] update(int elapsed)
    {
        // Returns a result at most once; later calls give null until another key sets one.
        int[] pending = result;
        result = null;
        return pending;
    }
    
    private int titleHeight()
    {
        // A 2-pixel margin, plus the title image and 2, plus the bold title font height and 4,
        // counted only when row 0 is a title.
        int title = 2;
        
        if (kinds.length > 0 && kinds[0] == 0)
        {
            if (images[0] != null)
            {
                title += images[0].getHeight() + 2;
            }
            
            if (texts[0] != null && texts[0].length() > 0)
            {
                title += Font.getFont(0, 1, 0).getHeight() + 4;
            }
        }
        
        return title;
    }
    
    private int visibleLines()
    {
        return Math.max(1, (height - titleHeight() - MediaCanvas.getLineHeight()) / (Font.getFont(0, 0, 8).getHeight() + 2));
    }
    
    // Wraps the rows below the title into lines that fit the width.
    private void layout()
    {
        if (lines != null)
        {
            return;
        }
        
        Vector text = new Vector();
        Vector rows = new Vector();
        
        for (int row = 0; row < kinds.length; ++row)
        {
            // Only kinds above 0 are wrapped, so the title row and empty rows give no lines.
            if (kinds[row] > 0)
            {
                String item = texts[row];
                
                if (kinds[row] == 5 && options[row] != null)
                {
                    // An option row reads as its label, a colon, then its selected option.
                    item = new StringBuffer().append(item).append(": ").append(options[row][selected[row]]).toString();
                }
                
                // 4 pixels of margin each side, less the row image and a 2-pixel gap.
                int room = width - 8 - (images[row] != null ? images[row].getWidth() + 2 : 0);
                String[] wrapped = wrapText(item, Font.getFont(0, 0, 8), room);
                
                for (int i = 0; i < wrapped.length; ++i)
                {
                    text.addElement(wrapped[i]);
                    // Each wrapped line records its row so focus and drawing can map lines back to
                    // rows.
                    rows.addElement(new Integer(row));
                }
            }
        }
        
        lines = new String[text.size()];
        text.copyInto(lines);
        lineRows = new int[rows.size()];
        
        for (int i = 0; i < lineRows.length; ++i)
        {
            lineRows[i] = ((Integer)rows.elementAt(i)).intValue();
        }
    }
    
    public final void draw(Graphics g, int x, int y)
    {
        Font font = Font.getFont(0, 0, 8);
        int lineHeight = font.getHeight() + 2;
        int top = y + 2;
        
        // Style 3 draws a border inset one pixel.
        if (style == 3)
        {
            g.setColor(328965);
            g.drawRect(x + 1, y + 1, width - 3, height - 3);
        }
        
        if (kinds.length > 0 && kinds[0] == 0)
        {
            if (images[0] != null)
            {
                g.drawImage(images[0], x + width / 2, top, 17);
                top += images[0].getHeight() + 2;
            }
            
            if (texts[0] != null && texts[0].length() > 0)
            {
                g.setFont(Font.getFont(0, 1, 0));
                drawText(g, texts[0], x + width / 2, top, 17, 16768369, 328965);
            }
        }
        
        // The body starts at the same offset titleHeight gives visibleLines, so scrolling and
        // drawing agree.
        top = y + titleHeight();
        layout();
        g.setFont(font);
        int bottom = y + height - MediaCanvas.getLineHeight();
        
        // Stops before any line would cross the soft key line at the bottom.
        for (int i = scrollOffset; i < lines.length && top + lineHeight <= bottom; ++i)
        {
            int row = lineRows[i];
            int left = x + 4;
            
            if (images[row] != null)
            {
                // A row's image is drawn beside its first line only, but every line of the row
                // stays indented past it.
                if (i == 0 || lineRows[i - 1] != row)
                {
                    g.drawImage(images[row], left, top, 20);
                }
                
                left += images[row].getWidth() + 2;
            }
            
            // Choice lines are centred and the focused one gets its own colour; other lines are
            // left aligned.
            if (isChoice(row))
            {
                drawText(g, lines[i], x + width / 2, top, 17, row == focus ? 16768369 : 16777215, 328965);
            }
            else
            {
                drawText(g, lines[i], left, top, 20, 16777215, 328965);
            }
            
            top += lineHeight;
        }
    }
    
    public static void fillGradient(Graphics g, int x, int y, int w, int h, int topColour, int bottomColour, int bands)
    {
        // At least one band, so a zero or negative count still fills the area.
        bands = Math.max(1, bands);
        
        for (int i = 0; i < bands; ++i)
        {
            int colour = 0;
            
            for (int shift = 0; shift < 24; shift += 8)
            {
                int from = topColour >> shift & 255;
                int to = bottomColour >> shift & 255;
                // Each channel moves linearly from top to bottom colour, reaching the bottom
                // colour on the last band; with 3 bands a channel from 0 to 200 gives 0, 100 and
                // 200.
                colour |= from + (to - from) * i / Math.max(1, bands - 1) << shift;
            }
            
            g.setColor(colour);
            // Band height is the difference of consecutive rounded edges, so the bands tile h
            // without gaps or overlap.
            g.fillRect(x, y + h * i / bands, w, y + h * (i + 1) / bands - (y + h * i / bands));
        }
    }
    
    // Splits at the two characters \n, then at spaces so that every line fits the width.
    public static String[] wrapText(String text, Font font, int width)
    {
        Vector lines = new Vector();
        int start = 0;
        int end;
        
        do
        {
            // The marker is the two characters backslash and n, not a newline.
            end = text.indexOf("\\n", start);
            String part = end < 0 ? text.substring(start) : text.substring(start, end);
            
            // A single character wider than the width is kept on its own line.
            while (part.length() > 1 && font.stringWidth(part) > width)
            {
                int cut = part.length() - 1;
                
                // Shortens from one below the full length until the prefix fits, never below one
                // character.
                while (cut > 1 && font.stringWidth(part.substring(0, cut)) > width)
                {
                    --cut;
                }
                
                int space = part.lastIndexOf(' ', cut);
                
                // Breaks at the last space at or before the cut; with none, or only one at index
                // 0, the word is cut mid-way.
                if (space > 0)
                {
                    cut = space;
                }
                
                lines.addElement(part.substring(0, cut));
                part = part.substring(cut).trim();
            }
            
            lines.addElement(part);
            // Skips both marker characters; when no marker was found end is -1 and the loop ends.
            start = end + 2;
        }
        while (end >= 0);
        
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }
    
    // Text with a one-pixel outline.
    public static void drawText(Graphics g, String text, int x, int y, int anchor, int colour, int outlineColour)
    {
        // The text is drawn four times, one pixel off in each direction, in the outline colour,
        // then once on top.
        g.setColor(outlineColour);
        g.drawString(text, x - 1, y, anchor);
        g.drawString(text, x + 1, y, anchor);
        g.drawString(text, x, y - 1, anchor);
        g.drawString(text, x, y + 1, anchor);
        g.setColor(colour);
        g.drawString(text, x, y, anchor);
    }
}
