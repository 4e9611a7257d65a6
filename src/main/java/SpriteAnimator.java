/*
 * Loads frame animations from packed byte resources and plays them, sharing decoded images across
 * instances through a static reference-counted cache. Each resource is parsed into a header and a
 * frame list. Every sprite in a frame names an image id and type, and loadImage turns these into a
 * cache slot by building an uncompressed PNG from raw pixels and passing it to Image.createImage.
 * update advances frames by accumulated milliseconds, draw paints the current frame around the
 * sequence's anchor, and releaseUnused frees slots no longer referenced. loadPalettes must run
 * before any paletted image loads.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteAnimator
{
    /**
     * Holds one entry per requested id, null where the id was -1. Each entry is {int[5] header,
     * Object[] frames}. The header holds the value getLength returns, a second value, the signed
     * anchor x and y that draw subtracts, and the resource id. Each frame is {int[1] duration,
     * int[][] parts, Object[] sprites of {dx, dy, image slot}}.
     */
    private Object[] frames;
    
    private int sequence;
    
    private int frame;
    
    private int elapsed;
    
    /**
     * When true, update drops leftover time at each frame change; when false, the remainder
     * carries into the next frame.
     */
    private boolean resetTime = true;
    
    private boolean looping = true;
    
    private int frameDelay;
    
    private Object[] currentFrame;
    
    private boolean finished;
    
    /**
     * Cache slots shared by all animators. imageRefs, imageKeys and imageTypes are parallel arrays
     * with the same indexing, and a freed slot has a null image and key -1.
     */
    public static Image[] images = new Image[0];
    
    private static int[] imageRefs = new int[0];
    
    private static int[] imageKeys = new int[0];
    
    private static int[] imageTypes = new int[0];
    
    /**
     * Number of freed slots (key -1) that loadImage can reuse before it grows the arrays.
     */
    private static int freeSlots = 0;
    
    /**
     * Colours for each palette, packed with alpha 255 and indexed by image type; filled by
     * loadPalettes.
     */
    private static int[][] palettes;
    
    public static int[] crcTable;
    
    static
    {
        new Hashtable();
    }
    
    /**
     * Linear search over every step-th element. Returns the first matching index, or -1 for a null
     * array or when nothing matches.
     */
    private static int indexOf(int[] values, int value, int step)
    {
        if (values == null)
        {
            return -1;
        }
        else
        {
            for (int i = 0; i < values.length; i += step)
            {
                if (values[i] == value)
                {
                    return i;
                }
            }
            
            return -1;
        }
    }
    
    /**
     * A null first array counts as empty; second must not be null. A new array is returned in
     * every case.
     */
    private static int[] concat(int[] first, int[] second)
    {
        int firstLength = 0;
        
        if (first != null)
        {
            firstLength = first.length;
        }
        
        int[] result = new int[firstLength + second.length];
        
        if (first != null)
        {
            System.arraycopy(first, 0, result, 0, first.length);
        }
        
        System.arraycopy(second, 0, result, firstLength, second.length);
        
        return result;
    }
    
    private SpriteAnimator(int format, int[] ids, boolean loop)
    {
        // These placeholder rows are replaced below, either by null or by a parsed animation.
        frames = new Object[ids.length][2];
        
        int index;
        
        for (index = 0; index < ids.length; ++index)
        {
            if (ids[index] == -1)
            {
                frames[index] = null;
            }
            else
            {
                Object[] animation = new Object[2];
                int pos = 0;
                byte[] data = MediaCanvas.loadBytes(ids[index]);
                int[] header = new int[5];
                byte frameCount = 1;
                
                // Format 0 starts with a 9-byte header: a frame count byte, then four big-endian
                // 16-bit values, the last two sign-extended as anchor offsets, leaving pos at 9.
                // Other formats keep a count of 1 and read no header here.
                if (format == 0)
                {
                    pos++;
                    // The count is a signed byte, so values above 127 read as negative and yield
                    // no frames.
                    frameCount = data[0];
                    pos += 2;
                    header[0] = data[1] << 8 | data[2] & 255;
                    pos += 2;
                    header[1] = data[3] << 8 | data[4] & 255;
                    pos += 2;
                    header[2] = (short)(data[5] << 8 | data[6] & 255);
                    pos += 2;
                    header[3] = (short)(data[7] << 8 | data[8] & 255);
                }
                
                header[4] = ids[index];
                animation[0] = header;
                animation[1] = new Object[frameCount];
                
                for (int frameIndex = 0; frameIndex < frameCount; ++frameIndex)
                {
                    Object[] frameData = new Object[3];
                    frameData[0] = new int[1];
                    ((Object[])animation[1])[frameIndex] = frameData;
                    
                    // Each format-0 frame record starts with a 16-bit duration and a byte naming a
                    // frame whose data it shares, or -1 for none.
                    if (format == 0)
                    {
                        ((int[])frameData[0])[0] = data[pos++] << 8 | data[pos++] & 255;
                        // A shared index must name an earlier frame, because later entries are
                        // still null at this point. The shared frame's object, duration included,
                        // takes this slot, and the duration just read is dropped.
                        byte sharedIndex = data[pos++];
                        
                        // the frame reuses an earlier frame's data
                        if (sharedIndex != -1 && sharedIndex != frameIndex)
                        {
                            ((Object[])animation[1])[frameIndex] = ((Object[])animation[1])[sharedIndex];
                            continue;
                        }
                    }
                    
                    // Format 1 gives its single frame a duration of Integer.MAX_VALUE, so update
                    // never leaves it. It reads the four header values from the frame record
                    // instead.
                    if (format == 1)
                    {
                        ((int[])frameData[0])[0] = Integer.MAX_VALUE;
                        header[0] = data[pos++] << 8 | data[pos++] & 255;
                        header[1] = data[pos++] << 8 | data[pos++] & 255;
                        header[2] = (short)(data[pos++] << 8 | data[pos++] & 255);
                        header[3] = (short)(data[pos++] << 8 | data[pos++] & 255);
                    }
                    
                    // Both counts are unsigned bytes, from 0 to 255.
                    int partCount = data[pos++] & 255;
                    int imageCount = data[pos++] & 255;
                    frameData[1] = new int[partCount][5];
                    
                    int j;
                    
                    // Each 9-byte part record holds an unsigned byte, two 16-bit values stored in
                    // slots 3 and 4, then two sign-extended 16-bit values stored in slots 1 and 2.
                    for (j = 0; j < partCount; ++j)
                    {
                        int[] part = new int[5];
                        part[0] = data[pos++] & 255;
                        part[3] = data[pos++] << 8 | data[pos++] & 255;
                        part[4] = data[pos++] << 8 | data[pos++] & 255;
                        part[1] = (short)(data[pos++] << 8 | data[pos++] & 255);
                        part[2] = (short)(data[pos++] << 8 | data[pos++] & 255);
                        ((int[][])frameData[1])[j] = part;
                    }
                    
                    frameData[2] = new Object[imageCount];
                    
                    // Each 9-byte sprite record holds 16-bit x and y offsets, a 32-bit image id
                    // and a type byte. loadImage maps the id and type to a cache slot, loading the
                    // image if needed.
                    for (j = 0; j < imageCount; ++j)
                    {
                        int[] sprite = new int[3];
                        sprite[0] = data[pos++] << 8 | data[pos++] & 255;
                        sprite[1] = data[pos++] << 8 | data[pos++] & 255;
                        sprite[2] = loadImage(data[pos++] << 24 | data[pos++] << 16 | data[pos++] << 8 | data[pos++] & 255, data[pos++] & 255);
                        ((Object[])frameData[2])[j] = sprite;
                    }
                }
                
                frames[index] = animation;
                // Counts one reference per sprite per frame entry; releaseUnused later subtracts
                // exactly the same amounts.
                addUsage(animation, 1);
            }
        }
        
        // Starts sequence 0 with carried-over timing. If the first id was -1, nothing is set, and
        // draw and update return early.
        play(0, loop, false);
    }
    
    public SpriteAnimator(int format, int id, boolean loop)
    {
        this(format, new int[]{id}, loop);
    }
    
    /**
     * Rescales the current sequence's durations to add up to roughly total, each becoming duration
     * * total / sum with truncation. For example, 100, 100 and 200 ms with total 800 become 200,
     * 200 and 400. A sum of zero throws ArithmeticException.
     */
    public final void scaleDurations(int total)
    {
        int count = ((Object[])((Object[])frames[sequence])[1]).length;
        int sum = 0;
        
        int i;
        
        for (i = 0; i < count; ++i)
        {
            sum += ((int[])((Object[])((Object[])((Object[])frames[sequence])[1])[i])[0])[0];
        }
        
        for (i = 0; i < count; ++i)
        {
            Object[] frameData;
            
            frameData = (Object[])((Object[])((Object[])frames[sequence])[1])[i];
            ((int[])frameData[0])[0] = ((int[])frameData[0])[0] * total / sum;
        }
    }
    
    public final void draw(Graphics graphics, int x, int y)
    {
        if (frames[sequence] == null)
        {
            return;
        }
        
        // The anchor offsets shift the origin so the sequence's anchor lands on (x, y). Each
        // sprite is then drawn with anchor 20, which is Graphics.TOP | Graphics.LEFT.
        x -= ((int[])((Object[])frames[sequence])[0])[2];
        y -= ((int[])((Object[])frames[sequence])[0])[3];
        Object[] sprites = (Object[])currentFrame[2];
        
        for (int i = 0; i < sprites.length; ++i)
        {
            int dx = ((int[])sprites[i])[0];
            int dy = ((int[])sprites[i])[1];
            int imageIndex = ((int[])sprites[i])[2];
            graphics.drawImage(images[imageIndex], x + dx, y + dy, 20);
        }
    }
    
    public final void update(int delta)
    {
        if (frames[sequence] == null)
        {
            return;
        }
        
        // Each pass trims elapsed first, then nextFrame loads the new delay. With reset off, delay
        // 40, elapsed 30 and delta 100: elapsed becomes 130, then 90 on the next frame (delay 40),
        // then 50, then 10, so two frames advance. With reset on, elapsed drops to 0 after one
        // change, and because nextFrame's delay is at least 1, at most one frame advances per
        // call.
        for (elapsed += delta; elapsed >= frameDelay; nextFrame())
        {
            if (resetTime)
            {
                elapsed = 0;
            }
            else
            {
                elapsed -= frameDelay;
            }
        }
    }
    
    private void nextFrame()
    {
        int count = ((Object[])((Object[])frames[sequence])[1]).length;
        ++frame;
        
        // A non-looping sequence holds its last frame and sets finished; later passes keep
        // reloading that same frame.
        if (frame >= count)
        {
            if (looping)
            {
                frame = 0;
            }
            else
            {
                finished = true;
                frame = count - 1;
            }
        }
        
        currentFrame = (Object[])((Object[])((Object[])frames[sequence])[1])[frame];
        frameDelay = ((int[])currentFrame[0])[0];
        
        // Non-positive delays become 30 ms so the update loop always ends. play and setFrame load
        // the raw duration without this clamp.
        if (frameDelay <= 0)
        {
            frameDelay = 30;
        }
    }
    
    /**
     * The index is not range-checked and must name a frame of the current sequence; the looping
     * and reset settings are kept.
     */
    public final void setFrame(int index)
    {
        if (frames[sequence] == null)
        {
            return;
        }
        
        frame = index;
        currentFrame = (Object[])((Object[])((Object[])frames[sequence])[1])[frame];
        frameDelay = ((int[])currentFrame[0])[0];
        finished = false;
        elapsed = 0;
    }
    
    public final void play(int newSequence, boolean loop, boolean reset)
    {
        // A sequence that was never loaded is ignored, and the current one keeps playing.
        if (frames[newSequence] == null)
        {
            return;
        }
        
        finished = false;
        sequence = newSequence;
        frame = 0;
        currentFrame = (Object[])((Object[])((Object[])frames[sequence])[1])[frame];
        frameDelay = ((int[])currentFrame[0])[0];
        looping = loop;
        resetTime = reset;
    }
    
    /**
     * True for an empty sequence, or once a non-looping sequence has run past its last frame.
     */
    public final boolean isFinished()
    {
        if (frames[sequence] == null)
        {
            return true;
        }
        else
        {
            return !looping && finished;
        }
    }
    
    public final int getLength()
    {
        if (frames[sequence] == null)
        {
            return 0;
        }
        
        return ((int[])((Object[])frames[sequence])[0])[0];
    }
    
    /**
     * Drops this animator's references for each loaded sequence. It then frees every cache slot
     * whose count is zero or below, including slots other animators left at zero. A freed slot
     * gets key -1 and adds to freeSlots.
     */
    public final void releaseUnused()
    {
        for (int i = 0; i < frames.length; ++i)
        {
            if (frames[i] != null)
            {
                addUsage((Object[])frames[i], -1);
                
                for (int j = 0; j < imageRefs.length; ++j)
                {
                    if (imageRefs[j] <= 0 && images[j] != null)
                    {
                        imageRefs[j] = 0;
                        images[j] = null;
                        imageKeys[j] = -1;
                        ++freeSlots;
                    }
                }
            }
        }
    }
    
    /**
     * A frame shared by several entries is counted once per entry, both when adding and when
     * releasing.
     */
    private static void addUsage(Object[] animation, int delta)
    {
        Object[] frameList = (Object[])animation[1];
        
        for (int i = 0; i < frameList.length; ++i)
        {
            Object[] sprites = (Object[])((Object[])frameList[i])[2];
            
            for (int j = 0; j < sprites.length; ++j)
            {
                int imageIndex = ((int[])sprites[j])[2];
                imageRefs[imageIndex] += delta;
            }
        }
    }
    
    /**
     * Returns the cached slot when both id and type match; the same id with another type gets a
     * separate slot. Reference counts are not touched here, since addUsage adds them once the
     * animation is built.
     */
    private static int loadImage(int id, int type)
    {
        int slot;
        
        if ((slot = indexOf(imageKeys, id, 1)) != -1)
        {
            if (imageTypes[slot] == type)
            {
                return slot;
            }
        }
        
        // Without a free slot, all four arrays grow by one and the new last index is used.
        // Otherwise the first slot with key -1 is reused.
        if (freeSlots == 0)
        {
            Image[] expanded = new Image[images.length + 1];
            System.arraycopy(images, 0, expanded, 0, images.length);
            images = expanded;
            imageKeys = concat(imageKeys, new int[]{id});
            imageTypes = concat(imageTypes, new int[]{type});
            imageRefs = concat(imageRefs, new int[]{0});
            slot = imageKeys.length - 1;
        }
        else
        {
            slot = indexOf(imageKeys, -1, 1);
            imageKeys[slot] = id;
            imageTypes[slot] = type;
            --freeSlots;
        }
        
        byte[] data = MediaCanvas.loadBytes(id);
        // The resource begins with a 16-bit width and height. Pixels follow at byte 4 for RGB and
        // RGBA, and at byte 12 for paletted data, whose bytes 4 to 11 hold ready-made checksums.
        int width = data[0] << 8 | data[1] & 255;
        int height = data[2] << 8 | data[3] & 255;
        byte[] png;
        
        // types below 254 are paletted, 254 is RGB, 255 is RGBA
        if (type < 254)
        {
            png = encodePng(palettes[type], data, width, height, -1, 12);
        }
        else if (type == 254)
        {
            png = encodePng(null, data, width, height, 254, 4);
        }
        else
        {
            png = encodePng(null, data, width, height, 255, 4);
        }
        
        images[slot] = Image.createImage(png, 0, png.length);
        imageTypes[slot] = type;
        MediaCanvas.clearResource();
        return slot;
    }
    
    /**
     * Builds and decodes a 1×1 paletted PNG with computed checksums. It then reads a count and
     * that many resource ids from the stream, each resource holding 3-byte RGB entries.
     */
    public static void loadPalettes() throws IOException
    {
        byte[] probe = encodePng(new int[]
        {
            0, 0
        }, new byte[1], 1, 1, -1, 0);
        Image.createImage(probe, 0, probe.length);
        DataInputStream stream = MediaCanvas.openStream(65584);
        int count = stream.readInt();
        palettes = new int[count][];
        
        for (int i = 0; i < palettes.length; ++i)
        {
            int entryId = stream.readInt();
            byte[] data = MediaCanvas.loadBytes(entryId);
            int colors = data.length / 3;
            palettes[i] = new int[colors];
            
            for (int j = 0; j < colors; ++j)
            {
                // Packs each colour as R<<24 | G<<16 | B<<8 | 255; encodePng later writes the top
                // three bytes into PLTE.
                palettes[i][j] = (data[j * 3] & 255) << 24 | (data[j * 3 + 1] & 255) << 16 | (data[j * 3 + 2] & 255) << 8 | 255;
            }
        }
        
        stream.close();
    }
    
    // Builds an uncompressed PNG file in memory from raw pixel data.
    private static byte[] encodePng(int[] palette, byte[] data, int width, int height, int mode, int offset)
    {
        // Mode -1 is paletted: colour type 3, one byte per pixel. Modes 254 and 255 produce 8-bit
        // RGBA, colour type 6. Paletted input with a nonzero offset carries its own checksums,
        // which are copied rather than computed.
        boolean storedChecksums = mode == -1 && offset != 0;
        int bytesPerPixel = 4;
        int extra = 0;
        
        if (mode == -1)
        {
            bytesPerPixel = 1;
            // room for the PLTE and tRNS chunks
            extra = 3 * palette.length + 4 + 4 + 4 + 1 + 4 + 4 + 4;
        }
        
        // The size is exact: an 8-byte signature, a 25-byte IHDR, PLTE (12 + 3n) and a 13-byte
        // tRNS as extra, an IDAT of 23 + rawSize, and a 12-byte IEND, for 68 + extra + rawSize in
        // total. A 10×10 image with 16 colours gives 68 + 73 + 110 = 251.
        byte[] png = new byte[41 + extra + 7 + width * height * bytesPerPixel + height + 4 + 4 + 12];
        int pos = 0;
        // signature
        pos++;
        png[0] = -119;
        pos++;
        png[1] = 80;
        pos++;
        png[2] = 78;
        pos++;
        png[3] = 71;
        pos++;
        png[4] = 13;
        pos++;
        png[5] = 10;
        pos++;
        png[6] = 26;
        pos++;
        png[7] = 10;
        // IHDR chunk
        pos += 3;
        pos++;
        png[11] = 13;
        pos++;
        png[12] = 73;
        pos++;
        png[13] = 72;
        pos++;
        png[14] = 68;
        pos++;
        png[15] = 82;
        pos += 2;
        pos++;
        // Width and height go into the low two bytes of their 4-byte fields, so both must stay
        // below 65536.
        png[18] = (byte)(width >> 8);
        pos++;
        png[19] = (byte)width;
        pos += 2;
        pos++;
        png[22] = (byte)(height >> 8);
        pos++;
        png[23] = (byte)height;
        pos++;
        // Bit depth 8. The colour type is 3 with a palette and 6 without; the compression, filter
        // and interlace bytes stay 0.
        png[24] = 8;
        pos++;
        png[25] = (byte)(palette != null ? 3 : 6);
        pos += 3;
        // The IHDR CRC covers the 4 type bytes and 13 data bytes, offsets 12 to 28.
        int headerCrc = crc32(png, 12, 17);
        pos++;
        png[29] = (byte)(headerCrc >> 24);
        pos++;
        png[30] = (byte)(headerCrc >> 16);
        pos++;
        png[31] = (byte)(headerCrc >> 8);
        pos++;
        png[32] = (byte)headerCrc;
        
        if (mode == -1)
        {
            // PLTE chunk
            int paletteSize = palette.length * 3;
            // PLTE begins at offset 33, and its length is three bytes per colour.
            pos += 2;
            pos++;
            png[35] = (byte)(paletteSize >> 8);
            pos++;
            png[36] = (byte)paletteSize;
            pos++;
            png[37] = 80;
            pos++;
            png[38] = 76;
            pos++;
            png[39] = 84;
            pos++;
            png[40] = 69;
            
            for (int i = 0; i < palette.length; ++i)
            {
                png[pos++] = (byte)(palette[i] >> 24);
                png[pos++] = (byte)(palette[i] >> 16);
                png[pos++] = (byte)(palette[i] >> 8);
            }
            
            // The CRC spans the chunk type and the palette bytes just written.
            int chunkCrc = crc32(png, pos - paletteSize - 4, paletteSize + 4);
            png[pos++] = (byte)(chunkCrc >>> 24);
            png[pos++] = (byte)(chunkCrc >>> 16);
            png[pos++] = (byte)(chunkCrc >>> 8);
            png[pos++] = (byte)chunkCrc;
            // tRNS chunk making palette index 0 transparent
            pos += 3;
            png[pos++] = 1;
            png[pos++] = 116;
            png[pos++] = 82;
            png[pos++] = 78;
            png[pos++] = 83;
            png[pos++] = 0;
            chunkCrc = crc32(png, pos - 5, 5);
            png[pos++] = (byte)(chunkCrc >>> 24);
            png[pos++] = (byte)(chunkCrc >>> 16);
            png[pos++] = (byte)(chunkCrc >>> 8);
            png[pos++] = (byte)chunkCrc;
        }
        
        // IDAT chunk holding a single stored deflate block
        int rawSize = height + width * height * bytesPerPixel;
        // The IDAT data is a 2-byte zlib header, a 5-byte stored-block header, rawSize bytes of
        // filter-0 scanlines and a 4-byte Adler-32. A 10×10 paletted image gives rawSize 10 + 100
        // = 110 and idatSize 121. A stored block holds at most 65535 bytes, so rawSize must stay
        // within that.
        int idatSize = rawSize + 4 + 7;
        ++pos;
        
        // Only the paletted path writes the third length byte; otherwise it stays 0.
        if (mode == -1)
        {
            png[pos++] = (byte)(idatSize >> 16);
        }
        else
        {
            ++pos;
        }
        
        png[pos++] = (byte)(idatSize >> 8);
        png[pos++] = (byte)idatSize;
        png[pos++] = 73;
        png[pos++] = 68;
        png[pos++] = 65;
        png[pos++] = 84;
        // Zlib header for deflate with no preset dictionary; 120 × 256 + 1 is a multiple of 31, as
        // zlib requires.
        png[pos++] = 120;
        png[pos++] = 1;
        // Stored-block header: the final-block flag, then LEN and its one's complement NLEN, both
        // little-endian.
        png[pos++] = 1;
        png[pos++] = (byte)rawSize;
        png[pos++] = (byte)(rawSize >> 8);
        int complement = rawSize ^ 65535;
        png[pos++] = (byte)complement;
        png[pos++] = (byte)(complement >> 8);
        int green;
        int blue;
        int row;
        
        int column;
        int red;
        
        if (mode == 254)
        {
            for (row = 0; row < height; ++row)
            {
                // Every scanline begins with filter byte 0, so the pixel bytes are stored
                // unchanged.
                png[pos++] = 0;
                
                for (column = 0; column < width; ++column)
                {
                    red = data[offset++];
                    green = data[offset++];
                    blue = data[offset++];
                    png[pos++] = (byte)red;
                    png[pos++] = (byte)green;
                    png[pos++] = (byte)blue;
                    // RGB input is made opaque by writing alpha 255.
                    png[pos++] = -1;
                }
            }
        }
        else if (mode == 255)
        {
            for (row = 0; row < height; ++row)
            {
                png[pos++] = 0;
                
                for (column = 0; column < width; ++column)
                {
                    red = data[offset++];
                    green = data[offset++];
                    blue = data[offset++];
                    int alpha = data[offset++];
                    png[pos++] = (byte)red;
                    png[pos++] = (byte)green;
                    png[pos++] = (byte)blue;
                    png[pos++] = (byte)alpha;
                }
            }
        }
        else
        {
            for (row = 0; row < height; ++row)
            {
                png[pos++] = 0;
                
                for (column = 0; column < width; ++column)
                {
                    int paletteIndex = data[offset++];
                    png[pos++] = (byte)paletteIndex;
                }
            }
        }
        
        if (storedChecksums)
        {
            // the source data already carries the Adler-32 and CRC values
            png[pos++] = data[4];
            png[pos++] = data[5];
            png[pos++] = data[6];
            png[pos++] = data[7];
            png[pos++] = data[8];
            png[pos++] = data[9];
            png[pos++] = data[10];
            png[pos++] = data[11];
        }
        else
        {
            int adler;
            // Adler-32 over the scanline bytes, then a CRC over the IDAT type and data, both
            // written big-endian.
            adler = adler32(png, pos - rawSize, rawSize);
            png[pos++] = (byte)(adler >>> 24);
            png[pos++] = (byte)(adler >>> 16);
            png[pos++] = (byte)(adler >>> 8);
            png[pos++] = (byte)adler;
            int dataCrc = crc32(png, pos - idatSize - 4, idatSize + 4);
            png[pos++] = (byte)(dataCrc >>> 24);
            png[pos++] = (byte)(dataCrc >>> 16);
            png[pos++] = (byte)(dataCrc >>> 8);
            png[pos++] = (byte)dataCrc;
        }
        
        // IEND chunk
        pos += 4;
        png[pos++] = 73;
        png[pos++] = 69;
        png[pos++] = 78;
        png[pos++] = 68;
        // IEND has no data, so its CRC is a fixed value over the type bytes alone.
        png[pos++] = -82;
        png[pos++] = 66;
        png[pos++] = 96;
        png[pos] = -126;
        return png;
    }
    
    private static int adler32(byte[] buffer, int start, int length)
    {
        // Standard Adler-32 with modulus 65521. Reducing at every step keeps both sums below
        // 65521, so (sumB << 16) + sumA never carries.
        int sumA = 1;
        int sumB = 0;
        int end = length + start;
        
        for (int i = start; i < end; ++i)
        {
            int value = buffer[i] & 255;
            sumA = (sumA + value) % 65521;
            sumB = (sumB + sumA) % 65521;
        }
        
        return (sumB << 16) + sumA;
    }
    
    private static int crc32(byte[] buffer, int start, int length)
    {
        // Builds the standard table-driven CRC-32 used by PNG on the first call. The table is
        // public and static, shared by all callers.
        if (crcTable == null)
        {
            crcTable = new int[256];
            
            for (int n = 0; n < 256; ++n)
            {
                int c = n;
                
                for (int k = 0; k < 8; ++k)
                {
                    if ((c & 1) != 0)
                    {
                        c = -306674912 ^ c >>> 1;
                    }
                    else
                    {
                        c >>>= 1;
                    }
                    
                    crcTable[n] = c;
                }
            }
        }
        
        int crc = -1;
        int end = length + start;
        
        for (int i = start; i < end; ++i)
        {
            // Starts from all ones and inverts at the end. Masking with 255 strips the sign that
            // the byte carries into the XOR.
            crc = crcTable[(crc ^ buffer[i]) & 255] ^ crc >>> 8;
        }
        
        return ~crc;
    }
}
