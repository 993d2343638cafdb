/*
 * Acts as a ZooKeeper watcher that releases a waiting thread once the client connects. When the
 * session expires, it replaces the Spring bean definition named zkClient in the current web
 * application context. Any state other than SyncConnected and Expired, such as Disconnected, falls
 * through both branches and is ignored.
 */
package com.pelbevia.ncp.core.utils;

import java.util.concurrent.CountDownLatch;

import org.apache.zookeeper.WatchedEvent;
import org.apache.zookeeper.Watcher;
import org.apache.zookeeper.ZooKeeper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.web.context.ContextLoader;
import org.springframework.web.context.WebApplicationContext;

public class ZkSessionWacher implements Watcher {

    private static final Logger logger = LoggerFactory.getLogger(ZkSessionWacher.class);

    /**
     * This latch is counted down on each SyncConnected event, so a caller awaiting it blocks until
     * the first connection succeeds.
     */
    CountDownLatch countDownLatch = null;

    public ZkSessionWacher(CountDownLatch countDownLatch) {
        this.countDownLatch = countDownLatch;
    }

    @Override
    public void process(WatchedEvent watchedEvent) {
        // 连接成功时释放等待；会话过期时重新注册zkClient的bean定义
        if (Event.KeeperState.SyncConnected == watchedEvent.getState()) {
            countDownLatch.countDown();
        }
        else if (Event.KeeperState.Expired == watchedEvent.getState()) {
            logger.info("监听到zk发生Expired断开连接，正在重新连接zk");
            //获取已注册完毕的spring动态注册的zk的bean
            WebApplicationContext wac = ContextLoader
                    .getCurrentWebApplicationContext();
            ZooKeeper zooKeeper = wac.getBean("zkClient", ZooKeeper.class);
            // 重新注册一下
            DefaultListableBeanFactory defaultListableBeanFactory = (DefaultListableBeanFactory) wac.getAutowireCapableBeanFactory();
            // The old definition is removed before a new one is registered under the same name. In
            // DefaultListableBeanFactory this removal also drops the cached zkClient singleton,
            // and a plain definition of class ZooKeeper is then registered in its place.
            defaultListableBeanFactory.removeBeanDefinition("zkClient");
            BeanDefinitionBuilder beanDefinitionBuilder = BeanDefinitionBuilder.genericBeanDefinition(ZooKeeper.class);
            defaultListableBeanFactory.registerBeanDefinition("zkClient", beanDefinitionBuilder.getBeanDefinition());

        }
    }
}
