/*
 * Connects a session to a network device over telnet or ssh, then sends it lists of commands and
 * waits on the session's monitor for each reply. connectDev reads the connection entry chosen by
 * the session's current index and opens the channel. On a first connection it then blocks until
 * the login is signalled or times out. sendCmd runs afterwards on a connected session: it writes
 * each command and waits until the session's command-timeout flag is cleared and a notify arrives,
 * or until the time runs out. Both methods lock on the session object itself, so a notify on that
 * object is what ends a wait early.
 */
package com.pelbevia.ncp.core.ne.connclient;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.jcraft.jsch.JSchException;
import com.pelbevia.ncp.core.entity.LogstashModel;
import com.pelbevia.ncp.core.entity.Session;
import com.pelbevia.ncp.core.ne.connclient.ssh.SshChannel;
import com.pelbevia.ncp.core.ne.connclient.telnet.TelnetClientInitializer;
import com.pelbevia.ncp.core.utils.JSONUtil;
import com.pelbevia.ncp.core.utils.NcpLog;
import com.pelbevia.ncp.core.utils.NcpLogFactory;
import com.pelbevia.ncp.resource.dao.DevScript;
import com.pelbevia.ncp.resource.pojo.ConnPojo;
import com.pelbevia.ncp.service.entity.ncpapi.base.CmdPojo;
import com.pelbevia.ncp.service.entity.ncpapi.base.ConnRspBody;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.ChannelFuture;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioSocketChannel;

import java.io.IOException;
import java.util.List;

import javax.annotation.PostConstruct;

import org.apache.commons.lang3.time.StopWatch;
import org.springframework.stereotype.Component;

@Component
public class DevProcessor {
    /**
     * Holds the container-managed instance once init has run; it is assigned only there.
     */
    private static DevProcessor devProcessor;
    @PostConstruct
    public void init(){
        devProcessor = this;
    }

    /**
     * Returns true only when the session reports itself connected at the end; each protocol
     * failure returns false with a reason stored through setInfomation. The connection entry is
     * picked by index, so getCurrentConnInfoPojo must lie within the entry list.
     */
    public Boolean connectDev(Session session){
        NcpLog logger = NcpLogFactory.getLogger(DevProcessor.class, session);
        DevScript devScript = session.getDevScript();
        ConnPojo connPojo = devScript.getConnInfoPojoList().get(session.getCurrentConnInfoPojo()).getConnPojo();
        session.initLogger();
        // The protocol name is compared without regard to case, so TELNET also takes this branch;
        // a null protocol throws here.
        if (connPojo.getProtocol().equalsIgnoreCase("telnet")) {
            logger.info("telnet协议连接");
            // Each telnet connection gets its own event loop group, which the close listener below
            // shuts down when the channel closes.
            EventLoopGroup eventLoopGroup = new NioEventLoopGroup();
            Bootstrap bootstrap = new Bootstrap();
            try {
                bootstrap.group(eventLoopGroup)
                        .channel(NioSocketChannel.class)
                        .handler(new TelnetClientInitializer(session));
                // await() blocks until the connect attempt has completed; a failed attempt is not
                // rethrown here but reported by isSuccess() below.
                ChannelFuture channelFuture = bootstrap.connect(connPojo.getIp(), connPojo.getPort()).await();
                // 连接关闭（或连接失败）后释放本连接的线程组
                channelFuture.channel().closeFuture().addListener(f -> eventLoopGroup.shutdownGracefully());
                // The channel is stored on the session before the success check, so it is set even
                // when the attempt failed.
                session.setChannel(channelFuture.channel());
                logger.info("连接完成了没有呢？");
                if (!channelFuture.isSuccess()){
                    String infomation = "连接失败！";
                    session.setInfomation(infomation);
                    return false;
                }
            } catch (InterruptedException e) {
                // An interrupt while connecting is only printed; the method then goes on to the
                // login wait and the final connected check.
                e.printStackTrace();
            }
        } else if (connPojo.getProtocol().equalsIgnoreCase("ssh")){
            logger.info("ssh协议连接");
            try {
                // All ssh work happens inside the SshChannel constructor; a JSch or I/O error from
                // it becomes a false return with the message stored on the session.
                new SshChannel(connPojo.getIp(),
                        connPojo.getPort(), connPojo.getUsername(), connPojo.getPassword(), session);
            } catch (JSchException | IOException e) {
                session.setInfomation("网元设备连接失败"+e.getMessage());
                logger.error("ssh连接失败  " + e.getMessage());
                return false;
            }
        } else {
            String infomation = "无效或不支持的协议";
            session.setInfomation(infomation);
            return false;
        }
        // Only a first connection waits for the login; other calls go straight to the connected
        // check.
        if (session.isFirstConnected()) {
            try {
                synchronized (session) {
                    logger.info("wait等待");
                    // wait for the login to finish, up to the configured timeout (default 10 s)
                    Integer loginTimeout = devScript.getConnInfoPojoList().get(session.getCurrentConnInfoPojo()).getRoutingPojo().getLoginTimeout();
                    // Seconds are multiplied by 1000, so a login timeout of 15 waits up to 15000
                    // ms. A notify on the session wakes it sooner, and the result is read from
                    // isConnected, not from how the wait ended.
                    session.wait(loginTimeout != null ? loginTimeout * 1000 : 10000);
                }
            } catch (InterruptedException e) {
                logger.error(e.getMessage());
            }
        }
        if (session.isConnected()){
            return true;
        }else {
            return false;
        }
    }

    /**
     * Runs the commands in order and returns the collected results; a null session gives a body
     * with only an error message and no session id. A command met while the session is not
     * connected is skipped without any record, and the loop still goes on to the rest.
     */
    public ConnRspBody sendCmd(Session session, List<CmdPojo> cmdPojos) {
        ConnRspBody connRspBody = new ConnRspBody();
        if (session != null) {
            connRspBody.setSessionId(session.getUuid());
            NcpLog logger = NcpLogFactory.getLogger(DevProcessor.class, session);
            logger.info("准备发送指令");
            LogstashModel logstashModel;
            for(CmdPojo cmdPojo : cmdPojos) {
                if (session.isConnected()) {
                    logstashModel = session.getLogstashModel();
                    logstashModel.setStatus("登录成功");
                    logstashModel.setCmd(cmdPojo.getCmd());
                    StopWatch stopwatch =  StopWatch.createStarted();
                    logstashModel.setWasteTime(stopwatch);
                    // Stays true unless DataProcessing sees the command's end flag.
                    session.setCmdTimeout(true);
                    session.setCmdPojo(cmdPojo);
                    logger.info("发送指令" + cmdPojo.getCmd());
                    // Flag and command are put on the session before the write, so a reply that
                    // arrives at once finds them already set, and its clearing of the flag is not
                    // overwritten afterwards.
                    session.getChannel().write(cmdPojo.getCmd() + "\r\n");
                    session.getChannel().flush();
                    try {
                        synchronized (session) {
                            logger.info("发送指令"+cmdPojo.getCmd() + "完成");
                            // A timeout of 0 means 5 s. Seconds are converted to milliseconds, so
                            // 30 gives 30000. The end flag may already have been seen between the
                            // write and this lock; then there is nothing to wait for.
                            if (session.isCmdTimeout()) {
                                session.wait((cmdPojo.getTimeout()==0?5:cmdPojo.getTimeout())*1000);
                            }
                            // The flag is read again after the wait, because a notify, a timeout
                            // or an already cleared flag all lead here; only a flag that is still
                            // true counts as a timeout.
                            if (session.isCmdTimeout()){
                                logstashModel.setLog(session.getCmdSb());
                                session.closeCmdSb();
                                logstashModel.setErrorMsg("指令执行超时");
                                logstashModel.getWasteTime().stop();
                                logstashModel.setCmdStatus("指令执行失败");
                                logstashModel.sendLogstshLog(logger, logstashModel);
                                logger.info("指令" + cmdPojo.getCmd() + " 超时退出");
                                session.getDataProcessing().channelRead("", true);
                            } else {
                                logstashModel.setLog(session.getCmdSb());
                                session.closeCmdSb();
                                logstashModel.getWasteTime().stop();
                                logstashModel.setCmdStatus("指令执行成功");
                                logstashModel.sendLogstshLog(logger, logstashModel);
                            }
                        }
                    } catch (InterruptedException e) {
                        logger.error(e.getMessage());
                    }
                }
            }
            logger.info("返回结果");
            // Results are taken from the session's list as it stands after the last command; this
            // loop adds nothing to it.
            connRspBody.setResPojos(session.getResPojos());
            try {
                logger.info("返回结果: " + JSONUtil.objToJson(connRspBody));
            } catch (JsonProcessingException e) {
                e.printStackTrace();
            }
        } else {
            connRspBody.setInfomation("不存在的会话");
        }
        return connRspBody;
    }

}
