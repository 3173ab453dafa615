/*
 * Reveals one passage over repeated paint calls in a mode set by setup. Mode 0 adds whole lines
 * over time, mode 1 types characters one by one, and mode 2 shows two pre-wrapped lines at a time
 * and pages on advance. Modes 0 and 1 cut the raw text into chunks of charsPerLine characters,
 * while mode 2 uses lines from Utils.wrapTextByWidth. paint returns true once the passage is fully
 * shown. advance asks for a faster reveal or the next page. setup must run before paint.
 */
package dialog;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import tools.Utils;

public final class ScrollingText {
    private Font font = null;
    private String text = "";
    private int lineHeight = 0;
    private int charWidth = 0;
    private int pageCount = 0;
    private int textLength = 0;
    private int textX = 0;
    private int textY = 0;
    private int linesPerPage = 0;
    private int charsPerLine = 0;
    private int firstLine = 0;
    private int visibleLines = 0;
    private int lineWidth = 0;
    private int charIndex = 0;
    private int tick = 0;
    private boolean finished = false;
    private boolean scrollRequested = false;
    private int speed = 0;
    private int mode = 0;
    private Vector lines = null;
    private boolean pendingScroll = false;

    public ScrollingText() {
        font = Utils.textFont;
    }

    public final synchronized void setup(String text, int x, int y, int width, int height, int speed, int mode) {
        reset();
        this.mode = mode;
        // Mode 0 starts with no lines shown; the other modes start with the first line.
        this.visibleLines = this.mode == 0 ? 0 : 1;
        this.text = text;
        lines = new Vector();
        Utils.wrapTextByWidth(lines, this.text, width);
        this.textX = x + 5;
        this.textY = y;
        // Widths are measured with a full-width CJK character; a 186-wide area with a 12-pixel
        // character holds 15 characters per line.
        this.charWidth = font.charWidth('\u597d');
        this.charsPerLine = width / this.charWidth;
        this.lineHeight = font.getHeight() + 2;
        // With a height of 56 and a lineHeight of 16, this gives 3 + 1 = 4 lines.
        this.linesPerPage = height / this.lineHeight + 1;
        this.textLength = text.length();
        // The result counts chunks; 40 characters at 15 per line give 2 + 1 = 3.
        this.pageCount = this.textLength / this.charsPerLine + 1;
        this.speed = speed;
    }

    public final synchronized boolean paint(Graphics g, int color) {
        switch (this.mode) {
            case 0:
                return this.paintScrolling(g, color);
            case 1:
                return this.paintTyping(g, color);
            case 2:
                return this.paintFixed(g, color);
            default:
                return false;
        }
    }

    /**
     * In mode 2 it only takes effect after paintFixed has set pendingScroll. It always returns
     * false.
     */
    public final synchronized boolean advance() {
        if (this.mode == 2 && !pendingScroll) {
            return false;
        }
        pendingScroll = false;
        switch (this.mode) {
            case 0:
                this.scrollRequested = true;
                break;
            case 1:
                this.scrollRequested = true;
                break;
            case 2:
                if (this.firstLine < this.lines.size()) {
                    // Moves forward by two lines, one full page in mode 2.
                    this.firstLine += 2;
                }
                break;
        }
        return false;
    }

    private final synchronized boolean paintTyping(Graphics g, int color) {
        int lineIndex;
        g.setFont(this.font);
        g.setColor(color);
        int done = 0;
        for (lineIndex = 0; lineIndex < this.visibleLines; ++lineIndex) {
            // With 40 characters at 15 per line, chunk index 2 needs 45 > 40, so it is the last
            // chunk and is 40 - 30 = 10 characters wide.
            if ((firstLine + lineIndex + 1) * charsPerLine > textLength) {
                this.finished = true;
                this.lineWidth = textLength - (firstLine + lineIndex) * charsPerLine;
            } else {
                this.lineWidth = this.charsPerLine;
            }
            // Only the last visible line is cut to the characters typed so far.
            int lineW = lineIndex == this.visibleLines - 1 ? this.charIndex : this.lineWidth;
            Utils.drawOutlinedSubstring(g, this.text, 0, -1, Utils.labelFont, (firstLine + lineIndex) * charsPerLine, lineW, textX, textY + lineIndex * lineHeight, 0);
        }
        // An advance during typing completes the current line at once.
        if (this.scrollRequested) {
            this.scrollRequested = false;
            this.charIndex = this.lineWidth;
        }
        // Every speed ticks adds one character; when a line fills, a new line starts unless the
        // text is finished, and at page capacity the text scrolls up by one chunk.
        if (++this.tick % this.speed == 0 && ++this.charIndex >= this.lineWidth) {
            if (this.finished) {
                this.charIndex = this.lineWidth;
            } else {
                this.charIndex = 0;
                if (++this.visibleLines >= this.linesPerPage) {
                    ++this.firstLine;
                    --this.visibleLines;
                }
            }
        }
        // Done only when the last chunk is both reached and fully typed.
        if (this.charIndex == this.lineWidth && this.finished) {
            ++done;
        }
        return done != 0;
    }

    private final synchronized boolean paintScrolling(Graphics g, int color) {
        g.setFont(this.font);
        g.setColor(color);
        for (int lineIndex = 0; lineIndex < this.visibleLines; ++lineIndex) {
            if ((firstLine + lineIndex + 1) * charsPerLine > textLength) {
                this.finished = true;
                this.lineWidth = textLength - (firstLine + lineIndex) * charsPerLine;
            } else {
                this.lineWidth = this.charsPerLine;
            }
            Utils.drawOutlinedSubstring(g, this.text, 0, -1, Utils.labelFont, (firstLine + lineIndex) * charsPerLine, this.lineWidth, textX, textY + lineIndex * lineHeight, 0);
        }
        // A requested advance is handled in place of the timed step for this frame.
        if (!this.finished && this.scrollRequested) {
            this.scrollRequested = false;
            if (++this.visibleLines < this.linesPerPage) {
                if (this.visibleLines + this.firstLine < this.pageCount) {
                    --this.visibleLines;
                }
            } else {
                ++this.firstLine;
                --this.visibleLines;
            }
        } else if (!this.finished && ++this.tick % this.speed == 0 && ++this.visibleLines >= this.linesPerPage) {
            ++this.firstLine;
            --this.visibleLines;
        }
        // Becomes true in the loop above once the last chunk has been drawn.
        return this.finished;
    }

    private final synchronized boolean paintFixed(Graphics g, int color) {
        // Cleared on each paint and set again only if more than two lines remain, so advance pages
        // only after a paint has shown there is more.
        this.pendingScroll = false;
        g.setFont(this.font);
        g.setColor(color);
        int lineIndex = 0;
        while (lineIndex < 2 && this.firstLine + lineIndex < this.lines.size()) {
            int separatorIndex;
            g.setColor(3368652);
            g.drawString((String)this.lines.elementAt(this.firstLine + lineIndex), this.textX, this.textY + lineIndex * this.lineHeight, Graphics.TOP | Graphics.LEFT);
            int effectiveIndex = lineIndex + this.firstLine;
            // On the passage's first line, the text before the first full-width colon is drawn
            // again in 0xFF0000.
            if (effectiveIndex == 0 && (separatorIndex = ((String)this.lines.elementAt(this.firstLine + lineIndex)).indexOf("\uff1a")) != -1) {
                g.setColor(0xFF0000);
                g.drawSubstring((String)this.lines.elementAt(this.firstLine + lineIndex), 0, separatorIndex, this.textX, this.textY + lineIndex * this.lineHeight, Graphics.TOP | Graphics.LEFT);
            }
            g.setColor(color);
            ++lineIndex;
        }
        // With 5 lines, firstLine 2 leaves 3 lines (more than 2), so this returns false; firstLine
        // 4 leaves 1 and returns true.
        if (this.firstLine >= this.lines.size() || this.lines.size() - this.firstLine <= 2) {
            return true;
        }
        this.pendingScroll = true;
        return false;
    }

    private synchronized void reset() {
        // Starting at -1 makes the first ++tick 0, which passes the modulo check on the first
        // paint.
        this.tick = -1;
        this.text = "";
        this.lineHeight = 0;
        this.charWidth = 0;
        this.pageCount = 0;
        this.textLength = 0;
        this.textX = 0;
        this.textY = 0;
        this.linesPerPage = 0;
        this.charsPerLine = 0;
        this.lineWidth = 0;
        this.visibleLines = 0;
        this.charIndex = 0;
        this.firstLine = 0;
        this.finished = false;
        this.scrollRequested = false;
        System.gc();
    }
}
