/*
 * Drives levels 13 and 0 frame by frame and checks where actors stop against solid tiles and which
 * tile kinds kill whom. Positions are 1024 to the pixel, so every check shifts them right by 10 to
 * compare whole pixels.
 */
package app.game;

import static org.junit.Assert.*;

import org.junit.Test;

/** Collisions at tile edges, and the tile kinds that kill. Level 13 is the empty hall, played. */
public class CollisionTest extends GameTest {

	@Test
	public void fromAnyHeightTheFeetEndOneRowIntoTheFloor() {
		play(13);
		GameScene.phase = 2;
		for (int h = 1; h < 80; h += 13) {
			// Each drop starts h px above row 208, for h of 1, 14, 27, 40, 53, 66 and 79.
			player().posY = (208 - h) << 10;
			frames(12);
			assertEquals("dropped " + h + " px", 209, player().posY >> 10);
			assertTrue(player().onGround);
		}
	}

	@Test
	public void aJumpUnderALedgeStopsOnePixelBelowIt() {
		play(13);
		GameScene.phase = 2;
		goTo(270);
		key(UP);
		int top = 999;
		for (int i = 0; i < 8; i++) {
			frame();
			top = Math.min(top, player().posY >> 10);
		}
		// The expected top adds 30 to the head's 161, so posY sits 30 px below the head.
		assertEquals("head at 161 under the ledge's underside at 160", 161 + 30, top);
	}

	@Test
	public void aFastShotStopsAtAThinStepInsteadOfPassingIt() {
		play(0);
		Actor shot = GameScene.getInstance().spawnObject(13, -1);
		shot.setOrientation(0);
		shot.posX = 140 << 10;
		shot.posY = 268 << 10;
		shot.speedX = 15 << 10;
		frame();
		frame();
		// At 15 px a frame from 140, two frames would reach 170; the 6 px added is the shot's
		// right edge.
		assertEquals("its right edge stops at 159, before the step at 160", 159, (shot.posX >> 10) + 6);
	}

	@Test
	public void spikesKillThePlayerAndThornsKillEnemies() {
		play(0);
		GameScene.bounceTipPending = GameScene.pickUpTipPending = GameScene.wallTipPending = false;
		EnemyPlane soldier = (EnemyPlane) GameScene.objects[2][0];
		soldier.posX = 350 << 10;
		frame();
		assertEquals("under the thorns at 336-368", 0, soldier.lives);
		goTo(956);
		frames(4);
		assertEquals("fell onto the spikes", 0, player().hitPoints);
	}
}
