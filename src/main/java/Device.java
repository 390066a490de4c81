/*
 * Gathers the platform calls the game uses. These cover screen size through the shared canvas,
 * text tables read once each, PNG images and raw assets from the JAR, a one-record store per name,
 * the volume setting, the soft-key command table that DCLobe refills on each screen, and one MIDI
 * player at a time. The only state kept is the canvas, the loaded tables, the commands, the
 * setting and the player.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

// Static platform helpers: screen, strings, images, assets, records, the volume setting, soft-key
// commands and music.
public final class Device {
	// the full-screen canvas the game is drawn on
	static Canvas canvas;
	// the command posted at each soft-key position (0 centre, 1 left, 3 right), -1 for none
	static final int[] commands = { -1, -1, -1, -1 };
	// the sound volume 0..3, 0 = off
	private static int setting = 3;
	/**
	 * Holds the lines of /text0.txt and /text1.txt, each read on first use.
	 */
	private static String[][] tables = new String[2][];
	private static Player player;

	public static int getWidth() {
		return canvas.getWidth();
	}

	public static int getHeight() {
		return canvas.getHeight();
	}

	public static int getSoftKeyHeight() {
		return Font.getDefaultFont().getHeight() + 4;
	}

	// id = table << 16 | index: line index of the resource /text<table>.txt
	public static String getString(int id) {
		// 65561 gives table 1, index 25. An index past the table's end gives an empty string.
		int table = id >> 16;
		int index = id & 0xffff;
		if (tables[table] == null)
			tables[table] = split(readText("/text" + table + ".txt"), '\n');
		return index < tables[table].length ? tables[table][index] : "";
	}

	public static Image loadImage(int id) {
		try {
			return Image.createImage("/" + id + ".png");
		} catch (IOException e) {
			return null;
		}
	}

	public static byte[] findAsset(int id) {
		return readBytes("/" + id);
	}

	public static byte[] readRecord(String name) {
		try {
			RecordStore store = RecordStore.openRecordStore(name, false);
			try {
				// Record 1 is the one that writeRecord's first write adds to a new store; a
				// missing store gives null.
				return store.getRecord(1);
			} finally {
				store.closeRecordStore();
			}
		} catch (RecordStoreException e) {
			return null;
		}
	}

	// null data deletes the record; mode is the caller's, every write is made at once
	public static void writeRecord(String name, byte[] data, int mode) {
		try {
			if (data == null) {
				// Deletes the whole store, not just the record.
				RecordStore.deleteRecordStore(name);
				return;
			}
			RecordStore store = RecordStore.openRecordStore(name, true);
			// A new store's first record gets id 1, which later writes overwrite.
			if (store.getNumRecords() == 0)
				store.addRecord(data, 0, data.length);
			else
				store.setRecord(1, data, 0, data.length);
			// Record store errors are dropped, so a failed write changes nothing the caller can
			// see.
			store.closeRecordStore();
		} catch (RecordStoreException e) {
		}
	}

	public static int getSetting() {
		return setting;
	}

	public static void setSetting(int value) {
		setting = value;
	}

	public static SessionState createSession() {
		return new SessionState();
	}

	public static void resetDisplay() {
		for (int i = 0; i < commands.length; i++)
			commands[i] = -1;
	}

	public static void postEvent(int command, int position) {
		commands[position] = command;
	}

	// the position a command is posted at, -1 if it is not
	public static int getKeyState(int command) {
		for (int i = 0; i < commands.length; i++)
			if (commands[i] == command)
				return i;
		return -1;
	}

	// plays tune flags >> 16 from /m<n>.mid at the set volume, loops -1 = for ever
	public static void setFlags(int flags, int loops) {
		// The previous tune always stops first, so setting 0 only silences the music.
		clearFlags();
		if (setting == 0)
			return;
		try {
			// Flags 0x20000 play /m2.mid.
			player = Manager.createPlayer(Device.class.getResourceAsStream("/m" + (flags >> 16) + ".mid"), "audio/midi");
			player.realize();
			player.setLoopCount(loops);
			((VolumeControl) player.getControl("VolumeControl")).setLevel(setting * 33);
			player.start();
		} catch (Exception e) {
			// the phone may have no audio: the game stays silent
			clearFlags();
		}
	}

	public static void clearFlags() {
		if (player != null)
			player.close();
		player = null;
	}

	// digits, '*' and '#' stay; the arrows and fire become '2', '8', '4', '6' and '5'
	public static int keyToAction(int key) {
		if (key >= Canvas.KEY_NUM0 && key <= Canvas.KEY_NUM9 || key == Canvas.KEY_STAR || key == Canvas.KEY_POUND)
			return key;
		if (key <= -1 && key >= -5)
			return "28465".charAt(-key - 1);
		return 0;
	}

	static byte[] readBytes(String name) {
		InputStream in = Device.class.getResourceAsStream(name);
		if (in == null)
			return null;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			// Reads byte by byte until the end of the stream; a read error gives null.
			for (int b; (b = in.read()) != -1;)
				out.write(b);
			in.close();
		} catch (IOException e) {
			return null;
		}
		return out.toByteArray();
	}

	static String readText(String name) {
		try {
			return new String(readBytes(name), "UTF-8");
		} catch (IOException e) {
			return "";
		}
	}

	static String[] split(String text, char separator) {
		Vector parts = new Vector();
		// start may equal the length, so a trailing separator gives an empty last part: "a\nb\n"
		// gives "a", "b", "". An empty text gives one empty string.
		for (int start = 0, end; start <= text.length(); start = end + 1) {
			end = text.indexOf(separator, start);
			if (end < 0)
				end = text.length();
			parts.addElement(text.substring(start, end));
		}
		String[] result = new String[parts.size()];
		parts.copyInto(result);
		return result;
	}
}
