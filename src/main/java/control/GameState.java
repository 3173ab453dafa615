/*
 * Holds game-wide values as public static fields with their starting defaults, shared by every
 * class that reads or writes them; there are no methods, so nothing enforces order or resets them.
 */
package control;

import ui.game.Hero;
import ui.game.ItemInfo;

public final class GameState {
    public static int level = 1;
    public static int score = 0;
    public static int speed = 1;
    public static int offset = 0;
    /**
     * One flag per slot, four in all, each starting true.
     */
    public static boolean[] soundFlags = new boolean[]{true, true, true, true};
    public static int money = 500;
    public static int mapNumber = 1;
    public static int entryIndex = 0;
    public static boolean paused = false;
    public static ItemInfo[] leftItems = null;
    public static ItemInfo[] rightItems = null;
    public static Hero hero;
    public static Hero enemy;
    public static int enemyLevel;
    public static int enemyScore;
    public static boolean gameOver = false;
    public static boolean won = false;
}
