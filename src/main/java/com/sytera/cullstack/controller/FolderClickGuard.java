package com.sytera.cullstack.controller;

/**
 * Guard against clicks that follow a folder opening: once armed, clicks with
 * a click count of 2 or more are swallowed; the next single click disarms the
 * guard and passes.
 */
final class FolderClickGuard {

    private FolderClickGuard() { }

    /**
     * One shared flag for the whole application, not one per pane.
     */
    private static boolean armed = false;

    static void folderOpened() { armed = true; }

    /**
     * Decides whether a click is swallowed: a single click disarms the guard
     * and passes, a multi-click is swallowed while the guard is armed.
     *
     * @return true if the click must not be handled (swallowed)
     */
    static boolean swallows(int clickCount) {
        if (clickCount <= 1) {
            armed = false;
            return false;
        }
        // For example, after folderOpened, counts 2 and 3 are swallowed until a count-1 click
        // disarms the guard.
        return armed;
    }
}
