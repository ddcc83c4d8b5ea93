/*
 * Drives the whole game screen on a 128×128 canvas. A background thread requests a repaint about
 * every 150 ms, and paint runs a state machine keyed by screenState (splash and sound prompt,
 * title, menu, loading, gameplay, failure prompt, help and about pages, story text), with stage
 * and subState as per-screen step counters. Key presses become bit masks queued in a small static
 * ring buffer that each screen drains with pollKey. Loading a level is spread over six frames by
 * changeStage so a progress bar can advance. updateCamera eases a fixed-point camera toward the
 * player and pushes it to the tile map, and dialog boxes open and close through runDialog, whose
 * size lives in the shared dialogOffset.
 */
package app.combat;

import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MainCanvas extends FullCanvas implements Runnable
{
  /**
   * Per-call horizontal camera step in fixed-point units (1024 per pixel); scrollLimit is the
   * vertical step. updateCamera overwrites both on every call, so these initial values last only
   * until its first call.
   */
  public static int scrollStep;
  public static int scrollLimit;
  public static final String[] menuItems = { "返回游戏", "新游戏", "继续", "声音 开", "帮助", "关于", "退出", "声音 关" };
  public static final String[] messages = { "是否开启声音", "是", "否", "按 5 继 续", "按 5 略 过", "任 务 失 败", "菜单", "继续", "开始新的游戏将", "清空以前的数据", "没有记录存档" };
  /**
   * Camera position in fixed point with 10 fractional bits, so cameraX >> 10 is the whole-pixel
   * position handed to the tile map.
   */
  public int cameraX;
  public int cameraY;
  private int scrollDeltaX;
  private int scrollDeltaY;
  /**
   * Where updateCamera wants the camera to be; left unchanged while targetLocked is set.
   */
  private int targetX;
  private int targetY;
  public boolean targetLocked;
  /**
   * Step counter within the current screenState. Each screen sets it to 0 on entry and gives it
   * its own meaning: splash phase, menu phase, load step, or first line shown on the help and
   * about pages.
   */
  public int stage;
  /**
   * Index of the first story line shown by runTextPage; moves in steps of 6.
   */
  public int pageOffset;
  public int levelId;
  /**
   * Mask of the last key pressed; cleared on release, or by getHeldKey for one-shot keys.
   */
  private int keyState;
  private boolean running;
  /**
   * True while paint runs; the run loop queues no repaint until it is cleared at the end of paint.
   */
  private boolean painting;
  /**
   * Set by the last loading step; while true the loading screen stops calling changeStage and
   * waits for the 5 key.
   */
  private boolean pendingUpdate;
  /**
   * Set once a level has been loaded and cleared at the title screen; changeStage uses it to
   * decide whether the world in memory can be reused or must be unloaded first.
   */
  public boolean hasSave;
  /**
   * Current screen: 0 splash, 1 title, 2 menu, 3 loading, 4 gameplay, 6 failure prompt, 9 help, 10
   * about, 17 story text.
   */
  public int screenState;
  /**
   * Incremented on every paint; drawTitleBar and runDialogLines wrap it back to 0 at 36.
   */
  public int frameCount;
  /**
   * Incremented by the run loop before each repaint; drives the blinking prompts.
   */
  public int tickCount;
  public int cursor;
  /**
   * Range of menu rows that are drawn and reachable by the cursor. It is 1..6 from the title, and
   * 0..6 after hideNotify pauses a game, so row 0 (resume) is offered.
   */
  public int menuFirst;
  public int menuLast;
  protected Thread gameThread;
  protected GameMIDlet midlet;
  public static Image[] images;
  public static int imageCount;
  public long stateStartTime;
  public String text;
  public static String[] textLines;
  /**
   * Ring buffer of key masks shared by all instances. It has three slots and keeps one empty to
   * tell full from empty, so it holds at most two unread presses.
   */
  private static int[] keyBuffer;
  private static int keyWriteIndex;
  private static int keyReadIndex;
  /**
   * Half-width of the animated dialog box, from 0 (closed) to the centre x passed to runDialog
   * (fully open). It persists across screens, so a dialog left open is redrawn at full size.
   */
  public int dialogOffset;
  /**
   * Index of the heading line shown by runDialogLines; always advanced by two.
   */
  public int textIndex;
  /**
   * Phase of runDialogLines: 0 opening, 1 showing lines, 2 closing at the end, 3 closing for a new
   * heading.
   */
  public int subState;
  public int selected;
  public static Font font;
  public static final int fontHeight;

  static
  {
    scrollStep = 10240;

    scrollLimit = 15360;

    imageCount = 4;

    images = new Image[imageCount];

    keyBuffer = new int[3];
    keyReadIndex = 0;
    keyWriteIndex = 0;

    // Font.getFont(0, 0, 8) is the system face, plain style, small size; its height is cached for
    // the one-row dialog strip.
    font = Font.getFont(0, 0, 8);
    fontHeight = font.getHeight();

    font.stringWidth("汉");
  }

  public MainCanvas(GameMIDlet paramMIDlet)
  {
    this.stateStartTime = 0L;
    this.midlet = paramMIDlet;
    // The thread starts before running is set, and its loop requests no frame until running is set
    // just below.
    this.gameThread = new Thread(this);
    this.gameThread.start();
    this.running = true;
    this.painting = false;
    this.screenState = 0;
  }

  public final void unlockTarget()
  {
    this.targetLocked = false;
  }

  public final void paint(Graphics graphics)
  {
    this.frameCount += 1;
    this.painting = true;
    graphics.setFont(Font.getFont(0, 0, 8));
    switch (this.screenState) {
    case 0:
      graphics.setClip(0, 0, 128, 128);
      // Loads the four splash images from one resource, one per index, and starts music;
      // stateStartTime starts the timer for the next phase.
      if (this.stage == 0) {
        for (int imageIndex = 0; imageIndex < images.length; imageIndex++) {
          images[imageIndex] = GameMIDlet.loadImage("/res/logo.bin", imageIndex);
        }
        startMusic();
        this.stage += 1;
        this.stateStartTime = System.currentTimeMillis();
      } else if (this.stage == 1) {
        // Anchors are MIDP Graphics constants: 20 is TOP|LEFT, 17 TOP|HCENTER, 33
        // BASELINE|HCENTER, 36 BASELINE|LEFT and 40 BASELINE|RIGHT.
        graphics.drawImage(images[0], 6, 24, 20);
        graphics.setColor(238, 25, 33);
        graphics.drawString("移动互连 无限可能", 64, 90, 17);

        // Each timed phase advances once the time since stateStartTime passes its limit (here 2200
        // ms) and restarts the timer.
        if (System.currentTimeMillis() - this.stateStartTime > 2200L) {
          this.stage += 1;
          this.stateStartTime = System.currentTimeMillis();
        }
      } else if (this.stage == 2) {
        graphics.setColor(16777215);
        graphics.fillRect(0, 0, 128, 128);
        graphics.drawImage(images[1], 6, 6, 20);
        graphics.drawImage(images[2], 64, 57, 17);
        graphics.setColor(155, 166, 173);
        graphics.drawString("蓝海无线代理发行", 64, 95, 17);

        if (System.currentTimeMillis() - this.stateStartTime > 1700L) {
          this.stage += 1;
          this.stateStartTime = System.currentTimeMillis();
        }
      } else if (this.stage == 3) {
        graphics.setColor(16777215);
        graphics.fillRect(0, 0, 128, 128);
        graphics.drawImage(images[3], (128 - images[3].getWidth()) / 2, (128 - images[3].getHeight()) / 2, 20);

        graphics.setColor(0, 0, 0);
        graphics.drawString("蓝 海 游 戏", 64, 94, 17);

        // This phase does not restart the timer; the sound prompt that follows sets it when a soft
        // key is pressed.
        if (System.currentTimeMillis() - this.stateStartTime > 1700L) {
          this.stage += 1;
        }
      } else if (this.stage == 4) {
        drawFrame(graphics);
        graphics.setColor(204, 238, 156);
        graphics.drawString(messages[0], 64, 64, 33);
        graphics.drawString(messages[1], 5, 113, 36);
        graphics.drawString(messages[2], 123, 113, 40);

        // The left soft key (mask 262144) answers yes and the right one (524288) no. The answer
        // goes into saveData[1], which the menu later reads to label the sound row, and
        // accessRecords(1) is called right after.
        int key = pollKey();
        if (key == 262144) {
          GameMIDlet.saveData[1] = 1;
          GameMIDlet.accessRecords(1);
          this.stateStartTime = System.currentTimeMillis();
          this.stage += 1;
        }
        else if (key == 524288) {
          GameMIDlet.saveData[1] = 0;
          GameMIDlet.accessRecords(1);
          this.stateStartTime = System.currentTimeMillis();
          this.stage += 1;
        }
      } else if (this.stage == 5) {
        // Advances before playing, so the sound is started only once.
        this.stage += 1;
        GameMIDlet.playSound(0, 1, 160);
      }
      else if (this.stage == 6)
      {
        drawFrame(graphics);
        graphics.setColor(204, 238, 156);
        graphics.drawString("楚 留 香 之", 64, 44, 17);
        graphics.drawString("      ----血 海 飘 香", 64, 64, 17);
        // The title stays up for 6400 ms after the sound answer; then the splash images are
        // dropped and collected before the title screen.
        if (System.currentTimeMillis() - this.stateStartTime > 6400L)
          {
          this.stage = 0;
          this.screenState = 1;


          clearKeys();

          for (int imageIndex = 0; imageIndex < images.length; imageIndex++) {
            images[imageIndex] = null;
          }
          System.gc();
        }
      }
      break;
    case 1:
      drawFrame(graphics);
      graphics.setColor(204, 238, 156);
      graphics.drawString("楚 留 香 之", 64, 44, 17);
      graphics.drawString("      ----血 海 飘 香", 64, 64, 17);

      // Blinks the prompt: it shows for 8 of every 14 ticks and is drawn twice, one pixel apart,
      // for a shadow.
      if (this.tickCount % 14 <= 7) {
        graphics.setColor(51, 51, 34);
        graphics.drawString(messages[3], 63, 100, 33);
        graphics.setColor(255, 255, 238);
        graphics.drawString(messages[3], 64, 101, 33);
      }

      // Only the 5 key (mask 16) leaves the title; hasSave is cleared so the next load always
      // builds a fresh world.
      if (pollKey() == 16) {
        this.stage = 0;
        this.hasSave = false;
        this.menuFirst = 1;
        this.menuLast = 6;
        this.cursor = 1;

        this.screenState = 2;
        this.subState = 0;

        clearKeys();
      }
      break;
    case 2:
      if (this.stage == 0) {
        // Opens the dialog by 8 pixels of half-width per frame; runDialog returns true once it
        // reaches full size.
        if (runDialog(graphics, 8, 64, 128, 0))
        {
          this.subState = 1;
          this.stage = 1;


          clearKeys();
        }
      }
      else if (this.stage == 1) {
        int labelIndex = 0;

        runDialog(graphics, 8, 64, 128, 0);

        // Rows sit 17 pixels apart from y = 10, so row 1 is at y = 27 and row 6 at y = 112. Row 3
        // shows menuItems[7] instead of its own label when saveData[1] is 0.
        for (int item = this.menuFirst; item <= this.menuLast; item++) {
          if (this.cursor == item)
            graphics.setColor(204, 238, 156);
          else {
            graphics.setColor(102, 153, 136);
          }
          if (item == 3)
            labelIndex = GameMIDlet.saveData[1] == 0 ? 7 : item;
          else {
            labelIndex = item;
          }
          graphics.drawString(menuItems[labelIndex], 64, 10 + item * 17, 17);
        }

        int key = pollKey();
        // Select with 5 or the left soft key. Help and about load their text and switch screen at
        // once; row 3 flips saveData[1] and stays in the menu. New game and continue go to their
        // checks, and any other row closes the dialog.
        if ((key == 16) || (key == 262144))
        {
          this.selected = this.cursor;

          if (this.selected == 4)
          {
            this.text = GameMIDlet.loadString("/res/string.bin", 0);

            this.stage = 0;
            this.screenState = 9;

            clearKeys();
          }
          else if (this.selected == 5)
          {
            this.text = GameMIDlet.loadString("/res/string.bin", 1);
            this.screenState = 10;
            this.stage = 0;

            clearKeys();
          }
          else if (this.selected == 3)
            GameMIDlet.saveData[1] ^= 1;
          else if (this.selected == 1) {
            this.stage = 3;
          } else if (this.selected == 2) {
            this.stateStartTime = System.currentTimeMillis();
            this.stage = 4;
          } else {
            this.stage = 2;
          }
        }
        else if (key == 4) {
          // Up and down wrap around within menuFirst..menuLast.
          this.cursor -= 1;
          if (this.cursor < this.menuFirst)
            this.cursor = this.menuLast;
        }
        else if (key == 8)
        {
          this.cursor += 1;
          if (this.cursor > this.menuLast)
            this.cursor = this.menuFirst;
        }
      }
      else
      {
        if (this.stage == 2)
        {
          fillBackground(graphics, 0);

          // Once the dialog has shrunk closed, the cursor, still on the chosen row, decides the
          // next screen. New game and continue reach this point through stages 3 and 4 with the
          // cursor on row 1 or 2.
          if (runDialog(graphics, -8, 64, 128, 0)) {
            switch (this.cursor) {
            case 0:
              this.screenState = 4;

              GameWorld.redrawNeeded = true;

              clearKeys();
              this.subState = 0;

              break;
            case 1:
              this.levelId = 0;
              this.stage = 0;

              this.screenState = 3;

              clearKeys();
              this.subState = 0;

              break;
            case 2:
              this.levelId = GameMIDlet.saveData[0];
              this.stage = 0;

              this.screenState = 3;

              clearKeys();
              this.subState = 0;

              break;
            case 6:
              // Returns before painting is cleared, so the run loop queues no more frames.
              this.midlet.notifyDestroyed();
              return;
            default:
              break;
            }
          }
        }
        else if (this.stage == 3)
        {
          runDialog(graphics, 8, 64, 128, 0);

          // Reloads the records so saveData[0] holds the stored level before asking.
          GameMIDlet.accessRecords(0);

          // A nonzero stored level means there is progress to lose. The left soft key confirms,
          // calling accessRecords(2) then (1) before closing, and the right one goes back to the
          // menu. With no progress the dialog closes at once and row 1 starts level 0.
          if (GameMIDlet.saveData[0] != 0)
          {
            graphics.setColor(204, 238, 156);
            graphics.drawString(messages[8], 64, 44, 33);
            graphics.drawString(messages[9], 64, 64, 33);

            graphics.drawString(messages[7], 5, 113, 36);
            graphics.drawString(messages[6], 123, 113, 40);

            int key = pollKey();
            if (key == 262144)
            {
              this.stage = 2;

              GameMIDlet.accessRecords(2);
              GameMIDlet.accessRecords(1);
            } else if (key == 524288) {
              this.stage = 1;
            }
          } else {
            this.stage = 2;
          }
        }
        else if (this.stage == 4)
        {
          runDialog(graphics, 8, 64, 128, 0);

          GameMIDlet.accessRecords(0);

          // With no stored level the notice shows for 2000 ms. The break leaves the whole screen
          // switch, so later frames come back here until the time is up.
          if (GameMIDlet.saveData[0] == 0) {
            graphics.setColor(204, 238, 156);
            graphics.drawString(messages[10], 64, 64, 33);

            if (System.currentTimeMillis() - this.stateStartTime <= 2000L)
              break;
            this.stage = 1;

          }
          else
          {
            this.stage = 2;
          }
        }
      }
      break;
    case 3:
      // Runs one loading step per frame. stage 0 forces a restart even when pendingUpdate is still
      // true from an earlier load.
      if ((this.stage == 0) || (!this.pendingUpdate)) {
        changeStage(this.levelId);
      }

      fillBackground(graphics, 0);

      graphics.setColor(217, 193, 76);
      graphics.drawRect(12, 118, 106, 6);
      graphics.setColor(0);
      graphics.fillRect(13, 119, 105, 5);

      graphics.setColor(65280);
      // The progress bar grows by 104/6 pixels per step, so stage 3 ends at x = 64 and stage 6 at
      // x = 116.
      graphics.drawLine(14, 120, this.stage * 104 / 6 + 12, 120);
      graphics.setColor(47872);
      graphics.drawLine(14, 121, this.stage * 104 / 6 + 12, 121);
      graphics.setColor(30464);
      graphics.drawLine(14, 122, this.stage * 104 / 6 + 12, 122);

      if (this.pendingUpdate)
      {
        if (this.tickCount % 14 <= 7) {
          graphics.setColor(51, 51, 34);
          graphics.drawString(messages[3], 63, 100, 33);
          graphics.setColor(255, 255, 238);
          graphics.drawString(messages[3], 64, 101, 33);
        }

      }

      // Once loading is done, the 5 key starts play: the tile map is reset, Options.flags is set
      // to 1, and the three GameWorld flags are set only for level 0.
      if ((this.pendingUpdate) && (pollKey() == 16))
      {
        this.stage = 0;

        GameWorld.getInstance().tileMap.reset();

        Options.flags = 1;

        if (this.levelId == 0) {
          GameWorld.hasEvent = true;

          GameWorld.alertShown = true;
          GameWorld.inputLocked = true;

        }
        else if (this.levelId == 3) {
          GameWorld.hasEvent = false;
          GameWorld.alertShown = false;
          GameWorld.inputLocked = false;
        }
        else {
          GameWorld.hasEvent = false;
          GameWorld.alertShown = false;
          GameWorld.inputLocked = false;
        }

        this.screenState = 17;
        int index = 0;
        // Picks the opening story text for the level. Levels 0, 8 and 5 have their own, level 10
        // skips the story and enters play directly, and any other level uses entry 0.
        switch (this.levelId) {
        case 0:
          index = 0; break;
        case 8:
          index = 1; break;
        case 5:
          index = 2; break;
        case 10:
          this.screenState = 4;
          // Clears painting here because the early return skips the end of paint.
          this.painting = false;
          return;
        default:
          break;
        }

        this.text = loadText(index, "/res/gut.bin");
        this.stage = 0;
        this.pageOffset = 0;
      }

      break;
    case 4:
      GameWorld.getInstance().update();
      GameWorld.getInstance().paint(graphics);
      break;
    default:
      break;
    case 6:
      // Failure prompt: the dialog opens first. The right soft key then goes to the menu; the left
      // one closes the dialog, resets the level, tile map and camera, and resumes play.
      if (this.stage == 0) {
        if (runDialog(graphics, 8, 64, 128, 0))
        {
          this.subState = 1;
          this.stage = 1;


          clearKeys();
        }
      }
      else if (this.stage == 1) {
        int index = 0;
        runDialog(graphics, 8, 64, 128, 0);

        graphics.setColor(204, 238, 156);
        graphics.drawString(messages[5], 64, 64, 33);

        graphics.drawString(messages[7], 5, 113, 36);
        graphics.drawString(messages[6], 123, 113, 40);

        int key = pollKey();
        if (key == 524288)
          this.screenState = 2;
        else if (key == 262144) {
          this.stage += 1;
        }
      }
      else if (this.stage == 2) {
        fillBackground(graphics, 0);
        if (runDialog(graphics, -8, 64, 128, 0)) {
          GameWorld.getInstance().resetLevel();

          GameWorld.getInstance().tileMap.reset();
          updateCamera();

          this.screenState = 4;
          GameWorld.redrawNeeded = true;
        }
      }
      break;
    case 9:
    case 10:
      runDialog(graphics, 8, 64, 128, 0);

      graphics.setColor(204, 238, 156);

      // Shows 7 lines starting at line stage; the left soft key moves on by 7 lines.
      drawPagedText(graphics, this.text, 5, 10, this.stage, 7, 14, 20);

      if ((this.stage > 7) || ((this.screenState == 10) && (this.stage > 6)))
      {
        drawText(graphics, "首页", 5, 123, 36);
      } else {
        drawText(graphics, "下一页", 5, 123, 36);
      }

      drawText(graphics, "返回", 123, 123, 40);

      int key = pollKey();
      if (key == 262144)
      {
        this.stage += 7;

        clearKeys();

        if ((this.screenState == 9) && (this.stage > 20))
        {
          this.stage = 0;

        }
        else if ((this.screenState == 10) && (this.stage > 11))
        {
          this.stage = 0;
        }
      }
      else if (key == 524288) {
        // Returns to the menu list with the dialog still open and releases the text.
        this.stage = 1;
        this.screenState = 2;

        this.text = null;

        clearKeys();
      }

      break;
    case 17:
      // Number of story lines for runTextPage, per level: 5, 3, 4 or 3, or 0 for any other level.
      int index = 0;
      switch (this.levelId) {
      case 0:
        index = 5; break;
      case 8:
        index = 3; break;
      case 5:
        index = 4; break;
      case 10:
        index = 3;
      }

      if (runTextPage(graphics, index)) {
        // When the story for level 10 ends, the stored level is set to 0, accessRecords(1) is
        // called, and the menu reopens with hasSave set; other levels go on to play.
        if (this.levelId == 10)
        {
          this.levelId = 0;
          GameMIDlet.saveData[0] = (byte)this.levelId;
          GameMIDlet.accessRecords(1);
          this.stage = 0;
          this.hasSave = true;
          this.menuFirst = 1;
          this.menuLast = 6;
          this.cursor = 1;

          this.screenState = 2;
          this.subState = 0;

          clearKeys();
        }
        else {
          this.screenState = 4;
          GameWorld.redrawNeeded = true;
        }
      }
    }

    this.painting = false;
  }

  public final void drawWrappedText(Graphics graphics, String text, Font font, int x, int y, int width, int lines)
  {
    if (text == null) {
      return;
    }
    // lines scales the row spacing: 1 gives 2 pixels, and 2 gives one font height plus 2.
    int lineGap = (lines - 1) * font.getHeight() + 2;

    int lineStart = 0;
    int lineEnd = 0;
    int textLength = text.length();
    graphics.setFont(font);
    // Greedy wrap: each pass grows the line one character at a time until it reaches width or the
    // end of the text, draws it, and starts the next line where it stopped. A single character
    // wider than width is still drawn alone, so the loop always advances.
    while (lineEnd < textLength) {
      int lineRight = x;
      for (lineEnd = lineStart + 1; (
        (lineRight < x + width) && (lineEnd < textLength));
        lineEnd++)
      {
        lineRight = x + font.substringWidth(text, lineStart, lineEnd - lineStart);
      }
      // The loop can stop past the characters that fit: give back those that overran the width,
      // keeping one.
      while ((lineEnd - lineStart > 1) && (font.substringWidth(text, lineStart, lineEnd - lineStart) > width)) {
        lineEnd--;
      }

      graphics.drawSubstring(text, lineStart, lineEnd - lineStart, x, y, 20);

      lineStart = lineEnd;
      y += lineGap;
    }
  }

  public final void drawPagedText(Graphics graphics, String text, int x, int y, int skip, int remaining, int lineHeight, int anchor)
  {
    int lineStart = 0;
    int i = 0;
    do {
      i = text.indexOf(13, lineStart);

      if (--skip < 0) {
        remaining--;

        if (i == -1) {
          graphics.drawString(text.substring(lineStart), x, y, anchor);
        } else {
          graphics.drawString(text.substring(lineStart, i), x, y, anchor);
        }

        y += lineHeight;
      }

      lineStart = i + 2;
    }while ((i >= 0) && (remaining > 0));
  }

  public final void drawText(Graphics graphics, String text, int x, int y, int anchor)
  {
    graphics.drawString(text, x, y, anchor);
  }

  public final void updateCamera()
  {
    int i = 0;
    int i1 = 0;

    Actor player = GameWorld.getInstance().getPlayer();
    int playerX = player.posX;
    int playerY = player.posY;

    int i4 = 0;
    int i5 = 0;

    if (!this.targetLocked)
    {
      // Leads the player: the target sits 96 pixels left of the player when facing left and 36
      // pixels when facing right, leaving more view ahead. Vertically the offset is 67, 50 or 80
      // pixels, depending on Options flag 8 and player actions 12 and 13. Level 7 uses a fixed 36
      // by 70.
      if (this.levelId != 7) {
        if (player.facingLeft)
          this.targetX = (playerX - 98304);
        else {
          this.targetX = (playerX - 36864);
        }
        if ((player.action == 12) || (player.action == 13) || ((Options.flags & 0x8) != 0))
        {
          if ((Options.flags & 0x8) != 0)
            this.targetY = (playerY - 68608);
          else
            this.targetY = (playerY - 51200);
        }
        else
          this.targetY = (playerY - 81920);
      }
      else
      {
        this.targetX = (playerX - 36864);
        this.targetY = (playerY - 71680);
      }
    }

    this.scrollDeltaX = 0;
    this.scrollDeltaY = 0;

    // Steps are 4 pixels across and 6 down per call when GameWorld.state is 1, otherwise 8 and 12.
    if (GameWorld.state == 1) {
      scrollStep = 4096;
      scrollLimit = 6144;
    } else {
      scrollStep = 8192;
      scrollLimit = 12288;
    }

    // Each axis moves one step toward the target, or snaps onto it when within one step. For
    // example, with state 1, camera 0 and target 20480, the camera moves 4096 this call. Vertical
    // deltas are capped at 20 pixels.
    if (this.cameraX < this.targetX) {
      if (this.targetX - this.cameraX > scrollStep) {
        this.scrollDeltaX += scrollStep;
      }
      else {
        this.cameraX = this.targetX;
      }
    }
    else if (this.cameraX > this.targetX) {
      if (this.cameraX - this.targetX > scrollStep) {
        this.scrollDeltaX -= scrollStep;
      }
      else {
        this.cameraX = this.targetX;
      }
    }
    if (this.cameraY < this.targetY) {
      if (this.targetY - this.cameraY > scrollLimit) {
        this.scrollDeltaY = Math.min(this.scrollDeltaY + scrollLimit, 20480);
      }
      else {
        this.cameraY = this.targetY;
      }
    }
    else if (this.cameraY > this.targetY) {
      if (this.cameraY - this.targetY > scrollLimit) {
        this.scrollDeltaY = Math.max(this.scrollDeltaY - scrollLimit, -20480);
      }
      else {
        this.cameraY = this.targetY;
      }
    }

    this.cameraX += this.scrollDeltaX;
    this.cameraY += this.scrollDeltaY;

    // Clamps before applying, so the tile map never scrolls outside the map.
    clampCamera();
    applyCamera();
  }

  private void applyCamera()
  {
    TileMap tileMap = GameWorld.getInstance().tileMap;
    // The camera is rewritten to its whole-pixel position, dropping the fractional bits, and that
    // position is then passed to GameWorld and the tile map.
    int tileX = this.cameraX >> 10;
    int tileY = this.cameraY >> 10;
    moveCameraTo(tileX, tileY);
    GameWorld.getInstance().updateTileAt(tileX, tileY);
    tileMap.scrollTo(tileX, tileY);
  }

  public final void centerCamera(int x, int y)
  {
    // Puts the given point 64 pixels from the left and 96 from the top of the view, then clamps.
    int offsetX = x - 64;
    int offsetY = y - 96;
    this.cameraX = (offsetX << 10);
    this.cameraY = (offsetY << 10);
    clampCamera();
  }

  public final void moveCameraTo(int x, int y) {
    this.cameraX = (x << 10);
    this.cameraY = (y << 10);
  }

  public final void startMusic()
  {
    // Calls accessRecords(0) before initSound; the splash calls this before the sound question is
    // asked.
    GameMIDlet.accessRecords(0);
    GameMIDlet.initSound();
  }

  public final void changeStage(int newLevel)
  {
    // Performs one loading step per call, chosen by stage, then advances stage. Spreading the work
    // over frames lets the progress bar redraw between steps.
    this.pendingUpdate = false;

    // Compared before any step runs. With hasSave set and the level unchanged, the existing world
    // is kept: unload, load and sound reload are skipped.
    boolean levelChanged = GameWorld.levelIndex != newLevel;

    switch (this.stage) {
    case 0:
      SoundPlayer.release();

      if ((this.hasSave) && (levelChanged))
        GameWorld.unload();
      break;
    case 1:
      if ((!this.hasSave) || (levelChanged)) {
        GameWorld.load(this, newLevel);
      }
      break;
    case 2:
      if ((this.hasSave) && (levelChanged))
        SoundPlayer.reload();
      break;
    case 3:
      GameWorld.getInstance().resetLevel();
      break;
    case 4:
      updateCamera();
      break;
    case 5:
      // The last step marks the world as loaded and sets pendingUpdate, after which the loading
      // screen stops calling here.
      this.hasSave = true;
      this.pendingUpdate = true;

      clearKeys();
    }

    this.stage += 1;
  }

  public final void drawFrame(Graphics graphics)
  {
    // A full-screen dark panel with three nested borders, the same look runDialog draws at full
    // size.
    graphics.setClip(0, 0, 128, 128);
    graphics.setColor(17, 34, 17);
    graphics.fillRect(0, 0, 128, 128);
    graphics.setColor(210, 239, 179);
    graphics.drawRect(0, 0, 127, 127);
    graphics.setColor(17, 0, 0);
    graphics.drawRect(1, 1, 125, 125);
    graphics.setColor(17, 17, 0);
    graphics.drawRect(2, 2, 124, 124);
  }

  public final void fillBackground(Graphics graphics, int color) {
    graphics.setClip(0, 0, 128, 128);
    graphics.setColor(color);
    graphics.fillRect(0, 0, 128, 128);
  }

  public final void run()
  {
    try {
      long lastTime = System.currentTimeMillis();
      while (this.gameThread != null) {
        if ((this.running) && (!this.painting)) {
          long l;
          // Aims at one frame per 150 ms, sleeping four fifths of the time left; 50 ms spent gives
          // an 80 ms sleep. The loop ends when stopThread clears gameThread, and any exception,
          // such as an interrupt during sleep, also ends it silently.
          if ((l = System.currentTimeMillis() - lastTime) < 150L) {
            Thread.sleep((150L - l) * 4L / 5L);
          }
          this.tickCount += 1;
          repaint();
          lastTime = System.currentTimeMillis();
        }
      }
    } catch (Exception localException) {
    }
  }

  // Maps a device key code to the game's key bit mask
  private int keyCodeToMask(int keyCode) {
    int mask = 0;
    switch (keyCode)
    {
    // Each direction accepts a keypad digit by its character code, the matching MIDP game-action
    // value and a negative device code. -6 and -7 are the soft keys, used throughout as left
    // (262144) and right (524288). Unlisted codes give 0.
    case 52:
    case 2:
    case -3:
      mask = 1;
      break;
    case 50:
    case 1:
    case -1:
      mask = 4;
      break;
    case 53:
    case -5:
      mask = 16;
      break;
    case 56:
    case 6:
    case -2:
      mask = 8;
      break;
    case 54:
    case 5:
    case -4:
      mask = 2;
      break;
    case 35:
      mask = 4096;
      break;
    case 42:
      mask = 2048;
      break;
    case 48:
      mask = 8192;
      break;
    case 49:
      mask = 32;
      break;
    case 51:
      mask = 128;
      break;
    case 55:
      mask = 256;
      break;
    case 57:
      mask = 1024;
      break;
    case -6:
      mask = 262144;
      break;
    case -7:
      mask = 524288;
      break;
    default:
      break;
    }

    return mask;
  }

  public final void keyPressed(int keyCode)
  {
    // Every press both sets the held state and queues the mask, so screens can read either.
    this.keyState = keyCodeToMask(keyCode);
    pushKey(this.keyState);
  }

  public final void keyReleased(int keyCode) {
    this.keyState = 0;
  }

  protected final void clearKeys() {
    keyReadIndex = 0;
    keyWriteIndex = 0;
  }

  protected final void pushKey(int code)
  {
    keyBuffer[keyWriteIndex] = code;
    keyWriteIndex += 1;

    if (keyWriteIndex >= 3) {
      keyWriteIndex = 0;
    }
    // When the write index catches the read index the buffer is full, and the oldest unread press
    // is dropped; three presses with none read leave only the last two.
    if (keyWriteIndex == keyReadIndex) {
      keyReadIndex += 1;
      if (keyReadIndex >= 3) {
        keyReadIndex = 0;
      }
    }
  }

  public final int pollKey() {
    // Returns 0 when nothing is queued; unmapped keys are also queued as 0.
    if (keyWriteIndex == keyReadIndex) {
      return 0;
    }
    int code = keyBuffer[keyReadIndex];
    keyReadIndex += 1;
    if (keyReadIndex == 3) {
      keyReadIndex = 0;
    }
    return code;
  }

  public final int getHeldKey() {
    int key;
    // Left, right and the soft keys stay reported while held; any other mask is cleared once read,
    // so it acts once per press.
    if (((key = this.keyState) != 1) && (key != 2) && (key != 262144) && (key != 524288))
    {
      this.keyState = 0;
      return key;
    }
    return this.keyState;
  }

  public final void clearHeldKey() {
    this.keyState = 0; }

  public final void hideNotify() {
    // Losing the screen during play pauses into the menu with row 0 (resume) shown. The dialog is
    // reset to closed so it animates open, and redrawNeeded is set so the world repaints on
    // return.
    if (this.screenState == 4) {
      this.menuFirst = 0;


      this.stage = 0;
      this.hasSave = true;
      this.cursor = 0;

      this.screenState = 2;
      this.subState = 0;
      this.dialogOffset = 0;

      clearKeys();
      clearKeys();

      GameWorld.redrawNeeded = true;
    }
  }

  public final void stopThread() {
    this.running = false;
    this.gameThread = null;
  }

  public final void clampCamera()
  {
    if (this.cameraX < 0) {
      this.cameraX = 0;
    }
    if (this.cameraY < 0) {
      this.cameraY = 0;
    }
    int mapWidth = GameWorld.getInstance().tileMap.getWidth();
    int mapHeight = GameWorld.getInstance().tileMap.getHeight();

    // Shift binds looser than subtraction, so the bound is (mapWidth - 128) << 10, keeping a
    // 128-pixel-wide, 104-pixel-high view inside the map; a width of 512 caps cameraX at 393216.
    if (this.cameraX > mapWidth - 128 << 10)
      this.cameraX = (mapWidth - 128 << 10);
    if (this.cameraY > mapHeight - 104 << 10)
      this.cameraY = (mapHeight - 104 << 10);
  }

  public static final String[] loadLines(int index, String path)
  {
    byte[] bytes;
    if ((bytes = GameMIDlet.loadResource(path, index)) != null) {
      // The resource is read as 16-bit units through readInt, and the first unit is skipped, so n
      // bytes give n/2 - 1 characters.
      char[] chars = new char[bytes.length / 2 - 1];

      for (int i = 1; i < bytes.length / 2; i++) {
        chars[(i - 1)] = (char)GameMIDlet.readInt(bytes, i * 2, 2);
      }

      int lineCount = 0;
      for (int i = 0; i < chars.length; i++) {
        // A line ends at each CR and at the last character, so text that does not end in CR still
        // yields its final line.
        if ((chars[i] == '\r') || (i == chars.length - 1)) {
          lineCount++;
        }
      }
      String[] lines = new String[lineCount];
      int lineStart = 0;
      int lineLength = 0;
      int lineIndex = 0;
      for (int i = 0; i < chars.length; i++) {
        if ((chars[i] == '\r') || (i == chars.length - 1))
        {
          if (i == chars.length - 1) {
            lineLength++;
          }
          lines[(lineIndex++)] = new String(chars, lineStart, lineLength);

          // The next line starts two past the CR, skipping its LF, and other LFs are left out of
          // the length; for example, A B CR LF C gives "AB" and "C".
          lineStart = i + 2;
          lineLength = 0;
        } else if (chars[i] != '\n') {
          lineLength++;
        }
      }

      System.gc();

      return lines;
    }

    // Null when the resource cannot be loaded.
    return null;
  }

  // Draws the dialog box and grows or shrinks it by step; returns true once it stops changing
  public final boolean runDialog(Graphics graphics, int step, int centerX, int maxSize, int dimension) {
    int top;
    int height;
    // dimension 1 keeps a fixed one-row strip at y = 34 and animates only the width. Otherwise the
    // height grows with the offset too, to 2 * offset plus 2 * (offset / step), clamped to the
    // 128-pixel screen while opening.
    if (dimension == 1) {
      top = 34;
      height = fontHeight + 5;
    } else {
      int unusedPart = 0;

      int baseTop = 64 - this.dialogOffset;

      int baseHeight = 0 + 2 * this.dialogOffset;
      if (step > 0) {
        top = baseTop - this.dialogOffset / step;
        height = baseHeight + this.dialogOffset / step * 2;

        if (top < 0) top = 0;
        if (height > 128) height = 128;
      } else {
        top = baseTop + this.dialogOffset / step;
        height = baseHeight - this.dialogOffset / step * 2;
      }
    }

    graphics.setClip(0, 0, 128, 128);
    graphics.setColor(17, 34, 17);
    graphics.fillRect(centerX - this.dialogOffset, top, this.dialogOffset + this.dialogOffset, height);
    graphics.setColor(210, 239, 179);
    graphics.drawRect(centerX - this.dialogOffset, top, this.dialogOffset + this.dialogOffset - 1, height - 1);
    graphics.setColor(17, 0, 0);
    graphics.drawRect(centerX - this.dialogOffset + 1, top + 1, this.dialogOffset + this.dialogOffset - 3, height - 3);
    graphics.setColor(17, 17, 0);
    graphics.drawRect(centerX - this.dialogOffset + 2, top + 2, this.dialogOffset + this.dialogOffset - 4, height - 4);

    // The offset moves by step after drawing and is kept only while it stays within 0..centerX;
    // stepping out undoes the move and returns true. With step 8 and centerX 64 the box opens over
    // nine calls, offsets 0 to 64, and later calls keep returning true at full size.
    this.dialogOffset += step;

    if ((this.dialogOffset <= centerX) && (this.dialogOffset >= 0)) {
      return false;
    }
    this.dialogOffset -= step;
    return true;
  }

  public final void drawTitleBar(Graphics graphics)
  {
    graphics.setClip(0, 0, 128, 128);
    graphics.setColor(17, 34, 17);
    // A 55 by 20 tab for the heading above a full-width panel from y = 20 to 54, each with three
    // borders.
    graphics.fillRect(0, 0, 55, 20);
    graphics.fillRect(0, 20, 128, 34);
    graphics.setColor(210, 239, 179);
    graphics.drawRect(0, 0, 55, 20);
    graphics.drawRect(0, 20, 127, 34);
    graphics.setColor(17, 0, 0);
    graphics.drawRect(2, 2, 52, 17);
    graphics.drawRect(2, 22, 124, 31);
    graphics.setColor(17, 17, 0);
    graphics.drawRect(3, 3, 51, 16);
    graphics.drawRect(3, 23, 123, 30);

    if (this.frameCount >= 36)
      this.frameCount = 0;
  }

  public final boolean runDialogLines(Graphics graphics, String[] lines)
  {
    // Shows lines two at a time, heading then body. The 5 key advances by two; if the new heading
    // differs from the last one, the box closes (phase 3) and false is returned with textIndex
    // kept, so the next call reopens it on the new heading. After the last pair the box closes and
    // true is returned, with textIndex back at 0.
    switch (this.subState) {
    case 0:
      if (runDialog(graphics, 8, 64, 128, 1))
      {
        this.subState = 1;


        clearKeys();
        clearHeldKey();
      }
      break;
    case 1:
      if (this.textIndex < lines.length)
      {
        drawTitleBar(graphics);

        graphics.setClip(0, 0, 128, 128);

        graphics.setColor(204, 238, 156);
        graphics.setFont(font);

        // The heading wraps within 110 pixels at the top; the body wraps within 100 pixels below,
        // with one font height plus 2 between rows.
        drawWrappedText(graphics, lines[this.textIndex], font, 5, 4, 110, 1);
        String previous = lines[this.textIndex];
        drawWrappedText(graphics, lines[(this.textIndex + 1)], font, 4, 24, 100, 2);

        int key = pollKey();
        if (key == 16)
        {
          clearKeys();

          this.textIndex += 2;

          if ((this.textIndex < lines.length) && (lines[this.textIndex].compareTo(previous) != 0))
            this.subState = 3;
        }
        if (this.frameCount++ % 4 < 2) {
          graphics.setColor(255, 0, 0);
        }
        if (this.frameCount >= 36)
          this.frameCount = 0;
      }
      else {
        this.subState = 2; }
      break;
    case 2:
      if (runDialog(graphics, -8, 64, 128, 1))
      {
        this.subState = 0;
        this.textIndex = 0;
        return true;
      }

      break;
    case 3:
      if (runDialog(graphics, -8, 64, 128, 1))
      {
        this.subState = 0;
        return false;
      }
    }

    return false;
  }

  public final String loadText(int index, String path) {
    String result = null;
    byte[] bytes;
    if ((bytes = GameMIDlet.loadResource(path, index)) != null) {
      // Decodes like loadLines, skipping the first 16-bit unit, but keeps one string with its CR
      // LF pairs for drawPagedText; returns null when the resource is missing.
      char[] chars = new char[bytes.length / 2 - 1];
      for (int i = 1; i < bytes.length / 2; i++) {
        chars[(i - 1)] = (char)GameMIDlet.readInt(bytes, i * 2, 2);
      }
      result = new String(chars);
      System.gc();

      return result;
    }

    return result;
  }

  public final boolean runTextPage(Graphics graphics, int index)
  {
    drawFrame(graphics);
    graphics.setColor(204, 238, 156);
    drawPagedText(graphics, this.text, 10, 24, this.pageOffset, 6, 14, 20);

    // index is the total line count. Pages hold 6 lines, and a page label shows only when there
    // are more than 6, reading first page on the last page; for example, 8 lines show pages at
    // offsets 0 and 6.
    if ((this.pageOffset >= index - 6) && (index > 6)) {
      drawText(graphics, "首页", 5, 123, 36);
    } else if (index > 6) {
      drawText(graphics, "下一页", 5, 123, 36);
    }
    drawText(graphics, "略过", 123, 123, 40);

    int key = pollKey();
    if (key == 262144)
    {
      this.pageOffset += 6;

      clearKeys();
      clearHeldKey();

      if (this.pageOffset >= index)
      {
        this.pageOffset = 0;
      }
    } else if (key == 524288) {
      // The right soft key skips: the text is released, the world is flagged for redraw,
      // stateStartTime is restarted, and true tells the caller the page is done.
      GameWorld.redrawNeeded = true;
      this.text = null;
      System.gc();

      this.stateStartTime = System.currentTimeMillis();

      return true;
    }
    return false;
  }
}
