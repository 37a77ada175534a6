package kr.soltadex.pay.weixin.service;

import com.alibaba.fastjson.JSONObject;

import org.springframework.stereotype.Component;

/**
 * Routes a callback by platform code to that platform's PayCallBackTemplate bean, passing the
 * scene on.
 */
@Component
public interface PayCallBack {

    /**
     * 处理回调处理方案
     *
     * @param param    参数
     * @param platform 平台编号
     * @param scene    操作场景
     * @return
     */
    public String dispose(JSONObject param, String platform, String scene);

}
