/*
 * Runs one level: per-type pools of reusable Actor objects, a slot table for the actors in play,
 * and tables of trigger records, object records and per-cell lists, all read from one entry of
 * /res/s.bin. create must run first to read that entry, build the pools and size the tables.
 * reloadCell then places the player, clears the flags, spawns the initial and current-cell objects
 * and fires that cell's triggers. Each frame, update fires the current cell's triggers and moves
 * the actors while in PHASE_PLAYING. render draws the tiles, the depth-sorted actors and the HUD,
 * then steps the tip dialog or the per-level story script, which changes levels through
 * changeLevel. Most state is static and shared by every instance; updateCellStreaming moves
 * objects in and out as the view crosses cell borders, and dispose drops the tables.
 */
package app.game;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

/** Игровая сцена уровня: объекты, триггеры и сюжетные сценки. */
public final class GameScene {

    // --- Singleton ---
    private static GameScene instance;
    /**
     * Returns the scene built by the most recent create call, and null before create has ever run.
     */
    public static final GameScene getInstance() { return instance; }

    // ========================================
    //  КОНСТАНТЫ ФАЗ
    // ========================================

    /** Фаза диалога с подсказкой. */
    public static final int PHASE_TIP            = 0;
    /** Фаза сюжетного текстового диалога. */
    public static final int PHASE_STORY          = 1;
    /** Основная фаза геймплея. */
    public static final int PHASE_PLAYING        = 2;

    /**
     * Chooses which branch update and render take each frame. Trigger actions switch it to
     * PHASE_TIP or PHASE_STORY, and the scripts set it back to PHASE_PLAYING; create resets it on
     * every level load.
     */
    public static int phase       = PHASE_PLAYING;
    /**
     * Set from byte 18 of a type 4 trigger record in runAction. drawHud tests it for value 1 to
     * decide how the held-item icon is drawn during a tip.
     */
    public static int tipIndex    = 0;  // индекс подсказки для показа
    /**
     * Sub-step of the current story script. runAction type 6 sets it to 0, and each level case in
     * render and update moves it forward. It is static, so it survives changeLevel until the next
     * story trigger resets it.
     */
    public static int step        = 0;
    public static boolean bounceTipPending = false;
    public static boolean pickUpTipPending = false;

    public static boolean wallTipPending = false;

    public static boolean waterTipPending = false;

    /**
     * Holds the level index last passed to create.
     */
    public static int instanceId = -1;

    // --- Actor pools ---
    public static Actor[][] objects = new Actor[30][];
    /**
     * One flag per object record. releaseObject sets it when the released actor does not report
     * canMoveBlock, and spawnObject then refuses to respawn that record until reloadCell clears
     * it.
     */
    private static boolean[] discarded;
    /**
     * Sized to the object record count; reloadCell sets every pending entry to false and every
     * active entry to true.
     */
    public static boolean[] pending, active;
    /**
     * One flag per trigger record. runAction sets it; despawn clears it for type 0 and reloadCell
     * clears all of them. While set, most trigger types do not fire again.
     */
    private static boolean[] triggered;
    /**
     * Indices below typeCount belong to the object records with the same index. The 30 indices
     * above them hold actors spawned with no record, such as cutscene actors and platforms.
     * drawSlots is the same length and receives a copy of slots each frame for drawing.
     */
    public static Actor[] slots, drawSlots;
    /**
     * Holds up to five actors spawned by the story scripts. changeLevel releases every non-null
     * entry.
     */
    Actor[] actors = new Actor[5];

    /**
     * Number of object records read in create. It is also the first slot index spawnObject hands
     * to actors spawned without a record.
     */
    public static int typeCount;

    // ========================================
    //  СОРТИРОВКА ОТРИСОВКИ
    // ========================================

    // Приоритет отрисовки по индексу типа
    private static final int[] drawPriority = {
        41, 50, 5, 5, 5, 40, 5, 5, 5,
        39, 0, 0, 0, 0, 0, 0, 0, 0,
        30, 30, 42, 21, 30, 0, 44, 0,
        26, 0, 0, 0, 0, 0
    };

    // Spawn data tables
    private static byte[][] spawnData;
    /**
     * One record per object slot, with the object type in byte 0; each record is its stored length
     * byte plus 7 bytes long. Record 0 also gives the player's start position to reloadCell.
     */
    public static byte[][] objectData;

    /**
     * Animated layer that reloadCell spawns only on levels 3, 4, 6, 7, 11 and 21 and sets to null
     * elsewhere. The story code that advances it runs only for levels 11 and 21, so it is never
     * null there.
     */
    Actor overlay;

    /**
     * Size of one streaming cell, in whole coordinate units. A cell index is row *
     * (viewport.getWidth() / cellWidth) + column.
     */
    private int cellWidth, cellHeight;
    /**
     * For each cell, a list of trigger record indices that checkTrigger tests every playing frame
     * while that cell is current; a null entry means none.
     */
    private static byte[][] cellTriggers;
    /**
     * For each cell, a list of object slots that should be spawned while that cell is current.
     * reloadCell spawns the list, and updateCellStreaming compares the old and new lists.
     */
    private static byte[][] cellUnloads;
    /**
     * currentCell is the index of the cell the view is in. frameCounter counts PHASE_PLAYING
     * frames from the last resetWorld and drives the HUD icon test.
     */
    private int cellCount, currentCell, frameCounter;
    private int initialSpawnCount;
    /**
     * Object slots spawned on every reloadCell, before the current cell's own list.
     */
    private static byte[] initialSpawns;

    GameScreen world;
    TileGrid viewport;

    /**
     * Up to 30 (type, pool size) pairs read in create, used only to build the object pools.
     */
    private static int[][] spawnPairs = new int[30][2];
    /**
     * Frame countdown set to 5 before a story step swaps objects; most scripts count it down only
     * while animateBox reports true.
     */
    public int timer;
    /**
     * Slot indices collected during the cell merge in updateCellStreaming and spawned after the
     * walk ends.
     */
    private static byte[] spawnQueue = new byte[40];

    /**
     * Actors chosen for drawing this frame, sorted in place by sortVisible; visibleCount is how
     * many entries are valid.
     */
    public static Actor[] visibleObjects = new Actor[40];
    public int visibleCount;

    /**
     * Only create builds an instance.
     */
    private GameScene() { }

    /** Обновление логики одного кадра. */
    public final void update() {
        // Only PHASE_STORY and PHASE_PLAYING have update work. In PHASE_TIP no actor moves and no
        // trigger fires, so the world stands still while render shows the tip.
        switch (phase) {
        case PHASE_STORY:
            // During a story scene only the player's animation runs. No actor update or afterMove
            // happens, so nothing else moves unless a script moves it directly.
            getPlayer().advanceAnimation();
            // Level 11 is the only level whose story step has work here; render's level 11 case
            // starts at step 1.
            switch (world.level) {
            case 11: {
                overlay.advanceAnimation();
                if (step == 0) {
                    world.updateCamera();
                    // Positions carry 10 fractional bits, as the << 10 in reloadCell shows, so 500
                    // * 1024 is coordinate 500. The camera keeps scrolling until it gets there;
                    // then the scroll target is cleared, text entry 0 is loaded and step 1 lets
                    // render show the dialog.
                    if (world.cameraX >= 500 * 1024) {
                        world.clearScrollTarget();
                        GameScreen.textLines = GameScreen.loadStrings(0, "/res/text.bin");
                        step++;
                    }
                }
                break;
            }
            }
            break;
        case PHASE_PLAYING: {
            // Triggers are tested before the actors move, so they see the positions from the end
            // of the previous frame. An action that changes phase still lets this frame's movement
            // finish.
            if (cellTriggers[currentCell] != null)
                for (int x = 0; x < cellTriggers[currentCell].length; x++)
                    checkTrigger(cellTriggers[currentCell][x]);
            frameCounter++;
            int i;
            // Every actor's update runs before any afterMove, so each afterMove sees all actors
            // already moved this frame.
            for (i = 0; i < slots.length; i++)
                if (slots[i] != null)
                    slots[i].update();
            for (i = 0; i < slots.length; i++)
                if (slots[i] != null)
                    slots[i].afterMove();
            // The camera follows only after every actor has moved.
            world.updateCamera();
            break;
        }
        }
    }

    /** Отрисовка текущего кадра. */
    public final void render(Graphics g) {
        // Draw order is tiles, then actors, then HUD, then the tip or story dialog on top.
        viewport.draw(g);
        renderObjects(g);
        drawHud(g);
        switch (phase) {
        case PHASE_TIP:
            // A true result from runTextDialog ends the tip: play resumes and the text is dropped
            // before the gc call.
            if (world.runTextDialog(g, GameScreen.textLines)) {
                phase = PHASE_PLAYING;
                GameScreen.textLines = null;
                System.gc();
            }

            break;
        // Story scripts run here because dialogs and box animations need the Graphics. Each level
        // case is a small state machine on step, and b records whether this frame's dialog or
        // animation reported done. Most scripts end with changeLevel or by setting phase back to
        // PHASE_PLAYING.
        case PHASE_STORY: {
            boolean b = false;
            switch (world.level) {
                // Level 3 runs the trigger's dialog, animateBox with +11, a 5-frame wait, a swap
                // of objects[6][0] for a non-looping type 8 actor, animateBox with -11 until that
                // actor's animation ends, then text entry 8 and changeLevel(4).
                case 3: {
                    if (step == 0) {
                        // The player's orientation is forced on every dialog frame, not once.
                        getPlayer().setOrientation(0);
                        if (world.runTextDialog(g, GameScreen.textLines)) {
                            step++;
                            GameScreen.textLines = null;
                            // dialogState and slideWidth are reset before each box animation that
                            // follows a dialog, in every script here.
                            world.dialogState = 0;
                            world.slideWidth = 0;
                            timer = 5;
                            System.gc();
                        }
                    } else if (step == 1) {
                        b = world.animateBox(g, 11, 88, 176, 0);
                        // The countdown only moves on frames where animateBox reports true, so the
                        // swap comes 5 such frames after the animation finishes.
                        if (b) if (--timer <= 0) {
                            actors[0] = spawnObject(8, -1);
                            actors[0].setOrientation(1);
                            actors[0].looping = false;
                            // The new actor takes the position of objects[6][0] before that actor
                            // is released.
                            actors[0].posX = objects[6][0].posX;
                            actors[0].posY = objects[6][0].posY;
                            objects[6][0].release();
                            step = 2;
                        }
                    } else if (step == 2) {
                        b = world.animateBox(g, -11, 88, 176, 0);
                        if (b) {
                            actors[0].advanceAnimation();
                            // The non-looping type 8 actor marks the end of this step: once its
                            // animation ends, it is released and the next text is loaded.
                            if (actors[0].isAnimationEnded()) {
                                step = 3;
                                actors[0].release();
                                GameScreen.textLines = GameScreen.loadStrings(8, "/res/text.bin");
                            }
                        }
                    } else if (step == 3) {
                        b = world.runTextDialog(g, GameScreen.textLines);
                        if (b) {
                            // changeLevel drops the text, saves the new level and releases the
                            // cutscene actors.
                            changeLevel(4);
                        }
                    }
                    break;
                }
                case 4:
                    if (step == 0) {
                        // The level opens in this phase with no text loaded yet.
                        if (GameScreen.textLines == null)
                            GameScreen.textLines = GameScreen.loadStrings(9, "/res/text.bin");
                        b = world.runTextDialog(g, GameScreen.textLines);
                        if (b) {
                            GameScreen.textLines = null;
                            System.gc();
                            // The story hands over straight to tip entry 7 from /res/tip.bin; the
                            // tip branch above then returns to PHASE_PLAYING.
                            phase = PHASE_TIP;
                            GameScreen.textLines = GameScreen.loadStrings(7, "/res/tip.bin");
                        }
                    }
                    break;
                // Level 6 branches on the player's position after the box animation and countdown.
                // For example, posX 300 * 1024 is not below 250 * 1024, so the scene ends with
                // changeLevel(7). Left of 250, slot 34 is released and play resumes once
                // animateBox with -11 finishes.
                case 6:
                    if (step == 0) {
                        if (GameScreen.textLines == null)
                            GameScreen.textLines = GameScreen.loadStrings(15, "/res/text.bin");
                        b = world.runTextDialog(g, GameScreen.textLines);
                        if (b) {
                            step = 1;
                            GameScreen.textLines = null;
                            world.dialogState = 0;
                            world.slideWidth = 0;
                            timer = 5;
                            System.gc();
                        }
                    } else if (step == 1) {
                        b = world.animateBox(g, 11, 88, 176, 0);
                        if (b) {
                            if (--timer <= 0) {
                                if (getPlayer().posX < 250 * 1024) {
                                    releaseObject(34);
                                    getPlayer().setOrientation(0);
                                    step++;
                                } else {
                                    changeLevel(7);
                                }
                            }
                        }
                    } else if (step == 2) {
                        b = world.animateBox(g, -11, 88, 176, 0);
                        if (b)
                            phase = PHASE_PLAYING;
                    }
                    break;
                // Level 9 needs no step: it shows text entry 21 and resumes play.
                case 9:
                    if (GameScreen.textLines == null)
                        GameScreen.textLines = GameScreen.loadStrings(21, "/res/text.bin");
                    if (world.runTextDialog(g, GameScreen.textLines)) {
                        GameScreen.textLines = null;
                        System.gc();
                        phase = PHASE_PLAYING;
                    }
                    break;
                // Level 10 loads text 24 and shows it. It then puts a non-looping type 8 actor
                // where objects[7][0] stood and releases that actor. When the animation ends,
                // objects[6][0] moves to the same spot and play resumes.
                case 10: {
                    if (step == 0) {
                        GameScreen.textLines = GameScreen.loadStrings(24, "/res/text.bin");
                        step = 1;
                    } else if (step == 1) {
                        b = world.runTextDialog(g, GameScreen.textLines);
                        if (b) {
                            GameScreen.textLines = null;
                            System.gc();
                            step = 2;
                        }
                    } else if (step == 2) {
                        actors[0] = spawnObject(8, -1);
                        actors[0].posX = objects[7][0].posX;
                        actors[0].posY = objects[7][0].posY;
                        actors[0].looping = false;
                        actors[0].setOrientation(1);
                        objects[7][0].release();
                        step = 3;
                    } else if (step == 3) {
                        // Step 3 runs once per frame until the animation ends, so objects[6][0]
                        // lands on the new actor's final position.
                        actors[0].advanceAnimation();
                        if (actors[0].isAnimationEnded()) {
                            objects[6][0].posX = actors[0].posX;
                            objects[6][0].posY = actors[0].posY;
                            actors[0].release();
                            phase = PHASE_PLAYING;
                        }
                    }
                    break;
                }
                // Step 0 of level 11 runs in update, which loads text entry 0 and sets step to 1
                // once the camera reaches 500. Render then alternates dialogs, box animations and
                // object placement, scrolls the camera to 400 and later to 500, and ends with
                // changeLevel(0).
                case 11: {
                    if (step == 1) {
                        if (world.runTextDialog(g, GameScreen.textLines)) {
                            step++;
                            GameScreen.textLines = null;
                            System.gc();
                            world.dialogState = 0;
                            world.slideWidth = 0;
                        }
                    } else if (step == 2) {
                        b = world.animateBox(g, 11, 88, 176, 0);
                        if (b) {
                            step++;
                            timer = 5;
                        }
                    } else if (step == 3) {
                        // Unlike level 3, this countdown runs every frame whatever animateBox
                        // returns.
                        world.animateBox(g, 11, 88, 176, 0);
                        if (--timer <= 0) {
                            // Five cutscene actors of types 3 to 7 are placed at fixed positions,
                            // and the player and objects[9][0] are moved to the right.
                            actors[0] = spawnObject(3, -1);
                            actors[0].setOrientation(6);
                            actors[0].posX = 463 * 1024;
                            actors[0].posY = 246 * 1024;
                            actors[1] = spawnObject(4, -1);
                            actors[1].setOrientation(6);
                            actors[1].posX = 409 * 1024;
                            actors[1].posY = 237 * 1024;
                            actors[2] = spawnObject(5, -1);
                            actors[2].setOrientation(6);
                            actors[2].posX = 403 * 1024;
                            actors[2].posY = 226 * 1024;
                            actors[3] = spawnObject(6, -1);
                            actors[3].setOrientation(6);
                            actors[3].posX = 458 * 1024;
                            actors[3].posY = 233 * 1024;
                            actors[4] = spawnObject(7, -1);
                            actors[4].setOrientation(2);
                            actors[4].posX = 410 * 1024;
                            actors[4].posY = 251 * 1024;

                            objects[0][0].posX = 539 * 1024;
                            objects[0][0].posY = 267 * 1024;
                            objects[0][0].setOrientation(0x80000000);

                            objects[9][0].posX = 558 * 1024;
                            objects[9][0].posY = 267 * 1024;
                            objects[9][0].setOrientation(0x80000000);
                            world.fillScreen(g, 0, world.delay);
                            // The camera jumps to its new position rather than scrolling, and the
                            // tile grid is cleared in the same frame.
                            world.cameraX = 340 * 1024;
                            world.cameraY = 130 * 1024;
                            world.updateCamera();
                            viewport.clear();
                            step = 4;
                        }
                    } else if (step == 4) {
                        b = world.animateBox(g, -11, 88, 176, 0);
                        if (b) {
                            step = 5;
                            GameScreen.textLines = GameScreen.loadStrings(1, "/res/text.bin");
                            // Step 5 waits in updateCamera until cameraX reaches 400 * 1024 before
                            // the dialog appears.
                            world.setScrollTarget(400 * 1024, 130 * 1024);
                        }
                    } else if (step == 5) {
                        world.updateCamera();
                        if (world.cameraX >= 400 * 1024) {
                            b = world.runTextDialog(g, GameScreen.textLines);
                            if (b) {
                                step++;
                                GameScreen.textLines = null;
                                world.dialogState = 0;
                                world.slideWidth = 0;
                                System.gc();
                            }
                        }
                    } else if (step == 6) {
                        b = world.animateBox(g, 11, 88, 176, 0);
                        if (b) {
                            step = 7;
                            timer = 5;
                            // All five cutscene actors are released together before the countdown
                            // to the next arrangement.
                            for (int x = 0; x < 5; x++)
                                actors[x].release();
                        }
                    } else if (step == 7) {
                        b = world.animateBox(g, 11, 88, 176, 0);
                        if (--timer <= 0) {
                            // A single type 9 actor takes the place of the five, and the player
                            // and objects[9][0] move further right.
                            actors[0] = spawnObject(9, -1);
                            actors[0].setOrientation(1);
                            actors[0].posX = 538 * 1024;
                            actors[0].posY = 265 * 1024;
                            objects[0][0].posX = 610 * 1024;
                            objects[0][0].posY = 265 * 1024;
                            objects[9][0].posX = 639 * 1024;
                            objects[9][0].posY = 266 * 1024;
                            step = 8;
                        }
                    } else if (step == 8) {
                        b = world.animateBox(g, -11, 88, 176, 0);
                        if (b) {
                            step = 9;
                            GameScreen.textLines = GameScreen.loadStrings(2, "/res/text.bin");
                            // Same pattern as step 4: scroll to 500, then the last dialog, then
                            // level 0.
                            world.setScrollTarget(500 * 1024, 130 * 1024);
                        }
                    } else if (step == 9) {
                        world.updateCamera();
                        if (world.cameraX >= 500 * 1024) {
                            b = world.runTextDialog(g, GameScreen.textLines);
                            if (b) {
                                changeLevel(0);
                            }
                        }
                    }
                    break;
                }
                // Levels 12, 13 and 14 each load a text, wait until over 1000 ms have passed since
                // world.timestamp, then show the dialog. Level 12 then goes to level 1 and level
                // 13 to level 14.
                case 12: {
                    if (step == 0) {
                        GameScreen.textLines = GameScreen.loadStrings(3, "/res/text.bin");
                        step = 1;
                    } else if (step == 1) {
                        if (System.currentTimeMillis() - world.timestamp > 1000) {
                            step = 2;
                        }
                    } else if (step == 2) {
                        b = world.runTextDialog(g, GameScreen.textLines);
                        if (b) {
                            changeLevel(1);
                        }
                    }
                    break;
                }
                case 13: {
                    if (step == 0) {
                        GameScreen.textLines = GameScreen.loadStrings(4, "/res/text.bin");
                        step = 1;
                    } else if (step == 1) {
                        if (System.currentTimeMillis() - world.timestamp > 1000) {
                            step = 2;
                        }
                    } else if (step == 2) {
                        b = world.runTextDialog(g, GameScreen.textLines);
                        if (b) {
                            changeLevel(14);
                        }
                    }
                    break;
                }
                // After the timed dialog, level 14 runs a box animation and countdown. It places a
                // type 6 actor at (32, 209), turns objects[2][0], shows text entry 6 and ends with
                // changeLevel(2).
                case 14:
                    if (step == 0) {
                        GameScreen.textLines = GameScreen.loadStrings(5, "/res/text.bin");
                        step = 1;
                    } else if (step == 1) {
                        if (System.currentTimeMillis() - world.timestamp > 1000) {
                            step = 2;
                        }
                    } else if (step == 2) {
                        b = world.runTextDialog(g, GameScreen.textLines);
                        if (b) {
                            step++;
                            GameScreen.textLines = null;
                            world.dialogState = 0;
                            world.slideWidth = 0;
                            timer = 5;
                            System.gc();
                        }
                    } else if (step == 3) {
                        b = world.animateBox(g, 11, 88, 176, 0);
                        if (b) {
                            if (--timer <= 0) {
                                step = 4;
                                actors[0] = spawnObject(6, -1);
                                actors[0].setOrientation(0);
                                actors[0].posX = 32 * 1024;
                                actors[0].posY = 209 * 1024;
                                objects[2][0].setOrientation(6);
                                GameScreen.textLines = GameScreen.loadStrings(6, "/res/text.bin");
                                world.updateCamera();
                                viewport.clear();
                            }
                        }
                    } else if (step == 4) {
                        b = world.animateBox(g, -11, 88, 176, 0);
                        if (b) {
                            step = 5;
                        }
                    } else if (step == 5) {
                        b = world.runTextDialog(g, GameScreen.textLines);
                        if (b) {
                            actors[0].release();
                            changeLevel(2);
                        }
                    }
                    break;
                // Level 15 runs the same sequence twice, with steps 2 to 6 and then 7 to 11
                // sharing branches. For example, when the step 6 dialog ends, step becomes 7,
                // which is not 12, so the second round starts with gut entry 8. Step 12 releases
                // the actor and changes to level 5.
                case 15: {
                    if (step == 0) {
                        GameScreen.textLines = GameScreen.loadStrings(10, "/res/text.bin");
                        step = 1;
                    } else if (step == 1) {
                        b = world.runTextDialog(g, GameScreen.textLines);
                        if (b) {
                            GameScreen.textLines = null;
                            System.gc();
                            step = 2;
                            world.dialogState = 0;
                            world.slideWidth = 0;
                        }
                    } else if (step == 2 || step == 7) {
                        b = world.animateBox(g, 11, 88, 176, 0);
                        if (b) {
                            if (step == 2)
                                world.text = world.loadText(7, "/res/gut.bin");
                            else
                                world.text = world.loadText(8, "/res/gut.bin");
                            step++;
                            world.textPage = 0;
                        }
                    } else if (step == 3 || step == 8) {
                        // The paged dialog gets argument 3 in the first round and 4 in the second.
                        b = world.drawPagedDialog(g, (step == 3) ? 3 : 4);
                        if (b) {
                            step++;
                            world.text = null;
                            System.gc();
                        }
                    } else if (step == 4 || step == 9) {
                        // Steps 4 and 9 last a single frame: the text and positions are set up and
                        // the step moves on whatever animateBox returns.
                        world.animateBox(g, 11, 88, 176, 0);
                        if (step == 4) {
                            GameScreen.textLines = GameScreen.loadStrings(11, "/res/text.bin");
                            actors[0] = spawnObject(3, -1);
                            actors[0].setOrientation(0x80000000);
                        } else {
                            GameScreen.textLines = GameScreen.loadStrings(12, "/res/text.bin");
                        }
                        objects[9][0].release();
                        if (step == 4)
                            actors[0].posX = 148 * 1024;
                        else {
                            // In the second round actors[0] is still the type 3 actor spawned at
                            // step 4. Only the positions change, to 128 for it and 93 for the
                            // player.
                            getPlayer().posX = 93 * 1024;
                            actors[0].posX = 128 * 1024;
                        }
                        actors[0].posY = 208 * 1024;
                        step++;
                    } else if (step == 5 || step == 10) {
                        b = world.animateBox(g, 11, 88, 176, 0);
                        if (b)
                            step++;
                    } else if (step == 6 || step == 11) {
                        b = world.runTextDialog(g, GameScreen.textLines);
                        if (b) {
                            GameScreen.textLines = null;
                            System.gc();
                            step++;
                            if (step == 12) {
                                actors[0].release();
                                changeLevel(5);
                            }
                        }
                    }
                    break;
                }
                // Step 1 only moves to step 2, which leaves one frame between loading the text and
                // showing it.
                case 16:
                    if (step == 0) {
                        GameScreen.textLines = GameScreen.loadStrings(13, "/res/text.bin");
                        step = 1;
                    } else if (step == 1) {
                        step = 2;
                    } else if (step == 2) {
                        b = world.runTextDialog(g, GameScreen.textLines);
                        if (b) {
                            GameScreen.textLines = null;
                            System.gc();
                            world.dialogState = 0;
                            world.slideWidth = 0;
                            timer = 5;
                            step++;
                        }
                    } else if (step == 3) {
                        b = world.animateBox(g, 11, 88, 176, 0);
                        if (b) {
                            if (--timer <= 0) {
                                // While the box animation covers the view, objects[4][0] is
                                // removed and objects[3][0], objects[9][0] and the player are
                                // placed on row 209 before text entry 14 is shown.
                                world.delay = 15;
                                objects[4][0].release();
                                objects[3][0].setOrientation(0x80000000);
                                objects[3][0].posX = 173 * 1024;
                                objects[3][0].posY = 209 * 1024;
                                objects[9][0].setOrientation(0x80000000);
                                objects[9][0].posX = 144 * 1024;
                                objects[9][0].posY = 209 * 1024;
                                getPlayer().posX = 47 * 1024;
                                getPlayer().posY = 209 * 1024;
                                GameScreen.textLines = GameScreen.loadStrings(14, "/res/text.bin");
                                step++;
                            }
                        }
                    } else if (step == 4) {
                        b = world.runTextDialog(g, GameScreen.textLines);
                        if (b) {
                            changeLevel(6);
                        }
                    }
                    break;
                // Levels 17 and 20 each show one text and then chain on: 17 goes to 20, and 20
                // goes to 18.
                case 17:
                case 20:
                    if (step == 0) {
                        if (world.level == 17)
                            GameScreen.textLines = GameScreen.loadStrings(17, "/res/text.bin");
                        else if (world.level == 20)
                            GameScreen.textLines = GameScreen.loadStrings(18, "/res/text.bin");
                        step++;
                    } else if (step == 1) {
                        b = world.runTextDialog(g, GameScreen.textLines);
                        if (b) {
                            step++;
                        }
                    } else if (step == 2) {
                        if (world.level == 17)
                            changeLevel(20);
                        else if (world.level == 20)
                            changeLevel(18);
                    }
                    break;
                // Levels 18 and 19 share their steps. Level 18 uses text 19, gut entry 12 with
                // paged argument 11, then text 20, and goes to level 8. Level 19 uses text 22, gut
                // entry 15 with argument 3 and releases objects[21][0], then uses text 23 with two
                // orientation changes on objects[4][0], and goes to level 10.
                case 18:
                case 19:
                    if (step == 0) {
                        if (world.level == 18)
                            GameScreen.textLines = GameScreen.loadStrings(19, "/res/text.bin");
                        if (world.level == 19)
                            GameScreen.textLines = GameScreen.loadStrings(22, "/res/text.bin");
                        step++;
                    } else if (step == 1) {
                        b = world.runTextDialog(g, GameScreen.textLines);
                        if (b) {
                            step++;
                            world.dialogState = 0;
                            world.slideWidth = 0;
                            timer = 5;
                        }
                    } else if (step == 2) {
                        b = world.animateBox(g, 11, 88, 176, 0);
                        if (b) {
                            if (--timer <= 0) {
                                step++;
                                world.textPage = 0;
                                if (world.level == 18)
                                    world.text = world.loadText(12, "/res/gut.bin");
                                if (world.level == 19) {
                                    world.text = world.loadText(15, "/res/gut.bin");
                                    objects[21][0].release();
                                }
                            }
                        }
                    } else if (step == 3) {
                        b = world.drawPagedDialog(g, (world.level == 18) ? 11 : 3);
                        if (b) {
                            step++;
                        }
                    } else if (step == 4) {
                        // Step 4 fills the background for a single frame while it loads the
                        // closing text.
                        world.fillBackground(g, 0);
                        if (world.level == 18)
                            GameScreen.textLines = GameScreen.loadStrings(20, "/res/text.bin");
                        if (world.level == 19) {
                            GameScreen.textLines = GameScreen.loadStrings(23, "/res/text.bin");
                            objects[4][0].setOrientation(0x80000005);
                        }
                        step++;
                    } else if (step == 5) {
                        b = world.runTextDialog(g, GameScreen.textLines);
                        if (b) {
                            step++;
                            if (world.level == 19)
                                objects[4][0].setOrientation(0x80000006);
                        }
                    } else if (step == 6) {
                        if (world.level == 18)
                            changeLevel(8);
                        if (world.level == 19)
                            changeLevel(10);
                    }
                    break;
                // Level 21 advances the overlay every frame and runs text 25, a box animation, and
                // a camera and player jump. Then come text 26 and the paged gut entry 18. When
                // that ends, the level is set to 11 and saved, and the screen switches to 2 with
                // needsReload set.
                case 21: {
                    overlay.advanceAnimation();
                    if (step == 0) {
                        GameScreen.textLines = GameScreen.loadStrings(25, "/res/text.bin");
                        step++;
                    } else if (step == 1) {
                        step++;
                    } else if (step == 2) {
                        b = world.runTextDialog(g, GameScreen.textLines);
                        if (b) {
                            GameScreen.textLines = null;
                            System.gc();
                            step++;
                            world.dialogState = 0;
                            world.slideWidth = 0;
                            timer = 5;
                        }
                    } else if (step == 3) {
                        b = world.animateBox(g, 11, 88, 176, 0);
                        if (b) {
                            if (--timer <= 0) {
                                world.delay = 15;
                                world.cameraX = 586 * 1024;
                                world.cameraY = 130 * 1024;
                                getPlayer().posX = 606 * 1024;
                                getPlayer().posY = 273 * 1024;
                                viewport.clear();
                                world.updateCamera();
                                step++;
                            }
                        }
                    } else if (step == 4) {
                        GameScreen.textLines = GameScreen.loadStrings(26, "/res/text.bin");
                        world.animateBox(g, 11, 88, 176, 0);
                        step++;
                    } else if (step == 5) {
                        b = world.animateBox(g, -11, 88, 176, 0);
                        if (b)
                            step++;
                    } else if (step == 6) {
                        b = world.runTextDialog(g, GameScreen.textLines);
                        if (b) {
                            GameScreen.textLines = null;
                            System.gc();
                            step++;
                        }
                    } else if (step == 7) {
                        world.text = world.loadText(18, "/res/gut.bin");
                        step++;
                        world.textPage = 0;
                    } else if (step == 8) {
                        b = world.drawPagedDialog(g, 10);
                        if (b) {
                            world.level = 11;
                            // записать новый уровень в saveData[0]
                            GameMIDlet.saveData[0] = (byte) world.level;
                            // Every write of saveData[0] in this class is followed by
                            // accessRecord(1).
                            GameMIDlet.accessRecord(1);
                            world.step = 0;
                            world.needsReload = true;
                            world.menuFirst = 1;
                            world.menuLast = 6;
                            world.selected = 1;
                            world.screen = 2;
                            world.dialogState = 0;
                            world.resetKeyBuffer();
                        }
                    }
                    break;
                }
            }
            break;
        }
        default:
            break;
        }
        // Checked on every frame in every phase. This key code leaves to screen 2 with the menu
        // starting at 0 and selection 0, and resets world.step and the key buffer.
        if (world.peekKey() == 262144) {
            world.selected = 0;
            world.menuFirst = 0;
            world.screen = 2;
            world.dialogState = 0;
            world.slideWidth = 0;
            world.step = 0;
            world.resetKeyBuffer();
        }
    }

    // --- Object rendering ---
    private final void renderObjects(Graphics g) {
        // Camera coordinates drop their 10 fractional bits before being passed to each actor's
        // draw.
        int camTileX = world.cameraX >> 10;
        int camTileY = world.cameraY >> 10;

        // Drawing works on a copy of slots; drawSlots has the same length as slots, typeCount +
        // 30.
        System.arraycopy(slots, 0, drawSlots, 0, drawSlots.length);
        collectVisible();
        sortVisible();

        for (int x = 0; x < visibleCount; x++) {
            visibleObjects[x].draw(g, camTileX, camTileY);
        }
    }

    /**
     * Keeps only actors that are active and report isOnScreen, in slot order, before sorting.
     */
    private void collectVisible() {
        visibleCount = 0;
        for (int i = 0; i < drawSlots.length; i++) {
            if (drawSlots[i] == null) continue;
            Actor a = drawSlots[i];
            if (a.active && a.isOnScreen()) {
                visibleObjects[visibleCount++] = a;
            }
        }
    }

    // --- HUD ---
    private final void drawHud(Graphics g) {
        // Every HUD element is a frame of sprite bank 12.
        SpriteBank.sprites[12].drawFrame(g, 0, 0, 0, 0, 0);

        if (getInstance().getPlayer().hitPoints != 0) {
            // The health frame is 11 - hitPoints. For example, hitPoints 3 draws frame 8, and at 0
            // nothing is drawn.
            SpriteBank.sprites[12].drawFrame(g, 30, 2, 11 - getInstance().getPlayer().hitPoints, 0, 0);
        }
        SpriteBank.sprites[12].drawFrame(g, 5, 2, 11, 0, 0);
        SpriteBank.sprites[12].drawFrame(g, 0, 192, 14, 0, 0);
        SpriteBank.sprites[12].drawFrame(g, 145, 0, 12, 0, 0);

        // During tip 1 the held-item icon is drawn only on frames where frameCounter % 3 is not 0.
        // frameCounter only grows in PHASE_PLAYING.
        if (getInstance().getPlayer().holdingItem) {
            if (phase == PHASE_TIP && tipIndex == 1) {
                if (frameCounter % 3 != 0) {
                    SpriteBank.sprites[12].drawFrame(g, 148, 2, 13, 0, 0);
                }
            } else {
                SpriteBank.sprites[12].drawFrame(g, 148, 2, 13, 0, 0);
            }
        }

        // On level 2, screen 4, the lives of objects[6][0] act as a gauge. Each frame within 95
        // units of the player horizontally it gains 1, up to reserved. Farther away it loses 1 on
        // even player frames, down to 0, and at 0 the player's hitPoints are set to 0. This runs
        // from render, so it also runs during tips and stories.
        if (world.level == 2 && world.screen == 4) {
            EnemyPlane o = ((EnemyPlane) objects[6][0]);

            if (Math.abs(o.posX - getInstance().getPlayer().posX) < 95 * 1024) {
                if (++o.lives > o.reserved) o.lives = o.reserved;
            } else if (getPlayer().frameCounter % 2 == 0 && --o.lives < 0) {
                o.lives = 0;
            }

            if (o.lives == 0) getInstance().getPlayer().hitPoints = 0;

            // During a tip the bar is drawn only on frames where world.animTick % 3 is not 0.
            if (phase == PHASE_TIP) {
                if (world.animTick % 3 != 0) {
                    drawBar(g, o, 0x29, 1);
                }
            } else {
                drawBar(g, o, 0x29, 1);
            }
        }

        // On the other boss screens a bar appears while the boss actor is active. Level 4 draws
        // objects[3][0] at x 50 with scale 18, level 9 objects[4][0] at 40 with scale 6, level 10
        // objects[6][0] at 50 with scale 12, and level 7 the Platform in objects[18][0] at 50 with
        // scale 18.
        if (world.level == 4 && world.screen == 4) {
            if (objects[3][0] != null && objects[3][0].active) {
                drawBar(g, ((EnemyPlane) objects[3][0]), 0x32, 18);
            }
        }

        if (world.level == 9 && world.screen == 4) {
            if (objects[4][0] != null && objects[4][0].active) {
                drawBar(g, ((EnemyPlane) objects[4][0]), 0x28, 6);
            }
        }

        if (world.level == 10 && world.screen == 4) {
            if (objects[6][0] != null && objects[6][0].active) {
                drawBar(g, ((EnemyPlane) objects[6][0]), 0x32, 12);
            }
        }

        if (world.level == 7 && world.screen == 4) {
            if (objects[18][0] != null && objects[18][0].active) {
                drawBar(g, ((Platform) objects[18][0]), 0x32, 18);
            }
        }
    }

    /**
     * The frame is reserved * scale wide and the fill is inset 2 pixels on each side. With
     * reserved 6, scale 6 and startX 40, the frame spans 40 to 76, and at 3 lives the fill
     * lines run from 42 to 56.
     */
    public final void drawBar(Graphics g, EnemyPlane p, int startX, int scale) {
        // A 7-pixel-high gold frame at y 198 with a black inside, then three 1-pixel rows from y
        // 200 to 202, each a darker green.
        g.setColor(0xd9, 0xc1, 0x4c);
        g.drawRect(startX, 198, p.reserved * scale, 6);
        g.setColor(0);
        g.fillRect(startX + 1, 199, p.reserved * scale - 1, 5);

        g.setColor(0x00ff00);
        // Nothing is filled when the fill would be 4 pixels or shorter, that is when lives *
        // scale <= 4.
        if (p.lives * scale + startX - 2 <= startX + 2) return;
        g.drawLine(startX + 2, 200, p.lives * scale + startX - 2, 200);

        g.setColor(0xbb00);
        g.drawLine(startX + 2, 201, p.lives * scale + startX - 2, 201);

        g.setColor(0x7700);
        g.drawLine(startX + 2, 202, p.lives * scale + startX - 2, 202);
    }

    /**
     * Same layout as the EnemyPlane bar, with maxHits as the maximum and hitsLeft as the current
     * value.
     */
    public final void drawBar(Graphics g, Platform p, int startX, int scale) {
        g.setColor(0xd9, 0xc1, 0x4c);
        g.drawRect(startX, 198, p.maxHits * scale, 6);
        g.setColor(0);
        g.fillRect(startX + 1, 199, p.maxHits * scale - 1, 5);

        g.setColor(0x00ff00);
        // Same threshold as the EnemyPlane bar: hitsLeft * scale must be over 4 for any fill to
        // show.
        if (p.hitsLeft * scale + startX - 2 <= startX + 2) return;
        g.drawLine(startX + 2, 200, p.hitsLeft * scale + startX - 2, 200);

        g.setColor(0xbb00);
        g.drawLine(startX + 2, 201, p.hitsLeft * scale + startX - 2, 201);

        g.setColor(0x7700);
        g.drawLine(startX + 2, 202, p.hitsLeft * scale + startX - 2, 202);
    }

    /**
     * Restarts the current level in place, either for a fresh start or after the player falls. It
     * resets the player, every pool actor and all slot and trigger flags. Then it respawns the
     * objects and fires the current cell's triggers.
     */
    public final void reloadCell() {
        // The start position is the two-byte values at offsets 1 and 3 of object record 0.
        int x = GameMIDlet.readInt(getObjectData(0), 1, 2);
        int y = GameMIDlet.readInt(getObjectData(0), 3, 2);
        world.centerOn(x, y);
        Player o = getPlayer();
        // Whole coordinates become fixed point with 10 fractional bits.
        o.posX = x << 10;
        o.posY = y << 10;
        o.speedX = 0;
        o.speedY = 0;

        int i, ii;
        // Every pooled actor is marked inactive, so spawnObject can reuse any of them; pools that
        // were never built stay null and are skipped.
        for (i = 0; i < objects.length; i++) {
            for (ii = 0; objects[i] != null && ii < objects[i].length; ii++) {
                objects[i][ii].active = false;
            }
        }

        // discarded, pending and active all have typeCount entries, so one loop covers them.
        for (i = 0; i < discarded.length; i++) {
            discarded[i] = false;
            pending[i] = false;
            active[i] = true;
        }

        for (i = 0; i < triggered.length; i++) {
            triggered[i] = false;
        }

        for (i = 0; i < slots.length; i++) {
            slots[i] = null;
        }

        resetWorld();

        // Initial spawns use their record slots, so spawnObject loads each record's data.
        for (i = 0; i < initialSpawns.length; i++) {
            spawnObject(-1, initialSpawns[i]);
        }

        getInstance().getPlayer().restorePosition();

        // The cell comes from the camera, in whole units. For example, with cellWidth 176,
        // cellHeight 204 and a viewport width of 704 there are 4 columns; camera (300, 150) gives
        // row 0 and column 1, so cell 1.
        i = world.cameraX >> 10;
        ii = world.cameraY >> 10;
        ii = ii / cellHeight * (viewport.getWidth() / cellWidth) + i / cellWidth;

        currentCell = ii;

        // The cell's own objects are spawned before its triggers run, so the triggers find them in
        // place.
        for (i = 0; (cellUnloads[ii] != null) && (i < cellUnloads[ii].length); i++) {
            spawnObject(-1, cellUnloads[ii][i]);
        }

        for (i = 0; (cellTriggers[ii] != null) && (i < cellTriggers[ii].length); i++) {
            checkTrigger(cellTriggers[ii][i]);
        }

        // оверлей создаётся только на этих уровнях, иначе null
        if (world.level == 3 || world.level == 4 || world.level == 6 || world.level == 7 || world.level == 11 || world.level == 21) {
            overlay = spawnObject(26, -1);
            overlay.setOrientation(0);
            // начальная Y позиция оверлея
            if (world.level == 3) {
                overlay.posY = 306 * 1024;
            } else if (world.level == 4) {
                overlay.posY = 274 * 1024;
            } else if (world.level == 6) {
                overlay.posY = 720 * 1024;
            } else if (world.level == 7) {
                overlay.posY = 306 * 1024;
            } else if (world.level == 11) {
                overlay.posY = 306 * 1024;
            } else if (world.level == 21) {
                overlay.posY = 306 * 1024;
            }
            overlay.looping = true;
        } else {
            overlay = null;
        }
    }

    /**
     * Clears any pending camera scroll and restarts the frame counter used by the HUD.
     */
    private final void resetWorld() {
        world.clearScrollTarget();
        frameCounter = 0;
    }

    /**
     * The player is always the first actor of pool type 0.
     */
    public final Player getPlayer() {
        return ((Player) objects[0][0]);
    }

    /**
     * Streams objects when the given point, in whole units, lies in a different cell from
     * currentCell. The two cells' slot lists are compared: objects only in the old cell are
     * released, and objects only in the new cell are spawned. Objects in both cells keep their
     * actor unless it has gone inactive.
     */
    public final void updateCellStreaming(int x, int y) {
        int i, ii;
        i = x / cellWidth;
        ii = y / cellHeight;
        ii = ii * (viewport.getWidth() / cellWidth) + i;
        // Staying inside the same cell changes nothing.
        if (ii == currentCell) return;

        i = ii;

        int a, aa;
        a = aa = 0;
        int b = 0;
        // Merge walk over the old and new cells' unload lists; it pairs entries correctly only if
        // both lists are sorted ascending. Entries only in the old list are released. Entries only
        // in the new list are queued in spawnQueue for spawning. Entries in both keep their actor
        // unless it has gone inactive.
        while (cellUnloads[currentCell] != null && cellUnloads[i] != null
            && a < cellUnloads[currentCell].length && aa < cellUnloads[i].length) {

            if (cellUnloads[currentCell][a] < cellUnloads[i][aa]) {
                if (slots[cellUnloads[currentCell][a]] != null) {
                    // Types 2 to 6 leaving the old cell are kept while within 176 units
                    // horizontally and 204 vertically of the player, the size of the TileGrid in
                    // create. Other types are released at once.
                    if (slots[cellUnloads[currentCell][a]].type >= 2 && slots[cellUnloads[currentCell][a]].type <= 6) {
                        if (Math.abs(slots[cellUnloads[currentCell][a]].posX - getPlayer().posX) >= 176 * 1024
                            || Math.abs(slots[cellUnloads[currentCell][a]].posY - getPlayer().posY) >= 204 * 1024) {
                            slots[cellUnloads[currentCell][a]].release();
                            slots[cellUnloads[currentCell][a]] = null;
                        }
                    } else {
                        slots[cellUnloads[currentCell][a]].release();
                        slots[cellUnloads[currentCell][a]] = null;
                    }
                }
                a++;
            } else if (cellUnloads[currentCell][a] > cellUnloads[i][aa]) {
                // A slot only in the new list is queued, not spawned yet, so the walk still reads
                // the slot table as it was.
                spawnQueue[b++] = cellUnloads[i][aa++];
            } else {
                a++;
                aa++;

                // For a slot in both lists, an inactive actor only has its slot cleared, with no
                // release; types 2 to 6 near the player keep even an inactive actor. Clearing the
                // slot lets a later cell change spawn it again.
                if (slots[cellUnloads[currentCell][a - 1]] != null) {
                    if (!slots[cellUnloads[currentCell][a - 1]].active) {
                        if (slots[cellUnloads[currentCell][a - 1]].type >= 2 && slots[cellUnloads[currentCell][a - 1]].type <= 6) {
                            if (Math.abs(slots[cellUnloads[currentCell][a - 1]].posX - getPlayer().posX) >= 176 * 1024
                                || Math.abs(slots[cellUnloads[currentCell][a - 1]].posY - getPlayer().posY) >= 204 * 1024) {
                                slots[cellUnloads[currentCell][a - 1]] = null;
                            }
                        } else {
                            slots[cellUnloads[currentCell][a - 1]] = null;
                        }
                    }
                }

            }
        }

        // Old entries left after the merge are released with no distance test, unlike the merge
        // loop.
        while (cellUnloads[currentCell] != null && a < cellUnloads[currentCell].length) {

            if (slots[cellUnloads[currentCell][a]] != null) {
                slots[cellUnloads[currentCell][a]].release();
                slots[cellUnloads[currentCell][a]] = null;
            }
            a++;

        }

        // New entries left after the merge are queued, except entries equal to 0.
        while (cellUnloads[i] != null && aa < cellUnloads[i].length) {

            if (cellUnloads[i][aa] != 0) {
                spawnQueue[b++] = cellUnloads[i][aa];
            }
            aa++;

        }

        // Each queued slot goes through spawnObject with its record, so discarded slots and types
        // with no free pool actor return null and are simply skipped.
        for (int i2 = 0; i2 < b; i2++) {
            spawnObject(-1, spawnQueue[i2]);
        }

        // The new cell becomes current only after all its spawns, so the old index is used
        // throughout the walk.
        currentCell = i;
    }

    /**
     * Tests one trigger record. Byte 0 is the action type. The two-byte values at offsets 10, 12,
     * 14 and 16 give the area passed to overlaps. Byte 18 is the first argument read by runAction.
     */
    private final void checkTrigger(byte a) {
        int x = GameMIDlet.readInt(spawnData[a], 10, 2);
        int y = GameMIDlet.readInt(spawnData[a], 12, 2);
        int p = GameMIDlet.readInt(spawnData[a], 14, 2);
        int pp = GameMIDlet.readInt(spawnData[a], 16, 2);

        // Action type 3 is triggered by objects[6][0] entering the area, not by the player. With
        // argument 0 or 1 it fires on every call while overlapping. Other values fire once until
        // reloadCell clears triggered, since the despawn branch below is never reached for this
        // type.
        if (spawnData[a][0] == 3) {
            if (objects[6][0].overlaps(x, y, p, pp)) {
                if (spawnData[a][18] == 0 || spawnData[a][18] == 1 || !triggered[a]) {
                    runAction(a);
                }
            }
        } else if (getPlayer().overlaps(x, y, p, pp)) {
            if (!triggered[a]) {
                // Types 6 and 2 start a story or change level. They fire only when bit 0 of
                // Player.stateFlags is set. On level 6, standing on platform 18 also counts, but
                // only while the player has no layer bits. The player's orientation is reset, and
                // outside level 6 the speed is also stopped, before the action runs.
                if ((spawnData[a][0] == 6) || (spawnData[a][0] == 2)) {
                    if (world.level == 6) {
                        if ((((getPlayer().onPlatform18) || ((Player.stateFlags & 1) != 0)) && !getPlayer().hasLayerBits)) {
                            getPlayer().setOrientation(0 | getPlayer().layerBits);
                            runAction(a);
                        }
                    } else {
                        if (((Player.stateFlags & 1) != 0)) {
                            getPlayer().setOrientation(0 | getPlayer().layerBits);
                            getPlayer().speedX = 0;
                            getPlayer().speedY = 0;
                            runAction(a);
                        }
                    }
                } else {
                    runAction(a);
                }
            }
        } else {
            if (triggered[a]) {
                despawn(a);
            }
        }
    }

    /**
     * Spawns a game object by type or slot index.
     * When type < 0, the type is taken from the object data of the slot.
     * When slot >= 0, the object is loaded from the data at that slot.
     * When slot < 0, finds the first free slot for the object.
     */
    public final Actor spawnObject(int type, int slot) {
        // Any exception, such as a type whose pool was never built, is caught and gives null.
        try {
            Actor o = null;
            if (type < 0)
                type = objectData[slot][0];

            // Takes the first inactive actor in the type's pool; when every actor is active,
            // nothing is spawned.
            int i = 0;
            for (; i < objects[type].length; i++)
                if ((o = objects[type][i]).active)
                    continue;
                else
                    break;
            if (i < objects[type].length) {
                // Without a record slot, the actor takes the first empty slot from typeCount up.
                // When all 30 are full it returns null and the pooled actor stays inactive.
                if (slot < 0) {
                    for (i = typeCount; i < slots.length; i++)
                        if (slots[i] == null) {
                            slots[i] = o.activate(i);
                            return o;
                        }
                    return null;
                } else if (!discarded[slot]) {
                    o.index = slot;
                    o.loadData(objectData[slot]);
                    slots[slot] = o.activate(slot);
                    return o;
                }
            }
            return null;
        }
        catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Removes an object from its active slot; marks the slot as discarded
     * unless the object reports canMoveBlock().
     */
    public final void releaseObject(int index) {
        // Clears the actor's active flag and its slot. The discarded flag keeps streaming and
        // reloads within a cell from spawning the object again until reloadCell; actors reporting
        // canMoveBlock stay respawnable.
        if (slots[index] == null)
            return;
        slots[index].active = false;
        if (!slots[index].canMoveBlock())
            discarded[index] = true;
        slots[index] = null;
    }

    /**
     * Deactivates and removes an object from the scene.
     */
    public final void removeObject(int index) {
        // Like releaseObject, but never sets discarded, so the slot can be spawned again.
        if (slots[index] == null)
            return;
        slots[index].active = false;
        slots[index] = null;
    }

    /**
     * Despawns an event: removes the platforms it spawned when the player
     * leaves the event trigger area.
     *
     * @param i index of the spawn event data in the spawnData array
     */
    public final void despawn(int i) {
        // Only action type 0 has an undo. It rebuilds the platform position the same way runAction
        // did and releases every active type 22 actor exactly there. For example, bytes 3 and 45
        // give (3 * 100 + 45) << 10 = 353280, since + binds tighter than <<.
        switch (GameMIDlet.readInt(spawnData[i], 0, 1)) {
        case 0:
            int ii = spawnData[i][18] * 100 + spawnData[i][19] << 10;
            int iii = spawnData[i][20] * 100 + spawnData[i][21] << 10;
            for (int x = 0; x < objects[22].length; x++)
                if (objects[22][x].active)
                    if (objects[22][x].posX == ii)
                        if (objects[22][x].posY == iii)
                            objects[22][x].release();
            triggered[i] = false;
            break;
        }
    }

    /**
     * Executes a spawn event action based on its type.
     *
     * @param i index of the spawn event data in the spawnData array
     */
    public final void runAction(int i) {
        // Carries out one trigger record by its action type. 0 places a looping platform, 2
        // changes level, 3 drives objects[6][0], 4 shows a tip, 5 sets the checkpoint, 6 starts a
        // story scene and 7 switches objects[6][0] to its second phase. Other types only set
        // triggered.
        int x, y;
        Platform o;
        int actionType = GameMIDlet.readInt(spawnData[i], 0, 1);
        // triggered is set before the switch, so a type 0 action whose platform could not be spawned
        // still counts as done until despawn.
        triggered[i] = true;
        switch (actionType) {
        case 0:
            // Coordinates are stored as a hundreds byte and a units byte, then shifted to fixed
            // point; byte 22 minus 1 gives the platform orientation.
            x = spawnData[i][18] * 100 + spawnData[i][19] << 10;
            y = spawnData[i][20] * 100 + spawnData[i][21] << 10;
            if ((o = (Platform) spawnObject(22, -1)) != null) {
                o.setOrientation(spawnData[i][22] - 1);
                o.looping = true;
                o.posX = x;
                o.posY = y;

                return;
            }
            break;
        case 2:
            // Byte 19 is the next level. Like changeLevel, this saves it and sets screen 3, but it
            // keeps the current text and cutscene actors and plays sound 4.
            world.level = spawnData[i][19];
            // записать новый уровень в saveData[0]
            GameMIDlet.saveData[0] = (byte) world.level;
            GameMIDlet.accessRecord(1);
            world.screen = 3;
            world.step = 0;
            GameMIDlet.playSound(4, 1, 160);
            break;
        case 3:
            // With argument 0, the first call sets hitCount to 3. Later calls wait for frame 12
            // with its animation ended, leave a non-looping type 8 actor at the old spot, move
            // objects[6][0] to the position in bytes 19 to 22 and set hitCount back to 0.
            // Arguments 1, 2 and 3 set hitCount to 4, 6 and 8.
            if (spawnData[i][18] == 0) {
                if (((EnemyPlane) objects[6][0]).hitCount != 3) {
                    ((EnemyPlane) objects[6][0]).hitCount = 3;
                } else {
                    if (((EnemyPlane) objects[6][0]).frameIndex == 12 && ((EnemyPlane) objects[6][0]).isAnimationEnded()) {
                        Actor spawnedActor = spawnObject(8, -1);
                        spawnedActor.setOrientation(1);
                        spawnedActor.posX = ((EnemyPlane) objects[6][0]).posX;
                        spawnedActor.posY = ((EnemyPlane) objects[6][0]).posY;
                        spawnedActor.looping = false;
                        ((EnemyPlane) objects[6][0]).posX = spawnData[i][19] * 100 + spawnData[i][20] << 10;
                        ((EnemyPlane) objects[6][0]).posY = spawnData[i][21] * 100 + spawnData[i][22] << 10;
                        ((EnemyPlane) objects[6][0]).looping = true;

                        ((EnemyPlane) objects[6][0]).hitCount = 0;
                    }
                }
            } else if (spawnData[i][18] == 1) {
                ((EnemyPlane) objects[6][0]).hitCount = 4;
            } else if (spawnData[i][18] == 2) {
                ((EnemyPlane) objects[6][0]).hitCount = 6;
            } else if (spawnData[i][18] == 3) {
                ((EnemyPlane) objects[6][0]).hitCount = 8;
            }
            break;
        case 4:
            phase = PHASE_TIP;
            // Byte 18 picks both the tip text and tipIndex.
            GameScreen.textLines = GameScreen.loadStrings(spawnData[i][18], "/res/tip.bin");
            tipIndex = spawnData[i][18];
            break;
        case 5:
            // The checkpoint uses the same hundreds-and-units coding, with byte 22 as the facing.
            getInstance().getPlayer().savedX = spawnData[i][18] * 100 + spawnData[i][19] << 10;
            getInstance().getPlayer().savedY = spawnData[i][20] * 100 + spawnData[i][21] << 10;
            getInstance().getPlayer().savedFacing = spawnData[i][22];
            break;
        case 6:
            // Enters the story at step 0 with the player's speed and acceleration zeroed; byte 18
            // picks the opening text, which most level scripts show first.
            phase = PHASE_STORY;
            step = 0;
            getPlayer().speedX = 0;
            getPlayer().speedY = 0;
            getPlayer().accelX = 0;
            getPlayer().accelY = 0;
            GameScreen.textLines = GameScreen.loadStrings(spawnData[i][18], "/res/text.bin");
            break;
        case 7: {
            // Only when argument 3 of type 3 has set hitCount to 8 does this switch objects[6][0]
            // to phase 1 with hitCount 1.
            if (((EnemyPlane) objects[6][0]).hitCount == 8) {
                ((EnemyPlane) objects[6][0]).hitCount = 1;
                ((EnemyPlane) objects[6][0]).phase = 1;
            }
            break;
        }
        default:
        }
    }

    /**
     * Selection sort: sorts visibleObjects[0..visibleCount-1] by draw order.
     * Lower pauseTimer is drawn first; ties are ordered by drawPriority.
     */
    private final void sortVisible() {
        // At most 40 entries, so the quadratic sort stays small; it is not stable, so equal actors
        // can swap order between frames.
        for (int i = 0; i < visibleCount - 1; i++) {
            int min = i;
            for (int j = i + 1; j < visibleCount; j++) {
                if (isDrawnBefore(visibleObjects[j], visibleObjects[min]))
                    min = j;
            }
            if (i != min) {
                Actor tmp = visibleObjects[i];
                visibleObjects[i] = visibleObjects[min];
                visibleObjects[min] = tmp;
            }
        }
    }

    /**
     * Returns true if object a should be drawn BEFORE (below) object b.
     */
    private final boolean isDrawnBefore(Actor a, Actor b) {
        // With a null argument it reports false, which leaves the current minimum in place.
        if (a == null || b == null) return false;
        // pauseTimer decides first, then the type's drawPriority. For example, with equal
        // pauseTimer, type 5 (priority 40) is drawn before type 1 (priority 50), so type 1 appears
        // on top.
        if (a.pauseTimer == b.pauseTimer)
            return drawPriority[a.type] < drawPriority[b.type];
        else
            return a.pauseTimer < b.pauseTimer;
    }

    /**
     * Returns the object data for the given slot index.
     */
    public final byte[] getObjectData(int index) {
        return objectData[index];
    }

    /**
     * Disposes of the GameScene, releasing all object references and resources.
     */
    public static final void dispose() {
        // Works on the static tables through the last instance.
        instance.viewport.release();
        instance.viewport = null;

        int i, ii;
        for (i = 0; i < slots.length; i++) {
            slots[i] = null;
            drawSlots[i] = null;
        }
        slots = null;
        drawSlots = null;

        // The loop starts at pool 1, so pool 0 and the player survive; getPlayer still works below
        // to clear its splash reference.
        for (i = 1; i < objects.length; i++) {
            if (objects[i] != null) {
                for (ii = 0; ii < objects[i].length; ii++) objects[i][ii] = null;
                objects[i] = null;
            }
        }

        for (i = 0; i < cellUnloads.length; i++) cellUnloads[i] = null;
        cellUnloads = null;

        for (i = 0; i < objectData.length; i++) objectData[i] = null;
        objectData = null;

        for (i = 0; i < spawnData.length; i++) spawnData[i] = null;
        for (i = 0; i < visibleObjects.length; i++) visibleObjects[i] = null;
        spawnData = null;
        triggered = null;

        discarded = null;
        pending = null;
        active = null;

        initialSpawns = null;

        instance.getPlayer().splash = null;

        System.gc();
    }

    /**
     * Initializes an object pool for a type if not already loaded.
     */
    private static void initObjectPool(int type, int count) {
        // Pools are static and survive across create calls, so a type already pooled keeps its
        // existing actors and count. A repeat call for that type changes nothing.
        if (objects[type] != null)
            return;
        objects[type] = new Actor[count];
        for (int x = 0; x < count; x++)
            objects[type][x] = Actor.create(type, FrameSet.load(type));
    }

    /**
     * Creates and initializes the GameScene singleton: sets up the viewport,
     * loads spawn data and object pools from the given resource.
     *
     * @param world   parent GameScreen instance
     * @param level   the level to load, its entry in s.bin
     * @return the initialized GameScene instance, or null on error
     */
    public static final GameScene create(GameScreen world, int level) {
        // The instance is replaced before any reading, so getInstance returns the new scene even
        // if loading fails.
        instance = new GameScene();
        GameScene.phase = PHASE_PLAYING;
        instance.viewport = new TileGrid(176, 204);
        instance.world = world;
        instanceId = level;

        // Scroll speeds are reset on every level load.
        GameScreen.scrollSpeedX = 256 * 40;
        GameScreen.scrollSpeedY = 256 * 60;

        byte tileSetId = 0;
        byte mapId = 0;
        int i = 0;
        try {
            int ii, iii;
            InputStream id;
            // Opens the s.bin entry for this level and reads its fields in this fixed order.
            id = GameMIDlet.openResource("/res/s.bin", level);

            instance.cellWidth = GameMIDlet.readShort(id);
            instance.cellHeight = GameMIDlet.readShort(id);
            // Mode byte; only mode 2 has two more bytes, the first skipped and the second the tile
            // set. The mode is also passed to configure.
            ii = id.read();
            if (ii == 2) {
                GameMIDlet.readByte(id); // skip
                // tileSetId stays 0 unless the mode byte is 2.
                tileSetId = GameMIDlet.readByte(id);
            }
            // skip one byte (read and discard)
            GameMIDlet.readByte(id);
            mapId = GameMIDlet.readByte(id);
            instance.viewport.configure(mapId, tileSetId, ii);
            // Each pair takes 3 bytes: the type, a skipped byte, then the pool size.
            int pairCount = id.read();
            for (i = 0; i < pairCount; i++) {
                spawnPairs[i][0] = GameMIDlet.readByte(id);
                GameMIDlet.readByte(id); // skip
                spawnPairs[i][1] = GameMIDlet.readByte(id);
            }

            // Trigger records: each is its stored length byte plus 18 bytes long, so offsets 0 to
            // 17 are always there; runAction's arguments start at byte 18.
            spawnData = new byte[ii = GameMIDlet.readByte(id)][];
            triggered = new boolean[ii];
            for (i = 0; i < ii; i++) {
                iii = GameMIDlet.readByte(id);
                iii += 18;
                spawnData[i] = new byte[iii];
                id.read(spawnData[i]);
            }

            // Object records: one per slot. slots and drawSlots get 30 extra entries past them for
            // actors spawned with no record.
            typeCount = ii = id.read();
            slots = new Actor[ii + 30];
            drawSlots = new Actor[ii + 30];
            objectData = new byte[ii][];
            discarded = new boolean[ii];
            pending = new boolean[ii];
            active = new boolean[ii];
            for (i = 0; i < ii; i++) {
                iii = GameMIDlet.readByte(id);
                iii += 7;
                objectData[i] = new byte[iii];
                id.read(objectData[i]);
            }

            // Cell count is rows times columns, using the same division as the cell index
            // formulas.
            instance.cellCount = (instance.viewport.getHeight() / instance.cellHeight) * (instance.viewport.getWidth() / instance.cellWidth);
            cellTriggers = new byte[instance.cellCount][];
            for (i = 0; i < instance.cellCount; i++) {
                // tileSetId is reused here as each cell's list length. A length of zero or below
                // leaves the cell's entry null, which the cell loops treat as empty.
                if ((tileSetId = GameMIDlet.readByte(id)) > 0) {
                    cellTriggers[i] = new byte[tileSetId];
                    id.read(cellTriggers[i]);
                }
            }

            // Initial spawn list: a length byte, then that many slot indices.
            instance.initialSpawnCount = GameMIDlet.readByte(id);
            initialSpawns = new byte[instance.initialSpawnCount];
            id.read(initialSpawns);

            cellUnloads = new byte[instance.cellCount][];
            for (i = 0; i < instance.cellCount; i++) {
                // Unload list lengths come from id.read(), from 0 to 255, and a 0 leaves the
                // cell's entry null.
                if ((ii = id.read()) > 0) {
                    cellUnloads[i] = new byte[ii];
                    id.read(cellUnloads[i]);
                }
            }

            id.close();

            // For each listed type, FrameSet.unload runs before its pool is built with fresh
            // FrameSet.load calls.
            for (i = 0; i < pairCount; i++) {
                FrameSet.unload(spawnPairs[i][0]);
                initObjectPool(spawnPairs[i][0], spawnPairs[i][1]);
            }

            // HUD sprite bank 12 is loaded once and kept between levels.
            if (SpriteBank.sprites[12] == null)
                SpriteBank.load(12);

            // The checkpoint is cleared for the new level; this needs pool type 0 to be listed
            // among the pairs or built earlier.
            instance.getPlayer().savedX = 0;
            instance.getPlayer().savedY = 0;
        }
        catch (Exception e) {
            // Any read or setup failure returns null, and the static tables can be left partly
            // filled.
            e.printStackTrace();
            return null;
        }

        return instance;
    }

    /**
     * Transitions to a new level: saves the new level state, switches the
     * screen state, clears the viewport and releases the cutscene actors.
     *
     * @param level target level index
     */
    public final void changeLevel(int level) {
        // Ends the current scene. The level index is saved, and screen 3 with step 0 hands control
        // back to GameScreen.
        GameScreen.textLines = null;
        world.level = level;
        // записать новый уровень в saveData[0]
        GameMIDlet.saveData[0] = (byte) world.level;
        GameMIDlet.accessRecord(1);
        world.step = 0;
        world.screen = 3;

        // The cutscene actors are released here, so scripts that end with changeLevel need not
        // release them; the array entries keep their references.
        viewport.clear();
        for (int x = 0; x < actors.length; x++) {
            if (actors[x] != null) actors[x].release();
        }
        System.gc();
    }

}
