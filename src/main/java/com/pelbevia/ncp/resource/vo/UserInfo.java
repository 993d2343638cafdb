/*
 * A user record from the resource service, carrying only a password.
 */
package com.pelbevia.ncp.resource.vo;

public class UserInfo {
    private String password;

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
