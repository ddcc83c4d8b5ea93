package app.combat;

/**
 * Projectile and emitter behaviour chosen by type. Positions and speeds are in 1/1024 px.
 */
public final class Missile extends Actor {
   public int cooldown = 0;
   /**
    * ACTION_ATTACK removes the missile after its first hit. ACTION_SPECIAL keeps it alive, so it
    * may hit several targets.
    */
   public static int ACTION_ATTACK = 1;
   public static int ACTION_SPECIAL = 2;
   public static int MODE_IDLE = 0;

   public Missile(int kind, SoundPlayer sound) {
      super(kind, sound);
   }

   public final void update() {
      int interval;
      switch(this.type) {
         case 8:
            switch(this.state) {
               case 0:
                  // Any wall contact stops the shot and moves it to state 1, where it is removed
                  // once expired.
                  if (this.hitLeft || this.hitBottom || this.hitRight || this.hitTop) {
                     this.setState(1);
                     this.velX = 0;
                     this.velY = 0;
                     this.landed = false;
                  }

                  // In level 7, touching the first actor of pool 18 lowers its stage by one,
                  // clamped at 0.
                  if (this.canvas.levelId == 7 && GameWorld.spriteSlots[18][0] != null && this.isNear(GameWorld.spriteSlots[18][0], 1)) {
                     this.setState(1);
                     this.velX = 0;
                     this.velY = 0;
                     this.landed = false;
                     --((ChargeScreen)GameWorld.spriteSlots[18][0]).stage;
                     if (((ChargeScreen)GameWorld.spriteSlots[18][0]).stage < 0) {
                        ((ChargeScreen)GameWorld.spriteSlots[18][0]).stage = 0;
                     }
                  }
                  break;
               case 1:
                  if (this.isExpired()) {
                     this.remove();
                  }
               default:
            }

            // 플레이어에게서 너무 멀어지면 제거
            if (Math.abs(this.world.getPlayer().posX - this.posX) > 307200 || Math.abs(this.world.getPlayer().posY - this.posY) > 204800) {
               // 307200 and 204800 are 300 px and 200 px.
               this.remove();
            }

            this.tryAttack(ACTION_ATTACK);
            break;
         case 10:
            // config[8] 0 or 1 enables the timer. While cooldown runs, the whole update, attacks
            // included, is skipped. config[9] 0 never switches, 1 means every 30 ticks, other
            // values that many ticks.
            switch(this.config[8]) {
               case 0:
               case 1:
                  if (this.checkCooldown()) {
                     return;
                  }

                  if (this.config[9] == 0) {
                     break;
                  }

                  if (this.config[9] == 1) {
                     if (this.hasElapsed(this.startTick, 30)) {
                        this.switchSide();
                        this.resetTimer();
                     }
                     break;
                  }

                  if (this.hasElapsed(this.startTick, this.config[9])) {
                     this.switchSide();
                     this.resetTimer();
                  }
               default:
            }

            this.tryAttack(ACTION_SPECIAL);
            this.attackNearby(ACTION_SPECIAL);
            break;
         case 11:
            switch(this.config[8]) {
               case 0:
               case 1:
                  if (this.checkCooldown()) {
                     return;
                  }

                  if (this.config[9] == 0) {
                     break;
                  }

                  if (this.config[9] == 1) {
                     interval = 30;
                  } else {
                     interval = this.config[9];
                  }

                  // Timed against the player's tick counter with a strict >. Interval 30 spawns on
                  // the 31st tick.
                  if (this.world.getPlayer().ticks - this.startTick > interval) {
                     this.spawnChild();
                     this.resetTimer();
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
            this.tryAttack(ACTION_ATTACK);
            this.attackNearby(ACTION_ATTACK);
            // 벽에 닿거나 플레이어에게서 멀어지면 제거 (위/오른쪽 충돌 시 20번 객체 생성)
            if (this.hitBottom || this.hitLeft || this.hitTop || this.hitRight || Math.abs(this.world.getPlayer().posX - this.posX) > 204800 || Math.abs(this.world.getPlayer().posY - this.posY) > 204800) {
               // Top is checked first. A shot hitting top and right spawns only one type 20 actor,
               // offset by topSpawnX px.
               if (this.hitTop) {
                  Actor child;
                  (child = this.world.spawnSprite(20, -1)).setState(1);
                  child.posY = this.posY;
                  child.posX = this.posX + (this.topSpawnX << 10);
               } else if (this.hitRight) {
                  Actor child;
                  (child = this.world.spawnSprite(20, -1)).setState(1);
                  child.posY = this.posY;
                  child.posX = this.posX + (this.rightSpawnX << 10);
               }

               this.remove();
               return;
            }
            break;
         case 17:
         case 23:
            return;
      }

   }

   /**
    * Flips within a state pair: 0 and 1, 2 and 3. It also uses one cooldown tick.
    */
   public final void switchSide() {
      if (this.checkCooldown()) {
         return;
      }
      if (this.state % 2 == 0) {
         this.setState(this.state + 1);
      } else {
         this.setState(this.state - 1);
      }
   }

   public final void spawnChild() {
      switch(this.config[7]) {
         case 4:
            Missile right;
            if ((right = (Missile)this.world.spawnSprite(13, -1)) != null) {
               right.setState(0);
               // The child starts 16000 units (about 15.6 px) ahead and moves 8 px per tick.
               // Nothing happens when pool 13 is full.
               right.posX = this.posX + 16000;
               right.posY = this.posY;
               right.velX = 8192;
               return;
            }
            break;
         case 5:
            Missile left;
            if ((left = (Missile)this.world.spawnSprite(13, -1)) != null) {
               left.setState(Integer.MIN_VALUE);
               left.posX = this.posX - 16000;
               left.posY = this.posY;
               left.velX = -8192;
            }
         default:
      }
   }

   public final void tick() {
      // Collision runs first, then velocity is saved. Position advances by the velocity from
      // before this tick's gravity and acceleration, so those changes show one tick later.
      this.applyCollision();
      this.prevX = this.velX;
      this.prevY = this.velY;
      if (this.type == 12 || this.type == 13 || this.type == 8 || this.type == 17) {
         // Only falling shots bounce, except type 17, which always does.
         if (this.velY > 0 || this.type == 17) {
            this.bounceOffWall();
         }

         this.applyGravity();
         this.applyDrag();
         this.applyAccel();
      }

      this.velX += this.accelX;
      // Speed is clamped only in the direction of acceleration. A faster speed set directly stays
      // until acceleration runs the same way.
      if (this.accelX > 0 && this.velX > this.maxVelX) {
         this.velX = this.maxVelX;
      }

      if (this.accelX < 0 && this.velX < -this.maxVelX) {
         this.velX = -this.maxVelX;
      }

      this.velY += this.accelY;
      if (this.accelY > 0 && this.velY > this.maxVelY) {
         this.velY = this.maxVelY;
      }

      if (this.accelY < 0 && this.velY < -this.maxVelY) {
         this.velY = -this.maxVelY;
      }

      this.posX += this.prevX;
      this.posY += this.prevY;
   }

   public final void tryAttack(int action) {
      // Nothing happens while the player is in hit cooldown.
      if (this.world.getPlayer().hitCooldown == 0 && this.isNear(this.world.getPlayer(), 1)) {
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

         // Removed only when attackAt reports a hit and the action is ACTION_ATTACK.
         if (this.world.getPlayer().attackAt(action, this.posX, this.posY, this.type, damage) && action == ACTION_ATTACK) {
            this.remove();
            return;
         }
      }

   }

   public final void attackNearby(int action) {
      // Scans pools 2 to 9 except 6, with fixed damage 5.
      for(int kind = 2; kind < 10; ++kind) {
         if (kind != 6 && GameWorld.spriteSlots[kind] != null) {
            for(int i = 0; i < GameWorld.spriteSlots[kind].length; ++i) {
               if (GameWorld.spriteSlots[kind][i].active && this.isNear(GameWorld.spriteSlots[kind][i], 1) && GameWorld.spriteSlots[kind][i].hitCooldown == 0) {
                  GameWorld.spriteSlots[kind][i].attackAt(this.type, this.posX, this.posY, this.type, 5);
                  if (action == ACTION_ATTACK) {
                     this.remove();
                     return;
                  }
               }
            }
         }
      }

   }

   /**
    * Counts down one per call and returns true while doing so. Cooldown 3 gives three true calls,
    * then false.
    */
   public final boolean checkCooldown() {
      if (this.cooldown > 0) {
         --this.cooldown;
         return true;
      } else {
         return false;
      }
   }
}
