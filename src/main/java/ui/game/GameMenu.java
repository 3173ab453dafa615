/*
 * Runs the in-game pause menu as a small state machine held in state. keyPressed moves between the
 * main list, status, item, equipment, save/system and help views, and it applies item use,
 * equipping and saving. update advances the animation tick, the help scroll and the prev/next
 * arrow flags for the current inventory slot, and render draws whichever view state selects. init
 * must be called repeatedly until it returns true, because it loads images and wraps help text
 * over several steps. Inventory, character and score data are read and changed directly in the
 * static GameState and Hero fields, and altMode redirects display and effects from GameState.hero
 * to GameState.enemy.
 */
package ui.game;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import control.GameCanvasView;
import control.GameState;
import control.rms.RecordStoreManager;
import elements.GameEngine;
import tools.ImageDraw;
import tools.KeyState;
import tools.Utils;
import ui.Screen;

public final class GameMenu extends Screen {
   /**
    * Draws prebuilt label layouts by index: 0 main list, 1 system list, 2 item panel, 3 status
    * panel, 4 equipment panel.
    */
   private GlyphSheet glyphs = new GlyphSheet();
   // 0 main menu, 1 status, 2 items, 3 system, 5 items, 6 item action, 7 help, 8 equipment, 9 equip action
   private int state = 0;
   /**
    * Filled by loadImages: index 0 holds the up/down arrow tiles, index 1 the digit tiles (tile 10
    * is drawn between a current and a maximum value), and index 2 the animated corner icon.
    */
   private Image[] images = null;
   /**
    * Supplies savedState, whose six values are written out by the save action.
    */
   GameScreen mainScreen = null;
   /**
    * Receives the phase and scene change when the menu's last row returns to the map.
    */
   private GameFlow gameFlow = null;
   /**
    * While true, the system view shows only the saved message and ignores keys; update clears it
    * once tick passes 10.
    */
   private boolean saved = false;
   /**
    * Holds a single Vector of wrapped help lines built in init step 3 and read by the help view
    * and its scroll limit.
    */
   private Vector[] lines = null;
   private String[] helpTexts = new String[]{"经过漫长的岁月，小岛艾斯塔里亚依靠银矿开采业而再次繁华起来，成了贸易商船往来络绎不绝的美丽岛国。谁知，刚刚开始变得美丽的艾斯塔里亚又要经历巨变。它突然变成了被诅咒的国家，想要接近的船都被称为“岚之结界”的暴风阻隔在外，岛与大陆之间的联系断绝了。而不知从何而来的魔物更是出没于岛上，四处攻击人类……", "方向键盘上/2号键:向上", "方向键盘下/8号键:向下", "方向键盘左/4号键:向左", "方向键盘右/6号键:向右", "确定键/5号键:确定", "云帆游戏 版权所有 客服电话: 010-55501234 ", "邮箱: ", "service @studio.example 更多详情 请访问: ", "www. ", "studio.example ", "CLOUDSAIL "};
   /**
    * Horizontal shift that centres the 128-pixel-wide layout, e.g. 24 on a 176-wide screen, and 0
    * on screens 128 wide or narrower.
    */
   private int offsetX;
   /**
    * Vertical shift that centres a 128-pixel-tall layout, e.g. (208 - 128) >> 1 = 40; index 2 sits
    * one pixel higher and is used by the status panel.
    */
   private int[] rowOffsets;
   /**
    * When set, panels show and item/equip actions affect GameState.enemy instead of
    * GameState.hero.
    */
   private boolean altMode;
   /**
    * Pixel scroll of the help text, advanced 8 per update and reset when the text has fully
    * passed.
    */
   private int scrollY;
   /**
    * Highlighted row of the main list, wrapping in 0..4.
    */
   public int selectedRow;
   /**
    * Highlighted row of the system list, wrapping in 0..3: save, stop, scene 3, back.
    */
   private int systemRow;
   /**
    * Index into GameState.leftItems or rightItems for the item and equipment views; update treats
    * 39 as the last slot.
    */
   private int slot;
   /**
    * Highlighted row of the use/equip popup, wrapping in 0..1; row 0 acts and row 1 leaves.
    */
   private int actionRow;
   /**
    * Animation counter that wraps to 0 above 1000000; it is also reset to time the saved message.
    */
   private int tick;
   private int frames;
   /**
    * Recomputed by update in states 2 and 8; these flags both draw the bobbing arrows and gate
    * slot moves in keyPressed.
    */
   private boolean canPrev;
   private boolean canNext;

   public GameMenu(GameCanvasView controller, GameFlow gameFlow, GameScreen mainScreen) {
      this.offsetX = tools.Screen.screenWidth > 128 ? 24 : 0;
      this.rowOffsets = new int[]{tools.Screen.screenHeight - 128 >> 1, tools.Screen.screenHeight - 128 >> 1, (tools.Screen.screenHeight - 128 >> 1) - 1, tools.Screen.screenHeight - 128 >> 1, tools.Screen.screenHeight - 128 >> 1};
      this.altMode = false;
      this.scrollY = 0;
      this.selectedRow = 0;
      this.systemRow = 0;
      this.slot = 0;
      this.actionRow = 0;
      this.tick = 0;
      this.frames = 0;
      this.canPrev = false;
      this.canNext = false;
      this.controller = controller;
      this.gameFlow = gameFlow;
      this.mainScreen = mainScreen;
   }

   /**
    * Does one loading step per call and returns true only on the call where step is 3. Step 0
    * loads images and then increments, steps 1 and 2 only increment, and step 3 builds the help
    * lines, so four calls finish loading from step 0.
    */
   public final boolean init() {
      switch(this.step) {
      case 0:
         // Falls through to the break so that step still advances after the images load.
         this.loadImages();
      case 1:
      case 2:
      default:
         break;
      case 3:
         this.lines = new Vector[1];
         this.lines[0] = new Vector();

         // only the story and key help lines are shown
         for(int i = 0; i < 6; ++i) {
            // Wraps each text into the shared Vector at 35 pixels narrower than the screen, so
            // lines of all six texts follow one another.
            Utils.wrapText(this.lines[0], this.helpTexts[i], tools.Screen.screenWidth - 35, 0);
         }
         return true;
      }

      ++this.step;
      return false;
   }

   private final void loadImages() {
      this.images = new Image[3];
      this.images[1] = Utils.loadImage("/daojun/shu.png");
      this.images[0] = Utils.loadImage("/daojun/san.png");
      this.images[2] = Utils.loadImage("/menu/dui.png");
   }

   /**
    * Clears the whole screen with the background colour each frame before drawing the view chosen
    * by state; states 6 and 9 draw their popup over the panel they came from.
    */
   public final void render(Graphics g) {
      g.setColor(16750950);
      g.setClip(0, 0, tools.Screen.screenWidth, tools.Screen.screenHeight);
      g.fillRect(0, 0, tools.Screen.screenWidth, tools.Screen.screenHeight);
      switch(this.state) {
      case 0:
         this.drawMenu(g);
         break;
      case 1:
         this.drawStatusPanel(g);
         break;
      case 2:
         this.drawItemPanel(g);
         break;
      case 3:
         this.drawSaveMenu(g);
         break;
      case 4:
      default:
         break;
      case 5:
         this.drawItemPanel(g);
         break;
      case 6:
         this.drawItemPanel(g);
         this.drawUseMenu(g);
         break;
      case 7:
         g.fillRect(0, 0, tools.Screen.screenWidth, tools.Screen.screenHeight);
         // The title is drawn under a fixed clip, and the next clip starts at y 25 so scrolled
         // lines never overlap it.
         g.setClip(0, 0, 240, 320);
         Utils.drawOutlinedText(g, "游戏介绍", 0, -1, Utils.labelFont, tools.Screen.halfScreenWidth, 5);
         g.setClip(0, 25, tools.Screen.screenWidth, tools.Screen.screenHeight - 20);

         for(int i = 0; i < this.lines[0].size(); ++i) {
            // Line i starts 50 pixels above the bottom and rises by scrollY, so the text scrolls
            // upward through the clipped area.
            Utils.drawOutlinedText(g, (String)this.lines[0].elementAt(i), 0, -1, Utils.labelFont, tools.Screen.halfScreenWidth, tools.Screen.screenHeight - 50 - this.scrollY + i * Utils.lineSpacing);
         }

         // The corner icon rises 2 pixels when tick % 5 is 4, giving a short bounce every 5
         // updates.
         ImageDraw.drawTileHorizontal(g, this.images[2], 0, 16, 16, tools.Screen.screenWidth - 24, tools.Screen.screenHeight - 20 - (this.tick % 5 > 3 ? 2 : 0));
         break;
      case 8:
         this.drawEquipPanel(g);
         break;
      case 9:
         this.drawEquipPanel(g);
         Utils.drawFrame(g, 58, 60, tools.Screen.halfScreenWidth, tools.Screen.halfScreenHeight, 1);
         g.setColor(6749952);
         // Highlights the popup's first row at half height minus 24 or its second row at half
         // height, 24 pixels apart.
         g.fillRect(40 + this.offsetX, tools.Screen.halfScreenHeight - 24 + this.actionRow * 24, 48, 24);
         Utils.drawStripedText(g, "装备", Utils.labelFont, tools.Screen.halfScreenWidth, tools.Screen.halfScreenHeight - 22, Graphics.HCENTER | Graphics.TOP);
         Utils.drawStripedText(g, "离开", Utils.labelFont, tools.Screen.halfScreenWidth, tools.Screen.halfScreenHeight + 2, Graphics.HCENTER | Graphics.TOP);
      }

   }

   private final void drawMenu(Graphics g) {
      Utils.drawFrame(g, 70, 100, tools.Screen.halfScreenWidth, tools.Screen.halfScreenHeight, 1);
      g.setColor(6749952);
      // The highlight bar follows selectedRow in 16-pixel steps, matching the row spacing of glyph
      // layout 0.
      g.fillRect(34 + this.offsetX, 22 + this.selectedRow * 16 + this.rowOffsets[0], 60, 18);
      this.glyphs.draw(g, 50 + this.offsetX, 25 + this.rowOffsets[0], 0);
   }

   private final void drawSaveMenu(Graphics g) {
      if (this.saved) {
         Utils.drawOutlinedText(g, "保存成功", 0, -1, Utils.labelFont, tools.Screen.halfScreenWidth, tools.Screen.halfScreenHeight);
      } else {
         Utils.drawFrame(g, 70, 100, tools.Screen.halfScreenWidth, tools.Screen.halfScreenHeight, 1);
         g.setColor(6749952);
         // Rows here start 10 pixels lower than in the main list, at 32 + systemRow * 16.
         g.fillRect(34 + this.offsetX, 32 + this.systemRow * 16 + this.rowOffsets[0], 60, 18);
         this.glyphs.draw(g, 39 + this.offsetX, 35 + this.rowOffsets[0], 1);
      }

   }

   /**
    * Shows the equipped weapon name and Hero.attackPower, then the name, description and amount of
    * the rightItems entry at slot in two lower frames, with arrows bobbing only in directions that
    * update allowed.
    */
   private final void drawEquipPanel(Graphics g) {
      Utils.drawFrame(g, 115, 58, 5 + this.offsetX, this.rowOffsets[3], 0);
      this.glyphs.draw(g, 0 + this.offsetX, -5 + this.rowOffsets[3], 4);
      Utils.drawStripedText(g, this.altMode ? GameState.enemy.equipped.name : GameState.hero.equipped.name, Utils.labelFont, 64 + this.offsetX, 19 + this.rowOffsets[3], 0);
      Utils.drawDigitsLeft(g, this.images[1], 6, 7, 80 + this.offsetX, 43 + this.rowOffsets[3], Hero.attackPower, 2);
      Utils.drawFrame(g, 115, 30, 5 + this.offsetX, 60 + this.rowOffsets[3], 0);
      Utils.drawFrame(g, 115, 30, 5 + this.offsetX, 92 + this.rowOffsets[3], 0);
      // An empty slot leaves both frames blank instead of failing.
      if (GameState.rightItems[this.slot] != null) {
         Utils.drawStripedText(g, GameState.rightItems[this.slot].name, Utils.labelFont, 13 + this.offsetX, 67 + this.rowOffsets[3], 0);
         Utils.drawStripedText(g, GameState.rightItems[this.slot].description, Utils.labelFont, 13 + this.offsetX, 99 + this.rowOffsets[3], 0);
         Utils.drawDigitsLeft(g, this.images[1], 6, 7, 95 + this.offsetX, 73 + this.rowOffsets[3], GameState.rightItems[this.slot].amount, 1);
      }

      // The arrow above moves by (tick + 2) % 3 pixels and the arrow below by tick % 3, so the two
      // bob out of phase.
      ImageDraw.drawTileHorizontal(g, this.images[0], 1, 13, 8, tools.Screen.halfScreenWidth - 6, 62 - (this.canPrev ? (this.tick + 2) % 3 : 0) + this.rowOffsets[3]);
      ImageDraw.drawTileHorizontal(g, this.images[0], 0, 13, 8, tools.Screen.halfScreenWidth - 6, 83 + (this.canNext ? this.tick % 3 : 0) + this.rowOffsets[3]);
      ImageDraw.drawTileHorizontal(g, this.images[2], 0, 16, 16, tools.Screen.screenWidth - 24, tools.Screen.screenHeight - 20 - (this.tick % 5 > 3 ? 2 : 0));
   }

   /**
    * Same layout as the equipment panel, but for leftItems, with current/maximum energy and mana
    * in the top frame.
    */
   private final void drawItemPanel(Graphics g) {
      Utils.drawFrame(g, 115, 58, 5 + this.offsetX, this.rowOffsets[3], 0);
      this.glyphs.draw(g, 0 + this.offsetX, -5 + this.rowOffsets[3], 2);
      Utils.drawDigitsLeft(g, this.images[1], 6, 7, 63 + this.offsetX, 25 + this.rowOffsets[3], Hero.energy, 2);
      ImageDraw.drawTileHorizontal(g, this.images[1], 10, 6, 7, 69 + this.offsetX, 25 + this.rowOffsets[3]);
      Utils.drawDigitsLeft(g, this.images[1], 6, 7, 87 + this.offsetX, 25 + this.rowOffsets[3], Hero.maxEnergy, 2);
      // Energy always comes from the static Hero fields, while mana follows altMode.
      Utils.drawDigitsLeft(g, this.images[1], 6, 7, 63 + this.offsetX, 45 + this.rowOffsets[3], this.altMode ? GameState.enemy.mana : GameState.hero.mana, 2);
      ImageDraw.drawTileHorizontal(g, this.images[1], 10, 6, 7, 69 + this.offsetX, 45 + this.rowOffsets[3]);
      Utils.drawDigitsLeft(g, this.images[1], 6, 7, 87 + this.offsetX, 45 + this.rowOffsets[3], this.altMode ? GameState.enemy.maxMana : GameState.hero.maxMana, 2);
      Utils.drawFrame(g, 115, 30, 5 + this.offsetX, 60 + this.rowOffsets[3], 0);
      Utils.drawFrame(g, 115, 30, 5 + this.offsetX, 92 + this.rowOffsets[3], 0);
      if (GameState.leftItems[this.slot] != null) {
         Utils.drawStripedText(g, GameState.leftItems[this.slot].name, Utils.labelFont, 13 + this.offsetX, 67 + this.rowOffsets[3], 0);
         Utils.drawStripedText(g, GameState.leftItems[this.slot].description, Utils.labelFont, 13 + this.offsetX, 99 + this.rowOffsets[3], 0);
         Utils.drawDigitsLeft(g, this.images[1], 6, 7, 95 + this.offsetX, 73 + this.rowOffsets[3], GameState.leftItems[this.slot].amount, 1);
      }

      ImageDraw.drawTileHorizontal(g, this.images[0], 1, 13, 8, tools.Screen.halfScreenWidth - 6, 62 - (this.canPrev ? (this.tick + 2) % 3 : 0) + this.rowOffsets[3]);
      ImageDraw.drawTileHorizontal(g, this.images[0], 0, 13, 8, tools.Screen.halfScreenWidth - 6, 83 + (this.canNext ? this.tick % 3 : 0) + this.rowOffsets[3]);
      ImageDraw.drawTileHorizontal(g, this.images[2], 0, 16, 16, tools.Screen.screenWidth - 24, tools.Screen.screenHeight - 20 - (this.tick % 5 > 3 ? 2 : 0));
   }

   private final void drawUseMenu(Graphics g) {
      Utils.drawFrame(g, 58, 60, tools.Screen.halfScreenWidth, tools.Screen.halfScreenHeight, 1);
      g.setColor(6749952);
      g.fillRect(40 + this.offsetX, tools.Screen.halfScreenHeight - 24 + this.actionRow * 24, 48, 24);
      Utils.drawStripedText(g, "使用", Utils.labelFont, tools.Screen.halfScreenWidth, tools.Screen.halfScreenHeight - 22, Graphics.HCENTER | Graphics.TOP);
      Utils.drawStripedText(g, "离开", Utils.labelFont, tools.Screen.halfScreenWidth, tools.Screen.halfScreenHeight + 2, Graphics.HCENTER | Graphics.TOP);
   }

   /**
    * Lays out three frames: energy, mana and attack on the left, level and score top right, and
    * the equipped weapon name bottom right, each value choosing hero or enemy data by altMode
    * where both exist.
    */
   private final void drawStatusPanel(Graphics g) {
      Utils.drawFrame(g, 55, 85, 4 + this.offsetX, 35 + this.rowOffsets[2], 0);
      Utils.drawFrame(g, 58, 50, 65 + this.offsetX, 35 + this.rowOffsets[2], 0);
      Utils.drawFrame(g, 58, 30, 65 + this.offsetX, 88 + this.rowOffsets[2], 0);
      this.glyphs.draw(g, 0 + this.offsetX, 5 + this.rowOffsets[2], 3);
      Utils.drawDigitsLeft(g, this.images[1], 6, 7, 23 + this.offsetX, 56 + this.rowOffsets[2], Hero.energy, 2);
      ImageDraw.drawTileHorizontal(g, this.images[1], 10, 6, 7, 29 + this.offsetX, 56 + this.rowOffsets[2]);
      Utils.drawDigitsLeft(g, this.images[1], 6, 7, 47 + this.offsetX, 56 + this.rowOffsets[2], Hero.maxEnergy, 2);
      Utils.drawDigitsLeft(g, this.images[1], 6, 7, 23 + this.offsetX, 80 + this.rowOffsets[2], this.altMode ? GameState.enemy.mana : GameState.hero.mana, 2);
      ImageDraw.drawTileHorizontal(g, this.images[1], 10, 6, 7, 29 + this.offsetX, 80 + this.rowOffsets[2]);
      Utils.drawDigitsLeft(g, this.images[1], 6, 7, 47 + this.offsetX, 80 + this.rowOffsets[2], this.altMode ? GameState.enemy.maxMana : GameState.hero.maxMana, 2);
      Utils.drawDigitsLeft(g, this.images[1], 6, 7, 37 + this.offsetX, 105 + this.rowOffsets[2], Hero.attackPower, 2);
      Utils.drawDigitsLeft(g, this.images[1], 6, 7, 110 + this.offsetX, 46 + this.rowOffsets[2], this.altMode ? GameState.enemyLevel : GameState.level, 1);
      Utils.drawDigitsLeft(g, this.images[1], 6, 7, 104 + this.offsetX, 72 + this.rowOffsets[2], this.altMode ? GameState.enemyScore : GameState.score, 4);
      Utils.drawStripedText(g, this.altMode ? GameState.enemy.equipped.name : GameState.hero.equipped.name, Utils.labelFont, 72 + this.offsetX, 93 + this.rowOffsets[2], 0);
      ImageDraw.drawTileHorizontal(g, this.images[2], 0, 16, 16, tools.Screen.screenWidth - 24, tools.Screen.screenHeight - 20 - (this.tick % 5 > 3 ? 2 : 0));
   }

   /**
    * Advances the timers once per frame, then does per-state work: the prev/next flags for the two
    * inventory views, the timeout of the saved message and the help scroll.
    */
   public final void update() {
      ++this.tick;
      if (this.tick > 1000000) {
         this.tick = 0;
      }

      ++this.frames;
      switch(this.state) {
      case 0:
      case 1:
      case 4:
      case 5:
      case 6:
      default:
         break;
      case 2:
         // Next is possible only if slot is below 39 and the following entry exists; e.g. slot 0
         // with an item at 1 gives canPrev false and canNext true, slot 3 with an item at 4 gives
         // both true, and slot 3 with entry 4 empty gives only canPrev.
         if (this.slot != 39 && GameState.leftItems[this.slot + 1] != null) {
            if (this.slot > 0 && GameState.leftItems[this.slot + 1] != null) {
               this.canPrev = true;
               this.canNext = true;
            } else if (this.slot == 0) {
               this.canPrev = false;
               this.canNext = true;
               if (GameState.leftItems[this.slot + 1] == null) {
                  this.canPrev = false;
                  this.canNext = false;
               }
            }
         } else {
            this.canPrev = true;
            this.canNext = false;
            // At slot 0 with nothing after it, both arrows are off.
            if (this.slot == 0) {
               this.canPrev = false;
               this.canNext = false;
            }
         }
         break;
      case 3:
         // Because save resets tick to 0, the saved message stays for about 11 updates before the
         // system list returns.
         if (this.saved && this.tick > 10) {
            this.saved = !this.saved;
         }
         break;
      case 7:
         this.scrollY += 8;
         // Resets once the last line has scrolled 96 pixels past its start; e.g. 20 lines at
         // 16-pixel spacing reset once scrollY exceeds 416, after 53 updates.
         if (this.scrollY > this.lines[0].size() * Utils.lineSpacing + 96) {
            this.scrollY = 0;
         }
         break;
      case 8:
         // Same prev/next rule as state 2, applied to rightItems.
         if (this.slot != 39 && GameState.rightItems[this.slot + 1] != null) {
            if (this.slot > 0 && GameState.rightItems[this.slot + 1] != null) {
               this.canPrev = true;
               this.canNext = true;
            } else if (this.slot == 0) {
               this.canPrev = false;
               this.canNext = true;
               if (GameState.rightItems[this.slot + 1] == null) {
                  this.canPrev = false;
                  this.canNext = false;
               }
            }
         } else {
            this.canPrev = true;
            this.canNext = false;
            if (this.slot == 0) {
               this.canPrev = false;
               this.canNext = false;
            }
         }
      }

   }

   /**
    * Ignores all keys while GameEngine.isBusy() is true. Otherwise the normalized key is read per
    * state: -6 moves a highlight or slot forward, -1 moves it back, -20 acts on the highlighted
    * row, and -22 goes back.
    */
   public final void keyPressed(int keyCode) {
      if (!GameEngine.isBusy()) {
         switch(this.state) {
         case 0:
            switch(KeyState.normalizeKey(keyCode)) {
            case -20:
               switch(this.selectedRow) {
               case 0:
                  // The item and equipment views start at slot 0; canPrev and canNext are
                  // refreshed by the next update.
                  this.state = 2;
                  this.slot = 0;
                  return;
               case 1:
                  this.state = 1;
                  return;
               case 2:
                  this.state = 8;
                  this.slot = 0;
                  return;
               case 3:
                  this.state = 3;
                  this.systemRow = 0;
                  return;
               case 4:
                  // Returning to the map is handed to gameFlow, as the shop's leave does.
                  this.gameFlow.phaseTimer = 0;
                  this.gameFlow.phase = 1;
                  this.gameFlow.pendingScene = 2;
                  return;
               default:
                  return;
               }
            case -6:
               // Wraps past the last row: 4 goes to 0, and 0 goes back to 4 in the next case.
               this.selectedRow = ++this.selectedRow > 4 ? 0 : this.selectedRow;
               return;
            case -1:
               this.selectedRow = --this.selectedRow < 0 ? 4 : this.selectedRow;
               return;
            default:
               return;
            }
         case 1:
            switch(KeyState.normalizeKey(keyCode)) {
            case -22:
               // Falls through to the empty cases and returns, leaving the status view for the
               // main list.
               this.state = 0;
            case -5:
            case -2:
               return;
            default:
               return;
            }
         case 2:
            switch(KeyState.normalizeKey(keyCode)) {
            case -22:
               this.state = 0;
               return;
            case -20:
               // Confirm opens the use popup only on an occupied slot; an empty slot does nothing.
               if (GameState.leftItems[this.slot] != null) {
                  this.state = 6;
                  this.actionRow = 0;
                  return;
               }
               return;
            case -6:
               // Moves only when update has marked an entry in that direction, so slot never lands
               // past the last filled entry or below 0.
               if (this.canNext) {
                  ++this.slot;
                  return;
               }
               return;
            case -5:
            case -2:
               return;
            case -1:
               if (this.canPrev) {
                  --this.slot;
                  return;
               }

               return;
            default:
               return;
            }
         case 3:
            // All keys are swallowed while the saved message shows.
            if (!this.saved) {
               switch(KeyState.normalizeKey(keyCode)) {
               case -20:
                  switch(this.systemRow) {
                  case 1:
                     this.controller.stop();
                     return;
                  case 2:
                     this.controller.setScene(3);
                     return;
                  case 3:
                     this.state = 0;
                     return;
                  case 0:
                     // The store is opened, written in three parts (stats, item pairs and one row
                     // of progress) and closed, before saved and tick are set to start the
                     // message.
                     RecordStoreManager store = new RecordStoreManager();
                     store.open();
                     store.saveStats(new int[]{GameState.mapNumber, this.mainScreen.savedState[0], this.mainScreen.savedState[1], this.mainScreen.savedState[2], this.mainScreen.savedState[3], this.mainScreen.savedState[4], this.mainScreen.savedState[5]});
                     int stored = 0;
                     // One type/amount row per slot up to ItemInfo.count; rows left unfilled stay
                     // {0, 0}.
                     int[][] pairs = new int[ItemInfo.count][2];

                     // both inventories are filled from the front, so stop at the first slot empty in both
                     for(int index = 0; index < GameState.leftItems.length; ++index) {
                        if (GameState.leftItems[index] != null) {
                           pairs[stored][0] = GameState.leftItems[index].typeIndex;
                           pairs[stored][1] = GameState.leftItems[index].amount;
                           ++stored;
                        }

                        if (GameState.rightItems[index] != null) {
                           pairs[stored][0] = GameState.rightItems[index].typeIndex;
                           pairs[stored][1] = GameState.rightItems[index].amount;
                           ++stored;
                        }

                        if (GameState.rightItems[index] == null && GameState.leftItems[index] == null) {
                           break;
                        }
                     }

                     store.savePairs(pairs);
                     // The hero's mana and weapon are saved even when altMode is set.
                     store.saveGrid(new int[][]{{GameState.level, GameState.score, Hero.energy, GameState.hero.mana, GameState.hero.equipped.typeIndex}});
                     store.close();
                     this.saved = true;
                     this.tick = 0;
                     return;
                  default:
                     return;
                  }
               case -6:
                  this.systemRow = ++this.systemRow > 3 ? 0 : this.systemRow;
                  return;
               case -1:
                  this.systemRow = --this.systemRow < 0 ? 3 : this.systemRow;
                  return;
               default:
                  return;
               }
            }
            break;
         case 4:
         case 5:
         default:
            break;
         case 6:
            switch(KeyState.normalizeKey(keyCode)) {
            case -20:
               switch(this.actionRow) {
               case 0:
                  if (this.altMode) {
                     // Applies the item's hp and magic bonuses to the chosen character, then
                     // removes one unit from that slot.
                     GameState.enemy.restore(GameState.leftItems[this.slot].hpBonus, GameState.leftItems[this.slot].magicBonus);
                     Utils.removeItem(GameState.leftItems[this.slot], this.slot, 1);
                  } else {
                     GameState.hero.restore(GameState.leftItems[this.slot].hpBonus, GameState.leftItems[this.slot].magicBonus);
                     Utils.removeItem(GameState.leftItems[this.slot], this.slot, 1);
                  }
               // After use, control falls through to this case, so using an item also returns to
               // the item list.
               case 1:
                  this.state = 2;
                  return;
               default:
                  return;
               }
            case -6:
               this.actionRow = ++this.actionRow > 1 ? 0 : this.actionRow;
               return;
            case -1:
               this.actionRow = --this.actionRow < 0 ? 1 : this.actionRow;
               return;
            default:
               return;
            }
         case 7:
            switch(KeyState.normalizeKey(keyCode)) {
            case -22:
               // Leaving help returns to the system view, not the main list.
               this.state = 3;
               return;
            default:
               return;
            }
         case 8:
            switch(KeyState.normalizeKey(keyCode)) {
            case -22:
               this.state = 0;
               return;
            case -20:
               // As in the item view, only an occupied slot opens the equip popup.
               if (GameState.rightItems[this.slot] != null) {
                  this.state = 9;
                  this.actionRow = 0;
                  return;
               }
               return;
            case -6:
               if (this.canNext) {
                  ++this.slot;
                  return;
               }
               return;
            case -5:
            case -2:
               return;
            case -1:
               if (this.canPrev) {
                  --this.slot;
                  return;
               }

               return;
            default:
               return;
            }
         case 9:
            switch(KeyState.normalizeKey(keyCode)) {
            case -20:
               switch(this.actionRow) {
               case 0:
                  // member and memberIndex record which character was changed, so its attack can
                  // be recomputed afterwards.
                  Hero member;
                  int memberIndex;
                  // the previously equipped item goes back into the inventory
                  if (this.altMode) {
                     Utils.addItem(GameState.enemy.equipped);
                     GameState.enemy.equipped = GameState.rightItems[this.slot];
                     Utils.removeItem(GameState.rightItems[this.slot], this.slot, 1);
                     member = GameState.enemy;
                     memberIndex = 1;
                  } else {
                     Utils.addItem(GameState.hero.equipped);
                     GameState.hero.equipped = GameState.rightItems[this.slot];
                     Utils.removeItem(GameState.rightItems[this.slot], this.slot, 1);
                     member = GameState.hero;
                     memberIndex = 0;
                  }

                  // Called after the swap so attack reflects the new weapon; index 0 is the hero
                  // and 1 the enemy.
                  member.updateAttackPower(memberIndex);
               // Equipping falls through here, so it also returns to the equipment list.
               case 1:
                  this.state = 8;
                  return;
               default:
                  return;
               }
            case -6:
               this.actionRow = ++this.actionRow > 1 ? 0 : this.actionRow;
               return;
            case -1:
               this.actionRow = --this.actionRow < 0 ? 1 : this.actionRow;
               return;
            default:
               return;
            }
         }

      }
   }

   public final void keyReleased(int keyCode) {
   }

   /**
    * Drops every image and asks for garbage collection; drawing again needs loadImages to run
    * first, otherwise images is null.
    */
   public final void release() {
      for(int i = 0; i < this.images.length; ++i) {
         this.images[i] = null;
      }

      this.images = null;
      System.gc();
   }
}
