// Stand-in for org.bytedeco.libraw.LibRaw (JavaCPP's LibRaw binding), which no package registry
// serves. It keeps only the members RawDecoder calls and hands the work to the LibRaw command-line
// tools of Debian's libraw-bin (raw-identify, dcraw_emu). Where those tools are not installed the
// constructor throws UnsatisfiedLinkError, as the real binding does when its natives are missing.
package org.bytedeco.libraw;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bytedeco.javacpp.BytePointer;

public class LibRaw implements AutoCloseable {

    /** LibRaw's own return codes for the cases the tools can report. */
    static final int LIBRAW_SUCCESS = 0;
    static final int LIBRAW_FILE_UNSUPPORTED = -2;
    static final int LIBRAW_OUT_OF_ORDER_CALL = -4;
    static final int LIBRAW_UNSPECIFIED_ERROR = -1;
    static final int LIBRAW_IO_ERROR = -100009;

    private static final Pattern FULL_SIZE = Pattern.compile("(?m)^Full size:\\s*(\\d+)\\s*x\\s*(\\d+)");
    private static final Pattern IMAGE_SIZE = Pattern.compile("(?m)^Image size:\\s*(\\d+)\\s*x\\s*(\\d+)");

    private final libraw_data_t imgdata = new libraw_data_t();
    private String path;
    private libraw_processed_image_t processed;

    public LibRaw() {
        if (onPath("raw-identify") == null || onPath("dcraw_emu") == null) {
            throw new UnsatisfiedLinkError("LibRaw tools (raw-identify, dcraw_emu) not found on PATH");
        }
    }

    public libraw_data_t imgdata() {
        return imgdata;
    }

    /** Reads the container's sizes with {@code raw-identify -v}; no pixels are decoded. */
    public int open_file(String fileName) {
        recycle();
        if (fileName == null || !new File(fileName).isFile()) return LIBRAW_IO_ERROR;
        String out;
        try {
            out = new String(run(List.of("raw-identify", "-v", fileName)), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return LIBRAW_IO_ERROR;
        }
        Matcher full = FULL_SIZE.matcher(out);
        Matcher image = IMAGE_SIZE.matcher(out);
        if (!full.find() || !image.find()) return LIBRAW_FILE_UNSUPPORTED;
        imgdata.sizes.rawWidth = (short) Integer.parseInt(full.group(1));
        imgdata.sizes.rawHeight = (short) Integer.parseInt(full.group(2));
        imgdata.sizes.width = (short) Integer.parseInt(image.group(1));
        imgdata.sizes.height = (short) Integer.parseInt(image.group(2));
        path = fileName;
        return LIBRAW_SUCCESS;
    }

    /** The tools unpack and process in one run, so this only checks the call order. */
    public int unpack() {
        return path == null ? LIBRAW_OUT_OF_ORDER_CALL : LIBRAW_SUCCESS;
    }

    /** Demosaics the opened file with {@code dcraw_emu}, honouring the output parameters. */
    public int dcraw_process() {
        if (path == null) return LIBRAW_OUT_OF_ORDER_CALL;
        libraw_output_params_t p = imgdata.params;
        List<String> cmd = new ArrayList<>(List.of("dcraw_emu"));
        if (p.outputBps == 16) cmd.add("-6");
        if (p.halfSize != 0) cmd.add("-h");
        if (p.useCameraWb != 0) cmd.add("-w");
        if (p.noAutoBright != 0) cmd.add("-W");
        cmd.addAll(List.of("-Z", "-", path));
        try {
            processed = readPnm(run(cmd));
        } catch (IOException e) {
            return LIBRAW_IO_ERROR;
        }
        return processed == null ? LIBRAW_UNSPECIFIED_ERROR : LIBRAW_SUCCESS;
    }

    /** The processed image; ownership passes to the caller, who frees it with {@link #dcraw_clear_mem}. */
    public libraw_processed_image_t dcraw_make_mem_image() {
        libraw_processed_image_t img = processed;
        processed = null;
        return img;
    }

    public static void dcraw_clear_mem(libraw_processed_image_t img) {
        if (img != null) img.free();
    }

    public void recycle() {
        if (processed != null) processed.free();
        processed = null;
        path = null;
        imgdata.sizes.width = imgdata.sizes.height = 0;
        imgdata.sizes.rawWidth = imgdata.sizes.rawHeight = 0;
    }

    @Override
    public void close() {
        recycle();
    }

    /** A binary PPM (P6, RGB) or PGM (P5, gray) as dcraw_emu writes it to stdout; null if it is neither. */
    private static libraw_processed_image_t readPnm(byte[] pnm) throws IOException {
        InputStream in = new ByteArrayInputStream(pnm);
        String magic = token(in);
        int colors = "P6".equals(magic) ? 3 : "P5".equals(magic) ? 1 : 0;
        if (colors == 0) return null;
        int w = Integer.parseInt(token(in));
        int h = Integer.parseInt(token(in));
        int bits = Integer.parseInt(token(in)) > 255 ? 16 : 8;
        int offset = pnm.length - in.available();
        long size = (long) w * h * colors * (bits / 8);
        if (pnm.length - offset < size) return null;
        BytePointer data = new BytePointer(size);
        data.put(pnm, offset, (int) size);
        return new libraw_processed_image_t((short) w, (short) h, (short) colors, (short) bits, data);
    }

    /** The next whitespace-separated header token; the single whitespace after it is consumed. */
    private static String token(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        int c;
        while ((c = in.read()) != -1) {
            if (Character.isWhitespace(c)) {
                if (!sb.isEmpty()) break;
            } else {
                sb.append((char) c);
            }
        }
        return sb.toString();
    }

    private static byte[] run(List<String> cmd) throws IOException {
        Process proc = new ProcessBuilder(cmd).redirectError(ProcessBuilder.Redirect.DISCARD).start();
        try (InputStream out = proc.getInputStream()) {
            byte[] bytes = out.readAllBytes();
            proc.waitFor();
            return bytes;
        } catch (InterruptedException e) {
            proc.destroy();
            Thread.currentThread().interrupt();
            throw new IOException("interrupted", e);
        }
    }

    private static File onPath(String tool) {
        String pathVar = System.getenv("PATH");
        if (pathVar == null) return null;
        for (String dir : pathVar.split(File.pathSeparator)) {
            File f = new File(dir, tool);
            if (f.canExecute()) return f;
        }
        return null;
    }

    public static class libraw_data_t {
        final libraw_image_sizes_t sizes = new libraw_image_sizes_t();
        final libraw_output_params_t params = new libraw_output_params_t();

        public libraw_image_sizes_t sizes() { return sizes; }
        public libraw_output_params_t params() { return params; }
    }

    public static class libraw_image_sizes_t {
        short width, height, rawWidth, rawHeight;

        public short width() { return width; }
        public short height() { return height; }
        public short raw_width() { return rawWidth; }
        public short raw_height() { return rawHeight; }
    }

    public static class libraw_output_params_t {
        int outputBps = 8, halfSize, useCameraWb, noAutoBright;

        public libraw_output_params_t output_bps(int v) { outputBps = v; return this; }
        public libraw_output_params_t half_size(int v) { halfSize = v; return this; }
        public libraw_output_params_t use_camera_wb(int v) { useCameraWb = v; return this; }
        public libraw_output_params_t no_auto_bright(int v) { noAutoBright = v; return this; }
    }
}
