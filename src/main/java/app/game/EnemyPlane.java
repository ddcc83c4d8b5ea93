/*
 * Runs enemy actors of types 2 to 6 (type 1 does nothing): per-update behaviour in afterMove,
 * movement in tile-sized steps in update with the four collide methods, and reactions to player
 * attacks in interactWithPlayer and takeHit. hitCount is the state number of each type's state
 * machine. stampTime and isTimeElapsed time the waits inside states. frameIndex, set through
 * setOrientation, both shows the current state and is read back to tell where an action has got
 * to; bit 31 of the value picks the facing. The AI reads the hitLeft, hitRight, hitCeiling and
 * onGround flags that the collide methods leave behind. Defeating types 3, 4 and 6 writes level
 * progress into GameMIDlet.saveData and switches level.screen.
 */
package app.game;

public final class EnemyPlane extends Actor {

    /**
     * lockX and lockY are the anchor that patrol() measures against. In mode data[7] == 2, type 6
     * instead keeps the x where a wall jump started in lockX, with 0 meaning no jump is pending.
     */
    public int lockX;
    public int lockY;
    /**
     * phase is a sub-state. Type 5 on level state 7 runs a scripted jump while phase is 1. Type 3
     * uses 0 to choose a move and 1 to wait it out. Type 6 in mode 2 treats phase 1 like the
     * closest distance band.
     */
    public int phase;
    /**
     * engaged is read only by type 3. It becomes true when bit 0x10 of Player.stateFlags is set or
     * Missile.pressed is nonzero. It drops back to false once the player is on the ground with
     * neither condition holding.
     */
    public boolean engaged;

    /**
     * One-hit latches for player attack frames 14, 15, 16 and 13. resetContacts
     * clears them so each swing lands once.
     */
    public boolean hitByFrame14 = false, hitByFrame15 = false, hitByFrame16 = false, hitByFrame13 = false;

    /**
     * Set by takeHit when hit by source type 16. The next actor collision places this actor on the other
     * actor's far side, then the flag clears.
     */
    public boolean passThrough = false;
    /**
     * hooked is set by collideDown when type 5 on level state 7 stands on the first kind-18
     * object. It is cleared when that actor moves up or finds nothing below.
     */
    public boolean hooked = false;

    public int reserved;

    /**
     * Move planning for update(). spanX and spanY count the tiles the box edge crosses, stepX and
     * stepY the steps left, and endOffsetX and endOffsetY the edge's fixed-point offset into the last
     * tile.
     */
    public int spanX, spanY;
    public int stepX, stepY;

    public int endOffsetX, endOffsetY;

    /**
     * Starts at 10. Melee hits from interactWithPlayer take one life from every type except 3.
     * takeHit and bounceOutOfWater take lives from any type. Every path clamps the value at 0, and
     * checkDefeated waits for exactly 0.
     */
    public int lives = 10;

    /**
     * Counts consecutive frame-14 and frame-15 hits. knockDown resets it to 0, so the count
     * restarts after every knockdown, not only after a frame-16 hit.
     */
    public int lightHitStreak = 0;

    public boolean ledgeNear;
    /**
     * ledgeHeight is the step height found by findLedge; climbStartY is the posY where a climb
     * started.
     */
    public int ledgeHeight, climbStartY;
    /**
     * Set when reactToEvents finds a ledge and cleared when the actor lands in frame 9. While it
     * is set, the jump frames push forward once the rise from climbStartY passes ledgeHeight.
     */
    public boolean climbing;

    public EnemyPlane(int type, FrameSet frames) {
        super(type, frames);
    }

    /**
     * Per-update behaviour, chosen by type. Types 2 and 5 share one state machine, with a scripted
     * exception for type 5. Type 3 runs only on level state 4. Types 4 and 6 stay idle while
     * data[7] is 0. Type 6 has a second mode when data[7] is 2.
     */
    public final void afterMove() {
        switch (type) {
            case 1:
                break;
            case 2:
            case 5:
                // Reading tile value 2 twenty units above posY sets lives to 0, and checkDefeated
                // then takes over once the actor is on the ground and still.
                if (tileMap.tileAt(posX >> 10, (posY >> 10) - 20) == 2) {
                    lives = 0;
                }
                // Scripted sequence for type 5 on level state 7 while phase is 1. hitCount steps
                // 0, 1, 2 here instead of naming the usual AI states.
                if (type == 5 && level.level == 7 && phase == 1) {
                    if (hitCount == 0) {
                        // Waits until objects[18][0] exists and this actor is less than 100 units
                        // (102400) to the right of it, or anywhere to its left.
                        if (GameScene.objects[18][0] == null || posX - GameScene.objects[18][0].posX >= 102400) {
                            return;
                        }
                        // Jumps toward smaller x at 8 per update and upward at 15, with fall speed
                        // 4166, then follows the jump frames in state 1.
                        setOrientation(7 | layerBits);
                        speedX = -8192;
                        speedY = -15360;
                        setFallSpeed(4166);
                        hitCount = 1;
                    } else if (hitCount == 1) {
                        // Frame 7 switches to frame 8 near the top of the arc, when vertical speed
                        // is within ±4. Frame 8 switches to frame 9 once falling faster than 4.
                        // Any other frame waits for the ground.
                        if (frameIndex == 7) {
                            if (speedY >= -4096 && speedY <= 4096) {
                                setOrientation(8 | layerBits);
                                return;
                            }
                        } else if (frameIndex == 8) {
                            if (speedY > 4096) {
                                setOrientation(9 | layerBits);
                            }
                        } else {
                            if (onGround) {
                                setOrientation(0 | layerBits);
                                speedX = 0;
                                hitCount = 2;
                            }
                        }
                    } else if (hitCount == 2) {
                        // The update after landing ends the script. phase 0 returns control to the
                        // normal branch below.
                        hitCount = 0;
                        phase = 0;
                    }
                } else {
                    // When checkDefeated returns true the enemy is down or being released, so no
                    // other AI runs.
                    if (checkDefeated()) {
                        return;
                    }
                    // Clears the one-hit latches while the actor shows frame 4, 5, 6, 10 or 11, or
                    // while no player attack frame touches it. A latch therefore stays set only
                    // while the same swing keeps touching the actor.
                    if (frameIndex == 4 || frameIndex == 6 || frameIndex == 5 || frameIndex == 10 || frameIndex == 11 || !interactWithPlayer()) {
                        resetContacts();
                    }
                    // Closer than 50 units in x and 10 in y starts hold (5) and stamps the clock
                    // for hold's 10-unit wait. Knockback, hold, recoil and jumpAndShoot are left
                    // running, so the clock is not restamped while already holding.
                    if (isNearPlayer()) {
                        if (hitCount != 4 && hitCount != 5 && hitCount != 7 && hitCount != 8) {
                            stampTime();
                            hitCount = 5;
                            speedX = 0;
                        }
                    } else {
                        // Knockback (4), recoil (7) and jumpAndShoot (8) run to completion. Otherwise a
                        // player in range starts approach (1), and in every other case hitCount
                        // becomes 0.
                        if (hitCount != 4 && hitCount != 7 && hitCount != 8) {
                            if (playerInRange()) {
                                hitCount = 1;
                            } else if (hitCount != 4 || hitCount != 5 || hitCount != 1) {
                                hitCount = 0;
                            }
                        }
                    }
                    // States 2 and 3 have no handler here. pace (6) is reached only when patrol
                    // sets it during this switch, and the next update's selection above replaces
                    // it.
                    switch (hitCount) {
                        case 0:
                            patrol();
                            break;
                        case 1:
                            approach();
                            break;
                        case 4:
                            recover();
                            break;
                        case 5:
                            hold();
                            break;
                        case 6:
                            pace();
                            break;
                        case 7:
                            recoil();
                            break;
                        case 8:
                            jumpAndShoot();
                            break;
                    }
                }
                break;

            case 3:
                if (level.level != 4) {
                    return;
                }
                // Defeat of type 3. All motion stops and frame 6 is entered once with cooldown 10.
                // When cooldown reads 0, the actor is released, level.level becomes 15 and is
                // saved to saveData[0], accessRecord(1) is called, and level.screen is set to 3
                // with step 0.
                if (lives <= 0) {
                    speedY = 0;
                    speedX = 0;
                    accelY = 0;
                    accelX = 0;
                    if (frameIndex != 6) {
                        setOrientation(6 | layerBits);
                        cooldown = 10;
                    }
                    if (cooldown == 0) {
                        release();
                        level.level = 15;
                        GameMIDlet.saveData[0] = (byte) level.level;
                        GameMIDlet.accessRecord(1);
                        level.screen = 3;
                        level.step = 0;
                    }
                } else {
                    // An unengaged type 3 still falls through to the AI below. An engaged one
                    // stops AI for the update whenever it is in frame 0 and the player is airborne
                    // or a trigger is active.
                    if (engaged == false) {
                        if ((Player.stateFlags & 0x10) != 0 || Missile.pressed != 0) {
                            engaged = true;
                        }
                    } else {
                        // Landing in any frame but 0 outside state 1 puts it back in frame 0
                        // facing larger x, standing still.
                        if (onGround && frameIndex != 0 && hitCount != 1) {
                            setOrientation(0);
                            speedX = 0;
                        }
                        if (world.getPlayer().onGround && (Player.stateFlags & 0x10) == 0 && Missile.pressed == 0) {
                            engaged = false;
                        } else {
                            if (frameIndex == 0) {
                                break;
                            }
                        }
                    }

                    if (frameIndex == 4 || frameIndex == 6 || frameIndex == 5 || frameIndex == 10 || frameIndex == 11 || !interactWithPlayer()) {
                        resetContacts();
                    }

                    {
                        // bounceOutOfWater runs before the state checks, so a drop below its y
                        // limit switches to state 1 in the same update.
                        bounceOutOfWater();

                        if (lives <= 0) {
                            break;
                        } else if (hitCount == 1) {
                            accelX = 0;
                            if (posY < 212992 && speedX == 0) {
                                speedX = -8192;
                            }
                            if (posY < 245760 && frameIndex != 12) {
                                setOrientation(0xc | layerBits);
                                looping = false;
                            }
                            if (frameIndex == 12) {
                                if (isAnimationEnded()) {
                                    setOrientation(9 | layerBits);
                                }
                            }
                            if (onGround) {
                                hitCount = 0;
                                setOrientation(0 | layerBits);
                                looping = true;
                                speedX = 0;
                            }
                        } else if (hitCount == 4) {
                            recover();
                        } else if (hitCount == 0) {
                            // phase 0 chooses once: within 50 units in x, chooseAttack; otherwise
                            // walk toward the player at 8. phase 1 then waits 20 clock units, and
                            // for the ground, letting reactToEvents drive frame changes, climbs
                            // and follow-up attacks meanwhile.
                            if (phase == 0) {
                                Player player = world.getPlayer();
                                if (isInHorizontalRange()) {
                                    chooseAttack(player);
                                } else {
                                    if (posX > player.posX) {
                                        walkToward(1);
                                    } else {
                                        walkToward(2);
                                    }
                                }
                                stampTime();
                                phase = 1;
                            } else if (phase == 1) {
                                if (isTimeElapsed(timestamp, 20) && onGround) {
                                    phase = 0;
                                    looping = true;
                                }
                                reactToEvents();
                            }
                        } else if (hitCount == 7) {
                            recoil();
                        }

                        // Frames 11 and 12 damage the player only on animTick 3. The return skips
                        // nothing further, because this is the last step for type 3.
                        if (frameIndex > 9 && frameIndex < 13 && (animTick == 3) && (touches(world.getPlayer(), 1)) && (world.getPlayer().cooldown == 0)) {
                            world.getPlayer().takeHit(Missile.singleHit, posX, posY, type, 1);
                            return;
                        }
                    }
                }
                break;

            case 4:
                // While data[7] is 0 the actor does nothing. Value 1 runs the state machine below.
                if (data[7] == 0) {
                    break;
                } else if (data[7] == 1) {
                    if (checkDefeated()) {
                        break;
                    }
                    // Frame 10 hurts only on animTick 3. Frame 11, the dash, hurts on every update
                    // it touches the player, but a player with a nonzero cooldown is never hit
                    // again.
                    if (((frameIndex == 10) && (animTick == 3)) || (frameIndex == 11)) {
                        if (touches(world.getPlayer(), 1)) {
                            if (world.getPlayer().cooldown == 0) {
                                world.getPlayer().takeHit(Missile.singleHit, posX, posY, type, 1);
                            }
                        }
                    }
                    if (frameIndex == 4 || frameIndex == 6 || frameIndex == 5 || frameIndex == 10 || frameIndex == 11 || !interactWithPlayer()) {
                        resetContacts();
                    }
                    // State 0 idles. Any frame but 0 turns to face the player: the bit-31 value
                    // when the player is at the same x or smaller. After 15 clock units it moves
                    // to state 1.
                    if (hitCount == 0) {
                        if (frameIndex != 0) {
                            if (posX >= world.getPlayer().posX) {
                                setOrientation(Integer.MIN_VALUE);
                            } else {
                                setOrientation(0);
                            }
                            speedX = 0;
                        }
                        if (isTimeElapsed(timestamp, 15)) {
                            hitCount = 1;
                        }
                    } else if (hitCount == 1) {
                        // State 1 picks a move at random. Within 50 units it attacks in frame 10
                        // if the remainder mod 9 is below 6, and jumps toward the player
                        // otherwise. Farther away it dashes at 8 in frame 11 on a remainder below
                        // 4, and walks at 8 in frame 1 otherwise. Every choice goes to state 2.
                        if (isInHorizontalRange()) {
                            if (Math.abs(GameMIDlet.random.nextInt()) % 9 < 6) {
                                if (posX >= world.getPlayer().posX) {
                                    setOrientation(-2147483638);
                                } else {
                                    setOrientation(10);
                                }
                                looping = false;
                                speedX = 0;
                                hitCount = 2;
                            } else {
                                if (posX >= world.getPlayer().posX) {
                                    jumpToward(1);
                                } else {
                                    jumpToward(2);
                                }
                                hitCount = 2;
                            }
                        } else {
                            if (Math.abs(GameMIDlet.random.nextInt()) % 9 < 4) {
                                if (posX >= world.getPlayer().posX) {
                                    setOrientation(-2147483637);
                                    speedX = -8192;
                                    // Clearing the wall flag on the dash side means frame 11 in
                                    // state 2 waits for a new wall contact instead of stopping at
                                    // once.
                                    hitLeft = false;
                                } else {
                                    setOrientation(11);
                                    speedX = 8192;
                                    hitRight = false;
                                }
                                hitCount = 2;
                            } else {
                                if (posX >= world.getPlayer().posX) {
                                    setOrientation(-2147483647);
                                    speedX = -8192;
                                } else {
                                    setOrientation(1);
                                    speedX = 8192;
                                }
                                hitCount = 2;
                            }
                        }
                    } else if (hitCount == 2) {
                        // State 2 follows the move that is playing, read from the frame. A walk
                        // returns to state 1 once within range, or stops at a wall on the side it
                        // moves to. The jump passes through frames 7, 8 and 9 at ±5 vertical
                        // speed. The attack and the dash end back in state 0 with a fresh clock
                        // stamp.
                        switch (frameIndex) {
                            case 1:
                                if (isInHorizontalRange()) {
                                    hitCount = 1;
                                    break;
                                }
                                if (hasLayerBits) {
                                    if (hitLeft) {
                                        hitCount = 0;
                                        stampTime();
                                    }
                                } else {
                                    if (hitRight) {
                                        hitCount = 0;
                                        stampTime();
                                    }
                                }
                                break;

                            case 7:
                                if (speedY >= -5120 && speedY <= 5120) {
                                    setOrientation(8 | layerBits);
                                }
                                break;

                            case 8:
                                if (speedY > 5120) {
                                    setOrientation(9 | layerBits);
                                }
                                break;

                            case 9:
                                // speedY is exactly 0 only after collideDown lands the actor, so
                                // frame 9 ends on touching the ground.
                                if (speedY == 0) {
                                    setOrientation(0 | layerBits);
                                    hitCount = 0;
                                    speedX = 0;
                                }
                                break;

                            case 10:
                                if (isAnimationEnded()) {
                                    looping = true;
                                    hitCount = 0;
                                    stampTime();
                                }
                                break;

                            case 11:
                                if (hasLayerBits) {
                                    if (hitLeft) {
                                        hitCount = 0;
                                        stampTime();
                                    }
                                } else {
                                    if (hitRight) {
                                        hitCount = 0;
                                        stampTime();
                                    }
                                }
                                break;
                        }
                    } else if (hitCount == 4) {
                        // Once recover returns state 1 with the player within 50 units, the actor
                        // strikes back in frame 10 in the same update instead of going through
                        // state 1's random choice.
                        recover();
                        if (hitCount == 1 && isInHorizontalRange()) {
                            if (posX >= world.getPlayer().posX) {
                                setOrientation(-2147483638);
                            } else {
                                setOrientation(10);
                            }
                            looping = false;
                            speedX = 0;
                            hitCount = 2;
                        }
                    } else if (hitCount == 7) {
                        recoil();
                    }
                }
                break;

            case 6:
                // Type 6 with data[7] 1 walks, vanishes and reappears near the player or at one of
                // two fixed spots. data[7] 2 selects the chase mode further down. After data[7] 1
                // the branch breaks, so the two modes never both run.
                if (data[7] == 0) {
                    break;
                } else if (data[7] == 1) {
                    if (checkDefeated()) {
                        break;
                    }
                    // Frame 12 is added to the list of frames that clear the latches for this
                    // type, since it is the vanish animation here.
                    if (frameIndex == 4 || frameIndex == 6 || frameIndex == 5 || frameIndex == 10 || frameIndex == 11 || frameIndex == 12 || !interactWithPlayer()) {
                        resetContacts();
                    }

                    if (hitCount == 0) {
                        if (frameIndex != 0) {
                            setOrientation(0 | layerBits);
                            speedX = 0;
                        }
                        hitCount = 1;

                    } else if (hitCount == 1) {
                        // On entering state 1 it walks in a random direction at 8 and stamps the
                        // clock. It turns at walls on the side it moves to, and after 15 clock
                        // units goes to state 2.
                        if (frameIndex != 1) {
                            if (Math.abs(GameMIDlet.random.nextInt()) % 2 == 0) {
                                setOrientation(1);
                                speedX = 8192;
                            } else {
                                setOrientation(-2147483647);
                                speedX = -8192;
                            }
                            stampTime();
                        } else {
                            if (hasLayerBits) {
                                if (hitLeft) {
                                    setOrientation(1);
                                    speedX = 8192;
                                }
                            } else {
                                if (hitRight) {
                                    setOrientation(-2147483647);
                                    speedX = -8192;
                                }
                            }
                            if (isTimeElapsed(timestamp, 15)) {
                                hitCount = 2;
                            }
                        }
                    } else if (hitCount == 2) {
                        // State 2 stops and plays frame 12 once, facing the player. When the
                        // animation ends, a type-8 actor is placed at its position in frame 1. If
                        // spawnObject returns null, the actor stays in frame 12 and tries again
                        // next update.
                        if (frameIndex != 12) {
                            speedX = 0;
                            if (posX >= world.getPlayer().posX) {
                                setOrientation(-2147483636);
                            } else {
                                setOrientation(12);
                            }
                            looping = false;
                        } else if (isAnimationEnded()) {
                            Actor skull = world.spawnObject(8, -1);
                            if (skull != null) {
                                skull.posX = posX;
                                skull.posY = posY;
                                skull.setOrientation(1);
                                skull.looping = false;
                                // moves itself far off screen until it reappears
                                posX = 4000000;
                                hitCount = 6;
                                looping = true;
                                stampTime();
                            }
                        }
                    } else if (hitCount == 3) {
                        // State 3 is the reappear animation in frame 11. It ends in state 0, which
                        // starts a new walk.
                        if (frameIndex != 11) {
                            setOrientation(0xb | layerBits);
                            looping = false;
                        }
                        if (isAnimationEnded()) {
                            hitCount = 0;
                            looping = true;
                        }
                    } else if (hitCount == 4) {
                        recover();
                        // When recover finishes it goes to state 2 instead of state 1, so a
                        // knocked type 6 vanishes next.
                        if (hitCount != 4) {
                            hitCount = 2;
                        }
                    } else if (hitCount == 5) {
                        // State 5 is a jump attack after reappearing at a fixed spot. It jumps
                        // toward the side its facing points to, switches to frame 10 near the top
                        // of the arc (±5012), and lands through frame 9 into state 0.
                        if (frameIndex == 0) {
                            if (hasLayerBits) {
                                jumpToward(1);
                            } else {
                                jumpToward(2);
                            }

                        } else if (frameIndex == 7) {
                            if (speedY >= -5012 && speedY <= 5012) {
                                setOrientation(0xa | layerBits);
                                looping = false;
                            }

                        } else if (frameIndex == 10) {

                            // On animTick 1 of frame 10, three type-8 actors fall from 16 units
                            // ahead at 10 per update, with horizontal speeds 0 and ±6.
                            // Unless all three are found, none is launched.
                            if (animTick == 1) {
                                Actor actor00 = world.spawnObject(8, -1);
                                Actor actor01 = world.spawnObject(8, -1);
                                Actor actor02 = world.spawnObject(8, -1);
                                if (actor00 != null && actor01 != null && actor02 != null) {
                                    actor00.setOrientation(0);
                                    actor01.setOrientation(0);
                                    actor02.setOrientation(0);
                                    if (hasLayerBits) {
                                        actor00.posX = actor01.posX = actor02.posX = posX - 16384;
                                        actor00.speedY = actor01.speedY = actor02.speedY = 10240;
                                        actor00.speedX = 0;
                                        actor01.speedX = -6144;
                                        actor02.speedX = 6144;
                                    } else {
                                        actor00.posX = actor01.posX = actor02.posX = posX + 16384;
                                        actor00.speedY = actor01.speedY = actor02.speedY = 10240;
                                        actor00.speedX = 0;
                                        actor01.speedX = -6144;
                                        actor02.speedX = 6144;
                                    }
                                    actor00.posY = actor01.posY = actor02.posY = posY;
                                }
                            }
                            if (isAnimationEnded()) {
                                setOrientation(9 | layerBits);
                                looping = true;
                            }
                        } else if (frameIndex == 9) {
                            if (onGround) {
                                hitCount = 0;
                            }
                        }
                    } else if (hitCount == 6) {
                        // State 6 waits 10 clock units off-screen. With the player between x 50
                        // and 140 (51200 to 143360), a coin flip places it 20 units behind the
                        // player at y 207 in state 3. Otherwise it appears at x 35 or 155, y 111,
                        // on the side away from the player's x of 80, and jumps in state 5. Each
                        // reappearance places a type-8 actor in frame 1 at the new spot.
                        if (isTimeElapsed(timestamp, 10)) {
                            if (world.getPlayer().posX > 51200 && world.getPlayer().posX < 143360 && Math.abs(GameMIDlet.random.nextInt()) % 2 == 0) {
                                if (world.getPlayer().hasLayerBits) {
                                    posX = world.getPlayer().posX + 20480;
                                    setOrientation(Integer.MIN_VALUE);
                                } else {
                                    posX = world.getPlayer().posX - 20480;
                                    setOrientation(0);
                                }
                                posY = 211968;
                                hitCount = 3;

                                Actor actor0 = world.spawnObject(8, -1);
                                if (actor0 != null) {
                                    actor0.setOrientation(1);
                                    actor0.looping = false;
                                    actor0.posX = posX;
                                    actor0.posY = posY;
                                }
                                // Returning here skips the frame-11 contact check below for the
                                // update in which it reappears.
                                return;
                            } else {
                                if (world.getPlayer().posX > 81920) {
                                    posX = 35840;
                                    posY = 113664;
                                    setOrientation(0);
                                    hitCount = 5;

                                    Actor actor1 = world.spawnObject(8, -1);
                                    if (actor1 != null) {
                                        actor1.setOrientation(1);
                                        actor1.looping = false;
                                        actor1.posX = posX;
                                        actor1.posY = posY;
                                    }
                                } else {
                                    posX = 158720;
                                    posY = 113664;
                                    setOrientation(Integer.MIN_VALUE);
                                    hitCount = 5;

                                    Actor actor2 = world.spawnObject(8, -1);
                                    if (actor2 != null) {
                                        actor2.setOrientation(1);
                                        actor2.looping = false;
                                        actor2.posX = posX;
                                        actor2.posY = posY;
                                    }
                                }
                            }
                        }
                    } else if (hitCount == 7) {
                        recoil();
                        // recoil reports the landing as state 0 or 1. Both are replaced by state
                        // 2, so after recoil type 6 vanishes.
                        if (hitCount != 7) {
                            hitCount = 2;
                        }
                    }

                    // The reappear frame 11 damages the player on animTick 1 when the boxes touch.
                    if (frameIndex == 11) {
                        if (animTick == 1) {
                            if (touches(world.getPlayer(), 1)) {
                                if (world.getPlayer().cooldown == 0) {
                                    world.getPlayer().takeHit(Missile.singleHit, posX, posY, type, 1);
                                }
                            }
                        }
                    }
                    break;
                }
                if (data[7] == 2) {
                    // Mode 2 chases by distance band: 1 is under 88 units, 2 is under 146, 3 is
                    // anything farther. State 0 waits for band 1 or phase 1, then walks in frame 1
                    // toward larger x.
                    int distance = distanceBand();
                    if (hitCount == 0) {
                        if (distance == 1 || phase == 1) {
                            setOrientation(1);
                            phase = 0;
                            hitCount = 1;
                        }
                    } else {
                        if (hitCount == 1) {
                            // A walk that finds no ground under frame 1 goes to state 5. State 5
                            // stops sideways motion until landing and then starts over in state 0.
                            if (!onGround && frameIndex == 1) {
                                hitCount = 5;
                            }
                            // Speed follows the band: 10 when close or in phase 1, 6 in band 2. In
                            // band 3 it stops, faces smaller x and waits in state 7 until the
                            // player comes within band 1.
                            if (distance == 1 || phase == 1) {
                                speedX = 10240;
                            } else if (distance == 2) {
                                speedX = 6144;
                            } else if (distance == 3) {
                                speedX = 0;
                                setOrientation(Integer.MIN_VALUE);
                                hitCount = 7;
                            }
                            if (frameIndex != 1) {
                                setOrientation(1);
                            }
                            // Against a wall on the larger-x side, with an empty tile above, it
                            // jumps at 25 and stores posX in lockX. A wall with no room above
                            // keeps the actor pressed against it.
                            if (hitRight && onGround) {
                                if (hasOverheadClearance()) {
                                    setOrientation(7);
                                    speedY = -25600;
                                    accelY = 4166;
                                    lockX = posX;
                                    hitCount = 2;
                                }
                            }

                        } else if (hitCount == 2) {
                            // lockX stays nonzero until the jump has moved the actor sideways. It
                            // then gets a second, smaller upward push of 6, and lockX is cleared.
                            // Frames 8 and 9 are chosen only after that.
                            if (lockX == 0) {
                                if (speedY > -3024 && speedY < 3024 && frameIndex != 8) {
                                    setOrientation(8);
                                } else if (speedY > 3024 && frameIndex != 9) {
                                    setOrientation(9);
                                }
                            }
                            if (hitRight && onGround) {
                                if (distance == 1) {
                                    speedX = 10240;
                                } else {
                                    speedX = 6144;
                                }
                            }
                            if (lockX != 0 && lockX != posX) {
                                speedY = -6144;
                                onGround = false;
                                lockX = 0;
                            }
                            // Landing in frame 8 or 9 resumes the chase in state 1.
                            if (onGround && (frameIndex == 9 || frameIndex == 8)) {
                                hitCount = 1;
                            }

                        } else if (hitCount == 3) {
                            // States 3, 4, 6 and 8 each stop sideways motion or turn it. This
                            // block never assigns states 3, 6 or 8 itself. State 4 walks toward
                            // smaller x at 8 until it hits a wall there, then goes to state 0.
                            if (speedX != 0) {
                                speedX = 0;
                            }
                            if (onGround) {
                                if (distance == 1 || phase == 1) {
                                    if (frameIndex != 12) {
                                        setOrientation(12);
                                        looping = false;
                                    }
                                } else {
                                    if (flags != Integer.MIN_VALUE) {
                                        setOrientation(Integer.MIN_VALUE);
                                    }
                                }
                            }

                        } else if (hitCount == 4) {
                            if (onGround) {
                                if (flags != -2147483647) {
                                    setOrientation(-2147483647);
                                    speedX = -8192;
                                }
                            }
                            if (hitLeft) {
                                hitCount = 0;
                            }

                        } else if (hitCount == 5) {
                            speedX = 0;
                            if (onGround) {
                                hitCount = 0;
                            }

                        } else if (hitCount == 6) {
                            speedX = 0;
                            if (frameIndex != 0) {
                                setOrientation(0 | layerBits);
                            }
                            if (distance == 1) {
                                // In state 6, a player within band 1 and within 10 units
                                // vertically sends it to state 4 if hasLayerBits is set, or to
                                // state 0 otherwise.
                                if (Math.abs(world.getPlayer().posY - posY) < 10240) {
                                    if (hasLayerBits) {
                                        hitCount = 4;
                                    } else {
                                        hitCount = 0;
                                    }
                                }
                            }

                        } else if (hitCount == 7) {
                            if (frameIndex != 0) {
                                setOrientation(Integer.MIN_VALUE);
                            }
                            if (distance == 1) {
                                hitCount = 1;
                            }

                        } else if (hitCount == 8) {
                            speedX = 0;
                            if (frameIndex != 0) {
                                setOrientation(0 | layerBits);
                            }
                        }
                    }
                }
                break;

        }
    }

    /**
     * Below y 274 (280576), any frame but 7 throws the actor up at 25 in frame 7 facing smaller x.
     * It moves sideways at -8, or not at all when its left box edge is under x 160. It loses one
     * life, sets cooldown 20, enters state 1 and leaves a type-26 actor there. Frame 7 keeps the
     * bounce from repeating while it rises.
     */
    public final void bounceOutOfWater() {
        if (posY > 280576 && frameIndex != 7) {
            if (((posX >> 10) + boxLeft) < 160) {
                speedX = 0;
            } else {
                speedX = -8192;
            }
            speedY = -25600;
            setOrientation(-2147483641);

            Actor bullet = world.spawnObject(26, -1);
            lives--;
            // On the last life all speeds and accelerations are zeroed after the throw was set, so
            // a defeated actor stays where it is.
            if (lives <= 0) {
                lives = 0;
                speedY = 0;
                speedX = 0;
                accelY = 0;
                accelX = 0;
            }
            cooldown = 20;

            if (bullet != null) {
                bullet.setOrientation(1);
                bullet.posX = posX;
                bullet.posY = posY;
                bullet.looping = false;
            }
            hitCount = 1;
            accelX = 0;
        }
    }

    // Moves in tile-sized steps so that no wall or floor is skipped at high speed.
    public final void update() {
        // Each move is applied in tile-sized steps so that no wall or floor is skipped. velX and
        // velY hold this update's pending move, and the collide methods rewrite them to reach the
        // next tile boundary or stop at a blocking tile.
        advanceAnimation();
        velX = speedX;
        // Type 6 in mode data[7] 1 falls no faster than 12 per update.
        if (type == 6 && data[7] == 1) {
            if (speedY > 12288) {
                speedY = 12288;
            }
        }
        velY = speedY;
        // Only types 2 to 6 move in tile steps. Any other type moves its whole speed at once, with
        // no tile or actor checks.
        if (type == 2 || type == 5 || type == 3 || type == 4 || type == 6) {
            if (velX > 0) {
                // spanX counts the tile columns the leading edge touches. Example with tileWidth
                // 16: edge at 30 moving 20 ends at 50, so spanX = 50/16 - 30/16 + 1 = 3 - 1 + 1 =
                // 3, and endOffsetX = (50 % 16) << 10 = 2048.
                spanX = ((posX + velX >> 10) + boxRight) / tileMap.tileWidth
                        - ((posX >> 10) + boxRight) / tileMap.tileWidth + 1;
                if (spanX >= 2) {
                    endOffsetX = (((posX + velX >> 10) + boxRight) % tileMap.tileWidth) << 10;
                }
            } else if (velX < 0) {
                spanX = ((posX >> 10) + boxLeft) / tileMap.tileWidth
                        - ((posX + velX >> 10) + boxLeft) / tileMap.tileWidth + 1;
                // For a move toward smaller x, endOffsetX is negative: minus the distance from the
                // end edge to the right side of its tile.
                if (spanX >= 2) {
                    endOffsetX = -(tileMap.tileWidth - (((posX + velX >> 10) + boxLeft) % tileMap.tileWidth)) << 10;
                }
            } else {
                stepX = 0;
                spanX = 0;
            }
            // A vertical speed of 0 still gives spanY 1, so collideDown runs every update. That is
            // how onGround and accelY stay current while the actor stands.
            if (velY >= 0) {
                spanY = ((posY + velY >> 10) + boxBottom) / tileMap.tileWidth
                        - ((posY >> 10) + boxBottom) / tileMap.tileWidth + 1;
                if (spanY >= 2) {
                    endOffsetY = (((posY + velY >> 10) + boxBottom) % tileMap.tileHeight) << 10;
                }
            } else {
                spanY = ((posY >> 10) + boxTop) / tileMap.tileWidth
                        - ((posY + velY >> 10) + boxTop) / tileMap.tileWidth + 1;
                if (spanY >= 2) {
                    endOffsetY = -(tileMap.tileHeight - (((posY + velY >> 10) + boxTop) % tileMap.tileHeight) << 10);
                }
            }
            int steps;
            // The loop runs once for each tile the longer axis crosses. The shorter axis stops
            // when its own step count reaches 0.
            if (spanY >= spanX) {
                steps = spanY;
            } else {
                steps = spanX;
            }
            stepX = spanX;
            stepY = spanY;
            // Each pass calls a collide method, which sets velX or velY to the move up to the next
            // boundary or contact, then applies it and zeroes it. Once stepX or stepY reaches 0,
            // later passes add nothing on that axis.
            while (0 <= --steps) {
                if (stepX != 0) {
                    if (speedX > 0) {
                        collideRight(tileMap, boxTop, boxBottom);
                    }
                    if (speedX < 0) {
                        collideLeft(tileMap, boxTop, boxBottom);
                    }
                }
                posX += velX;
                velX = 0;
                if (stepY != 0) {
                    if (speedY < 0) {
                        collideUp(tileMap, boxLeft, boxRight, boxTop);
                        // Moving upward unhooks type 5 from the level-7 platform.
                        if (type == 5 && level.level == 7) {
                            hooked = false;
                        }
                    }
                    if (speedY >= 0) {
                        collideDown(tileMap, boxLeft, boxRight, boxBottom);
                    }
                }
                posY += velY;
                velY = 0;
            }
        } else {
            posX += velX;
            posY += velY;
        }
        // Acceleration is added after the move, so a new speed takes effect on the next update.
        speedX += accelX;
        speedY += accelY;
    }

    public final boolean collideLeft(TileGrid map, int top, int bottom) {
        int tween, tLeft;
        // The first step starts from the current tile boundary, middle steps advance one full
        // tile, and the last step (stepX == 1) uses endOffsetX to reach the exact end.
        if (stepX == spanX) {
            if (spanX == 1) {
                // A single-step move targets the column the left edge reaches after this update's
                // move.
                tLeft = (posX >> 10) + (velX >> 10) % map.tileWidth + boxLeft;
            } else {
                // The first of several steps targets the left boundary of the tile the edge is in
                // now.
                tLeft = (posX >> 10) + boxLeft - ((posX >> 10) + boxLeft) % map.tileWidth;
            }
        } else {
            if (stepX == 1 && spanX >= 2) {
                tLeft = (posX + endOffsetX >> 10) + boxLeft;
            } else {
                tLeft = (posX >> 10) - map.tileWidth + boxLeft;
            }
        }
        tween = (posY >> 10) + top;
        // While the actor stands or rises, the scan stops 2 units above the box bottom, so a tile
        // under the feet is not counted as a wall.
        bottom = speedY <= 0 ? (posY >> 10) + bottom - 2 : (posY >> 10) + bottom;
        // Scans from box top to box bottom in steps of tileHeight. Tile value 1 blocks.
        while (tween <= bottom) {
            if (map.tileAt(tLeft, tween) == 1) {
                speedX = 0;
                stepX = 0;
                // Places the left edge one unit past the blocking tile's right side. Example with
                // tileWidth 16: tLeft 37 is in tile 2, which ends at 48, so the edge goes to 49
                // and velX becomes (49 - boxLeft) << 10 minus posX.
                velX = (tLeft / map.tileWidth + 1) * map.tileWidth + 1 - boxLeft << 10;
                velX = velX - posX;
                hitLeft = true;
                if (type == 3) {
                    accelX = 0;
                }
                return true;
            }
            tween += map.tileHeight;
        }
        // Actor contact is checked only when no tile blocked, at the position after the pending
        // velX.
        Actor actor = findCollider(posX + velX, posY, 0);
        if (actor != null) {
            speedX = 0;
            stepX = 0;
            // After a hit from source type 16, the actor is placed past the other actor's far side instead
            // of stopping against it.
            if (passThrough) {
                velX = actor.posX + (actor.boxLeft << 10) - (posX + (boxRight << 10)) - 1024;
                passThrough = false;
            } else {
                // The usual case stops the box one unit to the right of the other actor's right
                // edge.
                velX = actor.posX + (actor.boxRight << 10) - (posX + (boxLeft << 10)) + 1024;
            }
            return hitLeft = true;
        }
        // A step with no actor contact clears passThrough. The placement therefore applies only if
        // an actor is met on the first step that checks for one.
        passThrough = false;
        // With nothing in the way, velX moves the left edge exactly to tLeft, and one step is used
        // up.
        velX = (tLeft - boxLeft << 10) - posX;
        if (stepX > 0) {
            stepX--;
        }
        hitLeft = false;
        return false;
    }

    public final boolean collideRight(TileGrid map, int top, int bottom) {
        int tween, tRight;
        if (stepX == spanX) {
            if (spanX == 1) {
                tRight = (posX + velX >> 10) + boxRight;
            } else {
                // tween is the edge's offset inside its tile. An edge already on a boundary
                // targets its own column.
                tween = ((posX >> 10) + boxRight) % map.tileWidth;
                if (tween == 0) {
                    tRight = (posX >> 10) + boxRight;
                } else {
                    tRight = (posX >> 10) + boxRight + map.tileWidth - tween;
                }
                // A boundary-aligned edge crossing two columns with an end offset of 0 is given a
                // full-tile end offset, so the last step still moves.
                if (tween == 0 && spanX == 2 && endOffsetX == 0) {
                    endOffsetX = map.tileWidth << 10;
                }
            }
        } else {
            if (stepX == 1 && spanX >= 2) {
                tRight = (posX + endOffsetX >> 10) + boxRight;
            } else {
                tRight = (posX >> 10) + map.tileWidth + boxRight;
            }
        }
        tween = (posY >> 10) + top;
        bottom = speedY <= 0 ? (posY >> 10) + bottom - 2 : (posY >> 10) + bottom;
        while (tween <= bottom) {
            if (map.tileAt(tRight, tween) == 1) {
                speedX = 0;
                stepX = 0;
                // Places the right edge one unit before the blocking tile's left side: tRight /
                // tileWidth * tileWidth - 1.
                velX = tRight / map.tileWidth * map.tileWidth - 1 - boxRight << 10;
                velX = velX - posX;
                return hitRight = true;
            }
            tween += map.tileHeight;
        }
        Actor actor = findCollider(posX + velX, posY, 0);
        if (actor != null) {
            speedX = 0;
            stepX = 0;
            if (passThrough) {
                // With passThrough set, moving right leaves the box one unit beyond the other
                // actor's right edge.
                velX = actor.posX + (actor.boxRight << 10) - (posX + (boxLeft << 10)) + 1024;
                passThrough = false;
            } else {
                velX = actor.posX + (actor.boxLeft << 10) - (posX + (boxRight << 10)) - 1024;
            }
            return hitRight = true;
        }
        passThrough = false;
        velX = (tRight - boxRight << 10) - posX;
        if (stepX > 0) {
            stepX--;
        }
        return hitRight = false;
    }

    public final boolean collideUp(TileGrid map, int left, int right, int top) {
        int tween, tTop;
        if (stepY == spanY) {
            if (spanY == 1) {
                tTop = (posY + velY >> 10) + boxTop;
            } else {
                tTop = (posY >> 10) + boxTop - ((posY >> 10) + boxTop) % tileMap.tileHeight;
            }
        } else {
            if (stepY == 1 && spanY >= 2) {
                tTop = (posY + endOffsetY >> 10) + boxTop;
            } else {
                tTop = (posY >> 10) - map.tileHeight + boxTop;
            }
        }
        tween = (posX >> 10) + left;
        right = (posX >> 10) + right;
        while (tween <= right) {
            if (map.tileAt(tween, tTop) == 1) {
                speedY = 0;
                stepY = 0;
                // On hitting a ceiling tile, the top edge is placed one unit below that tile's
                // bottom and vertical motion stops.
                velY = (tTop / map.tileHeight + 1) * map.tileHeight + 1 - top << 10;
                velY = velY - posY;
                return hitCeiling = true;
            }
            tween += map.tileWidth;
        }
        velY = (tTop - boxTop << 10) - posY;
        if (stepY > 0) {
            stepY--;
        }
        hitCeiling = false;
        return false;
    }

    public final boolean collideDown(TileGrid map, int left, int right, int bottom) {
        int tween, tBottom;
        if (stepY == spanY) {
            if (spanY == 1) {
                tBottom = (posY + velY >> 10) + boxBottom;
            } else {
                // Same alignment rule as collideRight: an edge on a tile boundary targets its own
                // row.
                tween = ((posY >> 10) + boxBottom) % tileMap.tileHeight;
                if (tween == 0) {
                    tBottom = (posY >> 10) + boxBottom;
                } else {
                    tBottom = (posY >> 10) + boxBottom + tileMap.tileHeight - tween;
                }
            }
        } else {
            if (stepY == 1 && spanY >= 2) {
                tBottom = (posY + endOffsetY >> 10) + boxBottom;
            } else {
                tBottom = (posY >> 10) + map.tileHeight + boxBottom;
            }
        }
        tween = (posX >> 10) + left;
        right = (posX >> 10) + right;
        while (tween <= right) {
            if (map.tileAt(tween, tBottom) == 1) {
                speedY = 0;
                stepY = 0;
                // Places the box bottom on the floor tile's top, then sets onGround and turns
                // gravity off while standing.
                velY = tBottom / map.tileHeight * map.tileHeight - bottom << 10;
                velY = velY - posY;
                onGround = true;
                accelY = 0;
                return true;
            }
            tween += map.tileWidth;
        }
        Actor actor;
        // standing on the moving platform of level 7
        if (type == 5 && level.level == 7) {
            // Type 5 on level state 7 can also stand on a kind-18 object. Its box bottom is set to
            // the object's top, and the speed of objects[18][0] is added to posX, so the actor
            // rides along.
            actor = findNearbyObject(posX + velX, posY, 0, 18);
            if (actor != null) {
                speedY = 0;
                stepY = 0;
                velY = actor.posY + (actor.boxTop << 10) - (posY + (boxBottom << 10));
                posX += GameScene.objects[18][0].speedX;
                hooked = true;
                onGround = true;
                accelY = 0;
                return true;
            }
        }
        velY = (tBottom - boxBottom << 10) - posY;
        if (stepY > 0) {
            stepY--;
        }
        // No floor in this step turns gravity back on and clears onGround and hooked. Later steps
        // in the same update may set them again.
        accelY = gravity;
        onGround = false;
        hooked = false;
        return false;
    }

    /**
     * True when the player is at most 172 units (176128) ahead in the facing direction and the two
     * box tops are within 40 units (40960). Without hasLayerBits, ahead means toward larger x.
     */
    public final boolean playerInRange() {
        Player player = world.getPlayer();
        if (!hasLayerBits) {
            if (player.posX >= posX && player.posX <= posX + 176128) {
                if (Math.abs(player.posY + (player.boxTop << 10) - (posY + (boxTop << 10))) <= 40960) {
                    return true;
                }
            } else {
                return false;
            }
            return false;
        } else {
            if (player.posX <= posX && player.posX >= posX - 176128) {
                if (Math.abs(player.posY + (player.boxTop << 10) - (posY + (boxTop << 10))) <= 40960) {
                    return true;
                }
            } else {
                return false;
            }
            return false;
        }
    }

    /**
     * Applies a player attack frame to this enemy and returns true while an attack frame touches
     * it. afterMove clears the latches whenever this returns false. Player frames 17 to 20 pass
     * the range test but match no case, so they return false.
     */
    public final boolean interactWithPlayer() {
        Player player = world.getPlayer();
        if ((player.frameIndex >= 14 && player.frameIndex <= 20) || player.frameIndex == 13) {
            switch (player.frameIndex) {
                case 13:
                    // The first touch by frame 13 takes one life. If the player can act and has
                    // spent more than one frame in its state, a second life is taken and the enemy
                    // is knocked down while the player switches to frame 16. Otherwise the enemy
                    // only staggers.
                    if (hitByFrame13 == false && player.touches(this, 1)) {
                        if (type != 3) {
                            lives--;
                            if (lives < 0) {
                                lives = 0;
                            }
                        }
                        speedX = 0;
                        player.spawnHitEffect();
                        if (player.canPerformAction() && player.frameCounter - player.stateStartFrame > 0) {
                            player.speedX = 0;
                            player.setOrientation(0x10 | player.layerBits);
                            player.looping = false;
                            if (type != 3) {
                                lives--;
                                if (lives < 0) {
                                    lives = 0;
                                }
                            }
                            knockDown(player);
                        } else {
                            staggerFromFrame13();
                        }
                        hitByFrame13 = true;
                        return true;
                    }
                    // Still touching after the latch is set: the same swing, which lands once.
                    if (player.touches(this, 1)) {
                        return true;
                    }
                    break;
                case 14:
                case 15:
                case 16:
                    if (player.touches(this, 1)) {
                        // Keeps the current frame and turns the enemy to face the player. A player
                        // with layerBits 0 gives the bit-31 facing.
                        if (player.layerBits == 0) {
                            setOrientation(frameIndex | 0x80000000);
                        } else {
                            setOrientation(frameIndex);
                        }
                        switch (player.frameIndex) {
                            case 14:
                                if (hitByFrame14 == false) {
                                    staggerFromFrame14(player);
                                    if (type != 3) {
                                        lives--;
                                        if (lives < 0) {
                                            lives = 0;
                                        }
                                    }
                                    hitByFrame14 = true;
                                    speedX = 0;
                                    // Example: three frame-14 or frame-15 hits in a row count 1,
                                    // 2, 3, and the third calls knockDown, which sets the count
                                    // back to 0.
                                    lightHitStreak++;
                                    // lightHitStreak above 2 means the third light hit in a row, which
                                    // knocks down. A heavy hit (frame 16) resets the count.
                                    if (lightHitStreak > 2) {
                                        knockDown(player);
                                    }
                                }
                                break;
                            case 15:
                                if (hitByFrame15 == false) {
                                    staggerFromFrame15(player);
                                    hitByFrame15 = true;
                                    if (type != 3) {
                                        lives--;
                                        if (lives < 0) {
                                            lives = 0;
                                        }
                                    }
                                    speedX = 0;
                                    lightHitStreak++;
                                    if (lightHitStreak > 2) {
                                        knockDown(player);
                                    }
                                }
                                break;
                            case 16:
                                if (hitByFrame16 == false) {
                                    knockDown(player);
                                    lightHitStreak = 0;
                                    if (type != 3) {
                                        lives--;
                                        if (lives < 0) {
                                            lives = 0;
                                        }
                                    }
                                    hitByFrame16 = true;
                                }
                                break;
                        }
                        // Any landed hit from frames 14 to 16 sets the player's attackLanded.
                        Player.attackLanded = true;
                        return true;
                    }
                    break;
            }
        }
        return false;
    }

    public final void staggerFromFrame14(Player player) {
        // Frame 2 in state 4. recover returns it to state 1 after 3 clock units.
        stampTime();
        switch (type) {
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
                setOrientation(2 | layerBits);
                hitCount = 4;
                break;
        }
    }

    public final void staggerFromFrame15(Player player) {
        // Frame 3 in state 4, with the same 3-unit recovery as frame 14.
        stampTime();
        switch (type) {
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
                setOrientation(3 | layerBits);
                hitCount = 4;
                break;
        }
    }

    /**
     * Knockdown: launched at 10 per update opposite to its facing (bit-31 facing moves toward
     * larger x), slowed by 1 each update, and sent up at 15. recover stamps the clock when frame 6
     * is reached.
     */
    public final void knockDown(Player player) {
        switch (type) {
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
                setOrientation(4 | layerBits);
                hitCount = 4;
                if (hasLayerBits) {
                    speedX = 10240;
                    accelX = -1024;
                } else {
                    speedX = -10240;
                    accelX = 1024;
                }
                speedY = -15360;
                // With speedX 10 and accelX -1, the sideways speed reaches 0 after 10 updates.
                // recover then clears accelX so the speed does not reverse.
                setFallSpeed(4166);
                lightHitStreak = 0;
                break;
        }
    }

    public final void staggerFromFrame13() {
        // The frame-13 stagger looks the same as the frame-15 one: frame 3 in state 4.
        stampTime();
        switch (type) {
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
                setOrientation(3 | layerBits);
                hitCount = 4;
                break;
        }
    }

    public final void resetContacts() {
        hitByFrame14 = hitByFrame15 = hitByFrame16 = hitByFrame13 = false;
    }

    public final boolean isNearPlayer() {
        // Compares positions, not boxes: within 50 units in x (51200) and 10 in y (10240).
        if (Math.abs(world.getPlayer().posX - posX) <= 51200 && Math.abs(world.getPlayer().posY - posY) <= 10240) {
            return true;
        }
        return false;
    }

    public final boolean isInHorizontalRange() {
        if (Math.abs(world.getPlayer().posX - posX) <= 51200) {
            return true;
        }
        return false;
    }

    /**
     * Uses frame index as facing larger x when the player is at the same x or greater, and with
     * bit 31 set otherwise. setOrientation is called only when flags holds a different value.
     */
    public final void setFrameFacingPlayer(int index) {
        Player player = world.getPlayer();
        if (player.posX >= posX) {
            if (flags != index) {
                setOrientation(index);
            }
        } else {
            if (flags != (index | 0x80000000)) {
                setOrientation(index | 0x80000000);
            }
        }
    }

    /**
     * State 0 for types 2 and 5. Out of any non-walk frame it returns to frame 0 once on the
     * ground. A wall flag turns it around at 6 per update and clears the flag.
     */
    public final void patrol() {
        if (frameIndex != 0 && frameIndex != 1) {
            if (onGround) {
                setOrientation(0 | layerBits);
            }
        }
        if (hitLeft || hitRight) {
            if (hitLeft) {
                setOrientation(1);
                speedX = 6144;
                hitLeft = false;
            }
            if (hitRight) {
                setOrientation(-2147483647);
                speedX = -6144;
                hitRight = false;
            }
        } else {
            if (frameIndex == 0) {
                // With data[8] nonzero it paces between lockX and a point data[8] * 16 units away.
                // The side comes from data[7]: 0 is toward smaller x. Every 20 clock units in
                // frame 0 it leaves home if within 6 units (6144) of lockX, and heads back
                // otherwise.
                if (data[8] != 0) {
                    if (isTimeElapsed(timestamp, 20)) {
                        if (Math.abs(posX - lockX) <= 6144) {
                            if (data[7] == 0) {
                                setOrientation(-2147483647);
                                speedX = -6144;
                            } else {
                                setOrientation(1);
                                speedX = 6144;
                            }
                        } else {
                            if (data[7] == 0) {
                                setOrientation(1);
                                speedX = 6144;
                            } else {
                                setOrientation(-2147483647);
                                speedX = -6144;
                            }
                        }
                        stampTime();
                    }
                } else if (posX != lockX || Math.abs(posY - lockY) > 10240) {
                    setOrientation(0 | layerBits);
                    stampTime();
                    hitCount = 6;
                }
            } else if (frameIndex == 1) {
                if (data[7] == 0) {
                    if (hasLayerBits) {
                        // Example: data[8] 3 gives 3 * 16 << 10 = 49152, so the walk stops 48
                        // units past lockX and the actor waits 20 units before heading back.
                        if (lockX - posX >= data[8] * 16 << 10) {
                            speedX = 0;
                            setOrientation(0 | layerBits);
                            stampTime();
                        }
                    } else {
                        if (posX >= lockX) {
                            speedX = 0;
                            setOrientation(0 | layerBits);
                            stampTime();
                        }
                    }
                } else if (data[7] == 1) {
                    if (!hasLayerBits) {
                        if (posX - lockX >= data[8] * 16 << 10) {
                            speedX = 0;
                            setOrientation(0 | layerBits);
                            stampTime();
                        }
                    } else {
                        if (posX <= lockX) {
                            speedX = 0;
                            setOrientation(0 | layerBits);
                            stampTime();
                        }
                    }
                }
            }
        }

    }

    public final void approach() {
        if (onGround) {
            // Re-aims every 4 clock units while on the ground. It walks toward the player at 6 if
            // either the x gap or the y gap is under 100 units. Otherwise it stops and goes to
            // pace (6).
            if (isTimeElapsed(timestamp, 4)) {
                stampTime();
                int pX = world.getPlayer().posX;
                int pY = world.getPlayer().posY;
                if (Math.abs(posX - pX) < 102400 || Math.abs(posY - pY) < 102400) {
                    if (posX >= pX) {
                        // Blocked on the side facing the player, it stands still facing the player
                        // and clears the flag. The next re-aim tries to walk again.
                        if (!hitLeft) {
                            if (flags != -2147483647) {
                                setOrientation(-2147483647);
                            }
                            speedX = -6144;
                            hitRight = false;
                        } else {
                            if (flags != Integer.MIN_VALUE) {
                                setOrientation(Integer.MIN_VALUE);
                            }
                            hitLeft = false;
                        }
                    } else {
                        if (!hitRight) {
                            if (flags != 1) {
                                setOrientation(1);
                            }
                            speedX = 6144;
                            hitLeft = false;
                        } else {
                            if (flags != 0) {
                                setOrientation(0);
                            }
                            hitRight = false;
                        }
                    }
                } else {
                    setOrientation(0 | layerBits);
                    stampTime();
                    hitCount = 6;
                }
            }
        } else {
            // In the air it drops sideways speed and shows frame 8 while rising or falling slower
            // than 3, and frame 9 once faster.
            if (speedY < 3072) {
                if (frameIndex != 8) {
                    setOrientation(8 | layerBits);
                }
            }
            if (speedY >= 3072) {
                if (frameIndex != 9) {
                    setOrientation(9 | layerBits);
                }
            }
            speedX = 0;
        }
    }

    /**
     * Works through the hurt frames. Frames 2 and 3 wait 3 clock units. Frame 4 slides until its
     * sideways speed crosses 0, then waits to land, then lies in frame 6 for 20 units. Frame 5
     * then waits 5 units and returns to state 1.
     */
    public final void recover() {
        if (frameIndex == 2 || frameIndex == 3) {
            if (isTimeElapsed(timestamp, 3)) {
                hitCount = 1;
            }
        } else if (frameIndex == 4) {
            if (hasLayerBits) {
                // The sign test depends on the knockDown direction: with hasLayerBits the push is
                // toward larger x, so a speed at or below 0 means the slide is over.
                if (speedX <= 0) {
                    speedX = 0;
                    accelX = 0;
                }
            } else {
                if (speedX >= 0) {
                    speedX = 0;
                    accelX = 0;
                }
            }
            if (speedX == 0 && speedY == 0) {
                accelX = 0;
                setOrientation(6 | layerBits);
                stampTime();
            }
        } else if (frameIndex == 6) {
            if (isTimeElapsed(timestamp, 20)) {
                setOrientation(5 | layerBits);
                stampTime();
            }
        } else if (frameIndex == 5) {
            if (isTimeElapsed(timestamp, 5)) {
                hitCount = 1;
            }
        }
    }

    /**
     * Holds still facing the player for 10 clock units. Type 2 then attacks with frame 10, hits on
     * animTick 3 and restamps after a hit. Type 5 switches to jumpAndShoot (8).
     */
    public final void hold() {
        if (isTimeElapsed(timestamp, 10)) {
            switch (type) {
                case 2:
                    setFrameFacingPlayer(10);
                    if (animTick == 3) {
                        if (touches(world.getPlayer(), 1)) {
                            world.getPlayer().takeHit(Missile.singleHit, posX, posY, type, 1);
                            stampTime();
                        }
                    }
                    break;
                case 5:
                    hitCount = 8;
                    break;
            }
        } else {
            // During the wait it stands still facing the player in frame 0.
            speedX = 0;
            setFrameFacingPlayer(0);
        }
    }

    public final void pace() {
        // Stands in frame 0 for 30 clock units, then walks forward at 6 in frame 1. After another
        // 30 it stops and turns to face the other way.
        if (frameIndex == 0) {
            if (isTimeElapsed(timestamp, 30)) {
                setOrientation(1 | layerBits);
                if (hasLayerBits) {
                    speedX = -6144;
                } else {
                    speedX = 6144;
                }
                stampTime();
            }
        } else if (frameIndex == 1) {
            if (isTimeElapsed(timestamp, 30)) {
                if (hasLayerBits) {
                    setOrientation(0);
                } else {
                    setOrientation(Integer.MIN_VALUE);
                }
                speedX = 0;
            }
        }
    }

    /**
     * Taking a hit: cooldown 30, lives reduced by damage with a floor of 0, hurt frame 2 turned by
     * the source x, and a type-20 actor 20 units above. It is thrown 6 sideways and 10 up, then
     * recoils in state 7 until landing. Source type 16 turns on the passThrough placement. Always returns
     * true.
     */
    public final boolean takeHit(int hitKind, int x, int y, int sourceType, int damage) {
        cooldown = 30;
        lives -= damage;
        if (lives < 0) {
            lives = 0;
        }
        // A source at or beyond posX in x gives frame 2 facing larger x. A source at smaller x
        // gives the bit-31 frame 2.
        if (x - posX >= 0) {
            setOrientation(2);
        } else {
            setOrientation(-2147483646);
        }
        Actor bullet = world.spawnObject(20, -1);
        if (hasLayerBits) {
            speedX = 6144;
            if (bullet != null) {
                bullet.posX = posX;
                bullet.posY = posY - 20480;
                bullet.setOrientation(-2147483646);
                bullet.looping = false;
            }
        } else {
            speedX = -6144;
            if (bullet != null) {
                bullet.posX = posX;
                bullet.posY = posY - 20480;
                bullet.setOrientation(2);
                bullet.looping = false;
            }
        }
        speedY = -10 * 1024;
        accelY = 4166;
        hitCount = 7;
        if (sourceType == 16) {
            passThrough = true;
        }
        return true;
    }

    public final void recoil() {
        // Shows frame 3 once falling. Landing in frame 3, when collideDown sets speedY to 0, ends
        // the recoil: types 3 and 4 go to state 0 and the rest to state 1.
        if (speedY > 0 && frameIndex != 3) {
            setOrientation(3 | layerBits);
        }
        if (speedY == 0) {
            if (frameIndex == 3) {
                if (type == 3 || type == 4) {
                    hitCount = 0;
                } else {
                    hitCount = 1;
                }
            }
        }
    }

    /**
     * Jumps in frame 7; on level state 7 addLevel7Drift adds 4. At the apex (±4) it fires frame 10 once. On
     * animTick 2 a type-8 actor leaves 10 units ahead and 8 up. After the animation it falls in
     * frame 9 and lands into state 1.
     */
    public final void jumpAndShoot() {
        if (frameIndex == 0) {
            setOrientation(7 | layerBits);
            speedX = 0;
            // On level state 7 the jump drifts toward larger x at 4. Elsewhere it goes straight
            // up.
            addLevel7Drift();
            speedY = -15360;
            setFallSpeed(4166);
        } else if (frameIndex == 7) {
            if (speedY > -4096 && speedY < 4096) {
                setOrientation(0xa | layerBits);
                looping = false;
            }
        } else if (frameIndex == 10) {
            if (isAnimationEnded()) {
                setOrientation(9 | layerBits);
                return;
            }
            if (animTick == 2) {
                Actor laser = world.spawnObject(8, -1);
                if (laser != null) {
                    laser.setOrientation(0);
                    if (hasLayerBits) {
                        laser.posX = posX - 10240;
                    } else {
                        laser.posX = posX + 10240;
                    }
                    laser.posY = posY - 8192;
                    // Gaps to the player in whole units, raised to at least 1. The larger gap
                    // divided by the smaller is therefore at least 1, and the integer divisions
                    // below never divide by zero.
                    int absDx = Math.abs(world.getPlayer().posX - laser.posX) >> 10;
                    int absDy = Math.abs(world.getPlayer().posY - laser.posY) >> 10;
                    if (absDx == 0) {
                        absDx = 1;
                    }
                    if (absDy == 0) {
                        absDy = 1;
                    }

                    // aims along the dominant axis at full speed, the other axis scaled by the ratio
                    boolean axisX = absDx >= absDy;
                    if (axisX) {
                        if (hasLayerBits) {
                            laser.speedX = -8192;
                        } else {
                            laser.speedX = 8192;
                        }
                        laser.speedY = Math.abs(laser.speedX / (absDx / absDy));
                        if (laser.speedY < 1024) {
                            laser.speedY = 1024;
                        }
                    } else {
                        laser.speedY = 8192;
                        laser.speedX = Math.abs(laser.speedY / (absDy / absDx));
                        if (laser.speedX < 1024) {
                            laser.speedX = 1024;
                        }
                        if (hasLayerBits) {
                            laser.speedX = -laser.speedX;
                        }
                    }
                    addLevel7DriftTo(laser);
                }
            }
        } else if (frameIndex == 9) {
            if (speedY == 0) {
                setOrientation(0 | layerBits);
                speedX = 0;
                hitCount = 1;
            }
        }
    }

    /**
     * Used by type 3 while in phase 1. A walk in frame 1 starts a climb jump at a ledge, switches
     * to frame 9 when falling, and attacks when within 50 units. Jump frames 7, 11 and 12 push
     * onto the ledge. Frames 9 and 10 end in frame 0.
     */
    public final void reactToEvents() {
        switch (frameIndex) {
            case 1:
                if (findLedge()) {
                    climbing = true;
                    climbStartY = posY;
                    if (hasLayerBits) {
                        jumpToward(1);
                    } else {
                        jumpToward(2);
                    }
                }
                if (!onGround) {
                    if (speedY > 0) {
                        setOrientation(9 | layerBits);
                    }
                }
                if (isInHorizontalRange()) {
                    speedX = 0;
                    chooseAttack(world.getPlayer());
                }
                break;

            case 7:
                if (findLedge()) {
                    climbing = true;
                    climbStartY = posY;
                }
                // Near the top of the jump, or falling at no more than 10, it attacks with frame
                // 12 if within 45 units vertically (46080) and frame 11 otherwise.
                if (speedY <= 10240) {
                    if (Math.abs(posY - world.getPlayer().posY) <= 46080) {
                        setOrientation(0xc | layerBits);
                    } else {
                        setOrientation(0xb | layerBits);
                    }
                    looping = false;
                }
                // After rising more than ledgeHeight above the start, it pushes forward at 8 to
                // land on the step. Example: ledgeHeight 16 means once 16384 higher.
                if (climbing) {
                    // Example: ledgeHeight 32 pushes forward once the actor is more than 32768
                    // above climbStartY.
                    if (climbStartY - posY > ledgeHeight << 10) {
                        if (hasLayerBits) {
                            speedX = -8192;
                        } else {
                            speedX = 8192;
                        }
                    }
                }
                break;

            case 9:
                if (onGround) {
                    setOrientation(0 | layerBits);
                    speedX = 0;
                    climbing = false;
                }
                break;

            case 10:
                if (isAnimationEnded()) {
                    setOrientation(0 | layerBits);
                    looping = true;
                }
                break;

            case 11:
            case 12:
                if (isAnimationEnded()) {
                    setOrientation(9 | layerBits);
                    looping = true;
                    return;
                }
                if (climbing) {
                    if (climbStartY - posY > ledgeHeight << 10) {
                        if (hasLayerBits) {
                            speedX = -8192;
                        } else {
                            speedX = 8192;
                        }
                    }
                }
                break;
        }
    }

    /**
     * 1 jumps toward smaller x at 8, 2 toward larger x at 8, and 3 straight up facing as before.
     * Any n gets the upward launch of 15 with acceleration 4166.
     */
    public final void jumpToward(int n) {
        if (n == 3) {
            setOrientation(7 | layerBits);
            speedX = 0;
        } else if (n == 1) {
            setOrientation(-2147483641);
            speedX = -8192;
        } else if (n == 2) {
            setOrientation(7);
            speedX = 8192;
        }
        speedY = -15360;
        accelY = 4166;
        onGround = false;
    }

    /**
     * 1 walks toward smaller x at 8 and 2 toward larger x. Any other value changes nothing.
     */
    public final void walkToward(int n) {
        if (n == 1) {
            setOrientation(-2147483647);
            speedX = -8192;
        } else if (n == 2) {
            setOrientation(1);
            speedX = 8192;
        }
    }

    // Looks for a step ahead that is low enough to climb; ledgeHeight holds its height.
    public final boolean findLedge() {
        // Probes 11 and 25 units beyond the facing edge, 8 above the box bottom. A wall tile (1)
        // there is a step, and its top is found by checking 18, then 34, above posY for an empty
        // tile (0). The height is 16 or 32, plus one when facing smaller x. ledgeNear is true for
        // the nearer probe.
        int tLeft2;
        int tLeft0 = (posX >> 10) + boxLeft - 11;
        int tLeft1 = (posX >> 10) + boxLeft - 25;
        int tRight0 = (posX >> 10) + boxRight + 11;
        int tRight1 = (posX >> 10) + boxRight + 25;
        int tTop = (posY >> 10) + boxBottom - 8;
        int tLeft3 = (posY >> 10) - 18;
        int tLeft4 = (posY >> 10) - 34;
        // Facing larger x probes to the right of the box. The step heights here are 16 and 32,
        // against 17 and 33 on the left side.
        if (!hasLayerBits) {
            if (tileMap.tileAt(tRight0, tTop) == 1) {
                ledgeNear = true;
                tLeft2 = tRight0;
            } else {
                if (tileMap.tileAt(tRight1, tTop) != 1) {
                    return false;
                }
                ledgeNear = false;
                tLeft2 = tRight1;
            }

            // The higher probe is checked only when the tile 18 above posY is not empty. A wall at
            // both heights gives no ledge.
            if (tileMap.tileAt(tLeft2, tLeft3) == 0) {
                ledgeHeight = 16;
                return true;
            } else {
                if (tileMap.tileAt(tLeft2, tLeft4) == 0) {
                    ledgeHeight = 32;
                    return true;
                }
            }
        } else {
            if (tileMap.tileAt(tLeft0, tTop) == 1) {
                ledgeNear = true;
                tLeft2 = tLeft0;
            } else {
                if (tileMap.tileAt(tLeft1, tTop) != 1) {
                    return false;
                }
                ledgeNear = false;
                tLeft2 = tLeft1;
            }

            if (tileMap.tileAt(tLeft2, tLeft3) == 0) {
                ledgeHeight = 17;
                return true;
            } else {
                if (tileMap.tileAt(tLeft2, tLeft4) == 0) {
                    ledgeHeight = 33;
                    return true;
                }
            }
        }
        return false;
    }

    public final void chooseAttack(Player player) {
        // A grounded player within 10 units vertically gets the frame-10 swing, played once,
        // facing the player. Otherwise the actor jumps: straight up within 8 units in x, or toward
        // the player.
        if (player.onGround && Math.abs(posY - player.posY) < 10240) {
            if (posX >= player.posX) {
                setOrientation(-2147483638);
            } else {
                setOrientation(10);
            }
            looping = false;
        } else {
            if (Math.abs(posX - player.posX) < 8192) {
                jumpToward(3);
            } else {
                if (posX > player.posX) {
                    jumpToward(1);
                } else if (posX < player.posX) {
                    jumpToward(2);
                }
            }
        }
    }

    /**
     * Checks for an empty tile one tile width toward larger x and 65 units up, using world.viewport.
     */
    public final boolean hasOverheadClearance() {
        if (world.viewport.tileAt((posX >> 10) + world.viewport.tileWidth, (posY >> 10) - 65) == 0) {
            return true;
        }
        return false;
    }

    /**
     * Example: a player 100 units away gives 102400, which is not under 90112 (88 << 10) and is
     * under 149504 (146 << 10), so the band is 2.
     */
    public final int distanceBand() {
        Player player = world.getPlayer();
        if (Math.abs(player.posX - posX) < 88 << 10) {
            return 1;
        } else if (Math.abs(player.posX - posX) >= 146 << 10) {
            return 3;
        } else {
            return 2;
        }
    }

    /**
     * Returns true once the actor is defeated, which makes afterMove skip all other AI. A
     * knockback still in progress, in state 4 and not yet in frame 6, returns false so the fall
     * can finish. Defeat also needs lives 0, ground contact and no vertical speed.
     */
    public final boolean checkDefeated() {
        if (hitCount == 4 && frameIndex != 6) {
            return false;
        }
        if (lives == 0 && onGround && speedY == 0) {
            // The first defeated update moves it to state 1 in frame 6 with cooldown 10. Later
            // updates hold it still until cooldown is 1. It is then released, and types 3, 4 and 6
            // write level 15, 19 or 21, save it and set screen 3.
            if (frameIndex == 6 && hitCount != 4) {
                if (frameIndex == 6) {
                    speedX = 0;
                    speedY = 0;
                    accelX = 0;
                    accelY = 0;
                    if (cooldown == 1) {
                        release();
                        if (type == 3) {
                            level.level = 15;
                            GameMIDlet.saveData[0] = (byte) level.level;
                            GameMIDlet.accessRecord(1);

                            level.screen = 3;
                            level.step = 0;

                        } else if (type == 4) {
                            level.level = 19;
                            GameMIDlet.saveData[0] = (byte) level.level;
                            GameMIDlet.accessRecord(1);

                            level.screen = 3;
                            level.step = 0;

                        } else if (type == 6) {
                            level.level = 21;
                            GameMIDlet.saveData[0] = (byte) level.level;
                            GameMIDlet.accessRecord(1);

                            level.screen = 3;
                            level.step = 0;
                        }
                    }
                }
            } else {
                hitCount = 1;
                setOrientation(6 | layerBits);
                cooldown = 10;
            }
            return true;
        }
        return false;
    }

    /**
     * Returns the first active object of the given kind whose box meets collidesWith with these
     * offsets. For kinds 17 to 19 the actor's box bottom must also be no more than one tile height
     * plus one unit below the object's top. A missing row gives null.
     */
    public final Actor findNearbyObject(int offL, int offR, int offT, int type) {
        if (GameScene.objects[type] == null) {
            return null;
        }
        int count = 0;
        while (count < GameScene.objects[type].length) {
            if (GameScene.objects[type][count].active
                    && collidesWith(GameScene.objects[type][count], 0, offL, offR, offT)
                    && (type != 17 && type != 18 && type != 19
                    || posY + (boxBottom << 10) - (GameScene.objects[type][count].posY + (GameScene.objects[type][count].boxTop << 10))
                    <= tileMap.tileHeight + 1 << 10)) {
                return GameScene.objects[type][count];
            }
            count++;
        }
        return null;
    }

    /**
     * Both drift methods act only when level.level is 7. They add 4 per update toward larger x, to
     * this actor or to the given one.
     */
    public final void addLevel7Drift() {
        if (level.level != 7) {
            return;
        }
        speedX += 4 * 1024;
    }

    public final void addLevel7DriftTo(Actor actor) {
        if (level.level != 7) {
            return;
        }
        actor.speedX += 4 * 1024;
    }
}
