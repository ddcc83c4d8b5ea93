package app.game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * The frames of one actor type, entry type of /res/frame.bin: a frame count, then 11 bytes a
 * frame (box left, top, right, bottom, alt box left, top, right, bottom, length in ticks, image
 * left, image top, all signed but the length), then the PNG every frame draws.
 */
public final class FrameSet {

	private static FrameSet[] cache = new FrameSet[30];

	public int[] boxLeft, boxTop, boxRight, boxBottom;
	public int[] altBoxLeft, altBoxTop, altBoxRight, altBoxBottom;
	private short[] lengths;
	private int[] imageX, imageY;
	private Image image;
	public int extentLeft, extentTop, extentRight, extentBottom;

	public static final FrameSet load(int type) {
		if (cache[type] == null) {
			cache[type] = new FrameSet(GameMIDlet.loadBytes("/res/frame.bin", type));
		}
		return cache[type];
	}

	/** Drops the cached set of type so that the next load reads it again. */
	public static final void unload(int type) {
		if (type != 0) {
			cache[type] = null;
		}
	}

	/** Before a level change: every set but the player's is let go. */
	public static final void prepare() {
		for (int i = 1; i < cache.length; i++) {
			cache[i] = null;
		}
		System.gc();
	}

	/** After a level change: the player's set is read again and handed to the surviving pool. */
	public static final void reload() {
		cache[0] = null;
		FrameSet frames = load(0);
		if (GameScene.objects[0] != null) {
			for (int i = 0; i < GameScene.objects[0].length; i++) {
				GameScene.objects[0][i].frames = frames;
			}
		}
	}

	private FrameSet(byte[] data) {
		int count = data[0] & 0xff;
		boxLeft = new int[count];
		boxTop = new int[count];
		boxRight = new int[count];
		boxBottom = new int[count];
		altBoxLeft = new int[count];
		altBoxTop = new int[count];
		altBoxRight = new int[count];
		altBoxBottom = new int[count];
		lengths = new short[count];
		imageX = new int[count];
		imageY = new int[count];
		int off = 1 + count * 11;
		image = Image.createImage(data, off, data.length - off);
		extentLeft = extentTop = Integer.MAX_VALUE;
		extentRight = extentBottom = Integer.MIN_VALUE;
		for (int i = 0; i < count; i++) {
			off = 1 + i * 11;
			boxLeft[i] = data[off];
			boxTop[i] = data[off + 1];
			boxRight[i] = data[off + 2];
			boxBottom[i] = data[off + 3];
			altBoxLeft[i] = data[off + 4];
			altBoxTop[i] = data[off + 5];
			altBoxRight[i] = data[off + 6];
			altBoxBottom[i] = data[off + 7];
			lengths[i] = (short) (data[off + 8] & 0xff);
			imageX[i] = data[off + 9];
			imageY[i] = data[off + 10];
			extentLeft = Math.min(extentLeft, imageX[i]);
			extentTop = Math.min(extentTop, imageY[i]);
			extentRight = Math.max(extentRight, imageX[i] + image.getWidth());
			extentBottom = Math.max(extentBottom, imageY[i] + image.getHeight());
		}
	}

	public final int frameCount() {
		return lengths.length;
	}

	public final short frameLength(int frame) {
		return lengths[frame];
	}

	/** Draws the frame in the low 16 bits of flags at x, y, mirrored by its flip bits. */
	public final void draw(Graphics g, int x, int y, int flags, int animTick, int mirror, int layer) {
		int frame = flags & 0xffff;
		if (frame >= lengths.length) {
			return;
		}
		int left = imageX[frame];
		int top = imageY[frame];
		int transform = Sprite.TRANS_NONE;
		if ((flags & 0x80000000) != 0) {
			left = -left - image.getWidth();
			transform = Sprite.TRANS_MIRROR;
		}
		if ((flags & 0x40000000) != 0) {
			top = -top - image.getHeight();
			transform = transform == Sprite.TRANS_NONE ? Sprite.TRANS_MIRROR_ROT180 : Sprite.TRANS_ROT180;
		}
		g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x + left, y + top,
				Graphics.TOP | Graphics.LEFT);
	}
}
