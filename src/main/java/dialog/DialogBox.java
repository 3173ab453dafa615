/*
 * Plays scripted dialogue. loadDialogs reads one dialog per call from a stream into a static table
 * keyed by its id. show selects a dialog, resets to its first line and hands that line to a
 * ScrollingText. Each stored line is a portrait tile number, a '#' and the text, e.g. "2#Hello".
 * paint draws the frame, the text and the portrait tile. update, called each frame, advances the
 * text or moves to the next line once the current one is fully shown, and returns true after the
 * last line. update acts only when ready is true, which paint sets after a full draw.
 */
package dialog;

import java.io.DataInputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import tools.ImageDraw;
import tools.Screen;
import tools.Utils;

public final class DialogBox {
    private int lineIndex = 0;
    private int lineCount = 0;
    private int portraitTile = 0;
    private int portraitWidth = 0;
    private int portraitHeight = 0;
    private int boxX = 0;
    private int boxY = 0;
    /**
     * Flips on every line shown; alignments 1 and 2 use it to alternate the box position.
     */
    private boolean toggle = false;
    /**
     * Holds the result paint got from the text view, true once the current line is fully shown.
     */
    private boolean hasMore = false;
    private int textAreaWidth = 0;
    private int textAreaY = 0;
    private int boxWidth = 0;
    private int boxHeight = 0;
    private int textStartX = 0;
    private int textStartY = 0;
    private int textMaxWidth = 0;
    private int textMaxHeight = 0;
    private ScrollingText textView = null;
    private Vector lines = null;
    private Image portrait = null;
    private int textSpeed = 0;
    private int textMode = 0;
    private int portraitAlign = 0;
    private boolean ready = true;
    private static Hashtable dialogs = null;

    public DialogBox(Image portrait, int textMode, int portraitAlign, int textSpeed) {
        this.portrait = portrait;
        this.textMode = textMode;
        this.portraitAlign = portraitAlign;
        this.textSpeed = textSpeed;
        textView = new ScrollingText();
    }

    /**
     * dialogId must be the decimal string of an id already stored by loadDialogs, e.g. "5"; the
     * box width is the screen width minus 10, e.g. 240 gives 230.
     */
    public final synchronized void show(String dialogId, int textAreaWidth, int textAreaY, int boxHeight, int portraitWidth, int portraitHeight) {
        this.ready = false;
        this.textAreaWidth = textAreaWidth;
        this.boxWidth = Screen.screenWidth - 10;
        this.textAreaY = textAreaY;
        this.boxHeight = boxHeight;
        this.lines = (Vector)dialogs.get(dialogId);
        this.lineIndex = 0;
        this.lineCount = this.lines.size();
        // With no portrait, both sizes become 0, so the text gets the box width minus 4.
        if (portrait == null) {
            this.portraitWidth = 0;
            this.portraitHeight = 0;
        } else {
            this.portraitWidth = portraitWidth;
            this.portraitHeight = portraitHeight;
        }
        // showLine flips this to true for the first line.
        this.toggle = false;
        this.showLine();
    }

    public final synchronized void paint(Graphics g) {
        this.ready = false;
        // The caller's clip is saved here and restored after the text and tile drawing.
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        Utils.drawFrame(g, Screen.screenWidth, 60, 0, this.textAreaY, 0);
        // -1 is 0xFFFFFFFF; setColor uses only the low 24 bits, so the text colour is 0xFFFFFF.
        this.hasMore = this.textView.paint(g, -1);
        if (this.portrait != null) {
            ImageDraw.drawTileHorizontal(g, this.portrait, this.portraitTile, this.portraitWidth, this.portraitHeight, this.boxX, this.boxY);
        }
        g.setClip(clipX, clipY, clipW, clipH);
        this.ready = true;
    }

    public final synchronized boolean update() {
        if (this.ready) {
            this.ready = false;
            // With three lines, the third finished line makes lineIndex 3, which reaches
            // lineCount, and update returns true.
            if (this.hasMore) {
                this.hasMore = false;
                if (++this.lineIndex >= this.lineCount) {
                    return true;
                }
                this.showLine();
            } else {
                // A line still in progress is pushed forward through the text view's advance.
                this.textView.advance();
            }
        }
        return false;
    }

    private final synchronized void showLine() {
        this.toggle = !this.toggle;
        this.layout();
        if (this.lineIndex < this.lines.size()) {
            String line = (String)this.lines.elementAt(this.lineIndex);
            // For "2#Hello", the tile is 2 and the text is "Hello"; a line with no '#' makes
            // parseInt fail.
            this.portraitTile = Integer.parseInt(line.substring(0, line.indexOf('#')));
            String text = line.substring(line.indexOf('#') + 1, line.length());
            this.textView.setup(text, this.textStartX, this.textStartY, this.textMaxWidth, this.textMaxHeight, this.textSpeed, this.textMode);
        }
    }

    private final synchronized void layout() {
        // Alignment 0 keeps the box at the bottom, 1 alternates it between top and bottom, and 2
        // keeps it at the bottom while the portrait alternates sides.
        switch (this.portraitAlign) {
            case 0:
                this.boxX = 2;
                this.boxY = Screen.screenHeight - this.boxHeight + 2;
                this.textStartX = this.textAreaWidth + this.portraitWidth + 4;
                this.textStartY = Screen.screenHeight - this.boxHeight + 6;
                // After the first line is placed, this is zeroed, so later lines start the text at
                // portraitWidth + 4.
                this.textAreaWidth = 0;
                this.textAreaY = Screen.screenHeight - this.boxHeight;
                break;
            case 1:
                this.textAreaY = this.toggle ? 0 : Screen.screenHeight - this.boxHeight;
                this.boxX = 2;
                this.boxY = this.textAreaY + 2;
                this.textStartX = this.textAreaWidth + this.portraitWidth + 4;
                this.textStartY = this.textAreaY + 7;
                break;
            case 2:
                if (this.toggle) {
                    this.boxX = 2;
                    this.textStartX = this.textAreaWidth + this.portraitWidth + 4;
                } else {
                    // For example, textAreaWidth 0, boxWidth 230 and portraitWidth 40 put the
                    // portrait at x 188, with the text at x 2.
                    this.boxX = this.textAreaWidth + this.boxWidth - this.portraitWidth - 2;
                    this.textStartX = 2;
                }
                this.boxY = Screen.screenHeight - this.boxHeight + 2;
                this.textStartY = Screen.screenHeight - this.boxHeight + 6;
                this.textAreaY = Screen.screenHeight - this.boxHeight;
        }
        // With boxWidth 230 and portraitWidth 40, the text may be 186 wide.
        this.textMaxWidth = this.boxWidth - this.portraitWidth - 4;
        this.textMaxHeight = this.boxHeight - 4;
    }

    /**
     * Reads one dialog: a byte id, then UTF lines up to one starting with "DialogE", which is not
     * stored. A repeated id replaces the earlier dialog; a stream ending before the marker stores
     * nothing.
     */
    public static void loadDialogs(DataInputStream stream) {
        try {
            byte dialogId = stream.readByte();
            Vector lines = new Vector();
            String line = null;
            while (!(line = stream.readUTF()).startsWith("DialogE")) {
                lines.addElement(line);
            }
            lines.trimToSize();
            dialogs.put(Integer.toString(dialogId), lines);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    static {
        // The table is static, so all boxes share the loaded dialogs.
        dialogs = new Hashtable();
    }
}
