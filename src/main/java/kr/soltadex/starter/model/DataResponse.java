package kr.soltadex.starter.model;

import com.alibaba.fastjson.JSONObject;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * The platform's answer envelope; data is empty until set.
 */
@Data
@Accessors(chain = true)
public class DataResponse {
    private String id;
    private Status status;
    private String code;
    private String msg;
    private JSONObject data = new JSONObject();
}
