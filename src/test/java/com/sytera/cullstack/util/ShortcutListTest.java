package com.sytera.cullstack.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class ShortcutListTest {

    @Test
    void macGlyphsBecomeWindowsKeyNames() {
        assertEquals("Ctrl+Shift+Z", ShortcutList.keys("⌘⇧Z", false));
        assertEquals("Alt 6 / 7 / 8", ShortcutList.keys("⌥ 6 / 7 / 8", false));
        assertEquals("⌘⇧Z", ShortcutList.keys("⌘⇧Z", true));
    }
}
