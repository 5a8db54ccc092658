/*
 * Holds one immutable label and value pair, readable through the final public fields or through
 * the getters.
 */
package com.lorsara.customui;

/**
 * Label/value row (list_item2_1).
 */
public class EntryItem2_1 implements Item {

    public final String field;
    public final String value;

    public EntryItem2_1(String field, String value) {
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
     * Always returns the class's own simple name as a fixed tag.
     */
    public String getType() {
        return "EntryItem2_1";
    }

}
