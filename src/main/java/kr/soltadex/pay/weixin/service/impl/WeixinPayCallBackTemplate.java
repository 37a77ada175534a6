/*
 * Passes a payment callback to the Spring bean named by scene and returns that bean's reply. If
 * the lookup yields null, it throws CommonException("fail").
 */
package kr.soltadex.pay.weixin.service.impl;

import com.alibaba.fastjson.JSONObject;

import kr.soltadex.common.exception.CommonException;
import kr.soltadex.common.util.spring.SpringUtils;
import kr.soltadex.pay.weixin.service.PayCallBackTemplate;
import kr.soltadex.pay.weixin.service.WeixinPayCallBack;

import org.springframework.stereotype.Service;

@Service
public class WeixinPayCallBackTemplate implements PayCallBackTemplate{
	@Override
	public String dispose(JSONObject param, String scene) {
		WeixinPayCallBack wpc = (WeixinPayCallBack)SpringUtils.getBean(scene);
		if(wpc==null){
			throw new CommonException("fail");
		}
		return wpc.callBack(param);
	}

}
