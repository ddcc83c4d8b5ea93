/*
 * Drives the main menu with key presses and frames, and checks where each entry leads. The
 * selection wraps, and the sound entry flips saveData[1] and its label. The help and about pages
 * step and wrap. New game asks before overwriting a save, continue loads the saved level or
 * reports none, and exit lets the emulator drop the midlet. Each test starts with startToMenu,
 * then moves through choose, key and frame, reading state from s and drawn text from g.
 */
package app.game;

import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Jobs 2-6: the main menu and what it leads to. */
public class MenuTest extends GameTest {

	@Test
	public void job2_menuWrapsAroundAndSoundLabelFollowsTheSetting() {
		startToMenu();
		frame();
		assertTrue(g.shows("声音 开"));
		assertFalse("no game to return to", g.shows("返回游戏"));
		// UP from the first entry wraps to the last, entry 6, and DOWN from there wraps back to
		// entry 1.
		key(UP);
		assertEquals(6, s.selected);
		key(DOWN);
		assertEquals(1, s.selected);
		// Entry 3 toggles sound off, stored as 0 in saveData[1], while the menu stays on screen 2
		// with its label redrawn.
		choose(3);
		assertEquals(0, GameMIDlet.saveData[1]);
		frame();
		assertTrue(g.shows("声音 关"));
		assertEquals(2, s.screen);
	}

	@Test
	public void job3_helpAndAboutPageAndWrapThenBackToMenu() {
		startToMenu();
		choose(4);
		frame();
		assertEquals(9, s.screen);
		assertTrue(g.shows("下一页"));
		// Two presses move two pages on and reach step 16, the last help page.
		key(SOFT_L);
		key(SOFT_L);
		frame();
		assertEquals(16, s.step);
		assertEquals("3 last lines of 19, 首页, 返回", 5, g.text.size());
		assertTrue(g.shows("首页"));
		// On the last page the left soft key goes back to the first page instead of onward.
		key(SOFT_L);
		assertEquals("wraps to the first page", 0, s.step);
		key(SOFT_R);
		assertEquals(2, s.screen);
		choose(5);
		key(SOFT_L);
		frame();
		assertEquals(10, s.screen);
		assertEquals("3 last lines of 11, 首页, 返回", 5, g.text.size());
		key(SOFT_L);
		assertEquals(0, s.step);
	}

	@Test
	public void job4_newGameAsksBeforeOverwritingASaveThenStartsLevel11() throws Exception {
		// A level-5 save is written first so that new game has something to overwrite.
		GameMIDlet.saveData[0] = 5;
		GameMIDlet.accessRecord(1);
		startToMenu();
		choose(1);
		frame();
		assertTrue(g.shows("开始新的游戏将"));
		// Cancelling leaves the menu on step 1 and the record unchanged.
		key(SOFT_L);
		assertEquals("cancelled", 1, s.step);
		assertEquals(5, savedRecord()[0]);
		// Confirming with the right soft key writes 11, the new-game level, before play starts.
		key(FIVE);
		key(SOFT_R);
		assertEquals(11, savedRecord()[0]);
		until(3, 12);
		assertEquals(11, s.level);
	}

	@Test
	public void job5_continueSaysNoSaveElseLoadsTheSavedLevel() {
		startToMenu();
		choose(2);
		frame();
		assertTrue(g.shows("没有记录存档"));
		// Zeroing the timestamp ends the notice's wait at once.
		s.timestamp = 0;
		frame();
		assertEquals("back to the menu", 1, s.step);
		// The record is saved at 8 and the in-memory byte is then set to 11, so level 8 can only
		// come from reading the record back.
		GameMIDlet.saveData[0] = 8;
		GameMIDlet.accessRecord(1);
		GameMIDlet.saveData[0] = 11;
		key(FIVE);
		until(3, 12);
		assertEquals(8, s.level);
	}

	@Test
	public void job6_exitDestroysTheMidlet() {
		startToMenu();
		choose(6);
		// Several frames give the emulator time to destroy the midlet.
		frames(10);
		assertNotSame("the emulator let the game go", midlet, MIDletBridge.getCurrentMIDlet());
	}
}
