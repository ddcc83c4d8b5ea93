/*
 * Plays real maps with keys and frames to check each player move. The moves are a jump, walking
 * into a step and climbing it, crouching and crawling under a low ceiling, sliding into a barrel
 * and throwing it, chained attacks, holding on a wall and kicking off, and falling into water.
 * Results are read from the player's frameIndex, fixed-point position and speed, and from
 * Player.stateFlags, where bit 8 marks a wall hold and bit 0x10 water.
 */
package app.game;

import static org.junit.Assert.*;

import org.junit.Test;

/** Job 9: the player's moves on the real maps, then the rules of each move. */
public class PlayerTest extends GameTest {
	Player p;

	/** Plays level n with its first-time tips off, so no tip stops play. */
	void level(int n) {
		play(n);
		GameScene.bounceTipPending = GameScene.pickUpTipPending = GameScene.wallTipPending = GameScene.waterTipPending = false;
		p = player();
	}

	@Test
	public void job9_jumpInPlaceWalkIntoAStepAndClimbItWithADiagonalJump() {
		level(0);
		frame();
		// floor keeps the standing y so the landing can be checked exactly.
		int floor = p.posY;
		key(UP);
		frames(3);
		assertTrue("up", p.posY < floor - (30 << 10));
		frames(6);
		assertEquals("back down", floor, p.posY);
		hold(RIGHT, 20);
		assertEquals("the step at x 160 stops the box's right edge at 159", 152, p.posX >> 10);
		frame();
		// Key 51, the 3 key in MIDP codes, is the diagonal jump to the right.
		key(51);
		frames(6);
		assertEquals("on the step's top at 256", 257, p.posY >> 10);
		assertTrue(p.onGround);
	}

	@Test
	public void crouchThenCrawlUnderALowCeilingWhereJumpingIsBlocked() {
		level(0);
		goTo(770);
		key(DOWN);
		assertEquals(12, p.frameIndex);
		key(DOWN);
		assertEquals(13, p.frameIndex);
		frames(8);
		// Starting at 770, six crawling frames at 10 px give 830; the other two frames of the
		// eight are spent without moving.
		assertEquals("crawled 6 frames at 10 px", 830, p.posX >> 10);
		assertEquals(12, p.frameIndex);
		key(UP);
		frames(2);
		assertEquals("the tunnel's ceiling keeps him down", 12, p.frameIndex);
	}

	@Test
	public void slideThenPickUpTheBarrelAheadAndThrowIt() {
		level(0);
		goTo(100);
		frame();
		// Key 57, the 9 key, starts the slide toward the barrel.
		s.keyPressed(57);
		frame();
		assertEquals("slide", 10, p.frameIndex);
		key(FIVE);
		assertEquals("pick-up", 19, p.frameIndex);
		assertTrue(p.holdingItem);
		assertFalse("the barrel left the map", GameScene.objects[13][0].active);
		// Twelve frames let the pick-up finish before the throw.
		frames(12);
		key(FIVE);
		frames(2);
		Actor thrown = p.thrownItem;
		assertTrue(thrown.active);
		assertEquals(8192, thrown.speedX);
		assertFalse(p.holdingItem);
	}

	@Test
	public void attackChainsWhenTheFirstBlowLands() {
		level(0);
		goTo(405);
		frame();
		key(FIVE);
		assertEquals(14, p.frameIndex);
		frame();
		assertTrue("the blow landed", Player.attackLanded);
		// Because the first blow landed, a second attack chains into frame 15.
		key(FIVE);
		frames(6);
		assertEquals(15, p.frameIndex);
	}

	@Test
	public void aBounceIntoAWallHoldsOnItUntilTheKickOff() {
		level(0);
		goTo(270);
		hold(RIGHT, 3);
		frame();
		key(UP);
		key(51);
		assertEquals("bounce", 9, p.frameIndex);
		// The loop waits at most 12 frames for the bounce to end.
		for (int i = 0; i < 12 && p.frameIndex == 9; i++) {
			frame();
		}
		assertEquals("held on the wall on the way down", 11, p.frameIndex);
		assertTrue((Player.stateFlags & 8) != 0);
		int y = p.posY;
		// While held on the wall, y stays fixed over several frames.
		frames(3);
		assertEquals(y, p.posY);
		// Key 49, the 1 key, kicks off upward at 15 px a frame and to the left, away from the wall
		// on the right.
		key(49);
		assertEquals(-15360, p.speedY);
		assertTrue(p.speedX < 0);
	}

	@Test
	public void fallingIntoWaterSplashesAndJumpingOutLeavesIt() {
		level(3);
		hold(RIGHT, 10);
		frame();
		// Walking right off the start drops the player into water, which sets bit 0x10 and shows
		// the splash.
		assertTrue((Player.stateFlags & 0x10) != 0);
		assertEquals("the splash", 1, p.splash.frameIndex);
		assertEquals("standing in water", 22, p.frameIndex);
		key(UP);
		frames(2);
		assertEquals(0, Player.stateFlags & 0x10);
	}
}
