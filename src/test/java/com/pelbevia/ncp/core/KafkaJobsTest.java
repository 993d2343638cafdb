/*
 * End-to-end checks of the Kafka interface against the embedded broker of NcpTestBase. One test
 * runs the demo client and follows its conn, cmd and close replies on topic-ncp-client, then the
 * session records on topic-ncp-web. The other writes raw JSON requests to partition 1 of
 * topic-ncp-server and expects refusals back on that same partition. Every wait goes through
 * await, which reads a topic with a fresh consumer group until a predicate matches or 60 seconds
 * pass.
 */
package com.pelbevia.ncp.core;

import static org.assertj.core.api.Assertions.assertThat;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.pelbevia.ncp.core.common.NcpKafkaClientDemo;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

import org.apache.kafka.clients.consumer.Consumer;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.apache.kafka.common.serialization.StringSerializer;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.kafka.test.EmbeddedKafkaBroker;
import org.springframework.kafka.test.utils.KafkaTestUtils;

class KafkaJobsTest extends NcpTestBase {

    @Autowired
    private EmbeddedKafkaBroker broker;
    @Autowired
    private NcpKafkaClientDemo demo;

    @Test
    void demoRunsConnCmdCloseAndSessionRecordsGoOut() {
        // The waits below expect demo.test() to produce, for device test01, a connected reply, a
        // command reply and a close reply.
        demo.test();
        JSONObject conn = await("topic-ncp-client", m -> "conn_completed".equals(m.getString("status"))
                && m.getJSONObject("object").getBooleanValue("connect"));
        // The topics also hold messages from other tests, so this session id ties the later cmd,
        // close and web records to this run.
        String sessionId = conn.getJSONObject("object").getString("sessionId");
        JSONObject cmd = await("topic-ncp-client", m -> "cmd_completed".equals(m.getString("status"))
                && sessionId.equals(m.getJSONObject("object").getString("sessionId")));
        // The fake device answers an unknown line with "unknown: " plus the line, so the first
        // result must contain "unknown: ls".
        assertThat(cmd.getJSONObject("object").getJSONArray("resPojos").getJSONObject(0).getString("res")).contains("unknown: ls");
        JSONObject close = await("topic-ncp-client", m -> "close_completed".equals(m.getString("status"))
                && ("关闭会话： " + sessionId).equals(m.getJSONObject("object").getString("infomation")));
        // each reply comes back on its request's partition, where the client sends the next one
        assertThat(List.of(cmd.getIntValue("partition"), close.getIntValue("partition"))).containsOnly(conn.getIntValue("partition"));
        // Both the add record and the update record for this session must reach topic-ncp-web,
        // each naming device test01.
        for (String opterate : new String[] {"addsessioninfo", "updatesessioninfo"}) {
            JSONObject record = await("topic-ncp-web", m -> opterate.equals(m.getString("opterate"))
                    && sessionId.equals(m.getJSONObject("object").getString("suuid")));
            assertThat(record.getJSONObject("object").getString("devName")).isEqualTo("test01");
        }
    }

    @Test
    void plainJsonRequestsGetTheirRefusals() {
        Map<String, Object> props = KafkaTestUtils.producerProps(broker);
        try (KafkaProducer<String, String> producer = new KafkaProducer<>(props, new StringSerializer(), new StringSerializer())) {
            // Partition 1 and a null key are set explicitly so the reply partition can be checked.
            // This request names a session that does not exist and carries an empty command list.
            producer.send(new ProducerRecord<>("topic-ncp-server", 1, null, "{\"opterate\":\"cmd\",\"object\":{\"sessionId\":\"kafka-nope\",\"cmdPojos\":[]}}"));
            // Connects to test01 as demo_user with a password the resource service does not hold;
            // the marker command makes the refusal easy to find.
            producer.send(new ProducerRecord<>("topic-ncp-server", 1, null, "{\"opterate\":\"conn\",\"object\":"
                    + conn("test01", "kafka-wrong", "[{\"cmd\":\"marker-wrong-password\"}]") + "}"));
        }
        // The unknown session's reply reads 不存在的会话 and must come back on partition 1.
        assertThat(await("topic-ncp-client", m -> "cmd_completed".equals(m.getString("status"))
                && "不存在的会话".equals(m.getJSONObject("object").getString("infomation"))).getIntValue("partition")).isEqualTo(1);
        // The refusal is found by the marker text anywhere in the message, so this relies on the
        // reply echoing the request's command list.
        JSONObject refused = await("topic-ncp-client", m -> "conn_completed".equals(m.getString("status"))
                && m.toJSONString().contains("marker-wrong-password"));
        assertThat(refused.getJSONObject("object").getString("infomation")).isEqualTo("鉴权失败，用户名或密码错误");
        assertThat(refused.getJSONObject("object").getBooleanValue("connect")).isFalse();
        assertThat(refused.getIntValue("partition")).isEqualTo(1);
    }

    /**
     * Each call uses a random group id, so the consumer starts from the earliest offset and also
     * sees messages sent before it subscribed, including those of earlier tests; the predicates
     * must therefore be specific.
     */
    private JSONObject await(String topic, Predicate<JSONObject> wanted) {
        Map<String, Object> props = KafkaTestUtils.consumerProps(UUID.randomUUID().toString(), "false", broker);
        List<String> seen = new ArrayList<>();
        try (Consumer<String, String> consumer = new KafkaConsumer<>(props, new StringDeserializer(), new StringDeserializer())) {
            consumer.subscribe(List.of(topic));
            long end = System.currentTimeMillis() + 60_000;
            while (System.currentTimeMillis() < end) {
                for (ConsumerRecord<String, String> record : consumer.poll(Duration.ofMillis(500))) {
                    seen.add(record.value());
                    // Null values and messages without an object field are skipped, so predicates
                    // can read getJSONObject("object") without a null check.
                    JSONObject message = record.value() == null ? null : JSON.parseObject(record.value());
                    if (message != null && message.getJSONObject("object") != null && wanted.test(message)) {
                        // The record's partition is added to the returned message so tests can
                        // compare partitions across replies.
                        message.put("partition", record.partition());
                        return message;
                    }
                }
            }
        }
        // On timeout, every value read is listed in the failure to show what did arrive.
        throw new AssertionError("not seen on " + topic + ": " + seen);
    }
}
