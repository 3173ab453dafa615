/*
 * Runs the main menu as a small state machine. State 6 is the five-entry menu; state 3 scrolls the
 * help text, state 7 shows the about picture, and state 2 shows a two-tile panel. init is called
 * over several frames until it returns true: it loads images and wraps the help text at one step
 * and sets the bob offset at another. keyPressed moves the selection or changes state, and update
 * advances the frame counter, the bob and the help scroll. render draws the background and then
 * the layer for the current state, and the back key returns from each sub-view to the menu.
 */
package ui.menu;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import control.GameCanvasView;
import control.GameState;
import control.rms.RecordStoreManager;

import tools.ImageDraw;
import tools.KeyState;
import tools.Utils;

import ui.Screen;

/**
 * 游戏菜单动画类。
 *
 */
public final class MenuScreen extends Screen {

    /** 当前菜单界面状态。 */
    private int state = 0;
    
    /** 游戏菜单界面的图片类型对象。 */
    private Image[] images = null;

    /** 游戏帮助字符串文字滚动量。 */
    private int scrollOffset = tools.Screen.screenHeight - 24;

    /** 游戏介绍文字按行拆分后的字符串集合。 */
    private Vector[] helpLines = null;

    /** 游戏帮助的字符串数组。 */
    private String helpText[] = {"经过漫长的岁月，小岛艾斯塔"
                                 + "里亚依靠银矿开采业而再次繁"
                                 + "华起来，成了贸易商船往来络"
                                 + "绎不绝的美丽岛国。谁知，刚"
                                 + "刚开始变得美丽的艾斯塔里亚"
                                 + "又要经历巨变。它突然变成了"
                                 + "被诅咒的国家，想要接近的船"
                                 + "都被称为“岚之结界”的暴风阻"
                                 + "隔在外，岛与大陆之间的联系"
                                 + "断绝了。而不知从何而来的魔"
                                 + "物更是出没于岛上，四处攻击"
                                 + "人类……",
                                 
                                 "方向键盘上/2号键:向上",
                                 "方向键盘下/8号键:向下",
                                 "方向键盘左/4号键:向左",
                                 "方向键盘右/6号键:向右",
                                 "确定键/5号键:确定",
                                 
                                 "服務: SampleNet 服務供應商: 範例公司 ",
                                 "網站: ",
                                 "www.samplenet.example 客服: (00) 0000-0000 ",
                                 "更多精彩遊戲訪問",
                                 "game.samplenet.example "};

    /** 选中状态项的标识。 */
    private int selected = 0;

    /** 上按键是否被按下。 */
    private boolean up = false;
    
    /** 下按键是否被按下。 */
    private boolean down = false;

    /** 上下浮动效果的当前位移。 */
    private int bob = 0;
    
    /** 上下浮动效果每次变化的位移量。 */
    private int bobStep = 2;
    
    /** 上下浮动效果的动作计数。 */
    private int bobCount = 0;
    
    /** 菜单界面的帧数计数器。 */
    private int frameCount = 0;

    /**
     * 游戏菜单动画类的构造函数。
     * 
     * @param controller <code>GameCanvasView</code>对象。
     */
    public MenuScreen(GameCanvasView controller) {
        this.controller = controller;
    }

    /**
     * 游戏菜单初始化。
     * 载入各种图像资源。
     * 
     * @return 相应的初始化步骤如果准备好，则返回true，否则返回false。
     */
    public final boolean init() {
        // Each call does at most one step's work and then advances step; the caller keeps calling
        // until case 16 returns true, and step never advances past 16.
        switch (step) {
            case 0:
                loadImages();
                // The screen starts in state 6, the selectable menu.
                state = 6;
                /* 初始化游戏帮助显示文字滚动相关的信息。 */
                helpLines = new Vector[1];
                // Only the first six strings (the story paragraph and the five key lines) are
                // wrapped, into one vector at a width of screenWidth minus 35 pixels; the later
                // strings are not added.
                helpLines[0] = new Vector();
                for (int i = 0;i < 6;i++) {
					Utils.wrapText(helpLines[0], helpText[i], tools.Screen.screenWidth - 35, 0);
				}
                break;
            case 5:
                // This puts bob at 64, inside the 60 to 90 band that update bounces it within.
                resetBob();
                break;
            case 16:
                return true;
            default:
                break;
        }
        step++;
        return false;
    }

    /**
     * 游戏菜单载入图片资源。
     * 载入游戏菜单所需要的各种图片资源。
     */
    private final void loadImages() {

        // Nine slots are allocated; indices 0, 1, 2, 6 and 8 are loaded here: the menu text strip,
        // background, arrow buttons, about picture and back-key tile.
        images = new Image[9];

        /* 菜单选项文字图片。 */
        images[0] = Utils.loadImage("/menu/menuText.png");
        
        /* 游戏主菜单背景图片。 */
        images[1] = Utils.loadImage("/menu/backGround.png");

        /* 菜单左右按钮图片资源。 */
        images[2] = Utils.loadImage("/menu/button.png");
        
        /* 关于界面图片资源。 */
        images[6] = Utils.loadImage("/menu/about.png");

        /* 返回按键图片资源。 */
        images[8] = Utils.loadImage("/menu/dui.png");
    }

    /**
     * 游戏菜单按键按下触发的相关动作。
     * 
     * @param keyCode 按键码。
     */
    public final void keyPressed(int keyCode) {
        switch (state) {
            case 6:
                // Codes are normalized first. -6 and -5 move to the next entry, -2 and -1 move to
                // the previous one, and -20 confirms.
                switch (KeyState.normalizeKey(keyCode)) {
                    case -6:
                    case -5:
                        // Clearing frameCount restarts the button jitter and the bob timing from
                        // phase 0.
                        frameCount = 0;
                        down = true;
                        // The selection wraps past the last entry, so 4 plus one gives 0 and the
                        // five entries 0 to 4 cycle.
                        selected = ++selected > 4 ? 0 : selected;
                        break;
                    case -2:
                    case -1:
                        frameCount = 0;
                        up = true;
                        // Wraps downward in the same way: 0 minus one gives 4.
                        selected = --selected < 0 ? 4 : selected;
                        break;
                    case -20:
                        switch (selected) {
                            case 0:
                                controller.setScene(4);
                                break;
                            case 1:
                                /* 只有存在通关记录时才进入。 */
                                if (RecordStoreManager.storeExists("000")) {
                                    GameState.won = true;
                                    controller.setScene(4);
                                }
                                break;
                            case 2:
                                state = 3;
                                // Resetting the offset makes the help text start again from its
                                // lowest position.
                                scrollOffset = 0;
                                break;
                            case 3:
                                state = 7;
                                scrollOffset = 0;
                                break;
                            case 4:
                                controller.stop();
                                break;
                        }
                        break;
                }
                break;
            case 3:
                // In each sub-view only normalized code -22 returns to the menu, and every other
                // key is ignored.
                switch (KeyState.normalizeKey(keyCode)) {
                    case -22:
                        state = 6;
                        break;
                }
                break;
            case 2:
                switch (KeyState.normalizeKey(keyCode)) {
                    case -22:
                        state = 6;
                        break;
                }
                break;
            case 7:
                switch (KeyState.normalizeKey(keyCode)) {
                    case -22:
                        state = 6;
                        break;
                }
                break;
        }
    }

    /**
     * 游戏菜单按键释放触发的相关动作。
     * 
     * @param keyCode 按键码。
     */
    public final void keyReleased(int keyCode) {
        // Any key release clears both arrow flags, whichever key it was, so the arrows return to
        // their unpressed tiles and the bob resumes.
        up = false;
        down = false;
    }

    /**
     * 重新设置上下浮动效果的初始位移。
     */
    private final void resetBob() {
        bob = 64;
    }

    /**
     * 游戏开始时主菜单的更新逻辑。
     */
    public final void update() {
        // The counter wraps long before int overflow; the % 4 and % 5 phases only jump once, at
        // the wrap.
        if (++frameCount > 1000000) {
			frameCount = 0;
		}
        // Bob moves only every fourth frame and only while no arrow flag is set, that is while no
        // arrow key is held.
        if (!up && !down && (frameCount % 4) == 0) {
            bobCount++;
            bob += bobStep;
            // The step reverses at either bound: from 64 with a step of 2 it climbs to 90, turns
            // to -2, falls to 60 and turns back.
            if (bob >= 90 || bob <= 60) {
				bobStep *= -1;
			}
        }
        // Only state 3 scrolls; the other states leave scrollOffset untouched.
        switch (state) {
            case 3:
                scrollOffset += 2;
                // Once the offset passes the total text height plus 96 pixels, it returns to 0;
                // for example, 10 lines with a line spacing of 20 wrap after 296.
                if (scrollOffset > helpLines[0].size() * Utils.lineSpacing + 96) {
					scrollOffset = 0;
				}
        }
    }

    /**
     * 游戏开始时主菜单的渲染逻辑。
     * 
     * @param g 渲染所提供的图形上下文。
     */
    public final void render(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, tools.Screen.screenWidth, tools.Screen.screenHeight);
        // The help and about views narrow the clip, so it is widened to the full screen again
        // before the background is drawn.
        g.setClip(0, 0, tools.Screen.screenWidth, tools.Screen.screenHeight);
        g.drawImage(images[1], 0, 0, Graphics.TOP | Graphics.LEFT);
        switch (state) {
            case 6:
                drawButtons(g);
                break;
            case 3:
                // The colour is still 0 from the first fill, so the sub-view paints black over the
                // background.
                g.fillRect(0, 0, tools.Screen.screenWidth, tools.Screen.screenHeight);
                g.setClip(0, 0, 240, 320);
                Utils.drawOutlinedText(g, "游戏介绍", 0, -1, Utils.labelFont, tools.Screen.halfScreenWidth, 5);
                
                // The clip starts at y = 25, so the scrolling lines never draw over the title at y
                // = 5.
                g.setClip(0, 25, tools.Screen.screenWidth, tools.Screen.screenHeight - 20);
                for (int i = 0;i < helpLines[0].size();i++) {
                    // Line i is drawn at screenHeight - 50 - scrollOffset + i * lineSpacing, so at
                    // offset 0 the first line sits 50 pixels above the bottom, and each update
                    // lifts the block by 2 pixels.
                    Utils.drawOutlinedText(g, (String)helpLines[0].elementAt(i), 0, -1, Utils.labelFont, tools.Screen.halfScreenWidth, tools.Screen.screenHeight - 50 - scrollOffset + i * Utils.lineSpacing);
                }
                // The back-key tile dips 2 pixels only when frameCount % 5 equals 4, so it bounces
                // once every five frames.
                ImageDraw.drawTileHorizontal(g, images[8], 0, 32 / 2, 32 / 2, tools.Screen.screenWidth - 24, tools.Screen.screenHeight - 20 - (frameCount % 5 > 3 ? 2 : 0));
                break;
            case 2:
                g.fillRect(0, 0, tools.Screen.screenWidth, tools.Screen.screenHeight);
                ImageDraw.drawTileHorizontal(g, images[7], 0, 72 / 2, 28 / 2, tools.Screen.halfScreenWidth - 36, tools.Screen.halfScreenHeight - 5);
                // The tile index is 2 when GameState.gameOver is true and 3 otherwise.
                ImageDraw.drawTileHorizontal(g, images[7], GameState.gameOver ? 2 : 3, 36 / 2, 28 / 2, tools.Screen.halfScreenWidth + 18, tools.Screen.halfScreenHeight - 5);
                ImageDraw.drawTileHorizontal(g, images[8], 0, 32 / 2, 32 / 2, tools.Screen.screenWidth - 24, tools.Screen.screenHeight - 32 - (frameCount % 5 > 3 ? 2 : 0));
                break;
            case 7:
                g.fillRect(0, 0, tools.Screen.screenWidth, tools.Screen.screenHeight);
                g.setClip(0, 0, 240, 320);
                g.drawImage(images[6], tools.Screen.halfScreenWidth, tools.Screen.halfScreenHeight, Graphics.HCENTER | Graphics.VCENTER);
                ImageDraw.drawTileHorizontal(g, images[8], 0, 32 / 2, 32 / 2, tools.Screen.screenWidth - 24, tools.Screen.screenHeight - 20 - (frameCount % 5 > 3 ? 2 : 0));
                break;
        }
    }

    /**
     * 游戏主菜单按钮渲染带按键摇动效果样式。
     * 
     * @param g 渲染所提供的图形上下文。
     */
    private final void drawButtons(Graphics g) {
        // The left arrow uses tile 2 while up is set and tile 0 otherwise, and the right arrow
        // uses tile 3 or 1; frameCount % 4 shifts them by 0 to 3 pixels in opposite directions, so
        // they jitter.
        ImageDraw.drawTileHorizontal(g, images[2], up ? 2 : 0, 7, 13, tools.Screen.halfScreenWidth - 38 + (frameCount % 4), tools.Screen.screenHeight - 24);
        ImageDraw.drawTileHorizontal(g, images[2], down ? 3 : 1, 7, 13, tools.Screen.halfScreenWidth + 30 - (frameCount % 4), tools.Screen.screenHeight - 24);
        // selected picks the row of the vertical strip, so each entry is a 52-by-16 tile.
        ImageDraw.drawTileVertical(g, images[0], selected, 104 / 2, 32 / 2, tools.Screen.halfScreenWidth - 26, tools.Screen.screenHeight - 26);
    }

    /**
     * 释放游戏菜单界面相关的资源。
     */
    public final void release() {
        // Every slot is cleared, including those never loaded; the array is then dropped and
        // collection is requested.
        for (int i = 0;i < images.length;i++) {
			images[i] = null;
		}
        images = null;
        System.gc();
    }
}
