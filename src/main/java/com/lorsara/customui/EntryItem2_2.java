/*
 * Immutable row data for a field, a value and two size strings, which the adapter binds to the
 * four labels of list_item2_2 when getType() returns "EntryItem2_2".
 */
package com.lorsara.customui;

public class EntryItem2_2 implements Item {

    public final String field;
    public final String value;
    public final String size_1;
    public final String size_2;

    public EntryItem2_2(String field, String value, String size_1, String size_2) {
        this.field = field;
        this.value = value;
        this.size_1 = size_1;
        this.size_2 = size_2;

    }
    public String getField() {
        return field;
    }
    public String getValue() {
        return value;
    }
    public String getsize_1() {
        return size_1;
    }
    public String getsize_2() {
        return size_2;
    }
    public String getType() {
        return "EntryItem2_2";
    }

}
