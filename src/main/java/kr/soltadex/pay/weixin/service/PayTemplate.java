package kr.soltadex.pay.weixin.service;

import com.alibaba.fastjson.JSONObject;

/**
 * Beans are looked up by BasePay under the name platform_code plus "PayTemplate".
 */
public interface PayTemplate {

    /**
     * 支付
     * @param platform 支付平台
     * @param param    支付参数
     * @return
     */
    public JSONObject pay(PayPlatform platform, JSONObject param);
}
