/*
 * Holds one game object's state: position and motion in fixed point with 10 fractional bits (value
 * >> 10 gives pixels), collision boxes taken from the current frame, and an animation tick. create
 * picks the subclass for a type code. loadData reads position and orientation from a byte record.
 * activate binds the object to the GameScene singleton and resets per-type state. update
 * integrates speed into position. The collide methods read posX/velX/posY/velY and rewrite velX or
 * velY so a step stops at a solid tile or at an object in GameScene.objects[16].
 */
package app.game;

import javax.microedition.lcdui.Graphics;

public class Actor {

	public int index;

	// 위치, 이동변수
	public int posX, posY, velX, velY, speedX, speedY, accelX, accelY,
			maxSpeedX, maxSpeedY;

	// 기타
	protected int type;
	protected int cooldown;
	protected int flags;
	protected int frameIndex;
	protected int layerBits;
	protected boolean hasLayerBits;
	protected boolean animationEnded;
	protected boolean looping;
	protected int animTick;
	protected short animLength;
	public boolean active;
	protected int boxLeft, boxRight, boxTop, boxBottom;
	protected int altBoxLeft, altBoxRight, altBoxTop, altBoxBottom;

	// 일반적인 오브젝트 필드
	public int layer;
	protected int gravity;
	protected int pauseTimer;
	protected byte[] data;

	// 참조변수
	protected FrameSet frames;
	protected GameScreen level;
	protected GameScene world;
	protected TileGrid tileMap;

	// 충돌체크
	public boolean onGround, hitLeft, hitRight, hitCeiling;
	public int hitCount;

	public int timestamp;
	public int mirror;

	/**
	 * Starts inactive with gravity 4166, about 4.07 pixels per frame squared (4166 / 1024).
	 */
	public Actor(int type, FrameSet frames) {
		this.type = type;
		this.frames = frames;
		active = false;
		gravity = 4166;
	}

	/**
	 * Tests run in order. Types 18 to 22 and 25 to 26 are caught before the type < 10 test. Type 8,
	 * types 10 to 17, 23, 24, 27 and 29 end up as Missile, which the casts in activate rely on.
	 */
	public static final Actor create(int type, FrameSet frames) {
		if (type == 0) {
			return new Player(type, frames);
		}

		if (type >= 18 && type <= 22) {
			return new Platform(type, frames);
		}
		if (type == 25 || type == 26) {
			return new Platform(type, frames);
		}
		if (type < 10 && type != 8) {
			return new EnemyPlane(type, frames);
		}
		if (type == 28) {
			return new Actor(type, frames);
		}
		// Also reached by type 30 and above; negative types fall into the EnemyPlane branch
		// instead.
		return new Missile(type, frames);
	}

	/**
	 * Record layout read here: bytes 1-2 give X and bytes 3-4 give Y in pixels, shifted into fixed
	 * point. Byte 5 packs a frame number in its low 6 bits and the flip bits in bits 7 and 6; byte
	 * 6 is the mirror value. For example data[5] = 0xC3 gives flags 0xC0000003: frame 3, flipped
	 * both ways. Always returns true.
	 */
	protected boolean loadData(byte[] data) {
		posX = GameMIDlet.readInt(data, 1, 2) << 10;
		posY = GameMIDlet.readInt(data, 3, 2) << 10;
		mirror = data[6];
		int flags = data[5] & 0x3F;
		if ((data[5] & 0x80) != 0) {
			flags |= 0x80000000;
		}
		if ((data[5] & 0x40) != 0) {
			flags |= 0x40000000;
		}
		setOrientation(flags);
		velY = 0;
		velX = 0;
		speedY = 0;
		speedX = 0;
		accelY = 0;
		accelX = 0;
		// Caps are 15872 / 1024 = 15.5 pixels per frame across and 0x5000 / 1024 = 20 down.
		maxSpeedX = 15872;
		maxSpeedY = 0x5000;
		cooldown = 0;
		layer = 0;
		looping = true;
		gravity = 4166;
		pauseTimer = 0;
		this.data = data;
		return true;
	}

	/**
	 * On levels 11, 14, 15 and 16 only the index, references and hitCount are set, and every
	 * per-type reset below is skipped.
	 */
	public final Actor activate(int index) {
		this.index = index;
		active = true;
		world = GameScene.getInstance();
		level = world.world;
		tileMap = world.viewport;
		hitCount = 0;
		if (level.level == 11 || level.level == 14 || level.level == 15 || level.level == 16) {
			return this;
		}
		switch (type) {
		case 16: {
			stampTime();
			((Missile) this).enabled = false;
			((Missile) this).delay = data[10];
		}
			break;
		case 19: {
			((Platform) this).phase = 0;
			hitCount = 0;
			((Platform) this).pending = 0;
			stampTime();
		}
			break;
		case 18: {
			stampTime();
			((Platform) this).phase = 0;
			((Platform) this).hitsLeft = 5;
			((Platform) this).maxHits = 5;
			hitCount = 0;
		}
			break;
		case 8:
		case 12:
		case 13: {
			maxSpeedX = 10240;
			maxSpeedY = 10240;
			speedX = 0;
			speedY = 0;
			accelX = 0;
			accelY = 0;
			((Missile) this).enabled = false;
			onGround = false;
			hitLeft = false;
			hitRight = false;
			hitCeiling = false;
			looping = false;
			setFallSpeed(0);
		}
			break;
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
		{

			((EnemyPlane) this).lightHitStreak = 0;
			switch (type) {
			case 4: {
				((EnemyPlane) this).lives = 20;
				((EnemyPlane) this).reserved = 20;
			}
				break;
			case 5: {
				((EnemyPlane) this).hooked = false;
				((EnemyPlane) this).lives = 5;
				((EnemyPlane) this).reserved = 5;
			}
				break;
			case 6: {
				if (level.level == 3) {
					return this;
				} else {
					// Byte 7 of this object's GameScene.objectData row picks 130 lives instead of
					// 10; on level 3 type 6 returns before any speed setup or stampTime.
					if (GameScene.objectData[index][7] == 2) {
						((EnemyPlane) this).lives = 130;
						((EnemyPlane) this).reserved = 130;
					} else {
						((EnemyPlane) this).lives = 10;
						((EnemyPlane) this).reserved = 10;
					}
				}
			}
				break;
			default: {
				((EnemyPlane) this).lives = 5;
				((EnemyPlane) this).reserved = 5;
			}
				break;
			}
			maxSpeedX = GameScreen.scrollSpeedX;
			if (type == 3 || type == 6) {
				// Types 3 and 6 get a vertical cap of 25 pixels per frame, dropping to 10 for type
				// 6 when data[7] is 1.
				maxSpeedY = 1024 * 25;
				if (type == 6) {
					switch (data[7]) {
					case 1: {
						maxSpeedY = 1024 * 10;
					}
						break;
					}
				}
				((EnemyPlane) this).phase = 0;
			} else {
				maxSpeedY = GameScreen.scrollSpeedY;
			}
			setFallSpeed(4166);
			// On level 7 type 5 starts in phase 1 with gravity turned off, overriding the
			// setFallSpeed(4166) just above.
			if (level.level == 7 && type == 5) {
				((EnemyPlane) this).phase = 1;
				setFallSpeed(0);
			} else {
				((EnemyPlane) this).phase = 0;
			}
			((EnemyPlane) this).lockX = posX;
			((EnemyPlane) this).lockY = posY;
			((EnemyPlane) this).hitByFrame14 = false;
			((EnemyPlane) this).hitByFrame15 = false;
			((EnemyPlane) this).hitByFrame16 = false;
			((EnemyPlane) this).hitByFrame13 = false;

			hitLeft = false;
			hitRight = false;
			hitCeiling = false;

			onGround = true;
			stampTime();
		}
			break;
		case 10:
		case 11:
		case 15:
		case 23: {
			// Type 11 with data[8] == 3 is marked inactive in GameScene.active unless its pending
			// slot is set.
			if (type == 11 && data[8] == 3) {
				GameScene.active[index] = false;
				stampTime();
				if (GameScene.pending[index]) {
					GameScene.active[index] = true;
				}
			}
			if (data[8] == 0) {
				timestamp = world.getPlayer().frameCounter;
			}
			if (type == 10 && (data[8] == 2 || data[8] == 3) && data[9] == 0 && GameScene.pending[index]) {
				((Missile) this).enabled = true;
			} else {
				((Missile) this).enabled = false;
			}
			looping = false;
			// Delay mapping: 0 stays 0, 1 becomes 10, and any other byte is used as read, so 7
			// gives 7 and bytes above 127 read as negative.
			switch (data[10]) {
			case 0: {
				((Missile) this).delay = 0;
			}
				break;
			case 1: {
				((Missile) this).delay = 10;
			}
				break;
			default: {
				((Missile) this).delay = data[10];
			}
				break;
			}
		}
			break;
		case 14: {
			if (GameScene.pending[index]) {
				setOrientation(data[5] + 1);
			}
			timestamp = 0;
			((Missile) this).enabled = false;
		}
			break;
		case 17: {
			hitCount = 0;
			if (data[5] == 2) {
				((Missile) this).enabled = true;
			} else {
				((Missile) this).enabled = false;
			}
			setFallSpeed(4166);
		}
			break;
		}
		return this;
	}

	public final void release() {
		world.removeObject(index);
	}

	// 데이터 설정
	public final void setOrientation(int orientation) {
		// Low 16 bits select the frame. An out-of-range frame returns after storing flags, leaving
		// the boxes and the animation state as they were.
		flags = orientation;
		int frame = flags & 0xffff;
		if (frame < 0 || frame > frames.frameCount()) {
			return;
		}
		// 좌우 반전
		if ((flags & 0x80000000) == 0) {
			boxLeft = frames.boxLeft[frame];
			boxRight = frames.boxRight[frame];
			altBoxLeft = frames.altBoxLeft[frame];
			altBoxRight = frames.altBoxRight[frame];
		} else {
			// A horizontal flip negates and swaps the edges, so a box from -4 to 10 becomes -10 to
			// 4; the vertical flip below works the same way.
			boxLeft = -frames.boxRight[frame];
			boxRight = -frames.boxLeft[frame];
			altBoxLeft = -frames.altBoxRight[frame];
			altBoxRight = -frames.altBoxLeft[frame];
		}
		// 상하 반전
		if ((flags & 0x40000000) == 0) {
			boxTop = frames.boxTop[frame];
			boxBottom = frames.boxBottom[frame];
			altBoxTop = frames.altBoxTop[frame];
			altBoxBottom = frames.altBoxBottom[frame];
		} else {
			boxTop = -frames.boxBottom[frame];
			boxBottom = -frames.boxTop[frame];
			altBoxTop = -frames.altBoxBottom[frame];
			altBoxBottom = -frames.altBoxTop[frame];
		}
		animLength = frames.frameLength(frame);
		animTick = 0;
		animationEnded = false;
		frameIndex = frame;
		// The top four flag bits, which include both flip bits, are kept as layerBits.
		layerBits = flags & 0xf0000000;
		hasLayerBits = (flags & 0xf0000000) != 0;
	}

	// 애니메이션 구동
	public final void advanceAnimation() {
		// When the tick reaches animLength, a looping animation wraps to 0 and a one-shot stays on
		// its last tick (animLength - 1). animationEnded is set in both cases and is cleared only
		// by setOrientation.
		animTick++;
		if (animTick >= animLength) {
			if (looping) {
				animTick = 0;
			} else {
				animTick--;
			}
			animationEnded = true;
		}
	}

	// 애니메이션 종료 check
	public final boolean isAnimationEnded() {
		return animationEnded;
	}

	// 프레임 업데이트
	public void update() {
		advanceAnimation();
		// Velocity takes the speed from before this frame's acceleration. With speedX 15000,
		// accelX 2000 and cap 15872, posX moves 15000 and speedX is clamped to 15872 for the next
		// frame.
		velX = speedX;
		velY = speedY;
		speedX += accelX;
		// The cap is only checked in the direction of acceleration, so a speed already past the
		// cap with opposite or zero acceleration is kept.
		if (accelX > 0 && speedX > maxSpeedX) {
			speedX = maxSpeedX;
		}
		if (accelX < 0 && speedX < -maxSpeedX) {
			speedX = -maxSpeedX;
		}
		speedY += accelY;
		if (accelY > 0 && speedY > maxSpeedY) {
			speedY = maxSpeedY;
		}
		if (accelY < 0 && speedY < -maxSpeedY) {
			speedY = -maxSpeedY;
		}
		posX += velX;
		posY += velY;

	}

	public void afterMove() {
	}

	public final void draw(Graphics g, int cameraX, int cameraY) {
		// Converts to screen pixels relative to the camera offset (cameraX, cameraY).
		int x = (posX >> 10) - cameraX;
		int y = (posY >> 10) - cameraY;
		frames.draw(g, x, y, flags, animTick, mirror, layer);
	}

	/**
	 * Edges are inclusive pixel coordinates. A zero-width or zero-height box on either side never
	 * overlaps.
	 */
	public final boolean overlaps(int x1, int y1, int x2, int y2) {
		if (boxLeft == boxRight || boxTop == boxBottom) {
			return false;
		}
		if (x1 == x2 || y1 == y2) {
			return false;
		}
		int actor_x1 = (posX >> 10) + boxLeft;
		int actor_x2 = (posX >> 10) + boxRight;
		int actor_y1 = (posY >> 10) + boxTop;
		int actor_y2 = (posY >> 10) + boxBottom;
		if (actor_x2 < x1 || actor_x1 > x2 || actor_y2 < y1 || actor_y1 > y2) {
			return false;
		}
		return true;
	}

	/**
	 * boxKind 0 uses the main box and 1 the alternate box. Any other kind leaves a zero box, which
	 * overlaps rejects. The box is placed at atX/atY in fixed point, not at the current position.
	 */
	protected final boolean collidesWith(Actor actor, int boxKind, int atX, int atY, int shiftMode) {
		int actor_x1 = 0;
		int actor_x2 = 0;
		int actor_y1 = 0;
		int actor_y2 = 0;
		switch (boxKind) {
		case 0:
			actor_x1 = boxLeft;
			actor_x2 = boxRight;
			actor_y1 = boxTop;
			actor_y2 = boxBottom;
			break;

		case 1:
			actor_x1 = altBoxLeft;
			actor_x2 = altBoxRight;
			actor_y1 = altBoxTop;
			actor_y2 = altBoxBottom;
			break;
		}

		switch (shiftMode) {
		case 0:
			actor_x1 += atX >> 10;
			actor_x2 += atX >> 10;
			actor_y1 += atY >> 10;
			actor_y2 += atY >> 10;
			break;
		case 1:
			actor_x1 += atX >> 10;
			actor_x2 += atX >> 10;
			actor_y1 += atY >> 10;
			// Shift mode 1 raises the bottom edge by 9 pixels. Any mode other than 0 or 1 leaves
			// the box unshifted.
			actor_y2 += (atY >> 10) - 9;
			break;
		default:
			break;
		}
		return actor.overlaps(actor_x1, actor_y1, actor_x2, actor_y2);
	}

	/**
	 * Same test as collidesWith, placed at the current position with no shift.
	 */
	protected final boolean touches(Actor actor, int boxKind) {
		int actor_x1 = 0;
		int actor_x2 = 0;
		int actor_y1 = 0;
		int actor_y2 = 0;
		switch (boxKind) {
		case 0:
			actor_x1 = boxLeft;
			actor_x2 = boxRight;
			actor_y1 = boxTop;
			actor_y2 = boxBottom;
			break;

		case 1:
			actor_x1 = altBoxLeft;
			actor_x2 = altBoxRight;
			actor_y1 = altBoxTop;
			actor_y2 = altBoxBottom;
			break;
		}
		actor_x1 += posX >> 10;
		actor_x2 += posX >> 10;
		actor_y1 += posY >> 10;
		actor_y2 += posY >> 10;
		return actor.overlaps(actor_x1, actor_y1, actor_x2, actor_y2);
	}

	protected final boolean canMoveBlock() {
		if (index >= GameScene.typeCount) {
			return true;
		}
		return false;
	}

	/**
	 * Sets both the stored gravity and the current vertical acceleration, so collideFloor and
	 * collideCeiling restore this value when nothing stops the fall.
	 */
	protected final void setFallSpeed(int speed) {
		gravity = speed;
		accelY = gravity;
	}

	protected final boolean collideLeft() {
		if (velX >= 0) {
			return false;
		}
		// Scans every row of the box, moving left from the current left edge to the predicted one
		// in tile steps. Tile value 1 is solid. For type 17 the bottom tile row is left out.
		int left = (posX >> 10) + (velX >> 10) + boxLeft;// left
		int startX = (posX >> 10) + boxLeft;// x
		int top = (posY >> 10) + (velY >> 10) + boxTop;// top
		int bottom = (posY >> 10) + (velY >> 10) + boxBottom;// bottom
		if (type == 17) {
			bottom -= tileMap.tileHeight;
		}
		int xSpace = tileMap.tileWidth;
		int ySpace = tileMap.tileHeight;
		for (int y = top; y <= bottom; y += ySpace) {
			for (int x = startX; x >= left; x -= xSpace) {
				if (tileMap.tileAt(x, y) == 1) {// 벽에 부딪혔을때
					speedX = 0;
					// Drops the fractional part of posX so the corrected step lands on a whole
					// pixel.
					posX &= 0xfffffc00;
					// The tile X is aligned down to 8 pixels and the left edge is set at aligned +
					// 9; for x = 37 the left edge ends at 32 + 9 = 41.
					velX = ((x & 0xfffffff8) + 9 << 10) - (posX + (boxLeft << 10));
					hitLeft = true;
					return true;
				}
			}
		}
		Actor actor;
		if ((actor = findCollider(posX + velX, posY, 0)) != null) {
			speedX = 0;
			// When an object in GameScene.objects[16] blocks the move, the left edge is placed one
			// pixel right of that object's right edge.
			velX = actor.posX + (actor.boxRight << 10) - (posX + (boxLeft << 10)) + 1024;
			hitLeft = true;
			return true;
		}
		hitLeft = false;
		return false;
	}

	protected final boolean collideRight() {
		if (velX <= 0) {
			return false;
		}
		int startX = (posX >> 10) + boxRight;
		int right = (posX >> 10) + (velX >> 10) + boxRight;
		int top = (posY >> 10) + (velY >> 10) + boxTop;
		int bottom = (posY >> 10) + (velY >> 10) + boxBottom;
		if (type == 17) {
			bottom -= tileMap.tileHeight;
		}
		int xSpace = tileMap.tileWidth;
		int ySpace = tileMap.tileHeight;
		for (int y = top; y <= bottom; y += ySpace) {
			for (int x = startX; x <= right; x += xSpace) {
				if (tileMap.tileAt(x, y) == 1) {// 벽에 부딪혔을때
					speedX = 0;
					posX &= 0xfffffc00;
					// The right edge is set at the 8-aligned tile X minus 1; for x = 37 it ends at
					// 31.
					velX = ((x & 0xfffffff8) - 1 << 10) - (posX + (boxRight << 10));
					hitRight = true;
					return true;
				}
			}
		}
		Actor actor;
		if ((actor = findCollider(posX + velX, posY, 0)) != null) {
			speedX = 0;
			// The right edge is placed one pixel left of the blocking object's left edge.
			velX = actor.posX + (actor.boxLeft << 10) - (posX + (boxRight << 10)) - 1024;
			hitRight = true;
			return true;
		}
		hitRight = false;
		return false;
	}

	protected final boolean collideFloor() {
		if (velY < 0) {
			return false;
		}

		int left = (posX >> 10) + (velX >> 10) + boxLeft;
		int right = (posX >> 10) + (velX >> 10) + boxRight;
		int startY = (posY >> 10) + boxBottom;
		int endY;
		// While still rising (speedY < 0) and velY is not negative, the scan end is pulled up 2
		// pixels.
		if (speedY >= 0) {
			endY = (posY >> 10) + (velY >> 10) + boxBottom;
		} else {
			endY = (posY >> 10) + (velY >> 10) + boxBottom - 2;
		}
		int xSpace = tileMap.tileWidth;
		int ySpace = tileMap.tileHeight;
		for (int x = left; x <= right; x += xSpace) {
			for (int y = startY; y <= endY; y += ySpace) {
				if (tileMap.tileAt(x, y) == 1) {// 벽에 부딪혔을때
					speedY = 0;
					accelY = 0;
					// The bottom edge snaps to the 8-aligned tile Y; for y = 45 it lands at 40.
					// Vertical acceleration is cleared while standing.
					velY = (((y & 0xfffffff8) << 10) - ((posY + (boxBottom << 10))));
					onGround = true;
					return true;
				}
			}
		}
		accelY = gravity;
		onGround = false;
		return false;
	}

	protected final boolean collideCeiling() {
		if (velY >= 0) {
			return false;
		}
		// Columns are inset 8 pixels on each side, so a ceiling tile brushed only by a box corner
		// is ignored.
		int left = (posX >> 10) + (velX >> 10) + boxLeft + 8;
		int right = (posX >> 10) + (velX >> 10) + boxRight - 8;
		int top = (posY >> 10) + (velY >> 10) + boxTop;
		int startY = (posY >> 10) + boxTop;
		int xSpace = tileMap.tileWidth;
		int ySpace = tileMap.tileHeight;
		for (int x = left; x <= right; x += xSpace) {
			for (int y = startY; y >= top; y -= ySpace) {
				if (tileMap.tileAt(x, y) == 1) {// 벽에 부딪혔을때
					speedY = 0;
					// The top edge is set at the 8-aligned tile Y plus 9; for y = 45 it ends at
					// 49.
					velY = ((y & 0xfffffff8) + 9 << 10) - (posY + (boxTop << 10));
					hitCeiling = true;
					return true;
				}
			}
		}
		accelY = gravity;
		hitCeiling = false;
		return false;
	}

	public final void stampTime() {
		timestamp = world.getPlayer().frameCounter;
	}

	/**
	 * Uses a strict comparison: with a stamp of 100 and elapseTime 30, this returns true from
	 * frame counter 131.
	 */
	public final boolean isTimeElapsed(int localTimestamp, int elapseTime) {
		if (world.getPlayer().frameCounter - localTimestamp > elapseTime) {
			return true;
		}
		return false;
	}

	public boolean takeHit(int hitKind, int x, int y, int sourceType, int damage) {
		return true;
	}

	/**
	 * Returns the first active object in GameScene.objects[16] whose box overlaps this actor's
	 * main box placed at atX/atY, or null if the group is null or none overlaps. It reads every
	 * element's active field, so none may be null.
	 */
	public final Actor findCollider(int atX, int atY, int shiftMode) {
		if (GameScene.objects[16] == null) {
			return null;
		}
		for (int i = 0; i < GameScene.objects[16].length; i++) {

			if (GameScene.objects[16][i].active) {
				if(collidesWith(GameScene.objects[16][i], 0, atX, atY, shiftMode)) {
					return GameScene.objects[16][i];
				}
			}
		}
		return null;
	}

	public final boolean isOnScreen() {
		int flipX;
		int flipY;
		// cooldown is decremented on every call while it is nonzero. The object is hidden when the
		// count reaches zero or is even, which makes it blink. This applies to types 0 and 8
		// always, and to types 2 to 7 only on frame 6.
		if (cooldown != 0 && (--cooldown <= 0 || (cooldown & 1) == 0) && type <= 8 && type != 1
				&& (type <= 1 || type >= 8 || frameIndex == 6)) {
			return false;
		}
		int screenX = (posX >> 10) - (level.cameraX >> 10);
		int screenY = (posY >> 10) - (level.cameraY >> 10);
		// A horizontal flip swaps and negates the frame set's extents, as in setOrientation,
		// before testing against the 176 x 208 screen.
		int xBoundsRight = (flipX = flags & 0x80000000) != 0 ? -frames.extentLeft : frames.extentRight;
		int xBoundsLeft = flipX != 0 ? -frames.extentRight : frames.extentLeft;
		// 화면 크기 176 x 208
		if (screenX + xBoundsRight >= 0 && screenX + xBoundsLeft <= 176) {
			int yBoundsBottom = (flipY = flags & 0x40000000) != 0 ? -frames.extentTop : frames.extentBottom;
			int yBoundsTop = flipY != 0 ? -frames.extentBottom : frames.extentTop;
			if (screenY + yBoundsBottom >= 0 && screenY + yBoundsTop <= 208) {
				return true;
			}
		}
		return false;
	}

}
