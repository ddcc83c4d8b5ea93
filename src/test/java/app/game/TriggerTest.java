/*
 * Walks the player into trigger areas and checks each action. The actions are a tip dialog, a
 * checkpoint, a plank that appears and goes, a level change that saves, the escort's scripted
 * stops, and a story area. The story area halts the player until its dialog and cutscene move play
 * to the next level.
 */
package app.game;

import static org.junit.Assert.*;

import org.junit.Test;

/** Job 12: each trigger action, reached by walking into its area. */
public class TriggerTest extends GameTest {

	@Test
	public void job12_tipCheckpointPlatformAndLevelChangeAlongLevel0() throws Exception {
		play(0);
		goTo(200);
		assertEquals("tip", 0, GameScene.phase);
		assertEquals(2, GameScene.tipIndex);
		talk(20);
		assertEquals(2, GameScene.phase);
		goTo(760);
		frame();
		// The checkpoint stores the x where it was reached, in fixed point.
		assertEquals("checkpoint", 760 << 10, player().savedX);
		goTo(915);
		frame();
		Actor plank = GameScene.objects[22][0];
		assertTrue("the plank appears", plank.active);
		assertEquals(956 << 10, plank.posX);
		goTo(850);
		frame();
		assertFalse("and goes when the player leaves", plank.active);
		goTo(1030);
		frame();
		assertEquals(3, s.screen);
		// Leaving level 0 leads to level 12, which is also written to the record.
		assertEquals(12, s.level);
		assertEquals(12, savedRecord()[0]);
	}

	@Test
	public void theEscortIsScriptedByItsOwnAreasAndThePlayers() {
		play(2);
		talk(20);
		EnemyPlane escort = (EnemyPlane) GameScene.objects[6][0];
		escort.posX = 255 << 10;
		frames(2);
		// Here hitCount holds the escort's scripted state: 6 waits, 8 stops and 1 walks on.
		assertEquals("waits for the player", 6, escort.hitCount);
		goTo(480);
		escort.posX = 525 << 10;
		frames(2);
		assertEquals("stops", 8, escort.hitCount);
		goTo(570);
		frame();
		assertEquals("walks on when the player comes", 1, escort.hitCount);
		assertEquals(1, escort.phase);
	}

	@Test
	public void aStoryAreaStopsThePlayerForItsDialogThenTheCutsceneMovesOn() throws Exception {
		play(3);
		GameScene.waterTipPending = false;
		goTo(980);
		frame();
		assertEquals(1, GameScene.phase);
		// Entering the story area sets phase 1 and zeroes the player's speed.
		assertEquals(0, player().speedX);
		talk(200);
		assertEquals(3, s.screen);
		assertEquals(4, s.level);
		assertEquals(4, savedRecord()[0]);
	}
}
