package com.sytera.cullstack.controller;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;

/**
 * Checks that {@link PaneState#resetFilters()} restores every filter field to
 * its default.
 *
 * <p>Reflection iterates every filter-shaped field, so the test cannot go stale
 * the way a hand-written list of Strings would. Add a field, forget
 * {@code resetFilters()}, and this fails.</p>
 */
class PaneResetFiltersTest {

	/** Reset-worthy = named like a filter. */
	private static boolean isFilterField(Field f) {
		String n = f.getName();
		// Fields not ending in "filter" are listed by name. filteredList ends in "filter" but
		// belongs to the item pipeline, so it is excluded.
		return n.equals("minRating")
				|| n.equals("recursive")
				|| n.equals("searchMode")
				|| n.equals("dateFrom")
				|| n.equals("dateTo")
				|| n.equals("tagFilterId")
				|| n.equals("scanKinds")
				|| n.equals("scanHide")
				|| (n.toLowerCase().endsWith("filter") && !n.equals("filteredList"));
	}

	@Test
	void resetClearsEveryFilterField() throws Exception {
		PaneState sut = new PaneState(1, PaneViewMode.GRID);
		// A second instance gives the default values. Only id differs between the two, and id is
		// not a filter field.
		PaneState pristine = new PaneState(2, PaneViewMode.GRID);

		List<String> filterFields = new ArrayList<>();
		for (Field f : PaneState.class.getDeclaredFields()) {
			if (!isFilterField(f)) continue;
			f.setAccessible(true);
			// Dirty the field, whatever its shape, so "back to default" is a real claim.
			Class<?> t = f.getType();
			// The dirty values differ from the defaults, for example minRating 0 to 3 and
			// tagFilterId -1 to 3.
			if (t == int.class) f.setInt(sut, 3);
			else if (t == long.class) f.setLong(sut, 1234L);
			else if (t == boolean.class) f.setBoolean(sut, true);
			else if (t == String.class) f.set(sut, "something");
			else if (t.isEnum()) f.set(sut, t.getEnumConstants()[t.getEnumConstants().length - 1]);
			else if (java.util.Set.class.isAssignableFrom(t)) ((java.util.Set<Object>) f.get(sut)).add("blurry");
			else continue; // not a shape we know how to dirty; skipped
			// Only fields that were dirtied are checked afterwards.
			filterFields.add(f.getName());
		}
		// Fourteen fields match today: the eight named ones plus flag, color, text, date, stack and
		// ai filters. Falling below 14 means the name predicate stopped matching.
		Assertions.assertTrue(filterFields.size() >= 14, "expected to find the filter fields, found " + filterFields);

		sut.resetFilters();

		for (String name : filterFields) {
			Field f = PaneState.class.getDeclaredField(name);
			f.setAccessible(true);
			Assertions.assertEquals(f.get(pristine), f.get(sut),
					name + " survived resetFilters() — add it there");
		}
	}
}
