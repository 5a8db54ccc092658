/*
 * Action row label with an enable flag that stays true unless the two-argument constructor sets
 * it; the adapter dims and disables rows built with false.
 */
package com.lorsara.customui;

public class EntryItem4 implements Item{

    public final String field;
    public boolean enable = true;

    public EntryItem4(String field) {
        this.field = field;
    }

    public EntryItem4(String field, boolean enable) {
        this.field = field;
        this.enable = enable;
    }
    public boolean isEnable() {
        return enable;
    }
    public String getField() {
        return field;
    }
    public String getType() {
        return "EntryItem4";
    }

}
