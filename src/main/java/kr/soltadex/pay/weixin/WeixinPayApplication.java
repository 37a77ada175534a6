/*
 * Starts the payment service as a Spring Boot application that scans the whole kr.soltadex package
 * tree for components and Feign clients, registers with Eureka, and turns on the Swagger and
 * MongoDB starter setups. The main method then hands the running context to SpringUtils.
 */
package kr.soltadex.pay.weixin;

import kr.soltadex.common.util.spring.SpringUtils;
import kr.soltadex.starter.util.mongodb.EnableMongodbClient;
import kr.soltadex.starter.util.swagger.EnableSwaggerAutoConfig;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.cloud.context.config.annotation.RefreshScope;
import org.springframework.cloud.netflix.eureka.EnableEurekaClient;
import org.springframework.cloud.netflix.feign.EnableFeignClients;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.data.mongodb.core.MongoTemplate;

@SpringBootApplication
@EnableEurekaClient
@EnableSwaggerAutoConfig
@EnableMongodbClient
@ComponentScan(basePackages = "kr.soltadex")
@EnableFeignClients(basePackages = {"kr.soltadex"})
@RefreshScope
public class WeixinPayApplication {
    private static final Logger log = LogManager.getLogger(WeixinPayApplication.class);

    @Autowired
    MongoTemplate mongoTemplate;

    public static void main(String[] args) {

        // The context is passed on only after run returns, so code that looks beans up through
        // SpringUtils during startup would not find it yet.
        SpringUtils.setApplicationContext(SpringApplication.run(WeixinPayApplication.class, args));

    }


}
