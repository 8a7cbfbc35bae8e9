package com.sytera.cullstack.util;

/**
 * Debug switches, read from system properties. {@code -Dcullstack.debug=true} turns on every
 * flag and debug-level logging; {@code -Dcullstack.debug.<flag>=true} turns on one flag, e.g.
 * {@code -Dcullstack.debug.treedebug=true}. {@link LogBootstrap} sets {@code cullstack.debug}
 * from the in-app diagnostic log setting before this class is first used.
 *
 * <p>Holds no logger: {@link #applyLogLevel()} runs before the log destination is set.
 */
public final class Debug {

    private Debug() {}

    /** Everything on ({@code -Dcullstack.debug=true}). */
    public static final boolean ALL = Boolean.getBoolean("cullstack.debug");

    /** True when {@code flag} is on, alone or through {@link #ALL}. */
    public static boolean on(String flag) {
        return ALL || Boolean.getBoolean("cullstack.debug." + flag);
    }

    /**
     * With {@link #ALL}, sets slf4j-simple's default level to debug. A level given on the command
     * line is kept. Only sets properties; creates no logger.
     */
    public static void applyLogLevel() {
        if (ALL && System.getProperty("org.slf4j.simpleLogger.defaultLogLevel") == null) {
            System.setProperty("org.slf4j.simpleLogger.defaultLogLevel", "debug");
        }
    }
}
