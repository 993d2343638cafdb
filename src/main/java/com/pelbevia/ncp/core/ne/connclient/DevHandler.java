/*
 * Drives one device connection through the states held by its ScriptExecutor: logging in, logged
 * in and logging out. While logging in, each message goes to the login logs and the login script.
 * When the script reports success, the idle timer switches to the route's connection timeout, the
 * session is registered and marked connected, and threads waiting on the session are woken. After
 * login, messages go to DataProcessing and to the command log. An idle event fails the login,
 * starts the logout script or closes the channel, depending on the state. channelInactive
 * unregisters the session and wakes waiters.
 */
package com.pelbevia.ncp.core.ne.connclient;

import com.pelbevia.ncp.core.entity.LogstashModel;
import com.pelbevia.ncp.core.entity.Session;
import com.pelbevia.ncp.core.ne.DataProcessing;
import com.pelbevia.ncp.core.resource.DevStatus;
import com.pelbevia.ncp.core.resource.SessionRegistry;
import com.pelbevia.ncp.core.service.ExceptionCloseEventService;
import com.pelbevia.ncp.core.utils.NcpLog;
import com.pelbevia.ncp.core.utils.NcpLogFactory;
import com.pelbevia.ncp.resource.pojo.ConnInfoPojo;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.handler.timeout.IdleStateEvent;
import io.netty.handler.timeout.IdleStateHandler;
import io.netty.util.AttributeKey;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.time.StopWatch;

/**
 * telnet通道的最后一个handler：执行登录脚本，登录后把网元数据交给DataProcessing，处理超时与断开
 */
public class DevHandler extends ChannelInboundHandlerAdapter {
    /**
     * Read from the channel attribute "session" in handlerAdded; every later callback depends on
     * it being set there.
     */
    private Session session;
    private ScriptExecutor scriptExecutor;
    private DataProcessing dataProcessing;
    private NcpLog logger;
    private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

    /**
     * 在连接完成前准备好会话，DevProcessor在connect返回后立即读取isFirstConnected
     */
    @Override
    public void handlerAdded(ChannelHandlerContext ctx) {
        // The channel must already carry the "session" attribute when this handler is added;
        // otherwise the session calls below throw NullPointerException.
        session = ctx.channel().attr(AttributeKey.<Session>valueOf("session")).get();
        logger = NcpLogFactory.getLogger(DevHandler.class, session);
        // telnet的用户名和密码都由登录脚本发送，从步骤0开始
        scriptExecutor = new ScriptExecutor(session);
        /***********************************logstash log********************************************************/
        LogstashModel logstashModel = new LogstashModel();
        logstashModel.setStatus("开始登录");
        logstashModel.setProtocol("telnet");
        logstashModel.setClientIp("127.0.0.1");
        logstashModel.setDevName(session.getDev());
        logstashModel.setUserName(session.getUserName());
        // The started stopwatch measures the login; it is stopped when the login script succeeds
        // or when the login times out.
        logstashModel.setWasteTime(StopWatch.createStarted());
        logstashModel.sendLogstshLog(logger, logstashModel);
        session.setLogstashModel(logstashModel);
        /***********************************logstash log*******************************************************/
        dataProcessing = new DataProcessing(session);
        // channelInactive checks this flag before waking threads that wait on the session.
        session.setFirstConnected(true);
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) {
        // The handlers ahead of this one must deliver Strings; any other message type throws
        // ClassCastException here.
        String mess = (String) msg;
        // Messages are dispatched by status, and a message that arrives in a status not listed
        // here is dropped.
        if (scriptExecutor.getStatus() == DevStatus.LOGIN_SUCCEED) {
            dataProcessing.channelRead(mess, false);
            session.writeCmdSb(mess);
        } else if (scriptExecutor.getStatus() == DevStatus.LOGINING) {
            session.wirteLoginLog(mess);
            session.writeLoginSb(mess);
            // The login text is logged and buffered before the script sees it, so a failed login
            // still leaves the full exchange in the login log.
            if (scriptExecutor.executeScript(ctx.channel(), mess)) {
                logger.info("网元登录脚本执行完毕，网元登录成功");
                LogstashModel loginlogstashModel = session.getLogstashModel();
                loginlogstashModel.getWasteTime().stop();
                loginlogstashModel.setStatus("登录成功");
                loginlogstashModel.setLog(session.getLoginSb());
                // setLog reads the login buffer before closeLoginSb runs; reversing these two
                // steps would lose the login text from the success report.
                session.closeLoginSb();
                loginlogstashModel.sendLogstshLog(logger, loginlogstashModel);

                // From this point on, messages go to DataProcessing. The replacement below needs a
                // pipeline handler named idleStateHandler, or Netty throws NoSuchElementException.
                // With a connTimeout of 60, one minute with no reads or writes raises the next
                // IdleStateEvent.
                scriptExecutor.setStatus(DevStatus.LOGIN_SUCCEED);
                // 登录后空闲超时改为连接超时
                ctx.pipeline().replace("idleStateHandler", "idleStateHandler",
                        new IdleStateHandler(0, 0, route().getRoutingPojo().getConnTimeout(), TimeUnit.SECONDS));
                session.setConnected(true);
                SessionRegistry.insertSession(session);
                session.setStartConnTime(sdf.format(new Date()));
                // notifyAll needs the session's monitor; because the connected flag is set above,
                // any thread woken here already sees it as true.
                synchronized (session) {
                    session.notifyAll();
                }
            }
        } else if (scriptExecutor.getStatus() == DevStatus.LOGOUTING) {
            // When the logout script reports completion, the channel is closed, and that close
            // then runs channelInactive.
            if (scriptExecutor.executeScript(ctx.channel(), mess)) {
                logger.info("网元退出脚本执行完毕，网元退出成功");
                ctx.close();
            }
        }
    }

    @Override
    public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
        // Events other than idle events continue down the pipeline unchanged.
        if (!(evt instanceof IdleStateEvent)) {
            super.userEventTriggered(ctx, evt);
            return;
        }
        // The log model stored in handlerAdded is reused, so the timeout report carries the same
        // device and user fields as the login report.
        LogstashModel loginlogstashModel = session.getLogstashModel();
        // Idle during login: the attempt is reported as failed with the login text gathered so
        // far, and the channel is closed.
        if (scriptExecutor.getStatus() == DevStatus.LOGINING) {
            session.setInfomation("登录超时");
            logger.error("网元登录超时");
            loginlogstashModel.getWasteTime().stop();
            loginlogstashModel.setStatus("登录失败");
            loginlogstashModel.setErrorMsg("网元登录超时");
            loginlogstashModel.setLog(session.getLoginSb());
            session.closeLoginSb();
            loginlogstashModel.sendLogstshLog(logger, loginlogstashModel);
            ctx.close();
        } else if (scriptExecutor.getStatus() == DevStatus.LOGIN_SUCCEED) {
            session.setInfomation("连接超时");
            logger.error("网元连接超时");
            // The stopwatch is cleared and the status stays 登录成功, so the report shows a session
            // that logged in and then went idle.
            loginlogstashModel.setWasteTime(null);
            loginlogstashModel.setStatus("登录成功");
            loginlogstashModel.setErrorMsg("网元连接超时");
            loginlogstashModel.sendLogstshLog(logger, loginlogstashModel);
            // 发送退出脚本，退出超时由下一次空闲事件处理
            scriptExecutor.setStatus(DevStatus.LOGOUTING);
            // Only the first logout step's send text is written, followed by CRLF; an empty
            // logoutScripts list throws IndexOutOfBoundsException here.
            ctx.writeAndFlush(route().getLogoutScripts().get(0).getSend() + "\r\n");
        } else {
            // Any other status, such as LOGOUTING after the logout text was sent, closes the
            // channel at the next idle event.
            session.setInfomation("退出超时");
            logger.error("网元退出超时");
            ctx.close();
        }
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) {
        // Runs on every close: after logout, after a timeout, or when the device drops the link.
        ExceptionCloseEventService.exceptionCloseEvent(session);
        //异常关闭和关闭连接事件将断开的sessionId从注册表中删除
        SessionRegistry.removeSession(session);
        logger.info("关闭连接完成。");
        // The flag is set in handlerAdded, so a thread still waiting for the login result is also
        // released when the connection closes before login ends.
        if (session.isFirstConnected()) {
            synchronized (session) {
                session.notifyAll();
            }
        }
    }

    /**
     * The route in use is the entry of the device script's route list at the session's current
     * route index.
     */
    private ConnInfoPojo route() {
        return session.getDevScript().getConnInfoPojoList().get(session.getCurrentConnInfoPojo());
    }
}
