/*
 * Boots the Spring application and turns on Feign clients, scanning only
 * com.pelbevia.ncp.service.feign and its subpackages, where ResourceServiceSender is declared.
 */
package com.pelbevia.ncp.core;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.cloud.openfeign.EnableFeignClients;

@SpringBootApplication
@EnableFeignClients(basePackages = "com.pelbevia.ncp.service.feign")
public class NcpCoreApplication {

    public static void main(String[] args) {
        SpringApplication.run(NcpCoreApplication.class, args);
    }
}
