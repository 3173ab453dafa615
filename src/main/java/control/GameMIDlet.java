package control;

import elements.GameEngine;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import tools.Screen;

/**
 * Hands startup to GameEngine on the first start; later startApp calls, such as resuming from
 * pause, only show the existing canvas again.
 */
public class GameMIDlet extends MIDlet {

    private GameCanvasView gameCanvas;
    private Display display;
    public static int launchCount = 0;

    // Called when the application is started or resumed
    protected void startApp() {
        // launchCount is public and static, so anything that resets it to zero makes the next
        // startApp build a second GameEngine.
        if (launchCount == 0) {
            new GameEngine(this, 0, 0).start();
            launchCount++;
        } else {
            resumeCanvas();
        }
    }

    protected void destroyApp(boolean unconditional) {
    }

    protected void pauseApp() {
        // pauseApp assumes startGame has already run; if it is called before that, gameCanvas is
        // still null and this throws.
        gameCanvas.hideNotify();
    }

    // Reads screen width/height from /scnb.png metadata
    private static void loadConfig() {
        Object dummy = new Object();
        InputStream scnbStream = dummy.getClass().getResourceAsStream("/scnb.png");
        DataInputStream reader = new DataInputStream(scnbStream);
        try {
            // Skips a fixed 20-byte prefix and then reads a UTF string, for example "240x320". The
            // width must be exactly the first three digits and the height is everything after
            // index 4.
            reader.skip(20L);
            String sizeStr = reader.readUTF();
            Screen.screenWidth = Integer.parseInt(sizeStr.substring(0, 3));
            Screen.screenHeight = Integer.parseInt(sizeStr.substring(4, sizeStr.length()));
            // Halves use a right shift, so odd sizes round down, for example 175 gives 87.
            Screen.halfScreenWidth = Screen.screenWidth >> 1;
            Screen.halfScreenHeight = Screen.screenHeight >> 1;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                reader.close();
            } catch (IOException e2) {
                e2.printStackTrace();
            }
        }
    }

    public void startGame() {
        gameCanvas = null;
        display = null;
        // Screen sizes must be set before GameCanvasView is built, because its clip and layout
        // read them.
        loadConfig();
        gameCanvas = new GameCanvasView(this);
        display = Display.getDisplay(this);
    }

    public void showCanvas() {
        display.setCurrent(gameCanvas);
    }

    public void restartGame() {
        startGame();
    }

    // The canvas stays current through a pause, and the host does not show it again, so it is
    // told itself, as pauseApp tells it that it is hidden.
    public void resumeCanvas() {
        gameCanvas.showNotify();
    }
}
