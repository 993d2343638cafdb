/*
 * Creates an NcpLog from a class's slf4j logger, bound to the given session.
 */
package com.pelbevia.ncp.core.utils;

import com.pelbevia.ncp.core.entity.Session;

import org.slf4j.LoggerFactory;

public class NcpLogFactory {

    public static NcpLog getLogger(Class clazz, Session session){

        return new NcpLog(LoggerFactory.getLogger(clazz),session);
    }
}
