/*
 * Walks from launch to the menu. Each of three splash steps waits until the timestamp is zeroed.
 * The sound question writes its answer to saveData and the record, and the title picture waits the
 * same way. The 5 key then leaves the title screen for the menu, with entry 1 selected.
 */
package app.game;

import static org.junit.Assert.*;

import org.junit.Test;

/** Job 1: splash, publisher screens, the sound question, the title picture, the title screen. */
public class StartTest extends GameTest {

	@Test
	public void job1_splashScreensThenSoundQuestionThenTitleThenMenu() throws Exception {
		frame();
		for (int i = 1; i <= 3; i++) {
			frame();
			assertEquals("the splash waits its time", i, s.step);
			// Zeroing the timestamp ends the current splash's wait at once.
			s.timestamp = 0;
			frame();
		}
		frame();
		assertEquals(4, s.step);
		assertTrue(g.shows("是否开启声音"));
		key(SOFT_L);
		assertEquals("no sound", 0, GameMIDlet.saveData[1]);
		assertEquals(0, savedRecord()[1]);
		frames(2);
		assertEquals("the title picture waits", 0, s.screen);
		s.timestamp = 0;
		frame();
		assertEquals(1, s.screen);
		frame();
		assertArrayEquals("the title picture fills the screen", new int[] { 176, 204 }, g.pieceAt(0, 0));
		key(FIVE);
		assertEquals(2, s.screen);
		assertEquals(1, s.selected);
	}
}
