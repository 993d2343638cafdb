/*
 * Both calls return the resource service's raw JSON text, which callers parse themselves.
 */
package com.pelbevia.ncp.service.feign.resource;

import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * 资源服务的Feign客户端，地址取自配置 ncp.resource.url，应答为JSON文本
 */
@FeignClient(name = "ncp-resource", url = "${ncp.resource.url}")
public interface ResourceServiceSender {

    @GetMapping("/resource/queryUser")
    String queryUser(@RequestParam("username") String username);

    /**
     * The device lookup sends both username and dev as query parameters.
     */
    @GetMapping("/resource/queryDevInfo")
    String queryDevInfo(@RequestParam("username") String username, @RequestParam("dev") String dev);
}
