/*
 * Reads the packed resource files through GameMIDlet's loaders and checks them against each other.
 * Byte and stream access return the same entry, and absent entries and files give null. Numbers
 * read big-endian, and text splits into lines. Every level from 0 to 21 loads and runs its
 * opening.
 */
package app.game;

import static org.junit.Assert.*;

import java.io.InputStream;

import org.junit.Test;

/** Reading the packed resources, and every level built from them. */
public class ResourceTest extends GameTest {

	@Test
	public void entriesAreFoundByIndexMissingOnesAreNullAndNumbersReadBigEndian() throws Exception {
		byte[] about = GameMIDlet.loadBytes("/res/string.bin", 1);
		InputStream in = GameMIDlet.openResource("/res/string.bin", 1);
		for (int i = 0; i < about.length; i++) {
			// The stream must yield the same bytes, in the same order, as loadBytes.
			assertEquals(about[i], (byte) in.read());
		}
		assertNull(GameMIDlet.loadBytes("/res/string.bin", 2));
		assertNull(GameMIDlet.openResource("/res/string.bin", -1));
		assertNull(GameMIDlet.loadBytes("/res/none.bin", 0));
		assertNull(GameMIDlet.loadString("/res/none.bin", 0));
		assertEquals(204, GameMIDlet.loadImage("/res/logo.bin", 4).getHeight());
		byte[] b = { (byte) 0xff, 0x01, (byte) 0x80 };
		// 0xff, 0x01 and 0x80 join high byte first into 0xff0180, with 0xff kept unsigned.
		assertEquals("big-endian, unsigned", 0xff0180, GameMIDlet.readInt(b, 0, 3));
		in = new java.io.ByteArrayInputStream(b);
		// The stream reads two bytes as 0xff01, then the third, 0x80, as the signed byte -128.
		assertEquals(0xff01, GameMIDlet.readShort(in));
		assertEquals("signed", -128, GameMIDlet.readByte(in));
	}

	@Test
	public void textSkipsItsMarkAndSplitsAtCrLfKeepingTheLastCharacter() {
		String[] help = GameScreen.loadStrings(0, "/res/string.bin");
		assertEquals(19, help.length);
		String raw = s.loadText(0, "/res/string.bin");
		assertEquals(raw, GameMIDlet.loadString("/res/string.bin", 0));
		// The last line has no CRLF after it, so it runs to the end of the raw text.
		assertEquals(raw.substring(raw.lastIndexOf('\n') + 1), help[18]);
		// The first line must not begin with the 0xfeff mark.
		assertTrue(help[0].length() > 0 && help[0].charAt(0) != 0xfeff);
		for (int i = 0; i < 27; i++) {
			// Each of the 27 dialogs must split into an even number of lines.
			assertEquals("dialog " + i + " is heading and body pairs", 0, GameScreen.loadStrings(i, "/res/text.bin").length % 2);
		}
	}

	@Test
	public void everyLevelLoadsAndItsOpeningPlaysWithoutFailing() {
		for (int level = 0; level <= 21; level++) {
			GameScreen.textLines = null; // as when a new run continues at this level
			play(level);
			assertNotNull("level " + level, GameScene.getInstance());
			assertEquals(level, GameScene.instanceId);
			// A type-4 death moves on to level 19: he stands only on level 9 and its scenes.
			boolean oneEye = false;
			for (byte[] record : GameScene.objectData) {
				oneEye |= record[0] == 4;
			}
			// Object type 4 must be found on levels 9, 16 and 19 and on no other level.
			assertEquals("One-Eye on level " + level, level == 9 || level == 16 || level == 19, oneEye);
			talk(60);
			frames(5);
		}
	}
}
