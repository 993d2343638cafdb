/*
 * Settings of one route: its name, a routing rule string, three timeouts and a text encoding.
 */
package com.pelbevia.ncp.resource.pojo;

public class RoutingPojo {
    private String routingName;
    private String devRoutingRules;
    /**
     * The timeouts are Integers, so each is null when the JSON leaves it out.
     */
    private Integer loginTimeout;
    /**
     * After login, DevHandler unboxes connTimeout as the seconds for an IdleStateHandler, so a
     * null value throws NullPointerException there; a value of 60 means one idle minute.
     */
    private Integer connTimeout;
    private Integer logoutTimeout;
    private String encode;

    public String getRoutingName() {
        return routingName;
    }

    public void setRoutingName(String routingName) {
        this.routingName = routingName;
    }

    public String getDevRoutingRules() {
        return devRoutingRules;
    }

    public void setDevRoutingRules(String devRoutingRules) {
        this.devRoutingRules = devRoutingRules;
    }

    public Integer getLoginTimeout() {
        return loginTimeout;
    }

    public void setLoginTimeout(Integer loginTimeout) {
        this.loginTimeout = loginTimeout;
    }

    public Integer getConnTimeout() {
        return connTimeout;
    }

    public void setConnTimeout(Integer connTimeout) {
        this.connTimeout = connTimeout;
    }

    public Integer getLogoutTimeout() {
        return logoutTimeout;
    }

    public void setLogoutTimeout(Integer logoutTimeout) {
        this.logoutTimeout = logoutTimeout;
    }

    public String getEncode() {
        return encode;
    }

    public void setEncode(String encode) {
        this.encode = encode;
    }
}
