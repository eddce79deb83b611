package midlet;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import unnamed.GameDraw;
import unnamed.ResourceLoader;

/**
 * A text box: loads one entry of a text table, wraps it to a width and draws it a page at a time,
 * or scrolling when scrollLines is set. Text files are UTF-16LE tables (GameDraw.parseCsv) whose
 * rows hold a key and its text; a line feed inside the text starts a new paragraph.
 */
public final class EventRecord {
    public char[] chars = new char[0];
    /** First and last (inclusive) index of each paragraph. */
    public int[] starts = new int[0];
    public int[] ends = new int[0];
    public int length;
    private int lineHeight;
    private int color;
    private int mode;
    private Font font;
    private int[][] lines = new int[0][];
    private int linesPerPage = 1;
    private int boxHeight;
    private int scrollStep;
    private int scrollY;

    public EventRecord(int lineHeight, int color, int mode) {
        this.lineHeight = lineHeight;
        this.color = color;
        this.mode = mode;
    }

    /** Loads the text of key from a table file; format 3, a parseCsv table, is the one the files use. */
    public final void load(String file, int format, String key) {
        setEntry(GameDraw.parseCsv(file), key);
    }

    /** Same as load, with the table stored as an entry of a .wp pack. */
    public final void load(String entry, int format, String key, String pack) {
        byte[] data = new ResourceLoader(pack).readResource(entry.substring(entry.lastIndexOf('/') + 1));
        setEntry(data == null ? new String[0][] : GameDraw.parseCsv(data), key);
    }

    private void setEntry(String[][] rows, String key) {
        for (int i = 0; i < rows.length; i++) {
            if (rows[i].length > 1 && rows[i][0].trim().equals(key)) {
                setText(rows[i][1]);
                return;
            }
        }
        setText("");
    }

    public final void setText(String text) {
        this.chars = text.toCharArray();
        this.length = this.chars.length;
        int count = 1;
        for (int i = 0; i < this.length; i++) {
            if (this.chars[i] == '\n') {
                count++;
            }
        }
        this.starts = new int[count];
        this.ends = new int[count];
        int p = 0;
        for (int i = 0; i <= this.length; i++) {
            if (i == this.length || this.chars[i] == '\n') {
                this.ends[p] = i - 1;
                if (++p < count) {
                    this.starts[p] = i + 1;
                }
            }
        }
        this.lines = new int[0][];
    }

    public final char[] getText() {
        return this.chars;
    }

    /** Wraps every paragraph to width and splits the lines into pages of height. */
    public final void layout(Font font, int lineGap, int width, int height) {
        this.font = font;
        this.lineHeight = font.getHeight() + lineGap;
        this.boxHeight = height;
        this.linesPerPage = Math.max(1, height / this.lineHeight);
        int[][] out = new int[this.length + this.starts.length][];
        int n = 0;
        for (int k = 0; k < this.starts.length; k++) {
            int start = this.starts[k];
            int end = this.ends[k] + 1;
            do {
                int stop = start;
                while (stop < end && font.charsWidth(this.chars, start, stop + 1 - start) <= width) {
                    stop++;
                }
                if (stop == start && stop < end) {
                    stop++;
                }
                out[n++] = new int[] {start, stop - start};
                start = stop;
            } while (start < end);
        }
        this.lines = new int[n][];
        System.arraycopy(out, 0, this.lines, 0, n);
        this.scrollStep = 0;
        this.scrollY = 0;
    }

    public final void setMode(int mode) {
        this.mode = mode;
    }

    public final int getCount() {
        return (this.lines.length + this.linesPerPage - 1) / this.linesPerPage;
    }

    public final int getHeight() {
        return this.lines.length * this.lineHeight;
    }

    /** Makes draw scroll the whole text up by one pixel every step paints. */
    public final void scrollLines(int step) {
        this.scrollStep = step;
    }

    public final void reset() {
        this.scrollY = 0;
    }

    /**
     * Draws page (from 1) with its top left at x, y, clipped to the box whatever clip was left
     * before; a scrolling box draws all its lines.
     */
    public final void draw(Graphics g, int page, int x, int y) {
        g.setFont(this.font);
        g.setColor(this.color);
        int first = (page - 1) * this.linesPerPage;
        int last = Math.min(this.lines.length, first + this.linesPerPage);
        g.setClip(x, y, 240 - x, this.boxHeight);
        if (this.scrollStep > 0) {
            y -= this.scrollY++ / this.scrollStep;
            if (this.scrollY / this.scrollStep > getHeight()) {
                this.scrollY = 0;
            }
            first = 0;
            last = this.lines.length;
        }
        for (int i = first; i < last; i++) {
            g.drawChars(this.chars, this.lines[i][0], this.lines[i][1], x, y + (i - first) * this.lineHeight, 20);
        }
        g.setClip(0, 0, 240, 320);
    }
}
