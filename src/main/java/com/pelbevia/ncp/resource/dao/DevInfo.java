/*
 * Identity part of a device script; it holds only the device name.
 */
package com.pelbevia.ncp.resource.dao;

public class DevInfo {
    private String devName;

    public String getDevName() {
        return devName;
    }

    public void setDevName(String devName) {
        this.devName = devName;
    }
}
