package ui.intro;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import control.GameCanvasView;

import tools.Utils;

import ui.Screen;

/**
 * 游戏过场界面类。
 *
 */
public final class IntroScreen extends Screen {

    /**
     * 游戏过场界面的图片类型对象。
     */
    private Image[] images = new Image[2];
    
    /**
     * 游戏过场界面的文字描述信息字符串数组。
     */
    private String[] lines = {"亚特鲁最终没", "有消灭世上的", "的怪物，世间", "俨然成了一个", "地狱！"};
    
    /** 游戏过场界面的帧数控制单位。 */
    private int tick = 0;

    /**
     * 游戏过场界面类的构造函数。
     * 
     * @param controller <code>GameCanvasView</code>对象。
     */
    public IntroScreen(GameCanvasView controller) {
        this.controller = controller;
    }

    /**
     * 释放过场界面各个对象的资源。
     */
    public final void release() {
        images[0] = null;
        images[1] = null;
        images = null;
    }

    /**
     * 过场界面初始化。
     * 
     * @return 相应的初始化步骤如果准备好，则返回true，否则返回false。
     */
    public final boolean init() {
        // Nothing is loaded here; init only counts step up to 16, so it returns false sixteen
        // times before the screen is ready.
        if (step == 16) {
			return true;
		} else {
		    step++;
			return false;
		}
    }

    /**
     * 游戏过程按键按下处理方法。
     * 
     * @param keyCode 按键码。
     */
    public final void keyPressed(int keyCode) {
        controller.setScene(3);
    }

    /**
     * 游戏过程按键释放处理方法。
     * 
     * @param keyCode 按键码。
     */
    public final void keyReleased(int keyCode) {
    }

    /**
     * 游戏过场界面更新方法。
     */
    public final void update() {
        // Wrapping at 100000 keeps tick non-negative, so tick % 8 stays in 0..7 for the blink test
        // in render.
        if (++tick > 100000) {
			tick = 0;
		}
    }

    /**
     * 游戏过场界面渲染方法。
     * 
     * @param g 游戏过场界面渲染的图形上下文。
     */
    public final void render(Graphics g) {
        // The clip is fixed at 240x320 while the fill uses tools.Screen, so larger screens are only
        // painted inside that area.
        g.setClip(0, 0, 240, 320);
        g.setColor(0);
        g.fillRect(0, 0, tools.Screen.screenWidth, tools.Screen.screenHeight);
        for (int i = 0;i < lines.length;i++) {
            Utils.drawOutlinedText(g, lines[i], 0, -1, Utils.labelFont, tools.Screen.halfScreenWidth, 10 + i * 18);
        }
        // The prompt shows when tick % 8 is 3..7, five frames of every eight, which makes it
        // blink.
        if (tick % 8 > 2) {
            Utils.drawOutlinedText(g, "任意键返回", 0, -1, Utils.labelFont, tools.Screen.halfScreenWidth, tools.Screen.screenHeight - 20);
        }
    }
}
