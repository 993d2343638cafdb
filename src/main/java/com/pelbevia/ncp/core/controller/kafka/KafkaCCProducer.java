package com.pelbevia.ncp.core.controller.kafka;

import com.alibaba.fastjson.JSON;
import com.pelbevia.ncp.service.entity.ncpapi.kafka.NcpApiKafkaMsg;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.kafka.core.KafkaTemplate;
import org.springframework.stereotype.Component;

@Component
public class KafkaCCProducer {
    @Autowired
    private KafkaTemplate<String, NcpApiKafkaMsg> kafkaTemplate;

    private static final Logger logger = LoggerFactory.getLogger(KafkaCCProducer.class);

    public void sendMessage(int partition, NcpApiKafkaMsg ncpApiKafkaMsg) {
        logger.info("send NcpApiKafkaMsg {}", JSON.toJSONString(ncpApiKafkaMsg));
        // Replies go to topic-ncp-client, the counterpart of topic-ncp-server that KafkaCSConsumer
        // reads, on the request's partition, where the client sends its follow-up requests. This
        // method does not wait for the send to finish.
        kafkaTemplate.send("topic-ncp-client", partition, null, ncpApiKafkaMsg);

    }
}
