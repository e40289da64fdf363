/*
 * Turns text with embedded colour markers into character-wrapped lines and paints them in a
 * clipped, scrollable area, alternating between the set colour and black at each marker. Call
 * setText, then wrapText, before paint. wrapText passes the joined text through findBreaks, which
 * strips the markers and stores the clean text and the marker offsets into that text. It then
 * passes the clean text through wrapLines. Each paint call draws the visible lines and the scroll
 * bar, then moves scrollPos by one line if the current key code is an up or down key.
 */
package app.sprite;

import app.core.canvas.CanvasPainter;
import java.util.Vector;

public final class TextBox {

    /**
     * The index of the first visible line; paint clamps it to 0 .. lineCount - visibleLines
     * whenever it handles a scroll key.
     */
    public int scrollPos;
    private String text;
    private int[] breaks;
    private String[] lines;
    private int color;
    private int lineCount;
    private int areaWidth;
    private int areaHeight;
    private int colorState = 0; // 0 = next segment drawn in color, 1 = drawn in black
    private static Vector segmentBuffer = null;
    /**
     * Static, so one width applies to every TextBox, even though an instance method sets it.
     */
    private static int scrollBarWidth;

    /**
     * Replaces all content with one unwrapped line; nothing is shown correctly until wrapText runs
     * again.
     */
    public final void setText(String s) {
        lineCount = 1;
        lines = new String[lineCount];
        lines[0] = s;
    }

    public final void setColor(int c) {
        color = c;
    }

    public final void setScrollBarWidth(int width) {
        scrollBarWidth = width;
        if (scrollBarWidth < 5) {
            scrollBarWidth = 5;
        }
    }

    /**
     * The wrap width and the area size come from the constants below. The same area size later
     * sets how many lines are visible and where the scroll bar goes.
     */
    public final void wrapText(int viewWidth, int viewHeight) {
        int width = 204;
        int height = 248;
        char delimiter = 10;

        // join the current lines into one string
        String combined = "";
        for (int i = 0; i < this.lineCount; i++) {
            combined = new StringBuffer().append(combined).append(this.lines[i]).toString();
        }

        for (int i = 0; i < this.lines.length; i++) {
            this.lines[i] = null;
        }
        this.lines = null;
        System.gc();

        // Must run before wrapLines, because findBreaks is what assigns this.text, the marker-free
        // string that gets wrapped.
        this.breaks = this.findBreaks(combined, (char) 0);
        this.lines = wrapLines(this.text, delimiter, width);
        this.lineCount = this.lines.length;
        this.areaWidth = width;
        this.areaHeight = height;
    }

    public final void paint(int x, int y, Element element) {
        int origColor = this.color;
        Object scroller = null;

        // With areaHeight 248 this gives 13 lines of 18 px (234 px). The spare 14 px is split into
        // 7 px above and 7 px below.
        int visibleLines = this.areaHeight / 18;
        int padding = (this.areaHeight - visibleLines * 18) >> 1;

        int clipX = CanvasPainter.graphics.getClipX();
        int clipY = CanvasPainter.graphics.getClipY();
        int clipW = CanvasPainter.graphics.getClipWidth();
        int clipH = CanvasPainter.graphics.getClipHeight();

        CanvasPainter.graphics.setClip(x, y + padding, this.areaWidth, this.areaHeight - (padding << 1));
        CanvasPainter.graphics.setFont(CanvasPainter.font);

        if (this.breaks == null) {
            this.breaks = new int[0];
        }
        String[] lines = this.lines;
        int[] breaks = this.breaks;

        int lineHeight = 18;
        int offsetY = y + padding - lineHeight * this.scrollPos;
        int paintX = x;
        int paintY = offsetY;

        // Resetting the state and toggling once makes every paint start in this.color, whatever
        // state the last paint ended in.
        this.colorState = 0;
        this.toggleColor();

        int totalChars = 0;
        int bIdx = 0;
        int prevX = paintX;

        for (int i = 0; i < lines.length; i++) {
            int segStart = 0;
            int px = prevX;

            // bIdx carries over between lines, so each break offset is consumed once across the
            // whole text. Offsets are absolute positions in this.text, and totalChars converts
            // them to positions within the current line.
            for (int b = bIdx; b < breaks.length && breaks[breaks.length - 1] >= totalChars; b++) {
                // The next break falls after this line, so the line keeps its current colour and
                // the search resumes at this break on a later line.
                if (breaks[b] > lines[i].length() + totalChars) {
                    bIdx = b;
                    CanvasPainter.graphics.drawString(lines[i].substring(segStart, lines[i].length()), px, paintY, 20);
                    System.out.println(new StringBuffer().append("str[").append(i).append("]").append(lines[i]).toString());
                    break;
                }
                // Draws the run up to the break and advances x by its pixel width, so the next
                // run, in the other colour, continues on the same row.
                CanvasPainter.graphics.drawString(lines[i].substring(segStart, breaks[b] - totalChars), px, paintY, 20);
                px += CanvasPainter.font.stringWidth(lines[i].substring(segStart, breaks[b] - totalChars));
                segStart = breaks[b] - totalChars;
                this.toggleColor();
                bIdx = b + 1;
            }
            CanvasPainter.graphics.drawString(lines[i].substring(segStart), px, paintY, 20);
            paintY += lineHeight;
            totalChars += lines[i].length();
            // A line feed that ended the line is not in it, but break offsets count it.
            if (i + 1 < lines.length && this.text.charAt(totalChars) == '\n') totalChars++;
        }

        CanvasPainter.graphics.setClip(clipX, clipY, clipW, clipH);

        // Scrolling and the bar appear only when lines overflow the area. This also keeps total -
        // visible in drawScrollBar above zero.
        if (this.lineCount > visibleLines) {
            if (scroller == null) {
                // Toggling may have left the graphics colour black, so the bar is drawn in the
                // text's set colour.
                CanvasPainter.graphics.setColor(origColor);
                drawScrollBar(
                        x + this.areaWidth,
                        y + padding,
                        this.scrollPos,
                        visibleLines,
                        this.lineCount,
                        scrollBarWidth,
                        this.areaHeight - (padding << 1)
                );
            }

            // Codes -1 or 50 move up one line, and -2 or 56 move down one. The new position is
            // seen on the next paint.
            switch (CanvasPainter.keyCode) {
                case -1:
                case 50:
                    this.scrollPos--;
                    if (this.scrollPos < 0) {
                        this.scrollPos = 0;
                    }
                    break;
                case -2:
                case 56:
                    this.scrollPos++;
                    // For 20 lines with 13 visible, scrollPos stops at 7.
                    if (this.scrollPos + visibleLines >= this.lineCount) {
                        this.scrollPos = this.lineCount - visibleLines;
                    }
                    break;
            }
        }
    }

    // Draws up/down arrows, the track and the thumb of a vertical scroll bar
    private static void drawScrollBar(int x, int y, int pos, int visible, int total, int width, int height) {
        // The arrow height is width rounded up to half; width 5 gives 3, so each arrow is a
        // triangle 5, 3, then 1 px wide.
        int arrowSize = width / 2 + width % 2;
        int trackHeight = height - (arrowSize << 1) - 2;
        // The thumb's share of the track equals the visible share of the lines. With height 234,
        // width 5, 13 of 20 lines: track 226, thumb 13*222/20 = 144, and at pos 7 the offset is
        // 7*78/7 = 78, bottom of the track.
        int thumbHeight = visible * (trackHeight - 4) / total;
        int thumbOffset = pos * (trackHeight - 4 - thumbHeight) / (total - visible);
        for (int i = 0; i < arrowSize; i++) {
            CanvasPainter.graphics.drawLine(x + i, y + arrowSize - 1 - i, x + width - 1 - i, y + arrowSize - 1 - i);
            CanvasPainter.graphics.drawLine(x + i, y + height - arrowSize + i, x + width - 1 - i, y + height - arrowSize + i);
        }
        CanvasPainter.graphics.drawRect(x, y + arrowSize + 1, width - 1, trackHeight - 1);
        CanvasPainter.graphics.fillRect(x + 2, y + arrowSize + 1 + 2 + thumbOffset, width - 4, thumbHeight);
    }

    /**
     * Removes every delimiter from input and stores the rest in this.text, returning each
     * delimiter's offset in that stripped string.
     */
    private int[] findBreaks(String input, char delimiter) {
        int last = -1;
        Vector indices = new Vector();
        StringBuffer sb = new StringBuffer();

        int pos = input.indexOf(delimiter, 0);
        while (pos >= 0) {
            sb.append(input.substring(last + 1, pos));
            last = pos;
            pos = input.indexOf(delimiter, pos + 1);
            indices.addElement(new StringBuffer().append(last).append("").toString());
        }
        if (last < input.length()) {
            sb.append(input.substring(last + 1, input.length()));
        }

        int[] result = new int[indices.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = Integer.parseInt((String) indices.elementAt(i));
        }
        indices.removeAllElements();
        text = sb.toString();
        System.gc();

        // Each earlier removed delimiter shifts later offsets left by one. For "ab", delimiter,
        // "cd", delimiter, "e" the raw positions 2 and 5 become 2 and 4 in "abcde".
        for (int i = 0; i < result.length; i++) {
            result[i] -= i;
        }
        return result;
    }

    private void toggleColor() {
        CanvasPainter.graphics.setColor(colorState == 0 ? color : 0);
        colorState = colorState == 0 ? 1 : 0;
    }

    /**
     * Wraps by character, not by word. A line ends at a newline or delimiter, which is dropped, or
     * before the character that would push its summed width past maxWidth.
     */
    private static String[] wrapLines(String input, char delimiter, int maxWidth) {
        int width = 0;
        int lineStart = 0;
        int pos = 0;
        int length = input.length();

        if (segmentBuffer == null) {
            segmentBuffer = new Vector();
        }
        segmentBuffer.removeAllElements();

        while (pos < length) {
            char ch = input.charAt(pos);
            width += CanvasPainter.font.charWidth(ch);

            if (ch == delimiter || ch == '\n') {
                segmentBuffer.addElement(input.substring(lineStart, pos));
                width = 0;
                lineStart = pos + 1;
            } else if (width > maxWidth) {
                segmentBuffer.addElement(input.substring(lineStart, pos));
                width = CanvasPainter.font.charWidth(ch);
                lineStart = pos;
            }
            pos++;
        }

        // The remainder is always added, so a trailing newline or empty input yields a final empty
        // line.
        segmentBuffer.addElement(input.substring(lineStart, pos));

        String[] result = new String[segmentBuffer.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = (String) segmentBuffer.elementAt(i);
        }

        segmentBuffer.removeAllElements();
        segmentBuffer = null;
        System.gc();
        return result;
    }
}
