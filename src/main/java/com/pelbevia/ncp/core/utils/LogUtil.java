/*
 * Creates per-session message and login log files on one shared log4j logger named ncp. The static
 * block configures that logger at INFO and then creates the date formatters. getMessageLoger adds
 * two RollingFileAppenders under a date, device and user folder and hands their names to a
 * MessageLoger. The MessageLoger writes to those appenders and later removes them by the same
 * names, so the appenders of every session hang off the same defaultLogger.
 */
package com.pelbevia.ncp.core.utils;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Properties;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.PropertyConfigurator;
import org.apache.log4j.RollingFileAppender;

public class LogUtil {
    /**
     * This path is relative to the working directory, so the log tree sits one level above it.
     */
    public static final String ROOT = "../ncplog";

    public static final String defaultLoggerName = "ncp";



    protected static volatile Logger defaultLogger;

    static SimpleDateFormat ymdSdf;
    static SimpleDateFormat timeSdf;

    static {
        initDefaultLogger();
        ymdSdf = new SimpleDateFormat("yyyyMMdd");
        timeSdf = new SimpleDateFormat("HHmmss_SSS");
    }

    private synchronized static void initDefaultLogger() {
        Properties properties = new Properties();
        properties.setProperty("log4j.logger.ncp", "INFO");
        PropertyConfigurator.configure(properties);
        // LogManager.exists returns the logger only if it is already known, and the configure call
        // above has just defined ncp.
        defaultLogger = LogManager.exists("ncp");
    }

    public static synchronized MessageLoger getMessageLoger(String sessionId,String neName, String ncpUserName) {

        String date = ymdSdf.format(Calendar.getInstance().getTime());
        String time = timeSdf.format(Calendar.getInstance().getTime());

        // For time 14:03:05.123, device dev1 and user bob this gives
        // ../ncplog/<yyyyMMdd>/dev1/bob/ with files 140305_123_m.log and 140305_123_l.log. Each
        // file name also serves as its appender name.
        String path=ROOT+"/"+date+"/"+neName+"/"+ncpUserName+"/";
        String messFileName = time + "_m";
        String loginFileName = time + "_l";

        MessageLoger messageLoger = new MessageLoger();

        messageLoger.setMesLog(defaultLogger);
        messageLoger.setMesName(messFileName);
        addAppender(messFileName, messFileName, path);
        messageLoger.setLoginLog(defaultLogger);
        messageLoger.setLoginName(loginFileName);
        addAppender(loginFileName, loginFileName, path);
        return messageLoger;
    }

    private static void addAppender(String logName, String logFile, String path, boolean... isOpenTime) {

        PatternLayout layout = new PatternLayout();
        // With no flag, as getMessageLoger calls it, or with false, lines are written as the bare
        // message. Only an explicit true adds a timestamp.
        if (isOpenTime.length > 0) {
            if(isOpenTime[0]){
                layout.setConversionPattern("%d{yyyy-MM-dd HH:mm:ss} %m");
            }else{
                layout.setConversionPattern("%m");
            }
        }else {
            layout.setConversionPattern("%m");
        }

        if (defaultLogger == null) {
            initDefaultLogger();
        }
        RollingFileAppender appender = null;
        try {
            appender = new RollingFileAppender(layout, path + logFile + ".log");
            appender.setName(logName);
            // Each file rolls over at 20MB and keeps up to ten backups.
            appender.setMaxBackupIndex(10);
            appender.setMaxFileSize("20MB");
            appender.setAppend(true);
            appender.activateOptions();
            defaultLogger.addAppender(appender);
        } catch (IOException e) {
            defaultLogger.info("generate log appender have a exception: " + e.getMessage(), e);
            return;
        }


    }


}
