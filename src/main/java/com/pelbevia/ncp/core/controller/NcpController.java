/*
 * Serves the core service's session operations as HTTP endpoints under /core/api. One call
 * connects, runs commands and closes in a single request; the others connect, send commands and
 * close separately, keyed by a session id, or list the stored sessions. Connect calls check
 * credentials with CoreService.isAuth before opening a session, and they pass NOKAFKAPARTITION
 * because these requests come over HTTP, not Kafka. Responses are ConnRspBody objects whose
 * infomation field carries the status text. GET /api/return returns a fixed sample ConnBody.
 */
package com.pelbevia.ncp.core.controller;

import com.pelbevia.ncp.core.entity.ConnSession;
import com.pelbevia.ncp.core.entity.Session;
import com.pelbevia.ncp.core.service.CoreService;
import com.pelbevia.ncp.service.entity.ncpapi.base.CloseBody;
import com.pelbevia.ncp.service.entity.ncpapi.base.CmdBody;
import com.pelbevia.ncp.service.entity.ncpapi.base.CmdPojo;
import com.pelbevia.ncp.service.entity.ncpapi.base.ConnBody;
import com.pelbevia.ncp.service.entity.ncpapi.base.ConnRspBody;
import com.pelbevia.ncp.service.entity.ncpapi.base.EndFlagPojo;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

import static com.pelbevia.ncp.core.common.Constant.NOKAFKAPARTITION;

/**
 * 核心服务的连接、发送指令、关闭会话接口
 */
@Controller
@RequestMapping("/core")
public class NcpController {
    @Autowired
    private CoreService coreService;
    private static final Logger logger = LoggerFactory.getLogger(NcpController.class);


    /**
     * @description 连接设备且立即返回执行结果
     * @param param
     * @return com.pelbevia.ncp.service.entity.ncpapi.base.ConnRspBody
     */
    @RequestMapping(value = "/api/connectAndReturn", method = RequestMethod.POST)
    @ResponseBody
    public ConnRspBody connectAndReturn(@RequestBody ConnBody param) {
        ConnRspBody connRspBody = new ConnRspBody();
        String username = param.getUsername();
        String password = param.getPassword();
        String dev = param.getDev();
        int timeout = param.getTimeout();

        if (coreService.isAuth(username, password, timeout)) {
            Session session = coreService.connect(username, dev, timeout, NOKAFKAPARTITION);
            connRspBody.setInfomation(session.getInfomation());
            if (session.isConnected()) {
                // When the session connects, the response is replaced by the one sendCmd builds,
                // so the connect information set above survives only when the connection fails.
                connRspBody = coreService.sendCmd(session.getUuid(), param.getCmdPojos());
            }
            // The session is closed whether or not it connected, so no session opened by this
            // endpoint is kept for later calls.
            coreService.close(session.getUuid());
        } else {
            // A failed credential check skips connect entirely and returns only this message, with
            // no session id.
            String infomation = "鉴权失败，用户名或密码错误";
            connRspBody.setInfomation(infomation);
        }
        return connRspBody;
    }

    /*
     * @description 建立会话连接
     * @param param
     * @return com.pelbevia.ncp.service.entity.ncpapi.base.ConnRspBody
     */
    @RequestMapping(value = "/api/connect", method = RequestMethod.POST)
    @ResponseBody
    public ConnRspBody connect(@RequestBody ConnBody param){
        ConnRspBody connRspBody = new ConnRspBody();
        // Starting from false means both an auth failure and a failed connection report not
        // connected.
        connRspBody.setConnect(false);
        String username = param.getUsername();
        String password = param.getPassword();
        String dev = param.getDev();
        int timeout = param.getTimeout();

        if(coreService.isAuth(username, password, timeout)){
            Session session= coreService.connect(username, dev, timeout,NOKAFKAPARTITION);
            connRspBody.setInfomation(session.getInfomation());
            if(session.isConnected()){
                // Only a connected session exposes its id; callers pass this id to sendCmd and
                // close.
                connRspBody.setSessionId(session.getUuid());
                connRspBody.setConnect(true);
            }
        }else {
            String infomation="鉴权失败，用户名或密码错误";
            connRspBody.setInfomation(infomation);
        }

        //将param的内容填入connRsp中
        connRspBody.setCmdPojos(param.getCmdPojos());

        return connRspBody;
    }

    /**
     * @description 通过已创建的sessionId发送指令
     * @param param
     * @return com.pelbevia.ncp.service.entity.ncpapi.base.ConnRspBody
     */
    @RequestMapping(value = "/api/sendCmd", method = RequestMethod.POST)
    @ResponseBody
    public ConnRspBody sendCmd(@RequestBody CmdBody param){
        List<CmdPojo> cmdPojos = param.getCmdPojos();
        String sessionId = param.getSessionId();
        // No credential check happens here; the session id alone selects the session, and
        // CoreService builds the whole response.
        ConnRspBody connRspBody = coreService.sendCmd(sessionId, cmdPojos);

        return connRspBody;
    }

    /**
     * @description 关闭sessionId指向的会话
     * @param param
     * @return com.pelbevia.ncp.service.entity.ncpapi.base.ConnRspBody
     */
    @RequestMapping(value = "/api/close", method = RequestMethod.POST)
    @ResponseBody
    public ConnRspBody close(@RequestBody CloseBody param){
        ConnRspBody connRspBody = new ConnRspBody();
        String sessionId = param.getSessionId();
        // close returns a status string, which becomes the response's information text.
        String close = coreService.close(sessionId);
        connRspBody.setInfomation(close);

        return connRspBody;
    }

    /**
     * @description 获取核心中储存的所有会话信息
     * @return java.util.List<com.pelbevia.ncp.core.entity.ConnSession>
     */
    @RequestMapping(value = "/api/getSessions", method = RequestMethod.POST)
    @ResponseBody
    public List<ConnSession> getSessions() throws ParseException {
        // A ParseException from CoreService is declared and passes to Spring unchanged.
        List<ConnSession> connSessions = coreService.getConnSessions();
        return connSessions;
    }

    @RequestMapping(value = "/api/return", method = RequestMethod.GET)
    @ResponseBody
    public ConnBody turn() {
        logger.info("sessionId: {} {} {} {} {} {}","10.10.1.28","123456789","test01","连接中","ls -l","下发完成");
        System.out.println("aaa");
        // Builds two commands in list order, ll then locale, each with timeout 5 and its own
        // EndFlagPojo, plus fixed device, user and session timeout values.
        ConnBody connBody = new ConnBody();
        CmdPojo cmdPojo = new CmdPojo();
        EndFlagPojo endFlagPojo = new EndFlagPojo();
        endFlagPojo.setEnd("zxt");
        cmdPojo.setCmd("ll");
        cmdPojo.setTimeout(5);
        cmdPojo.setEndFlagPojo(endFlagPojo);

        CmdPojo cmdPojo1 = new CmdPojo();
        EndFlagPojo endFlagPojo1 = new EndFlagPojo();
        cmdPojo1.setCmd("locale");
        cmdPojo1.setTimeout(5);
        endFlagPojo1.setEnd("Sss");
        cmdPojo1.setEndFlagPojo(endFlagPojo1);

        List<CmdPojo> cmdPojos = new ArrayList<>();
        cmdPojos.add(cmdPojo);
        cmdPojos.add(cmdPojo1);
        connBody.setCmdPojos(cmdPojos);
        connBody.setDev("5gms");
        connBody.setUsername("demo_user");
        connBody.setPassword("<PASSWORD>");
        connBody.setTimeout(20);

        return connBody;

    }
}
