/*
 * One command to send, with a timeout and an optional end pattern.
 */
package com.pelbevia.ncp.service.entity.ncpapi.base;

public class CmdPojo {
    private String cmd;
    private int timeout;
    /**
     * DataProcessing treats a null flag, or a null or empty end, as no pattern, so only a timeout
     * can close this command's output.
     */
    private EndFlagPojo endFlagPojo;

    public String getCmd() {
        return cmd;
    }

    public void setCmd(String cmd) {
        this.cmd = cmd;
    }

    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public EndFlagPojo getEndFlagPojo() {
        return endFlagPojo;
    }

    public void setEndFlagPojo(EndFlagPojo endFlagPojo) {
        this.endFlagPojo = endFlagPojo;
    }
}
