/*
 * Request to run a list of commands on an open session named by sessionId; each command carries
 * its own timeout and end pattern.
 */
package com.pelbevia.ncp.service.entity.ncpapi.base;

import java.util.List;

public class CmdBody {
    private String sessionId;
    private List<CmdPojo> cmdPojos;

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public List<CmdPojo> getCmdPojos() {
        return cmdPojos;
    }

    public void setCmdPojos(List<CmdPojo> cmdPojos) {
        this.cmdPojos = cmdPojos;
    }
}
