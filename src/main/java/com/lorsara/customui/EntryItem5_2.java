/*
 * Spinner row data: a label, the choices shown in array order, and a stored selection index,
 * matched by the adapter through the "EntryItem5_2" type string.
 */
package com.lorsara.customui;

public class EntryItem5_2 implements Item {

    public final String field;
    public final String[] value;
    public final int selection;

    public EntryItem5_2(String field, String[] value, int selection) {
        this.field = field;
        this.value = value;
        this.selection = selection;
    }
    public String getField() {
        return field;
    }
    public String[] getValue() {
        return value;
    }
    public int getSelection() {
        return selection;
    }
    public String getType() {
        return "EntryItem5_2";
    }

}
