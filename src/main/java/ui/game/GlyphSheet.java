/*
 * Loads a binary layout table and one shared sheet image, then draws composite glyphs by clipping
 * sub-rectangles of that image onto the screen. The static regions and sheet are filled by the
 * first instance and shared afterwards; later instances still read the same stream but skip the
 * region records. Each composite in cells is a list of pieces, each naming a region and an offset
 * from the draw point. cellOrder is read from the same stream after cells.
 */
package ui.game;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import elements.GameEngine;
import tools.Utils;

public final class GlyphSheet {
    public static int[][] regions = null;
    public static Image sheet = null;
    public int[][][] cells = null;
    public int[][] cellOrder = null;

    GlyphSheet() {
        InputStream in = GameEngine.loadResource(new Object().getClass(),
        		"/wenzi/wenzi.bin");
        DataInputStream dIn = new DataInputStream(in);
        if (sheet == null) {
            sheet = Utils.loadImage("/wenzi/wenzi.png");
        }
        
        try {
			if (regions == null) {
				int imgCount = dIn.readShort();
			    regions = new int[imgCount][4];
			    for (int i = 0; i < regions.length; i++) {
			        regions[i][0] = dIn.readShort();
			        regions[i][1] = dIn.readShort();
			        regions[i][2] = dIn.readShort();
			        regions[i][3] = dIn.readShort();
			    }
			} else {
			    // regions are shared and already loaded; skip over them
			    int count = dIn.readShort();
			    for (int i = 0; i < count; i++) {
			        dIn.readShort();
			        dIn.readShort();
			        dIn.readShort();
			        dIn.readShort();
			    }
			}
			
			int z = dIn.readShort();
			cells = new int[z][][];
			for (int i = 0; i < cells.length; i++) {
			    // Each piece stores a region index, an x and y offset from the draw point, and two
			    // byte-sized fields that draw does not read.
			    cells[i] = new int[dIn.readShort()][5];
			    for (int j = 0; j < cells[i].length; j++) {
			        cells[i][j][0] = dIn.readShort();
			        cells[i][j][1] = dIn.readShort();
			        cells[i][j][2] = dIn.readShort();
			        cells[i][j][3] = dIn.readByte();
			        cells[i][j][4] = dIn.readByte();
			    }
			}
			
			cellOrder = new int[dIn.readShort()][];
			for (int i = 0; i < cellOrder.length; i++) {
			    cellOrder[i] = new int[dIn.readShort()];
			    for (int j = 0; j < cellOrder[i].length; j++) {
			        cellOrder[i][j] = dIn.readShort();
			    }
			}
			
		} catch (IOException e) {
			// A failed read leaves the arrays only partly filled, so later draw calls can meet
			// null entries.
			e.printStackTrace();
		} finally {
			try {
				dIn.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
    }

    public final void draw(Graphics g, int screenX, int screenY, int index) {
        for (int i = 0; i < cells[index].length; i++) {
            // The clip is the region's width and height, placed at the piece's screen position.
            g.setClip(screenX + cells[index][i][1], screenY + cells[index][i][2], regions[cells[index][i][0]][2], regions[cells[index][i][0]][3]);
            // Shifting the sheet by the region's origin puts that region under the clip: region at
            // (40,16), piece offset 3, screenX 10 gives a clip at x 13 and the image at 13-40=-27.
            g.drawImage(sheet, screenX + cells[index][i][1] - regions[cells[index][i][0]][0], screenY + cells[index][i][2] - regions[cells[index][i][0]][1], 0);
        }
    }
}
