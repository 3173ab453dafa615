/*
 * Tests the map screen of a new game: walking, scrolling, walls, dialogs, walkers, touching
 * objects, potions and game over. newGame() chooses New game from the menu and keeps the GameFlow
 * in the static flow, which BattleTest also uses. onMap() waits for phase 0 with a map screen
 * whose ready flag is false. heroX and heroY turn the hero's screen position into map pixels by
 * adding the view origin.
 */
package control;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

import dialog.ScrollingText;
import elements.Entity;
import elements.GameEngine;
import elements.Scene;
import ui.game.GameFlow;
import ui.game.GameScreen;
import ui.game.Hero;
import ui.intro.IntroScreen;
import ui.menu.MenuScreen;

/** New game on the map of /script/map1.bin: entry 0 is tile (5, 5), entry 1 tile (16, 16). */
public class MapTest {
    static GameFlow flow;

    /** From the main menu (or the map), New game, until the map runs. */
    static GameScreen newGame() {
        Game.start();
        MainMenuTest.choose(Game.toMenu(), 0);
        flow = (GameFlow) Game.waitForScene(GameFlow.class);
        return onMap();
    }

    /** Waits until the map screen runs its logic, and returns it. */
    static GameScreen onMap() {
        Game.waitFor("the map", new Game.Condition() {
            public boolean holds() {
                // A map counts as running only at phase 0, with a main screen whose ready flag is
                // cleared.
                return flow.phase == 0 && flow.mainScreen != null && !((Boolean) Game.get(flow.mainScreen, "ready")).booleanValue();
            }
        });
        return flow.mainScreen;
    }

    static int heroX(GameScreen map) {
        // With 16-pixel tiles, tileX 2, offsetX 5 and a screen x of 40 give 40 + 37 = 77.
        return map.hero.getX() + GameEngine.tileX * 16 + GameEngine.offsetX;
    }

    static int heroY(GameScreen map) {
        return map.hero.getY() + GameEngine.tileY * 16 + GameEngine.offsetY;
    }

    static Entity object(GameScreen map, int collisionValue) {
        // Objects are keyed by collision value, so 34 is the fourth object (31 + 3).
        return (Entity) ((Scene) Game.get(map, "scene")).objects.get(Integer.toString(collisionValue));
    }

    static boolean dialogOpen(GameScreen map) {
        return ((Boolean) Game.get(map, "dialogOpen")).booleanValue();
    }

    /** Holds the key until the condition holds, then lets it go. */
    static void walk(char key, Game.Condition until) {
        Game.hold(key);
        try {
            Game.waitFor("a walk on " + key, until);
        } finally {
            Game.release(key);
            Game.sleep(100);
        }
    }

    static void toEntryOne(final GameScreen map) {
        // Holding '4' walks left until flow.phase turns 1; onMap then waits for the new map.
        walk('4', new Game.Condition() {
            public boolean holds() {
                return flow.phase == 1;
            }
        });
        onMap();
    }

    @Test
    public void walksToTheMiddleThenScrollsAndWallsStopHim() {
        final GameScreen map = newGame();
        // Entry tile (5, 5) puts the hero at map pixel 96, 72, and the view starts at 0, so his
        // screen y is also 72.
        assertEquals(5 * 16 + 16, heroX(map));
        assertEquals(5 * 16 - 8, heroY(map));
        assertEquals(72, map.hero.getY());
        // Walking down until the view leaves the top; from then on he keeps screen y 88 while the
        // map scrolls.
        walk('8', new Game.Condition() {
            public boolean holds() {
                return GameEngine.tileY * 16 + GameEngine.offsetY > 0;
            }
        });
        assertEquals(88, map.hero.getY());
        assertEquals(6, map.hero.frameIndex);
        // Up: the view scrolls back to the map's edge, then he walks on screen until the wall.
        Game.hold('2');
        // After 2.5 s up, a further 300 ms leaves y unchanged, so a wall stopped him within 4
        // pixels of the top, with the view back at 0.
        Game.sleep(2500);
        int y = map.hero.getY();
        Game.sleep(300);
        Game.release('2');
        assertEquals(y, map.hero.getY());
        assertEquals(0, GameEngine.tileY * 16 + GameEngine.offsetY);
        assertTrue(y < 4 && y >= 0);
        assertEquals(0, map.hero.frameIndex);
    }

    @Test
    public void messageWallOpensDialogOneAndFiveClosesIt() {
        final GameScreen map = newGame();
        walk('8', new Game.Condition() {
            public boolean holds() {
                return dialogOpen(map);
            }
        });
        Game.press('5');
        assertFalse(dialogOpen(map));
        // Walking right by more than 8 pixels shows the closed dialog no longer holds him.
        final int x = heroX(map);
        walk('6', new Game.Condition() {
            public boolean holds() {
                return heroX(map) > x + 8;
            }
        });
    }

    @Test
    public void aKeyShowsTheTypedLineAtOnce() {
        Game.start();
        ScrollingText text = new ScrollingText();
        text.setup("abc", 0, 0, 160, 60, 1000, 1);
        Graphics g = Image.createImage(176, 208).getGraphics();
        // Before advance() the line is still typing and paint returns false; advance() shows it
        // whole at once.
        assertFalse(text.paint(g, -1));
        text.advance();
        assertTrue(text.paint(g, -1));
    }

    @Test
    public void exitLoadsTheMapWithTheHeroAtEntryOne() {
        GameScreen map = newGame();
        toEntryOne(map);
        map = flow.mainScreen;
        // Entry tile (16, 16): 256 + 16 = 272 and 256 - 8 = 248, the same offsets as entry 0.
        assertEquals(16 * 16 + 16, heroX(map));
        assertEquals(16 * 16 - 8, heroY(map));
    }

    @Test
    public void thePersonTalksInTwoPages() {
        final GameScreen map = newGame();
        walk('6', new Game.Condition() {
            public boolean holds() {
                return dialogOpen(map);
            }
        });
        // The first '5' turns the page and leaves the dialog open; the second closes it.
        Game.press('5');
        assertTrue(dialogOpen(map));
        Game.press('5');
        assertFalse(dialogOpen(map));
    }

    @Test
    public void walkersMoveByThemselvesAndTurnAtWalls() {
        GameScreen map = newGame();
        final Entity person = object(map, 34);
        Game.waitFor("the person to turn at the wall", new Game.Condition() {
            public boolean holds() {
                // The person has turned from direction 0 (up) somewhere above y 44.
                return person.direction != 0 && person.getY() < 44;
            }
        });
        toEntryOne(map);
        final Entity enemy = object(flow.mainScreen, 35);
        final int x = enemy.getX(), y = enemy.getY();
        Game.waitFor("the enemy to move", new Game.Condition() {
            public boolean holds() {
                return enemy.getX() != x || enemy.getY() != y;
            }
        });
    }

    @Test
    public void touchingTheThingBreaksIt() {
        GameScreen map = newGame();
        toEntryOne(map);
        final GameScreen screen = flow.mainScreen;
        final Entity thing = object(screen, 36);
        walk('4', new Game.Condition() {
            public boolean holds() {
                // Walks left until the contact sets hit, then waits until the object is dead and
                // gone from the screen's entities.
                return thing.hit;
            }
        });
        Game.waitFor("the thing to vanish", new Game.Condition() {
            public boolean holds() {
                return thing.dead && !screen.entities.contains(thing);
            }
        });
    }

    /** Puts the enemy a step below the hero, dx pixels to the right of him. */
    static Entity enemyBelow(GameScreen map, int dx) {
        Entity enemy = object(map, 35);
        // Uses map pixels from heroX and heroY, 40 below the hero.
        enemy.setPosition(heroX(map) + dx, heroY(map) + 40);
        return enemy;
    }

    @Test
    public void bumpingTheEnemyOffCentreHurtsItAndHeadOnCostsEnergy() {
        GameScreen map = newGame();
        toEntryOne(map);
        map = flow.mainScreen;
        final Entity enemy = enemyBelow(map, 0);
        int energy = Hero.energy;
        int health = enemy.stats.maxHealth;
        Game.press('8');
        // A head-on bump costs exactly 31 energy and lowers the enemy's maxHealth.
        assertEquals(energy - 31, Hero.energy);
        assertTrue(enemy.stats.maxHealth < health);
        energy = Hero.energy;
        final int score = GameState.score, gold = GameState.money;
        // Eight pixels off centre, the hero loses no energy, and the kill pays 2 score and 9 gold.
        enemyBelow(map, 8);
        walk('8', new Game.Condition() {
            public boolean holds() {
                return enemy.dead;
            }
        });
        assertEquals(energy, Hero.energy);
        assertEquals(score + 2, GameState.score);
        assertEquals(gold + 9, GameState.money);
    }

    @Test
    public void oneDrinksAPotionUntilNoneIsLeft() {
        newGame();
        // A new game holds 3 potions: the first '1' restores full energy and leaves 2, two more
        // empty the slot, and then '1' does nothing.
        Hero.energy = 10;
        Game.press('1');
        assertEquals(Hero.maxEnergy, Hero.energy);
        assertEquals(2, GameState.leftItems[0].amount);
        Game.press('1');
        Game.press('1');
        assertNull(GameState.leftItems[0]);
        Hero.energy = 10;
        Game.press('1');
        assertEquals(10, Hero.energy);
    }

    @Test
    public void noEnergyLeftEndsTheGameAndNewGameStartsAfresh() {
        GameScreen map = newGame();
        toEntryOne(map);
        map = flow.mainScreen;
        // Bumps head on, at most 20 times, while the flow is still the current scene, until energy
        // runs out.
        for (int i = 0; i < 20 && GameCanvasView.currentScene == flow; i++) {
            enemyBelow(map, 0);
            Game.press('8');
        }
        Game.waitForScene(IntroScreen.class);
        Game.sleep(1500);
        // After a pause on the intro screen, '0' leaves it, and the next new game starts at full
        // energy with 3 potions.
        Game.press('0');
        map = newGame();
        assertEquals(Hero.maxEnergy, Hero.energy);
        assertEquals(3, GameState.leftItems[0].amount);
        Game.press('1');
        assertEquals(2, GameState.leftItems[0].amount);
    }
}
