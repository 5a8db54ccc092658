/*
 * Holds one immutable label and value pair, with the same fields and getters as EntryItem2_1 but
 * its own type tag.
 */
package com.lorsara.customui;

/**
 * Label/value row on the dimmed layout (list_item2_1_alpha).
 */
public class EntryItem2_1_alpha implements Item {

    public final String field;
    public final String value;

    public EntryItem2_1_alpha(String field, String value) {
        this.field = field;
        this.value = value;
    }
    public String getField() {
        return field;
    }
    public String getValue() {
        return value;
    }
    /**
     * Returns the class's own simple name as a fixed tag.
     */
    public String getType() {
        return "EntryItem2_1_alpha";
    }

}
