/*
 * Reads one scene's binary script through a DataInputStream, in a fixed order: entry points,
 * exits, objects, then dialog blocks. Each object becomes an Entity stored under a string key.
 * release() drops the arrays and table, so load() must run again before they are read.
 */
package elements;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

import dialog.DialogBox;
import tools.Utils;

/**
 * One map's objects, entry points, exits and dialogs, read from /script/sceneN.bin.
 */
public final class Scene {
	/** {col, row, facing} */
	public int[][] entryPoints = null;
	/** {map number, entry index} */
	public int[][] exits = null;
	/** Entity under "31", "32", ... in file order: collision value 31+i is object i. */
	public Hashtable objects = null;

	public final void load(String path) throws IOException {
		DataInputStream in = new DataInputStream(GameEngine.loadResource(getClass(), path));
		try {
			// Each count is a short, and each entry point is three shorts.
			entryPoints = new int[in.readShort()][3];
			for (int i = 0; i < entryPoints.length; i++) {
				entryPoints[i][0] = in.readShort();
				entryPoints[i][1] = in.readShort();
				entryPoints[i][2] = in.readShort();
			}
			exits = new int[in.readShort()][2];
			for (int i = 0; i < exits.length; i++) {
				exits[i][0] = in.readShort();
				exits[i][1] = in.readShort();
			}
			objects = new Hashtable();
			int count = in.readShort();
			for (int i = 0; i < count; i++) {
				String image = in.readUTF();
				int frameWidth = in.readShort();
				int frameHeight = in.readShort();
				int x = in.readShort();
				int y = in.readShort();
				// Java evaluates arguments left to right, so type is read before direction,
				// matching the record layout.
				Entity entity = new Entity(Utils.loadImage(image), frameWidth, frameHeight, in.readShort(), in.readShort());
				entity.setPosition(x, y);
				entity.message = in.readUTF();
				entity.code = in.readUTF();
				entity.visible = in.readBoolean();
				entity.locked = in.readBoolean();
				entity.frozen = in.readBoolean();
				// Keys start at 31, so the third object (i = 2) is stored under "33".
				objects.put(Integer.toString(31 + i), entity);
			}
			count = in.readShort();
			for (int i = 0; i < count; i++) {
				// DialogBox.loadDialogs reads from the same stream, and the next block starts
				// where it stops.
				DialogBox.loadDialogs(in);
			}
		} finally {
			in.close();
		}
	}

	public final void release() {
		entryPoints = null;
		exits = null;
		objects = null;
	}
}
