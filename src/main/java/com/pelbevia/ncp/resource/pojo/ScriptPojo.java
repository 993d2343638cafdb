/*
 * One step of a login or logout script: the text to send and the expected and unexpected replies.
 * For the first logout step, DevHandler writes the send text followed by CRLF.
 */
package com.pelbevia.ncp.resource.pojo;

public class ScriptPojo {
    private String send;
    private String expect;
    private String unexpect;

    public String getSend() {
        return send;
    }

    public void setSend(String send) {
        this.send = send;
    }

    public String getExpect() {
        return expect;
    }

    public void setExpect(String expect) {
        this.expect = expect;
    }

    public String getUnexpect() {
        return unexpect;
    }

    public void setUnexpect(String unexpect) {
        this.unexpect = unexpect;
    }
}
