// Stand-in for org.bytedeco.libraw.libraw_processed_image_t (JavaCPP's LibRaw binding), which no
// package registry serves. It holds the image the LibRaw stand-in read back from dcraw_emu, with
// only the members RawDecoder calls; the pixels live in native memory as in the real binding.
package org.bytedeco.libraw;

import org.bytedeco.javacpp.BytePointer;

public class libraw_processed_image_t {
    private final short width, height, colors, bits;
    private BytePointer data;

    libraw_processed_image_t(short width, short height, short colors, short bits, BytePointer data) {
        this.width = width;
        this.height = height;
        this.colors = colors;
        this.bits = bits;
        this.data = data;
    }

    public boolean isNull() { return data == null; }
    public short width() { return width; }
    public short height() { return height; }
    public short colors() { return colors; }
    public short bits() { return bits; }
    public BytePointer data() { return data; }

    void free() {
        if (data != null) data.close();
        data = null;
    }
}
