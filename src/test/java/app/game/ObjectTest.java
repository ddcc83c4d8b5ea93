/*
 * Puts each kind of object into play on a level that holds it and checks its rule. The objects are
 * shots and barrels meeting walls, enemies and the raft, fire jets, barrel launchers, blocks and
 * gates, crates, the heart, the water line, the raft and sinking logs. Objects are reached through
 * GameScene.objects, indexed by type and then slot. Extra ones come from spawnObject(type, -1),
 * followed by setOrientation and a position. Positions and speeds are fixed point with 10 fraction
 * bits, so 270 << 10 is x 270 and 8192 is 8 px a frame.
 */
package app.game;

import static org.junit.Assert.*;

import org.junit.Test;

/** Job 11: each kind of object on the levels that hold it. */
public class ObjectTest extends GameTest {
	Player p;

	/**
	 * Starts level n with all four first-time tips cleared so none halts play, and keeps its
	 * player in p.
	 */
	GameScene level(int n) {
		GameScene scene = play(n);
		GameScene.bounceTipPending = GameScene.pickUpTipPending = GameScene.wallTipPending = GameScene.waterTipPending = false;
		p = player();
		return scene;
	}

	/** Spawns a shot or barrel (frame 0) at posX, posY moving right at 8 px a frame. */
	private Actor launch(GameScene scene, int type, int posX, int posY) {
		Actor actor = scene.spawnObject(type, -1);
		actor.setOrientation(0);
		actor.posX = posX;
		actor.posY = posY;
		actor.speedX = 8192;
		return actor;
	}

	@Test
	public void job11_aShotStopsAtAWallThenGoes() {
		GameScene scene = level(1);
		// From x 270 at 8 px a frame, the shot reaches the wall at 288 within three frames and
		// stops there with speed 0.
		Actor shot = launch(scene, 8, 270 << 10, 250 << 10);
		frames(3);
		assertEquals("stopped at the wall at x 288", 1, shot.frameIndex);
		assertEquals(0, shot.speedX);
		// Seven more frames pass before the stopped shot is gone.
		frames(7);
		assertFalse(shot.active);
	}

	@Test
	public void aThrownBarrelHurtsAnEnemyAndLeavesASpark() {
		GameScene scene = level(0);
		EnemyPlane soldier = (EnemyPlane) GameScene.objects[2][0];
		goTo(x(2) - 60);
		int lives = soldier.lives;
		// The barrel starts 20 px left of the soldier and 10 px above him, so it meets him within
		// four frames and takes 5 lives.
		Actor barrel = launch(scene, 13, soldier.posX - (20 << 10), soldier.posY - (10 << 10));
		frames(4);
		assertEquals(lives - 5, soldier.lives);
		assertFalse(barrel.active);
		// Slot 0 of type 20 holds the spark left by the hit.
		assertTrue(GameScene.objects[20][0].active);
	}

	@Test
	public void aBarrelThatHitsAWallWhileEverySparkIsInUseJustGoes() {
		GameScene scene = level(1);
		goTo(220);
		// spawnObject returns null once every type-20 slot is taken, so this loop fills them all
		// before the barrel is launched.
		for (Actor spark; (spark = scene.spawnObject(20, -1)) != null;) {
			spark.setOrientation(0);
		}
		Actor barrel = launch(scene, 13, 270 << 10, 250 << 10);
		frames(3);
		assertFalse(barrel.active);
	}

	@Test
	public void aShotOnTheRaftTakesOneFromItsBar() {
		GameScene scene = level(7);
		Platform raft = (Platform) GameScene.objects[18][0];
		Actor shot = scene.spawnObject(8, -1);
		shot.setOrientation(0);
		// The shot is placed right on the raft so that it hits in the first frame.
		shot.posX = raft.posX;
		shot.posY = raft.posY;
		frame();
		assertEquals(4, raft.hitsLeft);
		assertEquals(1, shot.frameIndex);
	}

	@Test
	public void aLogThatHitsTheRaftTakesOneFromItsBarWhileItBreaks() {
		GameScene scene = level(7);
		Platform raft = (Platform) GameScene.objects[18][0];
		int calls = raft.hitsLeft;
		Actor log = scene.spawnObject(19, -1);
		log.setOrientation(0);
		log.posX = raft.posX;
		log.posY = raft.posY;
		frames(4);
		// The log records one hit of its own while the raft's count drops by one.
		assertEquals(1, log.hitCount);
		assertEquals(calls - 1, raft.hitsLeft);
	}

	@Test
	public void aFireJetBurnsWithoutGoingAndSwitchesEvery30Ticks() {
		level(1);
		goTo(x(10));
		frame();
		assertEquals(9, p.hitPoints);
		Actor jet = GameScene.objects[10][0];
		assertTrue(jet.active);
		int frame = jet.frameIndex;
		// Thirty-one frames take the jet past one 30-tick switch, so the low bit of its frame
		// flips.
		frames(31);
		assertEquals(frame ^ 1, jet.frameIndex);
	}

	@Test
	public void aLauncherSendsABarrelLeftEvery40Ticks() {
		GameScene scene = level(1);
		goTo(x(11) + 40);
		scene.releaseObject(GameScene.objects[5][0].index);
		Missile launcher = (Missile) GameScene.objects[11][0];
		Actor barrel = null;
		// Up to 42 frames cover one 40-tick launch. A barrel counts only when it is active and
		// moving left at 8 px a frame.
		for (int i = 0; i < 42 && barrel == null; i++) {
			frame();
			for (Actor a : GameScene.objects[13]) {
				barrel = a.active && a.speedX == -8192 ? a : barrel;
			}
		}
		assertNotNull(barrel);
		// 16000 in fixed point is about 15.6 px ahead of the launcher.
		assertEquals("launched 16000 ahead", launcher.posX - 16000, barrel.posX);
	}

	@Test
	public void aBlockIsStoodOnAndAGateStopsTheWalk() {
		level(1);
		goTo(x(15));
		// Dropped from y 230, the player lands on the block whose top is at 256.
		p.posY = 230 << 10;
		frames(6);
		assertEquals("on the 16 px block", 256, p.posY >> 10);
		assertTrue(p.onGround);
		goTo(x(16) - 30);
		hold(RIGHT, 6);
		// As with the step in PlayerTest, the player's x sits 7 px left of his box's right edge.
		// That edge stops 1 px short of the gate's edge at x(16) - 8.
		assertEquals("the gate's left edge is 8 px left of it", x(16) - 8 - 1 - 7, p.posX >> 10);
	}

	@Test
	public void aCrateCarriesThePlayerStandingOnIt() {
		level(1);
		goTo(x(17));
		p.posY = 240 << 10;
		frames(6);
		assertTrue(p.onPlatform17);
		assertEquals(256, p.posY >> 10);
	}

	@Test
	public void theHeartHealsFourUpToTen() {
		level(1);
		p.hitPoints = 3;
		goTo(x(21));
		frame();
		// 3 plus 4 gives 7, and the used heart shows frame 1 before going.
		assertEquals(7, p.hitPoints);
		Actor heart = GameScene.objects[21][0];
		assertEquals(1, heart.frameIndex);
		frames(8);
		assertFalse(heart.active);
		p.hitPoints = 8;
		// A second heart placed on the player checks the cap: 8 plus 4 stops at 10.
		heart = GameScene.getInstance().spawnObject(21, -1);
		heart.setOrientation(0);
		heart.posX = p.posX;
		heart.posY = p.posY;
		frame();
		assertEquals(10, p.hitPoints);
	}

	@Test
	public void theWaterLineFollowsTheCamera() {
		GameScene scene = level(3);
		goTo(400);
		frames(2);
		// The overlay stays 96 px right of the camera, at a fixed y of 306.
		assertEquals(s.cameraX + (96 << 10), scene.overlay.posX);
		assertEquals(306, scene.overlay.posY >> 10);
	}

	@Test
	public void theRaftCarriesThePlayerRight() {
		level(7);
		Actor raft = GameScene.objects[18][0];
		frame();
		int x = p.posX, rx = raft.posX;
		frames(5);
		// The raft moves 4 px (4096) a frame, 20 px over five frames, and the player standing on
		// it moves by the same amount.
		assertEquals(rx + 5 * 4096, raft.posX);
		assertEquals("carried as far", raft.posX - rx, p.posX - x);
	}

	@Test
	public void aLogSinksAfterThePlayerStepsOffThenComesBack() {
		level(8);
		goTo(x(19));
		Platform log = (Platform) GameScene.objects[19][0];
		int y = log.posY;
		p.posY = y - (10 << 10);
		frames(3);
		// Missile.slotIndex holds the slot of the log the player stands on.
		assertEquals("stands on it", log.index, Missile.slotIndex);
		// Stepping 40 px off lets the log sink more than 8 px within three frames.
		p.posX += 40 << 10;
		frames(3);
		assertTrue("sinking", log.posY > y + (8 << 10));
		// Forty frames are enough for the log to rise back to exactly its resting y.
		frames(40);
		assertEquals("back at rest", y, log.posY);
	}
}
