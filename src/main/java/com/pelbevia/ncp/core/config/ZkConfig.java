/*
 * Creates the shared ZooKeeper client bean and hands it out only after its watcher has released
 * the latch within the timeout; Spring calls close on it at shutdown.
 */
package com.pelbevia.ncp.core.config;

import com.pelbevia.ncp.core.utils.ZkSessionWacher;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.zookeeper.ZooKeeper;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * zk客户端，连接成功后才交给其他组件使用
 */
@Configuration
public class ZkConfig {

    @Bean(name = "zkClient", destroyMethod = "close")
    public ZooKeeper zkClient(@Value("${zookeeper.address}") String address,
                              @Value("${zookeeper.timeout}") int timeout) throws Exception {
        CountDownLatch countDownLatch = new CountDownLatch(1);
        ZooKeeper zooKeeper = new ZooKeeper(address, timeout, new ZkSessionWacher(countDownLatch));
        // The same number serves as the session timeout and as the wait in milliseconds, so a
        // value of 5000 gives up after five seconds.
        if (!countDownLatch.await(timeout, TimeUnit.MILLISECONDS)) {
            // A bean method that throws leaves no registered bean, so its destroy method close
            // would never run; closing here releases the client that is still connecting.
            zooKeeper.close();
            throw new IllegalStateException("连接zk失败: " + address);
        }
        return zooKeeper;
    }
}
