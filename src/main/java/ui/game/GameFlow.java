/*
 * Runs the in-game session. init is called repeatedly and advances step once per call. On the way
 * it sets up a new game, or one read from the record store, and builds the main GameScreen. It
 * returns true only at step 16. After that, update, render and keys go to the child screen chosen
 * by phase. A scene change sets phase to 1 and pendingScene. The loading phase then releases and
 * creates child screens on fixed phaseTimer ticks, and switches phase once the new screen's init
 * or resume returns true. Game data is shared through static GameState fields.
 */
package ui.game;

import control.GameState;
import javax.microedition.lcdui.Graphics;
import tools.NodeList;

/**
 * In-game container; phase selects the active screen: 0 main, 1 loading, 2 battle, 3 selection, 4
 * menu, 5 shop.
 */
public final class GameFlow extends ui.Screen {
    public EscapeScene battleScreen = null;
    public GameScreen mainScreen = null;
    public GameMenu gameMenu = null;
    public ShopScreen shopScreen = null;
    /**
     * Holds the Hero node; its head is cast to Hero and published as GameState.hero.
     */
    private NodeList sceneStack = new NodeList();
    /**
     * Selects the transition run in phase 1: 0 rebuilds the main screen, 1 opens EscapeScene, 2
     * returns to the main screen, 3 opens GameMenu, 4 opens ShopScreen.
     */
    public int pendingScene = 0;
    public int phase = 0;
    /**
     * Counts updates since the last transition. It drives the transition ticks and the loading
     * marker position.
     */
    public int phaseTimer = 0;
    private int[] menuData;
    /**
     * Stays in 0..4 and wraps at both ends in phase 3.
     */
    public int selectedIndex = 0;
    private int barX = ((tools.Screen.screenWidth - 95) - 5) >> 1;

    public GameFlow(control.GameCanvasView gameCanvasView) {
        // Five pairs of mapNumber and entryIndex, picked by selectedIndex in phase 3.
        this.menuData = new int[]{8, 0, 1, 0, 16, 0, 19, 0, 74, 0};
        this.barX = ((tools.Screen.screenWidth - 95) - 5) >> 1;
        this.controller = gameCanvasView;
    }

    public final boolean init() {
        // Steps without a case only fall through to step++. So 0, 5, 10 and 13 do work, and the
        // call at 16 sets phase 0 and returns true without incrementing. The caller must keep
        // calling until true.
        switch (this.step) {
            case 0:
                GameState.leftItems = new ItemInfo[40];
                GameState.rightItems = new ItemInfo[40];
                // count is the number of stacks in these arrays, so it starts again with them.
                ItemInfo.count = 0;
                this.sceneStack = new NodeList();
                // When GameState.won is false this step fills new-game defaults; when it is true,
                // step 5 loads from the record store instead.
                if (!GameState.won) {
                    GameState.money = 100000;
                    GameState.mapNumber = 1;
                    GameState.entryIndex = 0;
                    // level must be set before new Hero runs, because the constructor calls
                    // reset(0), which derives energy, mana and attack from GameState.level.
                    GameState.level = 1;
                    GameState.score = 0;
                    for (int i = 0; i < GameState.soundFlags.length; i++) {
                        GameState.soundFlags[i] = true;
                    }
                    tools.Utils.addItem(new ItemInfo(4, 3));
                    this.sceneStack.append(new Hero(0, 0));
                    GameState.hero = (Hero) this.sceneStack.head;
                    break;
                }
                break;
            case 5:
                if (GameState.won) {
                    control.rms.RecordStoreManager recordStoreManager = new control.rms.RecordStoreManager();
                    recordStoreManager.open();
                    int[][] loadGrid = recordStoreManager.loadGrid();
                    // Row 0 of the saved grid holds level, score, energy, mana and the equipped
                    // item type, in that order.
                    GameState.level = loadGrid[0][0];
                    GameState.score = loadGrid[0][1];
                    this.sceneStack.append(new Hero(0, 0));
                    GameState.hero = (Hero) this.sceneStack.head;
                    Hero.energy = loadGrid[0][2];
                    GameState.hero.mana = loadGrid[0][3];
                    GameState.hero.equipped = new ItemInfo(loadGrid[0][4], 0);
                    // The equipped item is replaced after construction, so attack power is
                    // recomputed from its attackBonus with the type 0 formula.
                    GameState.hero.updateAttackPower(0);
                    int[][] loadPairs = recordStoreManager.loadPairs();
                    // Each saved pair is a type and an amount, re-added through Utils.addItem.
                    for (int i2 = 0; i2 < loadPairs.length; i2++) {
                        tools.Utils.addItem(new ItemInfo(loadPairs[i2][0], loadPairs[i2][1]));
                    }
                    recordStoreManager.close();
                    break;
                }
                break;
            case 10:
                if (this.mainScreen != null) {
                    this.mainScreen.release();
                }
                this.mainScreen = new GameScreen(this, this.controller);
                break;
            case 13:
                // The main screen's init result is not checked here; step moves on regardless.
                this.mainScreen.init();
                break;
            case 16:
                this.phase = 0;
                return true;
        }
        this.step++;
        return false;
    }

    public final void keyPressed(int i) {
        if (this.phase == 0) {
            this.mainScreen.keyPressed(i);
        } else if (this.phase == 2) {
            this.battleScreen.keyPressed(i);
        } else if (this.phase == 3) {
            // -20 confirms, -6 and -5 move forward and -2 and -1 move back. Any other key is
            // ignored.
            switch (tools.KeyState.normalizeKey(i)) {
                case -20:
                    // Reads the pair at twice the index. For example, selectedIndex 2 reads
                    // menuData[4] = 16 and menuData[5] = 0.
                    GameState.mapNumber = this.menuData[this.selectedIndex * 2];
                    GameState.entryIndex = this.menuData[(this.selectedIndex * 2) + 1];
                    enterScene(0);
                    return;
                default:
                    return;
                case -6:
                case -5:
                    this.selectedIndex++;
                    this.selectedIndex = this.selectedIndex > 4 ? 0 : this.selectedIndex;
                    return;
                case -2:
                case -1:
                    this.selectedIndex--;
                    this.selectedIndex = this.selectedIndex < 0 ? 4 : this.selectedIndex;
                    return;
            }
        } else if (this.phase == 4) {
            this.gameMenu.keyPressed(i);
        } else if (this.phase == 5) {
            this.shopScreen.keyPressed(i);
        }
    }

    public final void keyReleased(int i) {
        // Phases 1 and 3 take no key releases.
        if (this.phase == 0) {
            this.mainScreen.keyReleased(i);
        } else if (this.phase == 2) {
            this.battleScreen.keyReleased(i);
        } else if (this.phase == 4) {
            this.gameMenu.keyReleased(i);
        } else if (this.phase == 5) {
            this.shopScreen.keyReleased(i);
        }
    }

    public final void render(Graphics graphics) {
        if (this.phase == 0) {
            this.mainScreen.render(graphics);
        } else if (this.phase == 2) {
            this.battleScreen.render(graphics);
        } else if (this.phase == 4) {
            this.gameMenu.render(graphics);
        } else if (this.phase == 5) {
            this.shopScreen.render(graphics);
        } else if (this.phase == 1) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, tools.Screen.screenWidth, tools.Screen.screenHeight);
            graphics.setColor(16777215);
            graphics.drawString("读取中.....", tools.Screen.halfScreenWidth, tools.Screen.halfScreenHeight, Graphics.HCENTER | Graphics.BOTTOM);
            for (int i = 0; i < 20; i++) {
                graphics.setColor(16438539);
                graphics.fillRect(this.barX + (i * 5), tools.Screen.halfScreenHeight + 10, 3, 3);
            }
            graphics.setColor(65280);
            graphics.drawRect(this.barX + (this.phaseTimer * 5), tools.Screen.halfScreenHeight + 10, 2, 2);
        }
    }

    public final void enterScene(int nextScene) {
        // phaseTimer restarts so the fixed transition ticks count from this call. The controller's
        // animTick is also zeroed.
        this.phaseTimer = 0;
        this.phase = 1;
        this.pendingScene = nextScene;
        this.controller.animTick = 0;
    }

    public final void update() {
        if (this.phase == 0) {
            this.mainScreen.update();
        } else if (this.phase == 2) {
            this.battleScreen.update();
        } else if (this.phase == 1) {
            if (this.pendingScene == 0) {
                // The old screen is released at tick 2 and the new one built at tick 3. From tick
                // 16, init is polled on every update, and phase stays 1 until it returns true.
                if (this.phaseTimer == 2) {
                    if (this.mainScreen != null) {
                        this.mainScreen.release();
                    }
                } else if (this.phaseTimer == 3) {
                    this.mainScreen = new GameScreen(this, this.controller);
                } else if (this.phaseTimer > 15 && this.mainScreen.init()) {
                    this.phase = 0;
                }
            } else if (this.pendingScene == 1) {
                if (this.phaseTimer == 3) {
                    // Only the map is released; the mainScreen object itself is kept, passed to
                    // the new scene and resumed later by pendingScene 2.
                    this.mainScreen.releaseMap();
                    this.battleScreen = new EscapeScene(this, this.mainScreen);
                } else if (this.phaseTimer > 15 && this.battleScreen.init()) {
                    // paused is cleared on entering the battle, so the energy check on return sees
                    // whatever the battle left there.
                    GameState.paused = false;
                    this.phase = 2;
                }
            } else if (this.pendingScene == 2) {
                if (this.phaseTimer == 3) {
                    // Only the first non-null of gameMenu, shopScreen and battleScreen is
                    // released, checked in that order, and that field is set to null.
                    if (this.gameMenu != null) {
                        this.gameMenu.release();
                        this.gameMenu = null;
                    } else if (this.shopScreen != null) {
                        this.shopScreen.release();
                        this.shopScreen = null;
                    } else if (this.battleScreen != null) {
                        this.battleScreen.release();
                        this.battleScreen = null;
                        // Leaving the battle with no energy while not paused goes to
                        // controller scene 8 instead of resuming.
                        if (!GameState.paused && Hero.energy <= 0) {
                            this.controller.setScene(8);
                            // This return skips the phaseTimer increment for this update.
                            return;
                        }
                    }
                    this.step = 0;
                } else if (this.phaseTimer > 15 && this.mainScreen.resume()) {
                    this.phase = 0;
                }
            } else if (this.pendingScene == 3) {
                if (this.phaseTimer == 3) {
                    this.mainScreen.releaseMap();
                    this.gameMenu = new GameMenu(this.controller, this, this.mainScreen);
                } else if (this.phaseTimer > 15 && this.gameMenu.init()) {
                    this.phase = 4;
                }
            } else if (this.pendingScene == 4) {
                if (this.phaseTimer == 3) {
                    this.mainScreen.releaseMap();
                    this.shopScreen = new ShopScreen(this);
                } else if (this.phaseTimer > 15 && this.shopScreen.init()) {
                    this.phase = 5;
                }
            }
        } else if (this.phase == 4) {
            this.gameMenu.update();
        } else if (this.phase == 5) {
            this.shopScreen.update();
        }
        // Incremented in every phase and wrapped to 0 once it passes 100000.
        this.phaseTimer++;
        if (this.phaseTimer > 100000) {
            this.phaseTimer = 0;
        }
    }

    public final void release() {
        // Only the battle scene is freed, and only while the main screen is active.
        if (this.phase == 0 && this.battleScreen != null) {
            this.battleScreen.release();
            this.battleScreen = null;
        }
        // A collection is requested even when nothing was released.
        System.gc();
    }
}
