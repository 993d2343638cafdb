/*
 * Reply to a session request: the session id, whether the device is connected, a text explaining
 * the outcome, the commands, and their results. The tests read infomation for refusals such as an
 * authentication failure, and take sessionId from a connected reply to follow later messages.
 */
package com.pelbevia.ncp.service.entity.ncpapi.base;

import java.util.List;

public class ConnRspBody {
    private String sessionId;
    private boolean connect;
    private String infomation;
    private List<CmdPojo> cmdPojos;
    private List<ResPojo> resPojos;

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public boolean isConnect() {
        return connect;
    }

    public void setConnect(boolean connect) {
        this.connect = connect;
    }

    public String getInfomation() {
        return infomation;
    }

    public void setInfomation(String infomation) {
        this.infomation = infomation;
    }

    public List<CmdPojo> getCmdPojos() {
        return cmdPojos;
    }

    public void setCmdPojos(List<CmdPojo> cmdPojos) {
        this.cmdPojos = cmdPojos;
    }

    public List<ResPojo> getResPojos() {
        return resPojos;
    }

    public void setResPojos(List<ResPojo> resPojos) {
        this.resPojos = resPojos;
    }
}
