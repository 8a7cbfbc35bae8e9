package com.sytera.cullstack.service;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** One shared "which name is free next" authority for an operation in flight. A plan-time scan of
 *  the destination folder cannot suffice: it is stale the moment earlier file ops in the same plan
 *  succeed, and concurrent callers writing to one folder race on the same check→create window.
 *  Names are compared through {@link Companions#fold}. */
public final class DestinationNames {

    /**
     * Entries are kept for the life of this object. Reservations are never released here.
     */
    private final Map<String, File> taken = new HashMap<>();

    private static String key(File f) {
        File abs = f.getAbsoluteFile();
        File parent = abs.getParentFile();
        // Folder and name are both folded, so names that fold alike in the same folder share one
        // key.
        return folderKey(parent) + File.separator + Companions.fold(abs.getName(), parent);
    }

    /** Folder identity matching {@link Companions#fold} (null safe — roots have no parent). */
    private static String folderKey(File folder) {
        return folder == null ? "" : Companions.fold(folder.getAbsolutePath(), folder);
    }

    /** True if {@code f} has been reserved by this authority. */
    public synchronized boolean isReserved(File f) {
        return taken.containsKey(key(f));
    }

    /** Pre-occupies {@code f} so later callers cannot take its name. */
    public synchronized void reserve(File f) {
        taken.put(key(f), f);
    }

    /** Atomically reserves and returns the next free name in {@code folder} for {@code base} —
     *  siblings counted over disk plus reservations. */
    public synchronized File uniqueName(File folder, String base) {
        // The copy-name style depends on whether base currently exists as a directory there.
        boolean dir = new File(folder, base).isDirectory();
        File chosen = new File(folder, CopyNames.next(base, dir, siblingsIn(folder)));
        reserve(chosen);
        return chosen;
    }

    /** Atomically reserves the lowest free variant of {@code stem} for EVERY extension in
     *  {@code exts}, returning the stem used, so no concurrent caller can take one of the matching
     *  names before the others are placed. */
    public synchronized String uniqueStem(File folder, String stem, java.util.Collection<String> exts) {
        List<String> sib = siblingsIn(folder);
        Set<String> folded = new HashSet<>();
        for (String s : sib) folded.add(Companions.fold(s, folder));
        // Only the first extension drives CopyNames numbering. Each candidate is then checked
        // against every extension. With no extensions the first candidate is returned and nothing
        // is reserved.
        String probe = exts.isEmpty() ? "" : "." + exts.iterator().next();
        while (true) {
            String candidate = CopyNames.next(stem + probe, false, sib);
            // Strips the probe extension back off to get the bare stem variant.
            String s = candidate.substring(0, candidate.length() - probe.length());
            boolean free = true;
            for (String ext : exts) {
                if (folded.contains(Companions.fold(s + "." + ext, folder))) {
                    free = false;
                    break;
                }
            }
            if (free) {
                for (String ext : exts) reserve(new File(folder, s + "." + ext));
                return s;
            }
            // Adding the rejected name makes the next CopyNames.next call skip it and yield the
            // following variant.
            sib.add(candidate);
        }
    }

    private List<String> siblingsIn(File folder) {
        String[] names = folder.list();
        List<String> sib = new ArrayList<>(names == null ? List.of() : Arrays.asList(names));
        // BOUNDARY match: the same folder itself, never shared name prefixes ("shoot" must not
        // pick up reservations from "shoot backup").
        String prefix = folderKey(folder) + File.separator;
        for (Map.Entry<String, File> e : taken.entrySet()) {
            String k = e.getKey();
            // Excludes keys in deeper subfolders: only direct children of this exact folder count
            // as siblings.
            if (k.startsWith(prefix) && k.indexOf(File.separatorChar, prefix.length()) < 0) {
                sib.add(e.getValue().getName());
            }
        }
        return sib;
    }
}
