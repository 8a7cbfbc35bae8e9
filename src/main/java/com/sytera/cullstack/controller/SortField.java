package com.sytera.cullstack.controller;

import com.sytera.cullstack.util.Messages;

/** What a pane's photos are sorted by. */
enum SortField {
    /**
     * Each constant carries a Messages key. Declaration order is the order values() returns.
     */
    NAME("sort.name"), DATE_TAKEN("sort.date_taken"), MODIFIED("sort.date_modified"),
    CREATED("sort.date_created"), SIZE("sort.size"), RATING("sort.rating"),
    FLAG("sort.flag"), MANUAL("sort.manual");

    final String labelKey;
    SortField(String labelKey) { this.labelKey = labelKey; }
    /** Localized label, looked up on each call. */
    String label() { return Messages.t(labelKey); }
}
