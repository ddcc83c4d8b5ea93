/*
 * Plays levels 0, 9 and 10 and checks fights through the fields they leave behind: lives,
 * frameIndex, speed, cooldown, wall hits and, after the last blow on a boss, the next level and
 * the saved record.
 */
package app.game;

import static org.junit.Assert.*;

import org.junit.Test;

/** Job 10: enemies hurt and are hurt; a boss's defeat saves and moves the level on. */
public class EnemyTest extends GameTest {

	@Test
	public void job10_theLastBlowOnTheBossSavesAndLoadsTheNextLevel() throws Exception {
		play(10);
		// talk(200) presses through the opening dialogs until phase 2 begins.
		talk(200);
		EnemyPlane boss = (EnemyPlane) GameScene.objects[6][0];
		boss.lives = 1;
		goTo((boss.posX >> 10) - 15);
		key(FIVE);
		assertEquals(0, boss.lives);
		assertEquals("staggered", 2, boss.frameIndex);
		// Waits at most 30 frames for the loading screen of the next level.
		until(3, 30);
		assertFalse(boss.active);
		assertEquals(21, s.level);
		// The record store must hold 21 too, not just the level field.
		assertEquals(21, savedRecord()[0]);
	}

	@Test
	public void aDashToTheMapsLeftEdgeEndsAgainstItsWall() {
		play(9);
		talk(200);
		EnemyPlane boss = (EnemyPlane) GameScene.objects[4][0];
		goTo(300);
		boss.posX = 40 << 10;
		boss.setOrientation(-2147483637);
		// -8192 is 8 px a frame leftwards; eight frames from x 40 are more than enough to reach
		// the wall.
		boss.speedX = -8192;
		boss.hitLeft = false;
		boss.hitCount = 2;
		frames(8);
		assertTrue(boss.hitLeft);
		assertEquals("the dash is over", 0, boss.hitCount);
		// The box's left edge, posX plus boxLeft, must end at 9.
		assertEquals("one pixel right of the wall column", 8 + 1 - boss.boxLeft, boss.posX >> 10);
	}

	@Test
	public void aSoldierNearbyStrikesAndKnocksThePlayerAway() {
		play(0);
		goTo(x(2, 1) - 15);
		int hit = 0;
		for (; hit < 30 && player().hitPoints == 10; hit++) {
			frame();
		}
		// More than 10 frames at full health show the strike is delayed.
		assertTrue("it waits before striking", hit > 10);
		assertEquals(9, player().hitPoints);
		assertEquals("hurt", 2, player().frameIndex);
		// -6144 is 6 px a frame to the left, away from the soldier.
		assertEquals("pushed away from the soldier on his right", -6144, player().speedX);
		assertTrue(player().cooldown > 0);
	}

	@Test
	public void aCrawlIntoASoldierTakesOneLifeForTheWholeContact() {
		play(0);
		EnemyPlane soldier = (EnemyPlane) GameScene.objects[2][1];
		goTo(x(2, 1) - 30);
		int lives = soldier.lives;
		key(DOWN);
		key(DOWN);
		assertEquals("staggered by the crawl's first frame", 3, soldier.frameIndex);
		frames(4);
		assertEquals("crawled on through him", 13, player().frameIndex);
		// Four frames of contact during the crawl still cost only one life.
		assertEquals(lives - 1, soldier.lives);
	}
}
