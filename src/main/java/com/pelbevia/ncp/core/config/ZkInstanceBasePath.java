package com.pelbevia.ncp.core.config;

import com.alibaba.cloud.nacos.NacosDiscoveryProperties;
import com.pelbevia.ncp.core.utils.ZkUtil;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.ApplicationRunner;
import org.springframework.stereotype.Component;

/**
 * @ClassName: ZkInstanceBasePath
 * @Description 设置zk中相关的值
 */
@Component
public class ZkInstanceBasePath implements ApplicationRunner {

    //自动注入 nacosDiscoveryProperties以获取ip地址等信息
    @Autowired
    private NacosDiscoveryProperties nacosDiscoveryProperties;

    //basePath表示ip_port  格式的字符串  其父节点为/  即 zk根目录下
    private String basePath;
    private String instanceIp;
    @Autowired
    private ZkUtil zkUtil;

    @Override
    public void run(ApplicationArguments args) throws Exception {
        // basePath stays null until run() executes, so getBasePath() returns null before then.
        basePath = nacosDiscoveryProperties.getIp() + "_" + nacosDiscoveryProperties.getPort();

        //将信息存入zk中
        zkUtil.createPerNode("/" + basePath, "value");
    }

    /**
     * Reads the ip from the Nacos properties on every call instead of from a stored field.
     */
    public String getInstanceIp() {
        return nacosDiscoveryProperties.getIp();
    }

    public String getBasePath() {
        return basePath;
    }


    public void setBasePath(String basePath) {
        this.basePath = basePath;
    }

}
