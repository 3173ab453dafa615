/*
 * Base for controller-driven screens: subclasses supply init, update, render, key handling and
 * release, and may use step to count staged init calls.
 */
package ui;

import javax.microedition.lcdui.Graphics;

public abstract class Screen {
    protected control.GameCanvasView controller = null;
    protected int step = 0;

    public abstract void render(Graphics graphics);

    public abstract void update();

    public abstract void keyPressed(int i);

    public abstract void keyReleased(int i);

    public abstract void release();

    public abstract boolean init();
}
