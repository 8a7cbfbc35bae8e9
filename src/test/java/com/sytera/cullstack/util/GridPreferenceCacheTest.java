package com.sytera.cullstack.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.prefs.Preferences;

import org.junit.jupiter.api.Test;

/**
 * Checks that the in-memory copies {@link AppPreferences} keeps of its
 * settings cannot go stale: a setter is seen by its getter at once, and a
 * value written straight into the {@link Preferences} node, past the setters,
 * still reaches the getters.
 */
class GridPreferenceCacheTest {

    /**
     * Writes {@code ui.showDimensions} and {@code ui.themeStyle} through the
     * raw preference node, with no {@link AppPreferences} setter in the way,
     * and waits up to ten seconds for the getters to report the new values.
     */
    @Test
    void aWriteByAnotherRouteDropsTheCopy() throws Exception {
        // The test relies on this being the node the getters read, so writing here skips the
        // setters but not the stored values.
        Preferences node = Preferences.userNodeForPackage(AppPreferences.class);

        // The user node persists between runs, so the real values are saved here and put back in
        // the finally block.
        boolean savedDimensions = AppPreferences.isShowDimensions();
        String savedTheStyle = AppPreferences.getThemeStyle();
        try {
            // Start from false so the getter holds a cached false; the raw write of true below
            // must then replace it, or the test could pass without any change.
            AppPreferences.setShowDimensions(false);
            assertFalse(AppPreferences.isShowDimensions());

            node.putBoolean("ui.showDimensions", true);
            node.put("ui.themeStyle", "dracula");
            // the copy is dropped asynchronously, so poll until both values show up or time runs out
            long deadline = System.currentTimeMillis() + 10000L;
            while (System.currentTimeMillis() < deadline
                    && (!AppPreferences.isShowDimensions() || !"dracula".equals(AppPreferences.getThemeStyle()))) {
                // At 20 ms a poll, the ten-second limit allows roughly 500 checks.
                Thread.sleep(20L);
            }
            // If the loop ran out of time, these fail with the stale values rather than hanging.
            assertTrue(AppPreferences.isShowDimensions());
            assertEquals("dracula", AppPreferences.getThemeStyle());
            // Any style other than "modern" must turn the modern look off, so this shows the
            // derived flag follows a raw write too.
            assertFalse(AppPreferences.isModernLook());
        } finally {
            // Restore through the setters so the stored values and the in-memory copies agree
            // again.
            AppPreferences.setShowDimensions(savedDimensions);
            AppPreferences.setThemeStyle(savedTheStyle);
        }
    }

    /**
     * Every setter must be visible to its getter right away, and the theme
     * style setter to {@link AppPreferences#isModernLook()} as well.
     */
    @Test
    void aSetterIsSeenAtOnce() {
        boolean savedDimensions = AppPreferences.isShowDimensions();
        boolean savedGridFilenames   = AppPreferences.isGridShowFilenames();
        boolean savedDarkMode        = AppPreferences.isDarkMode();
        boolean savedAiDetection   = AppPreferences.isAiDetectionEnabled();
        boolean savedGridBadges    = AppPreferences.isGridBadges();
        String  savedStyle         = AppPreferences.getThemeStyle();
        try {
            // every switch in both states, several times over: the point is
            // that no read can ever trail the write that made it.
            for (int i = 0; i < 4; i++) {
                // i = 0..3 gives true, false, true, false, so every write flips the previous
                // value.
                boolean on = (i % 2 == 0);
                AppPreferences.setShowDimensions(on);
                assertEquals(on, AppPreferences.isShowDimensions());
                AppPreferences.setGridShowFilenames(on);
                assertEquals(on, AppPreferences.isGridShowFilenames());
                AppPreferences.setDarkMode(on);
                assertEquals(on, AppPreferences.isDarkMode());
                AppPreferences.setAiDetectionEnabled(on);
                assertEquals(on, AppPreferences.isAiDetectionEnabled());
                AppPreferences.setGridBadges(on);
                assertEquals(on, AppPreferences.isGridBadges());
                AppPreferences.setThemeStyle(on ? "modern" : "nord");
                assertEquals(on ? "modern" : "nord", AppPreferences.getThemeStyle());
                assertEquals(on, AppPreferences.isModernLook());
            }
            // no style means the default, in memory too.
            AppPreferences.setThemeStyle(null);
            assertEquals("modern", AppPreferences.getThemeStyle(),
                    "no style means the default, in memory too");
        } finally {
            AppPreferences.setShowDimensions(savedDimensions);
            AppPreferences.setGridShowFilenames(savedGridFilenames);
            AppPreferences.setDarkMode(savedDarkMode);
            AppPreferences.setAiDetectionEnabled(savedAiDetection);
            AppPreferences.setGridBadges(savedGridBadges);
            AppPreferences.setThemeStyle(savedStyle);
        }
    }
}
