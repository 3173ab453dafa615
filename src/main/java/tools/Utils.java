/*
 * Static helpers for random numbers, loading images, wrapping text into a Vector of lines, drawing
 * frames, text and digit tiles, and managing the item slot arrays held in GameState. The slot
 * arrays are kept packed from index 0: addItem fills the first null, while removeItem and
 * tickTimedItem close gaps by shifting later entries down. ItemInfo.count goes up when an item
 * takes a new slot and down when a slot is emptied.
 */
package tools;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import control.GameState;
import ui.game.ItemInfo;

public final class Utils {
	private static final Random rand = new Random();
	public static Font textFont = Font.getFont(Font.FACE_SYSTEM,
			Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
	public static Font labelFont = Font.getFont(Font.FACE_SYSTEM,
			Font.STYLE_PLAIN, Font.SIZE_MEDIUM);

	public static int lineSpacing = labelFont.getHeight() + 3;
	/**
	 * One third of the label font height, used by drawStripedText as the height of each of its
	 * three bands.
	 */
	static int textHeight = labelFont.getHeight() / 3;

	public static final int randomInRange(int lowerBound, int upperBound) {
		// Shifting right by one clears the sign bit, so the remainder is never negative and the
		// result lies in lowerBound..upperBound inclusive; randomInRange(3, 5) yields 3, 4 or 5.
		return (rand.nextInt() >>> 1) % (upperBound - lowerBound + 1) + lowerBound;
	}

	public static Image loadImage(String filename) {

		// Returns null instead of throwing when the image cannot be created.
		try {
			return Image.createImage(filename);
		} catch (Exception e) {
			System.out.println("loading image error! " + filename);
			return null;
		}
	}

	private static int textWidth(String s) {
		return labelFont.stringWidth(s);
	}

	/**
	 * Type 0 breaks at any character, measured with the default font. A line ends just before the
	 * character that brings its width to lineWidth or more, and that character starts the next
	 * line. Type 1 splits at spaces and fills each line word by word, adding a space after every
	 * word. It starts a new line when the next word would push the width past lineWidth.
	 */
	public static void wrapText(Vector vec, String pstr, int lineWidth, int type) {
		if (type == 0) {
			int start = 0;

			for (int i = 0; i < pstr.length(); i++) {
				if (i == pstr.length() - 1)
				{
					if (Font.getDefaultFont().substringWidth(pstr, start, i + 1
							- start) >= lineWidth)
					{
						vec.addElement(pstr.substring(start, i));
						vec.addElement(pstr.substring(i, i + 1));
					} else {
						vec.addElement(pstr.substring(start, i + 1));
					}
				} else {
					if (Font.getDefaultFont().substringWidth(pstr, start, i + 1
							- start) >= lineWidth) {
						vec.addElement(pstr.substring(start, i));
						start = i;
					}
				}
			}
		} else if (type == 1) {
			Vector v = new Vector();
			int start = 0;
			for (int i = 0; (i = pstr.indexOf(' ', start)) != -1; start = i + 1)
				v.addElement(pstr.substring(start, i));

			StringBuffer sb = new StringBuffer();
			for (int j = 0; j < v.size(); j++) {
				if (Font.getDefaultFont().stringWidth(sb.toString())
						+ Font.getDefaultFont().stringWidth(
						(String) v.elementAt(j)) > lineWidth) {
					vec.addElement(sb.toString());
					sb.delete(0, sb.length());
				}

				sb.append((String) v.elementAt(j));
				sb.append(' ');
				if (j == v.size() - 1) {
					vec.addElement(sb.toString());
					sb.delete(0, sb.length());
				}

			}

		}
	}

	/**
	 * Same character-level wrapping as wrapText type 0, but measured with textFont; an empty
	 * string adds no lines. If "ab" fits but "abc" reaches lineWidth, "ab" is added and the next
	 * line starts at "c".
	 */
	public static void wrapTextByWidth(Vector vec, String pstr, int lineWidth) {
		int start = 0;
		for (int i = 0; i < pstr.length(); i++) {
			if (i == pstr.length() - 1)
			{
				if (textFont.substringWidth(pstr, start, i + 1
						- start) >= lineWidth)
				{
					vec.addElement(pstr.substring(start, i));
					vec.addElement(pstr.substring(i, i + 1));
				} else {
					vec.addElement(pstr.substring(start, i + 1));
				}
			} else {
				if (textFont.substringWidth(pstr, start, i + 1
						- start) >= lineWidth) {
					vec.addElement(pstr.substring(start, i));
					start = i;
				}
			}
		}
	}

	/**
	 * Draws five 1-pixel rectangles, each inset one pixel further, then fills the inside. type 1
	 * centres the frame on (x, y) and type 0 uses (x, y) as the top-left corner. With width 100
	 * and type 1, the outer left edge is x - 50.
	 */
	public static void drawFrame(Graphics g, int width, int height, int x, int y, int type) {
		g.setClip(0, 0, Screen.screenWidth, Screen.screenHeight);
		g.setColor(0x663300);
		g.drawRect(x - type * (width >> 1), y - type * (height >> 1), width, height);
		g.setColor(0x996600);
		g.drawRect(x + 1 - type * (width >> 1), y + 1 - type * (height >> 1), width - 2, height - 2);
		g.setColor(0xCC9900);
		g.drawRect(x + 2 - type * (width >> 1), y + 2 - type * (height >> 1), width - 4, height - 4);
		g.setColor(0x996600);
		g.drawRect(x + 3 - type * (width >> 1), y + 3 - type * (height >> 1), width - 6, height - 6);
		g.setColor(0x663300);
		g.drawRect(x + 4 - type * (width >> 1), y + 4 - type * (height >> 1), width - 8, height - 8);
		g.setColor(0xFFFFCC);
		g.fillRect(x + 5 - type * (width >> 1), y + 5 - type * (height >> 1), width - 9, height - 9);
	}

	/**
	 * Draws the string three times, each copy clipped to one horizontal third, giving dark, light
	 * and dark bands. Any positive anchor shifts the clip half the text width to the left, as for
	 * centred text. Clip widths come from labelFont, whatever FONT is.
	 */
	public static void drawStripedText(Graphics g, String text,
									   final Font FONT, int x, int y, int anchor) {
		int align = anchor > 0 ? (textWidth(text) >> 1) : 0;

		g.setFont(FONT);
		g.setColor(0x3366CC);
		g.setClip(x - align, y, textWidth(text), textHeight);
		g.drawString(text, x, y, anchor);
		g.setColor(0x66CCCC);
		g.setClip(x - align, y + textHeight, textWidth(text), textHeight);
		g.drawString(text, x, y, anchor);
		g.setColor(0x3366CC);
		g.setClip(x - align, y + textHeight * 2, textWidth(text), textHeight);
		g.drawString(text, x, y, anchor);
	}

	/**
	 * Four copies in outlineColor at offsets 0 and 2 on each axis surround the final copy at (x +
	 * 1, y + 1), which leaves a 1-pixel outline.
	 */
	public static void drawOutlinedText(Graphics g, String target,
										int outlineColor, int textColor, final Font FONT, int x, int y) {
		g.setColor(outlineColor);
		g.setFont(FONT);
		g.drawString(target, x, y, Graphics.HCENTER | Graphics.TOP);
		g.drawString(target, x + 2, y, Graphics.HCENTER | Graphics.TOP);
		g.drawString(target, x, y + 2, Graphics.HCENTER | Graphics.TOP);
		g.drawString(target, x + 2, y + 2, Graphics.HCENTER | Graphics.TOP);

		g.setColor(textColor);
		g.setFont(FONT);
		g.drawString(target, x + 1, y + 1, Graphics.HCENTER | Graphics.TOP);
	}

	public static void drawOutlinedSubstring(Graphics g, String target,
											 int outlineColor, int textColor, final Font FONT, int offSet, int len,
											 int x, int y, int anchor) {
		g.setColor(outlineColor);
		g.setFont(FONT);
		g.drawSubstring(target, offSet, len, x, y, anchor);
		g.drawSubstring(target, offSet, len, x + 2, y, anchor);
		g.drawSubstring(target, offSet, len, x, y + 2, anchor);
		g.drawSubstring(target, offSet, len, x + 2, y + 2, anchor);

		g.setColor(textColor);
		g.setFont(FONT);
		g.drawSubstring(target, offSet, len, x + 1, y + 1, anchor);
	}

	/**
	 * Draws num's digits from the ones place leftwards, one tile per digit, and returns the x of
	 * the leftmost digit. For 305, it draws 5 at destX, 0 one tile left and 3 two tiles left, then
	 * stops because factor 1000 exceeds 305. Zero or negative num draws a single 0 tile.
	 */
	public static int drawDigitsRight(Graphics g, Image image, int tileWidth,
									  int tileHeight, int destX, int destY, int num) {
		int factor = 1;
		int i = 0;

		if (num <= 0) {
			ImageDraw.drawTileCentered(g, image, 0, tileWidth, tileHeight, destX, destY);
			return destX;
		}
		while (factor <= num) {
			ImageDraw.drawTileCentered(g, image, num / factor % 10, tileWidth, tileHeight,
					destX - i * tileWidth, destY);
			factor *= 10;
			i++;
		}
		return destX - (i - 1) * tileWidth;
	}
	/**
	 * Draws num1 + 1 digits, zero-padded on the left, so num 7 with num1 2 shows 007.
	 */
	public static int drawDigitsLeft(Graphics g, Image image, int tileWidth,
									 int tileHeight, int destX, int destY, int num, int num1) {
		int factor = 1;
		int i = 0;
		for (i = 0; i <= num1; i++) {
			ImageDraw.drawTileHorizontal(g, image, num / factor % 10, tileWidth, tileHeight,
					destX - i * tileWidth, destY);
			factor *= 10;
		}

		return destX - (i - 1) * tileWidth;
	}

	/**
	 * Right-side items (targetType 0) take the first empty slot and return false when none is
	 * free. Left-side items first stack onto a slot with the same typeIndex that holds less than
	 * 99.
	 */
	public static boolean addItem(ItemInfo item) {
		int incr = item.amount;
		if (item.targetType == 0) {
			for (int i = 0; i < GameState.rightItems.length; i++)
				if (GameState.rightItems[i] == null) {
					GameState.rightItems[i] = item;
					ItemInfo.count++;
					return true;
				}
		} else {
			for (int i = 0; i < GameState.leftItems.length; i++) {
				if (GameState.leftItems[i] == null) {
					GameState.leftItems[i] = item;
					ItemInfo.count++;
					return true;
				}

				if (GameState.leftItems[i].typeIndex == item.typeIndex
						&& GameState.leftItems[i].amount < 99) {
					GameState.leftItems[i].amount += incr;
					if (GameState.leftItems[i].amount <= 99) {
						// merging into the last slot is undone and rejected
						if (i == GameState.leftItems.length - 1) {
							GameState.leftItems[i].amount -= incr;
							return false;
						}
						return true;
					}
					// Overflow caps the slot at 99 and carries the rest. Adding 10 to a slot
					// holding 95 leaves 99 there, and an item of 6 keeps scanning.
					item.amount = GameState.leftItems[i].amount - 99;
					incr = item.amount;
					GameState.leftItems[i].amount = 99;
				}
			}
		}
		return false;
	}

	/**
	 * Right items shift later slots down over index, so the call returns true unless index is past
	 * the array. Left items lose num and are removed the same way only when their amount drops to
	 * 0 or below.
	 */
	public static boolean removeItem(ItemInfo item, int index, int num) {
		int i;
		if (item.targetType == 0) {
			for (i = index; i < GameState.rightItems.length; i++) {
				GameState.rightItems[i] = i < GameState.rightItems.length - 1 ? GameState.rightItems[i + 1] : null;
				if (GameState.rightItems[i] == null) {
					GameState.rightItems[GameState.rightItems.length - 1] = null;
					ItemInfo.count--;
					return true;
				}
			}
		} else {
			GameState.leftItems[index].amount -= num;
			if (GameState.leftItems[index].amount <= 0) {
				for (i = index; i < GameState.leftItems.length; i++) {
					GameState.leftItems[i] = i < GameState.leftItems.length - 1 ? GameState.leftItems[i + 1] : null;
					if (GameState.leftItems[i] == null) {
						GameState.leftItems[GameState.leftItems.length - 1] = null;
						ItemInfo.count--;
						return true;
					}
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * Returns true when a typeIndex 4 item was found and counted down, whether or not it was
	 * removed.
	 */
	public static boolean tickTimedItem() {

		// Only the first typeIndex 4 item is counted down on each call. The left slots are packed,
		// so the first null ends them.
		for (int i = 0; i < GameState.leftItems.length && GameState.leftItems[i] != null; i++) {
			if (GameState.leftItems[i].typeIndex == 4) {
				GameState.leftItems[i].amount--;
				if (GameState.leftItems[i].amount <= 0) {
					for (int j = i; j < GameState.leftItems.length; j++) {
						GameState.leftItems[j] = j < GameState.leftItems.length - 1 ? GameState.leftItems[j + 1] : null;
						if (GameState.leftItems[j] == null) {
							GameState.leftItems[GameState.leftItems.length - 1] = null;
							ItemInfo.count--;
							return true;
						}
					}
				}
				return true;
			}
		}

		return false;
	}

}
