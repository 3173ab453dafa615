/*
 * Runs the walking part of the game: a scrolling tile map, the hero sprite, and the scene objects
 * the hero can talk to, fight or push. init or resume builds an offscreen tile buffer in steps and
 * places the hero at one of three spots: a scene entry point, a position kept in the record store,
 * or the snapshot that saveState took before another scene was entered. keyPressed and keyReleased
 * only set pendingKey and the walk animation. update then moves the hero or scrolls the map, turns
 * the collision code left in lastResult into a dialog or a scene change, and handles contact with
 * objects. render draws the wrapped buffer, the objects sorted by y behind and in front of the
 * hero, the HUD strip and any dialog, while position is shared with GameEngine through its static
 * tileX, tileY, offsetX and offsetY.
 */
package ui.game;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import control.GameCanvasView;
import control.GameState;
import control.rms.RecordStoreManager;
import dialog.DialogBox;
import elements.Entity;
import elements.GameEngine;
import elements.Scene;
import elements.Sprite;
import tools.ImageDraw;
import tools.KeyState;
import tools.Utils;
import ui.Screen;

/**
 * Relies on the inherited step counter for the staged init and resume, and on the inherited
 * controller to switch to scene 8 when the hero's energy runs out.
 */
public final class GameScreen extends Screen {

    /**
     * Tile map with its collision grid and the ring position (bufferCol, bufferRow) of the view
     * inside mapImage; created by loadScene.
     */
    private GameEngine map = null;
    /**
     * Scene data: entry points, the exit table, and the objects keyed by the strings "31" upward.
     */
    private Scene scene = null;
    /**
     * Every input, update and render handler acts only while this is 0; nothing in this class
     * changes it.
     */
    public int phase = 0;
    public Sprite hero = null;
    private DialogBox dialog = null;
    /**
     * Object whose dialog was opened by a map collision; when that dialog closes, keyPressed
     * checks its message for "101" or "102" to enter scene 4. Static, so it outlives this screen.
     */
    public static Entity currentEntity = null;
    /**
     * Offscreen copy of the visible tiles, one tile wider than the screen and padded in height to
     * whole 16-pixel rows plus one. For a 240 by 300 screen, 300 % 16 is 12, so the height is 300
     * + 16 + 4 = 320 (20 rows) and the width 256 (16 columns); a height already divisible by 16
     * gets two extra rows.
     */
    private Image mapImage = null;
    /**
     * HUD strip image tiled along the bottom edge by render.
     */
    private Image duiImage = null;
    /**
     * While true, update neither moves the hero nor processes contacts, and the confirm key goes
     * to the dialog.
     */
    private boolean dialogOpen = false;
    /**
     * While this or messagePending is true, direction keys are ignored and the hero does not move;
     * update clears both once the message slots run out.
     */
    public boolean messageShowing = false;
    public boolean messagePending = false;
    public boolean waiting = false;
    /**
     * Counts update calls; render lifts the HUD strip from it on one frame in five and update
     * advances messages every 15th frame.
     */
    public static int frameCount = 0;
    /**
     * Code from the last moveHero call: 0 for a free step, otherwise the blocking tile, which
     * update maps to a dialog, a battle, an exit or an object.
     */
    public static int lastResult = 0;
    /**
     * Snapshot written by saveState and read by resume: tileX, tileY, offsetX, offsetY, hero x,
     * hero y, hero frame.
     */
    public int[] savedState = new int[7];
    /**
     * Stats array from the record store; entries 1 to 6 hold tileX, tileY, offsetX, offsetY, hero
     * x and hero y, one index later than in savedState, and entry 0 is the map number.
     */
    int[] savedPosition = null;
    /**
     * Direction being walked: -1 moves the hero toward smaller y, -6 toward larger y, -2 toward
     * smaller x, -5 toward larger x, and 0 means standing still.
     */
    public int pendingKey = 0;
    /**
     * Ring of nine entries of hero x, hero y and direction code, written by recordPath.
     */
    private int[][] pathHistory = null;
    /**
     * Slot of the newest pathHistory entry.
     */
    private int historyIndex = 0;
    /**
     * Six message slots shown one at a time by render; the first null slot ends the sequence.
     */
    public String[] messages = new String[6];
    public int messageIndex = 0;
    public GameFlow owner = null;
    /**
     * Set after loading; update then spends six calls in its settle branch before normal play
     * resumes.
     */
    private boolean ready = false;
    private int readyFrames = 0;
    public Graphics graphics = null;
    /**
     * Objects near the view, rebuilt by collectVisibleEntities on every update and ordered by y.
     */
    public Vector entities = new Vector();

    public GameScreen(GameFlow owner, GameCanvasView controller) {
        this.controller = controller;
        this.owner = owner;
    }

    /**
     * Case 0 has no break, so when step is 0 a single call builds the buffer, loads the scene and
     * returns true. With step 1 only the scene is loaded, into whatever graphics already exists;
     * any other step only increments step and returns false.
     */
    public final boolean init() {
        switch (this.step) {
            case 0:
                this.duiImage = Utils.loadImage("/menu/dui.png");
                this.mapImage = Image.createImage(tools.Screen.screenWidth + 16, tools.Screen.screenHeight + 16 + (16 - tools.Screen.screenHeight % 16));
                this.graphics = this.mapImage.getGraphics();
                // Fills the whole buffer with black before any tile is drawn.
                this.graphics.setColor(0);
                this.graphics.setClip(0, 0, tools.Screen.screenWidth + 16, tools.Screen.screenHeight + 16 + (16 - tools.Screen.screenHeight % 16));
                this.graphics.fillRect(0, 0, tools.Screen.screenWidth + 16, tools.Screen.screenHeight + 16 + (16 - tools.Screen.screenHeight % 16));
            case 1:
                this.loadScene(this.graphics);
                // Restarts the frame counter used for HUD and message timing.
                frameCount = 2;
                this.ready = true;
                return true;
            default:
                ++this.step;
                return false;
        }
    }

    public final void keyPressed(int keyCode) {
        // Nothing is handled while GameEngine reports input locked or when phase is not 0.
        if (!GameEngine.isInputLocked()) {
            if (this.phase == 0) {
                // The confirm key (-20 or '5') advances an open dialog, and is consumed here while
                // dialog.update reports it unfinished. Once finished, the dialog closes; for an
                // object whose message is "101" or "102", the position is saved before scene 4 is
                // entered so resume can restore it.
                if ((keyCode == -20 || keyCode == '5') && this.dialogOpen) {
                    boolean finished = this.dialog.update();
                    if (!finished) {
                        return;
                    }

                    this.dialogOpen = false;
                    frameCount = 0;
                    if (currentEntity != null && (currentEntity.message.equals("101") || currentEntity.message.equals("102"))) {
                        this.saveState();
                        this.owner.enterScene(4);
                    }
                }

                // Direction keys pressed while a dialog is open still set pendingKey; update only
                // acts on it once dialogOpen is false.
                if (!this.messageShowing && !this.messagePending) {
                    switch (KeyState.normalizeKey(keyCode)) {
                        // Saves the position before entering scene 3 so resume can restore it.
                        case -21:
                            this.saveState();
                            this.owner.enterScene(3);
                            break;
                        case -6:
                        case '8':
                            // Each direction picks its walk sequence and sets pendingKey to the
                            // matching code; update does the moving. Both the soft key code and
                            // the digit are listed for each direction.
                            this.hero.setSequence(Sprite.heroWalkFrames[1]);
                            this.pendingKey = -6;
                            break;
                        case -5:
                        case '6':
                            this.hero.setSequence(Sprite.heroWalkFrames[3]);
                            this.pendingKey = -5;
                            break;
                        case -2:
                        case '4':
                            this.hero.setSequence(Sprite.heroWalkFrames[2]);
                            this.pendingKey = -2;
                            break;
                        case -1:
                        case '2':
                            this.hero.setSequence(Sprite.heroWalkFrames[0]);
                            this.pendingKey = -1;
                            break;
                        case '1':
                            // '1' asks Utils.tickTimedItem and, when it returns true, calls
                            // restore(100, 0) on the GameState hero; either way it falls through
                            // into the empty default, which does nothing.
                            if (Utils.tickTimedItem()) {
                                GameState.hero.restore(100, 0);
                                System.out.println("===================1111111111");
                            } else {
                                System.out.println("===================22222222");
                            }
                        default:
                    }
                }
            }

        }
    }

    /**
     * Only releasing the key that set pendingKey stops the walk, so letting go of an older key
     * while a newer direction is held changes nothing. The idle frame is the first frame of that
     * direction's six-frame row (0, 6, 12 or 18), the same layout that update and loadScene
     * assume.
     */
    public final void keyReleased(int keyCode) {
        if (this.phase == 0 && this.pendingKey == KeyState.normalizeKey(keyCode) && (keyCode == -1 || keyCode == -6 || keyCode == -2 || keyCode == -5 || keyCode == '2' || keyCode == '4' || keyCode == '6' || keyCode == '8')) {
            switch (keyCode) {
                case -6:
                case '8':
                    this.hero.setSequence(null);
                    this.hero.setFrame(6);
                    break;
                case -5:
                case '6':
                    this.hero.setSequence(null);
                    this.hero.setFrame(18);
                    break;
                case -2:
                case '4':
                    this.hero.setSequence(null);
                    this.hero.setFrame(12);
                    break;
                case -1:
                case '2':
                    this.hero.setSequence(null);
                    this.hero.setFrame(0);
            }

            this.pendingKey = 0;
        }

    }

    /**
     * Paints in layers: black background, the tile buffer, objects behind the hero, the hero,
     * objects in front, the HUD strip, then either the dialog or the current message.
     */
    public final void render(Graphics g) {
        if (this.phase == 0) {
            clearScreen(g, 0);
            g.setClip(0, 0, tools.Screen.screenWidth, tools.Screen.screenHeight);
            // A negative offset counts as lying in the tile before, so the shift is -16 - offset:
            // offsetX -4 shifts by -12, while offsetX 5 shifts by -5.
            g.translate(GameEngine.offsetX < 0 ? -16 - GameEngine.offsetX : -GameEngine.offsetX, GameEngine.offsetY < 0 ? -16 - GameEngine.offsetY : -GameEngine.offsetY);
            // the map buffer wraps around, so it is drawn in four quadrants
            g.drawImage(this.mapImage, -this.map.bufferCol * 16, -this.map.bufferRow * 16, 0);
            // With cols 16 and bufferCol 5, the first copy starts at x -80 and shows buffer
            // columns 5 to 15 at the left. This copy starts at x 176 and puts columns 0 to 4 right
            // after them, and the two lower copies do the same for rows.
            g.drawImage(this.mapImage, (this.map.cols - this.map.bufferCol) * 16, -this.map.bufferRow * 16, 0);
            g.drawImage(this.mapImage, -this.map.bufferCol * 16, (this.map.rows - this.map.bufferRow) * 16, 0);
            g.drawImage(this.mapImage, (this.map.cols - this.map.bufferCol) * 16, (this.map.rows - this.map.bufferRow) * 16, 0);
            // Undoes the shift so sprites draw in screen coordinates.
            g.translate(-(GameEngine.offsetX < 0 ? -16 - GameEngine.offsetX : -GameEngine.offsetX), -(GameEngine.offsetY < 0 ? -16 - GameEngine.offsetY : -GameEngine.offsetY));
            this.paintEntities(g, false, this.hero);
            this.hero.paint(g);
            this.paintEntities(g, true, this.hero);
            // frameCount % 5 > 3 holds only when the remainder is 4, so the strip rises 2 pixels
            // on one update in five.
            ImageDraw.drawTileHorizontal(g, this.duiImage, 0, 16, 16, 0, tools.Screen.screenHeight - 16 - (frameCount % 5 > 3 ? 2 : 0));
            // An open dialog hides any message, and a message is drawn only if its current slot
            // holds text.
            if (this.dialogOpen) {
                this.dialog.paint(g);
            } else if ((this.messageShowing || this.messagePending) && this.messages[this.messageIndex] != null) {
                g.setClip(0, 0, tools.Screen.screenWidth, tools.Screen.screenHeight);
                Utils.drawOutlinedText(g, this.messages[this.messageIndex], 0, -1, Utils.textFont, tools.Screen.halfScreenWidth, tools.Screen.halfScreenHeight);
            }

        }
    }

    /**
     * collectVisibleEntities and the frame counter run on every call, even while paused or with a
     * dialog open, so render always gets a fresh list.
     */
    public final void update() {
        if (this.phase == 0) {
            this.collectVisibleEntities();
            ++frameCount;
            // The else branch below runs whenever a dialog is open, the game is paused, or the
            // screen is still settling after a load.
            if (!this.dialogOpen && !control.GameState.paused && !this.ready) {
                // Every 15th frame the message advances. The ++ only runs when the current slot
                // holds text, and the sequence ends at the first empty slot or after slot 5. With
                // slots 0 and 1 filled, frame 15 moves to slot 1, frame 30 to slot 2, and frame 45
                // finds slot 2 empty and clears everything.
                if ((this.messageShowing || this.messagePending) && !this.dialogOpen && frameCount % 15 == 0 && (this.messages[this.messageIndex] == null || ++this.messageIndex > 5)) {
                    for (int slot = 0; slot < 6; ++slot) {
                        this.messages[slot] = null;
                    }

                    this.messageShowing = false;
                    this.messagePending = false;
                    this.messageIndex = 0;
                }

                // The hero walks 4 pixels on screen until it reaches the middle, after which the
                // map scrolls instead; when scroll refuses at the map edge, the sprite moves.
                // Scrolling happens inside the test, so moveHero has to undo it if the new spot is
                // blocked.
                if (this.pendingKey != 0 && !this.messageShowing && !this.messagePending) {
                    if (this.pendingKey == -1) {
                        if (this.hero.getY() > tools.Screen.halfScreenHeight - 16) {
                            this.hero.move(0, -4);
                            lastResult = this.moveHero(1, 0, -4, 0);
                        } else if (this.map.scroll(0, -4, 0, this.graphics)) {
                            lastResult = this.moveHero(0, 0, -4, 0);
                        } else {
                            this.hero.move(0, -4);
                            lastResult = this.moveHero(1, 0, -4, 0);
                        }
                    } else if (this.pendingKey == -6) {
                        if (this.hero.getY() < tools.Screen.halfScreenHeight - 16) {
                            this.hero.move(0, 4);
                            lastResult = this.moveHero(1, 0, 4, 1);
                        } else if (this.map.scroll(0, 4, 0, this.graphics)) {
                            lastResult = this.moveHero(0, 0, 4, 1);
                        } else {
                            this.hero.move(0, 4);
                            lastResult = this.moveHero(1, 0, 4, 1);
                        }
                    } else if (this.pendingKey == -2) {
                        if (this.hero.getX() > tools.Screen.halfScreenWidth - 6) {
                            this.hero.move(-4, 0);
                            lastResult = this.moveHero(1, -4, 0, 2);
                        } else if (this.map.scroll(-4, 0, 0, this.graphics)) {
                            lastResult = this.moveHero(0, -4, 0, 2);
                        } else {
                            this.hero.move(-4, 0);
                            lastResult = this.moveHero(1, -4, 0, 2);
                        }
                    } else if (this.pendingKey == -5) {
                        // The same rule as the other directions folded into one test: scroll is
                        // only tried once the hero is at or past the middle.
                        if (this.hero.getX() < tools.Screen.halfScreenWidth - 6 || !this.map.scroll(4, 0, 0, this.graphics)) {
                            this.hero.move(4, 0);
                            lastResult = this.moveHero(1, 4, 0, 3);
                        } else {
                            lastResult = this.moveHero(0, 4, 0, 3);
                        }
                    }

                    // The walk animation advances even when moveHero undid the step.
                    this.hero.nextFrame();
                    // result codes: 2-9 blocking tile, 10 battle, 11-30 exit to another map, 31-60 scene object
                    if (lastResult != 0) {
                        // Codes 2 to 9 open the fixed dialog "1" with the same layout as object
                        // dialogs.
                        if (lastResult > 1 && lastResult < 10) {
                            // No object's dialog is open, so closing this one opens no shop.
                            currentEntity = null;
                            this.dialog = new DialogBox(null, 2, 1, 10);
                            this.dialog.show("1", 0, 0, 60, 28, 33);
                            this.dialogOpen = true;
                        } else if (lastResult == 10) {
                            // Code 10 saves the position so resume can return here after scene 1.
                            this.saveState();
                            this.owner.enterScene(1);
                        } else if (lastResult > 10 && lastResult < 31) {
                            // Codes 11 to 30 index the exit table from 0. Code 12 reads exits[1],
                            // whose first value becomes the map number and whose second becomes
                            // the entry point that loadScene uses once scene 0 starts.
                            control.GameState.mapNumber = this.scene.exits[lastResult - 11][0];
                            control.GameState.entryIndex = this.scene.exits[lastResult - 11][1];
                            this.owner.enterScene(0);
                        } else if (lastResult > 30 && lastResult < 61) {
                            // Codes 31 to 60 name a scene object; returning skips the contact pass
                            // for this frame.
                            this.showEntityDialog();
                            return;
                        }
                    }
                } else if (this.hero.frameIndex == 5 || this.hero.frameIndex == 11 || this.hero.frameIndex == 17 || this.hero.frameIndex == 23) {
                    // Standing on the last frame of a row (5, 11, 17 or 23, where stepEntity and
                    // resolveBlocked leave the hero) turns back to that row's first frame.
                    this.hero.setFrame(this.hero.frameIndex - 5);
                }

                // Contact is only checked while no dialog is open; the object movement below runs
                // either way.
                for (int index = 0; index < this.entities.size(); ++index) {
                    Entity entity = (Entity) this.entities.elementAt(index);
                    if (!this.dialogOpen) {
                        // Only living, visible objects of type 100 or above that overlap the hero
                        // count, and objects already marked dead fail this test. collidesWith gets
                        // the view origin so map and screen coordinates can be compared.
                        if (entity.type >= 100 && !entity.dead && entity.visible && (entity.type < 1 || entity.type > 3) && entity.collidesWith(this.hero, this.map.getViewX(), this.map.getViewY())) {
                            if (entity.type >= 100) {
                                // When unlocked, a touch on types 100 to 104 marks them hit, shows
                                // a type-specific frame and deals damage at no energy cost (cost
                                // 0). Damage is Hero.attackPower minus the object's range, and a
                                // negative result is replaced by 2: attack 5 against range 8 deals
                                // 2, so health 10 becomes 8.
                                if (entity.type == 100 && !entity.locked) {
                                    entity.hit = true;
                                    entity.setFrame(1);
                                    entity.stats.maxHealth = consumeCost(Hero.attackPower - entity.stats.range, entity.stats.maxHealth, 0);
                                } else if (entity.type == 101 && !entity.locked) {
                                    entity.hit = true;
                                    entity.setFrame(3);
                                    entity.stats.maxHealth = consumeCost(Hero.attackPower - entity.stats.range, entity.stats.maxHealth, 0);
                                } else if (entity.type == 102 && !entity.locked) {
                                    entity.hit = true;
                                    entity.setFrame(3);
                                    entity.stats.maxHealth = consumeCost(Hero.attackPower - entity.stats.range, entity.stats.maxHealth, 0);
                                } else if (entity.type == 103 && !entity.locked) {
                                    entity.hit = true;
                                    entity.setFrame(2);
                                    entity.stats.maxHealth = consumeCost(Hero.attackPower - entity.stats.range, entity.stats.maxHealth, 0);
                                } else if (entity.type == 104 && !entity.locked) {
                                    entity.hit = true;
                                    entity.setFrame(3);
                                    entity.stats.maxHealth = consumeCost(Hero.attackPower - entity.stats.range, entity.stats.maxHealth, 0);
                                } else if (entity.type > 104) {
                                    // Types above 104 are pushed, or push back, through
                                    // stepEntity.
                                    this.stepEntity(entity);
                                }

                                // When an object's health reaches zero it is marked dead, and it
                                // pays out its speed stat into the score and its cooldown stat
                                // into the money. This happens on every frame the contact
                                // persists, so the payout repeats.
                                if (entity.stats.maxHealth <= 0) {
                                    entity.dead = true;
                                    GameState.score += entity.stats.speed;
                                    GameState.money += entity.stats.cooldown;
                                }
                            } else if (!entity.locked) {
                                this.showEntityMessage(entity);
                                this.pendingKey = 0;
                            }
                        } else if (entity.hit) {
                            // When contact ends, the hit flag clears and hitTimer restarts at 16;
                            // clearing hit lets an enemy move again in the step below.
                            entity.hit = false;
                            entity.hitTimer = 16;
                        }
                    }

                    // Objects of type 4, and any that are locked or frozen, never move by
                    // themselves. Types 100 to 104 never move either; enemies from 105 stay still
                    // while they are hit or dead.
                    if (entity.type != 4 && !entity.locked && !entity.frozen) {
                        if (entity.type >= 100) {
                            if ((entity.type < 100 || entity.type >= 105) && !entity.hit && !entity.dead) {
                                entity.updateEnemy(this.map);
                            }
                        } else {
                            // Unlocked, unfrozen objects below type 100, other than type 4, walk
                            // as NPCs.
                            entity.updateNpc(this.map);
                        }
                    }
                }

            } else {
                // In the settle branch, the sixth consecutive call clears ready. paused is cleared
                // on every call here, so the first update that sees it clears it; readyFrames also
                // counts while a dialog is open.
                if (++this.readyFrames > 5) {
                    this.ready = false;
                    this.readyFrames = 0;
                }

                control.GameState.paused = false;
            }
        }
    }

    /**
     * Frees the scene and map data and drops both images, which step 0 of init or resume creates
     * again.
     */
    public final void release() {
        if (this.scene != null) {
            this.scene.release();
        }

        if (this.map != null) {
            this.map.release();
        }

        this.duiImage = null;
        this.mapImage = null;
        System.gc();
    }

    // mode 0 scrolls the map, mode 1 moves the hero sprite; a blocked step is undone
    private int moveHero(int mode, int dx, int dy, int direction) {
        int blockingTile;
        if ((blockingTile = this.hero.getBlockingTile(this.map.collision, 16, 16, 0, this.map.getViewX(), this.map.getViewY())) != 0) {
            if (mode == 0) {
                this.map.scroll(-dx, -dy, blockingTile, this.graphics);
            } else {
                this.hero.move(-dx, -dy);
            }
        } else if (mode == 1) {
            this.recordPath(direction);
        } else {
            this.recordPath(direction);
            // After a scroll the view moved instead of the hero, so the seven entries before the
            // newest are shifted by -dx, -dy to stay on the same map spot in screen terms. If the
            // newest slot is 3, slots 2, 1, 0, 8, 7, 6 and 5 shift, and slot 4, the oldest, does
            // not.
            int slot = this.historyIndex - 1 < 0 ? 8 : this.historyIndex - 1;

            for (int count = 0; count < 7; ++count) {
                this.pathHistory[slot][0] += -dx;
                this.pathHistory[slot][1] += -dy;
                slot = slot - 1 < 0 ? 8 : slot - 1;
            }
        }

        return blockingTile;
    }

    private void recordPath(int direction) {
        // Advances the ring before writing, so after slot 8 the next write goes to slot 0.
        this.historyIndex = ++this.historyIndex % 9;
        this.pathHistory[this.historyIndex][0] = this.hero.getX();
        this.pathHistory[this.historyIndex][1] = this.hero.getY();
        this.pathHistory[this.historyIndex][2] = direction;
    }

    private void loadScene(Graphics target) {
        // Needs the buffer graphics to exist. Loads scene and map data for GameState.mapNumber,
        // centers the view, places the hero and draws the tiles into target.
        this.scene = new Scene();
        // The map view is one tile wider than the screen and one or two tiles taller, so a 240 by
        // 300 screen gives 16 by 20 tiles, the same size as mapImage.
        this.map = new GameEngine(tools.Screen.screenWidth / 16 + 1, tools.Screen.screenHeight / 16 + 1 + (tools.Screen.screenHeight % 16 > 0 ? 1 : 0));
        RecordStoreManager store;
        // When GameState.won is set, the map number comes from entry 0 of the stored stats instead
        // of the current one.
        if (control.GameState.won) {
            store = new RecordStoreManager();
            store.open();
            control.GameState.mapNumber = store.loadStats()[0];
            store.close();
        }

        // A failed load is only printed, and the code below then reads whatever the scene and map
        // hold.
        try {
            this.scene.load("/script/scene" + control.GameState.mapNumber + ".bin");
            this.map.load("/script/map" + control.GameState.mapNumber + ".bin");
            System.gc();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The hero starts at the entry point's tile converted to screen pixels. With entry tile
        // (10, 5), 16-pixel tiles and a view origin of (64, 32), x is 160 - 64 + 16 = 112 and y is
        // 80 - 32 - 8 = 40.
        this.map.centerOn(this.scene.entryPoints[control.GameState.entryIndex][0], this.scene.entryPoints[control.GameState.entryIndex][1]);
        int heroX = this.scene.entryPoints[control.GameState.entryIndex][0] * this.map.tileWidth - this.map.getViewX() + 16;
        int heroY = this.scene.entryPoints[control.GameState.entryIndex][1] * this.map.tileHeight - this.map.getViewY() - 8;
        if (control.GameState.won) {
            store = new RecordStoreManager();
            store.open();
            this.savedPosition = store.loadStats();
            // Overrides the entry point with the stored view and hero position. A negative offset
            // belongs to the tile before, as in render, so the tile is lowered by one while
            // drawTiles runs, and the stored value is put back after it.
            GameEngine.tileX = this.savedPosition[3] < 0 ? this.savedPosition[1] - 1 : this.savedPosition[1];
            GameEngine.tileY = this.savedPosition[4] < 0 ? this.savedPosition[2] - 1 : this.savedPosition[2];
            GameEngine.offsetX = this.savedPosition[3];
            GameEngine.offsetY = this.savedPosition[4];
            heroX = this.savedPosition[5];
            heroY = this.savedPosition[6];
            store.close();
            // Clears won, so later loads use the entry points again.
            control.GameState.won = !control.GameState.won;
        }

        this.hero = new Sprite(Utils.loadImage("/game/hero.png"), 16, 28);
        this.hero.setPosition(heroX, heroY);
        this.hero.setBounds(3, 16, 10, 10);
        this.hero.speed = GameState.hero.speed;
        this.hero.setSequence(null);
        // Facing comes from the entry point's third value, times six frames per row.
        this.hero.setFrame(this.scene.entryPoints[control.GameState.entryIndex][2] * 6);
        this.pathHistory = new int[9][3];

        // Fills slots 7 down to 0 with the start position and facing and leaves slot 8 at zero, so
        // with historyIndex 7 the next recordPath writes slot 8.
        for (int index = 0; index < 8; ++index) {
            this.pathHistory[7 - index][0] = this.hero.getX();
            this.pathHistory[7 - index][1] = this.hero.getY();
            this.pathHistory[7 - index][2] = this.scene.entryPoints[control.GameState.entryIndex][2];
        }

        this.historyIndex = 7;
        this.dialog = new DialogBox(null, 2, 0, 10);
        this.map.drawTiles(target);
        if (this.savedPosition != null) {
            GameEngine.tileX = this.savedPosition[1];
            GameEngine.tileY = this.savedPosition[2];
        }

    }

    /**
     * Rebuilds the screen on return from another scene using savedState, so saveState must run
     * before leaving. Step 0 recreates the buffer and returns false. Step 1 reloads only the map,
     * keeping the loaded scene, restores the view and hero, redraws, and returns true without
     * advancing step; any other step only increments step.
     */
    public final boolean resume() {
        switch (this.step) {
            case 0:
                this.duiImage = Utils.loadImage("/menu/dui.png");
                this.mapImage = Image.createImage(tools.Screen.screenWidth + 16, tools.Screen.screenHeight + 16 + (16 - tools.Screen.screenHeight % 16));
                this.graphics = this.mapImage.getGraphics();
                this.graphics.setColor(0);
                this.graphics.setClip(0, 0, tools.Screen.screenWidth + 16, tools.Screen.screenHeight + 16 + (16 - tools.Screen.screenHeight % 16));
                this.graphics.fillRect(0, 0, tools.Screen.screenWidth + 16, tools.Screen.screenHeight + 16 + (16 - tools.Screen.screenHeight % 16));
                break;
            case 1:
                try {
                    this.map.load("/script/map" + control.GameState.mapNumber + ".bin");
                    System.gc();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Same adjustment as in loadScene: the tile is lowered by one for a negative
                // offset while drawing, and the saved tile is restored afterwards.
                GameEngine.tileX = this.savedState[2] < 0 ? this.savedState[0] - 1 : this.savedState[0];
                GameEngine.tileY = this.savedState[3] < 0 ? this.savedState[1] - 1 : this.savedState[1];
                GameEngine.offsetX = this.savedState[2];
                GameEngine.offsetY = this.savedState[3];
                this.hero = new Sprite(Utils.loadImage("/game/hero.png"), 16, 28);
                this.hero.setPosition(this.savedState[4], this.savedState[5]);
                this.hero.setBounds(3, 16, 10, 10);
                this.hero.speed = GameState.hero.speed;
                this.hero.setSequence(null);
                // saveState always stores 1 here, so the hero comes back on frame 1.
                this.hero.setFrame(this.savedState[6]);
                this.pendingKey = 0;
                // The buffer was rebuilt from scratch, so its ring position restarts at 0 before
                // drawTiles fills it.
                this.map.bufferCol = 0;
                this.map.bufferRow = 0;
                this.map.drawTiles(this.graphics);
                GameEngine.tileX = this.savedState[0];
                GameEngine.tileY = this.savedState[1];
                frameCount = 2;
                this.ready = true;
                return true;
            default:
                break;
        }

        ++this.step;
        return false;
    }

    private static void clearScreen(Graphics g, int color) {
        g.setColor(color);
        g.setClip(0, 0, tools.Screen.screenWidth, tools.Screen.screenHeight);
        g.fillRect(0, 0, tools.Screen.screenWidth, tools.Screen.screenHeight);
    }

    /**
     * Looks up the object whose key equals lastResult (31 to 60) and opens its dialog unless its
     * message is "0". Nothing happens while GameEngine reports events locked. Setting
     * currentEntity lets keyPressed act on "101" and "102" when the dialog closes.
     */
    private void showEntityDialog() {
        if (!GameEngine.isEventLocked()) {
            String key = Integer.toString(lastResult);
            currentEntity = (Entity) this.scene.objects.get(key);
            if (!currentEntity.message.equals("0")) {
                this.dialog = new DialogBox(null, 2, 1, 10);
                this.dialog.show(currentEntity.message, 0, 0, 60, 28, 33);
                this.dialogOpen = true;
            }

            this.messageIndex = 0;
        }
    }

    /**
     * Works like showEntityDialog for an object already in hand, but leaves currentEntity
     * unchanged and ignores the event lock.
     */
    private void showEntityMessage(Entity entity) {
        if (!entity.message.equals("0")) {
            this.dialog = new DialogBox(null, 2, 1, 10);
            this.dialog.show(entity.message, 0, 0, 60, 28, 33);
            this.dialogOpen = true;
        }

        this.messageIndex = 0;
    }

    /**
     * Must run before any scene change that resume will return from; the hero's current frame is
     * not kept.
     */
    private void saveState() {
        this.savedState[0] = GameEngine.tileX;
        this.savedState[1] = GameEngine.tileY;
        this.savedState[2] = GameEngine.offsetX;
        this.savedState[3] = GameEngine.offsetY;
        this.savedState[4] = this.hero.getX();
        this.savedState[5] = this.hero.getY();
        this.savedState[6] = 1;
    }

    // gathers the objects near the view, kept sorted by their y position for painting
    private void collectVisibleEntities() {
        if (this.entities != null) {
            this.entities.removeAllElements();
        }

        for (int index = 0; index < this.scene.objects.size(); ++index) {
            String key = Integer.toString(index + 31);
            Entity entity;
            if ((!(entity = (Entity) this.scene.objects.get(key)).dead || entity.deathFrame <= 3) && (entity.type >= 100 && entity.type <= 105 || entity.getY() - GameEngine.offsetY - GameEngine.tileY * 16 > -32 && entity.getY() - GameEngine.offsetY - GameEngine.tileY * 16 < tools.Screen.screenHeight + 32 && entity.getX() - GameEngine.offsetX - GameEngine.tileX * 16 > -32 && entity.getX() - GameEngine.offsetX - GameEngine.tileX * 16 < tools.Screen.screenWidth + 32)) {
                if (this.entities.size() != 0) {
                    int size = this.entities.size();
                    for (int slot = 0; slot < size; ++slot) {
                        // Insertion goes before the first entry whose y is not smaller or whose
                        // type is 3, so an equal y puts the newcomer first and type 3 objects
                        // drift to the end. With ys 10 and 40, y 25 goes to slot 1, and y 50 is
                        // appended after the last comparison.
                        if (entity.getY() <= ((Entity) this.entities.elementAt(slot)).getY() || ((Entity) this.entities.elementAt(slot)).type == 3) {
                            this.entities.insertElementAt(entity, slot);
                            break;
                        }

                        if (slot == size - 1) {
                            this.entities.addElement(entity);
                        }
                    }
                } else {
                    this.entities.addElement(entity);
                }
            }
        }
    }

    /**
     * Paints the list in map coordinates and also updates the collision grid from invisible
     * objects. The back pass takes objects whose y + 16 is at or above the hero's feet (hero map y
     * + 28); the front pass takes those whose y + 15 is at or below them. Type 2 is always painted
     * behind and type 3 always in front.
     */
    private void paintEntities(Graphics g, boolean front, Sprite player) {
        g.translate(-GameEngine.offsetX - GameEngine.tileX * 16, -GameEngine.offsetY - GameEngine.tileY * 16);

        for (int index = 0; index < this.entities.size(); ++index) {
            Entity entity;
            if ((entity = (Entity) this.entities.elementAt(index)).visible) {
                if (front) {
                    if (entity.type != 2 && (entity.getY() + 15 >= player.getY() + GameEngine.offsetY + GameEngine.tileY * 16 + 28 || entity.type == 3)) {
                        entity.paint(g);
                    }
                } else if (entity.type != 3 && (entity.getY() + 16 <= player.getY() + GameEngine.offsetY + GameEngine.tileY * 16 + 28 || entity.type == 2)) {
                    entity.paint(g);
                }
            } else {
                short[] row;
                int column;
                short value;
                // An invisible type 5 object sets the collision cell at (x / 16 + 1, y / 16 + 1)
                // to 1, and type 6 sets it to 0; both passes write it on every frame.
                if (entity.type == 5) {
                    row = this.map.collision[entity.getY() / 16 + 1];
                    column = entity.getX() / 16 + 1;
                    value = 1;
                } else {
                    if (entity.type != 6) {
                        continue;
                    }

                    row = this.map.collision[entity.getY() / 16 + 1];
                    column = entity.getX() / 16 + 1;
                    value = 0;
                }

                row[column] = value;
            }
        }

        g.translate(GameEngine.offsetX + GameEngine.tileX * 16, GameEngine.offsetY + GameEngine.tileY * 16);
    }

    public final void releaseMap() {
        this.map.release();
    }

    /**
     * Takes cost from Hero.energy and returns health minus damage. A negative cost becomes 1 and a
     * negative damage becomes 2, while 0 stays 0: cost -2 charges 1, damage -3 removes 2.
     */
    private static int consumeCost(int damage, int health, int cost) {
        if (cost < 0) {
            cost = 1;
        }

        Hero.energy -= cost;
        if (damage < 0) {
            damage = 2;
        }

        return health - damage;
    }

    /**
     * Handles touch with an object above type 104 according to pendingKey. Walking into it pushes
     * it along. When the object is on the side the hero is moving away from, or when no key is
     * held, resolveBlocked lets the object shove the hero instead.
     */
    private void stepEntity(Entity entity) {
        if (!GameEngine.isInputLocked()) {
            // A held direction marks the object hit, which stops it moving on its own in update.
            if (this.pendingKey != 0) {
                entity.hit = true;
            }

            // Distances between the object's foot line (y + 16 - footOffset) and the hero's map
            // position; the distance across the walking axis decides between a glancing push and a
            // full push.
            int distanceY = Math.abs(entity.getY() + 16 - entity.footOffset - (this.hero.getY() + GameEngine.offsetY + GameEngine.tileY * 16));
            int distanceX = Math.abs(entity.getX() - (this.hero.getX() + GameEngine.offsetX + GameEngine.tileX * 16));
            int blockingTile;
            switch (this.pendingKey) {
                case -6:
                    // The object's foot line is above the hero while the hero walks toward larger
                    // y, so the hero is shoved back instead of pushing.
                    if (entity.getY() + 16 - entity.footOffset < this.hero.getY() + GameEngine.offsetY + GameEngine.tileY * 16) {
                        this.resolveBlocked(entity);
                        this.pendingKey = 0;
                        return;
                    } else {
                        // More than 4 pixels off line, the object slides by hero.speed. If it hits
                        // a wall it slides back and the hero recoils by hero.speed, using update's
                        // sprite-or-scroll rule. This path deals damage at no energy cost and
                        // keeps pendingKey, so the push repeats next frame.
                        if (distanceX > 4) {
                            entity.setSequence(null);
                            entity.setFrame(3 + entity.direction * 4);
                            entity.move(0, this.hero.speed);
                            if ((blockingTile = entity.getBlockingTile(this.map.collision, 16, 16, 0, 0, -12)) != 0) {
                                entity.move(0, -this.hero.speed);
                                if (this.hero.getY() > tools.Screen.halfScreenHeight - 16 || !this.map.scroll(0, -this.hero.speed, 0, this.graphics)) {
                                    this.hero.move(0, -this.hero.speed);
                                    lastResult = this.moveHero(1, 0, -this.hero.speed, 0);
                                } else {
                                    lastResult = this.moveHero(0, 0, -this.hero.speed, 0);
                                }
                            }

                            entity.stats.maxHealth = consumeCost(Hero.attackPower - entity.stats.range, entity.stats.maxHealth, 0);
                            return;
                        }

                        // Within 4 pixels, the object is driven hero.speed + 2 (undone at a wall)
                        // and the hero recoils twice its speed: with speed 4 the object moves 6
                        // and the hero moves back 8. The hero then shows the last frame of its
                        // row, which update turns back to the row start once pendingKey is
                        // cleared.
                        entity.setSequence(null);
                        entity.setFrame(3 + entity.direction * 4);
                        entity.move(0, this.hero.speed + 2);
                        if ((blockingTile = entity.getBlockingTile(this.map.collision, 16, 16, 0, 0, -12)) != 0) {
                            entity.move(0, -(this.hero.speed + 2));
                        }

                        if (this.hero.getY() > tools.Screen.halfScreenHeight - 16 || !this.map.scroll(0, -this.hero.speed * 2, 0, this.graphics)) {
                            this.hero.move(0, -this.hero.speed * 2);
                            lastResult = this.moveHero(1, 0, -this.hero.speed * 2, 0);
                        } else {
                            lastResult = this.moveHero(0, 0, -this.hero.speed * 2, 0);
                        }

                        this.hero.setSequence(null);
                        this.hero.setFrame(11);
                    }
                    break;
                // The other three cases mirror this one along their own axis: the side check, the
                // 4-pixel test across the axis, the slide, and the recoil.
                case -5:
                    if (entity.getX() < this.hero.getX() + GameEngine.offsetX + GameEngine.tileX * 16) {
                        this.resolveBlocked(entity);
                        this.pendingKey = 0;
                        return;
                    } else {
                        if (distanceY > 4) {
                            entity.setSequence(null);
                            entity.setFrame(3 + entity.direction * 4);
                            entity.move(this.hero.speed, 0);
                            if ((blockingTile = entity.getBlockingTile(this.map.collision, 16, 16, 0, 0, -12)) != 0) {
                                entity.move(-this.hero.speed, 0);
                                if (this.hero.getX() > tools.Screen.halfScreenWidth - 6 || !this.map.scroll(-this.hero.speed, 0, 0, this.graphics)) {
                                    this.hero.move(-this.hero.speed, 0);
                                    lastResult = this.moveHero(1, -this.hero.speed, 0, 2);
                                } else {
                                    lastResult = this.moveHero(0, -this.hero.speed, 0, 2);
                                }
                            }

                            entity.stats.maxHealth = consumeCost(Hero.attackPower - entity.stats.range, entity.stats.maxHealth, 0);
                            return;
                        }

                        entity.setSequence(null);
                        entity.setFrame(3 + entity.direction * 4);
                        entity.move(this.hero.speed + 2, 0);
                        if ((blockingTile = entity.getBlockingTile(this.map.collision, 16, 16, 0, 0, -12)) != 0) {
                            entity.move(-(this.hero.speed + 2), 0);
                        }

                        if (this.hero.getX() > tools.Screen.halfScreenWidth - 6 || !this.map.scroll(-this.hero.speed * 2, 0, 0, this.graphics)) {
                            this.hero.move(-this.hero.speed * 2, 0);
                            lastResult = this.moveHero(1, -this.hero.speed * 2, 0, 2);
                        } else {
                            lastResult = this.moveHero(0, -this.hero.speed * 2, 0, 2);
                        }

                        this.hero.setSequence(null);
                        this.hero.setFrame(23);
                    }
                    break;
                case -2:
                    if (entity.getX() > this.hero.getX() + GameEngine.offsetX + GameEngine.tileX * 16) {
                        this.resolveBlocked(entity);
                        this.pendingKey = 0;
                        return;
                    } else {
                        if (distanceY > 4) {
                            entity.setSequence(null);
                            entity.setFrame(3 + entity.direction * 4);
                            entity.move(-this.hero.speed, 0);
                            if ((blockingTile = entity.getBlockingTile(this.map.collision, 16, 16, 0, 0, -12)) != 0) {
                                entity.move(this.hero.speed, 0);
                                if (this.hero.getX() < tools.Screen.halfScreenWidth - 6 || !this.map.scroll(this.hero.speed, 0, 0, this.graphics)) {
                                    this.hero.move(this.hero.speed, 0);
                                    lastResult = this.moveHero(1, this.hero.speed, 0, 3);
                                } else {
                                    lastResult = this.moveHero(0, this.hero.speed, 0, 3);
                                }
                            }

                            entity.stats.maxHealth = consumeCost(Hero.attackPower - entity.stats.range, entity.stats.maxHealth, 0);
                            return;
                        }

                        entity.setSequence(null);
                        entity.setFrame(3 + entity.direction * 4);
                        entity.move(-(this.hero.speed + 2), 0);
                        if ((blockingTile = entity.getBlockingTile(this.map.collision, 16, 16, 0, 0, -12)) != 0) {
                            entity.move(this.hero.speed + 2, 0);
                        }

                        if (this.hero.getX() < tools.Screen.halfScreenWidth - 6 || !this.map.scroll(this.hero.speed * 2, 0, 0, this.graphics)) {
                            this.hero.move(this.hero.speed * 2, 0);
                            lastResult = this.moveHero(1, this.hero.speed * 2, 0, 3);
                        } else {
                            lastResult = this.moveHero(0, this.hero.speed * 2, 0, 3);
                        }

                        this.hero.setSequence(null);
                        this.hero.setFrame(17);
                    }
                    break;
                case -1:
                    if (entity.getY() + 16 - entity.footOffset > this.hero.getY() + GameEngine.offsetY + GameEngine.tileY * 16) {
                        this.resolveBlocked(entity);
                        this.pendingKey = 0;
                        return;
                    } else {
                        if (distanceX > 4) {
                            entity.setSequence(null);
                            entity.setFrame(3 + entity.direction * 4);
                            entity.move(0, -this.hero.speed);
                            if ((blockingTile = entity.getBlockingTile(this.map.collision, 16, 16, 0, 0, -12)) != 0) {
                                entity.move(0, this.hero.speed);
                                if (this.hero.getY() < tools.Screen.halfScreenHeight - 16 || !this.map.scroll(0, this.hero.speed, 0, this.graphics)) {
                                    this.hero.move(0, this.hero.speed);
                                    lastResult = this.moveHero(1, 0, this.hero.speed, 1);
                                } else {
                                    lastResult = this.moveHero(0, 0, this.hero.speed, 1);
                                }
                            }

                            entity.stats.maxHealth = consumeCost(Hero.attackPower - entity.stats.range, entity.stats.maxHealth, 0);
                            return;
                        }

                        entity.setSequence(null);
                        entity.setFrame(3 + entity.direction * 4);
                        entity.move(0, -(this.hero.speed + 2));
                        if ((blockingTile = entity.getBlockingTile(this.map.collision, 16, 16, 0, 0, -12)) != 0) {
                            entity.move(0, this.hero.speed + 2);
                        }

                        if (this.hero.getY() < tools.Screen.halfScreenHeight - 16 || !this.map.scroll(0, this.hero.speed * 2, 0, this.graphics)) {
                            this.hero.move(0, this.hero.speed * 2);
                            lastResult = this.moveHero(1, 0, this.hero.speed * 2, 1);
                        } else {
                            lastResult = this.moveHero(0, 0, this.hero.speed * 2, 1);
                        }

                        this.hero.setSequence(null);
                        this.hero.setFrame(5);
                    }
                    break;
                // With no key held, the object pushes the hero through resolveBlocked.
                case 0:
                    this.resolveBlocked(entity);
                    return;
                default:
                    return;
            }

            this.pendingKey = 0;
            // A completed push clears pendingKey and costs the hero size minus defense in energy. If
            // that cost is negative, it becomes 1.
            entity.stats.maxHealth = consumeCost(Hero.attackPower - entity.stats.range, entity.stats.maxHealth, entity.stats.size - Hero.defense);
            // Energy at or below 0 switches the controller to scene 8; resolveBlocked does the
            // same.
            if (Hero.energy <= 0) {
                this.controller.setScene(8);
            }
        }
    }

    // the hero is pushed back away from the entity, which also steps back
    private void resolveBlocked(Entity entity) {
        switch (entity.direction) {
            case 0:
                if (this.hero.getY() > tools.Screen.halfScreenHeight - 16 || !this.map.scroll(0, -this.hero.speed, 0, this.graphics)) {
                    this.hero.move(0, -this.hero.speed);
                    lastResult = this.moveHero(1, 0, -this.hero.speed, 0);
                } else {
                    lastResult = this.moveHero(0, 0, -this.hero.speed, 0);
                }

                // The object steps back by (pushX, pushY) and returns if that lands on a blocking
                // tile.
                entity.move(-entity.pushX, -entity.pushY);
                if (entity.getBlockingTile(this.map.collision, 16, 16, 0, 0, -12) != 0) {
                    entity.move(entity.pushX, entity.pushY);
                }

                this.hero.setSequence(null);
                this.hero.setFrame(11);
                break;
            case 1:
                if (this.hero.getY() < tools.Screen.halfScreenHeight - 16 || !this.map.scroll(0, this.hero.speed, 0, this.graphics)) {
                    this.hero.move(0, this.hero.speed);
                    lastResult = this.moveHero(1, 0, this.hero.speed, 1);
                } else {
                    lastResult = this.moveHero(0, 0, this.hero.speed, 1);
                }

                entity.move(-entity.pushX, -entity.pushY);
                if (entity.getBlockingTile(this.map.collision, 16, 16, 0, 0, -12) != 0) {
                    entity.move(entity.pushX, entity.pushY);
                }

                this.hero.setSequence(null);
                this.hero.setFrame(5);
                break;
            case 2:
                if (this.hero.getX() > tools.Screen.halfScreenWidth - 6 || !this.map.scroll(-this.hero.speed, 0, 0, this.graphics)) {
                    this.hero.move(-this.hero.speed, 0);
                    lastResult = this.moveHero(1, -this.hero.speed, 0, 2);
                } else {
                    lastResult = this.moveHero(0, -this.hero.speed, 0, 2);
                }

                entity.move(-entity.pushX, -entity.pushY);
                if (entity.getBlockingTile(this.map.collision, 16, 16, 0, 0, -12) != 0) {
                    entity.move(entity.pushX, entity.pushY);
                }

                this.hero.setSequence(null);
                this.hero.setFrame(23);
                break;
            case 3:
                if (this.hero.getX() < tools.Screen.halfScreenWidth - 6 || !this.map.scroll(this.hero.speed, 0, 0, this.graphics)) {
                    this.hero.move(this.hero.speed, 0);
                    lastResult = this.moveHero(1, this.hero.speed, 0, 3);
                } else {
                    lastResult = this.moveHero(0, this.hero.speed, 0, 3);
                }

                entity.move(-entity.pushX, -entity.pushY);
                if (entity.getBlockingTile(this.map.collision, 16, 16, 0, 0, -12) != 0) {
                    entity.move(entity.pushX, entity.pushY);
                }

                this.hero.setSequence(null);
                this.hero.setFrame(17);
        }

        // The object takes no damage, and the hero pays size minus defense in energy, or 1 when
        // that is negative: size 6 against defense 4 costs 2, size 3 against defense 5 costs 1.
        entity.stats.maxHealth = consumeCost(0, entity.stats.maxHealth, entity.stats.size - Hero.defense);
        if (Hero.energy <= 0) {
            this.controller.setScene(8);
        }

    }
}
