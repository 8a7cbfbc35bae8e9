package com.sytera.cullstack.controller;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;

/** Guard for {@code resetFilters()}.
 *
 *  <p>The test is <em>structural</em> rather than naming a field list: it fills
 *  every filter-shaped field with a non-default value, calls {@code resetFilters()},
 *  and demands each of those fields equal the one of a fresh pane. A future filter
 *  field that nobody adds to {@code resetFilters()} fails here. */
class PaneResetFiltersTest {

    /** Everything {@code resetFilters()} must clear. Deliberately EXCLUDES
     *  {@code filteredList}, which merely ends in "filter" too. */
    private static boolean isFilterField(Field f) {
        String n = f.getName();
        // Fields not ending in "filter" must be listed by name; any name ending in "filter", in
        // any case, is picked up automatically.
        return n.equals("minRating") || n.equals("recursive") || n.equals("searchMode")
            || n.equals("dateFrom") || n.equals("dateTo") || n.equals("tagFilterId")
            || n.equals("scanKinds") || n.equals("scanHide")
            || (n.toLowerCase().endsWith("filter") && !n.equals("filteredList"));
    }

    @Test
    void resetClearsEveryFilterField() throws Exception {
        PaneState dirty = new PaneState(1, PaneViewMode.GRID);
        PaneState fresh = new PaneState(2, PaneViewMode.GRID);

        List<String> touched = new ArrayList<>();
        for (Field f : PaneState.class.getDeclaredFields()) {
            if (!isFilterField(f)) continue;
            f.setAccessible(true);
            Class<?> t = f.getType();
            if (t == int.class) {
                f.setInt(dirty, 3);
            } else if (t == long.class) {
                f.setLong(dirty, 1234L);
            } else if (t == boolean.class) {
                f.setBoolean(dirty, true);
            } else if (t == String.class) {
                f.set(dirty, "something");
            } else if (t.isEnum()) {
                Object[] consts = t.getEnumConstants();
                f.set(dirty, consts[consts.length - 1]);   // the last constant
            } else if (Set.class.isAssignableFrom(t)) {
                @SuppressWarnings("unchecked")
                Set<Object> s = (Set<Object>) f.get(dirty);
                s.add("blurry");   // raw element type: dirty ≠ fresh, whatever it is
            } else {
                continue;   // type not handled — skip
            }
            touched.add(f.getName());
        }
        // The current fields give exactly 14: the eight named above plus flagFilter, colorFilter,
        // textFilter, dateFilter, stackFilter and aiFilter. Fields of unhandled types are skipped
        // and not counted, so a type change also trips this.
        Assertions.assertTrue(touched.size() >= 14,
            "expected to find the filter fields, found " + touched);

        dirty.resetFilters();

        for (String name : touched) {
            Field f = PaneState.class.getDeclaredField(name);
            f.setAccessible(true);
            // Compared against a fresh pane rather than literal defaults, so resetFilters must
            // restore each field's own initialiser.
            Assertions.assertEquals(f.get(fresh), f.get(dirty),
                name + " survived resetFilters() — add it there");
        }
    }
}
