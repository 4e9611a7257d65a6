// Build step: packs the readable sources in src/data into the files the game reads from its class path:
// p (settings), l<n>_0 (texts of language n) and r1 (images, sprites, palettes and sounds).
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.TreeMap;
import java.util.zip.Adler32;
import java.util.zip.CRC32;

import javax.imageio.ImageIO;

public class Pack
{
    /**
     * Takes the source directory as the first argument and the output directory as the second;
     * each output is built fully in memory before its file is written.
     */
    public static void main(String[] args) throws IOException
    {
        File in = new File(args[0]);
        File out = new File(args[1]);
        out.mkdirs();
        ByteArrayOutputStream settings = new ByteArrayOutputStream();
        DataOutputStream p = new DataOutputStream(settings);
        
        // Each settings line is key=value: the key goes out as one byte, so only its low eight
        // bits survive, and the value as length-prefixed modified UTF-8; a line without '=' makes
        // substring throw.
        for (String line : lines(new File(in, "p.txt")))
        {
            p.writeByte(Integer.parseInt(line.substring(0, line.indexOf('='))));
            p.writeUTF(line.substring(line.indexOf('=') + 1));
        }
        
        Files.write(new File(out, "p").toPath(), settings.toByteArray());
        
        // Languages are read from l0.txt upward and the loop stops at the first missing number, so
        // with l0, l1 and l3 present only two files are written.
        for (int language = 0; new File(in, "l" + language + ".txt").exists(); ++language)
        {
            // Sorted by text id so write can lay entries out in ascending order; a repeated id
            // keeps its last line.
            TreeMap<Integer, byte[]> entries = new TreeMap<>();
            
            for (String line : lines(new File(in, "l" + language + ".txt")))
            {
                ByteArrayOutputStream text = new ByteArrayOutputStream();
                // Each text keeps its two-byte length prefix; writeUTF throws if the encoded text
                // exceeds 65535 bytes.
                new DataOutputStream(text).writeUTF(line.substring(line.indexOf('=') + 1));
                entries.put(Integer.parseInt(line.substring(0, line.indexOf('='))), text.toByteArray());
            }
            
            write(new File(out, "l" + language + "_0"), entries);
        }
        
        TreeMap<Integer, byte[]> entries = new TreeMap<>();
        
        for (String line : lines(new File(in, "r1.txt")))
        {
            // Fields are whitespace-separated: kind, resource id, then values that depend on the
            // kind.
            String[] f = line.split("\\s+");
            // Entries are keyed by the listed id minus 65536, so 65540 lands at entry 4.
            int id = Integer.parseInt(f[1]) - 65536;
            ByteArrayOutputStream entry = new ByteArrayOutputStream();
            DataOutputStream data = new DataOutputStream(entry);
            
            if (f[0].equals("image"))
            {
                // a PNG of one colour
                BufferedImage image = new BufferedImage(Integer.parseInt(f[2]), Integer.parseInt(f[3]), BufferedImage.TYPE_INT_RGB);
                
                for (int y = 0; y < image.getHeight(); ++y)
                {
                    for (int x = 0; x < image.getWidth(); ++x)
                    {
                        // f[4] is parsed as hex RGB; TYPE_INT_RGB drops any alpha byte.
                        image.setRGB(x, y, Integer.parseInt(f[4], 16));
                    }
                }
                
                ImageIO.write(image, "png", entry);
            }
            else if (f[0].equals("pixels"))
            {
                // short width, short height, then type 254 RGB or 255 RGBA pixels, or palette indices after two checksums
                int width = Integer.parseInt(f[2]);
                int height = Integer.parseInt(f[3]);
                int type = Integer.parseInt(f[4]);
                // Parsed as a long so eight hex digits above 7FFFFFFF are accepted, which
                // Integer.parseInt with radix 16 would reject.
                long colour = Long.parseLong(f[5], 16);
                data.writeShort(width);
                data.writeShort(height);
                
                // Types below 254 fill every pixel with one palette index, the low byte of the
                // colour.
                if (type < 254)
                {
                    ByteArrayOutputStream raw = new ByteArrayOutputStream();
                    
                    // Builds PNG scanlines: a zero filter byte, then one index byte per pixel, so
                    // 2 by 1 pixels give three bytes.
                    for (int y = 0; y < height; ++y)
                    {
                        raw.write(0);
                        
                        for (int x = 0; x < width; ++x)
                        {
                            raw.write((int)colour);
                        }
                    }
                    
                    byte[] rows = raw.toByteArray();
                    Adler32 adler = new Adler32();
                    adler.update(rows);
                    ByteArrayOutputStream chunk = new ByteArrayOutputStream();
                    DataOutputStream idat = new DataOutputStream(chunk);
                    idat.writeBytes("IDAT");
                    // A zlib header and one stored deflate block, whose length and its ones'
                    // complement are written low byte first.
                    idat.write(new byte[]{120, 1, 1, (byte)rows.length, (byte)(rows.length >> 8), (byte)~rows.length, (byte)(~rows.length >> 8)});
                    idat.write(rows);
                    idat.writeInt((int)adler.getValue());
                    CRC32 crc = new CRC32();
                    // The CRC covers the chunk type and data, as PNG chunk CRCs do; only the two
                    // checksums, not the chunk, go into the entry.
                    crc.update(chunk.toByteArray());
                    data.writeInt((int)adler.getValue());
                    data.writeInt((int)crc.getValue());
                    
                    // Then one index byte per pixel, without filter bytes.
                    for (int i = 0; i < width * height; ++i)
                    {
                        data.write((int)colour);
                    }
                }
                else
                {
                    for (int i = 0; i < width * height; ++i)
                    {
                        // Type 254 writes three bytes per pixel starting at bit 16, type 255 four
                        // starting at bit 24, high byte first.
                        for (int shift = type == 254 ? 16 : 24; shift >= 0; shift -= 8)
                        {
                            data.write((int)(colour >> shift));
                        }
                    }
                }
            }
            else if (f[0].equals("palette") || f[0].equals("palettes"))
            {
                // RGB triplets, or the palette list: a count, then one entry id per palette
                if (f[0].equals("palettes"))
                {
                    // The palette list starts with the number of ids after the kind and entry id
                    // fields.
                    data.writeInt(f.length - 2);
                }
                
                for (int i = 2; i < f.length; ++i)
                {
                    if (f[0].equals("palettes"))
                    {
                        data.writeInt(Integer.parseInt(f[i]));
                    }
                    else
                    {
                        int colour = Integer.parseInt(f[i], 16);
                        // Each colour becomes three bytes, high byte first; anything above the low
                        // 24 bits is dropped.
                        data.write(new byte[]{(byte)(colour >> 16), (byte)(colour >> 8), (byte)colour});
                    }
                }
            }
            else if (f[0].equals("sprite"))
            {
                // SpriteAnimator format 0: every frame shows one image
                int frames = Integer.parseInt(f[2]);
                data.writeByte(frames);
                
                for (int i = 3; i < 7; ++i)
                {
                    data.writeShort(Integer.parseInt(f[i]));
                }
                
                // Every frame gets the same 14 bytes: a short 100, three fixed bytes, two zero
                // shorts, f[7] as an int and f[8] as a byte.
                for (int frame = 0; frame < frames; ++frame)
                {
                    data.writeShort(100);
                    data.write(new byte[]{-1, 0, 1});
                    data.writeShort(0);
                    data.writeShort(0);
                    data.writeInt(Integer.parseInt(f[7]));
                    data.writeByte(Integer.parseInt(f[8]));
                }
            }
            else if (f[0].equals("sound"))
            {
                // a silent MIDI file
                data.write(new byte[]{'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96, 'M', 'T', 'r', 'k', 0, 0, 0, 4, 0, -1, 47, 0});
            }
            
            // A kind matching no branch still adds an empty entry under its id.
            entries.put(id, entry.toByteArray());
        }
        
        write(new File(out, "r1"), entries);
    }
    
    /**
     * Drops blank lines and lines whose first character is '#'; a '#' after leading spaces stays
     * as data.
     */
    private static List<String> lines(File file) throws IOException
    {
        List<String> lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
        lines.removeIf(line -> line.trim().isEmpty() || line.startsWith("#"));
        return lines;
    }
    
    // int total length, int entry count, one int start offset per entry, then the entries
    private static void write(File file, TreeMap<Integer, byte[]> entries) throws IOException
    {
        // lastKey throws on an empty map; otherwise the table has a slot for each id from 0 to the
        // highest, and an id with no entry gets the next one's offset, so it reads as zero bytes.
        int count = entries.lastKey() + 1;
        int length = 8 + 4 * count;
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        DataOutputStream head = new DataOutputStream(header);
        
        for (int id = 0; id < count; ++id)
        {
            // Offsets count from the file start, past the two header ints and the table; entries 0
            // of 3 bytes and 2 of 5 bytes give count 3, offsets 20, 23, 23 and total length 28.
            head.writeInt(length + body.size());
            byte[] entry = entries.get(id);
            
            if (entry != null)
            {
                body.write(entry);
            }
        }
        
        try (DataOutputStream stream = new DataOutputStream(new FileOutputStream(file)))
        {
            stream.writeInt(length + body.size());
            stream.writeInt(count);
            stream.write(header.toByteArray());
            stream.write(body.toByteArray());
        }
    }
}
