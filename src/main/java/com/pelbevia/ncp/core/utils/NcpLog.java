/*
 * Wraps an slf4j Logger so that every line starts with the session's uuid, optionally preceded by
 * a fixed marker.
 */
package com.pelbevia.ncp.core.utils;

import com.pelbevia.ncp.core.entity.Session;

import org.slf4j.Logger;

public class NcpLog {

    private Logger  logger;

    private Session session;

    private static final String split = " ";

    private static final String LOGSTASHFILTER = " log ";



    public NcpLog(Logger logger,Session session){
        this.logger = logger;
        this.session = session;
    }

    /**
     * msg[0] holds the text and must be given. A second argument equal to "true" adds the marker:
     * for uuid abc, info("up","true") logs " log abc up" and info("up") logs "abc up". Any further
     * arguments are ignored.
     */
    public void info(String... msg){
        if(msg.length>1 && msg[1].equals("true")){
            logger.info(LOGSTASHFILTER + session.getUuid() + split + msg[0]);
        }else {
            logger.info(session.getUuid() + split + msg[0]);
        }
    }

    /**
     * Uses the same format as info at debug level, and error and warn below do likewise.
     */
    public void debug(String... msg){
        if(msg.length>1 && msg[1].equals("true")) {
            logger.debug(LOGSTASHFILTER + session.getUuid() + split + msg[0]);
        }else {
            logger.debug(session.getUuid() + split + msg[0]);
        }
    }

    public void error(String... msg){
        if(msg.length>1 && msg[1].equals("true")) {
            logger.error(LOGSTASHFILTER + session.getUuid() + split + msg[0]);
        }else {
            logger.error(session.getUuid() + split + msg[0]);
        }
    }

    public void warn(String... msg){
        if(msg.length>1 && msg[1].equals("true")) {
            logger.warn(LOGSTASHFILTER + session.getUuid() + split + msg[0]);
        }else {
            logger.warn(session.getUuid() + split + msg[0]);
        }
    }
}
