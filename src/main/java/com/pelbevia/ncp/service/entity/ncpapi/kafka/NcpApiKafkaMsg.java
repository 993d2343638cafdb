/*
 * Kafka envelope: opterate names the request kind, such as conn or cmd; status names the outcome,
 * such as conn_completed; object carries the body, typed only as Object.
 */
package com.pelbevia.ncp.service.entity.ncpapi.kafka;

public class NcpApiKafkaMsg {
    private String opterate;
    private String status;
    private Object object;

    public String getOpterate() {
        return opterate;
    }

    public void setOpterate(String opterate) {
        this.opterate = opterate;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public Object getObject() {
        return object;
    }

    public void setObject(Object object) {
        this.object = object;
    }
}
