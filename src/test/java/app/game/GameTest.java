package app.game;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the real MIDlet once per JVM in the emulator without a display, then gives each test a
 * fresh GameScreen on that MIDlet, with the statics a new run starts from, and drives its frames
 * and keys by hand.
 */
public abstract class GameTest {
	static final int UP = -1, DOWN = -6, LEFT = -2, RIGHT = -5, FIVE = 53, SOFT_L = -21, SOFT_R = -22;

	static GameMIDlet midlet;
	static GameScreen shown;
	private static ByteArrayOutputStream err = new ByteArrayOutputStream();

	GameScreen s;
	Image buffer;
	/** What the last frame drew. */
	Rec g;

	static synchronized void boot() {
		if (midlet != null) {
			return;
		}
		Headless.main(new String[] { "--appclassloader", "system", "app.game.GameMIDlet" });
		midlet = (GameMIDlet) MIDletBridge.getCurrentMIDlet();
		for (int i = 0; i < 500 && Display.getDisplay(midlet).getCurrent() == null; i++) {
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
			}
		}
		shown = (GameScreen) Display.getDisplay(midlet).getCurrent();
		// The emulator keeps painting the shown screen; park it on an empty screen so it never
		// reads the shared key queue.
		shown.stopThread();
		shown.screen = 5;
		final PrintStream real = System.err;
		System.setErr(new PrintStream(new java.io.OutputStream() {
			public void write(int b) {
				synchronized (err) {
					err.write(b);
				}
				real.write(b);
			}
		}, true));
	}

	@Before
	public final void freshRun() throws Exception {
		boot();
		GameScene.objects = new Actor[30][];
		GameScene.instanceId = -1;
		GameScene.phase = 2;
		GameScene.step = 0;
		GameScene.bounceTipPending = GameScene.pickUpTipPending = GameScene.wallTipPending = GameScene.waterTipPending = false;
		Player.stateFlags = 0;
		Player.attackLanded = false;
		Missile.slotIndex = 0;
		GameScreen.textLines = null;
		GameMIDlet.saveData = new byte[] { 11, 1 };
		GameMIDlet.random = new java.util.Random(7);
		try {
			RecordStore.deleteRecordStore("save");
		} catch (Exception e) {
			// first run: nothing saved yet
		}
		buffer = Image.createImage(176, 204);
		s = new GameScreen(midlet);
		s.stopThread();
		s.resetKeyBuffer();
		synchronized (err) {
			err.reset();
		}
	}

	/** One frame as the game's thread would paint it; fails on any exception inside the game. */
	final void frame() {
		g = new Rec(buffer.getGraphics());
		s.paint(g);
		synchronized (err) {
			String out = err.toString();
			err.reset();
			if (out.indexOf("at app.game.") >= 0) {
				fail("the game threw:\n" + out);
			}
		}
	}

	final void frames(int n) {
		for (int i = 0; i < n; i++) {
			frame();
		}
	}

	/** A press seen by the next frame, then released. */
	final void key(int code) {
		s.keyPressed(code);
		frame();
		s.keyReleased(code);
	}

	final void hold(int code, int n) {
		s.keyPressed(code);
		frames(n);
		s.keyReleased(code);
	}

	/** Frames until the screen shows screen, at most n. */
	final void until(int screen, int n) {
		for (int i = 0; i < n && s.screen != screen; i++) {
			frame();
		}
		assertTrue("screen " + s.screen + ", not " + screen, s.screen == screen);
	}

	/** From the splash, by keys, to the main menu with its box open. */
	final void startToMenu() {
		frame();
		for (int i = 0; i < 3; i++) {
			s.timestamp = 0;
			frame();
		}
		key(SOFT_R);
		frame();
		s.timestamp = 0;
		frame();
		key(FIVE);
		frames(10);
	}

	/** The menu's item at index: moves down from the first item and selects it. */
	final void choose(int item) {
		while (s.selected != item) {
			key(DOWN);
		}
		key(FIVE);
	}

	/** Loads a level through the loading screen and its story pages and starts play. */
	final GameScene play(int level) {
		s.startGame();
		s.level = level;
		s.screen = 3;
		s.step = 0;
		frames(6);
		key(FIVE);
		frame();
		if (s.screen == 17) {
			key(SOFT_R);
		}
		assertTrue(s.screen == 4);
		return GameScene.getInstance();
	}

	/** Frames with select pressed through dialogs and the right soft key through story pages. */
	final void talk(int n) {
		for (int i = 0; i < n && s.screen == 4 && GameScene.phase != 2; i++) {
			key(s.text != null ? SOFT_R : FIVE);
		}
	}

	/** Puts the player at x px with the camera on him, as if he had walked there. */
	final void goTo(int x) {
		player().posX = x << 10;
		s.cameraX = (x - 48) << 10;
		frame();
	}

	/** The x in px of the level's first record of that type. */
	static int x(int type) {
		return x(type, 0);
	}

	/** The x in px of the level's record n (from 0) of that type. */
	static int x(int type, int n) {
		for (byte[] record : GameScene.objectData) {
			if (record[0] == type && n-- == 0) {
				return GameMIDlet.readInt(record, 1, 2);
			}
		}
		throw new AssertionError("no such record of type " + type);
	}

	final Player player() {
		return GameScene.getInstance().getPlayer();
	}

	final byte[] savedRecord() throws Exception {
		RecordStore store = RecordStore.openRecordStore("save", true);
		try {
			return store.getNumRecords() == 0 ? null : store.getRecord(1);
		} finally {
			store.closeRecordStore();
		}
	}

	/** A Graphics that draws on the real one and keeps the text, lines and pieces drawn. */
	static final class Rec extends Graphics {
		final Graphics g;
		final List<String> text = new ArrayList<String>();
		final List<int[]> lines = new ArrayList<int[]>();
		final List<int[]> pieces = new ArrayList<int[]>();

		Rec(Graphics g) {
			this.g = g;
		}

		boolean shows(String s) {
			return text.contains(s);
		}

		/** The size of the piece drawn at x, y, or null. */
		int[] pieceAt(int x, int y) {
			for (int[] p : pieces) {
				if (p[0] == x && p[1] == y) {
					return new int[] { p[2], p[3] };
				}
			}
			return null;
		}

		public void drawString(String s, int x, int y, int a) {
			text.add(s);
			g.drawString(s, x, y, a);
		}

		public void drawSubstring(String s, int off, int len, int x, int y, int a) {
			drawString(s.substring(off, off + len), x, y, a);
		}

		public void drawLine(int x1, int y1, int x2, int y2) {
			lines.add(new int[] { x1, y1, x2, y2 });
			g.drawLine(x1, y1, x2, y2);
		}

		public void drawRegion(Image i, int sx, int sy, int w, int h, int t, int x, int y, int a) {
			pieces.add(new int[] { x, y, w, h });
			g.drawRegion(i, sx, sy, w, h, t, x, y, a);
		}

		public void drawImage(Image i, int x, int y, int a) {
			pieces.add(new int[] { x, y, i.getWidth(), i.getHeight() });
			g.drawImage(i, x, y, a);
		}

		public void setClip(int x, int y, int w, int h) {
			g.setClip(x, y, w, h);
		}

		public void setColor(int rgb) {
			g.setColor(rgb);
		}

		public void setColor(int r, int gr, int b) {
			g.setColor(r, gr, b);
		}

		public int getColor() {
			return g.getColor();
		}

		public void setFont(Font f) {
			g.setFont(f);
		}

		public Font getFont() {
			return g.getFont();
		}

		public void fillRect(int x, int y, int w, int h) {
			g.fillRect(x, y, w, h);
		}

		public void drawRect(int x, int y, int w, int h) {
			g.drawRect(x, y, w, h);
		}
	}
}
