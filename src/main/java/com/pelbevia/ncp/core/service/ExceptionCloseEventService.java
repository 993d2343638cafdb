/*
 * Handles a session whose channel has closed outside CoreService.close. The first call for a
 * session updates its session info and lowers the cluster-wide device connection count by one, and
 * every call marks the session so that later calls do nothing. The session's exception-close count
 * is the flag shared with CoreService.close. The static method reaches the Spring beans through
 * the es instance saved at init.
 */
package com.pelbevia.ncp.core.service;

import com.pelbevia.ncp.core.config.ZkInstanceBasePath;
import com.pelbevia.ncp.core.entity.Session;
import com.pelbevia.ncp.core.resource.SessionRegistry;
import com.pelbevia.ncp.core.utils.ZkUtil;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ExceptionCloseEventService {

    /**
     * Null until init runs; calling exceptionCloseEvent before then throws NullPointerException.
     */
    public static ExceptionCloseEventService es ;

    @Autowired
    SessionInfoService sessionInfoService;

    @Autowired
    private SessionRegistry sessionRegistry;

    @Autowired
    private ZkUtil zkUtil;
    @Autowired
    private ZkInstanceBasePath basePath;

    private static final Logger logger = LoggerFactory.getLogger(ExceptionCloseEventService.class);

    @PostConstruct
    public void init() {
        es = this;
        es.sessionInfoService = sessionInfoService;
        es.sessionRegistry = sessionRegistry;
        es.zkUtil = zkUtil;
        es.basePath = basePath;
    }

    public static void exceptionCloseEvent(Session session) {

        if (session.getExceptionCloseCount() == 0) {  // 仅进入一次

            es.sessionInfoService.updateSessionInfo(session);
            //断开连接后，更新连接数
            String zkPath = "/" + es.basePath.getBasePath()  + "/"+ session.getDev();
            // This is the same counter that CoreService.close decrements; a session closed there
            // already has its count at 1 and is not decremented again. It stops at 0, so "0"
            // stays "0", and for example "3" becomes "2", in one versioned update.
            Integer connNum = es.zkUtil.addCount(zkPath, -1);
            logger.info("网元{}断开会话连接{}，当前各节点累计已连接数{}", session.getDev(), session.getUuid(), connNum);
        }
        // Set whether or not the branch above ran, so every later call for this session skips the
        // update and the decrement.
        session.setExceptionCloseCount(1);
    }

    /**
     * Plain accessors for the injected beans. Because es is this bean, a setter also changes what
     * the static exceptionCloseEvent uses.
     */
    public SessionInfoService getSessionInfoService() {
        return sessionInfoService;
    }

    public void setSessionInfoService(SessionInfoService sessionInfoService) {
        this.sessionInfoService = sessionInfoService;
    }

    public SessionRegistry getSessionRegistry() {
        return sessionRegistry;
    }

    public void setSessionRegistry(SessionRegistry sessionRegistry) {
        this.sessionRegistry = sessionRegistry;
    }

    public ZkUtil getZkUtil() {
        return zkUtil;
    }

    public void setZkUtil(ZkUtil zkUtil) {
        this.zkUtil = zkUtil;
    }

    public ZkInstanceBasePath getBasePath() {
        return basePath;
    }

    public void setBasePath(ZkInstanceBasePath basePath) {
        this.basePath = basePath;
    }
}
