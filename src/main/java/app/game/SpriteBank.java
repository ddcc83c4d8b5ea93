package app.game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A bank of image pieces, entry id of /res/bank.bin: a frame count, then 4 bytes a frame (left,
 * top, width, height in the image), then the PNG. Bank 12 holds the HUD (frames 0-14) and the
 * box corners (15-18).
 */
public final class SpriteBank {

	public static SpriteBank[] sprites = new SpriteBank[16];

	private Image image;
	private int[] frames;

	public static final void load(int id) {
		byte[] data = GameMIDlet.loadBytes("/res/bank.bin", id);
		SpriteBank bank = new SpriteBank();
		int count = data[0] & 0xff;
		bank.frames = new int[count * 4];
		for (int i = 0; i < bank.frames.length; i++) {
			bank.frames[i] = data[1 + i] & 0xff;
		}
		bank.image = Image.createImage(data, 1 + count * 4, data.length - 1 - count * 4);
		sprites[id] = bank;
	}

	/** Draws a piece at x, y with the sprite transform and anchor given; 0 and 0 draw it as is. */
	public final void drawFrame(Graphics g, int x, int y, int frame, int transform, int anchor) {
		g.drawRegion(image, frames[frame * 4], frames[frame * 4 + 1], frames[frame * 4 + 2],
				frames[frame * 4 + 3], transform, x, y, anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
	}
}
