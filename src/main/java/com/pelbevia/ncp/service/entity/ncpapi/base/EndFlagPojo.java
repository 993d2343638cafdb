/*
 * Wraps a command's end marker, a regular expression searched in multiline mode.
 */
package com.pelbevia.ncp.service.entity.ncpapi.base;

public class EndFlagPojo {
    private String end;

    public String getEnd() {
        return end;
    }

    public void setEnd(String end) {
        this.end = end;
    }
}
