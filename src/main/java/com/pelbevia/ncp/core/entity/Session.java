/*
 * Holds the state of one client connection to a device: its identity, a message partition number,
 * two channels, the current script and command, collected results, two loggers and two capped text
 * buffers. The loggers are created lazily by initLogger and must exist before the log write and
 * close methods are used. The buffers gather login and command output and drop further input once
 * past their limits. They are read back with spaces removed and emptied by the close methods.
 */
package com.pelbevia.ncp.core.entity;

import com.pelbevia.ncp.core.ne.DataProcessing;
import com.pelbevia.ncp.core.ne.connclient.ScriptExecutor;
import com.pelbevia.ncp.core.resource.ConverStatus;
import com.pelbevia.ncp.core.utils.LogUtil;
import com.pelbevia.ncp.core.utils.MessageLoger;
import com.pelbevia.ncp.resource.dao.DevScript;
import com.pelbevia.ncp.service.entity.ncpapi.base.CmdPojo;
import com.pelbevia.ncp.service.entity.ncpapi.base.ResPojo;

import io.netty.channel.Channel;

import java.util.ArrayList;
import java.util.List;

public class Session {

    private String uuid;
    private String dev;
    private String userName;
    private int partition;  //设置消息分区名
    private ConverStatus converStatus;
    /**
     * Package-private; false from the constructor until setFirstConnected.
     */
    boolean firstConnected;
    boolean isConnected;
    /**
     * netty通道
     */
    private Channel ncpChannel;
    /**
     * 网元通道
     */
    private Channel channel;
    private DevScript devScript;
    /**
     * 记录当前对应的ip
     */
    private Integer currentConnInfoPojo;
    /**
     * 当前执行的命令
     */
    private ScriptExecutor scriptExecutor;
    /**
     * 连接成功/失败返回的信息
     */
    private String infomation;
    /**
     * 保存netty日志
     */
    private MessageLoger messageLoger;

    /**
     * 登录日志
     */
    private volatile MessageLoger loginLoger;
    private CmdPojo cmdPojo;
    /**
     * 网元数据
     */
    private List<ResPojo> resPojos;

    /**
     * netty通信
     */
    private DataProcessing dataProcessing;
    /**
     * 命令是否超时
     */
    private boolean isCmdTimeout;
    /**
     * 连接时间
     */
    private String startConnTime;  //添加连接时间

    /**
     * Stored and handed out as is; Session never calls its sendLogstshLog.
     */
    private LogstashModel logstashModel;  //日志序列化对象

    private StringBuffer loginSb = new StringBuffer();
    private StringBuffer cmdSb = new StringBuffer();
    // 用来记录异常关闭这个session的次数
    private int exceptionCloseCount = 0;


    /**
     * uuid stays null here, so set it before initLogger: the loggers are built from the uuid, dev
     * and user name current at that moment.
     */
    public Session(String userName, String dev) {
        this.userName = userName;
        this.dev = dev;
        // Starts as an empty mutable list, so getResPojos returns null only after setResPojos is
        // given null.
        resPojos = new ArrayList<>();
        firstConnected = false;
    }

    /**
     * Creates both loggers at most once per session. The fast path checks loginLoger, the one
     * set last, so a caller that returns early sees both loggers.
     */
    public void initLogger() {
        if (loginLoger != null) {
            return;
        }
        synchronized (this) {
            if (messageLoger == null) {
                messageLoger = LogUtil.getMessageLoger(uuid, dev, userName);
            }
            if (loginLoger == null) {
                loginLoger = LogUtil.getMessageLoger(uuid, dev, userName);
            }
        }
    }


    /**
     * 写入登录日志
     */
    public void writeLoginSb(Object msg) {
        // The limit is checked before appending, so the buffer can pass 100 by one message: at
        // length 95 a 20-character message still goes in, giving 115, and every later write is
        // dropped until closeLoginSb.
        if (this.loginSb.length() > 100) {
            return;
        }
        this.loginSb.append(msg);

    }

    public void writeCmdSb(Object msg) {

        // Same rule with a limit of 1000 characters for command output.
        if (this.cmdSb.length() > 1000) {
            return;
        }
        this.cmdSb.append(msg);
    }

    public int getPartition() {
        return partition;
    }

    public void setPartition(int partition) {
        this.partition = partition;
    }

    public void closeLoginSb() {
        // setLength(0) empties the buffer in place, so writeLoginSb accepts input again after the
        // cap was reached.
        loginSb.setLength(0);
    }

    public void closeCmdSb() {
        cmdSb.setLength(0);
    }

    public String getLoginSb() {
        // Only space characters are removed; tabs and line breaks stay, and the buffer itself is
        // left unchanged.
        return loginSb.toString().replace(" ", "");
    }

    /**
     * The cap in writeLoginSb applies to whatever buffer is set here, checked by its current
     * length.
     */
    public void setLoginSb(StringBuffer loginSb) {
        this.loginSb = loginSb;
    }

    public String getCmdSb() {
        return cmdSb.toString().replace(" ", "");
    }

    public void setCmdSb(StringBuffer cmdSb) {
        this.cmdSb = cmdSb;
    }

    public void wirteMesLog(Object message) { //写入每次发送的命令
        // Throws NullPointerException if initLogger has not run, since messageLoger starts null.
        messageLoger.writeMsgLog(message);
    }

    public void wirteLoginLog(Object message) {   //写入登录信息，登录日志
        // Uses the separate login logger, which initLogger creates alongside messageLoger.
        loginLoger.writeLoginLog(message);

    }

    public void closeMesLog() {
        // Needs initLogger to have run, like the write methods.
        messageLoger.close();
    }

    public String getStartConnTime() {
        return startConnTime;
    }

    public void setStartConnTime(String startConnTime) {
        this.startConnTime = startConnTime;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public Channel getNcpChannel() {
        return ncpChannel;
    }

    public void setNcpChannel(Channel ncpChannel) {
        this.ncpChannel = ncpChannel;
    }

    public boolean isConnected() {
        return isConnected;
    }

    public void setConnected(boolean connected) {
        isConnected = connected;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getDev() {
        return dev;
    }

    public void setDev(String dev) {
        this.dev = dev;
    }

    public DevScript getDevScript() {
        return devScript;
    }

    public void setDevScript(DevScript devScript) {
        this.devScript = devScript;
    }

    public String getInfomation() {
        return infomation;
    }

    public void setInfomation(String infomation) {
        this.infomation = infomation;
    }

    public Channel getChannel() {
        return channel;
    }

    public void setChannel(Channel channel) {
        this.channel = channel;
    }

    public ScriptExecutor getScriptExecutor() {
        return scriptExecutor;
    }

    public void setScriptExecutor(ScriptExecutor scriptExecutor) {
        this.scriptExecutor = scriptExecutor;
    }

    public ConverStatus getConverStatus() {
        return converStatus;
    }

    public void setConverStatus(ConverStatus converStatus) {
        this.converStatus = converStatus;
    }

    public CmdPojo getCmdPojo() {
        return cmdPojo;
    }

    public void setCmdPojo(CmdPojo cmdPojo) {
        this.cmdPojo = cmdPojo;
    }

    public List<ResPojo> getResPojos() {
        return resPojos;
    }

    public void setResPojos(List<ResPojo> resPojos) {
        this.resPojos = resPojos;
    }

    public boolean isFirstConnected() {
        return firstConnected;
    }

    public void setFirstConnected(boolean firstConnected) {
        this.firstConnected = firstConnected;
    }

    @Override
    public String toString() {
        // Shows only uuid and dev, the latter under the label ne.
        return "Session{" +
                "uuid='" + uuid + '\'' +
                ", ne='" + dev + '\'' +
                '}';
    }

    public LogstashModel getLogstashModel() {
        return logstashModel;
    }

    public void setLogstashModel(LogstashModel logstashModel) {
        this.logstashModel = logstashModel;
    }

    public DataProcessing getDataProcessing() {
        return dataProcessing;
    }

    public void setDataProcessing(DataProcessing dataProcessing) {
        this.dataProcessing = dataProcessing;
    }

    public boolean isCmdTimeout() {
        return isCmdTimeout;
    }

    public void setCmdTimeout(boolean cmdTimeout) {
        isCmdTimeout = cmdTimeout;
    }

    public Integer getCurrentConnInfoPojo() {
        return currentConnInfoPojo;
    }

    public void setCurrentConnInfoPojo(Integer currentConnInfoPojo) {
        this.currentConnInfoPojo = currentConnInfoPojo;
    }

    public int getExceptionCloseCount() {
        return exceptionCloseCount;
    }

    /**
     * Plain setter; Session never changes the count itself, so counting is up to callers.
     */
    public void setExceptionCloseCount(int exceptionCloseCount) {
        this.exceptionCloseCount = exceptionCloseCount;
    }
}
