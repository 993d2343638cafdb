package com.pelbevia.ncp.core.utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * 单例模式读取cmdEncryption.properties文件
 */

public class CmdEncryptionUtil {

    private static CmdEncryptionUtil resource = null;

    private static Properties pro = null;

    /**
     * Creates one shared instance on first call and returns it afterwards.
     */
    public static CmdEncryptionUtil getInstance() {
        if (resource == null)
            resource = new CmdEncryptionUtil();
        return resource;
    }


    public CmdEncryptionUtil() {
        pro = new Properties();
        // Read from the classpath root; on IOException only the trace is printed and every key
        // then yields null. The stream is closed once loaded.
        try (InputStream in = CmdEncryptionUtil.class.getResourceAsStream("/cmdEncryption.properties")) {
            pro.load(in);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public String getProValue(String key) {
        return pro.getProperty(key);
    }
}
