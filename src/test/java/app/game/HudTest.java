/*
 * Reads what one frame drew through the recording Graphics and checks the gauge, the item icon and
 * the boss bar at their fixed places as hit points, the held flag and the boss's lives change.
 */
package app.game;

import static org.junit.Assert.*;

import org.junit.Test;

/** Job 14: the health gauge, the held item's icon and a boss's bar. */
public class HudTest extends GameTest {

	@Test
	public void job14_gaugeFollowsHitPointsIconShowsTheHeldItemBarFollowsTheBoss() {
		play(10);
		talk(200);
		player().hitPoints = 7;
		frame();
		// Width 42 is 7 hit points at 6 px each.
		assertArrayEquals("gauge piece 4 of bank 12, 7 x 6 px wide", new int[] { 42, 6 }, g.pieceAt(30, 2));
		assertNull("no item held", g.pieceAt(148, 2));
		player().holdingItem = true;
		EnemyPlane boss = (EnemyPlane) GameScene.objects[6][0];
		boss.lives = 4;
		frame();
		assertNotNull(g.pieceAt(148, 2));
		int[] bar = null;
		for (int[] line : g.lines) {
			// Keeps the last line drawn at y 200, which is the boss bar.
			bar = line[1] == 200 ? line : bar;
		}
		// 4 lives at 12 px each run from 52 to 96.
		assertArrayEquals("from x 50 + 2, 12 px a life", new int[] { 52, 200, 50 + 4 * 12 - 2, 200 }, bar);
		player().hitPoints = 0;
		frame();
		assertNull("no gauge at 0", g.pieceAt(30, 2));
	}
}
