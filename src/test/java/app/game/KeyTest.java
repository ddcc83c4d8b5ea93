/*
 * Feeds key codes straight into the screen and reads them back through pollKey and peekKey, with
 * no frames drawn, plus every button listed in the device description.
 */
package app.game;

import static org.junit.Assert.*;

import java.io.InputStream;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/** The key queue and held keys that every screen reads. */
public class KeyTest extends GameTest {

	@Test
	public void theQueueKeepsTheLastTwoPressesInOrder() {
		s.keyPressed(UP);
		s.keyPressed(DOWN);
		s.keyPressed(FIVE);
		// Three presses, but only the last two come out, 8 for down then 16 for select, and 0 once
		// empty.
		assertEquals(8, s.pollKey());
		assertEquals(16, s.pollKey());
		assertEquals(0, s.pollKey());
	}

	@Test
	public void directionsAndSoftKeysRepeatWhileHeldOtherKeysAreSeenOnce() {
		s.keyPressed(LEFT);
		assertEquals(1, s.peekKey());
		assertEquals(1, s.peekKey());
		s.keyReleased(LEFT);
		assertEquals(0, s.peekKey());
		s.keyPressed(SOFT_R);
		assertEquals(524288, s.peekKey());
		assertEquals(524288, s.peekKey());
		s.keyPressed(UP);
		// Up is seen once and then reads 0 though it is never released.
		assertEquals(4, s.peekKey());
		assertEquals(0, s.peekKey());
	}

	@Test
	public void everyButtonOfTheShippedDeviceReachesTheGame() {
		// Each keyCode attribute in the device description counts as one button.
		InputStream in = GameMIDlet.class.getResourceAsStream("/app/game/device.xml");
		String xml = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
		Matcher m = Pattern.compile("keyCode=\"(-?\\d+)\"").matcher(xml);
		int buttons = 0;
		for (; m.find(); buttons++) {
			s.keyPressed(Integer.parseInt(m.group(1)));
			assertNotEquals(m.group(), 0, s.pollKey());
		}
		// Counting seven buttons guards against the pattern matching nothing.
		assertEquals(7, buttons);
	}
}
