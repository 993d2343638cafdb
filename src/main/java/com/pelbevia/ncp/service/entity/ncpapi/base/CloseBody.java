/*
 * Request to close a session, naming only its session id.
 */
package com.pelbevia.ncp.service.entity.ncpapi.base;

public class CloseBody {
    private String sessionId;

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }
}
