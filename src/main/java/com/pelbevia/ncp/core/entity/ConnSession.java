/*
 * Plain mutable holder for one connection's id, user, device, connected flag and start time, with
 * no logic beyond getters and setters.
 */
package com.pelbevia.ncp.core.entity;

public class ConnSession {
  private  String uuid;
    private  String userName;
    private  String dev;
    /**
     * Package-private and false until setConnected is called.
     */
    boolean  isConnected;
    private  String startConnTime;  //添加连接时间
    /**
     * Boxed, so it stays null until set, and unboxing it before then throws.
     */
    private Long connTime;

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getDev() {
        return dev;
    }

    public void setDev(String dev) {
        this.dev = dev;
    }

    public boolean isConnected() {
        return isConnected;
    }

    public void setConnected(boolean connected) {
        isConnected = connected;
    }

    public String getStartConnTime() {
        return startConnTime;
    }

    public void setStartConnTime(String startConnTime) {
        this.startConnTime = startConnTime;
    }

    public Long getConnTime() {
        return connTime;
    }

    public void setConnTime(Long connTime) {
        this.connTime = connTime;
    }
}
