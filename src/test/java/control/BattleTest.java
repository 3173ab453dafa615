/*
 * Drives a real battle through the running game. battle() starts a new game, walks to entry 1,
 * then walks down until flow.phase turns 1. It records the hero's screen position and waits for
 * phase 2, returning flow.battleScreen. Battle fields, private ones included, are read by
 * reflection through Game.get. One test checks NodeList alone.
 */
package control;

import static org.junit.Assert.*;

import org.junit.Test;

import tools.Node;
import tools.NodeList;
import ui.game.EscapeScene;
import ui.game.GameScreen;
import ui.game.GuwuSprite;
import ui.game.Hero;
import ui.intro.IntroScreen;

/** The battle cell lies below entry 1. */
public class BattleTest {
    /**
     * battle() sets these statics, and the escape test compares the hero against heroX and heroY
     * once he is back on the map.
     */
    static GameScreen map;
    static int heroX, heroY;

    static EscapeScene battle() {
        map = MapTest.newGame();
        MapTest.toEntryOne(map);
        // toEntryOne loads a new map screen, so the reference is taken again from flow.
        map = MapTest.flow.mainScreen;
        MapTest.walk('8', new Game.Condition() {
            public boolean holds() {
                return MapTest.flow.phase == 1;
            }
        });
        // The position is taken before the battle opens, while the map still runs.
        heroX = map.hero.getX();
        heroY = map.hero.getY();
        Game.waitFor("the battle", new Game.Condition() {
            public boolean holds() {
                return MapTest.flow.phase == 2;
            }
        });
        return MapTest.flow.battleScreen;
    }

    static int get(EscapeScene battle, String field) {
        return Game.getInt(battle, field);
    }

    static boolean is(EscapeScene battle, String field) {
        return ((Boolean) Game.get(battle, field)).booleanValue();
    }

    /**
     * Follows next links from the head of enemyQueue, so index 1 is the second monster.
     */
    static GuwuSprite monster(EscapeScene battle, int index) {
        GuwuSprite m = (GuwuSprite) ((NodeList) Game.get(battle, "enemyQueue")).head;
        for (int i = 0; i < index; i++) {
            m = (GuwuSprite) m.next;
        }
        return m;
    }

    /** Until the command bar is back for the hero. */
    static void waitForTurn(final EscapeScene battle) {
        Game.waitFor("the hero's turn", new Game.Condition() {
            public boolean holds() {
                // Mode 1 is the command bar, and the hero may act only once neither the attacking
                // nor the fighting flag is set.
                return get(battle, "mode") == 1 && !is(battle, "attacking") && !is(battle, "fighting");
            }
        });
    }

    static void command(EscapeScene battle, int index) {
        // At most five presses of '6' reach any of the five entries. The assert fails if the index
        // never came up.
        for (int i = 0; i < 5 && get(battle, "menuIndex") != index; i++) {
            Game.press('6');
        }
        assertEquals(index, get(battle, "menuIndex"));
        Game.press('5');
    }

    @Test
    public void battleCellOpensABattleWithTwoMonsters() {
        EscapeScene battle = battle();
        assertEquals(2, ((NodeList) Game.get(battle, "enemyQueue")).size);
        assertEquals(1, get(battle, "mode"));
    }

    @Test
    public void aRemovedHeadAppendedAgainEndsTheList() {
        NodeList list = new NodeList();
        Node first = new Node(), second = new Node();
        list.append(first);
        list.append(second);
        // Removing the head makes second the head; first, appended again, follows second with a
        // null next.
        list.remove(first);
        list.append(first);
        assertSame(second, list.head);
        assertSame(first, second.next);
        assertNull(first.next);
    }

    @Test
    public void commandBarWraps() {
        EscapeScene battle = battle();
        // From entry 0, '4' wraps to 4; then '6' twice goes 4 → 0 → 1.
        Game.press('4');
        assertEquals(4, get(battle, "menuIndex"));
        Game.press('6');
        Game.press('6');
        assertEquals(1, get(battle, "menuIndex"));
    }

    @Test
    public void fightStrikesTheChosenMonsterThenTheyStrikeBack() {
        EscapeScene battle = battle();
        // At 500 hit points no strike kills, so the damage can be checked exactly.
        monster(battle, 0).hitPoints = 500;
        monster(battle, 1).hitPoints = 500;
        int energy = Hero.energy;
        command(battle, 0);
        assertEquals(2, get(battle, "mode"));
        // '8' moves the target from the first monster to the second.
        Game.press('8');
        assertSame(monster(battle, 1), Game.get(battle, "currentEnemy"));
        Game.press('5');
        waitForTurn(battle);
        assertEquals(500, monster(battle, 0).hitPoints);
        assertEquals(500 - Hero.attackPower, monster(battle, 1).hitPoints);
        assertTrue(Hero.energy < energy);
        // At one hit point each, the next strike kills the target, and full energy keeps the hero
        // standing through the counter-strike.
        monster(battle, 0).hitPoints = 1;
        monster(battle, 1).hitPoints = 1;
        Hero.energy = Hero.maxEnergy;
        command(battle, 0);
        Game.press('5');
        waitForTurn(battle);
        assertEquals(1, ((NodeList) Game.get(battle, "enemyQueue")).size);
    }

    @Test
    public void skillCostsHealthAndIsRefusedWithoutEnough() {
        EscapeScene battle = battle();
        monster(battle, 0).hitPoints = 500;
        monster(battle, 1).hitPoints = 500;
        // 10 mana is below the cost, so '5' is refused: canSelect goes false and mode stays 3.
        GameState.hero.mana = 10;
        command(battle, 1);
        assertEquals(3, get(battle, "mode"));
        Game.press('5');
        assertFalse(is(battle, "canSelect"));
        assertEquals(3, get(battle, "mode"));
        GameState.hero.mana = 50;
        Game.sleep(800);
        Game.press('5');
        assertEquals(6, get(battle, "mode"));
        Game.press('5');
        // Mana drops from 50 to 30, so the skill costs 20.
        assertEquals(30, GameState.hero.mana);
        waitForTurn(battle);
        // The skill strikes for 11 * attackPower / 10; with attackPower 20 that is 22, leaving
        // 478.
        assertEquals(500 - 11 * Hero.attackPower / 10, monster(battle, 0).hitPoints);
    }

    @Test
    public void itemHealsTheHeroUpToHisMaximum() {
        EscapeScene battle = battle();
        // At 10 energy the potion shows its cap, ending at maxEnergy rather than above it.
        Hero.energy = 10;
        command(battle, 2);
        assertEquals(4, get(battle, "mode"));
        Game.press('5');
        assertEquals(10, get(battle, "mode"));
        Game.press('5');
        Game.waitFor("the potion", new Game.Condition() {
            public boolean holds() {
                return Hero.energy > 10;
            }
        });
        assertEquals(Hero.maxEnergy, Hero.energy);
        assertEquals(2, GameState.leftItems[0].amount);
    }

    @Test
    public void guardTakesThirtyOffTheNextStrikeButNeverBelowOne() {
        final EscapeScene battle = battle();
        // Guarding also takes off a monster left with no hit points, as a strike does.
        monster(battle, 0).hitPoints = 500;
        monster(battle, 1).hitPoints = 500;
        // Guard takes 30 off: the 40 strike lands as 10, and the 10 strike would be -20 but is
        // held at 1.
        monster(battle, 0).attack = 40;
        monster(battle, 1).attack = 10;
        final java.util.Set strikes = new java.util.HashSet();
        command(battle, 3);
        Game.waitFor("the monsters' strikes", new Game.Condition() {
            public boolean holds() {
                // Polled every 20 ms, so the same strike is sampled many times; the set keeps each
                // value once.
                if (is(battle, "attacking") && get(battle, "subPhase") == 1) {
                    strikes.add(Integer.valueOf(GameState.hero.damage));
                }
                return get(battle, "mode") == 1 && !is(battle, "attacking");
            }
        });
        assertEquals(new java.util.HashSet(java.util.Arrays.asList(new Integer[]{Integer.valueOf(10), Integer.valueOf(1)})), strikes);
    }

    @Test
    public void escapeRunsOffToTheMapOrPassesTheTurn() {
        for (int tries = 0; tries < 20; tries++) {
            // Reuses the running battle while flow.phase is still 2, and starts another otherwise.
            final EscapeScene battle = tries == 0 || MapTest.flow.phase != 2 ? battle() : MapTest.flow.battleScreen;
            // Each try starts at full energy, so failed escapes and the strikes that follow don't
            // end the game.
            Hero.energy = Hero.maxEnergy;
            command(battle, 4);
            assertEquals(5, get(battle, "mode"));
            // The escaped flag decides the outcome; when it is false the monsters take their turn
            // and the loop tries again.
            if (is(battle, "escaped")) {
                GameScreen back = MapTest.onMap();
                assertEquals(heroX, back.hero.getX());
                assertEquals(heroY, back.hero.getY());
                return;
            }
            Game.waitFor("the monsters' turn", new Game.Condition() {
                public boolean holds() {
                    return is(battle, "attacking");
                }
            });
            waitForTurn(battle);
        }
        fail("never escaped");
    }

    @Test
    public void victoryPaysExperienceAndGoldAndLevelsUp() {
        EscapeScene battle = battle();
        monster(battle, 0).hitPoints = 1;
        monster(battle, 1).hitPoints = 1;
        int exp = get(battle, "expGained"), gold = get(battle, "goldGained");
        // The score is set so this battle's experience brings it to 141. For example, 12
        // experience makes it 129, and 129 + 12 = 141. The test then expects level 2 and a score
        // of 0.
        GameState.score = 141 - exp;
        int money = GameState.money;
        // Two strikes, one per monster, each left at one hit point.
        command(battle, 0);
        Game.press('5');
        waitForTurn(battle);
        command(battle, 0);
        Game.press('5');
        GameScreen back = MapTest.onMap();
        assertEquals(money + gold, GameState.money);
        assertEquals(2, GameState.level);
        assertEquals(0, GameState.score);
        assertTrue(back.messagePending);
    }

    @Test
    public void defeatEndsOnTheGameOverScreen() {
        EscapeScene battle = battle();
        monster(battle, 0).hitPoints = 500;
        monster(battle, 1).hitPoints = 500;
        // One energy plus a guarded turn: the monsters' strikes, at least 1 each, end the game,
        // and game over leads to the intro screen.
        Hero.energy = 1;
        command(battle, 3);
        Game.waitForScene(IntroScreen.class);
    }
}
