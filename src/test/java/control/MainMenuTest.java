/*
 * Tests the logo, the main menu's key handling and its help, about and continue entries, then
 * pause and resume. menu() starts the shared game once and waits for the menu, so each test finds
 * it already running.
 */
package control;

import static org.junit.Assert.*;

import org.junit.Test;

import ui.logo.LogoScreen;
import ui.menu.MenuScreen;

/** The start and the main menu; runs first, while no game is saved. */
public class MainMenuTest {
    private static MenuScreen menu() {
        Game.start();
        return (MenuScreen) Game.waitForScene(MenuScreen.class);
    }

    @Test
    public void startsOnTheLogoThenTheMainMenu() {
        Game.start();
        // When an earlier test has already reached the menu, the logo has passed and is not waited
        // for.
        if (!(GameCanvasView.currentScene instanceof MenuScreen)) {
            Game.waitForScene(LogoScreen.class);
        }
        assertNotNull(menu());
    }

    @Test
    public void numberKeysMoveTheSelectionAndWrap() {
        MenuScreen menu = menu();
        int start = Game.getInt(menu, "selected");
        Game.press('8');
        // Five entries: '8' moves forward one, while '2' and '4' each move back one, so start+1,
        // then start, then start+4 mod 5.
        assertEquals((start + 1) % 5, Game.getInt(menu, "selected"));
        Game.press('2');
        Game.press('4');
        assertEquals((start + 4) % 5, Game.getInt(menu, "selected"));
        for (int i = 0; i < 5; i++) {
            Game.press('6');
        }
        assertEquals((start + 4) % 5, Game.getInt(menu, "selected"));
        // Goes to entry 0 to check both wraps: '2' gives 4, and '8' gives 0 again.
        for (int i = 0; i < 5 && Game.getInt(menu, "selected") != 0; i++) {
            Game.press('8');
        }
        Game.press('2');
        assertEquals(4, Game.getInt(menu, "selected"));
        Game.press('8');
        assertEquals(0, Game.getInt(menu, "selected"));
    }

    /** Moves the selection to the entry and presses 5. */
    static void choose(MenuScreen menu, int entry) {
        // At most five presses of '8' reach any of the five entries.
        for (int i = 0; i < 5 && Game.getInt(menu, "selected") != entry; i++) {
            Game.press('8');
        }
        assertEquals(entry, Game.getInt(menu, "selected"));
        Game.press('5');
    }

    @Test
    public void helpScrollsAndHashReturns() {
        final MenuScreen menu = menu();
        choose(menu, 2);
        // State 3 is help, 7 is about, and '#' returns both to state 6.
        assertEquals(3, Game.getInt(menu, "state"));
        Game.waitFor("the help to scroll", new Game.Condition() {
            public boolean holds() {
                // The help scrolls by itself; the test waits for more than 20 pixels of it.
                return Game.getInt(menu, "scrollOffset") > 20;
            }
        });
        Game.press('#');
        assertEquals(6, Game.getInt(menu, "state"));
    }

    @Test
    public void aboutOpensAndHashReturns() {
        MenuScreen menu = menu();
        choose(menu, 3);
        assertEquals(7, Game.getInt(menu, "state"));
        Game.press('#');
        assertEquals(6, Game.getInt(menu, "state"));
    }

    @Test
    public void continueWithNoSavedGameStaysOnTheMenu() {
        MenuScreen menu = menu();
        choose(menu, 1);
        // Gives continue time to act before checking that the menu is still shown.
        Game.sleep(500);
        assertSame(menu, GameCanvasView.currentScene);
        assertFalse(GameState.won);
    }

    @Test
    public void pauseStopsTheFramesAndStartPutsTheCanvasBack() {
        menu();
        final GameCanvasView canvas = Game.canvas();
        final GameMIDlet midlet = (GameMIDlet) Game.get(canvas, "midlet");
        midlet.pauseApp();
        Game.sleep(300);
        // The first 300 ms lets a frame already under way finish; then animTick must stay the same
        // for 500 ms.
        int tick = canvas.animTick;
        Game.sleep(500);
        assertEquals(tick, canvas.animTick);
        midlet.startApp();
        Game.waitFor("frames again", new Game.Condition() {
            public boolean holds() {
                return canvas.animTick > 0 && Game.canvas() == canvas;
            }
        });
        // animTick may already be above 0, so a second wait needs it to move past this value.
        final int paused = canvas.animTick;
        Game.waitFor("frames again", new Game.Condition() {
            public boolean holds() {
                return canvas.animTick > paused;
            }
        });
        // Resuming did not launch the game a second time.
        assertEquals(1, GameMIDlet.launchCount);
    }
}
