/*
 * Moves a platform-game player through a tile grid and runs its state machine. update() turns
 * speedX/speedY into tile-sized steps, and the collide and land helpers clip each step against
 * solid tiles and scene objects. afterMove() then changes the animation frame from hit points,
 * timers and the key from level.peekKey(). The action methods (jump, bounce, dash, bumpWall,
 * bounceBack, bounceOffEnemy) set the speeds and accelerations that update() integrates. They also
 * set the static stateFlags bits that every branch reads. The code also writes shared game state:
 * GameScene tips and phase, Missile.slotIndex, spawned effect objects, and level.screen on death.
 */
package app.game;

public final class Player extends Actor {

    /**
     * Static, so every Player shares it. In this class bit 1 is the grounded state, set on
     * landing. Bit 2 is the airborne state, set by jumps, knockback and leaving a ledge. Bit 4
     * allows one mid-air bounce. Bit 8 is the wall state from bumpWall. Bit 0x10 is set by
     * checkHeightZone below the level's water line. Bit 0x20 marks the 25 px band under that line,
     * plus the calls of entering and just after leaving. loadData resets it to 1.
     */
    public static int stateFlags;
    /**
     * Static and read by attack frames 14 and 15: their tick-1 hit effect and their chained
     * follow-up need it true. It is cleared when an attack starts from frame 0 and when frame 14
     * chains into frame 15.
     */
    public static boolean attackLanded;
    // posY at the start of the last update
    public static int updateStartY;

    /**
     * Last type 13 object spawned by throwItem; it becomes null when spawnObject returned null.
     */
    public Missile thrownItem;
    /**
     * Set by update() when a frame-9 move bumps into sideCollider. bounceBack runs, and clears it,
     * once overlaps(sideCollider) turns false.
     */
    public boolean pendingBounce = false;
    /**
     * Starts at 10 in loadData. takeHit subtracts damage and clamps at 0, and a probed tile of
     * value 4 in any collision helper sets it to 0. At 0 or below afterMove runs the death branch.
     */
    public int hitPoints;

    /**
     * Latched when key 16 is read during frame 15. Together with attackLanded and a random roll,
     * it lets frame 15 chain into frame 16.
     */
    public boolean thirdAttackQueued;

    /**
     * Set when a type 13 object is picked up from frame 10. It makes key 16 start a throw (frame
     * 20 on the ground, 17 in the air) instead of an attack; throwItem clears it.
     */
    public boolean holdingItem = false;

    /**
     * True from a grounded jump that found a climbable step until climbTimer runs out on the
     * ground or takeHit cancels it. While true, afterMove skips updateState and all key handling.
     */
    public boolean climbing = false;

    /**
     * Rise in pixels above takeOffY needed before checkClimbHeight switches to frame 10. It is 16
     * or 32 when hasLayerBits is clear and 17 or 33 when it is set.
     */
    public int blockHeight;
    public boolean nearBlock;

    /**
     * posY when bounce() started. updateState leaves frame 9 for frame 8 once posY is back at this
     * value or larger.
     */
    public int bounceStartY;

    /**
     * Type 26 object spawned on entering water; the previous one is released first, so only the
     * latest is referenced.
     */
    public Platform splash;
    /**
     * Set by landOnGround while supported by a type 17 or 18 object and cleared when no support is
     * found; a tile landing also clears onPlatform17.
     */
    public boolean onPlatform17 = false;
    public boolean onPlatform18 = false;
    public boolean snapToFarSide = false;
    /**
     * Actor returned by findCollider in the last blocked side step; update() tests overlaps
     * against it to set and release pendingBounce.
     */
    public Actor sideCollider;
    /**
     * True when the last side step was stopped by an actor rather than a tile. A frame-9 bump is
     * then decided by overlaps(sideCollider) instead of checkWallLeft/Right.
     */
    public boolean againstCollider = false;

    /**
     * When false, checkStateTransitions ignores all keys, while updateState and the frame logic in
     * afterMove still run.
     */
    public boolean transitionsEnabled = true;

    /**
     * frameCounter value when a timed state began (frames 10, 11, 13, the wall state and a hit).
     * updateState compares frameCounter minus this against shortDelay, longDelay or stateDelay.
     */
    public int stateStartFrame;

    /**
     * Written by checkHeadroom on every updateState call in frames 12 and 13; canPerformAction
     * reads it only in those two frames.
     */
    public boolean canAct = true;

    /**
     * Frame 13 returns to frame 12 once frameCounter - stateStartFrame reaches this value; the
     * test is >=, so 6 ends it on the sixth counted frame.
     */
    public int stateDelay = 6;

    public boolean secondAttackQueued;

    /**
     * Movement plan rebuilt by update() each call. tileSpanX/Y count the tile columns or rows the
     * leading box edge passes through from start to end of the move, and moveStepsX/Y count the
     * steps still to take. offsetX/Y hold, in fixed point, the distance between the end position
     * and the last tile boundary, stored negative when moving toward lower coordinates.
     */
    public int tileSpanX;
    public int tileSpanY;
    public int moveStepsX;
    public int moveStepsY;
    public int offsetX;
    public int offsetY;

    public int takeOffY;

    /**
     * Incremented once per afterMove call; it is the clock for every stateStartFrame delay.
     */
    public int frameCounter;

    /**
     * Frames before frame 11 calls bounceBack (longDelay) and before frame 10 stops (shortDelay).
     * Both tests use >, so 12 ends the state on the 13th counted frame and 6 on the 7th.
     */
    public int longDelay = 12;
    public int shortDelay = 6;

    /**
     * Position and facing used by restorePosition, which does nothing while savedX is 0.
     */
    public int savedX = 0;
    public int savedY = 0;
    public int savedFacing = 0;

    /**
     * Grounded afterMove calls left before a climb ends; every climb start sets it to 3.
     */
    public int climbTimer;

    public Player(int type, FrameSet frames) {
        super(type, frames);
    }

    /**
     * Resets the player to a grounded, full-health state after the base class reads its data;
     * restorePosition calls it again. Because stateFlags is static, the reset reaches every
     * Player. The fall speed 4166 equals the gravity accelY used throughout this class, about 4.07
     * px per frame per frame with 10 fractional bits.
     */
    @Override
    protected final boolean loadData(byte[] data) {
        super.loadData(data);
        setFallSpeed(4166);
        hitPoints = 10;
        stateFlags = 1;
        onGround = true;
        hitCeiling = false;
        hitLeft = false;
        hitRight = false;
        // The speed limits come from the screen scroll speeds. update() clamps only in the
        // direction of the current acceleration.
        maxSpeedX = GameScreen.scrollSpeedX;
        maxSpeedY = GameScreen.scrollSpeedY;
        holdingItem = false;
        thrownItem = null;
        return true;
    }

    /**
     * Each call advances the state machine in priority order: death, water entry, recoil frames 2
     * and 3, climbing, the attack and throw frames 14 to 20, then updateState and key handling.
     * Every earlier branch returns, so no new key action starts while dead, recoiling, climbing or
     * in frames 14 to 20. The one exception is queuing follow-up attacks in frames 14 and 15.
     */
    public final void afterMove() {
        frameCounter++;
        // Death handling. Once grounded or in water, motion is frozen; in water it is replaced by
        // a steady sink of 4 px per frame (0x1000). The first call chooses animation 5 and stamps
        // the time. Later calls in frame 5 wait for isTimeElapsed(timestamp, 20) before setting
        // level.screen to 6. A dead player still in the air only leaves the wall state and keeps
        // the motion update() gives it.
        if (hitPoints <= 0) {
            if (onGround || (stateFlags & 0x10) != 0) {
                // cooldown is only set when it is 0, so a value already left by takeHit is kept.
                if (cooldown == 0) {
                    cooldown = 20;
                }
                speedX = 0;
                speedY = 0;
                accelX = 0;
                accelY = 0;
                if ((stateFlags & 0x10) != 0) {
                    speedY = 0x1000;
                }
                if (frameIndex == 5) {
                    if (isTimeElapsed(timestamp, 20)) {
                        level.screen = 6;
                        level.step = 0;
                    }
                    return;
                }
                setOrientation(5 | layerBits);
                stampTime();
                return;
            }
            if ((stateFlags & 8) != 0) {
                bounceBack();
            }
            checkHeightZone();
            return;
        }
        // checkHeightZone returns true only on the call where the player crosses the water line
        // going down. The splash and the one-time water tip therefore happen once per entry.
        if (checkHeightZone()) {
            if (splash != null) {
                splash.release();
            }
            // A null result from spawnObject skips the splash setup, and splash stays null.
            splash = (Platform) world.spawnObject(26, -1);
            if (splash != null) {
                splash.setOrientation(1);
                splash.posX = posX;
                splash.posY = posY;
                splash.looping = false;
            }
            // Each pending tip flag shows its tip once: the phase switches to PHASE_TIP, entry 4
            // of /res/tip.bin is loaded and the flag is cleared.
            if (GameScene.waterTipPending) {
                GameScene.phase = GameScene.PHASE_TIP;
                GameScreen.textLines = GameScreen.loadStrings(4, "/res/tip.bin");
                GameScene.tipIndex = 4;
                GameScene.waterTipPending = false;
            }
        }
        // Recoil frames from bounceOffEnemy. Frame 2 turns into 3 once speedY is no longer
        // negative. Frame 3 turns into falling frame 8 once cooldown is below 12, re-arming the
        // air bounce with bit 4, or only stops horizontal motion if dead. Landing (bit 1) ends the
        // recoil in frame 0 from either frame.
        if (frameIndex == 2 || frameIndex == 3) {
            if (speedY >= 0 && frameIndex != 3) {
                setOrientation(3 | layerBits);
            }
            if (frameIndex == 3 && cooldown < 12) {
                if (hitPoints > 0) {
                    setOrientation(8 | layerBits);
                    looping = true;
                    stateFlags |= 4;
                } else {
                    speedX = 0;
                }
            }
            if ((stateFlags & 1) != 0) {
                setOrientation(0 | layerBits);
                looping = true;
                speedX = 0;
            }
            return;
        }
        // While climbing, the climb is checked each frame. After landing it ends on the third
        // grounded frame.
        if (climbing) {
            // checkClimbHeight switches to frame 10 once the rise since takeOffY reaches
            // blockHeight. After that it returns early because frameIndex is 10, so the climb
            // fires only once.
            checkClimbHeight();
            if (onGround) {
                // Because this branch returns before updateState, frame 10 reached by climbing is
                // not ended by the shortDelay timer. Only climbTimer ends it.
                climbTimer--;
                if (climbTimer == 0) {
                    climbing = false;
                    setOrientation(0 | layerBits);
                    speedX = 0;
                    speedY = 0;
                }
            }
            return;
        }
        // Frames 14 to 20 run to the end of their animation, and only tick 1 of an animation
        // spawns its effect or throw. Frame 18 has no case here and only returns.
        if (frameIndex >= 14 && frameIndex <= 20) {
            switch (frameIndex) {
                case 14:
                    // Key 16 during frame 14 only latches the follow-up; the chain is decided when
                    // the animation ends.
                    if (level.peekKey() == 16) {
                        secondAttackQueued = true;
                    }
                    // Fires on tick 1 only, so spawnHitEffect runs once per playthrough of the
                    // animation.
                    if (attackLanded && animTick == 1 && !isAnimationEnded()) {
                        spawnHitEffect();
                    }
                    if (isAnimationEnded()) {
                        if (secondAttackQueued && attackLanded) {
                            setOrientation(0xf | layerBits);
                            attackLanded = false;
                            return;
                        }
                        setOrientation(0 | layerBits);
                        looping = true;
                        return;
                    }
                    break;
                case 15:
                    if (level.peekKey() == 16) {
                        thirdAttackQueued = true;
                    }
                    if (attackLanded && animTick == 1 && !isAnimationEnded()) {
                        spawnHitEffect();
                    }
                    if (isAnimationEnded()) {
                        // Java's % keeps the sign of nextInt(), so the remainder runs from -4 to
                        // 4. Only a remainder of 4 blocks the third hit, about one roll in ten for
                        // a uniformly drawn int.
                        if (thirdAttackQueued && attackLanded && GameMIDlet.random.nextInt() % 5 <= 3) {
                            setOrientation(0x10 | layerBits);
                            return;
                        }
                        setOrientation(0 | layerBits);
                        looping = true;
                        return;
                    }
                    break;
                case 16:
                    // Frame 16 spawns its effect without checking attackLanded, unlike frames 14
                    // and 15.
                    if (!(animTick != 1 || isAnimationEnded())) {
                        spawnHitEffect();
                    }
                    if (isAnimationEnded()) {
                        setOrientation(0 | layerBits);
                        looping = true;
                        return;
                    }
                    break;
                // Frame 17 is the airborne throw; when it ends, resumeAirFrame picks frame 7 or 8
                // from the current vertical speed.
                case 17:
                    if (!(animTick != 1 || isAnimationEnded())) {
                        throwItem();
                    }
                    if (isAnimationEnded()) {
                        looping = true;
                        resumeAirFrame();
                        return;
                    }
                    break;
                // Frame 19 follows a pick-up in the key 16 handler; it ends in frame 0 with
                // horizontal motion stopped.
                case 19:
                    if (isAnimationEnded()) {
                        setOrientation(0 | layerBits);
                        looping = true;
                        speedX = 0;
                        return;
                    }
                    break;
                case 20:
                    if (!(animTick != 1 || isAnimationEnded())) {
                        throwItem();
                    }
                    if (isAnimationEnded()) {
                        looping = true;
                        setOrientation(0 | layerBits);
                        return;
                    }
                    break;
            }
            return;
        }
        // updateState applies the timed and speed-driven frame changes first.
        // checkStateTransitions may then override them from the current key in the same call.
        updateState();
        checkStateTransitions();
    }

    /**
     * Frame changes driven by time or motion rather than keys. Speeds are in 1/1024 px per frame,
     * so 8192 is 8 px and 5120 is 5 px per frame. After jump() with accelY 4166, speedY runs
     * -15360, -11194, -7028, -2862; frame 6 becomes 7 at -2862, the first value within ±5120.
     */
    private void updateState() {
        switch (frameIndex) {
            case 1:
                // Frame 1 keeps a dash going: when speedX has been zeroed, for instance by a tile
                // collision, the 8 px per frame dash speed is restored in the hasLayerBits
                // direction.
                if (speedX == 0) {
                    if (hasLayerBits) {
                        speedX = -8192;
                        return;
                    } else {
                        speedX = 8192;
                        return;
                    }
                }
                return;
            case 6:
                if (speedY < -5120 || speedY > 5120) {
                    return;
                }
                setOrientation(7 | layerBits);
                return;
            case 7:
                if (speedY > 5120 || onGround) {
                    setOrientation(8 | layerBits);
                    return;
                }
                return;
            case 8:
                if ((stateFlags & 1) != 0) {
                    setOrientation(0 | layerBits);
                    return;
                }
                return;
            case 9:
                if ((stateFlags & 1) != 0) {
                    setOrientation(0 | layerBits);
                    return;
                } else if ((stateFlags & 2) != 0 && posY >= bounceStartY) {
                    setOrientation(8 | layerBits);
                    return;
                } else {
                    return;
                }
            case 10:
                // The test is > shortDelay, so with 6 the frame-10 step ends on the seventh
                // counted frame, stopping and returning to frame 0.
                if (frameCounter - stateStartFrame > shortDelay) {
                    speedX = 0;
                    setOrientation(0 | layerBits);
                    return;
                }
                return;
            case 11:
                if (frameCounter - stateStartFrame > longDelay) {
                    bounceBack();
                    return;
                }
                return;
            case 12:
                checkHeadroom();
                return;
            case 13:
                // Frame 13 is the fast move started by key 8; after stateDelay frames it drops
                // back to frame 12 and stops. Headroom is re-checked in both frames so
                // canPerformAction stays current.
                if (frameCounter - stateStartFrame >= stateDelay) {
                    setOrientation(0xc | layerBits);
                    speedX = 0;
                }
                checkHeadroom();
                return;
            default:
                return;
        }
    }

    /**
     * Maps the key code from level.peekKey() to actions. The switch compares whole values, so any
     * value outside the listed cases does nothing, including two listed values added together.
     * Grounded moves in cases 1, 2, 4, 32 and 128 need frame 0, 12 or 22 and canPerformAction.
     */
    private void checkStateTransitions() {
        if (!transitionsEnabled) {
            return;
        }
        switch (level.peekKey()) {
            case 0:
                if ((stateFlags & 1) != 0) {
                    if ((stateFlags & 0x10) == 0) {
                        // With no key, a grounded player outside water returns to frame 0 and
                        // stops. Frames 12, 13, 10 and 19 are excluded and end by their own timers
                        // or animation.
                        if (!(frameIndex == 0 || frameIndex == 12 || frameIndex == 13 || frameIndex == 10 || frameIndex == 19)) {
                            setOrientation(0 | layerBits);
                            speedX = 0;
                        }
                        if (!onPlatform17 || frameIndex == 0 || frameIndex != 12) {
                            return;
                        }
                        return;
                    } else if (flags != 22) {
                        setOrientation(0x16 | layerBits);
                        speedX = 0;
                        return;
                    } else {
                        return;
                    }
                } else if ((stateFlags & 2) != 0) {
                    // With no key in the air, horizontal acceleration is dropped; in water, frame
                    // 8 also stops horizontal drift.
                    accelX = 0;
                    if ((stateFlags & 0x10) != 0 && frameIndex == 8) {
                        speedX = 0;
                        return;
                    }
                    return;
                } else {
                    return;
                }
            case 1:
                if ((stateFlags & 1) != 0) {
                    // Key 1 dashes toward negative x with dash(1). In frame 12 with hasLayerBits
                    // clear, the press only calls setOrientation(-2147483636) and does not dash.
                    // The same call is made when canPerformAction refuses.
                    if (frameIndex == 0 || frameIndex == 12 || frameIndex == 22) {
                        if (canPerformAction()) {
                            if (frameIndex == 12) {
                                if (hasLayerBits) {
                                    dash(1);
                                    return;
                                } else {
                                    setOrientation(-2147483636);
                                    return;
                                }
                            }
                            dash(1);
                            return;
                        }
                        setOrientation(-2147483636);
                        return;
                    }
                    return;
                } else if ((stateFlags & 2) != 0) {
                    return;
                } else {
                    return;
                }
            case 2:
                if ((stateFlags & 1) != 0) {
                    // Mirror of key 1: key 2 dashes toward positive x, and in frame 12 with
                    // hasLayerBits set it only calls setOrientation(12).
                    if (frameIndex == 0 || frameIndex == 12 || frameIndex == 22) {
                        if (canPerformAction()) {
                            if (frameIndex == 12) {
                                if (hasLayerBits) {
                                    setOrientation(12);
                                    return;
                                } else {
                                    dash(2);
                                    return;
                                }
                            }
                            dash(2);
                            return;
                        }
                        setOrientation(12);
                        return;
                    }
                    return;
                } else if ((stateFlags & 2) != 0) {
                    return;
                } else {
                    return;
                }
            case 4:
                if ((stateFlags & 1) != 0) {
                    // Key 4 on the ground jumps straight up. In the air it spends the single
                    // bounce allowed by bit 4. bounce clears that bit; jump, bounceOffEnemy,
                    // bumpWall, the end of recoil and landing on an object set it again. In water,
                    // each press in frame 8 starts another jump.
                    if ((frameIndex == 0 || frameIndex == 12 || frameIndex == 22) && canPerformAction()) {
                        jump(3);
                        return;
                    }
                    return;
                } else if ((stateFlags & 2) != 0) {
                    if ((stateFlags & 4) != 0 && (stateFlags & 0x10) == 0) {
                        bounce(3);
                    }
                    if ((stateFlags & 0x10) != 0 && frameIndex == 8) {
                        jump(3);
                        return;
                    }
                    return;
                } else {
                    return;
                }
            case 8:
                if ((stateFlags & 1) != 0) {
                    // Key 8 from frame 0 enters frame 12. From frame 12 it starts frame 13 at 10
                    // px per frame in the hasLayerBits direction and restarts the stateDelay
                    // timer. In the wall state it lets go through bounceBack.
                    if (frameIndex == 0) {
                        setOrientation(0xc | layerBits);
                        return;
                    } else if (frameIndex == 12) {
                        setOrientation(0xd | layerBits);
                        if (hasLayerBits) {
                            speedX = -10240;
                        } else {
                            speedX = 10240;
                        }
                        stateStartFrame = frameCounter;
                        return;
                    } else {
                        return;
                    }
                } else if ((stateFlags & 8) != 0) {
                    bounceBack();
                    return;
                } else {
                    return;
                }
            case 16:
                if ((stateFlags & 1) != 0) {
                    // Frame 10 picks up the nearest active type 13 object in front. It is released
                    // from the scene, and holdingItem makes frame 20 throw a new one.
                    if (frameIndex == 10) {
                        // findNearbyItem(0) searches toward negative x and findNearbyItem(1)
                        // toward positive x, up to 30 px.
                        if (hasLayerBits) {
                            Actor enemy = findNearbyItem(0);
                            if (enemy == null) {
                                return;
                            }
                            setOrientation(-2147483629);
                            looping = false;
                            enemy.release();
                            holdingItem = true;
                            if (GameScene.pickUpTipPending) {
                                GameScene.phase = GameScene.PHASE_TIP;
                                GameScreen.textLines = GameScreen.loadStrings(1, "/res/tip.bin");
                                GameScene.tipIndex = 1;
                                GameScene.pickUpTipPending = false;
                            }
                            return;
                        }
                        Actor enemy = findNearbyItem(1);
                        if (enemy == null) {
                            return;
                        }
                        setOrientation(19);
                        looping = false;
                        enemy.release();
                        holdingItem = true;
                        if (GameScene.pickUpTipPending) {
                            GameScene.phase = GameScene.PHASE_TIP;
                            GameScreen.textLines = GameScreen.loadStrings(1, "/res/tip.bin");
                            GameScene.tipIndex = 1;
                            GameScene.pickUpTipPending = false;
                        }
                        return;
                    } else if (frameIndex == 0) {
                        // From frame 0, key 16 throws when an item is held (frame 20). Otherwise
                        // it starts the attack chain at frame 14 with every chain flag reset, so a
                        // new chain never inherits a queued follow-up.
                        if (holdingItem) {
                            setOrientation(0x14 | layerBits);
                        } else {
                            setOrientation(0xe | layerBits);
                            attackLanded = false;
                            secondAttackQueued = false;
                            thirdAttackQueued = false;
                        }
                        looping = false;
                        return;
                    } else {
                        return;
                    }
                } else if ((stateFlags & 2) != 0 && frameIndex == 7 && holdingItem) {
                    setOrientation(0x11 | layerBits);
                    looping = false;
                    return;
                } else {
                    return;
                }
            case 32:
                if ((stateFlags & 1) != 0) {
                    if ((frameIndex == 0 || frameIndex == 12 || frameIndex == 22) && canPerformAction()) {
                        jump(1);
                        // checkBlockAbove runs after the jump has started, so takeOffY records posY
                        // at take-off. checkClimbHeight measures the rise against it.
                        if (checkBlockAbove()) {
                            climbing = true;
                            takeOffY = posY;
                            if (nearBlock) {
                                climbTimer = 3;
                                return;
                            } else {
                                climbTimer = 3;
                                return;
                            }
                        }
                        return;
                    }
                    return;
                } else if ((stateFlags & 2) != 0) {
                    if ((stateFlags & 4) != 0 && (stateFlags & 0x10) == 0) {
                        bounce(1);
                    }
                    if ((stateFlags & 0x10) != 0 && frameIndex == 8) {
                        jump(1);
                        return;
                    }
                    return;
                } else if ((stateFlags & 8) != 0) {
                    // In the wall state, key 32 jumps off only when hasLayerBits is set:
                    // bounceBack shifts posX by 10 px, then jump(1) launches toward negative x.
                    // Otherwise the press restarts stateStartFrame, so updateState's longDelay
                    // release of frame 11 is postponed as long as the key stays down.
                    if (hasLayerBits) {
                        bounceBack();
                        jump(1);
                        return;
                    }
                    stateStartFrame = frameCounter;
                    return;
                } else {
                    return;
                }
            case 128:
                if ((stateFlags & 1) != 0) {
                    if ((frameIndex == 0 || frameIndex == 12 || frameIndex == 22) && canPerformAction()) {
                        jump(2);
                        if (checkBlockAbove()) {
                            climbing = true;
                            takeOffY = posY;
                            if (nearBlock) {
                                climbTimer = 3;
                                return;
                            } else {
                                climbTimer = 3;
                                return;
                            }
                        }
                        return;
                    }
                    return;
                } else if ((stateFlags & 2) != 0) {
                    if ((stateFlags & 4) != 0 && (stateFlags & 0x10) == 0) {
                        bounce(2);
                    }
                    if ((stateFlags & 0x10) != 0 && frameIndex == 8) {
                        jump(2);
                        return;
                    }
                    return;
                } else if ((stateFlags & 8) != 0) {
                    if (!hasLayerBits) {
                        bounceBack();
                        jump(2);
                        return;
                    }
                    stateStartFrame = frameCounter;
                    return;
                } else {
                    return;
                }
            case 256:
                // Keys 256 and 1024 start a short grounded step in frame 10 at 6 px per frame,
                // toward negative and positive x. The step is not available in water, and
                // updateState ends it after shortDelay.
                if ((stateFlags & 1) != 0 && (stateFlags & 0x10) == 0 && (frameIndex == 0 || frameIndex == 12) && canPerformAction()) {
                    setOrientation(-2147483638);
                    speedX = -6144;
                    stateStartFrame = frameCounter;
                    return;
                }
                return;
            case 1024:
                if ((stateFlags & 1) != 0 && (stateFlags & 0x10) == 0 && (frameIndex == 0 || frameIndex == 12) && canPerformAction()) {
                    setOrientation(10);
                    speedX = 6144;
                    stateStartFrame = frameCounter;
                    return;
                }
                return;
            default:
                return;
        }
    }

    // Positions and speeds are fixed-point values with 10 fractional bits;
    // movement is split into tile-sized steps so that collisions are not skipped.
    public final void update() {
        advanceAnimation();
        // Taken before any movement, so checkHeightZone can tell whether this update crossed the
        // water line.
        updateStartY = posY;
        // In water with bit 0x20 clear, frame 8 sinks at a fixed 1 px per frame, replacing the
        // speed built up by acceleration.
        if ((stateFlags & 0x10) != 0 && (stateFlags & 0x20) == 0 && frameIndex == 8) {
            speedY = 1024;
        }
        // velX/velY hold the displacement still to apply in this call. The collision helpers
        // overwrite them with the distance to the next tile boundary or obstacle.
        velX = speedX;
        velY = speedY;
        if (velX > 0) {
            // Example with tileWidth 16, posX 100 px (102400), boxRight 8 and velX 8 px (8192):
            // the right edge moves from 108 to 116 px, columns 6 and 7. So tileSpanX = 7 - 6 + 1 =
            // 2 and offsetX = (116 % 16) << 10 = 4096, the 4 px past the last boundary.
            tileSpanX = ((velX + posX >> 10) + boxRight) / tileMap.tileWidth - ((posX >> 10) + boxRight) / tileMap.tileWidth + 1;
            if (tileSpanX >= 2) {
                offsetX = (((velX + posX >> 10) + boxRight) % tileMap.tileWidth) << 10;
            }
        } else if (velX < 0) {
            // Toward negative x the span is measured on the left edge. offsetX is stored negative:
            // an end edge at 92 px with tileWidth 16 gives -((16 - 12) << 10), the 4 px from the
            // boundary at 96 down to 92.
            tileSpanX = ((posX >> 10) + boxLeft) / tileMap.tileWidth - ((velX + posX >> 10) + boxLeft) / tileMap.tileWidth + 1;
            if (tileSpanX >= 2) {
                offsetX = -((tileMap.tileWidth - (((velX + posX >> 10) + boxLeft) % tileMap.tileWidth)) << 10);
            }
        } else {
            moveStepsX = 0;
            tileSpanX = 0;
        }
        // A velY of 0 still gives tileSpanY 1. landOnGround therefore probes under the feet on
        // every call outside the wall state, which keeps a standing player onGround.
        if (velY >= 0) {
            tileSpanY = ((velY + posY >> 10) + boxBottom) / tileMap.tileWidth - ((posY >> 10) + boxBottom) / tileMap.tileWidth + 1;
            if (tileSpanY >= 2) {
                offsetY = (((velY + posY >> 10) + boxBottom) % tileMap.tileHeight) << 10;
            }
        } else {
            tileSpanY = ((posY >> 10) + boxTop) / tileMap.tileWidth - ((velY + posY >> 10) + boxTop) / tileMap.tileWidth + 1;
            if (tileSpanY >= 2) {
                offsetY = -((tileMap.tileHeight - (((velY + posY >> 10) + boxTop) % tileMap.tileHeight)) << 10);
            }
        }
        // The loop runs for the larger span. Once an axis has used up its steps, its displacement
        // is zeroed for the remaining iterations while the other axis continues.
        int maxSteps = tileSpanY >= tileSpanX ? tileSpanY : tileSpanX;
        moveStepsX = tileSpanX;
        moveStepsY = tileSpanY;
        for (int s = 0; s < maxSteps; s++) {
            if (moveStepsX != 0) {
                if (speedX > 0) {
                    // collideLeft handles motion toward positive x and collideRight motion toward
                    // negative x. The wall bump below applies only while bouncing in frame 9.
                    // Against an actor it needs overlaps(sideCollider); against tiles,
                    // checkWallRight or checkWallLeft decides whether the wall covers the box
                    // height.
                    if (collideLeft(tileMap, boxTop, boxBottom) && frameIndex == 9) {
                        if (againstCollider) {
                            if (overlaps(sideCollider)) {
                                bumpWall(1);
                                hitRight = false;
                                pendingBounce = true;
                            }
                        } else {
                            checkWallRight();
                        }
                    }
                } else if (speedX < 0 && collideRight(tileMap, boxTop, boxBottom) && frameIndex == 9) {
                    if (againstCollider) {
                        if (overlaps(sideCollider)) {
                            bumpWall(2);
                            hitLeft = false;
                            pendingBounce = true;
                        }
                    } else {
                        checkWallLeft();
                    }
                }
            }
            // pendingBounce keeps the bump pending until the player no longer overlaps the
            // collider; then bounceBack releases it.
            if (pendingBounce && !overlaps(sideCollider)) {
                bounceBack();
            }
            // A frame-9 bounce already stopped at speedX 0 skips the collide helpers, because
            // tileSpanX and moveStepsX are 0. So the wall on the side that was hit is checked
            // again here.
            if (frameIndex == 9 && speedX == 0) {
                if (hitLeft) {
                    checkWallLeft();
                } else if (hitRight) {
                    checkWallRight();
                }
            }
            posX += velX;
            velX = 0;
            if (moveStepsY != 0) {
                if (speedY < 0) {
                    collideCeiling(tileMap, boxLeft, boxRight, boxTop);
                    // In level 7 every upward step resets Missile.slotIndex to 0.
                    if (level.level == 7) {
                        Missile.slotIndex = 0;
                    }
                } else if (speedY >= 0 && (stateFlags & 8) == 0) {
                    landOnGround(tileMap, boxLeft, boxRight, boxBottom);
                    // Landing from the air swaps bit 2 for bit 1 and zeroes all speeds and
                    // accelerations. A grounded player whose probe finds nothing starts falling in
                    // frame 8 with bit 1 swapped for bit 2.
                    if ((stateFlags & 2) != 0 && onGround) {
                        stateFlags &= -3;
                        stateFlags |= 1;
                        resetMotion();
                    } else if ((stateFlags & 1) != 0 && !onGround) {
                        if (level.level != 7) {
                            setOrientation(8 | layerBits);
                            speedX = 0;
                            stateFlags &= -2;
                            stateFlags |= 2;
                        } else if (hitPoints > 0) {
                            GameScene.objects[18][0].posX += GameScene.objects[18][0].speedX;
                            GameScene.objects[18][0].speedX = 0;
                            Actor platform = findOverlapping(posX + velX, posY, 0, 18);
                            if (platform == null) {
                                setOrientation(8 | layerBits);
                                speedX = 0;
                                stateFlags &= -2;
                                stateFlags |= 2;
                            }
                        }
                    }
                }
            }
            if ((stateFlags & 8) == 0) {
                posY += velY;
                velY = 0;
            } else {
                velY = 0;
            }
            if (moveStepsX == 0) {
                velX = 0;
            }
            if (moveStepsY == 0) {
                velY = 0;
            }
        }
        // Acceleration is applied after moving. The clamp acts only in the direction of the
        // acceleration, so a speed set directly beyond the limit is kept while the acceleration is
        // 0 or opposite.
        speedX += accelX;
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
    }

    /**
     * Probes one step toward negative x at the box's left edge. A one-tile move probes the end
     * position, with velX reduced modulo the tile width. The first step of a longer move snaps to
     * the tile boundary at or left of the edge, and middle steps go one tile further each. The
     * last step adds offsetX to reach the exact end. Tile value 1, type 15 actors and findCollider
     * hits stop the move. Otherwise velX reaches the probed column and one step is used.
     */
    public final boolean collideRight(TileGrid map, int top, int bottom) {
        int column;
        int rowEnd;
        if (moveStepsX == tileSpanX) {
            if (tileSpanX == 1) {
                column = (posX >> 10) + (velX >> 10) % map.tileWidth + boxLeft;
            } else {
                column = (posX >> 10) + boxLeft;
                int remainder = column % map.tileWidth;
                column = (posX >> 10) + boxLeft - remainder;
                if (remainder == 0 && offsetX == 0 && tileSpanX >= 2) {
                    offsetX = -(map.tileWidth << 10);
                }
            }
        } else if (moveStepsX != 1 || tileSpanX < 2) {
            column = ((posX >> 10) - map.tileWidth) + boxLeft;
        } else {
            column = ((offsetX + posX) >> 10) + boxLeft;
        }
        int rowStart = (posY >> 10) + top;
        // When not falling, the probe stops 2 px above the box bottom. The ground tile that the
        // feet rest 1 px inside is then not taken for a wall.
        if (speedY <= 0) {
            rowEnd = ((posY >> 10) + bottom) - 2;
        } else {
            rowEnd = (posY >> 10) + bottom;
        }
        for (int row = rowStart; row <= rowEnd; row += map.tileHeight) {
            int which = map.tileAt(column, row);
            if (which == 1) {
                speedX = 0;
                moveStepsX = 0;
                // Example with tileWidth 16 and probe column 95: ((95 / 16) + 1) * 16 + 1 = 97, so
                // the left edge ends at 97 px, clear of the tile that ends before 96.
                velX = (((((column / map.tileWidth) + 1) * map.tileWidth) + 1) - boxLeft << 10) - posX;
                hitLeft = true;
                againstCollider = false;
                return true;
            }
            if (which == 4) {
                hitPoints = 0;
            }
        }
        Actor blocker = findOverlapping(posX + velX, posY, 1, 15);
        if (blocker != null) {
            speedX = 0;
            moveStepsX = 0;
            // Against a type 15 actor the left edge is placed 1 px past the actor's right edge.
            // This path returns false and leaves againstCollider and sideCollider as they were.
            velX = ((blocker.posX + (blocker.boxRight << 10)) - (posX + (boxLeft << 10))) + 1024;
            hitLeft = true;
            return false;
        }
        // Any other collider from findCollider also stops the step and is remembered in
        // sideCollider with againstCollider set. update() uses it for the frame-9 wall bump.
        Actor collider = findCollider(posX + velX, posY, 0);
        if (collider != null) {
            speedX = 0;
            moveStepsX = 0;
            // snapToFarSide is set by bounceOffEnemy (source type 16). It flips which side of the
            // collider the player is snapped to, and is used only once.
            if (snapToFarSide) {
                velX = ((collider.posX + (collider.boxLeft << 10)) - (posX + (boxRight << 10))) - 1024;
                snapToFarSide = false;
            } else {
                velX = ((collider.posX + (collider.boxRight << 10)) - (posX + (boxLeft << 10))) + 1024;
            }
            hitLeft = true;
            againstCollider = true;
            sideCollider = collider;
            return true;
        }
        // Nothing blocked the step: it is taken, and the collider memory and snapToFarSide are
        // reset.
        againstCollider = false;
        snapToFarSide = false;
        velX = (column - boxLeft << 10) - posX;
        if (moveStepsX > 0) {
            moveStepsX--;
        }
        hitLeft = false;
        return false;
    }

    /**
     * Positive-x counterpart of collideRight, probing at the box's right edge. For a multi-tile
     * move the first probe rounds the right edge up to the next tile boundary, or keeps it when it
     * already lies on one. A solid tile leaves the right edge on the pixel just before the tile's
     * boundary. The row range, the actor checks and the step bookkeeping match collideRight with
     * the sides swapped.
     */
    public final boolean collideLeft(TileGrid map, int top, int bottom) {
        int col;
        int rowEnd;
        if (moveStepsX == tileSpanX) {
            if (tileSpanX == 1) {
                col = ((posX + velX) >> 10) + boxRight;
            } else {
                col = (posX >> 10) + boxRight;
                int colStart = col % map.tileWidth;
                int colStart2;
                if (colStart == 0) {
                    colStart2 = (posX >> 10) + boxRight;
                } else {
                    colStart2 = ((posX >> 10) + boxRight) + map.tileWidth;
                }
                col = colStart2 - colStart;
                if (colStart == 0 && tileSpanX == 2 && offsetX == 0) {
                    offsetX = map.tileWidth << 10;
                }
            }
        } else if (moveStepsX != 1 || tileSpanX < 2) {
            col = (((posX >> 10) + map.tileWidth) + boxRight);
        } else {
            col = ((offsetX + posX) >> 10) + boxRight;
        }
        int rowStart = (posY >> 10) + top;
        if (speedY <= 0) {
            rowEnd = ((posY >> 10) + bottom) - 2;
        } else {
            rowEnd = (posY >> 10) + bottom;
        }
        for (int row = rowStart; row <= rowEnd; row += map.tileHeight) {
            int which = map.tileAt(col, row);
            if (which == 1) {
                velX = (((((col / map.tileWidth) * map.tileWidth) - 1) - boxRight) << 10) - posX;
                hitRight = true;
                againstCollider = false;
                speedX = 0;
                moveStepsX = 0;
                return true;
            }
            if (which == 4) {
                hitPoints = 0;
            }
        }
        Actor blocker = findOverlapping(posX + velX, posY, 1, 15);
        if (blocker != null) {
            speedX = 0;
            moveStepsX = 0;
            velX = (((blocker.posX + (blocker.boxLeft << 10)) - (posX + (boxRight << 10))) - 1024);
            hitRight = true;
            return false;
        }
        Actor collider = findCollider(posX + velX, posY, 0);
        if (collider != null) {
            speedX = 0;
            moveStepsX = 0;
            if (snapToFarSide) {
                velX = ((collider.posX + (collider.boxRight << 10)) - (posX + (boxLeft << 10))) + 1024;
                snapToFarSide = false;
            } else {
                velX = ((collider.posX + (collider.boxLeft << 10)) - (posX + (boxRight << 10))) - 1024;
            }
            hitRight = true;
            againstCollider = true;
            sideCollider = collider;
            return true;
        }
        snapToFarSide = false;
        againstCollider = false;
        velX = (col - boxRight << 10) - posX;
        if (moveStepsX > 0) {
            moveStepsX--;
        }
        hitRight = false;
        return false;
    }

    /**
     * Upward counterpart of collideRight, probing the row at the box top across the box width in
     * tile-width steps. A solid tile or a type 15 actor stops the rise with speedY zeroed. A tile
     * leaves the top edge 1 px below the tile's lower boundary. When the way is clear it also sets
     * gravity: 4166 outside water or inside the 0x20 band, and a weaker 1024 while rising in
     * deeper water.
     */
    public final boolean collideCeiling(TileGrid map, int left, int right, int top) {
        int row;
        if (moveStepsY == tileSpanY) {
            if (tileSpanY == 1) {
                row = (posY + velY >> 10) + boxTop;
            } else {
                int remainder = ((posY >> 10) + boxTop) % tileMap.tileHeight;
                row = ((posY >> 10) + boxTop) - remainder;
                if (remainder == 0 && tileSpanY >= 2 && offsetX == 0) {
                    offsetY = -(map.tileWidth << 10);
                }
            }
        } else if (moveStepsY != 1 || tileSpanY < 2) {
            row = ((posY >> 10) - map.tileHeight) + boxTop;
        } else {
            row = ((offsetY + posY) >> 10) + boxTop;
        }
        int colStart = (posX >> 10) + left;
        int colEnd = (posX >> 10) + right;
        for (int col = colStart; col <= colEnd; col += map.tileWidth) {
            int which = map.tileAt(col, row);
            if (which == 1) {
                speedY = 0;
                moveStepsY = 0;
                velY = (((((row / map.tileHeight) + 1) * map.tileHeight + 1) - top) << 10) - posY;
                hitCeiling = true;
                return true;
            }
            if (which == 4) {
                hitPoints = 0;
            }
        }
        Actor blocker = findOverlapping(posX, posY + velY, 1, 15);
        if (blocker != null) {
            speedY = 0;
            moveStepsY = 0;
            velY = ((blocker.posY + (blocker.boxBottom << 10)) - (posY + (boxTop << 10))) + 1024;
            hitCeiling = true;
            return true;
        }
        if ((stateFlags & 0x10) == 0) {
            accelY = 4166;
        } else if ((stateFlags & 0x20) != 0) {
            accelY = 4166;
        } else if (speedY < 0) {
            accelY = 1024;
        }
        velY = (row - boxTop << 10) - posY;
        if (moveStepsY > 0) {
            moveStepsY--;
        }
        hitCeiling = false;
        return false;
    }

    /**
     * Probes the row under the feet for the downward step. On a multi-tile first step the feet row
     * is rounded down to the next tile boundary. A solid tile leaves the feet 1 px inside the
     * tile, zeroes vertical speed and gravity, and resets Missile.slotIndex. Without a tile,
     * objects of type 15, 17, 18 and 19 are tried in that order as support. With no support the
     * step continues and gravity is chosen from the water bits.
     */
    public final boolean landOnGround(TileGrid map, int left, int right, int bottom) {
        int row;
        if (moveStepsY == tileSpanY) {
            if (tileSpanY == 1) {
                row = (posY + velY >> 10) + boxBottom;
            } else {
                int remainder = ((posY >> 10) + boxBottom) % tileMap.tileHeight;
                row = (posY >> 10) + boxBottom;
                if (remainder == 0) {
                    if (offsetY == 0 && tileSpanY >= 2) {
                        offsetY = tileMap.tileHeight << 10;
                    }
                } else {
                    row += tileMap.tileHeight - remainder;
                }
            }
        } else if (moveStepsY != 1 || tileSpanY < 2) {
            row = ((posY >> 10) + map.tileHeight) + boxBottom;
        } else {
            row = ((offsetY + posY) >> 10) + boxBottom;
        }
        int colStart = (posX >> 10) + left;
        int colEnd = (posX >> 10) + right;
        for (int col = colStart; col <= colEnd; col += map.tileWidth) {
            int which = map.tileAt(col, row);
            if (which == 1) {
                speedY = 0;
                moveStepsY = 0;
                // Example with tileHeight 16, probe row 207 and bottom 24: 207 / 16 * 16 = 192, so
                // posY becomes 192 - 24 + 1 = 169 px. The feet sit at 193 px, 1 px into the tile,
                // where the next speedY-0 probe finds it again.
                velY = (((((row / map.tileHeight) * map.tileHeight) - bottom) << 10) - posY) + 1024;
                onGround = true;
                onPlatform17 = false;
                accelY = 0;
                Missile.slotIndex = 0;
                return true;
            }
            if (which == 4) {
                hitPoints = 0;
            }
        }
        Actor support = findOverlapping(posX, posY + velY, 0, 15);
        if (support == null) {
            support = findOverlapping(posX + velX, posY, 0, 17);
        }
        if (support == null) {
            support = findOverlapping(posX + velX, posY, 0, 18);
        }
        if (support == null) {
            support = findOverlapping(posX + velX, posY, 0, 19);
        }
        // Feet are placed exactly on the support's top, without the 1 px overlap used for tiles.
        // Type 17 records its index in Missile.slotIndex only when arriving with vertical speed,
        // and carries its speedX into frames 0 and 12. Type 18 shifts posX by the first type 18
        // object's speedX, which need not be the one found. Type 19 gets pending set. Any support
        // sets bit 4, re-arming the air bounce.
        if (support != null) {
            if (support.type == 17 && speedY != 0) {
                Missile.slotIndex = support.index;
            } else if (support.type == 15) {
                Missile.slotIndex = support.index;
            }
            speedY = 0;
            moveStepsY = 0;
            velY = (support.posY + (support.boxTop << 10)) - (posY + (boxBottom << 10));
            if (support.type == 17) {
                onPlatform17 = true;
                if (frameIndex == 0 || frameIndex == 12) {
                    speedX = support.speedX;
                }
            } else if (support.type == 18) {
                onPlatform18 = true;
                posX += GameScene.objects[18][0].speedX;
                Missile.slotIndex = support.index;
            } else if (support.type == 19) {
                Missile.slotIndex = support.index;
                ((Platform) support).pending = 1;
            }
            stateFlags |= 4;
            onGround = true;
            accelY = 0;
            return true;
        }
        if (onPlatform17) {
            onPlatform17 = false;
        }
        if (onPlatform18) {
            onPlatform18 = false;
        }
        velY = (row - boxBottom << 10) - posY;
        if (moveStepsY > 0) {
            moveStepsY--;
        }
        // Falling freely: normal gravity outside water or in the 0x20 band. In deeper water a
        // downward speed gets accelY -2048, which slows the sink; an upward speed keeps its
        // current accelY.
        if ((stateFlags & 0x10) == 0) {
            accelY = 4166;
        } else if ((stateFlags & 0x20) != 0) {
            accelY = 4166;
        } else if (speedY > 0) {
            accelY = -2048;
        }
        onGround = false;
        // Missile.slotIndex is reset while airborne in level 7, or when the recorded slot holds a
        // type 19 object.
        if (level.level == 7 || (GameScene.slots[Missile.slotIndex] != null && GameScene.slots[Missile.slotIndex].type == 19)) {
            Missile.slotIndex = 0;
        }
        return false;
    }

    /**
     * Starts a jump: direction 3 goes straight up, 1 toward negative x and 2 toward positive x at
     * 8 px per frame, with an upward speed of 15 px per frame. Any other direction keeps the
     * current frame and speedX. The state becomes airborne with the air bounce armed. In water
     * outside the 0x20 band both speeds are halved, so -15360 becomes -7680. With gravity 4166 a
     * full jump rises about 35 px (15 + 10.9 + 6.9 + 2.8), enough for the 32 px steps
     * checkBlockAbove accepts.
     */
    public final void jump(int direction) {
        if (direction == 3) {
            setOrientation(6 | layerBits);
            speedX = 0;
        } else if (direction == 1) {
            setOrientation(-2147483642);
            speedX = -8192;
        } else if (direction == 2) {
            setOrientation(6);
            speedX = 8192;
        }
        speedY = -15360;
        accelY = 4166;
        onGround = false;
        stateFlags &= -2;
        stateFlags |= 2;
        stateFlags |= 4;
        if ((stateFlags & 0x10) != 0) {
            if ((stateFlags & 0x20) != 0) {
                speedX = speedX;
                speedY = speedY;
                accelY = 4166;
                return;
            }
            speedX /= 2;
            speedY /= 2;
        }
    }

    /**
     * Mid-air bounce with the same launch speeds as jump, but into frame 9, without touching
     * accelY and without the water halving. bounceStartY records the start height for updateState.
     * Clearing bit 4 prevents another bounce until an action or a landing on an object sets it
     * again. The first bounce also shows tip 0.
     */
    public final void bounce(int direction) {
        if (direction == 3) {
            setOrientation(9 | layerBits);
            speedX = 0;
        } else if (direction == 1) {
            setOrientation(-2147483639);
            speedX = -8192;
        } else if (direction == 2) {
            setOrientation(9);
            speedX = 8192;
        }
        speedY = -15360;
        bounceStartY = posY;
        stateFlags &= -5;
        if (GameScene.bounceTipPending) {
            GameScene.phase = GameScene.PHASE_TIP;
            GameScreen.textLines = GameScreen.loadStrings(0, "/res/tip.bin");
            GameScene.tipIndex = 0;
            GameScene.bounceTipPending = false;
        }
    }

    /**
     * Ground dash into frame 1 at 8 px per frame, halved to 4 px in water. Directions other than 1
     * and 2 only apply the halving to the current speedX.
     */
    public final void dash(int direction) {
        if (direction == 1) {
            setOrientation(-2147483647);
            speedX = -8192;
        } else if (direction == 2) {
            setOrientation(1);
            speedX = 8192;
        }
        if ((stateFlags & 0x10) != 0) {
            speedX /= 2;
        }
    }

    /**
     * Pins the player to a wall in frame 11. posX moves 9 px, toward negative x for direction 2
     * and positive x for direction 1, and all vertical motion stops. Bits 4 and 8 are set and 2 is
     * cleared. While bit 8 is set, update() skips landing and vertical movement. updateState
     * releases the player with bounceBack after longDelay frames unless a jump key acts first.
     */
    public final void bumpWall(int direction) {
        if (direction == 2) {
            setOrientation(11);
            posX -= 9216;
        } else if (direction == 1) {
            setOrientation(-2147483637);
            posX += 9216;
        }
        speedX = 0;
        speedY = 0;
        accelY = 0;
        stateStartFrame = frameCounter;
        stateFlags &= -3;
        stateFlags |= 4;
        stateFlags |= 8;
        if (GameScene.wallTipPending) {
            GameScene.phase = GameScene.PHASE_TIP;
            GameScreen.textLines = GameScreen.loadStrings(3, "/res/tip.bin");
            GameScene.tipIndex = 3;
            GameScene.wallTipPending = false;
        }
    }

    /**
     * Ends the wall state: clears bit 8, goes airborne in frame 8 under gravity, steps 10 px
     * (toward negative x when hasLayerBits is set) and drops any pendingBounce.
     */
    public final void bounceBack() {
        stateFlags &= -9;
        stateFlags |= 2;
        accelY = 4166;
        setOrientation(8 | layerBits);
        if (hasLayerBits) {
            posX -= 10240;
        } else {
            posX += 10240;
        }
        pendingBounce = false;
    }

    /**
     * Called on landing from the air. All speeds and accelerations go to zero, so motion after a
     * landing needs a new action.
     */
    public final void resetMotion() {
        speedX = 0;
        speedY = 0;
        accelY = 0;
        accelX = 0;
    }

    /**
     * Looks for a climbable step on the side chosen by hasLayerBits. Two probes 8 px above the
     * feet, 11 px and 25 px beyond the box edge, look for a solid tile. The column that hit is
     * then tested for an empty tile (value 0) 18 px and 34 px above posY, giving the lower or
     * higher blockHeight. Returns false when neither probe is solid or both heights are blocked.
     */
    public final boolean checkBlockAbove() {
        int left = ((posX >> 10) + boxLeft) - 11;
        int longLeft = ((posX >> 10) + boxLeft) - 25;
        int right = ((posX >> 10) + boxRight) + 11;
        int longRight = ((posX >> 10) + boxRight) + 25;
        int y = ((posY >> 10) + boxBottom) - 8;
        int y2 = (posY >> 10) - 18;
        int y3 = (posY >> 10) - 34;
        if (!hasLayerBits) {
            if (tileMap.tileAt(right, y) == 1) {
                nearBlock = true;
            } else if (tileMap.tileAt(longRight, y) == 1) {
                nearBlock = false;
            } else {
                return false;
            }
            // nearBlock is set when the near (11 px) probe hit, and picks which column is tested
            // for headroom.
            int x = nearBlock ? right : longRight;
            if (tileMap.tileAt(x, y2) == 0) {
                blockHeight = 16;
                return true;
            } else if (tileMap.tileAt(x, y3) == 0) {
                blockHeight = 32;
                return true;
            } else {
                return false;
            }
        } else if (tileMap.tileAt(left, y) == 1) {
            nearBlock = true;
        } else if (tileMap.tileAt(longLeft, y) == 1) {
            nearBlock = false;
        } else {
            return false;
        }
        int x2 = nearBlock ? left : longLeft;
        if (tileMap.tileAt(x2, y2) == 0) {
            blockHeight = 17;
            return true;
        } else if (tileMap.tileAt(x2, y3) == 0) {
            blockHeight = 33;
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns true on the call that starts the climb. Once posY has risen blockHeight pixels above
     * takeOffY, it enters frame 10 moving 8 px per frame in the hasLayerBits direction. For the
     * low 16/17 px steps it also cuts the upward speed to a quarter. Example: takeOffY 200 px and
     * posY 183 px give a rise of 17, enough for blockHeight 16 or 17.
     */
    public final boolean checkClimbHeight() {
        if (((takeOffY - posY) >> 10) < blockHeight || frameIndex == 10) {
            return false;
        }
        setOrientation(10 | layerBits);
        if (hasLayerBits) {
            speedX = -8192;
        } else {
            speedX = 8192;
        }
        if (blockHeight < 20) {
            speedY /= 4;
        }
        return true;
    }

    /**
     * Only frames 12 and 13 can refuse an action, using the value checkHeadroom last wrote.
     */
    public final boolean canPerformAction() {
        if (frameIndex == 12 || frameIndex == 13) {
            return canAct;
        }
        return true;
    }

    public final void setCanAct(boolean value) {
        if (value) {
            canAct = true;
        } else {
            canAct = false;
        }
    }

    /**
     * Applies damage and knockback. In frames 12 and 13 without headroom, damage and cooldown are
     * applied but knockback, climb cancel and the stateStartFrame update are skipped. A wall state
     * is left through bounceBack before the knockback is set.
     */
    public final boolean takeHit(int hitKind, int x, int y, int sourceType, int damage) {
        // A hit is ignored in frame 5, and a hit of Missile.multiHit is ignored in frames 10 and
        // 19. Returns true whenever damage was taken.
        if ((hitKind != Missile.multiHit || (frameIndex != 10 && frameIndex != 19)) && frameIndex != 5) {
            cooldown = 20;
            hitPoints -= damage;
            if (hitPoints < 0) {
                hitPoints = 0;
            }
            if ((stateFlags & 8) != 0) {
                bounceBack();
            }
            if (frameIndex == 12 || frameIndex == 13) {
                if (!canPerformAction()) {
                    return true;
                }
                bounceOffEnemy(x, y, sourceType);
            } else {
                bounceOffEnemy(x, y, sourceType);
            }
            if (climbing) {
                climbing = false;
            }
            stateStartFrame = frameCounter;
            return true;
        }
        return false;
    }

    /**
     * Confirms a bounce hit a real wall on the negative-x side. The tile column left of the left
     * edge's end position must be solid both 2 px below the box top and 2 px above its bottom. It
     * must also lie inside the outermost columns, as measured against tileMap.getWidth(). Only
     * then does bumpWall(2) pin the player and clear hitLeft.
     */
    public final void checkWallLeft() {
        int x = ((velX >> 10) + (posX >> 10) + boxLeft) / tileMap.tileWidth;
        int x2 = (x - 1) * tileMap.tileWidth;
        int yTop = (posY >> 10) + boxTop + 2;
        int yBot = ((posY >> 10) + boxBottom) - 2;
        if (x2 >= tileMap.tileWidth && x2 < tileMap.getWidth() - tileMap.tileWidth && tileMap.tileAt(x2, yTop) == 1 && tileMap.tileAt(x2, yBot) == 1) {
            bumpWall(2);
            hitLeft = false;
        }
    }

    /**
     * Same test for the positive-x side, one column right of the right edge, ending in
     * bumpWall(1).
     */
    public final void checkWallRight() {
        int x = ((velX >> 10) + (posX >> 10) + boxRight) / tileMap.tileWidth;
        int x2 = (x + 1) * tileMap.tileWidth;
        int yTop = (posY >> 10) + boxTop + 2;
        int yBot = ((posY >> 10) + boxBottom) - 2;
        if (x2 >= tileMap.tileWidth && x2 < tileMap.getWidth() - tileMap.tileWidth && tileMap.tileAt(x2, yTop) == 1 && tileMap.tileAt(x2, yBot) == 1) {
            bumpWall(1);
            hitRight = false;
        }
    }

    /**
     * Refuses actions in frames 12 and 13 when something solid lies 16 px above the box top. That
     * means a tile at the player's x or one tile width to either side, or a type 15 object
     * overlapping the box moved 25 px up.
     */
    public final void checkHeadroom() {
        if (tileMap.tileAt(posX >> 10, ((posY >> 10) + boxTop) - 16) == 1 || tileMap.tileAt((posX >> 10) + tileMap.tileWidth, ((posY >> 10) + boxTop) - 16) == 1 || tileMap.tileAt((posX >> 10) - tileMap.tileWidth, ((posY >> 10) + boxTop) - 16) == 1 || findOverlapping(posX, posY - 25600, 1, 15) != null) {
            setCanAct(false);
        } else {
            setCanAct(true);
        }
    }

    /**
     * Returns the first active type 13 object, in array order, within 30 px: direction 1 looks
     * from posX toward positive x, any other value toward negative x. Vertically it accepts
     * positions from the box top down to 16 px below the box bottom.
     */
    public final Actor findNearbyItem(int direction) {
        for (int i = 0; i < GameScene.objects[13].length; i++) {
            if (GameScene.objects[13][i].active) {
                Actor enemy = GameScene.objects[13][i];
                if (direction == 1) {
                    if (enemy.posX >= posX && enemy.posX <= posX + 30720 && enemy.posY >= posY + (boxTop << 10) && enemy.posY <= posY + ((boxBottom + 16) << 10)) {
                        return enemy;
                    }
                } else if (enemy.posX <= posX && enemy.posX >= posX - 30720 && enemy.posY >= posY + (boxTop << 10) && enemy.posY <= posY + ((boxBottom + 16) << 10)) {
                    return enemy;
                }
            }
        }
        return null;
    }

    /**
     * Returns the first active object of the given type whose box meets the player's box at (x, y)
     * with paddingX, or null when that type has no array. Types 17, 18 and 19 count only when the
     * player's feet are at most one tile height plus 1 px below the object's top, so 17 px with
     * tileHeight 16. Type 19 also needs hitCount 0.
     */
    public final Actor findOverlapping(int x, int y, int paddingX, int type) {
        if (GameScene.objects[type] == null) {
            return null;
        }
        for (int i = 0; i < GameScene.objects[type].length; i++) {
            if (GameScene.objects[type][i].active && collidesWith(GameScene.objects[type][i], 0, x, y, paddingX)
                    && ((type != 17 && type != 18 && type != 19)
                    || (posY + (boxBottom << 10)) - (GameScene.objects[type][i].posY + (GameScene.objects[type][i].boxTop << 10)) <= (tileMap.tileHeight << 10) + 1024
                    && (type != 19 || GameScene.objects[type][i].hitCount == 0))) {
                return GameScene.objects[type][i];
            }
        }
        return null;
    }

    /**
     * Knockback from a hit. The recoil frame's orientation depends on which side enemyX lies, and
     * hasLayerBits is read after that call. It pushes 6 px per frame toward positive x when set
     * and negative x when clear, with a 10 px per frame upward launch and gravity. A type 20
     * effect appears 20 px above the player. A type 16 source sets snapToFarSide for the next side
     * collision with a collider.
     */
    public final void bounceOffEnemy(int enemyX, int enemyY, int sourceType) {
        if (enemyX - posX >= 0) {
            setOrientation(2);
        } else {
            setOrientation(-2147483646);
        }
        Actor effect = world.spawnObject(20, -1);
        if (hasLayerBits) {
            speedX = 6144;
            if (effect != null) {
                effect.posX = posX;
                effect.posY = posY - 20480;
                effect.setOrientation(-2147483646);
                effect.looping = false;
            }
        } else {
            speedX = -6144;
            if (effect != null) {
                effect.posX = posX;
                effect.posY = posY - 20480;
                effect.setOrientation(2);
                effect.looping = false;
            }
        }
        speedY = -10240;
        accelY = 4166;
        onGround = false;
        stateFlags &= -2;
        stateFlags |= 2;
        stateFlags |= 4;
        if (sourceType == 16) {
            snapToFarSide = true;
        }
    }

    /**
     * Spawns a type 13 object 30 px ahead and 30 px up, moving 8 px per frame (toward negative x
     * when hasLayerBits is set). Returns true whenever an item was held.
     */
    public final boolean throwItem() {
        // holdingItem is cleared even when no object could be acquired, so a held pick-up is
        // lost.
        if (holdingItem) {
            thrownItem = (Missile) world.spawnObject(13, -1);
            if (thrownItem != null) {
                thrownItem.setOrientation(0 | layerBits);
                if (hasLayerBits) {
                    thrownItem.posX = posX - 30720;
                    thrownItem.posY = posY - 30720;
                    thrownItem.speedX = -8192;
                } else {
                    thrownItem.posX = posX + 30720;
                    thrownItem.posY = posY - 30720;
                    thrownItem.speedX = 8192;
                }
            }
            holdingItem = false;
            return true;
        }
        return false;
    }

    /**
     * Falling frame 8 while the vertical speed exceeds 5012 (about 4.9 px per frame) either way,
     * otherwise frame 7.
     */
    public final void resumeAirFrame() {
        if (speedY < -5012 || speedY > 5012) {
            setOrientation(8 | layerBits);
        } else {
            setOrientation(7 | layerBits);
        }
    }

    /**
     * Places a type 20 effect relative to the attack frame: 30 px ahead and 30 px up for frames 14
     * and 15, 30 px ahead and 45 px up for 16, 25 px ahead and 15 px up for 13. Ahead is negative
     * x when hasLayerBits is set. In other frames the effect stays where spawnObject put it.
     */
    public final void spawnHitEffect() {
        Actor effect = (Platform) world.spawnObject(20, -1);
        if (effect != null) {
            effect.setOrientation(0);
            effect.looping = false;
            switch (frameIndex) {
                case 13:
                    if (!hasLayerBits) {
                        effect.posX = posX + 25600;
                        effect.posY = posY - 15360;
                        return;
                    }
                    effect.posX = posX - 25600;
                    effect.posY = posY - 15360;
                    return;
                case 16:
                    if (!hasLayerBits) {
                        effect.posX = posX + 30720;
                        effect.posY = posY - 46080;
                        return;
                    }
                    effect.posX = posX - 30720;
                    effect.posY = posY - 46080;
                    return;
                case 14:
                case 15:
                    if (!hasLayerBits) {
                        effect.posX = posX + 30720;
                        effect.posY = posY - 30720;
                        return;
                    }
                    effect.posX = posX - 30720;
                    effect.posY = posY - 30720;
                    return;
                default:
                    return;
            }
        }
    }

    /**
     * Tests the player's box at its next x against the collider's box. x is nudged 4 px toward the
     * side that was hit (negative x for hitLeft, positive for hitRight), and the vertical extent
     * is shrunk by 2 px at each end. Touching edges count as no overlap.
     */
    public final boolean overlaps(Actor collider) {
        int x = posX + velX;
        if (hitLeft) {
            x -= 4096;
        } else if (hitRight) {
            x += 4096;
        }
        int y = posY;
        if (x + (boxRight << 10) <= collider.posX + (collider.boxLeft << 10) || x + (boxLeft << 10) >= collider.posX + (collider.boxRight << 10) || y + (boxBottom << 10) - 2048 >= collider.posY + (collider.boxBottom << 10) || y + (boxTop << 10) + 2048 <= collider.posY + (collider.boxTop << 10)) {
            return false;
        }
        return true;
    }

    // Tracks entering and leaving the water zone of levels 3, 4, 6 and 7.
    public final boolean checkHeightZone() {
        // Water lines in pixels are 296, 264, 712 and 296 for levels 3, 4, 6 and 7. Example for
        // level 3 (limit << 10 = 303104): with updateStartY at 295 px and posY now 300 px, bits
        // 0x10 and 0x20 are set and true is returned. Rising above the line clears 0x10 and sets
        // 0x20 for one more call. Otherwise 0x20 is kept only while posY stays between 296 and 321
        // px.
        if (!(level.level == 3 || level.level == 4 || level.level == 6 || level.level == 7)) {
            return false;
        }
        int limit = 0;
        switch (level.level) {
            case 3:
                limit = 296;
                break;
            case 4:
                limit = 264;
                break;
            case 6:
                limit = 712;
                break;
            case 7:
                limit = 296;
                break;
        }
        if ((stateFlags & 0x10) == 0 && updateStartY < (limit << 10) && posY >= (limit << 10)) {
            stateFlags |= 0x20;
            stateFlags |= 0x10;
            return true;
        } else if ((stateFlags & 0x10) != 0 && posY < (limit << 10)) {
            stateFlags &= -17;
            stateFlags |= 0x20;
            return false;
        } else if ((stateFlags & 0x20) == 0 && posY >= (limit << 10) && posY <= (limit + 25) << 10) {
            stateFlags |= 0x20;
            return false;
        } else if ((stateFlags & 0x20) != 0 && (posY < (limit << 10) || posY > (limit + 25) << 10)) {
            stateFlags &= -33;
            return false;
        } else {
            return false;
        }
    }

    /**
     * Respawns at the saved point. loadData reloads this index's object data (full health,
     * grounded), then the player moves to savedX/savedY and its orientation follows savedFacing.
     * level.targetX is set 48 px or 128 px toward negative x depending on hasLayerBits, and
     * level.targetY 160 px above the new position.
     */
    public final void restorePosition() {
        if (savedX == 0) {
            return;
        }
        loadData(GameScene.objectData[index]);
        if (savedX != 0) {
            posX = savedX;
            posY = savedY;
            if (savedFacing == 0) {
                setOrientation(Integer.MIN_VALUE);
            } else {
                setOrientation(0);
            }
        }
        if (hasLayerBits) {
            level.targetX = posX - 49152;
        } else {
            level.targetX = posX - 131072;
        }
        level.targetY = posY - 163840;
    }
}
