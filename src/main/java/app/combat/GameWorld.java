/*
 * Runs one loaded level: load reads the level data into trigger records, spawn records, per-block
 * index lists and actor pools, resetLevel places the player and spawns the starting actors, and
 * update and paint then run once per frame. The level is cut into fixed-size blocks; updateTileAt
 * swaps the old block's actors for the new block's, while update checks the current block's
 * triggers every frame. Triggers act through fireTrigger and undoTrigger, which add number popups,
 * change level, set the respawn point or open tip and dialog text that paint shows until it
 * finishes. Nearly all state is static and shared with the single instance, so load must run
 * before any other call, and unload releases it.
 */
package app.combat;

import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class GameWorld {

   public static boolean alertShown = false;
   public static boolean inputLocked = false;
   public static boolean uiEvent = false;

   // 숫자 팝업 풀 (x, y, 값, 깜빡임 카운터)
   public int[][] damagePopups = new int[4][4];

   // 화면 모드 (0: 팁 표시, 1: 대화, 2: 게임 진행)
   public static int state;

   // 현재 레벨 인덱스
   public static int levelIndex = -1;

   /**
    * Canvas that owns the camera, keys, dialog drawing and screen state; set by load.
    */
   MainCanvas cont;

   // 타일 그리드/카메라 상태
   TileMap map;
   /**
    * currentBlock is the block whose lists are live, set by resetLevel and updateTileAt; scratch
    * counts update calls in state 2 and is reset to 0 by clearScene.
    */
   private int currentBlock, scratch;

   // 종류별 Actor 풀 ([0][0]: 플레이어)
   public static Actor[][] spriteSlots = new Actor[30][];

   /**
    * Set by releaseSprite for actors that are not persistent, so spawnSprite skips that record
    * until resetLevel clears the flag.
    */
   private static boolean[] slotBlocked;  // 스폰 레코드별 차단 플래그
   public static boolean[] slotReady = null;
   public static boolean[] slotEnabled;
   private static boolean[] triggerFired; // 트리거 발동 여부
   /**
    * Indices below spriteLimit belong to one spawn record each; the 30 above them go to spawns
    * that have no record.
    */
   public static Actor[] activeSprites;  // 스폰 레코드 → 런타임 Actor 인스턴스
   public static Actor[] prevSprites;  // 그리기용 스프라이트 스냅샷
   public static Actor[] visibleSprites = new Actor[40]; // 화면에 보이는 Actor 목록
   /**
    * Spawn record ids that updateTileAt queues for the block being entered; it holds at most 40
    * per block change.
    */
   private static byte[] pendingRemove = new byte[40];
   /**
    * One row per pool listed in the level data: [0] is the pool kind, [1] the number of actors to
    * create; at most 30 rows.
    */
   private static int[][] levelPortals = new int[30][2];

   public static int spriteLimit;             // 스폰 레코드 수 (동적 스폰 시작 인덱스)

   /**
    * Indexed by actor type, so types must stay below 32; isDrawnBefore uses it only between actors
    * with equal drawOrder, and lower values are painted first.
    */
   private static final int[] priorityByType = new int[]{
         41, 50, 5, 5, 5, 40, 5, 5, 5, 39,
         0, 0, 0, 0, 0, 0, 0, 0, 30, 30,
         42, 21, 30, 0, 44, 0, 26, 0, 0, 0,
         0, 0
   };
   /** 트리거 레코드 */
   private static byte[][] triggerData;
   /** 스폰 레코드 */
   public static byte[][] spawnData;
   /**
    * Width and height in pixels of one block; the map is cut into (map height / tileHeight) rows
    * of (map width / tileWidth) blocks, tileCount in all.
    */
   private int tileWidth;
   private int tileHeight;
   private int tileCount;
   private int triggerCount;
   /**
    * Per block, indices into triggerData that update and resetLevel pass to handleTrigger; null
    * for a block with none.
    */
   private static byte[][] spawnsByTile;
   /**
    * Per block, spawn record indices passed to spawnSprite, which must be in ascending order for
    * the merge in updateTileAt; null for a block with none.
    */
   private static byte[][] triggersByTile;
   /**
    * Spawn record indices spawned by every resetLevel, whatever block the camera starts in.
    */
   private static byte[] initialTriggers;
   private static GameWorld instance = null;
   public static boolean redrawNeeded = true; // UI 재그리기 필요
   /**
    * Player health at the end of the last paint; any change forces the HUD bar to be redrawn.
    */
   public int lastHp;
   public int visibleCount;

   /**
    * Only load creates the instance, so getInstance returns null until the first load.
    */
   private GameWorld() {}

   public static final GameWorld getInstance() {
      return instance;
   }

   /** 로직 업데이트 (트리거/스프라이트/카메라) */
   public final void update() {
      // State 0 (tip) forces a HUD redraw each frame, state 1 (dialog) freezes all world logic,
      // and only state 2 moves anything.
      switch(state) {
         case 0:
            redrawNeeded = true;
            return;
         case 1:
            return;
         case 2:
            // Every trigger of the current block is checked each frame, so handleTrigger relies on
            // triggerFired to decide whether a trigger that is still inside its area fires again.
            if (spawnsByTile[currentBlock] != null) {
               for(int i = 0; i < spawnsByTile[currentBlock].length; ++i) {
                  this.handleTrigger(spawnsByTile[currentBlock][i]);
               }
            }

            ++scratch;

            int i;
            // Two passes, so every active actor's tick runs before any actor's update in the same
            // frame.
            for(i = 0; i < activeSprites.length; ++i) {
               if (activeSprites[i] != null) {
                  activeSprites[i].tick();
               }
            }
            for(i = 0; i < activeSprites.length; ++i) {
               if (activeSprites[i] != null) {
                  activeSprites[i].update();
               }
            }
            // The camera moves last so it follows positions after this frame's movement.
            cont.updateCamera();
         default:
      }
   }

   /** 프레임 렌더링 */
   public final void paint(Graphics g) {
      // The map is drawn first, then sprites over it, then popups and HUD on top.
      this.map.paint(g);
      this.paintSprites(g);

      // 숫자 팝업 렌더
      for(int i = 0; i < damagePopups.length; i++) {
         // An x of 0 marks an empty slot. The counter goes 4, 3, 2, 1 with the number drawn, then
         // 0 skips drawing and reloads 5, so the number blinks off one frame in five.
         if(damagePopups[i][0] != 0) {
            if(--damagePopups[i][3] > 0) {
               // Clips to the play area between the 18-pixel top bar and the bottom bar from y
               // 122; the full 128x128 clip is restored after the draw.
               g.setClip(0,18,128,104);
               g.setColor(204, 238, 156); //teal3
               g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE));
               // Popup positions are fixed-point with 10 fraction bits, and subtraction binds
               // before >>, so a popup at 327680 with cameraX 262144 draws at x 64.
               g.drawString("" + damagePopups[i][2],
                     damagePopups[i][0] - cont.cameraX >> 10,
                     damagePopups[i][1] - cont.cameraY >> 10,
                     Graphics.BOTTOM | Graphics.HCENTER);
               g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
               g.setClip(0,0,128,128);
            } else {
               damagePopups[i][3] = 5; // 깜빡임 주기 재설정
            }
         }
      }

      // HUD 영역
      if (redrawNeeded || lastHp != getPlayer().health) {
         g.setColor(0, 0, 0);
         g.fillRect(0, 0, 128, 18);
         g.fillRect(0, 122, 128, 128);
         g.setColor(153, 238, 153); //green4
         g.drawRect(5, 6, 93, 6);
         g.setColor(34, 0, 17); // dk1
         g.fillRect(6, 7, 92, 5);
         g.setColor(255, 255, 170); //yellow7
         // Bar length is health*9 pixels from x 7: health 10 ends at x 97 inside the frame, health
         // 4 at x 43; it fits the frame only for health 0 to 10.
         g.drawLine(7, 8, getPlayer().health * 90 / 10 + 7, 8);
         g.setColor(255, 187, 0); //yellow5
         g.drawLine(7, 9, getPlayer().health * 90 / 10 + 7, 9);
         g.setColor(255, 187, 0); //yellow5
         g.drawLine(7, 10, getPlayer().health * 90 / 10 + 7, 10);
         if (getPlayer().hasShield && Sprite.icons[4] != null) {
            Sprite.icons[4].draw(g, 103, 7, 6, 0, 0);
         }
         redrawNeeded = false;
      }

      // 게이지 HUD
      drawHud(g);

      // 좌측 하단 삼각형 표시
      g.setColor(255, 187, 0); //yellow5
      // Unlike the top bar, this mark is drawn every frame.
      g.drawLine(0,123,6,123);
      g.drawLine(1,124,5,124);
      g.drawLine(2,125,4,125);
      g.drawLine(3,126,3,126);

      lastHp = getPlayer().health;

      // 팁/대화 텍스트창
      switch(state) {
         // While a tip or dialog is open, runDialog draws it each frame; once it reports done,
         // play resumes in state 2, the text is dropped and the HUD is redrawn.
         case 0:
         case 1:
            if (cont.runDialog(g, MainCanvas.textLines)) {
               state = 2;
               MainCanvas.textLines = null;
               System.gc();
               redrawNeeded = true;
            }
         default:
      }

      // When getHeldKey returns 262144, the canvas switches to screenState 2 with its menu, step,
      // dialog and stage counters zeroed, and the held keys are cleared.
      if (cont.getHeldKey() == 262144) {
         cont.menuFirst = 0;
         cont.menuLast = 0;
         cont.screenState = 2;
         cont.pendingSteps = 0;
         cont.dialogOffset = 0;
         cont.stage = 0;
         cont.clearKeys();
         redrawNeeded = true;
      }
   }

   private final void paintSprites(Graphics g) {
      // The camera position is converted from fixed-point to pixels once for all sprites.
      int camX = cont.cameraX >> 10;
      int camY = cont.cameraY >> 10;
      // Painting works on a copy of activeSprites taken at the start of this paint.
      System.arraycopy(activeSprites, 0, prevSprites, 0, prevSprites.length);
      collectVisible();
      // Sorting happens before painting, so later entries are painted over earlier ones.
      sortVisible();

      g.setClip(0, 18, 128, 104);
      for(int i = 0; i < this.visibleCount; ++i) {
         this.visibleSprites[i].paint(g, camX, camY);
      }
      g.setClip(0,0,128,128);
   }

   private void collectVisible() {
      // 스냅샷에서 화면에 보이는 것만 수집
      this.visibleCount = 0;
      for(int i = 0; i < prevSprites.length; ++i) {
         // Only active actors that are on screen are kept; at most 40 fit in visibleSprites.
         if (prevSprites[i] != null && prevSprites[i].active && prevSprites[i].isOnScreen()) {
            this.visibleSprites[this.visibleCount++] = prevSprites[i];
         }
      }
   }

   /**
    * Draws a frame maxValue*ratio pixels wide at x xp between y 115 and 121, fills it black, then
    * draws three green lines for the remaining amount, each four pixels shorter than
    * currentValue*ratio.
    */
   public final void drawGauge(Graphics g, Gauge gauge, int xp, int ratio) {
      g.setColor(217,193,76); //sienna7
      g.drawRect(xp,115,gauge.maxValue * ratio,6);
      g.setColor(0); // black
      g.fillRect(xp + 1, 116, gauge.maxValue * ratio - 1, 5);
      g.setColor(0x00ff00); //green7
      // 잔량이 너무 짧으면 그리지 않음
      if((gauge.currentValue * ratio + xp - 2) <= (xp + 2)) return;
      // The green lines are skipped when currentValue*ratio is 4 or less: with ratio 10, value 0
      // draws nothing and value 1 draws from xp+2 to xp+8.
      g.drawLine(xp + 2, 117, gauge.currentValue * ratio + xp - 2, 117);
      g.setColor(0x00bb00);
      g.drawLine(xp + 2, 118, gauge.currentValue * ratio + xp - 2, 118);
      g.setColor(0x007700);
      g.drawLine(xp + 2, 119, gauge.currentValue * ratio + xp - 2, 119);
   }

   /** 레벨 리셋 (플레이어/화면/월드) */
   public final void resetLevel() {
      // 스폰 레코드 0번에서 시작 좌표 읽기
      int startX = GameMIDlet.readValue(this.getSpawnData(0), 1, 2);
      // Record 0 holds the start point in pixels at bytes 1-2 (x) and 3-4 (y); actor positions are
      // stored shifted left 10 bits.
      int startY = GameMIDlet.readValue(this.getSpawnData(0), 3, 2);
      // The camera is centered before the block is computed below, because that block comes from
      // the camera position.
      this.cont.centerCamera(startX, startY);
      Actor player;
      (player = this.getPlayer()).posX = startX << 10;
      player.posY = startY << 10;
      player.velX = 0;
      player.velY = 0;

      // Every pooled actor, the player included, is deactivated; pools that have no array are
      // skipped.
      for (int i = 0; i < this.spriteSlots.length; ++i) {
         for (int j = 0; this.spriteSlots[i] != null && j < this.spriteSlots[i].length; ++j) {
            this.spriteSlots[i][j].active = false;
         }
      }

      // Every spawn record becomes spawnable and enabled again.
      for (int i = 0; i < this.slotBlocked.length; ++i) {
         this.slotBlocked[i] = false;
         this.slotReady[i] = false;
         this.slotEnabled[i] = true;
      }

      for (int i = 0; i < triggerFired.length; ++i) {
         this.triggerFired[i] = false;
      }

      for (int i = 0; i < this.activeSprites.length; ++i){
         this.activeSprites[i] = null;
      }

      this.clearScene();

      // Initial records spawn first, then the starting block's records; none is skipped as
      // blocked, since all were just unblocked.
      for (int i = 0; i < this.initialTriggers.length; ++i) {
         this.spawnSprite(-1, this.initialTriggers[i]);
      }

      // The player is reset only after the pools above were deactivated.
      getInstance().getPlayer().reset();
      int camX = this.cont.cameraX >> 10;
      int camY = this.cont.cameraY >> 10;
      // The block index is row * blocks per row + column: with a 512-pixel-wide map, 128x104
      // blocks and the camera at (300, 150), that is 1*4 + 2 = 6.
      int block = camY / this.tileHeight * (this.map.getWidth() / this.tileWidth) + camX / this.tileWidth;
      this.currentBlock = block;

      // The block's spawn records are spawned, then its triggers are checked, as update will keep
      // doing each frame.
      for (int i = 0; this.triggersByTile[block] != null && i < this.triggersByTile[block].length; ++i) {
         this.spawnSprite(-1, this.triggersByTile[block][i]);
      }
      for (int i = 0; this.spawnsByTile[block] != null && i < this.spawnsByTile[block].length; ++i) {
         this.handleTrigger(this.spawnsByTile[block][i]);
      }
   }

   /**
    * Releases the canvas target lock and restarts the update counter.
    */
   private final void clearScene() {
      this.cont.unlockTarget();
      this.scratch = 0;
   }

   /**
    * The player is the first actor of pool 0; unload keeps pool 0, so the same player object
    * carries over to the next load.
    */
   public final Options getPlayer() {
      return (Options)this.spriteSlots[0][0];
   }

   /**
    * Takes a pixel position and does nothing while it stays in currentBlock. Otherwise it merges
    * the old and new blocks' ascending spawn lists and removes, keeps or queues each actor by
    * which list holds its id.
    */
   public final void updateTileAt(int xp, int yp) {
      int tx;
      if ((tx = yp / this.tileHeight * (this.map.getWidth() / this.tileWidth) + xp / this.tileWidth) != this.currentBlock) {
         int oldIdx = 0;
         int newIdx = 0;
         int pendingCount = 0;

         byte newId;
         byte oldId;
         Actor sprite;
         // Merge step: an id found only in the old list is below the next new id, and an id found
         // only in the new list is below the next old id.
         while (this.triggersByTile[this.currentBlock] != null && this.triggersByTile[tx] != null && oldIdx < this.triggersByTile[this.currentBlock].length && newIdx < this.triggersByTile[tx].length) {
            oldId = this.triggersByTile[this.currentBlock][oldIdx];
            newId = this.triggersByTile[tx][newIdx];
            if (oldId < newId) {
               if ((sprite = this.activeSprites[oldId]) != null) {
                  // Types 2 to 6 survive leaving the block while they are within 131072 units (128
                  // pixels) of the player on both axes; other types are removed at once.
                  if (sprite.type >= 2 && sprite.type <= 6) {
                     if (Math.abs(this.activeSprites[oldId].posX - instance.getPlayer().posX) >= 131072 || Math.abs(this.activeSprites[oldId].posY - instance.getPlayer().posY) >= 131072) {
                        this.activeSprites[oldId].remove();
                        this.activeSprites[oldId] = null;
                     }
                  } else {
                     this.activeSprites[oldId].remove();
                     this.activeSprites[oldId] = null;
                  }
               }

               ++oldIdx;
            } else if (oldId > newId) {
               // New-only ids are spawned after the merge, once the old block's actors are gone.
               this.pendingRemove[pendingCount++] = this.triggersByTile[tx][newIdx++];
            } else {
               ++oldIdx;
               ++newIdx;
               // An id in both blocks keeps its actor unless the actor has gone inactive; then its
               // index is freed, without remove, under the same distance rule.
               if ((sprite = this.activeSprites[oldId]) != null && !sprite.active) {
                  if (sprite.type >= 2 && sprite.type <= 6) {
                     if (Math.abs(this.activeSprites[oldId].posX - instance.getPlayer().posX) >= 131072 || Math.abs(this.activeSprites[oldId].posY - instance.getPlayer().posY) >= 131072) {
                        this.activeSprites[oldId] = null;
                     }
                  } else {
                     this.activeSprites[oldId] = null;
                  }
               }
            }
         }

         // Old ids left over after the new list ran out are removed with no distance check.
         while(this.triggersByTile[this.currentBlock] != null && oldIdx < this.triggersByTile[this.currentBlock].length) {
            if (this.activeSprites[this.triggersByTile[this.currentBlock][oldIdx]] != null) {
               this.activeSprites[this.triggersByTile[this.currentBlock][oldIdx]].remove();
               this.activeSprites[this.triggersByTile[this.currentBlock][oldIdx]] = null;
            }

            ++oldIdx;
         }

         // New ids left over are queued, except id 0.
         while(this.triggersByTile[tx] != null && newIdx < this.triggersByTile[tx].length) {
            if ((newId = this.triggersByTile[tx][newIdx]) != 0) {
               this.pendingRemove[pendingCount++] = newId;
            }

            ++newIdx;
         }

         for(int i = 0; i < pendingCount; ++i) {
            this.spawnSprite(-1, this.pendingRemove[i]);
         }

         // update checks the new block's triggers from the next frame on.
         this.currentBlock = tx;
      }
   }

   /** 트리거 처리 (영역 진입/이탈 시 실행) */
   private final void handleTrigger(byte n) {
      // Bytes 10-17 hold four 2-byte values that isInside tests the actor against. Record type 3
      // watches the first actor of pool 6 and, when byte 18 is 0 or 1, fires on every check while
      // inside; other types watch the player, fire once on entry and call undoTrigger on each
      // check while the player is outside after firing.
      int kind = GameMIDlet.readValue(this.triggerData[n], 10, 2);
      int x1 = GameMIDlet.readValue(this.triggerData[n], 12, 2);
      int y1 = GameMIDlet.readValue(this.triggerData[n], 14, 2);
      int x2 = GameMIDlet.readValue(this.triggerData[n], 16, 2);

      if (this.triggerData[n][0] == 3) {
         // 6번 슬롯 객체가 영역 안에 있을 때 발동
         if (this.spriteSlots[6][0].isInside(kind, x1, y1, x2) && (this.triggerData[n][18] == 0 || this.triggerData[n][18] == 1 || !triggerFired[n])) {
            fireTrigger(n);
            return;
         }
      } else {
         if (getPlayer().isInside(kind, x1, y1, x2)) {

            if (triggerFired[n]) {
            } else if (this.triggerData[n][0] == 6 || this.triggerData[n][0] == 2) {
               // Types 6 and 2 are gated: in level 6 they need hasKey or bit 0 of Options.flags;
               // elsewhere they need bit 0 and stop the player, keeping its facing, before firing.
               // Until the gate opens, the trigger is checked again every frame.
               if (cont.levelId == 6) {
                  if (getPlayer().hasKey || (Options.flags & 1) != 0) {
                     fireTrigger(n);
                     return;
                  }
               } else if ((Options.flags & 1) != 0) {
                  getPlayer().setState(0 | getPlayer().facing);
                  getPlayer().velX = 0;
                  getPlayer().velY = 0;
                  fireTrigger(n);
                  return;
               }
            } else {
               fireTrigger(n);
               return;
            }
         } else if(triggerFired[n]) {
            // Only type 0 undoes anything, so other types stay fired and this call repeats with no
            // effect.
            undoTrigger(n);
         }
      }
   }

   /** 스프라이트 스폰 */
   public final Actor spawnSprite(int n, int cn) { // n: 슬롯 종류, cn: 스폰 레코드 번호 (음수면 동적 스폰)
      // An n below 0 takes the pool kind from byte 0 of record cn. The first inactive actor of
      // that pool is used, and a full pool, a missing pool or a bad index returns null. With cn
      // below 0 the actor takes the first free index from spriteLimit up; otherwise it loads
      // record cn and takes index cn, unless the record is blocked.
      try {
         Actor sprite = null;
         if (n < 0) n = this.spawnData[cn][0];

         int idx;
         for(idx = 0; idx < this.spriteSlots[n].length && (sprite = this.spriteSlots[n][idx]).active; ++idx) {}
         if (idx < this.spriteSlots[n].length) {
            if (cn < 0) {
               for(idx = spriteLimit; idx < this.activeSprites.length; ++idx) {
                  if (this.activeSprites[idx] == null) {
                     this.activeSprites[idx] = sprite.activate(idx);
                     return sprite;
                  }
               }
               return null;
            }
            if (!this.slotBlocked[cn]) {
               sprite.spriteSlot = cn;
               sprite.loadSpawn(this.spawnData[cn]);
               this.activeSprites[cn] = sprite.activate(cn);
               return sprite;
            }
         }
      } catch (Exception e) {}

      return null;
   }

   /**
    * Ends the actor at index n for this level; a non-persistent actor also blocks its record until
    * the next resetLevel. removeSprite frees the index without blocking.
    */
   public final void releaseSprite(int n) {
      if (this.activeSprites[n] == null) {
      } else {
         this.activeSprites[n].active = false;
         if (!this.activeSprites[n].isPersistent()) {
            this.slotBlocked[n] = true;
         }

         this.activeSprites[n] = null;
      }
   }

   public final void removeSprite(int n) {
      if (this.activeSprites[n] == null) {
      } else {
         this.activeSprites[n].active = false;
         this.activeSprites[n] = null;
      }
   }

   /**
    * Type 0 removes the popup that matches in position and value, and clears triggerFired so the
    * trigger can fire again; other types are left as they are.
    */
   public final void undoTrigger(int n) {
      int typ = GameMIDlet.readValue(this.triggerData[n], 0, 1);
      switch(typ) {
         case 0: // 숫자 팝업
            // 팝업 제거
            int x, y;
            byte value;
            // Bytes 18-19 and 20-21 give x and y as hundreds plus units in pixels, shifted into
            // fixed-point after the add: bytes 3 and 20 give 320 pixels, which is 327680.
            x = this.triggerData[n][18] * 100 + this.triggerData[n][19] << 10;
            y = this.triggerData[n][20] * 100 + this.triggerData[n][21] << 10;
            value = this.triggerData[n][22];
            for(int i=0; i < damagePopups.length; i++) {
               if(damagePopups[i][0] != 0
                     && damagePopups[i][0] == x
                     && damagePopups[i][1] == y
                     && damagePopups[i][2] == value) {
                  damagePopups[i][0] = 0;
                  break;
               }
            }
            this.triggerFired[n] = false;
            break;
         default:
      }
   }

   /**
    * triggerFired is set before acting, so every type, including those with no action, counts as
    * fired from here on.
    */
   public final void fireTrigger(int n) {
      int typ = GameMIDlet.readValue(this.triggerData[n], 0, 1);
      this.triggerFired[n] = true;
      switch(typ) {
         case 0: // 숫자 팝업
            int x, y;
            byte value;
            x = this.triggerData[n][18] * 100 + this.triggerData[n][19] << 10;
            y = this.triggerData[n][20] * 100 + this.triggerData[n][21] << 10;
            value = this.triggerData[n][22];

            // A popup with the same position and value is not added twice; when all four slots are
            // full, the new one is dropped.
            for(int i=0; i < damagePopups.length; i++) {
               if(damagePopups[i][0] != 0
                     && damagePopups[i][0] == x
                     && damagePopups[i][1] == y
                     && damagePopups[i][2] == value) {
                  return; //이미 생성된 팝업이면 중단
               }
            }
            // 빈 슬롯에 새 팝업 추가
            for(int i=0; i < damagePopups.length; i++) {
               if(damagePopups[i][0] == 0) {
                  damagePopups[i][0] = x;
                  damagePopups[i][1] = y;
                  damagePopups[i][2] = value;
                  damagePopups[i][3] = 5;
                  break;
               }
            }
            break;
         case 2: // 레벨 이동 및 저장
            // Type 2 reads the next level id from byte 19, stores it in save slot 0 and writes the
            // save before switching the canvas to screenState 3.
            cont.levelId = this.triggerData[n][19];
            GameMIDlet.saveSlots[0] = (byte) cont.levelId;
            GameMIDlet.writeSave(1);
            cont.screenState = 3;
            cont.stage = 0;
            GameMIDlet.playEffect(4, 1, 160);
            break;
         case 3:
            break;
         case 4: // 팁 표시
            // Entering state 0 or 1 stops update and makes paint run the text box until it
            // finishes.
            state = 0;
            MainCanvas.textLines = MainCanvas.loadLines(this.triggerData[n][18], "/res/tip.bin");
            break;
         case 5: // 부활 위치 설정
            // The respawn point uses the same hundreds-plus-units layout, with byte 22 as a third
            // value.
            getInstance().getPlayer().spawnX = this.triggerData[n][18] * 100 + this.triggerData[n][19] << 10;
            getInstance().getPlayer().spawnY = this.triggerData[n][20] * 100 + this.triggerData[n][21] << 10;
            getInstance().getPlayer().spawnZ = this.triggerData[n][22];
            break;
         case 6: // 대화창
            state = 1;
            getPlayer().velX = 0;
            getPlayer().velY = 0;
            getPlayer().accelX = 0;
            getPlayer().accelY = 0;
            MainCanvas.textLines = MainCanvas.loadLines(this.triggerData[n][18], "/res/text.bin");
            break;
         case 7:
            break;
         default:
      }
   }

   /**
    * Selection sort over the visible list: each pass moves to position i the actor that
    * isDrawnBefore all later ones. Actors with equal keys can swap order from one frame to the
    * next.
    */
   private final void sortVisible() {
      for(int i = 0; i < this.visibleCount - 1; ++i) {
         int best = i;

         for(int j = i + 1; j < this.visibleCount; ++j) {
            if (this.isDrawnBefore(this.visibleSprites[j], this.visibleSprites[best])) {
               best = j;
            }
         }

         if (i != best) {
            Actor tmp = this.visibleSprites[i];
            this.visibleSprites[i] = this.visibleSprites[best];
            this.visibleSprites[best] = tmp;
         }
      }
   }

   /**
    * Lower drawOrder is painted first; on equal drawOrder the lower priorityByType value goes
    * first; a null on either side gives false.
    */
   private final boolean isDrawnBefore(Actor first, Actor second) {
      if (first != null && second != null) {
         if (first.drawOrder == second.drawOrder) {
            return priorityByType[first.type] < priorityByType[second.type];
         } else {
            return first.drawOrder < second.drawOrder;
         }
      } else {
         return false;
      }
   }

   public final byte[] getSpawnData(int index) {
      return this.spawnData[index];
   }

   /**
    * Drops the map, the records, the lists and the actors of pools 1 and up; pool 0, which holds
    * the player, is kept. The instance itself stays, with its map set to null.
    */
   public static final void unload() {
      instance.map.dispose();
      instance.map = null;

      for (int i = 0; i < activeSprites.length; i++) {
         activeSprites[i] = null;
         prevSprites[i] = null;
      }
      activeSprites = null;
      prevSprites = null;

      for(int n = 1; n < spriteSlots.length; ++n) {
         if (spriteSlots[n] != null) {
            for(int i = 0; i < spriteSlots[n].length; ++i) {
               spriteSlots[n][i] = null;
            }
            spriteSlots[n] = null;
         }
      }
      for (int i = 0; i < triggersByTile.length; i++) {
         triggersByTile[i] = null;
      }
      triggersByTile = null;

      for (int i = 0; i < spawnData.length; i++) {
         spawnData[i] = null;
      }
      spawnData = null;

      for (int i = 0; i < triggerData.length; i++) {
         triggerData[i] = null;
      }
      for (int i = 0; i < visibleSprites.length; i++) {
         visibleSprites[i] = null;
      }
      triggerData = null;
      triggerFired = null;
      slotBlocked = null;

      slotReady = null;
      slotEnabled = null;
      initialTriggers = null;

      System.gc();
   }

   // 슬롯 종류별 Actor 풀 생성
   private static void fillSlots(int index, int count) {
      // An existing pool is kept as it is, whatever count is asked for; each new actor gets its
      // kind's sound.
      if (spriteSlots[index] != null) return;
      spriteSlots[index] = new Actor[count];
      for (int i = 0; i < count; i++) {
         spriteSlots[index][i] = Actor.create(index, SoundPlayer.getSound(index));
      }
   }

   /**
    * Reads /res/s.bin for sceneIdx in this order: block size, map format and tile set, the pool
    * list, triggers, spawn records, per-block trigger lists, initial spawns and per-block spawn
    * lists. Any exception returns null and leaves the new instance and the arrays read so far in
    * place.
    */
   public static final GameWorld load(MainCanvas canvas, int sceneIdx) {
      instance = new GameWorld();
      state = 2;
      instance.map = new TileMap(128,104);
      instance.cont = canvas;
      levelIndex = sceneIdx;
      MainCanvas.scrollStep = 10240;
      MainCanvas.scrollLimit = 15360;
      byte extraId = 0;

      try {
         InputStream inS = GameMIDlet.openStream("/res/s.bin", sceneIdx);
         instance.tileWidth  = GameMIDlet.readShort(inS);
         instance.tileHeight = GameMIDlet.readShort(inS);

         // Format 2 adds a skipped byte and then extraId before the skipped byte and tile set id
         // that every format has.
         int format = inS.read();
         if (format == 2) {
            GameMIDlet.readByte(inS);
            extraId = GameMIDlet.readByte(inS);
         }
         GameMIDlet.readByte(inS);
         byte tileSetId = GameMIDlet.readByte(inS);
         instance.map.load(tileSetId, extraId, format);

         int portalCount = inS.read();

         for(int i = 0; i < portalCount; ++i) {
            levelPortals[i][0] = GameMIDlet.readByte(inS);   // type
            GameMIDlet.readByte(inS);
            levelPortals[i][1] = GameMIDlet.readByte(inS);   // quantity
         }

         // This count is held in a byte, so at most 127 triggers fit; a count that reads as
         // negative makes the array creation throw, and load returns null.
         byte triggerTotal = GameMIDlet.readByte(inS);
         triggerData = new byte[triggerTotal][];
         triggerFired = new boolean[triggerTotal];

         byte triggerLength;

         for(int i = 0; i < triggerTotal; ++i) {
            triggerLength = GameMIDlet.readByte(inS);
            // 18바이트 기본부 + 가변 데이터
            triggerData[i] = new byte[18 + triggerLength];
            inS.read(triggerData[i]);
         }

         // Read as an unsigned byte; the same count becomes spriteLimit.
         int spawnCount = inS.read();

         spriteLimit = spawnCount;

         activeSprites = new Actor[spawnCount + 30]; // 스폰 레코드 + 동적 스폰용 30칸
         prevSprites = new Actor[spawnCount + 30];
         spawnData = new byte[spawnCount][];
         slotBlocked = new boolean[spawnCount];
         slotReady = new boolean[spawnCount];
         slotEnabled = new boolean[spawnCount];

         for(int i = 0; i < spawnCount; ++i) {
            int spawnLength = GameMIDlet.readByte(inS);
            // 7바이트 기본부 + 가변 데이터
            spawnData[i] = new byte[7 + spawnLength];
            inS.read(spawnData[i]);
         }

         // 맵의 블록 수
         instance.tileCount = (instance.map.getHeight() / instance.tileHeight * (instance.map.getWidth() / instance.tileWidth));
         // Example: map height 208 and block height 104 with 4 blocks per row give 8 lists.
         spawnsByTile = new byte[instance.tileCount][];

         for(int blk = 0; blk < instance.tileCount; ++blk) {
            int count;
            if ((count = GameMIDlet.readByte(inS)) > 0) {
               spawnsByTile[blk] = new byte[count];
               inS.read(spawnsByTile[blk]);
            }
         }

         instance.triggerCount = GameMIDlet.readByte(inS);
         initialTriggers = new byte[instance.triggerCount];
         inS.read(initialTriggers);

         int count;
         triggersByTile = new byte[instance.tileCount][];

         for(int blk = 0; blk < instance.tileCount; ++blk) {
            if ((count = inS.read()) > 0) {
               triggersByTile[blk] = new byte[count];
               inS.read(triggersByTile[blk]);
            }
         }

         inS.close();

         // 슬롯 종류별 사운드 프리로드 및 풀 생성
         for (int i = 0; i < portalCount; i++) {
            // Pools are built after the stream is closed; each kind's sounds are preloaded before
            // its actors are created.
            int t = levelPortals[i][0];
            SoundPlayer.preload(t);
            fillSlots(t, levelPortals[i][1]);
         }

         // The respawn point starts at 0 until a type 5 trigger sets it.
         instance.getPlayer().spawnX = 0;
         instance.getPlayer().spawnY = 0;
      } catch (Exception e) {
         return null;
      }
      return instance;
   }

   public final void drawHud(Graphics g) {
      // The gauge shows only in level 10 on screenState 4, drawn from the first actor of pool 6 at
      // x 14 with 10 pixels per unit.
      if (cont.levelId == 10 && cont.screenState == 4 && spriteSlots[6][0] != null && spriteSlots[6][0].active) {
         drawGauge(g, (Gauge)spriteSlots[6][0], 14, 10);
      }
   }
}
