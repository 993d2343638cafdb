/*
 * Session record: its id suuid, the device and user names, a connected flag held as an int, the
 * Kafka partition id, the node's IP and the time of the last update.
 */
package com.pelbevia.ncp.service.entity.log;

import java.time.LocalDateTime;

public class SessionInfo {
    private String suuid;
    private String devName;
    /**
     * An int rather than a boolean, so its meaning rests on the codes the writer uses; it is 0
     * when unset.
     */
    private int connected;
    private int kafkaPartitionId;
    private String nodeIp;
    private String userName;
    /**
     * LocalDateTime carries no zone, so the value is read in whatever zone wrote it. Jackson in
     * JSONUtil can map this type once findAndRegisterModules has found a Java time module.
     */
    private LocalDateTime updTimestamp;

    public String getSuuid() {
        return suuid;
    }

    public void setSuuid(String suuid) {
        this.suuid = suuid;
    }

    public String getDevName() {
        return devName;
    }

    public void setDevName(String devName) {
        this.devName = devName;
    }

    public int getConnected() {
        return connected;
    }

    public void setConnected(int connected) {
        this.connected = connected;
    }

    public int getKafkaPartitionId() {
        return kafkaPartitionId;
    }

    public void setKafkaPartitionId(int kafkaPartitionId) {
        this.kafkaPartitionId = kafkaPartitionId;
    }

    public String getNodeIp() {
        return nodeIp;
    }

    public void setNodeIp(String nodeIp) {
        this.nodeIp = nodeIp;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public LocalDateTime getUpdTimestamp() {
        return updTimestamp;
    }

    public void setUpdTimestamp(LocalDateTime updTimestamp) {
        this.updTimestamp = updTimestamp;
    }
}
