package com.sytera.cullstack.util;

import java.util.List;

/**
 * The in-app keyboard shortcuts, by section: the table behind the shortcuts dialog and its
 * text and HTML exports. Rows are {@code {keys, messageKey}}, keys written with the macOS
 * glyphs; {@link #keys} rewrites them for other systems.
 */
public final class ShortcutList {

    private ShortcutList() {}

    /** One titled group of rows, with an optional note shown below it. */
    public record Section(String titleKey, String[][] rows, String noteKey) {}

    public static final List<Section> SECTIONS = List.of(
        new Section("dlg.shortcuts.grid", new String[][] {
            { "← → ↑ ↓",           "dlg.shortcuts.grid.navigate" },
            { "Shift + ←/→/↑/↓",   "dlg.shortcuts.grid.extend" },
            { "⌘-click",           "dlg.shortcuts.grid.toggle" },
            { "Home / End",        "dlg.shortcuts.grid.first_last" },
            { "Enter",             "dlg.shortcuts.grid.open" },
            { "Space",             "dlg.shortcuts.grid.next_cull" },
            { "0 1 2 3 4 5",       "dlg.shortcuts.grid.rate" },
            { "P",                 "dlg.shortcuts.grid.pick" },
            { "X",                 "dlg.shortcuts.grid.reject" },
            { "U",                 "dlg.shortcuts.grid.unflag" },
            { "6 / 7 / 8 / 9",     "dlg.shortcuts.grid.color" },
            { "⌥ 6 / 7 / 8",       "dlg.shortcuts.grid.color_alt" },
            { "`",                 "dlg.shortcuts.grid.color_clear" },
            { "C",                 "dlg.shortcuts.grid.comment" },
            { "Delete",            "dlg.shortcuts.grid.delete" },
            { "⌘A",                "dlg.shortcuts.grid.select_all" },
            { "⌘K",                "dlg.shortcuts.grid.culling_mode" }
        }, "dlg.shortcuts.grid.stack_note"),
        new Section("dlg.shortcuts.culling", new String[][] {
            { "Caps Lock",         "dlg.shortcuts.culling.autoadvance" },
            { "⇧ + mark",          "dlg.shortcuts.culling.stack" },
            { "← → / Space",       "dlg.shortcuts.culling.nav" },
            { "+ / \u2212",        "dlg.shortcuts.culling.zoom" },
            { "Esc",               "dlg.shortcuts.culling.exit" }
        }, "dlg.shortcuts.culling.marks_note"),
        new Section("dlg.shortcuts.mouse", new String[][] {
            { "Single-click",      "dlg.shortcuts.mouse.single" },
            { "Double-click",      "dlg.shortcuts.mouse.double" },
            { "Shift / ⌘-click",   "dlg.shortcuts.mouse.select_folder" },
            { "F2",                "dlg.shortcuts.mouse.rename" },
            { "Right-click",       "dlg.shortcuts.mouse.context" }
        }, null),
        new Section("dlg.shortcuts.dnd", new String[][] {
            { "Drag",              "dlg.shortcuts.dnd.copy" },
            { "⌘ + Drag",          "dlg.shortcuts.dnd.move" },
            { "Shift + Drag",      "dlg.shortcuts.dnd.move_alt" }
        }, null),
        new Section("dlg.shortcuts.preview", new String[][] {
            { "⌘ ←",               "dlg.shortcuts.preview.rotate_left" },
            { "⌘ →",               "dlg.shortcuts.preview.rotate_right" },
            { "⌘S",                "dlg.shortcuts.preview.commit_iptc" }
        }, null),
        new Section("dlg.shortcuts.video", new String[][] {
            { "Space",             "dlg.shortcuts.video.play_pause" },
            { "← / →",             "dlg.shortcuts.video.seek" },
            { "Esc",               "dlg.shortcuts.video.exit" }
        }, null),
        new Section("dlg.shortcuts.global", new String[][] {
            { "⌘Z",                "dlg.shortcuts.global.undo" },
            { "⌘⇧Z",               "dlg.shortcuts.global.redo" },
            { "F1",                "dlg.shortcuts.global.help" }
        }, null));

    /** Rewrite macOS-only glyphs (⌘ ⌃ ⌥ ⇧) to de-facto Windows
     *  equivalents. No-op when {@code mac}. */
    public static String keys(String raw, boolean mac) {
        // On macOS the glyphs are shown unchanged.
        if (mac) return raw;
        String s = raw
            .replace("⌘", "Ctrl")
            .replace("⌃", "Ctrl")
            .replace("⌥", "Alt")
            .replace("⇧", "Shift");
        // Glue modifier to the next char with a "+" (Ctrl+A, not CtrlA).
        // We only fuse when the next char is a letter, so things like
        // "Ctrl ←" (modifier followed by a space + arrow) keep their separator.
        s = s.replaceAll("(Ctrl|Shift|Alt)(?=[A-Za-z])", "$1+");
        return s;
    }

    /** The list as plain text for this system, for copying and printing. */
    public static String plainText() {
        return body(SystemFiles.isMac());
    }

    /** The list as plain text with a title line naming the version. */
    public static String asText(boolean mac, String version) {
        return "Cullstack " + version + " \u2014 " + Messages.t("dlg.shortcuts.title") + "\n\n" + body(mac);
    }

    /** The list as a standalone HTML page; {@code lang} is the page's language code. */
    public static String asHtml(boolean mac, String version, String lang) {
        String title = html("Cullstack " + version + " \u2014 " + Messages.t("dlg.shortcuts.title"));
        StringBuilder sb = new StringBuilder()
            .append("<!DOCTYPE html>\n<html lang=\"").append(html(lang)).append("\">\n<head>\n")
            .append("<meta charset=\"utf-8\">\n<title>").append(title).append("</title>\n")
            .append("<style>body{font-family:sans-serif;margin:2em;}td{padding:2px 16px 2px 0;}")
            .append("kbd{font-family:monospace;white-space:nowrap;}.note{color:#666;}</style>\n")
            .append("</head>\n<body>\n<h1>").append(title).append("</h1>\n");
        for (Section s : SECTIONS) {
            sb.append("<h2>").append(html(Messages.t(s.titleKey()))).append("</h2>\n<table>\n");
            for (String[] row : s.rows()) {
                sb.append("<tr><td><kbd>").append(html(keys(row[0], mac))).append("</kbd></td><td>")
                  .append(html(Messages.t(row[1]))).append("</td></tr>\n");
            }
            sb.append("</table>\n");
            if (s.noteKey() != null) {
                sb.append("<p class=\"note\">").append(html(Messages.t(s.noteKey()))).append("</p>\n");
            }
        }
        return sb.append("</body>\n</html>\n").toString();
    }

    /** Sections as text: the title, one row a line (keys in a column), then the note. */
    private static String body(boolean mac) {
        StringBuilder sb = new StringBuilder();
        for (Section s : SECTIONS) {
            sb.append(Messages.t(s.titleKey())).append('\n');
            for (String[] row : s.rows()) {
                sb.append(String.format("  %-20s %s\n", keys(row[0], mac), Messages.t(row[1])));
            }
            if (s.noteKey() != null) sb.append("  ").append(Messages.t(s.noteKey())).append('\n');
            sb.append('\n');
        }
        return sb.toString();
    }

    private static String html(String s) {
        if (s == null) return "";
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
