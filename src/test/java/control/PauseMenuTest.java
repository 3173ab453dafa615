/*
 * Tests the pause menu that '*' opens on the map, driving it only through key presses and reading
 * its private fields. Each test starts a new game, opens the menu with pause() and picks a row
 * with row(). The tests then check the menu's state number and the GameState and Hero values that
 * change. The save test also exits to the title screen and continues from there, to check that the
 * saved values come back.
 */
package control;

import static org.junit.Assert.*;

import org.junit.Test;

import tools.Utils;
import ui.game.GameMenu;
import ui.game.GameScreen;
import ui.game.Hero;
import ui.game.ItemInfo;
import ui.menu.MenuScreen;

/** The pause menu (* on the map): items, status, equipment, system, back; save and continue. */
public class PauseMenuTest {
    /** * on the map, until the pause menu runs. */
    static GameMenu pause() {
        // Opening the menu is only confirmed once the flow reaches phase 4; returning earlier
        // would hand back a gameMenu that may not be set up yet.
        Game.press('*');
        Game.waitFor("the pause menu", new Game.Condition() {
            public boolean holds() {
                return MapTest.flow.phase == 4;
            }
        });
        return MapTest.flow.gameMenu;
    }

    static int state(GameMenu menu) {
        // The menu's "state" field is read through Game.getInt. The tests check 0 for the row
        // list, 1 for status, 2 for items, 3 for system and 8 for equipment.
        return Game.getInt(menu, "state");
    }

    static void row(GameMenu menu, int row) {
        // '8' moves down one row and wraps from 4 to 0. There are five rows, so any row is reached
        // within four presses. The fifth try only lets the assertion report a row that never comes
        // up.
        for (int i = 0; i < 5 && menu.selectedRow != row; i++) {
            Game.press('8');
        }
        assertEquals(row, menu.selectedRow);
        Game.press('5');
    }

    @Test
    public void starOpensThePauseMenuWhoseRowsWrap() {
        MapTest.newGame();
        GameMenu menu = pause();
        assertEquals(0, menu.selectedRow);
        // '2' moves up, so from row 0 it wraps to the last row, 4. Two '8' presses then go 4 to 0
        // to 1.
        Game.press('2');
        assertEquals(4, menu.selectedRow);
        Game.press('8');
        Game.press('8');
        assertEquals(1, menu.selectedRow);
    }

    @Test
    public void itemsUseAPotionAndGoBack() {
        MapTest.newGame();
        // Energy is set low so that using the potion can be seen to refill it to maxEnergy.
        Hero.energy = 10;
        GameMenu menu = pause();
        row(menu, 0);
        assertEquals(2, state(menu));
        Game.press('5');
        assertEquals(6, state(menu));
        Game.press('5');
        assertEquals(Hero.maxEnergy, Hero.energy);
        // The new game's first item stack holds three potions, so one use leaves 2.
        assertEquals(2, GameState.leftItems[0].amount);
        assertEquals(2, state(menu));
        // Choosing the next row instead returns to state 2 without using a potion, so the count
        // stays at 2.
        Game.press('5');
        Game.press('8');
        Game.press('5');
        assertEquals(2, state(menu));
        assertEquals(2, GameState.leftItems[0].amount);
        Game.press('#');
        assertEquals(0, state(menu));
    }

    @Test
    public void statusOpensAndHashGoesBack() {
        MapTest.newGame();
        GameMenu menu = pause();
        row(menu, 1);
        assertEquals(1, state(menu));
        Game.press('#');
        assertEquals(0, state(menu));
    }

    @Test
    public void equipmentWearsTheChosenWeapon() {
        MapTest.newGame();
        Utils.addItem(new ItemInfo(3, 1));
        GameMenu menu = pause();
        row(menu, 2);
        assertEquals(8, state(menu));
        Game.press('5');
        Game.press('5');
        assertEquals(3, GameState.hero.equipped.typeIndex);
        // The weapon that was worn before, type 0, moves into the first slot, and the second slot
        // stays empty.
        assertEquals(0, GameState.rightItems[0].typeIndex);
        assertNull(GameState.rightItems[1]);
        // Attack is 120 for weapon type 3, plus 10, plus 5 per level.
        assertEquals(120 + 10 + 5 * GameState.level, Hero.attackPower);
        assertEquals(8, state(menu));
    }

    @Test
    public void fifthRowReturnsToTheMapWhereHeStood() {
        GameScreen map = MapTest.newGame();
        MapTest.walk('6', new Game.Condition() {
            public boolean holds() {
                // The hero walks until he has left his first column, so that the position check
                // below is not just the starting tile.
                return elements.GameEngine.tileX > 1;
            }
        });
        int x = MapTest.heroX(map), y = MapTest.heroY(map);
        GameMenu menu = pause();
        row(menu, 4);
        map = MapTest.onMap();
        assertEquals(x, MapTest.heroX(map));
        assertEquals(y, MapTest.heroY(map));
    }

    @Test
    public void systemSavesAndContinueRestoresTheGame() {
        GameScreen map = MapTest.newGame();
        MapTest.toEntryOne(map);
        map = MapTest.flow.mainScreen;
        // Each value is set apart from its new-game default, so the checks after continuing can
        // show it was restored.
        GameState.level = 3;
        GameState.score = 45;
        Hero.energy = 50;
        GameState.hero.mana = 70;
        GameState.hero.equipped = new ItemInfo(2, 1);
        Utils.addItem(new ItemInfo(1, 1));
        int x = MapTest.heroX(map), y = MapTest.heroY(map);
        GameMenu menu = pause();
        row(menu, 3);
        assertEquals(3, state(menu));
        Game.press('5');
        // The save is checked twice: by the menu's "saved" flag and by the "000" record store
        // existing.
        assertTrue(((Boolean) Game.get(menu, "saved")).booleanValue());
        assertTrue(control.rms.RecordStoreManager.storeExists("000"));
        Game.sleep(1500);
        // Two presses down from the first system row, then select, lead to the title screen.
        Game.press('8');
        Game.press('8');
        Game.press('5');
        MenuScreen title = (MenuScreen) Game.waitForScene(MenuScreen.class);
        // The level is overwritten before continuing, so a level of 3 afterwards must come from
        // the saved game.
        GameState.level = 1;
        MainMenuTest.choose(title, 1);
        MapTest.flow = (ui.game.GameFlow) Game.waitForScene(ui.game.GameFlow.class);
        map = MapTest.onMap();
        assertEquals(x, MapTest.heroX(map));
        assertEquals(y, MapTest.heroY(map));
        assertEquals(3, GameState.level);
        assertEquals(45, GameState.score);
        assertEquals(50, Hero.energy);
        assertEquals(70, GameState.hero.mana);
        assertEquals(2, GameState.hero.equipped.typeIndex);
        // Weapon type 2 gives 80, plus 10, plus 5 at level 3, which is 105.
        assertEquals(80 + 10 + 5 * 3, Hero.attackPower);
        assertEquals(3, GameState.leftItems[0].amount);
        // The starting potion stack, type 4 with 3 items, survives the round trip. The added item
        // of type 1 goes to the right list, while the worn weapon is not kept there.
        assertEquals(4, GameState.leftItems[0].typeIndex);
        assertNull(GameState.leftItems[1]);
        assertEquals(1, GameState.rightItems[0].typeIndex);
        assertNull(GameState.rightItems[1]);
    }

    @Test
    public void systemLastRowGoesBack() {
        MapTest.newGame();
        GameMenu menu = pause();
        row(menu, 3);
        // From the first system row, three presses down reach its last row, and selecting it
        // returns to the row list.
        for (int i = 0; i < 3; i++) {
            Game.press('8');
        }
        Game.press('5');
        assertEquals(0, state(menu));
    }
}
