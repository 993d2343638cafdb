/*
 * Shared constants: login and command status labels, the telnet and ssh protocol names, and marker
 * values such as the session-info operation names and the partition value that NcpController
 * passes when no Kafka partition applies.
 */
package com.pelbevia.ncp.core.common;

/**
 * 常量类
 */
public class Constant {
    public static final String DROPLOG = "droplog";

    public static final String LOGIN_STATUS1 = "开始登录";
    public static final String LOGIN_STATUS2 = "登录成功";
    public static final String LOGIN_STATUS3 = "登录失败";

    public static final String CMD_STATUS1 = "指令执行成功";
    public static final String CMD_STATUS2 = "指令执行失败";

    public static final String PROTOCOL1 = "telnet";
    public static final String PROTOCOL2 = "ssh";

    public static final String SENDLOGSTASH = "true";

    /**
     * Kafka partitions are numbered from 0, so -1 cannot be mistaken for a real partition.
     */
    public static final int NOKAFKAPARTITION = -1;

    public static final String ADDSESSIONINFO = "addsessioninfo";
    public static final String UPDATESESSIONINFO = "updatesessioninfo";
}
