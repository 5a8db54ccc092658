/*
 * Label-only row; the adapter opens the QR code screen when it is clicked.
 */
package com.lorsara.customui;

public class EntryItem4_qrcode implements Item{

    public final String field;

    public EntryItem4_qrcode(String field) {
        this.field = field;
    }
    public String getField() {
        return field;
    }
    public String getType() {
        return "EntryItem4_qrcode";
    }

}
