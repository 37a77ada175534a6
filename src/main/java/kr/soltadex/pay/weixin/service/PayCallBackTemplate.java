package kr.soltadex.pay.weixin.service;

import com.alibaba.fastjson.JSONObject;

/**
 * Beans are looked up by name as platform code plus "PayCallBackTemplate".
 */
public interface PayCallBackTemplate {
    /**
     * 处理回调处理方案
     *
     * @param param 参数
     * @param scene 操作场景
     * @return
     */
    public String dispose(JSONObject param, String scene);
}
