/*
 * Request to open a session: the target device, the caller's user name and password, a timeout,
 * and a list of commands.
 */
package com.pelbevia.ncp.service.entity.ncpapi.base;

import java.util.List;

public class ConnBody {
    private String dev;
    private String username;
    private String password;
    /**
     * An int, so it is 0 when the JSON leaves it out; the tests send 20.
     */
    private int timeout;
    private List<CmdPojo> cmdPojos;

    public String getDev() {
        return dev;
    }

    public void setDev(String dev) {
        this.dev = dev;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public List<CmdPojo> getCmdPojos() {
        return cmdPojos;
    }

    public void setCmdPojos(List<CmdPojo> cmdPojos) {
        this.cmdPojos = cmdPojos;
    }
}
