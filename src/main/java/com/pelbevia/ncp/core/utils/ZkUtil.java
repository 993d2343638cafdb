/*
 * Wraps the shared zkClient bean with helpers to create, check, read and count on ZooKeeper nodes,
 * storing all data as UTF-8 text. Checked ZooKeeper errors and interrupts are rethrown as
 * IllegalStateException carrying the path. There are two exceptions: an existing node on create is
 * only logged, and a version clash in addCount is retried.
 */
package com.pelbevia.ncp.core.utils;

import java.nio.charset.StandardCharsets;

import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.Watcher;
import org.apache.zookeeper.ZooDefs;
import org.apache.zookeeper.ZooKeeper;
import org.apache.zookeeper.data.Stat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * zk节点的增删改查
 */
@Component
public class ZkUtil {

    private static final Logger logger = LoggerFactory.getLogger(ZkUtil.class);

    @Autowired
    @Qualifier("zkClient")
    private ZooKeeper zkClient;

    /**
     * 创建持久节点，节点已存在时保留原节点
     */
    public void createPerNode(String path, String data) {
        create(path, data, CreateMode.PERSISTENT);
    }

    /**
     * 创建临时节点，随本实例的zk会话消失
     */
    public void createTmpNode(String path, String data) {
        create(path, data, CreateMode.EPHEMERAL);
    }

    private void create(String path, String data, CreateMode mode) {
        try {
            // Parents are not created here, so a missing parent path raises a KeeperException that
            // is rethrown; a null data argument throws NullPointerException before the call.
            zkClient.create(path, data.getBytes(StandardCharsets.UTF_8), ZooDefs.Ids.OPEN_ACL_UNSAFE, mode);
        } catch (KeeperException.NodeExistsException e) {
            // An existing node counts as success and keeps its old data; the new data is not
            // written.
            logger.info("节点{}已存在", path);
        } catch (KeeperException | InterruptedException e) {
            throw new IllegalStateException("创建节点失败 " + path, e);
        }
    }

    /**
     * Returns null when the node does not exist; passing watch as true registers zkClient's
     * default watcher.
     */
    public Stat exists(String path, boolean watch) {
        try {
            return zkClient.exists(path, watch);
        } catch (KeeperException | InterruptedException e) {
            throw new IllegalStateException("查询节点失败 " + path, e);
        }
    }

    public String getData(String path, Watcher watcher) {
        try {
            // A null watcher sets no watch; a missing node raises a KeeperException that is
            // rethrown as IllegalStateException.
            return new String(zkClient.getData(path, watcher, null), StandardCharsets.UTF_8);
        } catch (KeeperException | InterruptedException e) {
            throw new IllegalStateException("读取节点失败 " + path, e);
        }
    }

    /**
     * 计数节点加上delta（不小于0）并返回新值；按版本号更新，其他会话或节点同时修改时重读再试
     */
    public int addCount(String path, int delta) {
        // Optimistic update: the value and its version are read, then written back with that
        // version. If another writer changed the node in between, setData throws
        // BadVersionException and the loop reads again. Example: a node holding "3" with delta -5
        // gives Math.max(0, -2) = 0, while delta 2 gives 5. Non-numeric data throws
        // NumberFormatException, which this loop does not catch.
        while (true) {
            try {
                Stat stat = new Stat();
                int count = Math.max(0, Integer.parseInt(new String(zkClient.getData(path, null, stat), StandardCharsets.UTF_8)) + delta);
                zkClient.setData(path, String.valueOf(count).getBytes(StandardCharsets.UTF_8), stat.getVersion());
                return count;
            } catch (KeeperException.BadVersionException e) {
                logger.info("节点{}已被同时更新，重试", path);
            } catch (KeeperException | InterruptedException e) {
                throw new IllegalStateException("更新节点失败 " + path, e);
            }
        }
    }
}
