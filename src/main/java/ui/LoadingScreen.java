/*
 * Shows a loading view while scenes are swapped through the static fields on GameCanvasView. On
 * the third update it releases previousScene and sets loaded. On each later update it calls
 * nextScene.init() until that returns true, then makes nextScene the currentScene. render paints a
 * black screen, a caption, a row of 20 dots and a green marker that moves 5 pixels per tick.
 */
package ui;

import javax.microedition.lcdui.Graphics;

public final class LoadingScreen extends ui.Screen {
    private boolean loaded = false;
    private int barX;
    private int tick;

    public LoadingScreen(control.GameCanvasView gameCanvasView) {
        this.tick = 0;
        // Centres the dot row by taking half of screenWidth minus 100; a width of 240 gives 70.
        this.barX = (tools.Screen.screenWidth - 95 - 5) >> 1;
        this.controller = gameCanvasView;
    }

    public final void release() {
    }

    /**
     * Clearing tick and loaded lets the same instance run another swap. The release step then
     * happens again on the third update.
     */
    public final boolean init() {
        this.tick = 0;
        this.loaded = false;
        return true;
    }

    public final void keyPressed(int i) {
    }

    public final void keyReleased(int i) {
    }

    public final void render(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, tools.Screen.screenWidth, tools.Screen.screenHeight);
        graphics.setColor(16777215);
        graphics.drawString("读取中.....", tools.Screen.halfScreenWidth, tools.Screen.halfScreenHeight, Graphics.HCENTER | Graphics.BOTTOM);
        // Twenty 3-pixel dots spaced 5 apart span 98 pixels from barX.
        for (int i = 0; i < 20; i++) {
            graphics.setColor(16438539);
            graphics.fillRect(this.barX + (i * 5), tools.Screen.halfScreenHeight + 10, 3, 3);
        }
        graphics.setColor(65280);
        graphics.drawRect(this.barX + (this.tick * 5), tools.Screen.halfScreenHeight + 10, 2, 2);
    }

    public final void update() {
        this.tick++;
        // The branches are exclusive, so the update that releases previousScene never calls
        // nextScene.init(). Swapping starts on the next update. loaded stays true until init
        // succeeds, so a false result is retried on every update.
        if (this.tick == 3 && !this.loaded) {
            this.loaded = true;
            if (control.GameCanvasView.previousScene != null) {
                control.GameCanvasView.previousScene.release();
                control.GameCanvasView.previousScene = null;
            }
        } else if (this.loaded && control.GameCanvasView.nextScene != null && control.GameCanvasView.nextScene.init()) {
            control.GameCanvasView.currentScene = control.GameCanvasView.nextScene;
            control.GameCanvasView.nextScene = null;
            this.loaded = false;
        }
    }
}
