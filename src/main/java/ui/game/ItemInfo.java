/*
 * Describes one inventory entry of a fixed item type. The constructor copies the name, description
 * and stats for its type from two parallel static tables, and the entry keeps a count in amount.
 */
package ui.game;

import tools.Node;

public final class ItemInfo extends Node {
   public int typeIndex;
   public String name;
   public String description;
   public int targetType = -1;
   public int amount;
   public int price;
   public int hpBonus;
   public int magicBonus;
   public int attackBonus;
   // columns: attackBonus, hpBonus, magicBonus, price, targetType
   public static final int[][] statTable = new int[][]{{20, 0, 0, 1, 0}, {40, 0, 0, 1, 0}, {80, 0, 0, 1, 0}, {120, 0, 0, 1, 0}, {0, 100, 0, 100, 1}, {0, 400, 0, 500, 1}, {0, 0, 100, 100, 1}, {0, 0, 300, 500, 1}};
   public static final String[][] textTable = new String[][]{{"短剑", "增加攻击"}, {"长剑", "增加攻击"}, {"弯刀", "增加攻击"}, {"银剑", "增加攻击"}, {"治疗药剂", "加生命"}, {"强力药剂", "加生命"}, {"魔力药剂", "加魔力"}, {"魔法药剂", "加魔力"}};
   /**
    * Sizes the item rows the game menu writes when saving.
    */
   public static int count = 0;

   /**
    * typeIndex must be 0..7, or a table lookup throws; e.g. typeIndex 4 gives hpBonus 100, price
    * 100 and targetType 1.
    */
   public ItemInfo(int typeIndex, int amount) {
      this.typeIndex = typeIndex;
      this.name = textTable[typeIndex][0];
      this.description = textTable[typeIndex][1];
      this.price = statTable[typeIndex][3];
      this.hpBonus = statTable[typeIndex][1];
      this.magicBonus = statTable[typeIndex][2];
      this.attackBonus = statTable[typeIndex][0];
      this.targetType = statTable[typeIndex][4];
      this.amount = amount;
   }
}
