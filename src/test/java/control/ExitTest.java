package control;

import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

import ui.menu.MenuScreen;

/** Runs last: it leaves the app. */
public class ExitTest {
    @Test
    public void exitLeavesTheMidlet() {
        Game.start();
        MenuScreen menu = (MenuScreen) Game.waitForScene(MenuScreen.class);
        MainMenuTest.choose(menu, 4);
        Game.waitFor("the MIDlet to leave", new Game.Condition() {
            public boolean holds() {
                return !(MIDletBridge.getCurrentMIDlet() instanceof GameMIDlet);
            }
        });
    }
}
