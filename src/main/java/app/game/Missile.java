package app.game;

/**
 * Projectile and emitter behaviour chosen by type. Positions and speeds are in 1/1024 px.
 */
public final class Missile extends Actor {
   /**
    * Updates left during which types 10 and 11 do nothing, counted down by checkCooldown.
    * Actor.activate sets it from data[10]: 0 none, 1 ten updates, other values that many.
    */
   public int delay;
   /** Set by Actor.activate; nothing here reads it. */
   public boolean enabled;
   /**
    * A singleHit missile is removed after its first hit. A multiHit one stays, so it may hit
    * several targets.
    */
   public static int singleHit = 1;
   public static int multiHit = 2;
   public static int pressed = 0;
   /** Index of the platform the player stands on, written by Player and compared by Platform. */
   public static int slotIndex;

   public Missile(int type, FrameSet frames) {
      super(type, frames);
   }

   public final void afterMove() {
      int interval;
      switch(this.type) {
         case 8:
            switch(this.frameIndex) {
               case 0:
                  // Any wall contact stops the shot and moves it to frame 1, where it is removed
                  // once the animation ends.
                  if (this.hitLeft || this.onGround || this.hitRight || this.hitCeiling) {
                     this.setOrientation(1);
                     this.speedX = 0;
                     this.speedY = 0;
                     this.looping = false;
                  }

                  // In level 7, touching the first actor of pool 18 lowers its hitsLeft by
                  // one, clamped at 0.
                  if (this.level.level == 7 && GameScene.objects[18][0] != null && this.touches(GameScene.objects[18][0], 1)) {
                     this.setOrientation(1);
                     this.speedX = 0;
                     this.speedY = 0;
                     this.looping = false;
                     --((Platform)GameScene.objects[18][0]).hitsLeft;
                     if (((Platform)GameScene.objects[18][0]).hitsLeft < 0) {
                        ((Platform)GameScene.objects[18][0]).hitsLeft = 0;
                     }
                  }
                  break;
               case 1:
                  if (this.isAnimationEnded()) {
                     this.release();
                  }
               default:
            }

            // 플레이어에게서 너무 멀어지면 제거
            if (Math.abs(this.world.getPlayer().posX - this.posX) > 307200 || Math.abs(this.world.getPlayer().posY - this.posY) > 204800) {
               // 307200 and 204800 are 300 px and 200 px.
               this.release();
            }

            this.tryAttack(singleHit);
            break;
         case 10:
            // data[8] 0 or 1 enables the timer. While delay counts down, the whole update, attacks
            // included, is skipped. data[9] 0 never switches, 1 means every 30 ticks, other
            // values that many ticks.
            switch(this.data[8]) {
               case 0:
               case 1:
                  if (this.checkCooldown()) {
                     return;
                  }

                  if (this.data[9] == 0) {
                     break;
                  }

                  if (this.data[9] == 1) {
                     if (this.isTimeElapsed(this.timestamp, 30)) {
                        this.switchSide();
                        this.stampTime();
                     }
                     break;
                  }

                  if (this.isTimeElapsed(this.timestamp, this.data[9])) {
                     this.switchSide();
                     this.stampTime();
                  }
               default:
            }

            this.tryAttack(multiHit);
            this.attackNearby(multiHit);
            break;
         case 11:
            switch(this.data[8]) {
               case 0:
               case 1:
                  if (this.checkCooldown()) {
                     return;
                  }

                  if (this.data[9] == 0) {
                     break;
                  }

                  if (this.data[9] == 1) {
                     interval = 30;
                  } else {
                     interval = this.data[9];
                  }

                  // Timed against the player's tick counter with a strict >. Interval 30 spawns on
                  // the 31st tick.
                  if (this.world.getPlayer().frameCounter - this.timestamp > interval) {
                     this.spawnChild();
                     this.stampTime();
                  }
               default:
            }
         // Type 11 falls through here and never attacks.
         case 12:
         case 14:
         case 15:
         case 16:
         case 18:
         case 19:
         case 20:
         case 21:
         case 22:
         case 24:
         case 25:
         case 26:
         case 27:
         case 28:
         case 29:
         case 30:
         case 31:
         default:
            break;
         case 13:
            this.tryAttack(singleHit);
            this.attackNearby(singleHit);
            // 벽에 닿거나 플레이어에게서 멀어지면 제거 (위/오른쪽 충돌 시 20번 객체 생성)
            if (this.onGround || this.hitLeft || this.hitCeiling || this.hitRight || Math.abs(this.world.getPlayer().posX - this.posX) > 204800 || Math.abs(this.world.getPlayer().posY - this.posY) > 204800) {
               // Top is checked first. A shot hitting top and right spawns only one type 20 actor,
               // at its own x; after a right-wall hit alone it is at the shot's right box edge.
               // Nothing is spawned when pool 20 is full.
               if (this.hitCeiling) {
                  Actor child;
                  if ((child = this.world.spawnObject(20, -1)) != null) {
                     child.setOrientation(1);
                     child.posY = this.posY;
                     child.posX = this.posX;
                  }
               } else if (this.hitRight) {
                  Actor child;
                  if ((child = this.world.spawnObject(20, -1)) != null) {
                     child.setOrientation(1);
                     child.posY = this.posY;
                     child.posX = this.posX + (this.boxRight << 10);
                  }
               }

               this.release();
               return;
            }
            break;
         case 17:
         case 23:
            return;
      }

   }

   /**
    * Flips within a frame pair: 0 and 1, 2 and 3. It also uses one cooldown tick.
    */
   public final void switchSide() {
      if (this.checkCooldown()) {
         return;
      }
      if (this.frameIndex % 2 == 0) {
         this.setOrientation(this.frameIndex + 1);
      } else {
         this.setOrientation(this.frameIndex - 1);
      }
   }

   public final void spawnChild() {
      switch(this.data[7]) {
         case 4:
            Missile right;
            if ((right = (Missile)this.world.spawnObject(13, -1)) != null) {
               right.setOrientation(0);
               // The child starts 16000 units (about 15.6 px) ahead and moves 8 px per tick.
               // Nothing happens when pool 13 is full.
               right.posX = this.posX + 16000;
               right.posY = this.posY;
               right.speedX = 8192;
               return;
            }
            break;
         case 5:
            Missile left;
            if ((left = (Missile)this.world.spawnObject(13, -1)) != null) {
               left.setOrientation(Integer.MIN_VALUE);
               left.posX = this.posX - 16000;
               left.posY = this.posY;
               left.speedX = -8192;
            }
         default:
      }
   }

   public final void update() {
      this.advanceAnimation();
      // The move is the speed from before this tick's gravity and acceleration, so those changes
      // show one tick later.
      this.velX = this.speedX;
      this.velY = this.speedY;
      // Only the moving kinds meet walls. The collisions also give accelY the actor's gravity
      // while airborne, which would make the standing kinds fall.
      if (this.type == 12 || this.type == 13 || this.type == 8 || this.type == 17) {
         int speed = this.speedX;
         this.collideLeft();
         this.collideRight();
         this.collideFloor();
         this.collideCeiling();
         // Only falling shots bounce, except type 17, which always does.
         if (this.velY > 0 || this.type == 17) {
            this.bounceOffWall(speed);
         }
      }

      this.speedX += this.accelX;
      // Speed is clamped only in the direction of acceleration. A faster speed set directly stays
      // until acceleration runs the same way.
      if (this.accelX > 0 && this.speedX > this.maxSpeedX) {
         this.speedX = this.maxSpeedX;
      }

      if (this.accelX < 0 && this.speedX < -this.maxSpeedX) {
         this.speedX = -this.maxSpeedX;
      }

      this.speedY += this.accelY;
      if (this.accelY > 0 && this.speedY > this.maxSpeedY) {
         this.speedY = this.maxSpeedY;
      }

      if (this.accelY < 0 && this.speedY < -this.maxSpeedY) {
         this.speedY = -this.maxSpeedY;
      }

      this.posX += this.velX;
      this.posY += this.velY;
   }

   /**
    * A side wall that stopped the move this tick (collideLeft or collideRight set speedX to 0)
    * sends the actor back at the speed it came with.
    */
   public final void bounceOffWall(int speed) {
      if (this.speedX == 0) {
         this.speedX = -speed;
      }
   }

   public final void tryAttack(int hitKind) {
      // Nothing happens while the player is in hit cooldown.
      if (this.world.getPlayer().cooldown == 0 && this.touches(this.world.getPlayer(), 1)) {
         int damage;
         switch(this.type) {
            case 8:
            case 12:
            case 13:
               damage = 2;
               break;
            case 16:
            case 17:
               damage = 3;
               break;
            default:
               damage = 1;
         }

         // Removed only when takeHit reports a hit and the hit kind is singleHit.
         if (this.world.getPlayer().takeHit(hitKind, this.posX, this.posY, this.type, damage) && hitKind == singleHit) {
            this.release();
            return;
         }
      }

   }

   public final void attackNearby(int hitKind) {
      // Scans pools 2 to 9 except 6, with fixed damage 5.
      for(int kind = 2; kind < 10; ++kind) {
         if (kind != 6 && GameScene.objects[kind] != null) {
            for(int i = 0; i < GameScene.objects[kind].length; ++i) {
               if (GameScene.objects[kind][i].active && this.touches(GameScene.objects[kind][i], 1) && GameScene.objects[kind][i].cooldown == 0) {
                  GameScene.objects[kind][i].takeHit(this.type, this.posX, this.posY, this.type, 5);
                  if (hitKind == singleHit) {
                     this.release();
                     return;
                  }
               }
            }
         }
      }

   }

   /**
    * Counts delay down one per call and returns true while doing so. Delay 3 gives three true
    * calls, then false.
    */
   public final boolean checkCooldown() {
      if (this.delay > 0) {
         --this.delay;
         return true;
      } else {
         return false;
      }
   }
}
