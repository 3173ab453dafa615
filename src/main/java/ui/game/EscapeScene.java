/*
 * Runs a turn-based battle between the party, linked from GameState.hero, and a randomly built
 * queue of enemies, and ends it by victory, escape or party loss. The host calls init once, then
 * update each frame to advance animations and turn order, render to draw, and keyPressed to drive
 * the command menus; release frees the images. The int mode selects which menu or target picker is
 * active. The attacking flag runs the enemies' turn and the fighting flag runs one party action,
 * and both step through subPhase timed by frameCounter. Energy, defense and attack power are read
 * as static fields on Hero, so every unit shares them. On leaving, exitScene sets fields on
 * GameFlow, and a win also adds experience and gold to GameState.
 */
package ui.game;

import control.GameState;
import elements.GameEngine;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import tools.ImageDraw;
import tools.NodeList;
import tools.Utils;
import ui.Screen;

public final class EscapeScene
extends Screen {
    /**
     * Screen that receives the level-up message; its waiting flag blocks escape attempts.
     */
    private GameScreen mainScreen = null;
    /**
     * Receives the phase change in exitScene that leaves this battle.
     */
    private GameFlow gameFlow = null;
    /**
     * First party unit. Turn order and the enemies' target search walk its next links, and
     * pickNextUnit wraps back to it.
     */
    private Hero unitHead = null;
    /**
     * Living enemies in order. Defeated ones are removed, and an empty queue (null head) means
     * victory.
     */
    private NodeList enemyQueue = new NodeList();
    private GuwuSprite enemyHead = null;
    /**
     * Active screen state: 0 no menu (enemy turn or result), 1 command menu, 2 attack target, 3
     * skill list, 4 item list, 5 escape result, 6 skill target, 10 item target. It starts at 1 so
     * the party acts first.
     */
    private int mode = 1;
    /**
     * Set on a successful escape, on victory and on party loss. Once it is set, confirm keys can
     * no longer start an action.
     */
    private boolean escaped = false;
    /**
     * True while a party action (attack, skill or item) animates. keyPressed ignores all input
     * while this or attacking is set.
     */
    private boolean fighting = false;
    /**
     * Flipped on every shaking frame, so the shaken sprite alternates between a -3 and a +3 px
     * step and stays near where it began.
     */
    private boolean swapToggle = false;
    private boolean attacking = false;
    /**
     * Cleared when a skill lacks mana; while it is false the skill screen shows only the shortage
     * text.
     */
    private boolean canSelect = true;
    /**
     * Set only when the whole party has fallen, so the closing step skips the rewards.
     */
    private boolean finished = false;
    private GuwuSprite currentEnemy;
    private Hero currentUnit;
    private Hero targetUnit;
    /**
     * Step within the running enemy attack or party action: 0 move in, 1 hit animation, 2 move
     * back and settle.
     */
    private int subPhase = 0;
    /**
     * Highlighted command, 0 to 4: plain attack, skill list, item list, guard and escape, in the
     * order keyPressed handles them.
     */
    private int menuIndex = 0;
    /**
     * Item list cursor. itemRow is the highlighted visible row (0 to 2), itemPage the first item
     * shown, and itemIndex the slot in GameState.leftItems; all three move together.
     */
    private int itemRow = 0;
    private int itemIndex = 0;
    private int itemPage = 0;
    /**
     * Skill list cursor, kept the same way as the item cursor, with slotIndex as the absolute
     * skill slot.
     */
    private int cursorRow = 0;
    private int cursorPage = 0;
    /**
     * Index of the chosen skill in currentUnit.skills, held within 0..rank.
     */
    private int slotIndex = 0;
    /**
     * Energy value the enemy's hit drains toward.
     */
    private int energyAfterHit = 0;
    /**
     * Slots are fixed by their use in drawScene: 19 backdrop, 2 command bar, 11 command icons, 3
     * damage digits, 8 and 9 energy and mana digits, 10 selection cursor, 6 enemy marker, 15 the
     * chosen skill's effect, 16 the item effect. A unit draws the slot named by its imageIndex.
     */
    private Image[] images = null;
    /**
     * Totals of every enemy's rewards, summed once in init. They are paid only when the closing
     * step runs without finished set.
     */
    private int expGained;
    private int goldGained;
    /**
     * Counts frames since its last reset. Several steps reset it to time pauses such as the hit
     * shake, the mana notice and the result texts.
     */
    private int frameCounter = 0;

    /**
     * Only records references. Images and enemies are built later by init, so init must run before
     * update or render.
     */
    public EscapeScene(GameFlow gameFlow, GameScreen mainScreen) {
        this.gameFlow = gameFlow;
        this.mainScreen = mainScreen;
        this.escaped = false;
        this.unitHead = GameState.hero;
        this.mode = 1;
    }

    /**
     * Fills only the slots drawScene reads. Slot 15 stays empty until a skill is confirmed in mode
     * 6.
     */
    private boolean loadImages() {
        this.images = new Image[40];
        this.images[0] = Utils.loadImage("/act/1.png");
        this.images[2] = Utils.loadImage("/act/ui.png");
        this.images[3] = Utils.loadImage("/act/hpNum1.png");
        this.images[6] = Utils.loadImage("/act/8.png");
        this.images[8] = Utils.loadImage("/act/hp.png");
        this.images[9] = Utils.loadImage("/act/mp.png");
        this.images[10] = Utils.loadImage("/act/con1.png");
        this.images[11] = Utils.loadImage("/act/uizi.png");
        this.images[15] = null;
        this.images[16] = Utils.loadImage("/act/jhuip.png");
        this.images[19] = Utils.loadImage("/act/rockbed.png");
        return true;
    }

    /**
     * Drops every image reference and then asks the VM to collect. It needs the array that
     * loadImages creates.
     */
    public final void release() {
        for (int i = 0; i < this.images.length; ++i) {
            this.images[i] = null;
        }
        System.gc();
    }

    /**
     * Builds the enemy queue, totals the rewards and picks the first unit to act. It returns false
     * only if loadImages does.
     */
    public final boolean init() {
        if (this.loadImages()) {
            // The loop bound is evaluated again on each pass, because randomInRange is called in
            // the loop condition. Each enemy gets its position i and a randomInRange(1, 5) value.
            for (int i = 0; i < Utils.randomInRange(2, 2); ++i) {
                this.enemyQueue.append(new GuwuSprite(i, Utils.randomInRange(1, 5)));
            }
            // enemyHead mirrors enemyQueue.head and must be refreshed after every remove.
            this.enemyHead = (GuwuSprite)this.enemyQueue.head;
            GuwuSprite temp = this.enemyHead;
            // Sum up the rewards of all enemies in the queue
            while ((this.currentEnemy = temp) != null) {
                // Each enemy's experience and gold rewards are summed up front for display and
                // award at the end.
                this.expGained += this.currentEnemy.expReward;
                this.goldGained += this.currentEnemy.goldReward;
                temp = (GuwuSprite)this.currentEnemy.next;
            }
            // currentEnemy served as the loop cursor, so it is set back to the head as the default
            // target.
            this.currentEnemy = this.enemyHead;
            // prepareUnit may skip fallen units, or even start the enemy turn if no unit can act.
            this.currentUnit = this.prepareUnit(this.unitHead);
            return true;
        }
        return false;
    }

    public final void render(Graphics g) {
        this.drawScene(g);
    }

    /**
     * Runs once per frame in a fixed order: the mana-notice timer, the enemy attack, the party
     * action, then escape and result handling.
     */
    public final void update() {
        ++this.frameCounter;
        if (!this.canSelect && this.frameCounter > 5) {
            this.canSelect = true;
        }
        if (this.attacking) {
            switch (this.subPhase) {
                case 0: {
                    this.currentEnemy.x += 2;
                    // The attacking enemy slides right 2 px per frame from its resting x (homeX).
                    // The strike lands once it is more than 8 px past rest.
                    if (this.currentEnemy.x <= this.currentEnemy.homeX + 8) break;
                    // Guarding adds 30 to defense. For example, attack 25 against defense 10 deals
                    // 15, while guarding gives 25 - 40 = -15, raised to the minimum of 1, so every
                    // hit costs at least 1.
                    if (this.currentUnit.guarding) {
                        this.currentUnit.damage = this.currentEnemy.attack - (Hero.defense + 30);
                        if (this.currentUnit.damage <= 0) {
                            this.currentUnit.damage = 1;
                        }
                    } else {
                        this.currentUnit.damage = this.currentEnemy.attack - Hero.defense;
                        if (this.currentUnit.damage <= 0) {
                            this.currentUnit.damage = 1;
                        }
                    }
                    // Case 1 lowers Hero.energy one point per frame toward energyAfterHit, and
                    // case 2 then snaps to the exact value.
                    this.energyAfterHit = Hero.energy - this.currentUnit.damage;
                    // frameCounter restarts at 0 and is raised at the top of update, so case 1
                    // runs for 6 frames before it moves on.
                    this.subPhase = 1;
                    this.frameCounter = 0;
                    break;
                }
                case 1: {
                    this.currentUnit.frame = 0;
                    // The drain is only visual. At most 6 points go before case 2 sets the exact
                    // value. Example: energy 40 and damage 12 give a target of 28; the bar reads
                    // 34 when case 2 snaps it to 28.
                    if (Hero.energy != this.energyAfterHit) {
                        --Hero.energy;
                    }
                    // Shake the hit unit back and forth
                    this.swapToggle = !this.swapToggle;
                    if (this.swapToggle) {
                        // targetX is the drawn position, and displayX is the rest position that
                        // case 2 restores.
                        this.currentUnit.targetX -= 3;
                    } else {
                        this.currentUnit.targetX += 3;
                    }
                    if (this.frameCounter <= 5) break;
                    this.subPhase = 2;
                    break;
                }
                case 2: {
                    // Runs on every frame of the return, so energy and position stay fixed while
                    // the enemy slides back 2 px per frame.
                    Hero.energy = this.energyAfterHit;
                    this.currentUnit.targetX = this.currentUnit.displayX;
                    this.currentUnit.frame = 0;
                    this.currentEnemy.x -= 2;
                    // Back at rest. From homeX + 10 the slide back takes 5 frames.
                    if (this.currentEnemy.x <= this.currentEnemy.homeX) {
                        // Energy is clamped at 0, and the struck unit is drawn as fallen (frame 6)
                        // and taken out of turn order.
                        if (Hero.energy <= 0) {
                            Hero.energy = 0;
                            this.currentUnit.frame = 6;
                            this.currentUnit.alive = false;
                        }
                        // No unit can act, so the party has lost. finished makes the closing step
                        // leave without rewards.
                        if (!this.activateFirstAlive()) {
                            this.attacking = false;
                            this.fighting = false;
                            this.mode = 0;
                            this.escaped = true;
                            this.finished = true;
                            this.frameCounter = 0;
                            break;
                        }
                        // Each remaining enemy attacks in turn. It chooses its target by stepping
                        // pickNextUnit forward a randomInRange(1, 3) number of times from the
                        // previous target.
                        if (this.currentEnemy.next != null) {
                            this.currentEnemy = (GuwuSprite)this.currentEnemy.next;
                            int count = Utils.randomInRange(1, 3);
                            int i = 0;
                            while (i < count) {
                                this.currentUnit = this.pickNextUnit(this.currentUnit);
                                ++i;
                            }
                            this.subPhase = 0;
                            break;
                        }
                        // All enemies have struck. Control returns to the command menu with the
                        // first unit that can act, and attacking is true here, so the toggle
                        // clears it.
                        this.mode = 1;
                        this.currentUnit = this.prepareUnit(this.unitHead);
                        this.attacking = !this.attacking;
                    }
                    break;
                }
                default: {
                    break;
                }
            }
        }
        if (this.fighting) {
            switch (this.subPhase) {
                case 0: {
                    // Lunge: the unit steps left 1 px per frame until it is 5 px left of rest,
                    // which takes 5 frames; then the hit amount is set.
                    --this.currentUnit.targetX;
                    if (this.currentUnit.targetX >= this.currentUnit.displayX - 4) break;
                    this.prepareDamage();
                    this.subPhase = 1;
                    break;
                }
                case 1: {
                    // frame counts animation steps, and advanceAnimation ends the phase once it
                    // reaches frameCount.
                    ++this.currentUnit.frame;
                    this.advanceAnimation();
                    break;
                }
                case 2: {
                    // Undoes any offset left by the shake in lungeEnemy before the unit walks
                    // back.
                    this.currentEnemy.x = this.currentEnemy.homeX;
                    // Walks back 1 px per frame. The turn ends only once targetX equals displayX
                    // exactly.
                    ++this.currentUnit.targetX;
                    if (this.currentUnit.targetX != this.currentUnit.displayX) break;
                    this.fighting = false;
                    // A defeated enemy is removed and targeting falls back to the new queue head.
                    if (this.currentEnemy.hitPoints <= 0) {
                        this.enemyQueue.remove(this.currentEnemy);
                        this.enemyHead = (GuwuSprite)this.enemyQueue.head;
                        this.currentEnemy = this.enemyHead;
                    }
                    // The last enemy is gone, which is a win. frameCounter restarts for the
                    // experience and gold texts drawn at frames 0 to 19 and for the closing step
                    // after frame 20.
                    if (this.enemyHead == null) {
                        this.escaped = true;
                        this.mode = 0;
                        this.frameCounter = 0;
                        this.currentUnit = this.unitHead;
                        break;
                    }
                    // The last unit in the list has acted, so the enemy turn starts with the first
                    // enemy and a target reached by stepping pickNextUnit a randomInRange(1, 3)
                    // number of times.
                    if (this.currentUnit.next == null) {
                        this.mode = 0;
                        int count = Utils.randomInRange(1, 3);
                        int i = 0;
                        while (i < count) {
                            this.currentUnit = this.pickNextUnit(this.currentUnit);
                            ++i;
                        }
                        this.attacking = true;
                        this.currentEnemy = this.enemyHead;
                        this.subPhase = 0;
                        break;
                    }
                    if (this.currentUnit.next == null) break;
                    // The next unit takes its turn. prepareUnit may instead start the enemy turn
                    // if every remaining unit has fallen, and then mode stays 0.
                    this.currentUnit = this.prepareUnit((Hero)this.currentUnit.next);
                    if (this.attacking) break;
                    this.mode = 1;
                    break;
                }
                default: {
                    break;
                }
            }
        }
        // Successful escape: the unit walks off to the right at 2 px per frame. Leaving the screen
        // exits without the rewards paid further below.
        if (this.mode == 5 && this.escaped) {
            this.currentUnit.targetX += 2;
            if (this.currentUnit.targetX > tools.Screen.screenWidth) {
                this.currentUnit.targetX = this.currentUnit.displayX;
                this.enemyHead = this.currentEnemy = null;
                this.exitScene();
                return;
            }
        } else if (this.mode == 5 && !this.escaped) {
            // Failed escape: the failure text shows for 10 frames, and then the turn passes as
            // after any other action.
            if (this.frameCounter <= 10) {
                return;
            }
            if (this.currentUnit.next == null) {
                this.mode = 0;
                int count = Utils.randomInRange(1, 3);
                int i = 0;
                while (i < count) {
                    this.currentUnit = this.pickNextUnit(this.currentUnit);
                    ++i;
                }
                this.attacking = true;
                this.currentEnemy = this.enemyHead;
                this.subPhase = 0;
                return;
            }
            if (this.currentUnit.next == null) {
                return;
            }
            this.currentUnit = this.prepareUnit((Hero)this.currentUnit.next);
            if (this.attacking) {
                return;
            }
            this.mode = 1;
        } else if (this.escaped && this.frameCounter > 20) {
            this.enemyHead = this.currentEnemy = null;
            // A party loss exits at once, and nothing is awarded.
            if (this.finished) {
                this.exitScene();
                return;
            }
            GameState.paused = true;
            this.exitScene();
            // Experience goes only to a party whose first unit is still alive; gold is added
            // either way.
            if (this.unitHead.alive) {
                GameState.score += this.expGained;
                // Level up once the accumulated experience exceeds the threshold
                if (GameState.score > GameState.level * 70 + 70 + (GameState.level - 1) * 70) {
                    GameState.score = 0;
                    GameState.level++;
                    // The first unit is reset with argument 0, and a message is queued on
                    // mainScreen at messageIndex.
                    this.unitHead.reset(0);
                    this.mainScreen.messagePending = true;
                    this.mainScreen.messages[this.mainScreen.messageIndex] = "\u4E9A\u7279\u9C81\u5347\u7D1A";
                    this.mainScreen.messageIndex++;
                }
            }
            GameState.money += this.goldGained;
            // messageIndex goes back to 0 after the message is added, while messagePending stays
            // set.
            this.mainScreen.messageIndex = 0;
        }
    }

    /**
     * Input is ignored while any animation runs. Otherwise the current mode decides what each
     * normalized key does: -20 confirms, -22 backs out one level, -6 and -1 move forward and back,
     * and in the command menu -5 and -2 move the highlight.
     */
    public final void keyPressed(int keyCode) {
        if (this.attacking || this.fighting) {
            return;
        }
        if (this.mode == 1) {
            switch (tools.KeyState.normalizeKey(keyCode)) {
                // Confirm acts on menuIndex. Values 0, 1 and 2 open the attack target, skill list
                // and item list, and each list starts at its first entry.
                case -20: {
                    if (this.menuIndex == 0) {
                        this.mode = 2;
                        return;
                    }
                    if (this.menuIndex == 1) {
                        this.cursorRow = 0;
                        this.cursorPage = 0;
                        this.slotIndex = 0;
                        this.mode = 3;
                        return;
                    }
                    if (this.menuIndex == 2) {
                        this.itemRow = 0;
                        this.itemPage = 0;
                        this.itemIndex = 0;
                        this.mode = 4;
                        return;
                    }
                    if (this.menuIndex != 3) {
                        if (this.menuIndex != 4) return;
                        this.mode = 5;
                        this.frameCounter = 0;
                        // Escape always fails while mainScreen.waiting is set. Otherwise a roll of
                        // 0 succeeds, and any other roll leaves escaped false, which shows the
                        // failure text.
                        if (this.mainScreen.waiting) return;
                        if (Utils.randomInRange(0, 1) != 0) return;
                        this.escaped = true;
                        return;
                    }
                    // Guard (menuIndex 3) uses the turn with no animation. It then runs the same
                    // end-of-turn checks that update runs at the end of a party action.
                    this.currentUnit.guarding = true;
                    this.fighting = false;
                    if (this.currentEnemy.hitPoints <= 0) {
                        this.enemyQueue.remove(this.currentEnemy);
                        this.enemyHead = (GuwuSprite)this.enemyQueue.head;
                        this.currentEnemy = this.enemyHead;
                    }
                    if (this.enemyHead == null) {
                        this.escaped = true;
                        this.mode = 0;
                        this.frameCounter = 0;
                        this.currentUnit = this.unitHead;
                        return;
                    }
                    if (this.currentUnit.next == null) {
                        this.mode = 0;
                        int count = Utils.randomInRange(1, 3);
                        int i = 0;
                        while (i < count) {
                            this.currentUnit = this.pickNextUnit(this.currentUnit);
                            ++i;
                        }
                        this.attacking = true;
                        this.currentEnemy = this.enemyHead;
                        this.subPhase = 0;
                        return;
                    }
                    if (this.currentUnit.next == null) return;
                    this.currentUnit = this.prepareUnit((Hero)this.currentUnit.next);
                    if (this.attacking) return;
                    this.mode = 1;
                    return;
                }
                case -5: {
                    // The highlight wraps from 4 to 0 here, and from 0 to 4 on -2.
                    ++this.menuIndex;
                    if (this.menuIndex <= 4) return;
                    this.menuIndex = 0;
                    return;
                }
                case -2: {
                    --this.menuIndex;
                    if (this.menuIndex >= 0) return;
                    this.menuIndex = 4;
                    return;
                }
                default: {
                    return;
                }
            }
        }
        if (this.mode == 2) {
            switch (tools.KeyState.normalizeKey(keyCode)) {
                case -22: {
                    this.mode = 1;
                    return;
                }
                // Starts a plain attack on currentEnemy; subPhase 0 begins the lunge in update.
                case -20: {
                    if (this.fighting) return;
                    if (this.attacking) return;
                    if (this.escaped) return;
                    this.fighting = !this.fighting;
                    this.subPhase = 0;
                    return;
                }
                // The target picker moves along the enemy queue links and stops at either end
                // without wrapping.
                case -6: {
                    if (this.currentEnemy.next == null) return;
                    this.currentEnemy = (GuwuSprite)this.currentEnemy.next;
                    return;
                }
                case -1: {
                    if (this.currentEnemy.prev == null) return;
                    this.currentEnemy = (GuwuSprite)this.currentEnemy.prev;
                    return;
                }
                default: {
                    return;
                }
            }
        }
        if (this.mode == 3) {
            switch (tools.KeyState.normalizeKey(keyCode)) {
                case -22: {
                    this.mode = 1;
                    return;
                }
                case -20: {
                    // Only skills with typeIndex 1 can be used. Using one needs mana at least
                    // equal to its cost; otherwise canSelect is cleared to flash the shortage
                    // notice for about 5 frames.
                    switch (this.currentUnit.skills[this.slotIndex].typeIndex) {
                        case 1: {
                            if (this.currentUnit.mana >= this.currentUnit.skills[this.slotIndex].cost) {
                                this.mode = 6;
                                return;
                            }
                            this.canSelect = false;
                            this.frameCounter = 0;
                            return;
                        }
                    }
                    return;
                }
                case -6: {
                    // The list shows three rows. cursorRow moves until row 2, and then cursorPage
                    // scrolls, up to rank - 2. Example, rank 4: slot 4 is row 2 on page 2, which
                    // shows slots 2 to 4.
                    ++this.slotIndex;
                    if (this.slotIndex > this.currentUnit.rank) {
                        this.slotIndex = this.currentUnit.rank;
                    }
                    // With rank below 2, rank - 3 is negative, so the page increment is always
                    // undone and the list never scrolls.
                    if (this.currentUnit.rank < 2) {
                        ++this.cursorRow;
                        if (this.cursorRow <= this.currentUnit.rank) return;
                        this.cursorRow = this.currentUnit.rank;
                        ++this.cursorPage;
                        if (this.cursorPage <= this.currentUnit.rank - 3) return;
                        --this.cursorPage;
                        return;
                    }
                    ++this.cursorRow;
                    if (this.cursorRow <= 2) return;
                    this.cursorRow = 2;
                    ++this.cursorPage;
                    if (this.cursorPage <= this.currentUnit.rank - 2) return;
                    --this.cursorPage;
                    return;
                }
                case -1: {
                    // Moving back mirrors moving forward: the row drops to 0, then the page
                    // scrolls back to 0, and slotIndex stops at 0.
                    --this.cursorRow;
                    if (this.cursorRow < 0) {
                        this.cursorRow = 0;
                        --this.cursorPage;
                        if (this.cursorPage < 0) {
                            this.cursorPage = 0;
                        }
                    }
                    --this.slotIndex;
                    if (this.slotIndex >= 0) return;
                    this.slotIndex = 0;
                    return;
                }
                default: {
                    return;
                }
            }
        }
        if (this.mode == 4) {
            switch (tools.KeyState.normalizeKey(keyCode)) {
                case -22: {
                    this.mode = 1;
                    return;
                }
                case -20: {
                    // Only a filled slot can be chosen, and the target picker starts at the first
                    // unit.
                    if (GameState.leftItems[this.itemIndex] == null) return;
                    this.mode = 10;
                    this.targetUnit = this.unitHead;
                    return;
                }
                case -6: {
                    // An empty first slot means there are no items, so movement is ignored.
                    // Forward movement also stops before the first empty slot, and that is what
                    // bounds itemPage.
                    if (GameState.leftItems[0] == null) return;
                    ++this.itemIndex;
                    if (GameState.leftItems[this.itemIndex] == null) {
                        --this.itemIndex;
                        return;
                    }
                    ++this.itemRow;
                    if (this.itemRow <= 2) return;
                    this.itemRow = 2;
                    ++this.itemPage;
                    return;
                }
                case -1: {
                    if (GameState.leftItems[0] == null) return;
                    --this.itemRow;
                    if (this.itemRow < 0) {
                        this.itemRow = 0;
                        --this.itemPage;
                        if (this.itemPage < 0) {
                            this.itemPage = 0;
                        }
                    }
                    --this.itemIndex;
                    if (this.itemIndex >= 0) return;
                    this.itemIndex = 0;
                    return;
                }
                default: {
                    return;
                }
            }
        }
        if (this.mode == 5) return;
        if (this.mode == 6) {
            switch (tools.KeyState.normalizeKey(keyCode)) {
                case -22: {
                    this.mode = 3;
                    return;
                }
                case -20: {
                    if (this.fighting) return;
                    if (this.attacking) return;
                    if (this.escaped) return;
                    // Mana is paid when the skill starts, and the skill's effect image is loaded
                    // into slot 15 for drawScene.
                    this.currentUnit.mana -= this.currentUnit.skills[this.slotIndex].cost;
                    this.fighting = !this.fighting;
                    this.subPhase = 0;
                    this.frameCounter = 0;
                    this.images[15] = Utils.loadImage("/act/" + this.currentUnit.skills[this.slotIndex].imageName + ".png");
                    return;
                }
                case -6: {
                    if (this.currentEnemy.next == null) return;
                    this.currentEnemy = (GuwuSprite)this.currentEnemy.next;
                    return;
                }
                case -1: {
                    if (this.currentEnemy.prev == null) return;
                    this.currentEnemy = (GuwuSprite)this.currentEnemy.prev;
                    return;
                }
                default: {
                    return;
                }
            }
        }
        // Item target picker: forward uses pickNextUnit, back uses findNextUnit, and confirm
        // starts the item animation.
        if (this.mode != 10) return;
        switch (tools.KeyState.normalizeKey(keyCode)) {
            case -22: {
                this.mode = 4;
                return;
            }
            case -20: {
                if (this.fighting) return;
                if (this.attacking) return;
                if (this.escaped) return;
                this.fighting = !this.fighting;
                this.subPhase = 0;
                return;
            }
            case -6: {
                this.targetUnit = this.pickNextUnit(this.targetUnit);
                return;
            }
            case -1: {
                this.targetUnit = this.findNextUnit(this.targetUnit);
                return;
            }
        }
    }

    public final void keyReleased(int keyCode) {
    }

    /**
     * Steps back one unit along prev links, and repeats while Hero.energy is 0 or less. At the
     * first unit it returns its argument unchanged.
     */
    private Hero findNextUnit(Hero t) {
        if (t.prev != null) {
            t = (Hero)t.prev;
            if (Hero.energy <= 0) {
                t = this.findNextUnit(t);
            }
        }
        return t;
    }

    /**
     * Steps forward one unit, wraps from the last unit to unitHead, and repeats while Hero.energy
     * is 0 or less. It returns null when GameEngine.isStopped() is true.
     */
    private Hero pickNextUnit(Hero t) {
        if (GameEngine.isStopped()) {
            return null;
        }
        if (t.next != null) {
            t = (Hero)t.next;
            if (Hero.energy > 0) {
                return t;
            }
        } else {
            if (t.next != null) {
                return t;
            }
            t = this.unitHead;
            if (Hero.energy > 0) {
                return t;
            }
        }
        t = this.pickNextUnit(t);
        return t;
    }

    /**
     * This readies unit for its turn by clearing its guard. It marks it dead when energy is 0 or
     * less, skips forward past dead units, and starts the enemy turn if every remaining unit is dead.
     */
    private Hero prepareUnit(Hero unit) {
        // A guard lasts only through the enemy turn after it was chosen; it is cleared when the
        // unit's next turn begins.
        unit.guarding = false;
        if (Hero.energy <= 0) {
            unit.alive = false;
            unit.frame = 6;
        }
        // For a fallen unit the next one is tried. If the last unit has fallen, the turn goes to
        // the enemies instead.
        if (!unit.alive) {
            if (unit.next == null) {
                this.mode = 0;
                int n = Utils.randomInRange(1, 3);
                int i = 0;
                while (i < n) {
                    unit = this.pickNextUnit(unit);
                    ++i;
                }
                this.attacking = true;
                this.currentEnemy = this.enemyHead;
                this.subPhase = 0;
                return unit;
            }
            unit = this.prepareUnit((Hero)unit.next);
            return unit;
        }
        return unit;
    }

    /**
     * Scans from unitHead for a unit that can still act, and marks each one passed over as fallen
     * (frame 6). It returns false when none is found.
     */
    private boolean activateFirstAlive() {
        Hero h = this.unitHead;
        while (h != null) {
            if (Hero.energy > 0) {
                h.alive = true;
                return true;
            }
            h.alive = false;
            h.frame = 6;
            h = (Hero)h.next;
        }
        return false;
    }

    /**
     * The attack finishes when the unit's animation frame reaches frameCount. Damage
     * from prepareDamage is then subtracted from the enemy and the return phase begins.
     */
    private void advanceAnimation() {
        // In mode 2 the attack ends as soon as frame reaches frameCount; until then lungeEnemy
        // shakes the target every frame.
        if (this.mode == 2) {
            this.lungeEnemy();
            if (this.currentUnit.frame >= this.currentUnit.frameCount) {
                this.currentUnit.frame = 0;
                this.subPhase = 2;
                this.currentEnemy.hitPoints -= this.currentEnemy.damage;
            }
            return;
        }
        if (this.mode == 6) {
            this.lungeEnemy();
            // A skill also waits until its effect counter, advanced in lungeEnemy, reaches
            // maxCount, so the longer of the two sets the length.
            if (this.currentUnit.frame < this.currentUnit.frameCount || this.currentUnit.skills[this.slotIndex].count < this.currentUnit.skills[this.slotIndex].maxCount) return;
            this.currentUnit.frame = 0;
            this.currentUnit.skills[this.slotIndex].count = 0;
            this.subPhase = 2;
            this.currentEnemy.hitPoints -= this.currentEnemy.damage;
            return;
        }
        if (this.mode != 10) return;
        // Items advance the counter on skills[0] instead of the chosen slot to time their effect.
        ++this.currentUnit.skills[0].count;
        if (this.currentUnit.frame < this.currentUnit.frameCount) return;
        this.currentUnit.frame = 0;
        this.currentUnit.skills[0].count = 0;
        this.subPhase = 2;
        if (Hero.energy > 0) {
            // Example: hpBonus 30 with energy 80 of 100 gives 110, which is capped to 100.
            int bonus = GameState.leftItems[this.itemIndex].hpBonus;
            if (bonus > 0) {
                // The healing amount was stored in targetUnit.damage by prepareDamage. Energy and
                // mana are each capped at their maximums.
                Hero.energy += this.targetUnit.damage;
                if (Hero.energy >= Hero.maxEnergy) {
                    Hero.energy = Hero.maxEnergy;
                }
            }
        }
        if (this.targetUnit.mana >= 0 && GameState.leftItems[this.itemIndex].magicBonus > 0) {
            this.targetUnit.mana += this.targetUnit.damage;
            if (this.targetUnit.mana >= this.targetUnit.maxMana) {
                this.targetUnit.mana = this.targetUnit.maxMana;
            }
        }
        // The item, its slot and a count of 1 are passed to Utils.removeItem after the effect is
        // applied.
        Utils.removeItem(GameState.leftItems[this.itemIndex], this.itemIndex, 1);
    }

    /**
     * This sets the number shown and applied before the animation. A plain attack uses
     * attackPower. A skill uses power*attackPower/10, so power 15 with attack 20 gives 30. An item
     * uses hpBonus, or magicBonus when hpBonus is 0.
     */
    private void prepareDamage() {
        if (this.mode == 2) {
            this.currentEnemy.damage = Hero.attackPower;
            return;
        }
        if (this.mode == 6) {
            // Integer division truncates; power 12 with attack 7 gives 84 / 10 = 8.
            this.currentEnemy.damage = this.currentUnit.skills[this.slotIndex].power * Hero.attackPower / 10;
            return;
        }
        if (this.mode != 10) return;
        if (GameState.leftItems[this.itemIndex].hpBonus == 0) {
            this.targetUnit.damage = GameState.leftItems[this.itemIndex].magicBonus;
            return;
        }
        this.targetUnit.damage = GameState.leftItems[this.itemIndex].hpBonus;
    }

    /**
     * Draws from back to front: backdrop, command bar, units, enemies, the enemy's hit number,
     * then the panel for the current mode, and last the victory texts. Nothing is drawn while
     * GameEngine.isHidden() is true.
     */
    private void drawScene(Graphics g) {
        Hero unit;
        GuwuSprite en;
        if (GameEngine.isHidden()) {
            return;
        }
        g.drawImage(this.images[19], 0, 0, Graphics.TOP | Graphics.LEFT);
        // Screens wider than 128 px shift the command bar 24 px to the right. Example: menuIndex 2
        // on such a screen puts the highlight at x = 14 + 24 + 42 = 80.
        g.drawImage(this.images[2], 5 + (tools.Screen.screenWidth > 128 ? 24 : 0), tools.Screen.screenHeight - 30, Graphics.TOP | Graphics.LEFT);
        int tab = 0;
        while (tab < 5) {
            ImageDraw.drawTileHorizontal(g, this.images[11], tab, 13, 13, 16 + tab * 21 + (tools.Screen.screenWidth > 128 ? 24 : 0), tools.Screen.screenHeight - 22);
            ++tab;
        }
        g.setColor(0xFFFFFF);
        g.drawRect(14 + (tools.Screen.screenWidth > 128 ? 24 : 0) + this.menuIndex * 21, tools.Screen.screenHeight - 25, 16, 19);
        unit = this.unitHead;
        while (unit != null) {
            if (unit.alive) {
                // The tile alternates every 2 frames. Units at frame 6 are dead and are skipped by
                // the alive test.
                ImageDraw.drawTileHorizontal(g, this.images[unit.imageIndex], (unit.frame >> 1) % 2, unit.width, unit.height, unit.targetX, unit.targetY);
            }
            unit = (Hero)unit.next;
        }
        en = this.enemyHead;
        while (en != null) {
            g.setClip(0, 0, tools.Screen.screenWidth, tools.Screen.screenHeight);
            g.drawImage(en.image, en.x, en.y, Graphics.HCENTER | Graphics.BOTTOM);
            en = (GuwuSprite)en.next;
        }
        // During the enemy's hit shake, the damage to the unit is shown. drawDigitsRight returns
        // an x position, and tile 11 is placed 9 px left of it.
        if (this.attacking && this.subPhase == 1) {
            int offsetX = Utils.drawDigitsRight(g, this.images[3], 9, 10, this.currentUnit.targetX + 20, this.currentUnit.targetY - 8, this.currentUnit.damage);
            ImageDraw.drawTileCentered(g, this.images[3], 11, 9, 10, offsetX - 9, this.currentUnit.targetY - 8);
        }
        g.setClip(0, 0, tools.Screen.screenWidth, tools.Screen.screenHeight);
        if (this.mode == 1) {
            // Command menu: energy and mana with their maximums above the acting unit, and a
            // cursor under it that shifts 2 px on alternate frames.
            Utils.drawDigitsLeft(g, this.images[8], 7, 7, this.currentUnit.targetX + 10, this.currentUnit.targetY - 16, Hero.energy, 2);
            ImageDraw.drawTileHorizontal(g, this.images[8], 10, 7, 7, this.currentUnit.targetX + 18, this.currentUnit.targetY - 16);
            Utils.drawDigitsLeft(g, this.images[8], 7, 7, this.currentUnit.targetX + 39, this.currentUnit.targetY - 16, Hero.maxEnergy, 2);
            Utils.drawDigitsLeft(g, this.images[9], 7, 7, this.currentUnit.targetX + 10, this.currentUnit.targetY - 8, this.currentUnit.mana, 2);
            ImageDraw.drawTileHorizontal(g, this.images[9], 10, 7, 7, this.currentUnit.targetX + 18, this.currentUnit.targetY - 8);
            Utils.drawDigitsLeft(g, this.images[9], 7, 7, this.currentUnit.targetX + 39, this.currentUnit.targetY - 8, this.currentUnit.maxMana, 2);
            g.setColor(0xFFFFFF);
            ImageDraw.drawTileHorizontal(g, this.images[10], 0, 16, 11, this.currentUnit.targetX - 6 + this.frameCounter % 2 * 2, this.currentUnit.targetY + 15);
        } else if (this.mode == 2) {
            // Before the attack starts, a marker over the chosen enemy shows the target; during
            // the hit step the damage number shows instead.
            if (!this.fighting) {
                g.drawImage(this.images[6], this.currentEnemy.x + 5, this.currentEnemy.y - this.currentEnemy.imgHeight, Graphics.TOP | Graphics.LEFT);
            }
            if (this.fighting && this.subPhase == 1) {
                int offsetX = Utils.drawDigitsRight(g, this.images[3], 9, 10, this.currentEnemy.x + 20, this.currentEnemy.y - this.currentEnemy.imgHeight, this.currentEnemy.damage);
                ImageDraw.drawTileCentered(g, this.images[3], 11, 9, 10, offsetX - 9, this.currentEnemy.y - this.currentEnemy.imgHeight);
            }
        } else if (this.mode == 3) {
            // Skill list: up to three names starting at cursorPage, a highlight bar placed 20 px
            // per row, and the description of slotIndex below.
            if (this.canSelect) {
                Utils.drawFrame(g, 88, 70, tools.Screen.halfScreenWidth - 44, tools.Screen.halfScreenHeight - 50, 0);
                g.setColor(255);
                g.fillRect(tools.Screen.halfScreenWidth - 39, tools.Screen.halfScreenHeight - 45 + this.cursorRow * 20, 79, 21);
                g.setColor(0xFF0000);
                int i = 0;
                while (i < 3 && this.currentUnit.skills[i + this.cursorPage] != null) {
                    g.setFont(Utils.labelFont);
                    g.drawString(this.currentUnit.skills[i + this.cursorPage].name, tools.Screen.screenWidth >> 1, (tools.Screen.screenHeight >> 1) - 44 + i * 20, Graphics.HCENTER | Graphics.TOP);
                    ++i;
                }
                Utils.drawFrame(g, 110, 40, tools.Screen.halfScreenWidth - 55, tools.Screen.screenHeight - 45, 0);
                g.setColor(0xFF0000);
                g.setFont(Utils.labelFont);
                g.drawString(this.currentUnit.skills[this.slotIndex].description, (tools.Screen.screenWidth >> 1) - 49, tools.Screen.screenHeight - 34, Graphics.TOP | Graphics.LEFT);
            } else {
                g.setClip(0, 0, tools.Screen.screenWidth, tools.Screen.screenHeight);
                g.setColor(0xFF0000);
                g.drawString("\u9B54\u529B\u4E0D\u8DB3", tools.Screen.screenWidth / 2, tools.Screen.screenHeight / 2, Graphics.HCENTER | Graphics.TOP);
            }
        } else if (this.mode == 4) {
            Utils.drawFrame(g, 88, 70, tools.Screen.halfScreenWidth - 44, tools.Screen.halfScreenHeight - 50, 0);
            g.setColor(255);
            g.fillRect(tools.Screen.halfScreenWidth - 39, tools.Screen.halfScreenHeight - 45 + this.itemRow * 20, 79, 21);
            g.setColor(0xFF0000);
            int i = 0;
            // Rows stop at the first empty slot, and each item's amount is drawn beside its name.
            while (i < 3 && GameState.leftItems[0] != null && GameState.leftItems[i + this.itemPage] != null) {
                g.setFont(Utils.labelFont);
                g.drawString(GameState.leftItems[i + this.itemPage].name, tools.Screen.halfScreenWidth - 38, tools.Screen.halfScreenHeight - 44 + i * 20, Graphics.TOP | Graphics.LEFT);
                g.drawString("" + GameState.leftItems[i + this.itemPage].amount, tools.Screen.halfScreenWidth + 32, tools.Screen.halfScreenHeight - 44 + i * 20, Graphics.TOP | Graphics.LEFT);
                ++i;
            }
            Utils.drawFrame(g, 110, 40, tools.Screen.halfScreenWidth - 55, tools.Screen.screenHeight - 45, 0);
            g.setFont(Utils.labelFont);
            g.setColor(0xFF0000);
            if (GameState.leftItems[0] != null) {
                g.drawString(GameState.leftItems[this.itemIndex].description, (tools.Screen.screenWidth >> 1) - 49, tools.Screen.screenHeight - 34, Graphics.TOP | Graphics.LEFT);
            }
        } else if (this.mode == 5) {
            // Mode 5 shows one of two result texts, chosen by escaped.
            if (this.escaped) {
                Utils.drawOutlinedText(g, "\u9003\u8DD1\u6210\u529F", 0, -1, Utils.labelFont, tools.Screen.halfScreenWidth, tools.Screen.halfScreenHeight);
            } else {
                Utils.drawOutlinedText(g, "\u9003\u8DD1\u5931\u8D25", 0, -1, Utils.labelFont, tools.Screen.halfScreenWidth, tools.Screen.halfScreenHeight);
            }
        } else if (this.mode == 6) {
            if (!this.fighting) {
                g.drawImage(this.images[6], this.currentEnemy.x + 5, this.currentEnemy.y - this.currentEnemy.imgHeight, Graphics.TOP | Graphics.LEFT);
            }
            if (this.fighting && this.subPhase == 1) {
                int i = Utils.drawDigitsRight(g, this.images[3], 9, 10, this.currentEnemy.x + 20, this.currentEnemy.y - this.currentEnemy.imgHeight, this.currentEnemy.damage);
                ImageDraw.drawTileCentered(g, this.images[3], 11, 9, 10, i - 9, this.currentEnemy.y - this.currentEnemy.imgHeight);
                ImageDraw.drawTileHorizontal(g, this.images[15], this.currentUnit.skills[this.slotIndex].count % 1, 32, 32, this.currentEnemy.x - 16, this.currentEnemy.y - this.currentEnemy.imgHeight / 2 - 16);
            }
        } else if (this.mode == 10) {
            if (!this.fighting) {
                ImageDraw.drawTileHorizontal(g, this.images[10], 0, 16, 11, this.targetUnit.targetX - 6 + this.frameCounter % 2 * 2, this.targetUnit.targetY + 15);
            }
            if (this.fighting && this.subPhase == 1) {
                int offsetX = Utils.drawDigitsRight(g, this.images[3], 9, 10, this.targetUnit.targetX + 20, this.targetUnit.targetY - 8, this.targetUnit.damage);
                // The item's number is preceded by tile 10 rather than tile 11, and the item
                // effect image is drawn over the target unit.
                ImageDraw.drawTileCentered(g, this.images[3], 10, 9, 10, offsetX - 9, this.targetUnit.targetY - 8);
                ImageDraw.drawTileHorizontal(g, this.images[16], this.currentUnit.skills[0].count % 1, 27, 27, this.targetUnit.targetX + 5, this.targetUnit.targetY + 5);
            }
        }
        // Victory texts: the reward totals show for frames 0 to 9 and 10 to 19 after the win. They
        // are not shown during an escape or after a loss.
        if (this.mode == 5 || !this.escaped || this.finished) return;
        if (this.frameCounter < 10) {
            Utils.drawOutlinedText(g, "\u83B7\u53D6\u7ECF\u9A8C" + this.expGained, 0, -1, Utils.labelFont, tools.Screen.halfScreenWidth, tools.Screen.halfScreenHeight);
            return;
        }
        if (this.frameCounter >= 20) return;
        Utils.drawOutlinedText(g, "\u83B7\u53D6\u91D1\u94B1" + this.goldGained, 0, -1, Utils.labelFont, tools.Screen.halfScreenWidth, tools.Screen.halfScreenHeight);
    }

    /**
     * Called on each frame of the hit step for attacks and skills. It advances the chosen skill's
     * effect counter and shakes the enemy with alternating 3 px steps.
     */
    private void lungeEnemy() {
        ++this.currentUnit.skills[this.slotIndex].count;
        this.swapToggle = !this.swapToggle;
        if (this.swapToggle) {
            this.currentEnemy.x -= 3;
        } else {
            this.currentEnemy.x += 3;
        }
    }

    /**
     * Hands control back by setting GameFlow's phase to 1 and pendingScene to 2 and restarting its
     * phase timer.
     */
    private void exitScene() {
        this.gameFlow.phaseTimer = 0;
        this.gameFlow.phase = 1;
        this.gameFlow.pendingScene = 2;
    }
}
