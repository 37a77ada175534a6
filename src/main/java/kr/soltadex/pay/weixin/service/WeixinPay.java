package kr.soltadex.pay.weixin.service;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

/**
 * Hooks for one order type: data for the Weixin order, the step after a successful order, and data
 * to sign.
 */
public interface WeixinPay {

    /**
     * 获取支付微信订单信息
     *
     * @param extra_param
     * @return
     */
    public Map<String, Object> getPayData(JSONObject extra_param);

    /**
     *  下单成功后操作
     * @param extra_param
     */
    public void unifiedOrderSuccess(JSONObject extra_param);

    /**
     * 签名接口
     * @param extra_param
     */
    public Map<String, Object> getBeforeSignData(JSONObject extra_param);
}
