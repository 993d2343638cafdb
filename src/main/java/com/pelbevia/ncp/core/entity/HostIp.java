/*
 * Wraps a single host string, given at construction and replaceable through setHost.
 */
package com.pelbevia.ncp.core.entity;

//添加连接连接主机时的host
public class HostIp {

    String Host;

    public HostIp(String host) {
        Host = host;
    }

    public String getHost() {
        return Host;
    }

    public void setHost(String host) {
        Host = host;
    }
}
