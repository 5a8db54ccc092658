/*
 * Immutable holder for a field, value, title and enable flag, identified by the type string
 * "EntryItem_wifionly"; title and enable are private and reachable only through their getters,
 * unlike the public field and value.
 */
package com.lorsara.customui;

public class EntryItem_wifionly implements Item{

    public final String field;
    public final String value;
    private final String title;
    private final boolean enable;

    public EntryItem_wifionly(String field,String value,String title,boolean enable) {
        this.field = field;
        this.value = value;
        this.title = title;
        this.enable = enable;
    }

    public String getField() {
        return field;
    }
    public String getValue() {
        return value;
    }
    public String getTitle() {
        return title;
    }
    public boolean getEnable() {
        return enable;
    }

    public String getType() {
        return "EntryItem_wifionly";
    }

}
