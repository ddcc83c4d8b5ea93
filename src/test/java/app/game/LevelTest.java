/*
 * Steps GameScreen through the loading screen (3), story pages (17), play (4), the menu (2) and
 * the death screen (6) frame by frame. It checks the screen numbers, the drawn text and lines,
 * GameScene's phase, tip flags and slots, the camera and the record store.
 */
package app.game;

import static org.junit.Assert.*;

import org.junit.Test;

/** Jobs 7, 8, 13, 15-18: loading, story pages, cutscenes, camera, death, pause and the save. */
public class LevelTest extends GameTest {

	@Test
	public void job7_loadingBarFillsInSixStepsThenFiveSetsTheLevelTipFlags() {
		s.startGame();
		s.level = 0;
		s.screen = 3;
		frames(3);
		assertEquals(3, s.step);
		// The bar ends at 13 plus 148 times step over 6; at step 3 that is 13 + 74 = 87.
		assertEquals(13 + 3 * 148 / 6, g.lines.get(0)[2]);
		key(FIVE);
		assertEquals("5 waits for the bar", 3, s.screen);
		frames(3);
		assertTrue(g.shows("按 5 继 续"));
		// At step 6 the bar is full: 13 + 148 = 161.
		assertEquals(161, g.lines.get(0)[2]);
		key(FIVE);
		assertEquals(17, s.screen);
		// Level 0 sets three of the four tip flags; water stays off.
		assertTrue(GameScene.bounceTipPending && GameScene.pickUpTipPending && GameScene.wallTipPending);
		assertFalse(GameScene.waterTipPending);
	}

	@Test
	public void job8_storyPagesTurnAndWrapThenSkipStartsTheLevelInItsPhase() {
		s.startGame();
		s.level = 21;
		s.screen = 3;
		frames(6);
		key(FIVE);
		frame();
		assertEquals(17, s.screen);
		// The first page draws seven lines plus the two soft key labels.
		assertEquals("7 lines, 下一页, 略过", 9, g.text.size());
		key(SOFT_L);
		frame();
		// The second page holds the last two of nine lines plus the two labels.
		assertEquals("2 last lines of 9, 首页, 略过", 4, g.text.size());
		key(SOFT_L);
		// The left soft key on the last page wraps back to page 0.
		assertEquals(0, s.textPage);
		key(SOFT_R);
		assertEquals(4, s.screen);
		assertEquals("level 21 opens with its cutscene", 1, GameScene.phase);
		play(1);
		assertEquals("level 1 has no story and starts in play", 2, GameScene.phase);
	}

	@Test
	public void levelsWithoutStoryPagesLeaveThePaintDoneSoTheNextFrameComes() throws Exception {
		// The private painting flag is read by reflection; left true, no further frame would be
		// painted.
		java.lang.reflect.Field painting = GameScreen.class.getDeclaredField("painting");
		painting.setAccessible(true);
		// Level 1 starts in play, level 9 in its cutscene: the two ways out of the story screen.
		for (int level : new int[] { 1, 9 }) {
			play(level);
			assertFalse("level " + level, painting.getBoolean(s));
		}
	}

	@Test
	public void theMapIsDrawnAtTheCameraUnderTheOpeningCutscene() {
		play(4);
		frame();
		assertEquals(1, GameScene.phase);
		int[] below = new int[1];
		// Samples the pixel 4 px below the player's feet in screen space, camera subtracted and
		// shifted to whole pixels; the map buffer is cleared to black, so any other colour means
		// tiles were drawn.
		buffer.getRGB(below, 0, 1, (player().posX - s.cameraX >> 10), (player().posY - s.cameraY >> 10) + 4, 1, 1);
		assertNotEquals("the floor under the player's feet", 0, below[0] & 0xffffff);
	}

	@Test
	public void job13_theEndingCutsceneReturnsToTheMenuWithLevel11Saved() throws Exception {
		play(21);
		talk(200);
		assertEquals(2, s.screen);
		assertEquals(1, s.menuFirst);
		// Level 21's ending writes level 11 to the store.
		assertEquals(11, savedRecord()[0]);
	}

	@Test
	public void job15_cameraFollowsThePlayerAndCellsSpawnAndReleaseObjects() {
		play(0);
		assertEquals("clamped at the map's left edge", 0, s.cameraX);
		assertNotNull("the barrel of cell 0", GameScene.slots[1]);
		assertNull(GameScene.slots[5]);
		player().posX = 560 << 10;
		frame();
		// The camera moves at most 10 px a frame toward its target.
		assertEquals("one 10 px step a frame", 10 << 10, s.cameraX);
		frames(51);
		// 52 steps of up to 10 px cover the 512 px to 560 - 48.
		assertEquals((560 - 48) << 10, s.cameraX);
		assertNull("out of the cells in view", GameScene.slots[1]);
		assertNull("far from the player", GameScene.slots[2]);
		assertTrue(GameScene.slots[5].active);
	}

	@Test
	public void aBarrelToPickUpIsStillThereWhenThePlayerWalksUpToIt() {
		int[][] levelAndRecord = {{0, 1}, {2, 0}};
		for (int[] walk : levelAndRecord) {
			play(walk[0]);
			talk(20);
			// Walks in 10 px hops so the cells come into view one by one, as on foot.
			for (int x = 240; x <= x(13, walk[1]); x += 10) {
				goTo(x);
			}
			Actor barrel = GameScene.objects[13][0];
			assertTrue("level " + walk[0], barrel.active);
			assertEquals(x(13, walk[1]) << 10, barrel.posX);
		}
	}

	@Test
	public void job16_deathShowsMissionFailedThenContinueRestartsAtTheCheckpoint() {
		play(0);
		goTo(760);
		frame();
		// Standing at 760 stores it as the checkpoint.
		assertEquals(760 << 10, player().savedX);
		player().hitPoints = 0;
		until(6, 40);
		frames(10);
		assertTrue(g.shows("任 务 失 败"));
		key(SOFT_R);
		until(4, 12);
		assertEquals(760 << 10, player().posX);
		assertEquals(10, player().hitPoints);
	}

	@Test
	public void job17_leftSoftKeyAndHidingPauseIntoTheMenuAndReturnToGame() {
		play(0);
		hold(RIGHT, 5);
		frame();
		int x = player().posX;
		key(SOFT_L);
		assertEquals(2, s.screen);
		frames(10);
		assertTrue(g.shows("返回游戏"));
		assertEquals(0, s.selected);
		key(FIVE);
		until(4, 12);
		frame();
		assertEquals("the level goes on where it was", x, player().posX);
		// Hiding the screen also opens the menu.
		s.hideNotify();
		assertEquals(2, s.screen);
		assertEquals(0, s.menuFirst);
	}

	@Test
	public void job18_levelAndSoundAreKeptAcrossARestart() {
		startToMenu();
		// Item 3 turns sound off and item 1 goes to the loading screen for the saved level.
		choose(3);
		assertEquals("sound off", 0, GameMIDlet.saveData[1]);
		choose(1);
		until(3, 12);
		frames(6);
		key(FIVE);
		key(SOFT_R);
		// talk(600) plays level 11's cutscene through to its end.
		talk(600);
		assertEquals("level 11's cutscene ended in level 0", 0, s.level);
		// A new run: the classes' first values and a screen that reads the store on its first frame.
		GameMIDlet.saveData = new byte[] { 11, 1 };
		// A fresh screen with default saveData reads the store on its first frame; {0, 0} shows
		// that level 0 and sound off were both stored.
		s = new GameScreen(midlet);
		s.stopThread();
		frame();
		assertArrayEquals(new byte[] { 0, 0 }, GameMIDlet.saveData);
	}
}
