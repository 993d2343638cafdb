/*
 * Runs a connect, command and close exchange over Kafka. test() sends a conn message to the server
 * topic on the default partition. onMessage1 then handles each reply that arrives on the client
 * topic: a conn_completed reply triggers a cmd message carrying the command list that came back in
 * the reply, a cmd_completed reply triggers a close message, and a close_completed reply is only
 * logged. Every follow-up goes to the server-topic partition whose number matches the partition
 * the reply arrived on.
 */
package com.pelbevia.ncp.core.common;

import com.alibaba.fastjson.JSON;
import com.pelbevia.ncp.service.entity.ncpapi.base.CloseBody;
import com.pelbevia.ncp.service.entity.ncpapi.base.CmdBody;
import com.pelbevia.ncp.service.entity.ncpapi.base.CmdPojo;
import com.pelbevia.ncp.service.entity.ncpapi.base.ConnBody;
import com.pelbevia.ncp.service.entity.ncpapi.base.ConnRspBody;
import com.pelbevia.ncp.service.entity.ncpapi.kafka.NcpApiKafkaMsg;

import java.util.ArrayList;
import java.util.List;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.kafka.annotation.KafkaListener;
import org.springframework.kafka.core.KafkaTemplate;
import org.springframework.stereotype.Component;

/**
 * kafka消息的生产者及消费者
 */
@Component
public class NcpKafkaClientDemo {
    @Autowired
    private KafkaTemplate<String, NcpApiKafkaMsg> kafkaTemplate;

    private static final Logger logger = LoggerFactory.getLogger(NcpKafkaClientDemo.class);

    private static final String topic_server = "topic-ncp-server";
    private static final String topic_client = "topic-ncp-client";
    private List<String> cmds = new ArrayList<>();

    /**
     * @description 监听客户端topic，按消息状态继续发送指令消息或关闭消息
     * @param record
     */
    @KafkaListener(topics = {topic_client})
    public void onMessage1(ConsumerRecord<String, NcpApiKafkaMsg> record) {
        System.out.println("简单消费：" + record.topic() + "-" + record.partition() + "-" + record.offset() + "-" + record.value());
        System.out.println("value" + record.value());
        NcpApiKafkaMsg value = record.value();
        // Turning the payload into JSON and parsing it again converts whatever object it holds
        // into a ConnRspBody, matching fields by name; all three branches read the session id from
        // it.
        String s = JSON.toJSONString(value.getObject());
        //反序列化为 ConnRspBody对象
        ConnRspBody connRspBody = JSON.parseObject(s, ConnRspBody.class);

        // Any status other than the three checked here is ignored and sends nothing.
        if (value.getStatus().equals("conn_completed")) {
            // These are the commands the connect reply carries back; NcpController.connect copies
            // the request's list into its response in the same way.
            List<CmdPojo> cmdPojos = connRspBody.getCmdPojos();
            CmdBody cmdBody = new CmdBody();
            cmdBody.setSessionId(connRspBody.getSessionId());
            cmdBody.setCmdPojos(cmdPojos);
            NcpApiKafkaMsg cmdKafkaMsg = new NcpApiKafkaMsg();
            cmdKafkaMsg.setOpterate("cmd");
            cmdKafkaMsg.setObject(cmdBody);
            //发送指令消息，使用接收消息所在的分区
            this.sendCmdOrCloseMessage(record.partition(), cmdKafkaMsg);

        } else if (value.getStatus().equals("cmd_completed")) {

            CloseBody closeBody = new CloseBody();
            closeBody.setSessionId(connRspBody.getSessionId());
            NcpApiKafkaMsg cmdKafkaMsg = new NcpApiKafkaMsg();
            cmdKafkaMsg.setOpterate("close");
            cmdKafkaMsg.setObject(closeBody);
            //发送关闭消息
            this.sendCmdOrCloseMessage(record.partition(), cmdKafkaMsg);
        } else if(value.getStatus().equals("close_completed")){
            logger.info("会话id: {}, {}",connRspBody.getSessionId(),connRspBody.getInfomation());
        }
    }


    /**
     * @description 发送连接消息
     * @param message
     */
    public void sendConnMessage(NcpApiKafkaMsg message) {
        //默认分区
        kafkaTemplate.send(topic_server, message);
    }


    /**
     * Sends with an explicit partition and a null key, so the record goes to the given partition
     * instead of one the partitioner picks.
     */
    public void sendCmdOrCloseMessage(int partition, NcpApiKafkaMsg message) {
        //指定分区
        kafkaTemplate.send(topic_server, partition, null, message);
    }


    public void test() {
        System.out.println("执行测试");
        //构建ncpapi消息
        NcpApiKafkaMsg message = new NcpApiKafkaMsg();
        //为消息设置指令状态
        message.setOpterate("conn");


        // Builds a sample connect request for device test01 with one command, ls, using timeout 20
        // for both the session and the command.
        ConnBody connBody = new ConnBody();
        connBody.setDev("test01");
        connBody.setUsername("demo_user");
        connBody.setPassword("<PASSWORD>");
        connBody.setTimeout(20);
        List<CmdPojo> cmdPojos = new ArrayList<>();
        CmdPojo cmdPojo = new CmdPojo();
        cmdPojo.setCmd("ls");
        cmdPojo.setTimeout(20);
        cmdPojos.add(cmdPojo);
        //将连接信息存入消息体中
        message.setObject(connBody);
        // Attaching the list after setObject still works because the message holds a reference to
        // this same ConnBody, not a copy made at setObject time.
        connBody.setCmdPojos(cmdPojos);
        //发送初始消息
        this.sendConnMessage(message);
    }
}
