/*
 * Shows a two-stage logo splash on a white background and then hands control to scene 3. init
 * loads both logo images in a single call and reports completion at once. update only advances the
 * frame counter, and render picks which image to show from that count, so the splash length is
 * fixed in frames. Keys are ignored for the whole splash, and release drops the images afterwards.
 */
package ui.logo;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import control.GameCanvasView;

import tools.Utils;

import ui.Screen;

/**
 * 游戏Logo动画类。
 *
 */
public final class LogoScreen extends Screen {
    
    /** Logo动画的帧数计数器。 */
    private int frame = 0;
    
    /**
     * Logo动画的渲染数组。
     * <p>
     * 其中<code>0</code>和<code>2</code>元素存放依次显示的Logo图片。
     * </p>
     */
    private Image[] logoImages = null;

    /**
     * 游戏Logo动画类的构造函数。
     * 
     * @param controller <code>GameCanvasView</code>对象。
     */
    public LogoScreen(GameCanvasView controller) {
        this.controller = controller;
    }

    /**
     * Logo动画初始化。
     * 载入Logo动画所需要的图片资源。
     * 
     * @return 初始化动作如果完成，则返回true，否则返回false。
     */
    public final boolean init() {
        // Four slots are allocated, but only indices 0 and 2 are filled here, and render reads
        // only those two.
        logoImages = new Image[4];
        /* 载入Logo动画图片。 */
        logoImages[0] = Utils.loadImage("/logo/splogo1.png");
        logoImages[2] = Utils.loadImage("/logo/logo.png");
        // All loading happens in this one call, so init never needs a second call.
        return true;
    }

    /**
     * Logo动画逻辑更新。
     */
    public final void update() {
        // The counter never wraps; render compares it against 20 and 30, so each update call
        // advances the splash by one step.
        frame++;
    }

    /**
     * Logo动画渲染。
     * 
     * @param g 渲染动画的图形上下文。
     */
    public final void render(Graphics g) {
        g.setColor(0xffffff);
        g.fillRect(0, 0, tools.Screen.screenWidth, tools.Screen.screenHeight);
        g.setColor(0);
        // Frames 0 to 19 show logoImages[0], frames 20 to 29 show logoImages[2], and from frame 30
        // on the scene changes; for example, frame 25 draws the second logo centred on the screen.
        if (frame < 20) {
            g.setColor(0xffffff);
            g.fillRect(0, 0, tools.Screen.screenWidth, tools.Screen.screenHeight);
            g.drawImage(logoImages[0], tools.Screen.halfScreenWidth, tools.Screen.halfScreenHeight, Graphics.VCENTER | Graphics.HCENTER);
        } else if (frame < 30) {
            g.setColor(0xffffff);
            g.fillRect(0, 0, tools.Screen.screenWidth, tools.Screen.screenHeight);
            g.drawImage(logoImages[2], tools.Screen.halfScreenWidth, tools.Screen.halfScreenHeight, Graphics.VCENTER | Graphics.HCENTER);
        } else {
            // The switch is made from render, so it takes effect on the first render after frame
            // reaches 30; that frame shows only the white fill.
            controller.setScene(3);
		}
    }

    /**
     * Logo按键按下动作。
     * 
     * @param keyCode 按键码。
     */
    public final void keyPressed(int keyCode) {    
    }

    /**
     * Logo按键释放动作。
     * 
     * @param keyCode 按键码。
     */
    public final void keyReleased(int keyCode) {    
    }

    /**
     * 释放Logo动画使用到的相关资源。
     */
    public final void release() {
        logoImages[0] = null;
        logoImages[1] = null;
        logoImages = null;
        // The collector is asked to run after the references are dropped, so the image memory can
        // be reclaimed.
        System.gc();
    }
}
