/*
 * Declares a single hook that handles callback parameters and returns a string result.
 */
package kr.soltadex.pay.weixin.service;

import com.alibaba.fastjson.JSONObject;

public interface WeixinPayCallBack {

    /**
     * 回调处理
     * @param extra_param
     * @return
     */
    public String callBack(JSONObject extra_param);

}
