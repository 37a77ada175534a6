/*
 * Sends the platform's request envelope as JSON by POST to one service and parses the reply into a
 * response envelope. Each subclass fixes the service's base address from a setting, and callers
 * add the path.
 */
package kr.soltadex.business.common.agent;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;

import kr.soltadex.common.exception.CommonException;
import kr.soltadex.common.util.HttpClient;
import kr.soltadex.starter.model.DataRequest;
import kr.soltadex.starter.model.DataResponse;

import okhttp3.MediaType;

/**
 * POSTs the platform's request envelope to one service, at its address plus the path.
 */
public abstract class BaseAgent {

    private static final MediaType JSON_TYPE = MediaType.parse("application/json; charset=utf-8");

    private final String service_url;

    protected BaseAgent(String service_url) {
        this.service_url = service_url;
    }

    /**
     * The answer's data.
     */
    public JSONObject getData(JSONObject data, String path) {
        // Wraps data in a new envelope whose other fields stay null, and answers only the reply's
        // data.
        return callRest(new DataRequest().setData(data), path).getData();
    }

    public DataResponse callRest(DataRequest request, String path) {
        HttpClient http_client = new HttpClient();
        try {
            // The path is appended to the address with nothing between them, so any separating
            // slash must come from one of the two.
            String body = http_client.send(service_url + path,
                    http_client.getRequestBody(JSON_TYPE, JSON.toJSONString(request)));
            return JSON.parseObject(body, DataResponse.class);
        } catch (IOException e) {
            // A failed call or a non-2xx status ends here as a CommonException with code "-1" that
            // names the full URL.
            throw new CommonException("call " + service_url + path + " error:" + e.getLocalizedMessage());
        }
    }
}
