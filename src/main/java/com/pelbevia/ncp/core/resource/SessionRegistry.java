/*
 * Keeps live sessions in one static Guava cache keyed by the session uuid. The static insert and
 * remove methods can be called without the bean. The instance methods look up one session or take
 * a list snapshot of all of them.
 */
package com.pelbevia.ncp.core.resource;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.pelbevia.ncp.core.entity.Session;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentMap;

import javax.annotation.PostConstruct;

import org.springframework.stereotype.Component;

@Component
public class SessionRegistry {
    @PostConstruct
    public void init() {
        sessionRegistry = this;
    }
    private static SessionRegistry sessionRegistry ;
    /**
     * Static and unbounded: a session leaves only when it is closed or its connection drops, so a
     * live session is never evicted.
     */
    public static Cache<String, Session> sessionCache= CacheBuilder.newBuilder().recordStats().build();

    /**
     * put replaces any session already stored under the same uuid. CoreService.connect draws uuids
     * at random, so in practice each key is new.
     */
    public static void insertSession(Session session){
        String sessionId = session.getUuid();
        sessionCache.put(sessionId,session);
    }

    /**
     * Removing an id that is not present does nothing.
     */
    public static void removeSession(Session session){
        String sessionId = session.getUuid();
        sessionCache.asMap().remove(sessionId);
    }

    /**
     * Returns null for an unknown id; CoreService.close turns that into a "不存在的会话" reply.
     */
    public Session getSession(String sessionId){
        return sessionCache.getIfPresent(sessionId);
    }

    /**
     * Copies the values into a new list, so later inserts or removals do not change the list
     * returned here. The Session objects themselves are shared, not copied.
     */
    public List<Session> getSessions(){
        ConcurrentMap<String, Session> stringSessionConcurrentMap =  sessionCache.asMap();
        List<Session> sessions = new ArrayList<>();
        for(Session session : stringSessionConcurrentMap.values()){
            sessions.add(session);
        }
        return sessions;
    }
}
