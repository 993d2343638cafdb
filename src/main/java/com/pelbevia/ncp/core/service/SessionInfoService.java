/*
 * Turns a Session into a SessionInfo record and publishes it through KafkaCWProducer inside an
 * NcpApiKafkaMsg whose operation tag tells consumers whether to add or update. Both public methods
 * build the record with createSessionInfo, so the two message kinds carry the same fields apart
 * from the tag and the connected flag.
 */
package com.pelbevia.ncp.core.service;

import com.pelbevia.ncp.core.config.ZkInstanceBasePath;
import com.pelbevia.ncp.core.entity.Session;
import com.pelbevia.ncp.core.web.KafkaCWProducer;
import com.pelbevia.ncp.service.entity.log.SessionInfo;
import com.pelbevia.ncp.service.entity.ncpapi.kafka.NcpApiKafkaMsg;

import java.time.LocalDateTime;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class SessionInfoService {

    @Autowired
    private KafkaCWProducer kafkaProducer;
    @Autowired
    private ZkInstanceBasePath zkInstanceBasePath;

    public void addSessionInfo(Session session) {
        SessionInfo sessionInfo = createSessionInfo(session);
        NcpApiKafkaMsg ncpApiKafkaMsg = new NcpApiKafkaMsg();
        ncpApiKafkaMsg.setObject(sessionInfo);
        ncpApiKafkaMsg.setOpterate("addsessioninfo");
        kafkaProducer.sendMessage(ncpApiKafkaMsg);
    }

    private SessionInfo createSessionInfo(Session session){
        SessionInfo sessionInfo = new SessionInfo();
        sessionInfo.setSuuid(session.getUuid());
        sessionInfo.setDevName(session.getDev());
        // The boolean connection state is sent as an int: 1 when connected, 0 otherwise.
        if (session.isConnected()) {
            sessionInfo.setConnected(1);
        }else{
            sessionInfo.setConnected(0);
        }
        sessionInfo.setKafkaPartitionId(session.getPartition());
        // Records which node produced the message, using the instance IP from the ZooKeeper
        // base-path config, and stamps the local time when the record was built.
        sessionInfo.setNodeIp(zkInstanceBasePath.getInstanceIp());
        sessionInfo.setUserName(session.getUserName());
        sessionInfo.setUpdTimestamp(LocalDateTime.now());
        return sessionInfo;
    }

    public void updateSessionInfo(Session session){
        SessionInfo sessionInfo = createSessionInfo(session);
        // Overrides the flag set by createSessionInfo, so an update reports the session as
        // disconnected even if isConnected() is still true.
        sessionInfo.setConnected(0);
        NcpApiKafkaMsg ncpApiKafkaMsg = new NcpApiKafkaMsg();
        ncpApiKafkaMsg.setObject(sessionInfo);
        ncpApiKafkaMsg.setOpterate("updatesessioninfo");
        kafkaProducer.sendMessage(ncpApiKafkaMsg);
    }
}
