/*
 * Builds the signed payment data for the WeixinPay bean named by the platform code. The bean
 * supplies the data, including the partner key. Data that already holds "package" is signed
 * directly. Otherwise a unified order is placed through WeixinOrderUtils, the bean is told of the
 * result, and the bean supplies the fields to sign.
 */
package kr.soltadex.pay.weixin.service.impl;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import kr.soltadex.common.exception.CommonException;
import kr.soltadex.common.util.SignatureUtil;
import kr.soltadex.common.util.StringUtils;
import kr.soltadex.common.util.spring.SpringUtils;
import kr.soltadex.pay.weixin.service.PayPlatform;
import kr.soltadex.pay.weixin.service.PayTemplate;
import kr.soltadex.pay.weixin.service.WeixinPay;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Service;

@Service
public final class  WeixinPayTemplate implements PayTemplate {
	
	private static final Logger log = LogManager.getLogger(WeixinPayTemplate.class);
	
	@Override
	public JSONObject pay(PayPlatform platform, JSONObject param) {
		WeixinPay weixin_pay = (WeixinPay)SpringUtils.getBean(platform.getCode());
		if(weixin_pay==null){
			log.error("not find weixin pay:"+platform.getCode());
			throw new CommonException("支付失败");
		}
		Map<String, Object> data_info = null;
		try{
			data_info = weixin_pay.getPayData(param);
		}catch(CommonException ce){
			log.error(" error:" + ce.getLocalizedMessage(), ce);
			throw ce;
		}catch(Exception e){
			log.error(" error:" + e.getLocalizedMessage(), e);
			throw new CommonException("支付失败");
		}
		// Null or empty data is treated as a failure rather than signed.
		if(data_info==null || data_info.isEmpty()){
			log.error("get pay data info error");
			throw new CommonException("支付失败");
		}
		// The key is read here because createOrder removes "key" from data_info before sending.
		String partner_key = StringUtils.valueOf(data_info.get("key"));
		// Data that already has "package" needs no unified order and is only signed, without "key".
		if(data_info.containsKey("package")){
			data_info.remove("key");
			return sign(partner_key,data_info);
		}
		// Records the platform code in the order's attach field.
		data_info.put("attach",platform.getCode());
		JSONObject pay_result = unifiedOrder(data_info);
		weixin_pay.unifiedOrderSuccess(pay_result);
		Map<String, Object> before_sign_data = weixin_pay.getBeforeSignData(pay_result);
		return sign(partner_key,before_sign_data);
	}

	private JSONObject sign(String partner_key, Map<String, Object> param) {
		SignatureUtil su = new SignatureUtil();
		su.setPartnerKey(partner_key);
		String sign = su.doSignature(param,true,true);
		// The same signature is stored under both paySign and sign.
		param.put("paySign",sign);
		param.put("sign",sign);
		return su.mapToJson(param,false);
	}

	private JSONObject unifiedOrder(Map<String, Object> param) {
		return new WeixinOrderUtils().createOrder(param);
	}

}
