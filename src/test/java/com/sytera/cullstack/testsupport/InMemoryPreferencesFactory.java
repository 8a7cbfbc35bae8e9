package com.sytera.cullstack.testsupport;

import java.util.HashMap;
import java.util.Map;
import java.util.prefs.AbstractPreferences;
import java.util.prefs.Preferences;
import java.util.prefs.PreferencesFactory;

/**
 * A preference store that lives in memory for the test JVM, so tests never read or write the
 * user's real settings. Installed with
 * {@code -Djava.util.prefs.PreferencesFactory=com.sytera.cullstack.testsupport.InMemoryPreferencesFactory}.
 */
public final class InMemoryPreferencesFactory implements PreferencesFactory {

    private static final Node USER = new Node(null, "");
    private static final Node SYSTEM = new Node(null, "");

    @Override public Preferences userRoot()   { return USER; }
    @Override public Preferences systemRoot() { return SYSTEM; }

    /**
     * One node. AbstractPreferences keeps the child nodes it has handed out, so a node only holds
     * its own values; flush and sync have nothing to do.
     */
    public static final class Node extends AbstractPreferences {
        private final Map<String, String> values = new HashMap<>();

        Node(Node parent, String name) {
            super(parent, name);
        }

        @Override protected void putSpi(String key, String value) { values.put(key, value); }
        @Override protected String getSpi(String key)              { return values.get(key); }
        @Override protected void removeSpi(String key)             { values.remove(key); }
        @Override protected void removeNodeSpi()                   { values.clear(); }
        @Override protected String[] keysSpi()                     { return values.keySet().toArray(new String[0]); }
        // Every child made so far is in AbstractPreferences' own cache, which childrenNames() adds.
        @Override protected String[] childrenNamesSpi()            { return new String[0]; }
        @Override protected AbstractPreferences childSpi(String name) { return new Node(this, name); }
        @Override protected void syncSpi()                         {}
        @Override protected void flushSpi()                        {}
    }
}
