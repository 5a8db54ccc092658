package com.lorsara.customui;

/**
 * Label with an empty edit field (list_item5_1_2); EntryAdapter hides the rows at positions 3
 * and 7 until the spinner above them asks for them.
 */
public class EntryItem5_1_2 implements Item {

    public final String field;

    public EntryItem5_1_2(String field) {
        this.field = field;
    }
    public String getField() {
        return field;
    }
    /**
     * Must stay equal to the literal EntryAdapter matches on.
     */
    public String getType() {
        return "EntryItem5_1_2";
    }

}
