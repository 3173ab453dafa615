/*
 * Tests the two shops next to entry 1 and the item-stacking helpers in Utils. shop() walks the
 * hero from entry 1 toward a seller until a dialog opens, selects it and waits for phase 5 before
 * returning the ShopScreen. The tests then drive buying, selling and leaving with key presses,
 * reading the shop's "mode", "purchased", "insufficientFunds" and "items" fields. waitForPopups
 * must run before the next purchase, so that flags left from the last one don't carry over. The
 * last test calls Utils directly on 40-slot lists to check how stacks fill and how slots empty.
 */
package control;

import static org.junit.Assert.*;

import org.junit.Test;

import tools.Utils;
import ui.game.GameScreen;
import ui.game.ItemInfo;
import ui.game.ShopScreen;

/** The sellers stand above (weapons, 102) and right of (items, 101) entry 1. */
public class ShopTest {
    static ShopScreen shop(char towards) {
        GameScreen map = MapTest.newGame();
        MapTest.toEntryOne(map);
        final GameScreen screen = MapTest.flow.mainScreen;
        // The walk stops only when the seller's dialog is open, and '5' then confirms it to enter
        // the shop.
        MapTest.walk(towards, new Game.Condition() {
            public boolean holds() {
                return MapTest.dialogOpen(screen);
            }
        });
        Game.press('5');
        Game.waitFor("the shop", new Game.Condition() {
            public boolean holds() {
                return MapTest.flow.phase == 5;
            }
        });
        return MapTest.flow.shopScreen;
    }

    static int mode(ShopScreen shop) {
        return Game.getInt(shop, "mode");
    }

    static void waitForPopups(final ShopScreen shop) {
        Game.waitFor("the popups to go", new Game.Condition() {
            public boolean holds() {
                // Both popup flags must be clear. Otherwise the next key press could land on a
                // popup, or a stale flag could pass the next assertion.
                return !((Boolean) Game.get(shop, "purchased")).booleanValue() && !((Boolean) Game.get(shop, "insufficientFunds")).booleanValue();
            }
        });
    }

    @Test
    public void weaponSellerBuysWhenMoneyCoversItSellsAndLeaves() {
        final ShopScreen shop = shop('2');
        final GameScreen map = MapTest.flow.mainScreen;
        Game.press('5');
        // The shop's first row enters mode 1, buying. Mode 2, reached one row down, is selling.
        assertEquals(1, mode(shop));
        int money = GameState.money;
        Game.press('5');
        assertTrue(((Boolean) Game.get(shop, "purchased")).booleanValue());
        assertEquals(0, GameState.rightItems[0].typeIndex);
        // The first weapon costs 1, so the purchase takes exactly 1 from the money.
        assertEquals(money - 1, GameState.money);
        waitForPopups(shop);
        // With no money, the same purchase must raise insufficientFunds, add nothing and leave
        // money at 0.
        GameState.money = 0;
        Game.press('5');
        assertTrue(((Boolean) Game.get(shop, "insufficientFunds")).booleanValue());
        assertNull(GameState.rightItems[1]);
        assertEquals(0, GameState.money);
        waitForPopups(shop);
        Game.press('#');
        Game.press('8');
        Game.press('5');
        assertEquals(2, mode(shop));
        Game.press('5');
        // Selling the only weapon empties its slot.
        assertNull(GameState.rightItems[0]);
        Game.press('#');
        Game.press('8');
        Game.press('5');
        GameScreen back = MapTest.onMap();
        assertSame(map, back);
        // Leaving returns the same map object, with the hero placed at the x and y kept in
        // savedState[4] and [5].
        assertEquals(map.savedState[4], back.hero.getX());
        assertEquals(map.savedState[5], back.hero.getY());
    }

    @Test
    public void itemSellerSetsTheNumberSellsTheStackAndDialogOneOpensNoShopAfter() {
        final ShopScreen shop = shop('6');
        Game.press('5');
        // items[0] is the amount the shop is set to sell, not the player's stack. It starts at 1,
        // and each '6' adds one, so four presses make 5.
        ItemInfo potion = ((ItemInfo[]) Game.get(shop, "items"))[0];
        for (int i = 0; i < 4; i++) {
            Game.press('6');
        }
        assertEquals(5, potion.amount);
        int money = GameState.money;
        Game.press('5');
        // At 100 each, five potions cost 500, and they are added to the starting stack of 3.
        assertEquals(money - 5 * 100, GameState.money);
        assertEquals(3 + 5, GameState.leftItems[0].amount);
        waitForPopups(shop);
        for (int i = 0; i < 6; i++) {
            Game.press('4');
        }
        // '4' lowers the amount but stops at 0, so six presses from 5 end at 0. The count is also
        // capped at 99 from 98.
        assertEquals(0, potion.amount);
        potion.amount = 98;
        Game.press('6');
        Game.press('6');
        assertEquals(99, potion.amount);
        Game.press('#');
        Game.press('8');
        Game.press('5');
        money = GameState.money;
        Game.press('5');
        // Selling removes the whole stack of 8 from slot 0 and pays 100/5, which is 20.
        assertEquals(money + 100 / 5, GameState.money);
        assertNull(GameState.leftItems[0]);
        Game.press('#');
        Game.press('8');
        Game.press('5');
        final GameScreen map = MapTest.onMap();
        // From the item seller to the message wall, tile (6, 10).
        MapTest.walk('4', new Game.Condition() {
            public boolean holds() {
                // x of 96 or less puts the hero in the column of the message wall.
                return MapTest.heroX(map) <= 96;
            }
        });
        MapTest.walk('2', new Game.Condition() {
            public boolean holds() {
                return MapTest.dialogOpen(map);
            }
        });
        Game.press('5');
        Game.sleep(500);
        assertFalse(MapTest.dialogOpen(map));
        // After dialog one is confirmed and closes, the flow stays in phase 0 rather than opening
        // a shop.
        assertEquals(0, MapTest.flow.phase);
    }

    @Test
    public void stacksTakeOnlyTheSurplusAndFullSlotsEmptyTheirLast() {
        Game.start();
        ItemInfo[] left = GameState.leftItems = new ItemInfo[40];
        ItemInfo[] right = GameState.rightItems = new ItemInfo[40];
        left[0] = new ItemInfo(4, 98);
        left[1] = new ItemInfo(4, 3);
        // A stack holds at most 99. Adding 5 puts 1 into the stack of 98, and the other 4 go to
        // the next type-4 stack, which rises from 3 to 7.
        Utils.addItem(new ItemInfo(4, 5));
        assertEquals(99, left[0].amount);
        assertEquals(3 + 4, left[1].amount);
        for (int i = 0; i < 40; i++) {
            // Each pass fills one left slot and adds one type-0 item, which lands in the right
            // list, so both 40-slot lists end up full.
            left[i] = new ItemInfo(5, 1);
            Utils.addItem(new ItemInfo(0, 1));
        }
        int count = ItemInfo.count;
        assertTrue(Utils.removeItem(right[0], 0, 1));
        // After removing from a full list, its last slot is empty.
        assertNull(right[39]);
        assertTrue(Utils.removeItem(left[0], 0, 1));
        assertNull(left[39]);
        // The potion key, on a timed item in the last slot.
        left[39] = new ItemInfo(4, 1);
        assertTrue(Utils.tickTimedItem());
        assertNull(left[39]);
        // ItemInfo.count must end three below the value read before the two removals and the timed
        // tick.
        assertEquals(count - 3, ItemInfo.count);
    }
}
