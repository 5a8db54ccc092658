/*
 * Mutable bean describing one mesh network device. It holds text fields for role, LAN address,
 * MAC, UID, firmware and location, and integer type, signal, Wi-Fi, LED and connected-device
 * values. The values are read and written through getter and setter pairs, and none of the setters
 * check what they are given.
 */
package com.lorsara.cloud.model;

public class MeshNode {


    private String DeviceName;
    private String MeshRole;
    private String LANIPAddress;
    private String MacAddress;
    private String UID;
    private int DeviceType;
    private int MaxRSSI;
    private int WiFiStatus;
    private int DevicesConnectedNumber;
    private int LedStatus;
    private String FullFwVersion;
    private String LocationName;


    /**
     * The integer values are stored exactly as set, with no range checks, so any meaning they
     * carry depends on whoever fills them in.
     */
    public int getDeviceType(){
        return  DeviceType;
    }

    public void setDeviceType(int deviceType){
        DeviceType=deviceType;
    }
    /**
     * The device name accessors read and write the LocationName field, so a value passed to
     * setDeviceName comes back from getDeviceName through that field.
     */
    public String getDeviceName() {
        return LocationName;
    }

    public void setDeviceName(String DeviceName) {
        this.LocationName = DeviceName;
    }


    public String getMeshRole() {
        return MeshRole;
    }

    public void setMeshRole(String MeshRole) {
        this.MeshRole= MeshRole;
    }

    public String getLANIPAddress() {
        return LANIPAddress;
    }

    public void setLANIPAddress(String LANIPAddress) {
        this.LANIPAddress = LANIPAddress;
    }

    public String getMacAddress() {
        return MacAddress;
    }

    public void setMacAddress(String MacAddress) {
        this.MacAddress = MacAddress;
    }

    public String getUID() {
        return UID;
    }
    public void setUID(String UID) {
        this.UID = UID;
    }

    public int getMaxRSSI() {
        return MaxRSSI;
    }
    public void setMaxRSSI(int MaxRSSI) { this.MaxRSSI = MaxRSSI; }


    public int getWiFiStatus() {
        return WiFiStatus;
    }

    public void setWiFiStatus(int WiFiStatus) { this.WiFiStatus = WiFiStatus; }

    public int getDevicesConnectedNumber() {
        return DevicesConnectedNumber;
    }
    public void setDevicesConnectedNumber(int DevicesConnectedNumber) { this.DevicesConnectedNumber = DevicesConnectedNumber; }

    public int getLedStatus() {
        return LedStatus;
    }
    public void setLedStatus(int LedStatus) { this.LedStatus = LedStatus; }

    public String getFullFwVersion() { return FullFwVersion; }
    public void setFullFwVersion(String FullFwVersion) {
        this.FullFwVersion = FullFwVersion;
    }
}
