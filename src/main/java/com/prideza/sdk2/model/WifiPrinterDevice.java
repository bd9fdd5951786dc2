/*
 * Holds the address of one network printer and the details a search reply reports about it. Apart
 * from the display name, each member is a plain getter or setter over its own field.
 */
package com.prideza.sdk2.model;

/**
 * A network printer reached over TCP, as a search reply or the caller describes it.
 */
public class WifiPrinterDevice extends PrinterDevice {
    private String id;
    private String ip;
    /**
     * Holds 9100 unless setPort overwrites it, so a device built from just an IP still has a TCP
     * port to connect to.
     */
    private int port = 9100;
    private String name;
    private String mac;
    private String netmask;
    private boolean dhcp;
    private String version;
    private String sn;
    private String mfc;
    private int dhcpTimeout;

    @Override
    public String getPrinterName() {
        return name != null ? name : ip;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public String getNetmask() {
        return netmask;
    }

    public void setNetmask(String netmask) {
        this.netmask = netmask;
    }

    public boolean isDhcp() {
        return dhcp;
    }

    public void setDhcp(boolean dhcp) {
        this.dhcp = dhcp;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getSn() {
        return sn;
    }

    public void setSn(String sn) {
        this.sn = sn;
    }

    public String getMfc() {
        return mfc;
    }

    public void setMfc(String mfc) {
        this.mfc = mfc;
    }

    public int getDhcpTimeout() {
        return dhcpTimeout;
    }

    public void setDhcpTimeout(int dhcpTimeout) {
        this.dhcpTimeout = dhcpTimeout;
    }
}
