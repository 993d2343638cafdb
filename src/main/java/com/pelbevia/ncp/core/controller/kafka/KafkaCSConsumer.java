/*
 * Receives request records through a Spring Kafka listener and prints each one to standard output.
 * It hands each record to NcpApiKafkaDefinition for the operation that record names, then passes
 * the returned message to KafkaCCProducer. Both collaborators are injected, and nothing is kept
 * between records here.
 */
package com.pelbevia.ncp.core.controller.kafka;

import com.pelbevia.ncp.service.entity.ncpapi.kafka.NcpApiKafkaMsg;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.kafka.annotation.KafkaListener;
import org.springframework.stereotype.Component;

@Component
public class KafkaCSConsumer {
    @Autowired
    NcpApiKafkaDefinition ncpApiKafkaDefinition;

    @Autowired
    KafkaCCProducer kafkaProducer;
    private static final Logger logger = LoggerFactory.getLogger(KafkaCSConsumer.class);


    /**
     * Each request from topic-ncp-server is handled and then answered with one reply message
     * through KafkaCCProducer, on the partition the request came from.
     */
    @KafkaListener(topics = "topic-ncp-server")
    public void onMessage1(ConsumerRecord<String, NcpApiKafkaMsg> record) {
          // Taken before handling so the reply can be addressed to the request's partition.
          int partition=record.partition();
        System.out.println("简单消费：" + record.topic() + "-" + record.partition() + "-" + record.offset() + "-" + record.value());
        System.out.println("value"+record.value());
        NcpApiKafkaMsg value=record.value();
        System.out.println(value.getOpterate());
        NcpApiKafkaMsg ncpApiKafkaMsg = null;
        try {
            ncpApiKafkaMsg=ncpApiKafkaDefinition.handleMessage(record);
        } catch (Exception e) {
            logger.error("消费失败，操作: " + value.getOpterate(), e);
            // Rethrowing after logging lets the listener container see the failure, and the send
            // below is skipped.
            throw e;
        }
        kafkaProducer.sendMessage(partition, ncpApiKafkaMsg);

    }
}
