package com.lorsara.customui;

/**
 * Action row with a value shown beside it, e.g. the cache size (list_item4_1).
 */
public class EntryItem4_1 implements Item {

    public final String field;
    public final String value;

    public EntryItem4_1(String field, String value) {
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
        return "EntryItem4_1";
    }

}
