package app.game;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The start of the game. It shows one GameScreen and holds the shared helpers: byte reading, the
 * packed resources, the saved data and the sounds.
 */
public final class GameMIDlet extends MIDlet {

	public static Random random = new Random();
	/** Byte 0 is the level to continue at, byte 1 is 1 while sound is on. */
	public static byte[] saveData = new byte[] { 11, 1 };
	private static Player[] sounds;
	/** The length of the entry openResource last found. */
	private static int entryLength;
	private GameScreen screen;

	protected void startApp() {
		if (screen == null) {
			screen = new GameScreen(this);
		}
		Display.getDisplay(this).setCurrent(screen);
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
		screen.stopThread();
	}

	/** Reads len bytes from off as one unsigned big-endian number. */
	public static final int readInt(byte[] data, int off, int len) {
		int value = 0;
		for (int i = 0; i < len; i++) {
			value = value << 8 | data[off + i] & 0xff;
		}
		return value;
	}

	public static final int readShort(InputStream in) throws IOException {
		return in.read() << 8 | in.read();
	}

	public static final byte readByte(InputStream in) throws IOException {
		return (byte) in.read();
	}

	/**
	 * A packed file holds a 2-byte entry count, a 4-byte length for each entry, then the entries
	 * one after another. Returns a stream at the start of entry index, or null when there is none.
	 */
	public static final InputStream openResource(String path, int index) {
		try {
			DataInputStream in = new DataInputStream(GameMIDlet.class.getResourceAsStream(path));
			int count = in.readUnsignedShort();
			if (index < 0 || index >= count) {
				in.close();
				return null;
			}
			long skip = 0;
			for (int i = 0; i < count; i++) {
				int length = in.readInt();
				if (i < index) {
					skip += length;
				} else if (i == index) {
					entryLength = length;
				}
			}
			while (skip > 0) {
				skip -= in.skip(skip);
			}
			return in;
		} catch (Exception e) {
			return null;
		}
	}

	/** The bytes of entry index of a packed file, or null when it is missing. */
	public static final byte[] loadBytes(String path, int index) {
		try {
			DataInputStream in = (DataInputStream) openResource(path, index);
			if (in == null) {
				return null;
			}
			byte[] data = new byte[entryLength];
			in.readFully(data);
			in.close();
			return data;
		} catch (Exception e) {
			return null;
		}
	}

	public static final Image loadImage(String path, int index) {
		byte[] data = loadBytes(path, index);
		return data == null ? null : Image.createImage(data, 0, data.length);
	}

	public static final String loadString(String path, int index) {
		String[] lines = GameScreen.loadStrings(index, path);
		if (lines == null) {
			return null;
		}
		StringBuffer text = new StringBuffer();
		for (int i = 0; i < lines.length; i++) {
			if (i > 0) {
				text.append("\r\n");
			}
			text.append(lines[i]);
		}
		return text.toString();
	}

	/** 0 reads the saved record, 1 writes saveData to it, 2 starts afresh at level 11. */
	public static final void accessRecord(int mode) {
		if (mode == 2) {
			saveData[0] = 11;
			return;
		}
		try {
			RecordStore store = RecordStore.openRecordStore("save", true);
			if (mode == 0) {
				if (store.getNumRecords() > 0) {
					saveData = store.getRecord(1);
				} else {
					saveData[0] = 11;
				}
			} else if (store.getNumRecords() > 0) {
				store.setRecord(1, saveData, 0, saveData.length);
			} else {
				store.addRecord(saveData, 0, saveData.length);
			}
			store.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** Prepares a player for each sound in /res/snd.bin. */
	public static final void initialize() {
		if (sounds != null) {
			return;
		}
		sounds = new Player[5];
		for (int i = 0; i < sounds.length; i++) {
			try {
				InputStream in = openResource("/res/snd.bin", i);
				if (in != null) {
					sounds[i] = Manager.createPlayer(in, "audio/x-wav");
					sounds[i].realize();
				}
			} catch (Exception e) {
				sounds[i] = null;
			}
		}
	}

	public static final void playSound(int id, int loops, int volume) {
		if (saveData[1] == 0 || sounds == null || id >= sounds.length || sounds[id] == null) {
			return;
		}
		try {
			sounds[id].stop();
			sounds[id].setMediaTime(0);
			sounds[id].setLoopCount(loops);
			VolumeControl control = (VolumeControl) sounds[id].getControl("VolumeControl");
			if (control != null) {
				control.setLevel(volume);
			}
			sounds[id].start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
