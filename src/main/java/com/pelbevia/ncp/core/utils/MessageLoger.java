/*
 * Holds the logger and appender names for one session's message and login files and writes to
 * those appenders by name. LogUtil.getMessageLoger fills it in, writeMsgLog and writeLoginLog
 * write through it, and close detaches both appenders from LogUtil's shared logger.
 */
package com.pelbevia.ncp.core.utils;

import org.apache.log4j.Appender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;

public class MessageLoger {

    private Logger mesLog;
    private Logger loginLog;
    private String mesName;
    private String loginName;

    private volatile boolean haveClesed = false;

    /**
     * Sends the event straight to the named appender rather than through Logger.info, so the text
     * reaches only this session's file and not the other appenders on the shared logger. If the
     * appender was never created or has already been removed, nothing is written.
     */
    private void doMesLogger(String mesFileName,Logger mesPrinter,Level level, Object message,Throwable th){
        LoggingEvent logEvent = new LoggingEvent(mesFileName, mesPrinter, level, message, th);
        Appender appender = mesPrinter.getAppender(mesFileName);
        if(appender!=null){
            if(logEvent!=null) {
                mesPrinter.getAppender(mesFileName).doAppend(logEvent);
            }
        }
    }

    /**
     * Works like doMesLogger, but for the login file.
     */
    private void doLoginLogger(String loginFileName,Logger loginPrinter,Level level, Object message,Throwable th){
        LoggingEvent logEvent = new LoggingEvent(loginFileName, loginPrinter, level, message, th);
        Appender appender = loginPrinter.getAppender(loginFileName);
        if(appender!=null){
            if(logEvent!=null) {
                loginPrinter.getAppender(loginFileName).doAppend(logEvent);
            }
        }
    }

    public Logger getMesLog() {
        return mesLog;
    }

    public void setMesLog(Logger mesLog) {
        this.mesLog = mesLog;
    }

    public Logger getLoginLog() {
        return loginLog;
    }

    public void setLoginLog(Logger loginLog) {
        this.loginLog = loginLog;
    }

    public String getMesName() {
        return mesName;
    }

    public void setMesName(String mesName) {
        this.mesName = mesName;
    }

    public String getLoginName() {
        return loginName;
    }

    public void setLoginName(String loginName) {
        this.loginName = loginName;
    }

    public boolean isHaveClesed() {
        return haveClesed;
    }

    public void setHaveClesed(boolean haveClesed) {
        this.haveClesed = haveClesed;
    }

    public void writeMsgLog(Object message) {
        doMesLogger(mesName, mesLog, Level.INFO, message, null);
    }

    public void writeLoginLog(Object message) {
        doLoginLogger(loginName, loginLog, Level.INFO, message, null);
    }

    /**
     * The flag turns a second call into a no-op, so the appenders are not looked up and removed
     * twice.
     */
    public void close() {
        if (!haveClesed) {
            closeLogger(mesName);
            closeLogger(loginName);
            haveClesed = true;
        }
    }

    /**
     * The finally block detaches the appender from the shared logger even if closing it throws.
     */
    private void closeLogger(String loggerName) {
        try {
            Appender appender = LogUtil.defaultLogger.getAppender(loggerName);
            if (appender != null) {
                appender.close();
            }
        } finally {
            LogUtil.defaultLogger.removeAppender(loggerName);
        }
    }

}
