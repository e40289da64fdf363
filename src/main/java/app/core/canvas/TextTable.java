package app.core.canvas;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

/**
 * A table of strings read from one raw entry: u16 count, then count strings in the
 * DataInputStream.readUTF form (u16 byte length + modified UTF-8).
 */
public class TextTable {
    private String[] texts;
    /** Number of strings; both names hold it. */
    public int count, pageCount;

    public TextTable(byte[] data) {
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            // The count is unsigned, 0..65535. With 0, every getText returns an empty string.
            int n = in.readUnsignedShort();
            texts = new String[n];
            for (int i = 0; i < n; i++) texts[i] = in.readUTF();
            count = pageCount = n;
        } catch (java.io.IOException e) {
            // Short or malformed data becomes an unchecked exception carrying the I/O message.
            throw new RuntimeException(e.getMessage());
        }
    }

    /** String i; past the end (a finished script is still painted while the screen closes) an empty string. */
    public String getText(int i) {
        return i < texts.length ? texts[i] : "";
    }

    public String get(int i) { return getText(i); }
}
