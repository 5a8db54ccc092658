package com.lorsara.customui;

/**
 * Label with an editable value (list_item5_1); editing it counts as a change.
 */
public class EntryItem5_1 implements Item {

    public final String field;
    public final String value;

    public EntryItem5_1(String field, String value) {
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
        return "EntryItem5_1";
    }

}
