/*
 * One route to a device: the number of connections it allows, its routing settings, the address
 * and account to connect with, and the scripts run to log in and log out.
 */
package com.pelbevia.ncp.resource.pojo;

import java.util.List;

public class ConnInfoPojo {
    /**
     * An Integer rather than an int, so it is null when the source JSON leaves it out.
     */
    private Integer maxConnectNum;
    private RoutingPojo routingPojo;
    private ConnPojo connPojo;
    private List<ScriptPojo> loginScripts;
    /**
     * DevHandler sends the first step's send text when a logged-in connection goes idle, so this
     * list needs at least one entry for any session that reaches that point.
     */
    private List<ScriptPojo> logoutScripts;

    public Integer getMaxConnectNum() {
        return maxConnectNum;
    }

    public void setMaxConnectNum(Integer maxConnectNum) {
        this.maxConnectNum = maxConnectNum;
    }

    public RoutingPojo getRoutingPojo() {
        return routingPojo;
    }

    public void setRoutingPojo(RoutingPojo routingPojo) {
        this.routingPojo = routingPojo;
    }

    public ConnPojo getConnPojo() {
        return connPojo;
    }

    public void setConnPojo(ConnPojo connPojo) {
        this.connPojo = connPojo;
    }

    public List<ScriptPojo> getLoginScripts() {
        return loginScripts;
    }

    public void setLoginScripts(List<ScriptPojo> loginScripts) {
        this.loginScripts = loginScripts;
    }

    public List<ScriptPojo> getLogoutScripts() {
        return logoutScripts;
    }

    public void setLogoutScripts(List<ScriptPojo> logoutScripts) {
        this.logoutScripts = logoutScripts;
    }
}
