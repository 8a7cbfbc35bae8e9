package com.sytera.cullstack.service;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The two companion file kinds the app writes and reads: {@code .xmp} and {@code .csv}. */
public final class Companions {

    public static final List<String> EXTENSIONS = List.of("xmp", "csv");

    private Companions() {}

    public static boolean isCompanion(String name) {
        int dot = name == null ? -1 : name.lastIndexOf('.');
        return dot > 0 && EXTENSIONS.contains(name.substring(dot + 1).toLowerCase(Locale.ROOT));
    }

    public static String stemOf(String name) {
        int dot = name.lastIndexOf('.');
        // Only a dot after the first character splits. For example, .xmp stays whole and a.b.jpg
        // gives a.b.
        return dot > 0 ? name.substring(0, dot) : name;
    }

    // --- letter case, following the filesystem it lives on --------------------
    // Names are compared case-insensitively where the folder's filesystem
    // ignores case. That is asked of the filesystem itself; the OS name is
    // only the fallback when no folder on the path can answer.

    /** Fallback where the directory itself cannot be asked. */
    private static final boolean OS_IGNORES_CASE;

    static {
        String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        OS_IGNORES_CASE = os.contains("mac") || os.contains("win");
    }

    private static final Map<String, Boolean> CASE_BY_DIR = new ConcurrentHashMap<>();

    /**
     * A name in canonical form: decomposed letters are composed, and the name
     * is lowercased where the filesystem ignores case.
     */
    public static String fold(String name, File anyFileInFolder) {
        // NFC makes composed and decomposed spellings of a letter compare equal.
        name = Normalizer.normalize(name, Normalizer.Form.NFC);
        return ignoresCase(anyFileInFolder) ? name.toLowerCase(Locale.ROOT) : name;
    }

    /** Do two stems denote the same file(name) on the folder holding this file? */
    public static boolean sameStem(String a, String b, File anyFileInFolder) {
        return fold(a, anyFileInFolder).equals(fold(b, anyFileInFolder));
    }

    /** Is this folder's filesystem case-insensitive? Asked of the filesystem. */
    public static boolean ignoresCase(File anyFileInFolder) {
        if (anyFileInFolder == null) return OS_IGNORES_CASE;
        String key = anyFileInFolder.getAbsolutePath();
        Boolean cached = CASE_BY_DIR.get(key);
        if (cached != null) return cached;
        Boolean answer = null;
        File dir = anyFileInFolder.getAbsoluteFile();
        // a path that cannot answer: its parents are probed in turn
        while (dir != null && answer == null) {
            answer = probeCase(dir);
            dir = dir.getParentFile();
        }
        if (answer == null) answer = OS_IGNORES_CASE;
        // The cache is cleared wholesale past 4096 entries. It is keyed by the given file's path,
        // not its folder.
        if (CASE_BY_DIR.size() > 4096) CASE_BY_DIR.clear();
        CASE_BY_DIR.put(key, answer);
        return answer;
    }

    /** Case insensitivity of a directory, asked through its own contents. */
    private static Boolean probeCase(File dir) {
        String[] names = dir.list();
        if (names == null) return null;
        for (String original : names) {
            String swapped = swapCase(original);
            // Names without cased letters, such as 1234.jpg, cannot probe.
            if (swapped.equals(original)) continue;
            File first = new File(dir, original);
            File second = new File(dir, swapped);
            // The other-case spelling is missing, so the names are distinct. The filesystem is
            // case-sensitive.
            if (!second.exists()) return false;   // different spelling, no such file
            try {
                // Both spellings exist. It is case-insensitive only if they are the same file, not
                // two files differing in case.
                return Files.isSameFile(first.toPath(), second.toPath());
            } catch (IOException e) {
                // An I/O error gives no answer, so ignoresCase moves on to the parent.
                return null;
            }
        }
        return null;   // no case-bearing name present to ask with
    }

    private static String swapCase(String s) {
        StringBuilder out = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            out.append(Character.isUpperCase(c) ? Character.toLowerCase(c)
                    : Character.isLowerCase(c) ? Character.toUpperCase(c) : c);
        }
        return out.toString();
    }

    public static String extensionOf(String name) {
        int dot = name.lastIndexOf('.');
        // Gives "" when there is no dot, or only a leading one.
        return dot > 0 ? name.substring(dot + 1) : "";
    }

    /** Companion files of one image that exist on a local source. */
    public static List<File> localOf(File file, List<String> extensions) {
        List<File> result = new ArrayList<>();
        File parent = file.getParentFile();
        File[] children = parent == null ? null : parent.listFiles();
        if (children == null) return result;
        String stem = stemOf(file.getName());
        for (File child : children) {
            String name = child.getName();
            // The stem follows the folder's case rule, while the extension is lowercased, so the
            // list must be lowercase.
            if (child.isFile() && sameStem(stemOf(name), stem, parent)
                    && extensions.contains(extensionOf(name).toLowerCase(Locale.ROOT))) {
                result.add(child);
            }
        }
        return result;
    }

    /**
     * Carry local CSV companions along with a file to its target name. With
     * {@code deleteSource} the source CSV is removed, unless the source still
     * has an XMP partner.
     */
    public static void carryLocalCsv(File source, File target, boolean deleteSource) {
        for (File csv : localOf(source, java.util.List.of("csv"))) {
            File targetCsv = new File(target.getParentFile(),
                    stemOf(target.getName()) + "." + extensionOf(csv.getName()));
            // Skipped when the source and target CSV are the same file.
            if (csv.equals(targetCsv)) continue;
            try {
                if (targetCsv.exists() && Files.isSameFile(csv.toPath(), targetCsv.toPath())) continue;
                // an existing CSV beside a target that has an XMP partner is kept
                if (!XmpSidecarService.hasPartner(target) || !targetCsv.exists()) {
                    Files.copy(csv.toPath(), targetCsv.toPath(),
                            StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
                }
                if (deleteSource && !XmpSidecarService.hasPartner(source)) {
                    Files.deleteIfExists(csv.toPath());
                }
            } catch (IOException ignored) {}
        }
    }
}
