/*
 * Runs a shop in three modes: 0 is the buy/sell/leave menu, 1 buys from a fixed item list, 2 sells
 * from the player's stock array in GameState. The constructor picks the items and the stock array
 * by the current entity's code. init loads the three images that both panels draw, and GameFlow
 * only routes render here after init returns true. update recomputes scrollUp and scrollDown from
 * the selected slot and its neighbours, and keys move selected only when the matching flag is set.
 * Leaving writes GameFlow's phase fields directly so its loading phase releases this screen.
 */
package ui.game;

import control.GameState;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ShopScreen extends ui.Screen {
    private int mode = 0;
    private Image[] images = null;
    private GameFlow owner = null;
    private ItemInfo[] items = null;
    /**
     * Refers to the GameState array itself rather than a copy, so selling edits the player's
     * inventory.
     */
    private ItemInfo[] stock = null;
    /**
     * Menu row 0 buy, 1 sell, 2 leave; it is clamped to 0..2 without wrapping.
     */
    public int cursor = 0;
    private int selected = 0;
    private int offsetX = tools.Screen.screenWidth > 128 ? 24 : 0;
    /**
     * Centres a 128-pixel-high layout vertically; a height of 208 gives 40.
     */
    private int offsetY = (tools.Screen.screenHeight - 128) >> 1;
    /**
     * Both message flags stay set until frame passes 5. keyPressed zeroes frame when it sets them.
     */
    private boolean insufficientFunds = false;
    private boolean purchased = false;
    private int frame;
    private int timer;
    /**
     * Recomputed in update. They gate moving selected and make the matching tile bob.
     */
    private boolean scrollUp = false;
    private boolean scrollDown = false;

    public ShopScreen(GameFlow gameFlow) {
        this.owner = gameFlow;
        // Code "102" offers item types 0 to 3 with amount 1 each and sells from rightItems. Code
        // "101" offers type 4 in slot 0 and sells from leftItems. Any other code leaves items and
        // stock null.
        if (GameScreen.currentEntity.code.equals("102")) {
            this.items = new ItemInfo[4];
            for (int i = 0; i < 4; i++) {
                this.items[i] = new ItemInfo(i, 1);
            }
            this.stock = GameState.rightItems;
        } else if (GameScreen.currentEntity.code.equals("101")) {
            this.items = new ItemInfo[4];
            // The loop runs once, for i2 = 4. Slots 1 to 3 stay null, which update reads as the
            // end of the list.
            for (int i2 = 4; i2 < 5; i2++) {
                this.items[0] = new ItemInfo(4, 1);
            }
            this.stock = GameState.leftItems;
        }
    }

    public final void render(Graphics graphics) {
        graphics.setColor(16750950);
        // The clip is reset to the full screen before the background fill.
        graphics.setClip(0, 0, tools.Screen.screenWidth, tools.Screen.screenHeight);
        graphics.fillRect(0, 0, tools.Screen.screenWidth, tools.Screen.screenHeight);
        switch (this.mode) {
            case 0:
                drawMenu(graphics);
                return;
            case 1:
                drawBuyPanel(graphics);
                if (this.purchased) {
                    tools.Utils.drawFrame(graphics, 120, 56, tools.Screen.halfScreenWidth, tools.Screen.halfScreenHeight, 1);
                    tools.Utils.drawStripedText(graphics, "购买成功", tools.Utils.labelFont, tools.Screen.halfScreenWidth, tools.Screen.halfScreenHeight - (tools.Utils.labelFont.getHeight() / 2), Graphics.HCENTER | Graphics.TOP);
                    return;
                }
                return;
            case 2:
                drawSellPanel(graphics);
                return;
            default:
                return;
        }
    }

    private void drawMenu(Graphics graphics) {
        tools.Utils.drawFrame(graphics, 70, 100, tools.Screen.halfScreenWidth, tools.Screen.halfScreenHeight, 1);
        graphics.setColor(6749952);
        // The highlight moves 24 pixels per cursor row, matching the labels drawn 24 apart from
        // halfScreenHeight - 32.
        graphics.fillRect(this.offsetX + 34, (tools.Screen.halfScreenHeight - 34) + (this.cursor * 24), 60, 24);
        tools.Utils.drawStripedText(graphics, "购买", tools.Utils.labelFont, tools.Screen.halfScreenWidth, tools.Screen.halfScreenHeight - 32, Graphics.HCENTER | Graphics.TOP);
        tools.Utils.drawStripedText(graphics, "出售", tools.Utils.labelFont, tools.Screen.halfScreenWidth, tools.Screen.halfScreenHeight - 8, Graphics.HCENTER | Graphics.TOP);
        tools.Utils.drawStripedText(graphics, "离开", tools.Utils.labelFont, tools.Screen.halfScreenWidth, tools.Screen.halfScreenHeight + 16, Graphics.HCENTER | Graphics.TOP);
    }

    private void drawBuyPanel(Graphics graphics) {
        tools.Utils.drawFrame(graphics, 120, 56, this.offsetX + 4, this.offsetY + 2, 0);
        tools.Utils.drawStripedText(graphics, "需要金钱", tools.Utils.labelFont, this.offsetX + 10, this.offsetY + 10, 0);
        tools.Utils.drawStripedText(graphics, "金钱", tools.Utils.labelFont, this.offsetX + 10, this.offsetY + 32, 0);
        // GameState.money is the money total shown in both panels and is what purchases spend.
        tools.Utils.drawDigitsLeft(graphics, this.images[1], 6, 7, this.offsetX + 110, this.offsetY + 37, GameState.money, 6);
        tools.Utils.drawFrame(graphics, 115, 30, this.offsetX + 5, this.offsetY + 60, 0);
        tools.Utils.drawFrame(graphics, 115, 30, this.offsetX + 5, this.offsetY + 92, 0);
        if (this.items[this.selected] != null) {
            tools.Utils.drawStripedText(graphics, this.items[this.selected].name, tools.Utils.labelFont, this.offsetX + 13, this.offsetY + 67, 0);
            tools.Utils.drawStripedText(graphics, this.items[this.selected].description, tools.Utils.labelFont, this.offsetX + 13, this.offsetY + 99, 0);
            tools.Utils.drawDigitsLeft(graphics, this.images[1], 6, 7, this.offsetX + 95, this.offsetY + 73, this.items[this.selected].amount, 1);
            // Total price is unit price times amount, e.g. a price of 30 at amount 4 shows 120.
            tools.Utils.drawDigitsLeft(graphics, this.images[1], 6, 7, this.offsetX + 110, this.offsetY + 15, this.items[this.selected].price * this.items[this.selected].amount, 6);
        }
        // The upper tile bobs by (frame + 2) % 3 while scrollUp is set, and the lower one by frame
        // % 3 while scrollDown is set. The corner tile rises 2 pixels when frame % 5 is 4.
        tools.ImageDraw.drawTileHorizontal(graphics, this.images[0], 1, 13, 8, tools.Screen.halfScreenWidth - 6, (62 - (this.scrollUp ? (this.frame + 2) % 3 : 0)) + this.offsetY);
        tools.ImageDraw.drawTileHorizontal(graphics, this.images[0], 0, 13, 8, tools.Screen.halfScreenWidth - 6, 83 + (this.scrollDown ? this.frame % 3 : 0) + this.offsetY);
        tools.ImageDraw.drawTileHorizontal(graphics, this.images[2], 0, 16, 16, tools.Screen.screenWidth - 24, tools.Screen.screenHeight - 20 - (this.frame % 5 > 3 ? 2 : 0));
        if (this.insufficientFunds) {
            tools.Utils.drawStripedText(graphics, "金钱不足", tools.Utils.labelFont, tools.Screen.halfScreenWidth, tools.Screen.halfScreenHeight, Graphics.HCENTER | Graphics.TOP);
        }
    }

    private void drawSellPanel(Graphics graphics) {
        tools.Utils.drawFrame(graphics, 120, 56, this.offsetX + 4, this.offsetY + 2, 0);
        tools.Utils.drawStripedText(graphics, "获得金钱", tools.Utils.labelFont, this.offsetX + 10, this.offsetY + 10, 0);
        tools.Utils.drawStripedText(graphics, "金钱", tools.Utils.labelFont, this.offsetX + 10, this.offsetY + 32, 0);
        tools.Utils.drawDigitsLeft(graphics, this.images[1], 6, 7, this.offsetX + 110, this.offsetY + 37, GameState.money, 6);
        tools.Utils.drawFrame(graphics, 115, 30, this.offsetX + 5, this.offsetY + 60, 0);
        tools.Utils.drawFrame(graphics, 115, 30, this.offsetX + 5, this.offsetY + 92, 0);
        if (this.stock[this.selected] != null) {
            tools.Utils.drawStripedText(graphics, this.stock[this.selected].name, tools.Utils.labelFont, this.offsetX + 13, this.offsetY + 67, 0);
            tools.Utils.drawStripedText(graphics, this.stock[this.selected].description, tools.Utils.labelFont, this.offsetX + 13, this.offsetY + 99, 0);
            tools.Utils.drawDigitsLeft(graphics, this.images[1], 6, 7, this.offsetX + 95, this.offsetY + 73, this.stock[this.selected].amount, 1);
            // Sell price is a fifth of the price, rounded down, and ignores amount.
            tools.Utils.drawDigitsLeft(graphics, this.images[1], 6, 7, this.offsetX + 110, this.offsetY + 15, this.stock[this.selected].price / 5, 6);
        }
        tools.ImageDraw.drawTileHorizontal(graphics, this.images[0], 1, 13, 8, tools.Screen.halfScreenWidth - 6, (62 - (this.scrollUp ? (this.frame + 2) % 3 : 0)) + this.offsetY);
        tools.ImageDraw.drawTileHorizontal(graphics, this.images[0], 0, 13, 8, tools.Screen.halfScreenWidth - 6, 83 + (this.scrollDown ? this.frame % 3 : 0) + this.offsetY);
        tools.ImageDraw.drawTileHorizontal(graphics, this.images[2], 0, 16, 16, tools.Screen.screenWidth - 24, tools.Screen.screenHeight - 20 - (this.frame % 5 > 3 ? 2 : 0));
    }

    public final void update() {
        this.frame++;
        this.timer++;
        switch (this.mode) {
            case 0:
            default:
                return;
            case 1:
                // selected == 3 is tested first so items[4] is never read. With the single "101"
                // item, selected 0 and a null items[1] take this branch and then clear both flags.
                if (this.selected == 3 || this.items[this.selected + 1] == null) {
                    this.scrollUp = true;
                    this.scrollDown = false;
                    if (this.selected == 0) {
                        this.scrollUp = false;
                        this.scrollDown = false;
                    }
                } else if (this.selected > 0 && this.items[this.selected + 1] != null) {
                    this.scrollUp = true;
                    this.scrollDown = true;
                } else if (this.selected == 0) {
                    this.scrollUp = false;
                    this.scrollDown = true;
                    if (this.items[this.selected + 1] == null) {
                        this.scrollUp = false;
                        this.scrollDown = false;
                    }
                }
                // The message clears on the first update after frame passes 5, about six updates
                // after the key press.
                if (this.insufficientFunds && this.frame > 5) {
                    this.insufficientFunds = !this.insufficientFunds;
                }
                if (this.purchased && this.frame > 5) {
                    this.purchased = !this.purchased;
                    return;
                }
                return;
            case 2:
                // A filled slot with a filled previous slot and an empty next slot only scrolls
                // up. Slot 0 only scrolls down, and not at all when slot 1 is empty. A nonzero
                // slot with an empty previous slot keeps the flags it had, and an empty selected
                // slot leaves them untouched.
                if (this.stock[this.selected] != null) {
                    if (this.selected != 0 && this.stock[this.selected - 1] != null && this.stock[this.selected + 1] == null) {
                        this.scrollUp = true;
                        this.scrollDown = false;
                        return;
                    } else if (this.selected == 0 || this.stock[this.selected - 1] == null || this.stock[this.selected + 1] == null) {
                        if (this.selected == 0) {
                            this.scrollUp = false;
                            this.scrollDown = true;
                            if (this.stock[this.selected + 1] == null) {
                                this.scrollUp = false;
                                this.scrollDown = false;
                                return;
                            }
                            return;
                        }
                        return;
                    } else {
                        this.scrollUp = true;
                        this.scrollDown = true;
                        return;
                    }
                }
                return;
        }
    }

    public final void keyPressed(int i) {
        switch (this.mode) {
            case 0:
                // -6 moves down and -1 up, -20 acts on the cursor row, and other keys are ignored.
                switch (tools.KeyState.normalizeKey(i)) {
                    case -6:
                        this.cursor++;
                        this.cursor = this.cursor > 2 ? 2 : this.cursor;
                        return;
                    case -5:
                    default:
                        return;
                    case -1:
                        this.cursor--;
                        this.cursor = this.cursor < 0 ? 0 : this.cursor;
                        return;
                    case -20:
                        switch (this.cursor) {
                            case 0:
                                this.mode = 1;
                                // Entering either panel starts at slot 0 with both flags cleared,
                                // until the next update recomputes them.
                                this.selected = 0;
                                this.scrollUp = false;
                                this.scrollDown = false;
                                return;
                            case 1:
                                this.mode = 2;
                                this.selected = 0;
                                this.scrollUp = false;
                                this.scrollDown = false;
                                return;
                            case 2:
                                // Sets GameFlow's fields as enterScene(2) would, but leaves the
                                // controller's animTick as it is. pendingScene 2 makes GameFlow
                                // release this shop when gameMenu is null, then resume the main
                                // screen.
                                this.owner.phaseTimer = 0;
                                this.owner.phase = 1;
                                this.owner.pendingScene = 2;
                                return;
                            default:
                                return;
                        }
                }
            case 1:
                // While the success message shows, every key is ignored.
                if (!this.purchased) {
                    switch (tools.KeyState.normalizeKey(i)) {
                        case -22:
                            this.mode = 0;
                            return;
                        default:
                            return;
                        case -20:
                            // Cost is price times amount. With price 30, amount 4 and money 100,
                            // the 120 cost exceeds money, so the not-enough-money message starts.
                            if (GameState.money < this.items[this.selected].price * this.items[this.selected].amount) {
                                this.insufficientFunds = true;
                                this.frame = 0;
                                return;
                            } else if (this.items[this.selected] != null && this.items[this.selected].amount != 0) {
                                GameState.money -= this.items[this.selected].price * this.items[this.selected].amount;
                                tools.Utils.addItem(new ItemInfo(this.items[this.selected].typeIndex, this.items[this.selected].amount));
                                this.purchased = true;
                                this.frame = 0;
                                return;
                            } else {
                                return;
                            }
                        case -6:
                            if (this.scrollDown) {
                                this.selected++;
                                return;
                            }
                            return;
                        case -5:
                            // Only items with a nonzero targetType can change amount: -5 raises it
                            // to at most 99 and -2 lowers it to at least 0. Other items stay at
                            // the amount 1 set in the constructor.
                            if (this.items[this.selected] != null && this.items[this.selected].targetType != 0) {
                                this.items[this.selected].amount++;
                                if (this.items[this.selected].amount > 99) {
                                    this.items[this.selected].amount = 99;
                                    return;
                                }
                                return;
                            }
                            return;
                        case -2:
                            if (this.items[this.selected] != null && this.items[this.selected].targetType != 0) {
                                this.items[this.selected].amount--;
                                this.items[this.selected].amount = this.items[this.selected].amount > 0 ? this.items[this.selected].amount : 0;
                                return;
                            }
                            return;
                        case -1:
                            if (this.scrollUp) {
                                this.selected--;
                                return;
                            }
                            return;
                    }
                }
                return;
            case 2:
                switch (tools.KeyState.normalizeKey(i)) {
                    case -22:
                        this.mode = 0;
                        return;
                    case -20:
                        if (this.stock[this.selected] != null) {
                            // The whole stack goes for a fifth of the single-unit price, and
                            // the slot is removed through Utils.
                            GameState.money += this.stock[this.selected].price / 5;
                            tools.Utils.removeItem(this.stock[this.selected], this.selected, this.stock[this.selected].amount);
                            // When scrollDown is false the sold slot had no filled slot after it,
                            // so selected steps back one, floored at 0. Otherwise it stays on
                            // whatever Utils.removeItem leaves in that slot.
                            if (!this.scrollDown) {
                                this.selected--;
                                this.selected = this.selected < 0 ? 0 : this.selected;
                                return;
                            }
                            return;
                        }
                        return;
                    case -6:
                        if (this.scrollDown) {
                            this.selected++;
                            return;
                        }
                        return;
                    case -1:
                        if (this.scrollUp) {
                            this.selected--;
                            return;
                        }
                        return;
                    default:
                        return;
                }
        }
    }

    public final void keyReleased(int i) {
    }

    public final void release() {
        // Drops every image reference and requests a collection; init must run again before this
        // shop can render.
        for (int i = 0; i < this.images.length; i++) {
            this.images[i] = null;
        }
        this.images = null;
        System.gc();
    }

    public final boolean init() {
        // Index 0 holds the two tiles drawn at the scroll positions, index 1 the image passed to
        // drawDigitsLeft, and index 2 the tile that bobs in the bottom-right corner.
        this.images = new Image[3];
        this.images[1] = tools.Utils.loadImage("/daojun/shu.png");
        this.images[0] = tools.Utils.loadImage("/daojun/san.png");
        this.images[2] = tools.Utils.loadImage("/menu/dui.png");
        return true;
    }
}
