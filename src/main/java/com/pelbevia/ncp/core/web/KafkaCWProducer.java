/*
 * Publishes session records to the Kafka topic topic-ncp-web, logging each one as fastjson text
 * first. KafkaTemplate.send does not wait for the broker, so the method returns before delivery.
 */
package com.pelbevia.ncp.core.web;

import com.alibaba.fastjson.JSON;
import com.pelbevia.ncp.service.entity.ncpapi.kafka.NcpApiKafkaMsg;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.kafka.core.KafkaTemplate;
import org.springframework.stereotype.Component;

/**
 * 会话记录发往 topic-ncp-web
 */
@Component
public class KafkaCWProducer {
    @Autowired
    private KafkaTemplate<String, NcpApiKafkaMsg> kafkaTemplate;

    private static final Logger logger = LoggerFactory.getLogger(KafkaCWProducer.class);

    public void sendMessage(NcpApiKafkaMsg ncpApiKafkaMsg) {
        logger.info("send session info {}", JSON.toJSONString(ncpApiKafkaMsg));
        // No key is given, so the producer's partitioner chooses the partition.
        kafkaTemplate.send("topic-ncp-web", ncpApiKafkaMsg);
    }
}
