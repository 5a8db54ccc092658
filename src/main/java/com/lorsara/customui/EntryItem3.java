/*
 * Row for one network client: name, IP, MAC and a button type, where "block" makes the adapter
 * show it connected with a Block button and any other value shows it blocked.
 */
package com.lorsara.customui;

public class EntryItem3 implements Item{

    public final String field;
    public final String ip;
    public final String mac;
    public final String type;

    public EntryItem3(String field, String ip, String mac, String type) {
        this.field = field;
        this.ip = ip;
        this.mac = mac;
        this.type = type;
    }
    public String getField() {
        return field;
    }
    public String getIP() {
        return ip;
    }
    public String getMac() {
        return mac;
    }
    public String getBtnType() {
        return type;
    }
    public String getType() {
        return "EntryItem3";
    }

}
