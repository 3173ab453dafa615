/*
 * Draws one tile from a strip image by clipping to the destination cell and drawing the whole
 * strip shifted so the wanted tile lands in that cell, then resets the clip to Screen's full size.
 * With tileIndex 3 and tileHeight 10, drawTileVertical draws the strip at destY - 30.
 * drawTileCentered treats destX as the tile's horizontal centre and destY as its bottom edge.
 */
package tools;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageDraw {

	public static void drawTileVertical(Graphics g, Image image, int tileIndex,
								int tileWidth, int tileHeight, int destX, int destY) {
		g.setClip(destX, destY, tileWidth, tileHeight);
		g.drawImage(image, destX, destY - tileIndex * tileHeight, Graphics.LEFT | Graphics.TOP);
		g.setClip(0, 0, Screen.screenWidth, Screen.screenHeight);
	}
	public static void drawTileHorizontal(Graphics g, Image image,
								  int tileIndex, int tileWidth, int tileHeight, int destX,
								  int destY) {
		g.setClip(destX, destY, tileWidth, tileHeight);
		g.drawImage(image, destX - tileIndex * tileWidth, destY, Graphics.LEFT
				| Graphics.TOP);
		g.setClip(0, 0, Screen.screenWidth, Screen.screenHeight);
	}

	public static void drawTileCentered(Graphics g, Image image, int tileIndex,
								   int tileWidth, int tileHeight, int destX, int destY) {
		g.setClip(destX - (tileWidth >> 1), destY - tileHeight, tileWidth, tileHeight);
		g.drawImage(image, destX - (tileWidth >> 1) - tileIndex * tileWidth,
				destY - tileHeight, Graphics.LEFT | Graphics.TOP);
		g.setClip(0, 0, Screen.screenWidth, Screen.screenHeight);
	}

}
