/*
 * Turns one decoded request into one reply message by dispatching on the operation string to a
 * handler. Each handler rebuilds the typed body from the generic payload and calls CoreService. It
 * then wraps the outcome in a fresh NcpApiKafkaMsg whose status names the finished operation.
 * Sessions come from CoreService.connect and are later named by the session id carried in the
 * bodies.
 */
package com.pelbevia.ncp.core.controller.kafka;

import com.alibaba.fastjson.JSON;
import com.pelbevia.ncp.core.entity.Session;
import com.pelbevia.ncp.core.service.CoreService;
import com.pelbevia.ncp.service.entity.ncpapi.base.CloseBody;
import com.pelbevia.ncp.service.entity.ncpapi.base.CmdBody;
import com.pelbevia.ncp.service.entity.ncpapi.base.CmdPojo;
import com.pelbevia.ncp.service.entity.ncpapi.base.ConnBody;
import com.pelbevia.ncp.service.entity.ncpapi.base.ConnRspBody;
import com.pelbevia.ncp.service.entity.ncpapi.kafka.NcpApiKafkaMsg;

import java.util.List;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class NcpApiKafkaDefinition {

    @Autowired
    private CoreService coreService;

    public NcpApiKafkaMsg handleMessage(ConsumerRecord<String, NcpApiKafkaMsg> record) {
        NcpApiKafkaMsg value = record.value();
        NcpApiKafkaMsg result = null;

        // Matching is exact and case-sensitive; any operation other than "conn", "cmd" or "close"
        // leaves result null, and that null is what the caller receives.
        if (value.getOpterate().equals("conn")) {
            result = conn(record);
        } else if (value.getOpterate().equals("cmd")) {
            result = cmd(record);
        } else if (value.getOpterate().equals("close")) {
            result = close(record);
        }
        return result;
    }

    private NcpApiKafkaMsg close(ConsumerRecord<String, NcpApiKafkaMsg> record) {
        NcpApiKafkaMsg value = record.value();
        Object object = value.getObject();
        // getObject is typed Object, so the payload is written back to JSON and parsed as
        // CloseBody to read its fields by type.
        String s = JSON.toJSONString(object);
        CloseBody closeBody = JSON.parseObject(s, CloseBody.class);
        ConnRspBody connRspBody = new ConnRspBody();
        String sessionId = closeBody.getSessionId();
        // The text CoreService returns for the close becomes the reply's information; the reply
        // reuses ConnRspBody with no session id or connect flag set.
        String close = coreService.close(sessionId);
        connRspBody.setInfomation(close);

        NcpApiKafkaMsg ncpApiKafkaMsg = new NcpApiKafkaMsg();
        ncpApiKafkaMsg.setObject(connRspBody);
        ncpApiKafkaMsg.setStatus("close_completed");
        return ncpApiKafkaMsg;
    }

    private NcpApiKafkaMsg cmd(ConsumerRecord<String, NcpApiKafkaMsg> record) {
        NcpApiKafkaMsg value = record.value();
        Object object = value.getObject();

        String s = JSON.toJSONString(object);
        CmdBody cmdBody = JSON.parseObject(s, CmdBody.class);
        List<CmdPojo> cmdPojos = cmdBody.getCmdPojos();
        String sessionId = cmdBody.getSessionId();
        // cmdPojos and sessionId go to CoreService unchanged, and the ConnRspBody it builds is
        // sent back as is.
        ConnRspBody connRspBody = coreService.sendCmd(sessionId, cmdPojos);

        NcpApiKafkaMsg ncpApiKafkaMsg = new NcpApiKafkaMsg();
        ncpApiKafkaMsg.setObject(connRspBody);
        ncpApiKafkaMsg.setStatus("cmd_completed");
        return ncpApiKafkaMsg;
    }

    public NcpApiKafkaMsg conn(ConsumerRecord<String, NcpApiKafkaMsg> record) {

        NcpApiKafkaMsg value = record.value();
        Object object = value.getObject();
        String s = JSON.toJSONString(object);
        ConnBody connBody = JSON.parseObject(s, ConnBody.class);
        ConnRspBody connRspBody = new ConnRspBody();
        // Starts false and only turns true when authentication passes and the new session reports
        // itself connected.
        connRspBody.setConnect(false);
        String username = connBody.getUsername();
        String password = connBody.getPassword();
        String dev = connBody.getDev();
        int timeout = connBody.getTimeout();
        int partition = record.partition();
        // timeout is handed to the auth check as well as to connect; connect also gets the
        // record's partition.
        if (coreService.isAuth(username, password, timeout)) {
            Session session = coreService.connect(username, dev, timeout, partition);
            // The session's information is copied whether or not it connected; only a connected
            // session adds its uuid as session id.
            connRspBody.setInfomation(session.getInfomation());
            if (session.isConnected()) {
                connRspBody.setSessionId(session.getUuid());
                connRspBody.setConnect(true);
            }
        } else {
            String infomation = "鉴权失败，用户名或密码错误";
            connRspBody.setInfomation(infomation);
        }

    // Runs on every path, including failed authentication, so the request's command list is always
    // echoed in the reply.
    connRspBody.setCmdPojos(connBody.getCmdPojos());


        NcpApiKafkaMsg ncpApiKafkaMsg = new NcpApiKafkaMsg();
        ncpApiKafkaMsg.setObject(connRspBody);
        ncpApiKafkaMsg.setStatus("conn_completed");
        return ncpApiKafkaMsg;

    }
}
