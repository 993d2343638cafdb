/*
 * Authenticates users and opens device sessions against the resource service. Each route of the
 * device is tried in list order, and a route is skipped once the cluster-wide connection count for
 * that device, kept as a number string in a ZooKeeper node, has reached the route's maximum. The
 * count goes up by one after a successful login and down by one in close. Commands and close
 * requests find their session through SessionRegistry by uuid.
 */
package com.pelbevia.ncp.core.service;

import com.pelbevia.ncp.core.config.ZkInstanceBasePath;
import com.pelbevia.ncp.core.entity.ConnSession;
import com.pelbevia.ncp.core.entity.Session;
import com.pelbevia.ncp.core.ne.connclient.DevProcessor;
import com.pelbevia.ncp.core.resource.ResourceUtils;
import com.pelbevia.ncp.core.resource.SessionRegistry;
import com.pelbevia.ncp.core.utils.ZkUtil;
import com.pelbevia.ncp.resource.dao.DevScript;
import com.pelbevia.ncp.resource.pojo.ConnInfoPojo;
import com.pelbevia.ncp.resource.vo.UserInfo;
import com.pelbevia.ncp.service.entity.ncpapi.base.CmdPojo;
import com.pelbevia.ncp.service.entity.ncpapi.base.ConnRspBody;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class CoreService {

    @Autowired
    private ResourceUtils resourceUtils;
    @Autowired
    private SessionInfoService sessionInfoService;
    @Autowired
    private DevProcessor devProcessor;
    @Autowired
    private SessionRegistry sessionRegistry;
    @Autowired
    private ZkUtil zkUtil;
    @Autowired
    private ZkInstanceBasePath basePath;

    /**
     * SimpleDateFormat is not thread-safe; only getConnSessions uses it, and that method is
     * synchronized. Every startConnTime must match this pattern, or parsing throws ParseException.
     */
    private SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
    private static final Logger logger = LoggerFactory.getLogger(CoreService.class);

    /**
     * 认证是否成功
     */
    public boolean isAuth(String username, String password, int timeout) {
        boolean isAuth = false;
        UserInfo userInfo = resourceUtils.queryUser(username, timeout);
        if (password!=null && userInfo!=null && password.equals(userInfo.getPassword())) {
            isAuth = true;
        }
        return isAuth;
    }

    /**
     * 建立连接
     * @return Session
     */
    public Session connect(String username, String dev, int timeout, int partition) {
        // The session is returned in every case. Its connected flag is set only after the route
        // loop runs, and getInfomation explains an early return when the device lookup fails.
        Session session = new Session(username, dev);
        session.setPartition(partition);

        /**
         * 生成uuid, 防止sessionID相同
         */
        String uuid = UUID.randomUUID().toString().replace("-", "").toLowerCase();
        // UUID.toString gives 36 characters with four dashes; removing the dashes leaves a
        // 32-character lowercase hex id.
        session.setUuid(uuid);
        /**
         * 获取设备脚本信息
         */
        DevScript devScript = resourceUtils.queryDevInfo(username, dev, timeout);
        logger.info("网元信息{}",devScript);
        session.setDevScript(devScript);
        // 资源服务未返回可用的网元信息（未知网元或解析失败）
        if (devScript == null) {
            session.setInfomation("获取网元信息失败");
            // On this path setConnected is never called.
            return session;
        }

        // Stays false if every route is skipped or every login fails, and that false is what
        // setConnected receives.
        Boolean loginSuccess = false;

        /*
         * 记录网元连接数的ZK节点路径
         */
        String  zkPath = "/" + basePath.getBasePath() + "/"+  devScript.getDevInfo().getDevName();

        /*
         * 查询设备信息里面的路由信息
         */
        for (int i = 0; i < devScript.getConnInfoPojoList().size(); i++) {
            ConnInfoPojo connInfoPojo = devScript.getConnInfoPojoList().get(i);

            /*
             * 实时打印 尝试建立连接
             */
            logger.info("以路由名：[{}] 和路由方式为[{}]连接[{}]设备", connInfoPojo.getRoutingPojo().getRoutingName(),connInfoPojo.getRoutingPojo().getDevRoutingRules(), dev);
            /*
             * 查询网元最大连接数
             */

            Integer maxConnectNum = connInfoPojo.getMaxConnectNum();
            String data = null;
            // When the node is missing it is created with "0" and no limit check follows. The
            // first connect therefore goes ahead even if maxConnectNum is 0.
            if  (zkUtil.exists(zkPath, false)==null) {
                // 如果不存在,说明是第一次创建连接，需要创建节点
                logger.info("创建节点{}", zkPath);
                zkUtil.createTmpNode(zkPath, "0");
            } else {
                // 如果存在，查询网元连接数

                data = zkUtil.getData(zkPath, null);
                // Data that is not a decimal integer makes Integer.valueOf throw
                // NumberFormatException, which ends connect.
                int currentConnectNum = Integer.valueOf(data);
                logger.info("网元{}最大连接数为{}, 当前各节点累计已连接数{}", devScript.getDevInfo().getDevName(), maxConnectNum, currentConnectNum);
                // For example, with a maximum of 5 and 5 current connections, this route is
                // skipped and the next one is tried. maxConnectNum must be non-null here, because
                // it is unboxed for the comparison.
                if (currentConnectNum >= maxConnectNum ) {
                    logger.info("当前各节点累计已连接数大于网元连接数，取消本次连接");
                    continue; // 如果连接数已经达到最大连接数，跳出本次循环，进行下一个路由信息的查询
                }
            }
            /*
             * 保存session当前目标路由
             */
            session.setCurrentConnInfoPojo(i);
            /*
             * 连接网络设备
             */
            loginSuccess  =  devProcessor.connectDev(session);
            if(loginSuccess) {
                //保存会话信息
                sessionInfoService.addSessionInfo(session);

                /*
                 *  连接网元成功，更新节点信息
                 */
                // The count is read again and raised in one versioned update, so connects that
                // overlap on this or another node each add their one. For example, "2" becomes "3".
                int currentConnectNum = zkUtil.addCount(zkPath, 1);
                logger.info("当前各节点该网元{}累计连接数为{}", devScript.getDevInfo().getDevName(), currentConnectNum);
                break;
            } else {
                logger.error("以路由名：[{}]连接[{}]，准备以其他路由方式连接", connInfoPojo.getRoutingPojo().getRoutingName(), dev);
                // Clears the messages logged by the failed attempt so that the next route starts
                // with an empty log.
                session.closeMesLog();  //清空消息存储
            }
        }
        session.setConnected(loginSuccess);
        return session;
    }

    /**
     * 发送脚本
     */
    public ConnRspBody sendCmd(String sessionId, List<CmdPojo> cmdPojos) {
        // An unknown id gives a null session, which is passed on unchanged.
        Session session = sessionRegistry.getSession(sessionId);
        return devProcessor.sendCmd(session,cmdPojos);
    }

    /**
     * 关闭channel
     */
    public String close(String sessionId) {
        // A registered session that is not connected is left as it is, and the same "关闭会话" reply
        // is returned.
        Session session = sessionRegistry.getSession(sessionId);
        if(session == null) {
            return "不存在的会话:" + sessionId;
        }
        // Only connected sessions decrement the device counter, and it never goes below 0. The
        // close count is set first so that the channel's close path does not decrement it again.
        if (session.isConnected()) {
            sessionInfoService.updateSessionInfo(session);
            session.setExceptionCloseCount(1);
            session.getChannel().close();
            //断开连接后，更新连接数
            String zkPath = "/" + basePath.getBasePath()  + "/"+ session.getDev();
            Integer connNum = zkUtil.addCount(zkPath, -1);
            logger.info("网元{}断开会话连接{}，当前各节点累计已连接数{}", session.getDev(), session.getUuid(), connNum);
        }
        return "关闭会话： "+sessionId;
    }

    /**
     * 获取当前建立的连接信息列表
     * @return ArrayList<ConnSession>
     */
    public synchronized List<ConnSession> getConnSessions() throws ParseException {
        // connTime is in milliseconds; a session that started 90 seconds ago reports 90000. One
        // unparseable start time throws and stops the whole listing.
        List<Session> sessions = sessionRegistry.getSessions();
        List<ConnSession> connSessions = new ArrayList<>();
        for (Session session : sessions) {
            ConnSession connSession = new ConnSession();
            connSession.setUuid(session.getUuid());
            connSession.setUserName(session.getUserName());
            connSession.setDev(session.getDev());
            connSession.setConnected(session.isConnected());
            connSession.setStartConnTime(session.getStartConnTime());
            Date startTime=sdf.parse(session.getStartConnTime());
            Date now=new Date();
            Long connTime=now.getTime()-startTime.getTime();
            connSession.setConnTime(connTime);
            connSessions.add(connSession);
        }

        return connSessions;
    }
}
