package kr.soltadex.pay.weixin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.File;

import kr.soltadex.common.util.spring.SpringUtils;

import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.web.client.RestTemplate;

import standin.MongoStandIn;
import standin.PlatformStandIn;
import standin.WeixinPayStandIn;

/**
 * Starts, once for all tests, the stand-ins of stubs/ on ports of their own and the service as
 * its users start it, through WeixinPayApplication.main; Redis is the machine's, database 1.
 */
public abstract class RunningService {

    protected static final String URL = "http://127.0.0.1:18080";

    static {
        try {
            MongoStandIn.start(27018);
            WeixinPayStandIn.start(9444, WeixinPayStandIn.MCH_ID, WeixinPayStandIn.KEY, new File("stubs/keys"));
            PlatformStandIn.start(9101, 27018, "weixin_pay");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        System.setProperty("weixin.pay.domain", "127.0.0.1:9444");
        WeixinPayApplication.main(new String[]{"--server.port=18080", "--weixin.server.domain=" + URL,
                "--spring.data.mongodb.uri=mongodb://127.0.0.1:27018/weixin_pay", "--spring.redis.database=1",
                "--platform.url=http://127.0.0.1:9101"});
    }

    protected static MongoTemplate mongo() {
        return (MongoTemplate) SpringUtils.getBean("mongoTemplate");
    }

    protected static String get(String path) {
        return new RestTemplate().getForObject(URL + path, String.class);
    }

    /**
     * POSTs the platform's envelope with this data; the answer, parsed.
     */
    protected static JSONObject post(String path, JSONObject data) {
        return JSON.parseObject(post(path, new JSONObject().fluentPut("data", data).toJSONString(), MediaType.APPLICATION_JSON));
    }

    protected static String post(String path, String body, MediaType type) {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(type);
        return new RestTemplate().postForObject(URL + path, new HttpEntity<>(body, headers), String.class);
    }
}
