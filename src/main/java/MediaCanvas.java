/*
 * Runs one full-screen canvas plus static helpers that a game midlet calls for drawing, input,
 * sound, text and record storage. Key events are mapped and passed to the midlet, and paint only
 * draws while repaintNow runs, adding up to two corner labels. Data comes from packed resource
 * files holding an offset table. loadResource keeps one file at a time in resourceData, which
 * loadBytes, readString and readEntry all share. Music and effects each keep one player, which
 * every new request replaces. setMidlet must run before init, since init and most helpers use the
 * shared instance.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

public final class MediaCanvas extends FullCanvas implements PlayerListener {
	private static GameMidlet midlet;
	/**
	 * When false, hideNotify pauses the midlet; showCanvas(false) sets it so that hiding the
	 * canvas leaves the game running.
	 */
	private static boolean keepRunning;
	/**
	 * Set just before the canvas is made current, so that the showNotify that follows skips
	 * startApp once.
	 */
	private static boolean resumeSkipped;
	private static int leftIndex;
	private static String leftLabel;
	private static Image leftImage;
	private static int leftValue;
	private static int rightIndex;
	private static String rightLabel;
	private static Image rightImage;
	private static int rightValue;
	/**
	 * Label data per id, under the four keys that putEntry builds.
	 */
	private static Hashtable resourceTable;
	private static Font font;
	/**
	 * paint draws nothing unless this is true, and only repaintNow sets it.
	 */
	private static boolean repainting;
	/**
	 * MIME types for Manager.createPlayer, indexed by getPlayerType.
	 */
	private static final String[] ext = { "audio/midi", "audio/wav", "audio/amr", "audio/mpeg" };

	private static Player musicPlayer;
	private static Player effectPlayer;

	private static boolean soundEnabled;

	private static int playerType;

	/**
	 * Name of the file now held in resourceData; loadResource skips reloading while a request
	 * matches it.
	 */
	private static String currentResource;
	private static byte[] resourceData;

	private static int languageIndex;
	private static String[] titles;
	/**
	 * One row per language, holding that language's string 0 and string 103.
	 */
	private static String[][] entries;

	/**
	 * Strings from resource "p", where strings[id - 1] holds the string with that id.
	 */
	private static String[] strings;

	private static MediaCanvas instance;

	public static int getScreenHeight() {
		return instance.getHeight();
	}

	/**
	 * Label text is read now in the current language. With a null image no image key is stored,
	 * and paintLabels then draws the text instead.
	 */
	public static void putEntry(final int i, final int labelId, final Image image, final int order) {
		// the high byte of the key selects the stored field: id, label, image, order
		resourceTable.put(new Integer(0 | i), new Integer(labelId));
		resourceTable.put(new Integer(16777216 | i), readString(labelId));
		if (image != null)
			resourceTable.put(new Integer(33554432 | i), image);
		resourceTable.put(new Integer(50331648 | i), new Integer(order));
	}

	public static void stopEffect() {
		if (effectPlayer != null)
			try {
				effectPlayer.stop();
			} catch (final Exception exception) {
			}
	}

	/**
	 * Layout: bytes 4 to 7 hold the entry count, and from byte 8 each entry has a four-byte start
	 * offset. For id 2 of 5 entries, the start is the int at byte 16 and the length is the int at
	 * byte 20 minus that start. The last entry runs to the end of the buffer.
	 */
	private static byte[] readEntry(final int id) {
		final int dataLength = resourceData.length;
		final int entryCount = readInt(4);
		final int startOffset = readInt(8 + id * 4);
		int length;
		if (id == entryCount - 1)
			length = dataLength - startOffset;
		else
			length = readInt(8 + id * 4 + 4) - startOffset;
		final byte[] result = new byte[length];
		System.arraycopy(resourceData, startOffset, result, 0, length);
		return result;
	}

	/**
	 * Big-endian 32-bit read; masking each byte with 0xff stops sign extension.
	 */
	private static int readInt(final int offset) {
		return ((resourceData[offset] & 0xff) << 24 | (resourceData[offset + 1] & 0xff) << 16 | (resourceData[offset + 2] & 0xff) << 8
				| resourceData[offset + 3] & 0xff);
	}

	/**
	 * An id of -1 leaves the current music playing.
	 */
	public static void playMusic(final int i, final int loops) {
		if (i != -1) {
			closeMusic();
			musicPlayer = createAndStartPlayer(i, loops);
		}
	}

	public static void playEffect(final int i, final int loops) {
		if (i != -1) {
			closeEffect();
			effectPlayer = createAndStartPlayer(i, loops);
		}
	}

	/**
	 * true shows the canvas, and hiding it later pauses the game. false only marks that the next
	 * hide should not pause.
	 */
	public static void showCanvas(final boolean i) {
		if (i) {
			keepRunning = false;
			resumeSkipped = true;
			Display.getDisplay(midlet).setCurrent(instance);
		} else
			keepRunning = true;
	}

	public static String getString(final int id) {
		return strings[id - 1];
	}

	/**
	 * Reads record 1, the only record writeRecord adds to a fresh store. Any failure, including a
	 * missing store, returns null.
	 */
	public static byte[] readRecord(final String recordName) {
		byte[] result = null;
		try {
			final RecordStore recordStore = RecordStore.openRecordStore(recordName, false);
			try {
				result = recordStore.getRecord(1);
			} finally {
				recordStore.closeRecordStore();
			}
		} catch (final Exception exception) {
		}
		return result;
	}

	private static String replace(final String s, final String find, final String replace) {
		final int index = s.indexOf(find);
		if (index >= 0)
			return new StringBuffer().append(s.substring(0, index)).append(replace).append(s.substring(index + find.length())).toString();
		return s;
	}

	public static void init() {
		strings = new String[8];
		try {
			// Resource "p" is a run of one-byte ids, each followed by a UTF string, read until end
			// of file.
			final DataInputStream dataInputStream = new DataInputStream(instance.getClass().getResourceAsStream("p"));
			try {
				while (true) {
					final int id = dataInputStream.readByte();
					strings[id - 1] = dataInputStream.readUTF();
				}
			} catch (final EOFException eofexception) {
				dataInputStream.close();
			}
		} catch (final Exception exception) {
		}
		int index = 0;
		final Vector vector = new Vector();
		String s = null;
		// Languages are counted from 0 until one has no string 1, which happens once its file
		// "l<index>_0" can't be loaded.
		do {
			setLanguageIndex(index);
			s = readString(1);
			if (s != null) {
				index++;
				vector.addElement(readString(0));
				vector.addElement(s);
				vector.addElement(readString(103));
			}
		} while (s != null);
		entries = new String[index][2];
		titles = new String[index];
		int position = 0;
		int selected = 0;
		for (int i = 0; i < index; i++) {
			entries[i][0] = (String) vector.elementAt(position++);
			titles[i] = (String) vector.elementAt(position++);
			// The language whose string 1 equals string id 7 from "p" becomes the starting one;
			// with no match it is language 0.
			if (titles[i].equals(strings[6]))
				selected = i;
			entries[i][1] = (String) vector.elementAt(position++);
		}
		setLanguageIndex(selected);
		resourceTable = new Hashtable();
		leftIndex = -1;
		rightIndex = -1;
		// System face, plain style, small size.
		font = Font.getFont(0, 0, 8);
	}

	private static void closePlayer(final Player player) {
		if (player != null) {
			try {
				player.close();
			} catch (final Exception exception) {
			}
		}
	}

	public static boolean getSoundEnabled() {
		return soundEnabled;
	}

	public static void setSoundEnabled(final boolean soundEnabled) {
		MediaCanvas.soundEnabled = soundEnabled;
	}

	public static void setMidlet(final GameMidlet midlet) {
		if (instance == null)
			instance = new MediaCanvas();
		MediaCanvas.midlet = midlet;
	}

	public final void playerUpdate(final Player player, final String s, final Object object) {
	}

	/**
	 * Deleting first makes the new data record 1, the one readRecord reads. A null record just
	 * leaves the store removed.
	 */
	public static void writeRecord(final String recordName, final byte[] record) {
		try {
			RecordStore.deleteRecordStore(recordName);
		} catch (final Exception exception) {
		}
		if (record != null)
			try {
				final RecordStore recordStore = RecordStore.openRecordStore(recordName, true);
				try {
					recordStore.addRecord(record, 0, record.length);
				} finally {
					recordStore.closeRecordStore();
				}
			} catch (final Exception exception) {
			}
	}

	/**
	 * Labels sit 2 pixels above the bottom edge. Images use anchor 20 (top-left) placed their own
	 * height above that line, and text uses 36 (bottom-left) or 40 (bottom-right).
	 */
	private static void paintLabels(final Graphics g) {
		final int height = getScreenHeight() - 2;
		g.setFont(font);
		if (leftIndex != -1)
			if (leftImage != null)
				g.drawImage(leftImage, 2, height - leftImage.getHeight(), 20);
			else {
				int y = height - 1;
				// outline in black, then the label in white on top
				g.setColor(0);
				g.drawString(leftLabel, 2, y, 36);
				g.drawString(leftLabel, 3, y - 1, 36);
				g.drawString(leftLabel, 4, y, 36);
				g.drawString(leftLabel, 3, y + 1, 36);
				g.setColor(16777215);
				g.drawString(leftLabel, 3, y, 36);
			}
		if (rightIndex != -1)
			if (rightImage != null)
				g.drawImage(rightImage, getScreenWidth() - 2 - rightImage.getWidth(), height - rightImage.getHeight(), 20);
			else {
				int i = getScreenWidth() - 2;
				int y = height - 1;
				g.setColor(0);
				g.drawString(rightLabel, i - 1, y, 40);
				g.drawString(rightLabel, i, y - 1, 40);
				g.drawString(rightLabel, i + 1, y, 40);
				g.drawString(rightLabel, i, y + 1, 40);
				g.setColor(16777215);
				g.drawString(rightLabel, i, y, 40);
			}
	}

	/**
	 * One parameter replaces "%U"; several replace "%0U", "%1U" and so on, each first occurrence
	 * only. "%0U of %1U" with {"3", "5"} gives "3 of 5". Any exception, such as null params,
	 * returns the text as replaced so far.
	 */
	public static String formatString(String format, final String[] params) {
		try {
			if (params.length == 1)
				format = replace(format, "%U", params[0]);
			else
				for (int i = 0; i < params.length; i++)
					format = replace(format, new StringBuffer().append("%").append(i).append("U").toString(), params[i]);
		} catch (final Exception exception) {
		}
		return format;
	}

	/**
	 * Errors from the midlet are swallowed so that they can't escape the system callback.
	 */
	public final void hideNotify() {
		try {
			if (!keepRunning)
				midlet.pauseApp();
		} catch (final Throwable throwable) {
		}
	}

	public static void clearResource() {
		currentResource = null;
		resourceData = null;
	}

	public static int getLineHeight() {
		// Font height plus 6 pixels of padding.
		return font.getHeight() + 2 + 2 + 2;
	}

	/**
	 * Mode 1 forces the left slot, mode 0 chooses by the stored order, and any other mode forces
	 * the right slot.
	 */
	public static void showLabel(final int id, final int mode) {
		final String label = (String) resourceTable.get(new Integer(16777216 | id));
		final Image image = (Image) resourceTable.get(new Integer(33554432 | id));
		final int order = ((Integer) resourceTable.get(new Integer(50331648 | id))).intValue();
		boolean left = true;
		int displaced = -1;
		if (mode == 0) {
			// Orders 0 and 1 prefer the left slot. A smaller order than the current left label
			// takes it and pushes that label right; otherwise the new one goes right.
			if (order == 0 || order == 1) {
				if (leftIndex != -1)
					if (order < leftValue)
						displaced = leftIndex;
					else
						left = false;
				else
					left = true;
			} else if (rightIndex == -1)
				left = false;
			else if (order > rightValue) {
				// A larger order takes the right slot and moves the old right label left; a
				// smaller or equal order falls through to the left slot.
				displaced = rightIndex;
				left = false;
			}
			if (displaced != -1) {
				// move the label that was pushed out to the other side
				resetLabels();
				// resetLabels empties both slots, so only the displaced label and the new one stay
				// shown.
				if (left)
					showLabel(displaced, 3);
				else
					showLabel(displaced, 1);
			}
		} else if (mode != 1)
			left = false;
		if (left) {
			leftIndex = id;
			leftImage = image;
			leftLabel = label;
			leftValue = order;
		} else {
			rightIndex = id;
			rightImage = image;
			rightLabel = label;
			rightValue = order;
		}
	}

	/**
	 * Type 0 loads file "<index>", for example id 5 gives file "5", entry 5. Other types load
	 * "r<type>": id 196615 has type 3 and index 7, giving entry 7 of "r3".
	 */
	public static byte[] loadBytes(final int id) {
		byte[] result = null;
		if (id != -1) {
			// bits 16-25 select the resource file, bits 0-9 the entry in it
			final int type = (id & 67043328) >>> 16;
			final int index = id & 1023;
			final String resource;
			if (type == 0)
				resource = new StringBuffer().append("").append(index).toString();
			else
				resource = new StringBuffer().append("r").append(type).toString();
			loadResource(resource);
			result = readEntry(index);
		}
		return result;
	}

	public final void keyRepeated(final int i) {
		try {
			midlet.onKey(mapKey(i), 2);
		} catch (final Throwable throwable) {
		}
	}

	public static int getScreenWidth() {
		return instance.getWidth();
	}

	/**
	 * Only frames drawn through repaintNow show anything; other repaint requests leave the screen
	 * untouched.
	 */
	public final void paint(final Graphics g) {
		if (repainting) {
			midlet.renderFrame(g);
			paintLabels(g);
		}
	}

	public static void setLanguageIndex(final int i) {
		languageIndex = i;
	}

	public static DataInputStream openStream(final int id) {
		if (id != -1) {
			final byte[] bytes = loadBytes(id);
			return new DataInputStream(new ByteArrayInputStream(bytes));
		}
		return null;
	}

	public static void closeMusic() {
		closePlayer(musicPlayer);
		musicPlayer = null;
	}

	public static Image loadImage(final int key) {
		Image result = null;
		if (key != -1) {
			final byte[] imageData = loadBytes(key);
			result = Image.createImage(imageData, 0, imageData.length);
		}
		return result;
	}

	/**
	 * The file is "l<language>_<type>". With language 1, id 103 reads entry 103 of "l1_0" as one
	 * UTF string. Failures give null.
	 */
	public static String readString(final int id) {
		String result = null;
		if (id != -1)
			try {
				final int type = (id & 67043328) >>> 16;
				final int index = id & 1023;
				final String resourceName = new StringBuffer().append("l").append(languageIndex).append("_").append(type).toString();
				loadResource(resourceName);
				final byte[] entryData = readEntry(index);
				final DataInputStream input = new DataInputStream(new ByteArrayInputStream(entryData));
				result = input.readUTF();
				input.close();
			} catch (final Exception ex) {
			}
		return result;
	}

	public static int getLanguageIndex() {
		return languageIndex;
	}

	/**
	 * Any show not preceded by showCanvas(true) resumes the midlet.
	 */
	public final void showNotify() {
		try {
			if (resumeSkipped)
				resumeSkipped = false;
			else
				midlet.startApp();
		} catch (final Throwable throwable) {
		}
	}

	public static String[][] getEntries() {
		return entries;
	}

	/**
	 * Digits, '*', '#', -6 and -7 pass unchanged. Other codes become their game action when it is
	 * nonzero, else they stay raw.
	 */
	private int mapKey(final int code) {
		if (code >= 48 && code <= 57 || code == 42 || code == 35 || code == -6 || code == -7)
			return code;
		final int action = getGameAction(code);
		if (action != 0)
			return action;
		return code;
	}

	/**
	 * serviceRepaints blocks until paint has run, so the flag is still set while drawing.
	 */
	public static void repaintNow() {
		repainting = true;
		instance.repaint();
		instance.serviceRepaints();
		repainting = false;
	}

	public static void closeEffect() {
		closePlayer(effectPlayer);
		effectPlayer = null;
	}

	/**
	 * Returns null when sound is off or setup fails. Volume is set to 50 when the player exposes a
	 * VolumeControl.
	 */
	private static Player createAndStartPlayer(final int id, final int loops) {
		Player result = null;
		if (soundEnabled)
			try {
				result = createPlayer(id);
				// 300 is Player.PREFETCHED, so prefetch runs only on a player not yet in that
				// state.
				if (result.getState() != 300)
					result.prefetch();
				result.setLoopCount(loops);
				final VolumeControl volumeControl = (VolumeControl) result.getControl("VolumeControl");
				if (volumeControl != null)
					volumeControl.setLevel(50);
				result.start();
			} catch (final Exception exception) {
			}
		return result;
	}

	private static Player createPlayer(final int id) {
		try {
			final byte[] mediaData = loadBytes(id);
			final Player result = Manager.createPlayer(new ByteArrayInputStream(mediaData), ext[getPlayerType()]);
			result.addPlayerListener(instance);
			return result;
		} catch (final Exception exception) {
			return null;
		}
	}

	public final void keyReleased(final int i) {
		try {
			midlet.onKey(mapKey(i), 1);
		} catch (final Throwable throwable) {
		}
	}

	/**
	 * While a label is shown, key -6 or raw code -7 sends that label's id with type 3 in place of
	 * the key.
	 */
	public final void keyPressed(final int i) {
		try {
			int key = mapKey(i);
			if (key == -6 && leftIndex != -1)
				midlet.onKey(leftIndex, 3);
			else if (i == -7 && rightIndex != -1)
				midlet.onKey(rightIndex, 3);
			else
				midlet.onKey(key, 0);
		} catch (final Throwable throwable) {
		}
	}

	private static int getPlayerType() {
		return 0;
	}

	public static void resetLabels() {
		leftIndex = -1;
		leftImage = null;
		leftLabel = null;
		rightIndex = -1;
		rightImage = null;
		rightLabel = null;
	}

	public static String getLanguageCode() {
		return titles[languageIndex];
	}

	private static void loadResource(final String name) {
		if (name.equals(currentResource))
			return;
		currentResource = name;
		try {
			switch (playerType) {
			case 0:
				// the first four bytes hold the total length of the file
				resourceData = new byte[4];
				final InputStream inputStream = instance.getClass().getResourceAsStream(name);
				inputStream.read(resourceData, 0, 4);
				final int length = readInt(0);
				int readCount = 4;
				// The header bytes are not copied into the new buffer. They stay zero, and
				// readEntry only reads from byte 4 on.
				resourceData = new byte[length];
				// read may return fewer bytes than asked, so it loops until the buffer is full.
				while (readCount < length)
					readCount += inputStream.read(resourceData, readCount, length - readCount);
				inputStream.close();
				break;
			case 1:
				// Type 1 takes the same-named file from the record store instead.
				resourceData = readRecord(name);
			}
		} catch (final Exception exception) {
			// Clearing the name lets the next request for the same file try again.
			currentResource = null;
			resourceData = null;
		}
	}
}
