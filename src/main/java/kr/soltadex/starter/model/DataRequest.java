package kr.soltadex.starter.model;

import com.alibaba.fastjson.JSONObject;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * The platform's request envelope; the call's own fields are in data.
 */
@Data
@Accessors(chain = true)
public class DataRequest {
    private String id;
    private String method;
    private String sign;
    private String source;
    private String timestamp;
    private String access_key;
    private JSONObject data;
}
