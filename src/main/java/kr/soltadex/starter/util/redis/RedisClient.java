/*
 * Wraps a StringRedisTemplate built on the injected connection factory, so keys and values travel
 * as plain strings. The value operations sit in one ValueOps instance held by each client.
 */
package kr.soltadex.starter.util.redis;

import com.alibaba.fastjson.JSON;

import java.util.concurrent.TimeUnit;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.connection.RedisConnectionFactory;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.stereotype.Component;

/**
 * Redis by string keys. An object is kept as its JSON and read back parsed, so a JSONObject comes
 * back a JSONObject.
 */
@Component
public class RedisClient {

    private final StringRedisTemplate template;

    private final ValueOps value_ops = new ValueOps();

    @Autowired
    public RedisClient(RedisConnectionFactory connection_factory) {
        template = new StringRedisTemplate(connection_factory);
    }

    public boolean exists(String key) {
        return template.hasKey(key);
    }

    public void remove(String key) {
        template.delete(key);
    }

    public ValueOps getValueOps() {
        return value_ops;
    }

    /**
     * Inner class, so each of its methods uses the outer client's template.
     */
    public class ValueOps {

        public String getValueString(String key) {
            return template.opsForValue().get(key);
        }

        public void setValueString(String key, String value) {
            template.opsForValue().set(key, value);
        }

        public void setValueStringWithExpire(String key, String value, long timeout, TimeUnit unit) {
            template.opsForValue().set(key, value, timeout, unit);
        }

        public Object getValueObject(String key) {
            String json = getValueString(key);
            // A missing key gives null. Otherwise fastjson parses the stored text, so an object
            // comes back as a JSONObject or JSONArray rather than its original class.
            return json == null ? null : JSON.parse(json);
        }

        public void setValueObjectWithExpire(String key, Object value, long seconds) {
            // Stored as JSON text that expires after the given number of seconds; 600, for
            // example, keeps it for ten minutes.
            setValueStringWithExpire(key, JSON.toJSONString(value), seconds, TimeUnit.SECONDS);
        }

        public void remove(String key) {
            // Delegates to the outer client, so both remove methods delete the same key.
            RedisClient.this.remove(key);
        }
    }
}
