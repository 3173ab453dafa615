/*
 * Holds the player's combat numbers. The constructor picks a skill array by type, equips a default
 * item and calls reset. reset derives energy, mana and attackPower from GameState.speed for type 1
 * or GameState.level otherwise. restore heals within the stored maxima. updateAttackPower reruns
 * only the attack formula after the equipped item changes. targetX, targetY and displayX place the
 * hero near the right edge of the screen.
 */
package ui.game;

import control.GameState;

/**
 * Player character; energy, maxEnergy, attackPower and defense are static, so every Hero shares
 * them.
 */
public final class Hero extends tools.Node {
    public ItemInfo equipped = null;
    public int rank = 5;
    public int damage = 0;
    public static int energy;
    public static int maxEnergy;
    public int mana;
    public int width;
    public int height;
    public int speed;
    public int maxMana;
    public static int attackPower = 0;
    public static int defense;
    public int displayX;
    public int targetX;
    public int targetY;
    public int frame = 0;
    public Skill[] skills = null;
    public Skill[] martialSkills = {new Skill("\u5c11\u6797\u68cd\u6cd5", "\u6d88\u8017\u5185\u529b20", 1, 20, 11, 0, 11, 3, 0), new Skill("\u94c1\u81c2\u529f", "\u6d88\u8017\u5185\u529b25", 1, 25, 12, 1, 11, 3, 0), new Skill("\u56db\u6bb5\u529f", "\u6d88\u8017\u5185\u529b30", 1, 30, 13, 2, 11, 3, 0), new Skill("\u65e0\u76f8\u529f", "\u6d88\u8017\u5185\u529b35", 1, 35, 14, 3, 11, 3, 0), new Skill("\u94c1\u5934\u529f", "\u6d88\u8017\u5185\u529b40", 1, 40, 15, 4, 11, 3, 0), new Skill("\u97e6\u9640\u6775", "\u6d88\u8017\u5185\u529b45", 1, 45, 16, 5, 11, 3, 0)};
    public Skill[] palmSkills = {new Skill("\u5341\u5b57\u65a9", "\u6d88\u8017\u5167\u529b20", 1, 20, 32, 0, 11, 3, 0), new Skill("\u5288\u661f\u65a9", "\u6d88\u8017\u5167\u529b25", 1, 25, 33, 1, 11, 3, 0), new Skill("\u566c\u9b42\u51b3", "\u6d88\u8017\u5167\u529b30", 1, 30, 34, 2, 11, 3, 0), new Skill("\u72c2\u98ce\u65a9", "\u6d88\u8017\u5167\u529b35", 1, 35, 35, 3, 11, 3, 0), new Skill("\u9ab7\u9ac5\u65a9", "\u6d88\u8017\u5167\u529b40", 1, 40, 36, 4, 11, 3, 0), new Skill("\u706d\u4e16\u51b3", "\u6d88\u8017\u5167\u529b45", 1, 45, 37, 5, 11, 3, 0)};
    public boolean alive = true;
    public boolean guarding = false;
    public int imageIndex;
    public int frameCount = 2;

    /**
     * Both types get the same item and size; only the skill array and the reset type differ.
     * equipped is assigned before reset because reset reads its attackBonus.
     */
    Hero(int type, int imageIndex) {
        if (type == 1) {
            this.skills = this.martialSkills;
            this.equipped = new ItemInfo(0, 1);
            this.width = 32;
            this.height = 36;
            this.speed = 3;
            reset(1);
        } else {
            this.skills = this.palmSkills;
            this.equipped = new ItemInfo(0, 1);
            this.width = 32;
            this.height = 36;
            this.speed = 3;
            reset(0);
        }
        // Places the hero 55 pixels from the right and centres it vertically in screenHeight minus
        // 30, then lowers it by 10. A height of 320 gives 145 - 18 + 10 = 137.
        this.targetX = tools.Screen.screenWidth - 55;
        this.targetY = ((tools.Screen.screenHeight - 30) / 2) - (this.height / 2);
        this.targetY += 10;
        // displayX starts equal to targetX.
        this.displayX = this.targetX;
        this.imageIndex = imageIndex;
    }

    public final void restore(int energyGain, int manaGain) {
        // Adds energy and mana, capping each at its maximum; negative amounts are not floored at
        // zero.
        energy = energy + energyGain > maxEnergy ? maxEnergy : energy + energyGain;
        this.mana = this.mana + manaGain > this.maxMana ? this.maxMana : this.mana + manaGain;
    }

    public final void updateAttackPower(int type) {
        int base;
        int bonus;
        if (type == 1) {
            // Uses the same formulas as the tail of reset, so calling this after a change of
            // equipment matches what reset would give.
            base = GameState.speed * 15;
            bonus = 20;
        } else {
            base = 10;
            // With type 0 at level 3, the bonus is 15, so attackPower is attackBonus + 10 + 15.
            bonus = GameState.level * 5;
        }
        // The equipped item's attackBonus is added to the base; with type 1 and speed 2 that is
        // attackBonus + 30 + 20.
        attackPower = this.equipped.attackBonus + base + bonus;
    }

    public final void reset(int type) {
        int base;
        int bonus;
        if (type == 1) {
            this.alive = true;
            // Type 1 scales with GameState.speed, e.g. speed 2 gives energy 160 and mana 20; the
            // other type scales with level.
            energy = (GameState.speed * 30) + 100;
            // Both branches set the maxima equal to the new values, so a reset also refills energy
            // and mana.
            maxEnergy = energy;
            this.mana = (GameState.speed * 5) + 10;
            this.maxMana = this.mana;
            base = GameState.speed * 15;
            bonus = 20;
        } else {
            this.alive = true;
            // At level 3 this gives energy 110 and mana 120.
            energy = (GameState.level * 10) + 80;
            maxEnergy = energy;
            this.mana = (GameState.level * 20) + 60;
            this.maxMana = this.mana;
            base = 10;
            bonus = GameState.level * 5;
        }
        attackPower = this.equipped.attackBonus + base + bonus;
    }
}
