/*
 * Runs each frame's behaviour for several platform-like actors, chosen by type in afterMove. Type
 * 18 is a level 7 carrier that bobs, drifts right and breaks when its hits run out. Type 19 bobs,
 * sinks once pending is set, waits and rises back. Type 21 is a health pickup, and types 20 and 26
 * only wait for their last animation. Type 19 platforms share state with the platform in
 * world.objects[18][0] by using up its hitsLeft.
 */
package app.game;

public final class Platform extends Actor {
  /** Phase of the bobbing movement, cycling through 0 to 3. */
  public int phase = 0;
  /** When 1, the platform sinks as soon as the hero is no longer standing on it. */
  public int pending = 0;

  /**
   * Remaining hits of the carrier; type 19 platforms decrement it and clamp it at 0, and 0 breaks
   * the carrier and sets the player's hit points to 0.
   */
  public int hitsLeft;

  public int restY;

  public int maxHits;

  public Platform(int type, FrameSet frames) {
    super(type, frames);
  }

  @Override
  public final void afterMove() {
    switch (type) {
      case 18:
        if (level.level != 7) {
          return;
        }
        // Too far away from the player: the ride is over and the player dies.
        if (level.level == 7 && Math.abs(posX - world.getPlayer().posX) > 264 << 10) {
          hitsLeft = 0;
          world.getPlayer().hitPoints = 0;
        }
        if (hitCount == 0) {
          if (hitsLeft == 0) {
            // No hits left: break apart and let the carried object fall.
            hitCount = 1;
            setOrientation(1);
            looping = false;
            // The object in world.objects[9][0] rides with the carrier; on the break it stops
            // moving sideways and gets a positive speedY of 4096, the same direction a type 19
            // platform sinks.
            if (world.objects[9][0] != null) {
              world.objects[9][0].speedX = 0;
              world.objects[9][0].speedY = 4096;
              return;
            }
            return;
          }

          // Two or more hooked riders end the ride.
          if (countRiders() >= 2) {
            hitsLeft = 0;
            world.getPlayer().hitPoints = 0;
          }

          // Every 10 ticks the phase steps up, down, down, up by 2048, so everything moved returns
          // to its start after four steps; for example a posY of 100000 goes 97952, 100000,
          // 102048, 100000.
          if (isTimeElapsed(timestamp, 10)) {
            if (phase == 0) {
              world.objects[9][0].posY -= 2048;
              posY -= 2048;
              if (world.getPlayer().onPlatform18) {
                world.getPlayer().posY -= 2048;
              }
              shiftRiders(-2048);
              phase = 1;
            } else if (phase == 1) {
              world.objects[9][0].posY += 2048;
              posY += 2048;
              if (world.getPlayer().onPlatform18) {
                world.getPlayer().posY += 2048;
              }
              shiftRiders(2048);
              phase = 2;
            } else if (phase == 2) {
              world.objects[9][0].posY += 2048;
              posY += 2048;
              if (world.getPlayer().onPlatform18) {
                world.getPlayer().posY += 2048;
              }
              shiftRiders(2048);
              phase = 3;
            } else if (phase == 3) {
              world.objects[9][0].posY -= 2048;
              posY -= 2048;
              if (world.getPlayer().onPlatform18) {
                world.getPlayer().posY -= 2048;
              }
              shiftRiders(-2048);
              phase = 0;
            }
            stampTime();
          }

          // Move horizontaly towards right.
          speedX = 4096;
          // The drift stops once the right edge, posX >> 10 plus boxRight, is within 20 of the
          // tile map width.
          if ((posX >> 10) + boxRight >= tileMap.getWidth() - 20) {
            speedX = 0;
          }
          if (world.objects[9][0] != null) {
            world.objects[9][0].speedX = speedX;
            return;
          }
          return;
        }
        if (hitCount == 1 && isAnimationEnded()) {
          release();
          return;
        }
        return;
      case 19:
        // Touched by the carrying platform: use up one of its hits, once, as the break starts.
        if (level.level == 7 && hitCount != 1 && touches(world.objects[18][0], 0)) {
          hitCount = 1;
          ((Platform) world.objects[18][0]).hitsLeft--;
          if (((Platform) world.objects[18][0]).hitsLeft <= 0) {
            ((Platform) world.objects[18][0]).hitsLeft = 0;
            world.getPlayer().hitPoints = 0;
          }
        }
        if (hitCount == 0) {
          // A pending sink starts only when Missile.slotIndex differs from this index, the same
          // test the bobbing uses to decide whether the player moves along.
          if (Missile.slotIndex != index) {
            if (pending == 1) {
              pending = 0;
              hitCount = 2;
              // restY keeps the resting posY so the rise can snap back to it exactly.
              restY = posY;
              // With accelY -2048, speedY goes 8192, 6144, 4096, 2048, 0 and turns negative on the
              // sixth step, which ends state 2.
              speedY = 10240;
              accelY = -2048;
            }
          }
          if (isTimeElapsed(timestamp, 10)) {
            if (phase == 0) {
              posY -= 2048;
              if (Missile.slotIndex == index) {
                world.getPlayer().posY -= 2048;
              }
              phase = 1;
            } else if (phase == 1) {
              posY += 2048;
              if (Missile.slotIndex == index) {
                world.getPlayer().posY += 2048;
              }
              phase = 2;
            } else if (phase == 2) {
              posY += 2048;
              if (Missile.slotIndex == index) {
                world.getPlayer().posY += 2048;
              }
              phase = 3;
            } else if (phase == 3) {
              posY -= 2048;
              if (Missile.slotIndex == index) {
                world.getPlayer().posY -= 2048;
              }
              phase = 0;
            }
            stampTime();
            return;
          }
          return;
        }
        if (hitCount == 1) {
          if (this.frameIndex != 1) {
            setOrientation(1);
            looping = false;
          }
          if (isAnimationEnded()) {
            release();
            return;
          }
          return;
        }
        // Sinking, waiting and rising back: states 2, 3 and 4.
        if (hitCount == 2) {
          if (speedY < 0) {
            stampTime();
            speedY = 0;
            hitCount = 3;
            return;
          }
          return;
        }
        if (hitCount == 3) {
          speedY = 0;
          if (isTimeElapsed(timestamp, 20)) {
            speedY = -2048;
            hitCount = 4;
            return;
          }
          return;
        }
        // Setting posY to restY removes any overshoot from the last rising step, so repeated
        // cycles do not drift.
        if (hitCount == 4 && posY <= restY) {
          speedY = 0;
          accelY = 0;
          stampTime();
          hitCount = 0;
          speedY = 0;
          posY = restY;
          hitCount = 0;
          return;
        }
        return;
      case 20:
        if (isAnimationEnded()) {
          release();
          return;
        }
        return;
      case 21:
        if (frameIndex == 1) {
          if (isAnimationEnded()) {
            world.releaseObject(index);
          }
          break;
        }
        // Picked up by the player: restores 4 hit points, up to 10.
        if (touches(world.getPlayer(), 0) && world.getPlayer().hitPoints != 0) {
          setOrientation(1);
          world.getPlayer().hitPoints += 4;
          if (world.getPlayer().hitPoints > 10) {
            world.getPlayer().hitPoints = 10;
          }
        }
        break;
      case 26:
        break;
      default:
        return;
    }
    // Only types 21 and 26 reach this check, since every other case returns.
    if (frameIndex == 1 && isAnimationEnded()) {
      release();
    }
  }

  /**
   * Moves each active EnemyPlane in world.objects[5] whose hooked flag is set by delta, so riders
   * follow the bobbing.
   */
  public final void shiftRiders(int delta) {
    for (int i = 0; i < world.objects[5].length; i++) {
      if (world.objects[5][i].active && ((EnemyPlane) world.objects[5][i]).hooked) {
        world.objects[5][i].posY += delta;
      }
    }
  }

  /**
   * Uses the same active and hooked test as shiftRiders; type 18 ends the ride when the count
   * reaches 2.
   */
  public final int countRiders() {
    int count = 0;
    for (int i = 0; i < world.objects[5].length; i++) {
      if (world.objects[5][i].active && ((EnemyPlane) world.objects[5][i]).hooked) {
        count++;
      }
    }
    return count;
  }
}
