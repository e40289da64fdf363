package app.core.res;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

import app.sprite.GameScreen;

/**
 * A bank of numbered entries read from one resource file, "/" + name + ".bin" at the jar root.
 *
 * File layout (big-endian, as DataInputStream reads it):
 * <pre>
 * s32 count
 * (count + 1) x s32 offset   entry i is the bytes [offset[i], offset[i+1]) of the data area
 * data area
 * </pre>
 * An entry is a PNG picture (image banks), a frame record (frame files), a map layer or set
 * (map banks) or a text table (raw). An empty entry has no picture.
 */
public class FrameBank {
    private final String name;
    /**
     * When above 0, decoded pictures are kept in images. Otherwise each getImage decodes the entry
     * again.
     */
    private final int preload;
    private byte[] data;
    private int[] offsets;
    private Image[] images;
    /** Recoloured pictures by variant and picture id, each made on first use. */
    private Image[][] variants;

    /** The image last selected; the three names always hold the same image. */
    public Image image, currentFrame, currentImage;

    public FrameBank(String name, int count, int preload) {
        this.name = name;
        this.preload = preload;
        load();
    }

    public FrameBank(String name) {
        this(name, 0, 0);
    }

    /** Reads the file again if it was released; does nothing while it is loaded. */
    public void load() {
        if (data != null) return;
        try {
            InputStream in = FrameBank.class.getResourceAsStream("/" + name + ".bin");
            if (in == null) throw new RuntimeException("no resource " + name);
            DataInputStream din = new DataInputStream(in);
            int count = din.readInt();
            int[] offs = new int[count + 1];
            for (int i = 0; i <= count; i++) offs[i] = din.readInt();
            // The last offset is the end of the data area, so it sizes the buffer. readFully
            // throws EOFException on a shorter file.
            byte[] bytes = new byte[offs[count]];
            din.readFully(bytes);
            din.close();
            // Fields are set only once the whole file is read, so a failed read leaves the bank
            // released and the next call reads again.
            offsets = offs;
            data = bytes;
            images = new Image[preload > 0 ? count : 0];
        } catch (java.io.IOException e) {
            throw new RuntimeException(e.getMessage());
        }
    }

    public void open() { load(); }

    public void process() { load(); }

    /** Drops the loaded bytes and pictures; the next read loads the file again. */
    public void release() {
        data = null;
        offsets = null;
        images = null;
        variants = null;
    }

    public void close() { release(); }

    /** Picture i, which also becomes the current image. */
    public Image getImage(int i) {
        load();
        // Without preloading, images is empty and nothing is cached.
        Image img = i < images.length ? images[i] : null;
        // An empty entry (equal offsets) or an index outside the bank yields null, which also
        // becomes the current image.
        if (img == null && i >= 0 && i < offsets.length - 1 && offsets[i + 1] > offsets[i]) {
            img = Image.createImage(data, offsets[i], offsets[i + 1] - offsets[i]);
            if (i < images.length) images[i] = img;
        }
        image = currentFrame = currentImage = img;
        return img;
    }

    public Image loadImage(int i) { return getImage(i); }

    public Image selectImage(int i) { return getImage(i); }

    public Image loadFrame(int i) { return getImage(i); }

    public Image select(int i) { return getImage(i); }

    /**
     * Picture i in a palette variant: each colour of GameScreen.palettes[variant].sourceColors
     * becomes the colour at the same index of targetColors, alpha kept. Made once and kept; it
     * also becomes the current image.
     */
    public Image select(int i, byte variant) {
        load();
        // Sized by palette count and entry count on first use. release drops every variant, and a
        // variant outside palettes throws.
        if (variants == null) variants = new Image[GameScreen.palettes.length][offsets.length - 1];
        Image img = variants[variant][i];
        if (img == null) {
            Image plain = getImage(i);
            if (plain == null) return null;
            int w = plain.getWidth(), h = plain.getHeight();
            int[] rgb = new int[w * h];
            plain.getRGB(rgb, 0, w, 0, 0, w, h);
            Palette palette = GameScreen.palettes[variant];
            for (int k = 0; k < rgb.length; k++) {
                for (int c = 0; c < palette.sourceColors.length; c++) {
                    // Only the RGB bits are compared, and the first matching source colour wins.
                    if ((rgb[k] & 0xFFFFFF) == palette.sourceColors[c]) {
                        rgb[k] = (rgb[k] & 0xFF000000) | palette.targetColors[c];
                        break;
                    }
                }
            }
            // Alpha is processed, so transparent pixels stay transparent.
            img = variants[variant][i] = Image.createRGBImage(rgb, w, h, true);
        }
        image = currentFrame = currentImage = img;
        return img;
    }

    /** A copy of the bytes of entry i. */
    public byte[] readBytes(int i) {
        load();
        // i must lie in 0..count-1. An empty entry gives an empty array.
        byte[] out = new byte[offsets[i + 1] - offsets[i]];
        System.arraycopy(data, offsets[i], out, 0, out.length);
        return out;
    }

    public byte[] getData(int i) { return readBytes(i); }

    public byte[] readBlock(int i) { return readBytes(i); }

    /** A new stream over entry i. */
    public DataInputStream openStream(int i) {
        load();
        return new DataInputStream(new ByteArrayInputStream(data, offsets[i], offsets[i + 1] - offsets[i]));
    }

    /** The whole data area; entry i starts at getEntry(i). */
    public byte[] getSharedData() {
        load();
        // This is the bank's own array, not a copy. Writes to it show in every later read until
        // the file is loaded again.
        return data;
    }

    public int getEntry(int i) {
        load();
        return offsets[i];
    }
}
