/*
 * Picks main-menu entry 4 and waits until the emulator's current MIDlet is no longer the game's,
 * which leaves the app.
 */
package control;

import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;


/** Runs last: it leaves the app. */
public class ExitTest {
    @Test
    public void exitLeavesTheMidlet() {
        MainMenuTest.choose(Game.toMenu(), 4);
        Game.waitFor("the MIDlet to leave", new Game.Condition() {
            public boolean holds() {
                return !(MIDletBridge.getCurrentMIDlet() instanceof GameMIDlet);
            }
        });
    }
}
