/*
 * Runs the whole game display as a Canvas. Its paint method is a state machine keyed on screen and
 * on the sub-state step, covering the start-up logos, title, main menu, staged level loading,
 * scene play, text pages and level intro text. A background thread calls repaint about every 100
 * ms, and paint does one frame's work, so every timed step advances only as paints arrive. Key
 * presses become action bits in keyPressed and are queued in a small static ring buffer that each
 * screen drains with pollKey, while keyState keeps the latest press. The camera is held in
 * 1/1024-pixel units, follows the player or a set target, and is pushed to GameScene's viewport on
 * each update.
 */
package app.game;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// 游戏主画布 - 管理游戏状态、渲染、输入
public final class GameScreen extends Canvas implements Runnable {
   /**
    * Action bits of the most recent key press, from keyToAction. keyReleased zeroes it on any
    * release, and peekKey clears it after reading most actions.
    */
   private int keyState;
   private boolean running;
   /**
    * True while paint runs. The run loop skips requesting a new frame while it is set, and paint's
    * finally block always clears it.
    */
   private volatile boolean painting;
   /**
    * Set by the last loading stage in runTransition. While it is true, screen 3 stops loading,
    * shows the blinking prompt and waits for action 16.
    */
   private boolean actionPending;
   /**
    * Tells runTransition that a scene already exists, so it disposes and recreates only when the
    * level differs. It is set after each completed load and by hideNotify, and cleared when
    * leaving the title.
    */
   public boolean needsReload;
   /**
    * Chooses paint's branch: 0 start-up sequence, 1 title, 2 main menu, 3 level loading, 4 scene
    * update and render, 6 a confirm dialog that reloads the current cell, 9 and 10 paged text, 17
    * level intro text. Any other value draws nothing.
    */
   public int screen;
   /**
    * Counts paints; drawHeaderBox and runTextDialog wrap it back to 0 at 36.
    */
   public int frameTick;
   /**
    * Advanced by the run loop once per requested frame. Blinking prompts use animTick % 14 <= 7,
    * so they show on 8 of every 14 frames.
    */
   public int animTick;
   protected volatile Thread gameThread;
   protected GameMIDlet midlet;
   private Image logoImage;
   /**
    * Four start-up images, loaded in splash step 0 and nulled when the splash ends, before
    * System.gc().
    */
   public static Image[] images;
   /**
    * Per-update camera step limits in 1/1024 px. updateCamera sets them again on every call
    * according to GameScene.phase.
    */
   public static int scrollSpeedX;
   public static int scrollSpeedY;
   public static int imageCount;
   /**
    * Selected menu row. menuFirst and menuLast bound it inclusively, and it wraps at both ends.
    */
   public int selected;
   public int menuFirst;
   public int menuLast;
   /**
    * Start time in milliseconds for whichever timed step is running; each waiting step sets it
    * before moving on.
    */
   public long timestamp;
   public String text;
   /**
    * Camera top-left in 1/1024 px, so 30720 is 30 px; clampCamera keeps it inside the viewport
    * map.
    */
   public int cameraX;
   public int cameraY;
   int targetX;
   int targetY;
   /**
    * When true, updateCamera leaves targetX and targetY alone instead of aiming at the player.
    */
   public boolean hasTarget;
   /**
    * Movement applied to the camera in one updateCamera call, zeroed at the start of each call.
    */
   private int dx;
   private int dy;
   /**
    * Level passed to runTransition and used by the intro and skip logic. New game uses 11, and
    * Continue uses saveData[0].
    */
   public int level;
   public int delay;
   /**
    * Sub-state of the current screen. On screen 3 it is also the loading stage (0 to 6) that sizes
    * the progress bar, and on screens 9 and 10 it is the first visible text line.
    */
   public int step;
   /**
    * First visible line of the intro text in drawPagedDialog, moved 7 lines at a time.
    */
   public int textPage;
   /**
    * Three-slot ring for queued actions. pushKey writes at keyHead, pollKey reads at keyTail, and
    * equal indices mean empty, so at most two presses wait unread.
    */
   private static int[] keyBuffer;
   private static int keyHead;
   private static int keyTail;
   /**
    * Current half-width in pixels of the box drawn by animateBox. It persists between calls so the
    * box grows or shrinks one step per frame.
    */
   public int slideWidth;
   /**
    * Index of the heading line that runTextDialog is showing; its body is the next entry.
    */
   public int textIndex;
   /**
    * runTextDialog state: 0 opening, 1 showing, 2 closing at the end, 3 closing before a new
    * heading. The menu and dialog screens also set it.
    */
   public int dialogState;
   public int selectedOption;
   public static Font font;
   /**
    * Height of the small system font chosen in the static block; animateBox uses it for the header
    * box height in mode 1.
    */
   public static final int fontHeight;
   public static String[] textLines;
   /**
    * Indexed by menu row, except that row 3 draws entry 7 instead of entry 3 when saveData[1] is
    * 0, so the sound row shows the current setting.
    */
   public static final String[] menuItems = new String[]{"返回游戏", "新游戏", "继续", "声音 开", "帮助", "关于", "退出", "声音 关"};
   /**
    * Prompts by index: 0 to 2 are the start-up sound question and its two answers, 3 the blinking
    * press prompt, 5 the screen-6 text, 6 and 7 soft-key labels, 8 and 9 the New game warning, and
    * 10 the Continue notice.
    */
   public static final String[] messages = new String[]{"是否开启声音", "是", "否", "按 5 继 续", "按 5 略 过", "任 务 失 败", "菜单", "继续", "开始新的游戏将", "清空以前的数据", "没有记录存档"};

   public GameScreen(GameMIDlet midlet) {
      super();
      this.midlet = midlet;
      this.setFullScreenMode(true);
      // The thread starts before running is set. Its loop requests frames only while running is
      // true and painting is false, and the first paint does the start-up loading.
      this.gameThread = new Thread(this);
      this.gameThread.start();
      this.running = true;
      this.painting = false;
      this.screen = 0;
   }

   // 设置滚动目标位置
   public final void setScrollTarget(int x, int y) {
      // Coordinates are in the camera's 1/1024-px units. The target holds until clearScrollTarget;
      // level 11's intro, for example, scrolls toward 512000 (500 px).
      this.targetX = x;
      this.targetY = y;
      this.hasTarget = true;
   }

   public final void clearScrollTarget() {
      this.hasTarget = false;
   }

   /**
    * Runs one frame of the current screen. An exception only prints its trace and loses that
    * frame, and the finally block clears painting so the run loop resumes requesting frames.
    */
   public final void paint(Graphics g) {
      ++this.frameTick;
      this.painting = true;
      // Face 0, style 0 and size 8 are SYSTEM, PLAIN and SMALL, the same font the static block
      // stores.
      g.setFont(Font.getFont(0, 0, 8));

      try {
         switch (this.screen) {
            case 0:
               g.setClip(0, 0, 176, 204);
               // Step 0 does the start-up loading inside the first paint: images 0 to 3 and entry
               // 4 of logo.bin, then startGame, which loads sprite bank 12 used by every bordered
               // box.
               if (this.step == 0) {
                  for (int i = 0; i < images.length; ++i) {
                     images[i] = GameMIDlet.loadImage("/res/logo.bin", i);
                  }

                  this.logoImage = GameMIDlet.loadImage("/res/logo.bin", 4);
                  this.startGame();
                  ++this.step;
                  this.timestamp = System.currentTimeMillis();
                  break;
               }

               if (this.step == 1) {
                  // Anchor 17 is HCENTER|TOP, 20 is TOP|LEFT, 33 is HCENTER|BOTTOM, 36 is
                  // BOTTOM|LEFT and 40 is BOTTOM|RIGHT.
                  g.drawImage(images[0], 88, 60, 17);
                  g.setColor(238, 25, 33);
                  g.drawString("移动互连 无限可能", 88, 122, 17);
                  // Each timed logo step lasts until its delay has passed since timestamp, then
                  // restarts the clock for the next step; this one waits 2200 ms.
                  if (System.currentTimeMillis() - this.timestamp > 2200L) {
                     ++this.step;
                     this.timestamp = System.currentTimeMillis();
                  }
                  break;
               }

               if (this.step == 2) {
                  g.setColor(16777215);
                  g.fillRect(0, 0, 176, 204);
                  g.drawImage(images[1], 15, 15, 20);
                  g.drawImage(images[2], 36, 103, 20);
                  g.setColor(155, 166, 173);
                  g.drawString("星海无线代理发行", 34, 139, 20);
                  if (System.currentTimeMillis() - this.timestamp > 1700L) {
                     ++this.step;
                     this.timestamp = System.currentTimeMillis();
                  }
                  break;
               }

               if (this.step == 3) {
                  g.setColor(16777215);
                  g.fillRect(0, 0, 176, 204);
                  // Centred on the screen: a 100 by 60 image lands at (38, 72).
                  g.drawImage(images[3], (176 - images[3].getWidth()) / 2, (204 - images[3].getHeight()) / 2, 20);
                  if (System.currentTimeMillis() - this.timestamp > 1700L) {
                     // The clock is not restarted here. Step 4 waits for a key, and timestamp is
                     // set when that key arrives.
                     ++this.step;
                  }
                  break;
               }

               if (this.step == 4) {
                  this.drawBorderedBackground(g);
                  g.setColor(204, 238, 156);
                  g.drawString(messages[0], 88, 102, 33);
                  g.drawString(messages[2], 5, 189, 36);
                  g.drawString(messages[1], 171, 189, 40);
                  // Action 524288 stores 1 in saveData[1] and 262144 stores 0, each followed by
                  // accessRecord(1); the main menu reads this slot for its sound row. The second
                  // test reads keyState, the latest press, rather than a queued value.
                  if (this.pollKey() == 524288) {
                     GameMIDlet.saveData[1] = 1;
                     GameMIDlet.accessRecord(1);
                     this.timestamp = System.currentTimeMillis();
                     ++this.step;
                  } else if (this.keyState == 262144) {
                     GameMIDlet.saveData[1] = 0;
                     GameMIDlet.accessRecord(1);
                     this.timestamp = System.currentTimeMillis();
                     ++this.step;
                  }
                  break;
               }

               if (this.step == 5) {
                  this.step++;
                  // Step 5 lasts one frame: it starts sound 0 and moves to step 6, whose 6400 ms
                  // wait counts from the timestamp set when the key was chosen.
                  GameMIDlet.playSound(0, 1, 160);
                  break;
               }

               if (this.step == 6) {
                  g.drawImage(this.logoImage, 0, 0, 20);
                  if (System.currentTimeMillis() - this.timestamp > 6400L) {
                     this.step = 0;
                     this.screen = 1;
                     // Discards presses made during the logos so none reaches the title, then
                     // drops the start-up images.
                     this.resetKeyBuffer();

                     for (int i = 0; i < images.length; ++i) {
                        images[i] = null;
                     }

                     System.gc();
                  }
               }
               break;
            case 1:
               g.drawImage(this.logoImage, 0, 0, 20);
               if (this.animTick % 14 <= 7) {
                  // Drawn twice, one pixel apart in two colours, to give the prompt a shadow.
                  g.setColor(51, 51, 34);
                  g.drawString(messages[3], 5, 194, 36);
                  g.setColor(255, 255, 238);
                  g.drawString(messages[3], 6, 195, 36);
               }

               // Action 16 comes from the 5 key (code 53) or from codes 20 and -20. The menu opens
               // with rows 1 to 6, leaving out row 0, which hideNotify adds back when play is
               // interrupted.
               if (this.pollKey() == 16) {
                  this.step = 0;
                  this.needsReload = false;
                  this.selected = this.menuFirst = 1;
                  this.menuLast = 6;
                  this.screen = 2;
                  this.logoImage = null;
                  System.gc();
                  this.textIndex = 0;
                  this.resetKeyBuffer();
               }
               break;
            case 2:
               if (this.step == 0) {
                  // Grows the box by 11 px of half-width per frame. It draws at 0, 11, and so on
                  // up to 88, and the call at 88 returns true, so the menu becomes active on the
                  // ninth frame.
                  if (this.animateBox(g, 11, 88, 176, 0)) {
                     this.dialogState = 1;
                     this.step = 1;
                     this.resetKeyBuffer();
                  }
                  break;
               }

               if (this.step == 1) {
                  // At full size the overshoot is undone, so the box stays at 88; the result is
                  // ignored.
                  this.animateBox(g, 11, 88, 176, 0);

                  for (int i = this.menuFirst; i <= this.menuLast; ++i) {
                     if (this.selected == i) {
                        g.setColor(204, 238, 156);
                     } else {
                        g.setColor(102, 153, 136);
                     }

                     int idx = i;
                     if (i == 3) {
                        idx = GameMIDlet.saveData[1] == 0 ? 7 : 3;
                     }

                     // Rows are 20 px apart, so row 1 is at y 55 and row 6 at y 155.
                     g.drawString(menuItems[idx], 88, 35 + i * 20, 17);
                  }

                  int key = this.pollKey();
                  // Action 16 or 524288 confirms. Help (4) and About (5) open text screens with
                  // strings 0 and 1 of string.bin. New game (1) goes to the warning step 3,
                  // Continue (2) goes to the save check step 4 with a fresh clock, and rows 0 and
                  // 6 go straight to the closing step 2.
                  if (key == 16 || key == 524288) {
                     this.selectedOption = this.selected;
                     if (this.selectedOption == 4) {
                        this.text = GameMIDlet.loadString("/res/string.bin", 0);
                        this.step = 0;
                        this.screen = 9;
                        this.resetKeyBuffer();
                     } else if (this.selectedOption == 5) {
                        this.text = GameMIDlet.loadString("/res/string.bin", 1);
                        this.screen = 10;
                        this.step = 0;
                        this.resetKeyBuffer();
                     } else if (this.selectedOption == 3) {
                        // Sound toggles in place without leaving the menu, and is saved at once
                        // so that the record read by New game and Continue keeps it.
                        GameMIDlet.saveData[1] ^= 1;
                        GameMIDlet.accessRecord(1);
                     } else if (this.selectedOption == 1) {
                        this.step = 3;
                     } else if (this.selectedOption == 2) {
                        this.timestamp = System.currentTimeMillis();
                        this.step = 4;
                     } else {
                        this.step = 2;
                     }
                  } else if (key == 4) {
                     --this.selected;
                     if (this.selected < this.menuFirst) {
                        this.selected = this.menuLast;
                     }
                  } else if (key == 8) {
                     ++this.selected;
                     if (this.selected > this.menuLast) {
                        this.selected = this.menuFirst;
                     }
                  }
                  break;
               }

               if (this.step == 2) {
                  // Shrinks the box by 11 per frame and acts when it reaches 0. Row 0 resumes play
                  // on screen 4, and rows 1 and 2 start loading level 11 or the saved level on
                  // screen 3. Row 6 ends the MIDlet and returns at once, though paint's finally
                  // block still runs.
                  this.fillBackground(g, 0);
                  if (this.animateBox(g, -11, 88, 176, 0)) {
                     switch (this.selected) {
                        case 0:
                           this.screen = 4;
                           this.resetKeyBuffer();
                           this.dialogState = 0;
                           break;
                        case 1:
                           this.level = 11;
                           this.step = 0;
                           this.screen = 3;
                           this.resetKeyBuffer();
                           this.dialogState = 0;
                           break;
                        case 2:
                           this.level = GameMIDlet.saveData[0];
                           this.step = 0;
                           this.screen = 3;
                           this.resetKeyBuffer();
                           this.dialogState = 0;
                           break;
                        case 6:
                           this.midlet.notifyDestroyed();
                           return;
                     }
                  }
                  break;
               }

               if (this.step == 3) {
                  this.animateBox(g, 11, 88, 176, 0);
                  // Record 0 is read again on every frame of this step before saveData[0] is
                  // tested. A value of 11, the level New game starts at, needs no warning, so the
                  // step passes straight to closing.
                  GameMIDlet.accessRecord(0);
                  if (GameMIDlet.saveData[0] != 11) {
                     g.setColor(204, 238, 156);
                     g.drawString(messages[8], 88, 82, 33);
                     g.drawString(messages[9], 88, 102, 33);
                     g.drawString(messages[6], 5, 189, 36);
                     g.drawString(messages[7], 171, 189, 40);
                     // Action 524288 accepts: it calls accessRecord(2) and then accessRecord(1)
                     // before closing. Action 262144, read through peekKey, which leaves that
                     // action in keyState, returns to the open menu.
                     if (this.pollKey() == 524288) {
                        this.step = 2;
                        GameMIDlet.accessRecord(2);
                        GameMIDlet.accessRecord(1);
                     } else if (this.peekKey() == 262144) {
                        this.step = 1;
                     }
                     break;
                  }

                  this.step = 2;
                  break;
               }

               if (this.step == 4) {
                  this.animateBox(g, 11, 88, 176, 0);
                  GameMIDlet.accessRecord(0);
                  // With saveData[0] at 11 there is nothing to continue, so the notice shows for
                  // 2000 ms and the menu returns. Any other value closes the box and loads that
                  // level.
                  if (GameMIDlet.saveData[0] == 11) {
                     g.setColor(204, 238, 156);
                     g.drawString(messages[10], 88, 102, 33);
                     if (System.currentTimeMillis() - this.timestamp > 2000L) {
                        this.step = 1;
                     }
                     break;
                  }

                  this.step = 2;
               }
               break;
            case 3:
               // runTransition advances one stage per frame until its last stage sets
               // actionPending. After that, step stays at 6 and loading stops until the player
               // presses.
               if (this.step == 0 || !this.actionPending) {
                  this.runTransition(this.level);
               }

               this.fillBackground(g, 0);
               g.setColor(217, 193, 76);
               g.drawRect(12, 188, 151, 6);
               g.setColor(0);
               g.fillRect(13, 189, 150, 5);
               g.setColor(65280);
               // The bar spans 148 px over six stages: at step 3 it ends at x 13 + 74 = 87, and at
               // step 6 at x 161.
               g.drawLine(14, 190, 13 + this.step * 148 / 6, 190);
               g.setColor(47872);
               g.drawLine(14, 191, 13 + this.step * 148 / 6, 191);
               g.setColor(30464);
               g.drawLine(14, 192, 13 + this.step * 148 / 6, 192);
               if (this.actionPending && this.animTick % 14 <= 7) {
                  g.setColor(51, 51, 34);
                  g.drawString(messages[3], 88, 164, 33);
                  g.setColor(255, 255, 238);
                  g.drawString(messages[3], 88, 165, 33);
               }

               // Level 0 sets bounceTipPending, pickUpTipPending and wallTipPending; level 3 sets only
               // waterTipPending; every other level clears all four.
               if (this.actionPending && this.pollKey() == 16) {
                  this.step = 0;
                  // Starting the level resets the viewport and sets Player.stateFlags to 1 before
                  // the tip flags are chosen.
                  GameScene.getInstance().viewport.reset();
                  Player.stateFlags = 1;
                  if (this.level == 0) {
                     GameScene.bounceTipPending = true;
                     GameScene.pickUpTipPending = true;
                     GameScene.wallTipPending = true;
                     GameScene.waterTipPending = false;
                  } else if (this.level == 3) {
                     GameScene.waterTipPending = true;
                     GameScene.bounceTipPending = false;
                     GameScene.pickUpTipPending = false;
                     GameScene.wallTipPending = false;
                  } else {
                     GameScene.waterTipPending = false;
                     GameScene.bounceTipPending = false;
                     GameScene.pickUpTipPending = false;
                     GameScene.wallTipPending = false;
                  }

                  // Screen 17 starts with step 0 and textPage 0, so it loads its text on the first
                  // frame and shows the first page.
                  this.screen = 17;
                  this.delay = 15;
                  this.step = 0;
                  this.textPage = 0;
               }
               break;
            case 4:
               // Play: each frame the scene updates and then draws into the same Graphics.
               GameScene.getInstance().update();
               GameScene.getInstance().render(g);
               break;
            case 5:
            case 7:
            case 8:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            default:
               break;
            case 6:
               // Opens the same animated box as the main menu, then waits for an answer.
               if (this.step == 0) {
                  if (this.animateBox(g, 11, 88, 176, 0)) {
                     this.dialogState = 1;
                     this.step = 1;
                     this.resetKeyBuffer();
                  }
                  break;
               }

               if (this.step == 1) {
                  this.animateBox(g, 11, 88, 176, 0);
                  g.setColor(204, 238, 156);
                  g.drawString(messages[5], 88, 102, 33);
                  g.drawString(messages[6], 5, 189, 36);
                  g.drawString(messages[7], 171, 189, 40);
                  // Action 262144 returns to screen 2 with step 1 and the box already at full
                  // width, so the main menu appears open at once. Action 524288 closes the box,
                  // reloads the current cell, resets the viewport and re-aims the camera before
                  // play resumes.
                  if (this.pollKey() == 262144) {
                     this.screen = 2;
                  } else if (this.keyState == 524288) {
                     ++this.step;
                  }
                  break;
               }

               if (this.step == 2) {
                  this.fillBackground(g, 0);
                  if (this.animateBox(g, -11, 88, 176, 0)) {
                     GameScene.getInstance().reloadCell();
                     GameScene.getInstance().viewport.reset();
                     this.updateCamera();
                     this.screen = 4;
                  }
               }
               break;
            case 9:
            case 10:
               // Screen 9 has 19 lines and screen 10 has 11, shown 8 at a time. Each 262144 press
               // moves 8 lines and wraps: 0, 8, 16, then 0 for 19 lines, and 0, 8, then 0 for 11.
               // The left label changes once step reaches maxLines - 8.
               int maxLines = 11;
               if (this.screen == 9) {
                  maxLines = 19;
               }

               this.animateBox(g, 11, 88, 176, 0);
               g.setColor(204, 238, 156);
               this.drawPagedText(g, this.text, 10, 10, this.step, 8, 20, 20);
               if (this.step >= maxLines - 8 && maxLines > 8) {
                  this.drawText(g, "首页", 5, 182, 20);
               } else if (maxLines > 8) {
                  this.drawText(g, "下一页", 5, 182, 20);
               }

               this.drawText(g, "返回", 142, 182, 20);
               int pageKey = this.pollKey();
               if (pageKey == 262144) {
                  this.step += 8;
                  this.resetKeyBuffer();
                  if (this.step >= maxLines) {
                     this.step = 0;
                  }
                  break;
               }

               // Back returns to the open main menu (step 1) and drops the text.
               if (pageKey == 524288) {
                  this.step = 1;
                  this.screen = 2;
                  this.text = null;
                  this.resetKeyBuffer();
               }
               break;
            case 17:
               this.fillBackground(g, 0);
               int imgId;
               int msgCount;
               // Picks the gut.bin entry and line count for each level. Levels 1, 2 and 7 and
               // unlisted levels have no intro and go straight to play, setting PHASE_PLAYING
               // except for 2 and 7. Levels 6, 9, 13, 16 and 20 enter play in PHASE_STORY with
               // GameScene.step 0.
               switch (this.level) {
                  case 0:
                     imgId = 1;
                     msgCount = 7;
                     break;
                  case 1:
                  case 2:
                  case 7:
                  default:
                     this.screen = 4;
                     if (this.level != 2 && this.level != 7) {
                        GameScene.phase = GameScene.PHASE_PLAYING;
                     }
                     return;
                  case 3:
                     imgId = 4;
                     msgCount = 4;
                     break;
                  case 4:
                     imgId = 5;
                     msgCount = 4;
                     break;
                  case 5:
                     imgId = 9;
                     msgCount = 4;
                     break;
                  case 6:
                  case 9:
                  case 13:
                  case 16:
                  case 20:
                     GameScene.phase = GameScene.PHASE_STORY;
                     this.screen = 4;
                     GameScene.step = 0;
                     this.timestamp = System.currentTimeMillis();
                     return;
                  case 8:
                     imgId = 13;
                     msgCount = 4;
                     break;
                  case 10:
                     imgId = 16;
                     msgCount = 7;
                     break;
                  case 11:
                     imgId = 0;
                     msgCount = 5;
                     // Level 11 starts the camera at (30, 130) px and scrolls it toward x 500 px
                     // at the same height.
                     this.cameraX = 30720;
                     this.cameraY = 133120;
                     this.setScrollTarget(512000, 133120);
                     break;
                  case 12:
                     imgId = 2;
                     msgCount = 5;
                     break;
                  case 14:
                     imgId = 3;
                     msgCount = 4;
                     break;
                  case 15:
                     imgId = 6;
                     msgCount = 7;
                     break;
                  case 17:
                     imgId = 10;
                     msgCount = 4;
                     break;
                  case 18:
                     imgId = 11;
                     msgCount = 3;
                     break;
                  case 19:
                     imgId = 14;
                     msgCount = 4;
                     break;
                  case 21:
                     imgId = 17;
                     msgCount = 9;
               }

               // The text loads once on the first frame; step only marks that it has loaded, and
               // textPage pages it.
               if (this.step == 0) {
                  this.text = this.loadText(imgId, "/res/gut.bin");
                  ++this.step;
               }

               this.drawPagedDialog(g, msgCount);
         }

      } catch (Exception e) {
         e.printStackTrace();
      } finally {
         this.painting = false;
      }
   }

   /**
    * Wraps text greedily. Each line measures growing prefixes of the remaining text until one
    * reaches width or the text ends, and the line drawn ends at the index where that loop stopped.
    * Every line takes at least one character, so even a zero width makes progress, and a null text
    * draws nothing.
    */
   public final void drawWrappedText(Graphics g, String text, Font font, int x, int y, int width, int spacingFactor) {
      if (text != null) {
         // Line spacing is (spacingFactor - 1) font heights plus 2 px, e.g. spacingFactor = 2 gives
         // fontHeight + 2.
         int lineHeight = (spacingFactor - 1) * font.getHeight() + 2;
         int startIndex = 0;
         int length = text.length();
         g.setFont(font);

         while (startIndex < length) {
            int endIndex = startIndex + 1;

            for (int curX = x; curX < x + width && endIndex < length; ++endIndex) {
               curX = x + font.substringWidth(text, startIndex, endIndex - startIndex);
            }

            g.drawSubstring(text, startIndex, endIndex - startIndex, x, y, 20);
            startIndex = endIndex;
            // Line spacing comes from spacingFactor; with 1, lines are only 2 px apart, which
            // suits single-line headings.
            y += lineHeight;
         }
      }
   }

   // 按 "\r\n" 分行，跳过 skipLines 行后最多绘制 visibleLines 行
   public final void drawPagedText(Graphics g, String text, int x, int y, int skipLines, int visibleLines, int lineHeight, int anchor) {
      // Lines end with \r\n: each '\r' found ends a line, and the next line starts two characters
      // later. skipLines lines are passed over first, then lines are drawn until visibleLines runs
      // out or no '\r' remains; the last line runs to the end of the text.
      int lineStart = 0;
      int sepIndex;

      do {
         sepIndex = text.indexOf('\r', lineStart);
         if (--skipLines < 0) {
            --visibleLines;
            if (sepIndex == -1) {
               g.drawString(text.substring(lineStart), x, y, anchor);
            } else {
               g.drawString(text.substring(lineStart, sepIndex), x, y, anchor);
            }

            y += lineHeight;
         }

         // Example: with "A\r\nB\r\nC", skipLines 1 and visibleLines 8, A is skipped, B and C are
         // drawn lineHeight apart, and the loop ends after C because no '\r' follows.
         lineStart = sepIndex + 2;
      } while (sepIndex >= 0 && visibleLines > 0);
   }

   public final void drawText(Graphics g, String text, int x, int y, int anchor) {
      g.drawString(text, x, y, anchor);
   }

   /**
    * Moves the camera one step toward a target. Without a scroll target, the target keeps the
    * player 48 px from the left (128 px when hasLayerBits is set) and 160 px from the top. It is
    * 104 px when frameIndex is 12 or 13, and 120 px when stateFlags bit 8 is set or on level 7.
    * Each axis moves by the phase's speed, or snaps when the gap is under one step; then the
    * camera is clamped and synced.
    */
   public final void updateCamera() {
      this.dx = 0;
      this.dy = 0;
      Actor player = GameScene.getInstance().getPlayer();
      int px = player.posX;
      int py = player.posY;
      if (!this.hasTarget) {
         if (this.level == 7) {
            this.targetX = px - 49152;
            this.targetY = py - 122880;
         } else {
            if (player.hasLayerBits) {
               this.targetX = px - 131072;
            } else {
               this.targetX = px - 49152;
            }

            if (player.frameIndex == 12 || player.frameIndex == 13 || (Player.stateFlags & 8) != 0) {
               if ((Player.stateFlags & 8) != 0) {
                  this.targetY = py - 122880;
               } else {
                  this.targetY = py - 106496;
               }
            } else {
               this.targetY = py - 163840;
            }
         }
      }

      if (GameScene.phase == GameScene.PHASE_STORY) {
         // The story phase scrolls 5 px across and 8 px down per update; play scrolls 10 px and 15
         // px.
         GameScreen.scrollSpeedX = 5120;
         GameScreen.scrollSpeedY = 8192;
      } else {
         GameScreen.scrollSpeedX = 10240;
         GameScreen.scrollSpeedY = 15360;
      }

      // Example: with the camera at 0 and the target at 6000 units, under one 10240 step, the
      // camera jumps straight to 6000. With the target at 30000 it moves 10240 this call.
      if (this.cameraX < this.targetX) {
         if (this.targetX - this.cameraX > scrollSpeedX) {
            this.dx += scrollSpeedX;
         } else {
            this.cameraX = this.targetX;
         }
      } else if (this.cameraX > this.targetX) {
         if (this.cameraX - this.targetX > scrollSpeedX) {
            this.dx -= scrollSpeedX;
         } else {
            this.cameraX = this.targetX;
         }
      }

      if (this.cameraY < this.targetY) {
         if (this.targetY - this.cameraY > scrollSpeedY) {
            this.dy += scrollSpeedY;
            // dy is limited to 20 px per call in either direction.
            if (this.dy > 20480) {
               this.dy = 20480;
            }
         } else {
            this.cameraY = this.targetY;
         }
      } else if (this.cameraY > this.targetY) {
         if (this.cameraY - this.targetY > scrollSpeedY) {
            this.dy -= scrollSpeedY;
            if (this.dy < -20480) {
               this.dy = -20480;
            }
         } else {
            this.cameraY = this.targetY;
         }
      }

      this.cameraX += this.dx;
      this.cameraY += this.dy;
      this.clampCamera();
      this.syncTileMap();
      // The overlay, if any, follows the camera 96 px to its right.
      if (GameScene.getInstance().overlay != null) {
         GameScene.getInstance().overlay.posX = this.cameraX + 98304;
      }
   }

   /**
    * Converts the camera to whole pixels and writes that back, so any sub-pixel remainder is
    * dropped: 10751 units becomes 10 px, then 10240. The pixel position then goes to cell
    * streaming and to the viewport.
    */
   private void syncTileMap() {
      TileGrid tm = GameScene.getInstance().viewport;
      int tmx = this.cameraX >> 10;
      int tmy = this.cameraY >> 10;
      // 相机对齐到整像素
      this.setCameraPosition(tmx, tmy);
      GameScene.getInstance().updateCellStreaming(tmx, tmy);
      tm.scrollTo(tmx, tmy);
   }

   public final void centerOn(int x, int y) {
      // x and y are pixels. Subtracting 88 centres the point across the 176-px screen, and
      // subtracting 153 puts it 153 px down the 204-px screen.
      int px = x - 88;
      int py = y - 153;
      // Stored in 1/1024 px and clamped; for example, x 100 gives 12 px, so cameraX becomes 12288.
      // The viewport is not moved here.
      this.cameraX = px << 10;
      this.cameraY = py << 10;
      this.clampCamera();
   }

   // 相机坐标以 1/1024 像素为单位保存
   public final void setCameraPosition(int px, int py) {
      // No clamping happens here; syncTileMap calls it after clampCamera has run.
      this.cameraX = px << 10;
      this.cameraY = py << 10;
   }

   /**
    * Loads sprite bank 12, whose frames 15 to 18 draw every box corner, then reads record 0 and
    * calls initialize. It runs once, from the first paint.
    */
   public final void startGame() {
      SpriteBank.load(12);
      GameMIDlet.accessRecord(0);
      GameMIDlet.initialize();
   }

   // 分步加载关卡，每帧执行一步
   public final void runTransition(int targetLevel) {
      // actionPending is cleared on every call and only the final stage sets it, so screen 3 keeps
      // calling until loading ends.
      this.actionPending = false;
      // levelChanged compares the requested level with the scene's current instanceId.
      boolean levelChanged = GameScene.instanceId != targetLevel;
      switch (this.step) {
         case 0:
            FrameSet.prepare();
            // A loaded scene (needsReload) is disposed only when the level changes. The next stage
            // creates a scene on the very first load or after a change, so reloading the same
            // level keeps the existing scene and only reloads its cell and camera.
            if (this.needsReload && levelChanged) {
               GameScene.dispose();
            }
            break;
         case 1:
            if (!this.needsReload || levelChanged) {
               GameScene.create(this, targetLevel);
            }
            break;
         case 2:
            if (this.needsReload && levelChanged) {
               FrameSet.reload();
            }
            break;
         case 3:
            GameScene.getInstance().reloadCell();
            break;
         case 4:
            this.updateCamera();
            break;
         case 5:
            // Stage 5 marks a scene as loaded, raises actionPending and drops presses made while
            // loading. Later calls only advance step.
            this.needsReload = true;
            this.actionPending = true;
            this.resetKeyBuffer();
      }

      ++this.step;
   }

   public final void fillBackground(Graphics g, int color) {
      g.setClip(0, 0, 176, 204);
      g.setColor(color);
      g.fillRect(0, 0, 176, 204);
   }

   public final void fillScreen(Graphics g, int color, int clear) {
      this.fillBackground(g, 0);
   }

   /**
    * Paces frames: when fewer than 100 ms have passed since the last request, it sleeps 80% of
    * what remains (40 ms elapsed gives a 48 ms sleep), then advances animTick and requests a
    * repaint. Frames are requested only while running is true and paint is not running. The loop
    * ends when stopThread sets gameThread to null, and any exception, including an interrupted
    * sleep, prints and ends the thread.
    */
   public final void run() {
      try {
         long timeStamp = System.currentTimeMillis();
         long lastFrameTime;

         while (true) {
            while (this.gameThread != null) {
               if (this.running && !this.painting) {
                  if ((lastFrameTime = System.currentTimeMillis() - timeStamp) < 100L) {
                     Thread.sleep(80L * (100L - lastFrameTime) / 100L);
                  }

                  ++this.animTick;
                  this.repaint();
                  timeStamp = System.currentTimeMillis();
               }
            }

            return;
         }
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   // 将按键码映射为动作位
   private int keyToAction(int keyCode) {
      // Each key code maps to one bit. MIDP digit keys are codes 48 to 57, '*' is 42 and '#' is
      // 35, so 5 gives 16, 2 gives 4, 8 gives 8, 4 gives 1 and 6 gives 2. Codes not listed give 0.
      int action = 0;
      switch (keyCode) {
         case -22:
         case -7:
         case 22:
            action = 524288;
            break;
         case -21:
         case 21:
            action = 262144;
            break;
         case -20:
         case 20:
         case 53:
            action = 16;
            break;
         case -6:
         case 6:
         case 56:
            action = 8;
            break;
         case -5:
         case 5:
         case 54:
            action = 2;
            break;
         case -2:
         case 2:
         case 52:
            action = 1;
            break;
         case -1:
         case 1:
         case 50:
            action = 4;
            break;
         case 35:
            action = 4096;
            break;
         case 42:
            action = 2048;
            break;
         case 48:
            action = 8192;
            break;
         case 49:
            action = 32;
            break;
         case 51:
            action = 128;
            break;
         case 55:
            action = 256;
            break;
         case 57:
            action = 1024;
      }

      return action;
   }

   public final void keyPressed(int keyCode) {
      // keyState takes the new action and the same value is queued. An unmapped key therefore
      // queues 0, which pollKey returns just as for an empty buffer, yet it still takes a slot.
      this.keyState = this.keyToAction(keyCode);
      this.pushKey(this.keyState);
   }

   public final void keyReleased(int keyCode) {
      // Any release clears keyState, even if another key is still held.
      this.keyState = 0;
   }

   protected final void resetKeyBuffer() {
      // Only the indices reset; equal head and tail make the buffer empty, and old slots are
      // overwritten later.
      keyTail = 0;
      keyHead = 0;
   }

   // 三格环形缓冲，满时丢弃最旧的按键
   protected final void pushKey(int keys) {
      // When writing catches up with the read index, the read index moves on, dropping the oldest
      // entry. Example: pushing a, b and c into an empty buffer leaves b, then c, to read.
      keyBuffer[keyHead] = keys;
      if (++keyHead >= 3) {
         keyHead = 0;
      }

      if (keyHead == keyTail && ++keyTail >= 3) {
         keyTail = 0;
      }
   }

   /**
    * Returns the oldest queued action and moves past it, or returns 0 when head equals tail.
    */
   public final int pollKey() {
      if (keyHead == keyTail) {
         return 0;
      } else {
         int key = keyBuffer[keyTail];
         if (++keyTail == 3) {
            keyTail = 0;
         }

         return key;
      }
   }

   /**
    * Reads keyState directly. Actions 1, 2, 262144 and 524288 are left in keyState so they read
    * again while held. Any other action, such as 16, is returned once and then cleared, so a
    * second call gives 0.
    */
   public final int peekKey() {
      int key = this.keyState;
      if (key != 1 && key != 2 && key != 262144 && key != 524288) {
         this.keyState = 0;
         return key;
      } else {
         return this.keyState;
      }
   }

   public final void clearKeyState() {
      this.keyState = 0;
   }

   /**
    * Canvas calls this when it leaves the display. During play it switches to the main menu at
    * step 0 with slideWidth 0, so the box animates open with row 0 included and selected to resume
    * play, and needsReload is set. Other screens carry on unchanged.
    */
   public final void hideNotify() {
      if (this.screen == 4) {
         this.menuFirst = 0;
         this.delay = 15;
         this.step = 0;
         this.needsReload = true;
         this.selected = 0;
         this.screen = 2;
         this.dialogState = 0;
         this.slideWidth = 0;
         this.resetKeyBuffer();
         this.resetKeyBuffer();
      }
   }

   /**
    * Setting gameThread to null ends the run loop after its current pass.
    */
   public final void stopThread() {
      this.running = false;
      this.gameThread = null;
   }

   /**
    * Keeps the camera between 0 and the map size minus the 176 by 204 screen. The subtraction
    * happens before the shift, so a 512 px map allows cameraX up to 336 << 10 = 344064. The upper
    * test runs last, so a map smaller than the screen leaves a negative limit in place.
    */
   public final void clampCamera() {
      if (this.cameraX < 0) {
         this.cameraX = 0;
      }

      if (this.cameraY < 0) {
         this.cameraY = 0;
      }

      int mapW = GameScene.getInstance().viewport.getWidth();
      int mapH = GameScene.getInstance().viewport.getHeight();
      if (this.cameraX > mapW - 176 << 10) {
         this.cameraX = mapW - 176 << 10;
      }

      if (this.cameraY > mapH - 204 << 10) {
         this.cameraY = mapH - 204 << 10;
      }
   }

   /**
    * Decodes entry resId of resPath as 16-bit characters, skipping the first 2-byte unit, and
    * splits it into lines at '\r', dropping '\n'. The last character always closes a line and is
    * kept, and each line after a '\r' starts two characters later. Example: "ab\r\ncd" gives "ab"
    * and "cd". Returns null when loadBytes does.
    */
   public static final String[] loadStrings(int resId, String resPath) {
      byte[] bytes = GameMIDlet.loadBytes(resPath, resId);
      if (bytes != null) {
         char[] chars = new char[bytes.length / 2 - 1];

         for (int i = 1; i < bytes.length / 2; ++i) {
            chars[i - 1] = (char)GameMIDlet.readInt(bytes, i * 2, 2);
         }

         // The first pass counts lines so the array is sized exactly: one per '\r', plus one for
         // the last character unless it is itself a '\r'.
         int lineCount = 0;

         int charPos;
         for (charPos = 0; charPos < chars.length; ++charPos) {
            if (chars[charPos] == '\r' || charPos == chars.length - 1) {
               ++lineCount;
            }
         }

         String[] strings = new String[lineCount];
         int lineLen = 0;
         int arrIdx = 0;
         int lineStart = 0;

         for (charPos = 0; charPos < chars.length; ++charPos) {
            if (chars[charPos] == '\r' || charPos == chars.length - 1) {
               if (charPos == chars.length - 1) {
                  ++lineLen;
               }

               strings[arrIdx++] = new String(chars, lineStart, lineLen);
               lineStart = charPos + 2;
               lineLen = 0;
            } else if (chars[charPos] != '\n') {
               ++lineLen;
            }
         }

         System.gc();
         return strings;
      } else {
         return null;
      }
   }

   /**
    * Draws a bordered box of half-width slideWidth centred at x 88, then changes slideWidth by
    * direction. Once the next width would leave the range 0 to maxSpan, it undoes that change and
    * returns true, so the box holds its final size. Mode 1 is a header strip 46 px down (screenW -
    * 130) and fontHeight + 5 tall; in mode 0 the height grows with the width.
    */
   public final boolean animateBox(Graphics g, int direction, int maxSpan, int screenW, int mode) {
      int top;
      int bottom;
      if (mode == 1) {
         top = screenW - 130;
         bottom = fontHeight + 5;
      } else {
         // In mode 0 the second value is the height. At half-width 88 with direction 11 or -11,
         // slideWidth / direction is 8 or -8, and both give top -2 and height 208, just over the
         // 204-px screen.
         top = 102 - this.slideWidth;
         bottom = 2 * this.slideWidth;
         if (direction > 0) {
            top -= 2 * (this.slideWidth / direction);
            bottom += 4 * (this.slideWidth / direction);
         } else {
            top += 2 * (this.slideWidth / direction);
            bottom -= 4 * (this.slideWidth / direction);
         }
      }

      g.setClip(0, 0, 176, 204);
      g.setColor(17, 34, 17);
      g.fillRect(88 - this.slideWidth, top, this.slideWidth + this.slideWidth, bottom);
      g.setColor(210, 239, 179);
      g.drawRect(88 - this.slideWidth, top, this.slideWidth + this.slideWidth - 1, bottom - 1);
      g.setColor(17, 0, 0);
      g.drawRect(88 - this.slideWidth + 1, top + 1, this.slideWidth + this.slideWidth - 3, bottom - 3);
      g.setColor(17, 17, 0);
      g.drawRect(88 - this.slideWidth + 2, top + 2, this.slideWidth + this.slideWidth - 4, bottom - 4);
      // Corner frames 15 to 18 of sprite bank 12 are drawn only when the box has width.
      if (this.slideWidth > 0) {
         SpriteBank.sprites[12].drawFrame(g, 88 - this.slideWidth - 1, top, 15, 0, 0);
         SpriteBank.sprites[12].drawFrame(g, 88 - this.slideWidth + this.slideWidth + this.slideWidth - 7, top, 16, 0, 0);
         SpriteBank.sprites[12].drawFrame(g, 88 - this.slideWidth - 1, top + bottom - 7, 17, 0, 0);
         SpriteBank.sprites[12].drawFrame(g, 88 - this.slideWidth + this.slideWidth + this.slideWidth - 7, top + bottom - 7, 18, 0, 0);
      }

      // In mode 1 with direction 19 and maxSpan 84, the box draws at 0, 19, 38, 57 and 76, then
      // stops at 76 because 95 is out of range. Direction -19 then shrinks it back to 0.
      this.slideWidth += direction;
      if (this.slideWidth <= maxSpan && this.slideWidth >= 0) {
         return false;
      } else {
         this.slideWidth -= direction;
         return true;
      }
   }

   /**
    * Draws two fixed panels, an 80 by 21 tab and a 174 by 47 body below it, with the same border
    * colours and corner frames as animateBox, and wraps frameTick at 36.
    */
   public final void drawHeaderBox(Graphics g) {
      g.setClip(0, 0, 176, 204);
      g.setColor(17, 34, 17);
      g.fillRect(0, 0, 80, 21);
      g.fillRect(0, 21, 174, 47);
      g.setColor(210, 239, 179);
      g.drawRect(0, 0, 80, 21);
      g.drawRect(0, 21, 174, 47);
      g.setColor(17, 0, 0);
      g.drawRect(1, 1, 78, 19);
      g.drawRect(1, 22, 172, 45);
      g.setColor(17, 17, 0);
      g.drawRect(2, 2, 77, 18);
      g.drawRect(2, 23, 171, 44);
      SpriteBank.sprites[12].drawFrame(g, 0, 22, 15, 0, 0);
      SpriteBank.sprites[12].drawFrame(g, 167, 22, 16, 0, 0);
      SpriteBank.sprites[12].drawFrame(g, 0, 61, 17, 0, 0);
      SpriteBank.sprites[12].drawFrame(g, 167, 61, 18, 0, 0);
      SpriteBank.sprites[12].drawFrame(g, 0, 1, 15, 0, 0);
      SpriteBank.sprites[12].drawFrame(g, 73, 1, 16, 0, 0);
      SpriteBank.sprites[12].drawFrame(g, 0, 15, 17, 0, 0);
      SpriteBank.sprites[12].drawFrame(g, 73, 15, 18, 0, 0);
      if (this.frameTick >= 36) {
         this.frameTick = 0;
      }
   }

   /**
    * Shows textLines as heading and body pairs in the header box: even entries are headings and
    * the next entry is their body, so the array needs an even length. Action 16 moves to the next
    * pair. If the next heading differs, the box closes (state 3, returning false) and reopens on
    * that pair on later calls. After the last pair the box closes (state 2), textIndex returns to
    * 0 and the call returns true once.
    */
   public final boolean runTextDialog(Graphics g, String[] textLines) {
      switch (this.dialogState) {
         case 0:
            if (this.animateBox(g, 19, 84, 176, 1)) {
               this.dialogState = 1;
               this.resetKeyBuffer();
               // Both the queue and keyState are cleared so a press made while opening does not
               // page the text.
               this.clearKeyState();
            }
            break;
         case 1:
            if (this.textIndex < textLines.length) {
               this.drawHeaderBox(g);
               g.setClip(0, 0, 176, 204);
               g.setColor(204, 238, 156);
               g.setFont(font);
               this.drawWrappedText(g, textLines[this.textIndex], font, 10, 2, 140, 1);
               String heading = textLines[this.textIndex];
               this.drawWrappedText(g, textLines[this.textIndex + 1], font, 10, 26, 140, 2);
               if (this.pollKey() == 16) {
                  this.resetKeyBuffer();
                  this.textIndex += 2;
                  if (this.textIndex < textLines.length && textLines[this.textIndex].compareTo(heading) != 0) {
                     this.dialogState = 3;
                  }
               }

               if (this.frameTick++ % 4 < 2) {
                  g.setColor(255, 0, 0);
               }

               if (this.frameTick >= 36) {
                  this.frameTick = 0;
               }
               break;
            }

            // Running past the end switches to closing without drawing this frame.
            this.dialogState = 2;
            break;
         case 2:
            if (this.animateBox(g, -19, 84, 176, 1)) {
               this.dialogState = 0;
               this.textIndex = 0;
               return true;
            }
            break;
         case 3:
            if (this.animateBox(g, -19, 84, 176, 1)) {
               this.dialogState = 0;
               return false;
            }
      }

      return false;
   }

   /**
    * Decodes entry index of resPath the same way as loadStrings, skipping the first 16-bit unit,
    * but keeps the text whole with its \r\n breaks for drawPagedText. Returns null when loadBytes
    * gives null.
    */
   public final String loadText(int index, String resPath) {
      String text = null;
      byte[] bytes = GameMIDlet.loadBytes(resPath, index);
      if (bytes != null) {
         char[] chars = new char[bytes.length / 2 - 1];

         for (int i = 1; i < bytes.length / 2; ++i) {
            chars[i - 1] = (char)GameMIDlet.readInt(bytes, i * 2, 2);
         }

         text = new String(chars);
         System.gc();
      }

      return text;
   }

   /**
    * Fills a 176 by 200 panel with a triple border and corner frames, and leaves the clip at 176
    * by 200 for whatever draws next.
    */
   public final void drawBorderedBackground(Graphics g) {
      g.setClip(0, 0, 176, 200);
      g.setColor(17, 34, 17);
      g.fillRect(0, 0, 176, 200);
      g.setColor(210, 239, 179);
      g.drawRect(0, 0, 175, 199);
      g.setColor(17, 0, 0);
      g.drawRect(1, 1, 173, 197);
      g.setColor(17, 17, 0);
      g.drawRect(2, 2, 172, 196);
      SpriteBank.sprites[12].drawFrame(g, 0, 0, 15, 0, 0);
      SpriteBank.sprites[12].drawFrame(g, 169, 0, 16, 0, 0);
      SpriteBank.sprites[12].drawFrame(g, 0, 193, 17, 0, 0);
      SpriteBank.sprites[12].drawFrame(g, 169, 193, 18, 0, 0);
   }

   /**
    * lineCount is the number of text lines. Each left press moves 7 lines and wraps to 0 past the
    * end; the right key skips the story.
    */
   public final boolean drawPagedDialog(Graphics g, int lineCount) {
      // Pages hold 7 lines, 20 px apart from y 24. Example with 9 lines: pages start at 0 and 7,
      // the last-page label appears from 7 on (9 - 7 = 2), and the next press gives 14, which
      // wraps to 0.
      this.drawBorderedBackground(g);
      g.setColor(204, 238, 156);
      this.drawPagedText(g, this.text, 10, 24, this.textPage, 7, 20, 20);
      if (this.textPage >= lineCount - 7 && lineCount > 7) {
         this.drawText(g, "首页", 5, 182, 20);
      } else if (lineCount > 7) {
         this.drawText(g, "下一页", 5, 182, 20);
      }

      this.drawText(g, "略过", 142, 182, 20);
      int key = this.pollKey();
      if (key == 262144) {
         this.textPage += 7;
         this.resetKeyBuffer();
         this.clearKeyState();
         if (this.textPage >= lineCount) {
            this.textPage = 0;
         }
      } else if (key == 524288) {
         this.text = null;
         System.gc();
         this.timestamp = System.currentTimeMillis();
         if (this.screen == 17) {
            switch (this.level) {
               case 0:
               case 3:
               case 5:
               case 8:
                  GameScene.phase = GameScene.PHASE_PLAYING;
                  break;
               case 1:
               case 2:
               case 6:
               case 7:
               case 9:
               case 13:
               case 16:
               case 20:
               default:
                  break;
               case 4:
               case 10:
               case 11:
               case 12:
               case 14:
               case 15:
               case 17:
               case 18:
               case 19:
               case 21:
                  GameScene.phase = GameScene.PHASE_STORY;
                  this.delay = 15;
            }

            this.screen = 4;
            GameScene.step = 0;
         }

         return true;
      }

      return false;
   }

   static {
      // Runs before any GameScreen exists, so the images array and the key ring are ready for the
      // first paint. The scroll speeds start at the play-phase values that updateCamera also uses.
      imageCount = 4;
      images = new Image[imageCount];
      keyBuffer = new int[3];
      keyTail = 0;
      keyHead = 0;
      font = Font.getFont(0, 0, 8);
      fontHeight = font.getHeight();
      font.stringWidth("汉");
      scrollSpeedX = 10240;
      scrollSpeedY = 15360;
   }
}
