package kr.soltadex.pay.weixin.service.impl;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import kr.soltadex.pay.weixin.service.WeixinPay;

import org.springframework.stereotype.Service;

/**
 * WeixinPay hooks for retail orders, registered as a service bean.
 */
@Service
public class RetailOrder implements WeixinPay {

    /**
     * 获取支付微信订单信息
     *
     * @param extra_param
     * @return
     */
    @Override
    public Map<String, Object> getPayData(JSONObject extra_param) {


        return null;
    }

    /**
     *  下单成功后操作
     * @param extra_param
     */
    @Override
    public void unifiedOrderSuccess(JSONObject extra_param) {

    }

    /**
     * 签名接口
     * @param extra_param
     */
    @Override
    public Map<String, Object> getBeforeSignData(JSONObject extra_param) {
        return null;
    }
}
