package com.pelbevia.ncp.core.resource;

/**
 * Lifecycle of a device connection, ending in logout, timeout or exception.
 */
public enum DevStatus {

    CONNECTING, // 连接中
    LOGINING, //登录中
    LOGIN_SUCCEED, //登录成功
    LOGOUTING, //登出中
    LOGOUT_SUCCEED, //登出成功
    TIMEOUT, //超时
    EXCEPTION, //异常

}
