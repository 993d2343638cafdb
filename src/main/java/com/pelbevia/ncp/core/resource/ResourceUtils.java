/*
 * Wraps the resource service client. It fetches a user or a device script as JSON by name and
 * converts it with JSONUtil into UserInfo or DevScript. When conversion throws IOException, it
 * prints the stack trace and returns null, so every caller has to check for null. The init hook
 * stores the Spring-managed instance in a static field.
 */
package com.pelbevia.ncp.core.resource;

import com.pelbevia.ncp.core.utils.JSONUtil;
import com.pelbevia.ncp.resource.dao.DevScript;
import com.pelbevia.ncp.resource.vo.UserInfo;
import com.pelbevia.ncp.service.feign.resource.ResourceServiceSender;

import java.io.IOException;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 调用资源模块相关功能
 **/
@Component
public class ResourceUtils {
    @Autowired
    private ResourceServiceSender resourceServiceSender;

    /**
     * Set to this bean by init once Spring has injected resourceServiceSender; it is null before
     * that.
     */
    private static ResourceUtils resourceUtils;

    private static final Logger logger = LoggerFactory.getLogger(ResourceUtils.class);

    @PostConstruct
    public void init() {
        resourceUtils = this;
        resourceUtils.resourceServiceSender = resourceServiceSender;
    }

    /**
     * CoreService.isAuth treats a null result, whether from an unknown user or a parse failure, as
     * a failed login.
     */
    public UserInfo queryUser(String username, int timeout) {
        String userJson = resourceServiceSender.queryUser(username);
        UserInfo userInfo = null;
        try {
            userInfo = JSONUtil.jsonToObj(UserInfo.class,userJson);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return userInfo;
    }

    /**
     * Returns null on a parse failure, the same way as queryUser; CoreService.connect then reports
     * the connect as failed.
     */
    public DevScript queryDevInfo(String username, String dev, int timeout) {
        String devJson = resourceServiceSender.queryDevInfo(username, dev);
        DevScript devScript = null;
        try {
            devScript = JSONUtil.jsonToObj(DevScript.class, devJson);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return devScript;
    }

}
