/*
 * Resolves a PayCallBackTemplate bean from the platform string plus "PayCallBackTemplate" and
 * passes it the parameters and scene, returning its string result.
 */
package kr.soltadex.pay.weixin.service.impl;

import com.alibaba.fastjson.JSONObject;

import kr.soltadex.common.exception.CommonException;
import kr.soltadex.common.util.spring.SpringUtils;
import kr.soltadex.pay.weixin.service.PayCallBack;
import kr.soltadex.pay.weixin.service.PayCallBackTemplate;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Component;

@Component
public class BasePayCallBack implements PayCallBack {

    private static final Logger log = LogManager.getLogger(BasePayCallBack.class);

    /**
     * 回调处理
     *
     * @param param    参数
     * @param platform 平台编号
     * @param scene    操作场景
     * @return
     */
    @Override
    public String dispose(JSONObject param, String platform, String scene) {
        // platform is a raw string here, not a PayPlatform, so the caller must pass the exact
        // prefix: "weixin" gives "weixinPayCallBackTemplate".
        String bean_name = platform + "PayCallBackTemplate";
        PayCallBackTemplate pcbf = (PayCallBackTemplate) SpringUtils.getBean(bean_name);
        // An unresolved bean ends the call with CommonException("fail"), and nothing is logged.
        if (pcbf == null) {
            throw new CommonException("fail");
        }
        return pcbf.dispose(param, scene);
    }
}
