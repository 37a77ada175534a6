package kr.soltadex.pay.weixin.service;

import com.alibaba.fastjson.JSONObject;

import org.springframework.stereotype.Component;

/**
 * Payment entry point; the implementation picks a PayTemplate from the platform's platform_code.
 */
@Component
public interface Pay {

    /**
     * 支付
     *
     * @param platform
     * @param param
     */
    public JSONObject callPay(PayPlatform platform, JSONObject param);

}
