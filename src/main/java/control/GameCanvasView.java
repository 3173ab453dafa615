/*
 * Runs the game on one thread that repeats every frameDelay milliseconds while the canvas is
 * visible. Each pass forces a paint of the current scene and then updates it. The scene slots are
 * static and shared by every scene. setScene makes the loading scene current, keeps the old one in
 * previousScene and builds the requested one into nextScene. Key events go to the current scene
 * and then to KeyState. The visible flag is set by showNotify and hideNotify, which GameMIDlet
 * also calls on pause and resume.
 */
package control;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

import elements.GameEngine;
import tools.KeyState;
import tools.Screen;
import ui.LoadingScreen;
import ui.logo.LogoScreen;
import ui.menu.MenuScreen;
import ui.intro.IntroScreen;
import ui.game.GameFlow;

public final class GameCanvasView extends GameCanvas implements Runnable {
    /**
     * Must be non-null before any key, paint or update call; the constructor ensures this through
     * setScene before the thread starts.
     */
    public static ui.Screen currentScene = null;
    public static ui.Screen nextScene = null;
    public static ui.Screen previousScene = null;
    public ui.Screen defaultScene = null;
    private Thread gameThread = null;
    private GameMIDlet midlet = null;
    private boolean visible = false;
    /**
     * Target frame period in milliseconds; 80 ms gives about 12.5 frames per second.
     */
    private int frameDelay = 80;
    private boolean running = false;
    /**
     * Grows by 13 on each visible frame and stands still while the canvas is hidden.
     */
    public int animTick = 0;

    public GameCanvasView(GameMIDlet midlet) {
        // Passing false keeps key events flowing, so keyPressed and keyReleased below are actually
        // called.
        super(false);
        setFullScreenMode(true);
        this.midlet = midlet;
        // Must exist before setScene, which makes it current and calls its init.
        defaultScene = new LoadingScreen(this);
        setScene(1);
        // The thread starts last, so its first frame already sees the scene fields set.
        gameThread = new Thread(this);
        gameThread.start();
    }

    private static void updateScene() {
        currentScene.update();
    }

    protected final void keyPressed(int keyCode) {
        // The scene sees the press before KeyState records it.
        currentScene.keyPressed(keyCode);
        KeyState.press(keyCode);
    }

    protected final void keyReleased(int keyCode) {
        currentScene.keyReleased(keyCode);
        KeyState.release(keyCode);
    }

    public final void setScene(int scene) {
        // For example, setScene(4) leaves previousScene as the old scene, makes the loading scene
        // current, puts a new GameFlow in nextScene and initialises only the loading scene.
        previousScene = currentScene;
        currentScene = defaultScene;
        nextScene = createScene(scene);
        defaultScene.init();
    }

    private ui.Screen createScene(int scene) {
        // Ids 3 and 9 both build a MenuScreen; any unlisted id returns the loading scene itself.
        switch (scene) {
            case 1:
                return new LogoScreen(this);
            case 3:
            case 9:
                return new MenuScreen(this);
            case 4:
                return new GameFlow(this);
            case 8:
                return new IntroScreen(this);
            default:
                return defaultScene;
        }
    }

    protected final void showNotify() {
        visible = true;
    }

    protected final void hideNotify() {
        visible = false;
    }

    public final void run() {
        running = true;
        while (running) {
            long frameStart = GameEngine.currentTime();
            if (visible) {
                // serviceRepaints blocks until paint has run, so within a frame the scene always
                // renders before it updates.
                repaint();
                serviceRepaints();
                updateScene();
                animTick += 13;
            }
            long elapsed = GameEngine.currentTime();
            // elapsed becomes the frame's work time; 30 ms of work sleeps 50 ms, while 80 ms or
            // more skips the sleep.
            if ((elapsed -= frameStart) < frameDelay) {
                try {
                    Thread.sleep(frameDelay - elapsed);
                } catch (Exception e) {
                }
            }
        }
    }

    public final void stop() {
        // The loop finishes its current pass before run returns.
        running = false;
        midlet.notifyDestroyed();
    }

    public final void paint(Graphics g) {
        // Clips to the screen size read from configuration before the scene draws.
        g.setClip(0, 0, Screen.screenWidth, Screen.screenHeight);
        currentScene.render(g);
    }
}
