package com.lorsara.customui;

/**
 * Label/value row for a key; a value longer than one line gets a taller row (list_item2_1_key).
 */
public class EntryItem2_1_key implements Item {

    public final String field;
    public final String value;

    public EntryItem2_1_key(String field, String value) {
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
     * Must stay equal to the literal EntryAdapter matches on.
     */
    public String getType() {
        return "EntryItem2_1_key";
    }

}
