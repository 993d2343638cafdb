/*
 * Collects the fields of one connection or command event and writes them as a single space- and
 * dash-separated line through an NcpLog. Callers fill the fields by setter and then call
 * sendLogstshLog. That method fills gaps with a placeholder before formatting.
 */
package com.pelbevia.ncp.core.entity;

import com.pelbevia.ncp.core.utils.NcpLog;

import org.apache.commons.lang3.time.StopWatch;

public class LogstashModel {

    private String status;    //连接状态
    private String clientIp;   //客户端ip
    private String protocol;   //ncp端口号
    private String devName;    //连接的设备名称
    private String userName;   //登录到ncp服务的用户名
    /**
     * The only field not defaulted; the StopWatch's own toString text is written, or "null" when
     * unset.
     */
    private StopWatch wasteTime;   //耗时
    private String cmd;            //执行的命令
    private String log;            //执行的操作
    private String cmdStatus;                //命令执行状态
    private String errorMsg;               //异常信息


    /**
     * The first six values are joined by split and the rest by split2, which also ends the line.
     */
    private static final String split = " ";  //分隔用单空格
    private static final String split2 = " - ";

    /**
     * Acts on the model passed in, not on this, and changes it in place: any null text field is
     * set to "nodata" and stays so after the call.
     */
    public void sendLogstshLog(NcpLog logger,LogstashModel logstashModel){
        //消除该字段的值为null 的情况

        if (logstashModel.getStatus()==null) {
            logstashModel.setStatus("nodata");
        } if (logstashModel.getClientIp()==null) {
            logstashModel.setClientIp("nodata");
        }
        if (logstashModel.getProtocol()==null) {
            logstashModel.setProtocol("nodata");
        }
        if (logstashModel.getDevName()==null) {
            logstashModel.setDevName("nodata");
        }
        if (logstashModel.getUserName()==null) {
            logstashModel.setUserName("nodata");
        }
        if (logstashModel.getCmd()==null) {
            logstashModel.setCmd("nodata");
        }

        if (logstashModel.getCmdStatus()==null) {
            logstashModel.setCmdStatus("nodata");
        }
        if (logstashModel.getLog()==null) {
            logstashModel.setLog("nodata");
        }
        if (logstashModel.getErrorMsg()==null) {
            logstashModel.setErrorMsg("nodata");
        }

        // With only status set to "conn", this produces "conn nodata nodata nodata nodata null -
        // nodata - nodata - nodata - nodata - "; the second argument "true" goes to NcpLog.info
        // unchanged.
        logger.info(logstashModel.getStatus()+split+logstashModel.getClientIp()+split+logstashModel.getProtocol()+split
                +logstashModel.getDevName()+split+logstashModel.getUserName()+split+logstashModel.getWasteTime()+split2
                +logstashModel.getCmd()+split2+logstashModel.getCmdStatus()+split2
                +logstashModel.getLog()+split2+logstashModel.getErrorMsg()+split2,"true");
    }
    public String getClientIp() {
        return clientIp;
    }
    public void setClientIp(String clientIp) {
        this.clientIp = clientIp;
    }

    public String getStatus() {

        return status;
    }

    public void setStatus(String status) {

        this.status = status;
    }

    public String getProtocol() {
        return protocol;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    public String getDevName() {
        return devName;
    }

    public void setDevName(String devName) {
        this.devName = devName;
    }


    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {

        this.userName = userName;
    }

    public StopWatch getWasteTime() {
        return wasteTime;
    }

    public void setWasteTime(StopWatch wasteTime) {
        this.wasteTime = wasteTime;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }

    public String getCmd() {
        return cmd;
    }

    public void setCmd(String cmd) {
        this.cmd = cmd;
    }

    public String getLog() {
        return log;
    }

    public void setLog(String log) {
        this.log = log;
    }

    public String getCmdStatus() {
        return cmdStatus;
    }

    public void setCmdStatus(String cmdStatus) {
        this.cmdStatus = cmdStatus;
    }
}
