/*
 * Resolves a PayTemplate bean by naming convention from the platform's platform_code and hands it
 * the payment, returning its JSON result. A platform is supported only when a bean named after its
 * code plus "PayTemplate" is registered.
 */
package kr.soltadex.pay.weixin.service.impl;

import com.alibaba.fastjson.JSONObject;

import kr.soltadex.common.exception.CommonException;
import kr.soltadex.common.util.spring.SpringUtils;
import kr.soltadex.pay.weixin.service.Pay;
import kr.soltadex.pay.weixin.service.PayPlatform;
import kr.soltadex.pay.weixin.service.PayTemplate;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Component;

@Component
public final class BasePay implements Pay {
    private static final Logger log = LogManager.getLogger(BasePay.class);

    /**
     * 调用支付方法
     *
     * @param platform 支付平台
     * @param param    支付参数
     */
    @Override
    public JSONObject callPay(PayPlatform platform, JSONObject param) {
        // Every current PayPlatform value has platform_code "weixin", so this always yields
        // "weixinPayTemplate".
        String bean_name = platform.getPlatform_code() + "PayTemplate";
        PayTemplate pay_template = (PayTemplate) SpringUtils.getBean(bean_name);
        // When no template is found, the bean name is logged and the call ends with
        // CommonException.
        if (pay_template == null)
        {
            log.error("not find pay template:" + bean_name);
            throw new CommonException("支付失败");
        }

        return pay_template.pay(platform, param);
    }
}
