package app.game;

import static org.junit.Assert.*;

import org.junit.Test;

/** Positions are 1024 to the pixel; the camera and the tile map work in whole pixels. */
public class FixedPointTest extends GameTest {

	@Test
	public void recordsPlaceActorsOnWholePixels() {
		play(0);
		assertEquals(40 << 10, player().posX);
		assertEquals(x(2) << 10, GameScene.objects[2][0].posX);
		assertEquals(272 << 10, GameScene.objects[2][0].posY);
	}

	@Test
	public void theCameraSettlesOnAWholePixelBehindAPlayerBetweenPixels() {
		play(0);
		goTo(600);
		player().posX += 700;
		frames(3);
		assertEquals((600 - 48) << 10, s.cameraX);
	}

	@Test
	public void theCameraStopsAtTheMapsEdges() {
		play(0);
		goTo(1000);
		frames(20);
		assertEquals((1056 - 176) << 10, s.cameraX);
		goTo(20);
		frames(20);
		assertEquals(0, s.cameraX);
	}
}
