/*
 * A device's full connection description: its identity plus a list of routes, each a ConnInfoPojo.
 * DevHandler picks the route in use by the session's current index into connInfoPojoList.
 */
package com.pelbevia.ncp.resource.dao;

import com.pelbevia.ncp.resource.pojo.ConnInfoPojo;

import java.util.List;

public class DevScript {
    private DevInfo devInfo;
    private List<ConnInfoPojo> connInfoPojoList;

    public DevInfo getDevInfo() {
        return devInfo;
    }

    public void setDevInfo(DevInfo devInfo) {
        this.devInfo = devInfo;
    }

    public List<ConnInfoPojo> getConnInfoPojoList() {
        return connInfoPojoList;
    }

    public void setConnInfoPojoList(List<ConnInfoPojo> connInfoPojoList) {
        this.connInfoPojoList = connInfoPojoList;
    }
}
