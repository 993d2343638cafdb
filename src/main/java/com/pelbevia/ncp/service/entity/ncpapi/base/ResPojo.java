/*
 * Result of one command: the command text and the output gathered for it until its end marker
 * matched or it timed out.
 */
package com.pelbevia.ncp.service.entity.ncpapi.base;

public class ResPojo {
    private String cmd;
    private String res;

    public String getCmd() {
        return cmd;
    }

    public void setCmd(String cmd) {
        this.cmd = cmd;
    }

    public String getRes() {
        return res;
    }

    public void setRes(String res) {
        this.res = res;
    }
}
