/*
 * Sends signed XML requests to WeChat Pay's unified-order and refund endpoints and returns the
 * reply as JSON. Each method takes the partner key (and, for refunds, the certificate password and
 * file path) out of the caller's map, signs the remaining fields and adds the result as "sign". It
 * then posts the map as an <xml> document. The reply is parsed twice: into the JSONObject that is
 * returned, and into a Map used to check result_code and verify the reply's signature with the
 * same key. Transport, parse and business failures all become a CommonException, and the caller's
 * map is changed in place.
 */
package kr.soltadex.pay.weixin.service.impl;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

import kr.soltadex.common.exception.CommonException;
import kr.soltadex.common.util.HttpClient;
import kr.soltadex.common.util.SignatureUtil;
import kr.soltadex.common.util.WXPayRequest;
import kr.soltadex.common.util.XML;
import kr.soltadex.common.util.XMLUtil;

import okhttp3.RequestBody;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class WeixinOrderUtils {

	private static final Logger log = LogManager.getLogger(WeixinOrderUtils.class);

	// WeChat Pay's host; the system property weixin.pay.domain points it elsewhere.
	private static final String DOMAIN = System.getProperty("weixin.pay.domain", "api.mch.weixin.qq.com");
	

	public JSONObject createOrder(Map parameter ) throws CommonException {
		SignatureUtil su = new SignatureUtil();
		// The key has to be read before the next line removes it; if it is absent, String.valueOf
		// yields the text "null".
		su.setPartnerKey(String.valueOf(parameter.get("key")));
		parameter.remove("key");
		// By now the key is gone from the map, so it is neither signed as a field nor posted.
		String sign = su.doSignature(parameter,true, true);
		// The signature is added after signing so it is not part of its own input.
		parameter.put("sign", sign);
		String resultstr = null;
		JSONObject request_jo = su.mapToJson(parameter, true);	
		HttpClient httpClient = new HttpClient();
		String xml_str = XML.toString(request_jo, "xml");
		try {
			RequestBody param = httpClient.getRequestBody(HttpClient.XML, xml_str);
			// Plain HTTPS POST with no client certificate, unlike refundOrder.
			resultstr = httpClient.send("https://" + DOMAIN + "/pay/unifiedorder", param);
		} catch (Exception e2) {
			log.debug("weixin pay create order error->" + e2.getLocalizedMessage(), e2);
			throw new CommonException("weixin pay create order error->" + e2.getLocalizedMessage());
		}
		JSONObject result_jo = new JSONObject();
		try {
			// This JSON form is what a successful call returns.
			result_jo = XML.toJSONObject(resultstr);
		} catch (Exception e) {
			log.error("weixin pay xml to json error->" + e.getLocalizedMessage(), e);
			throw new CommonException("weixin pay xml to json error->" + e.getLocalizedMessage());
		}
		log.debug("weixin pay create order weixin result->" + resultstr);
		Map orderMap = null;
		try {
			orderMap = XMLUtil.doXMLParse(resultstr);
		} catch (Exception e) {
			log.error("parse xml error:" + e.getLocalizedMessage(), e);
			throw new CommonException("微信下单失败，请重试");
		}
		// A missing result_code becomes "null", which fails the check below. The comparison
		// ignores case, so "SUCCESS" passes.
		String result_code = String.valueOf(orderMap.get("result_code"));
		if ("success".equalsIgnoreCase(result_code)) {
			// The reply signature is checked only when result_code is success; failures are
			// reported without verification.
			if (su.verifySignature(orderMap, true, true)) {
				log.error("verifysign success");
				return result_jo;
			} 
			log.error("verifysign error");
			throw new CommonException("返回数据签名验证失败");
		} 
		// If err_code_des is absent, the exception message is the text "null".
		throw new CommonException(String.valueOf(orderMap.get("err_code_des")));
	}

	public JSONObject refundOrder(Map parameter) throws CommonException {
		SignatureUtil su = new SignatureUtil();
		su.setPartnerKey(String.valueOf(parameter.get("key")));
		String password = String.valueOf(parameter.get("password"));
		String file_path = String.valueOf(parameter.get("file_path"));
		// mch_id is copied but not removed, so it is both sent in the signed request and passed
		// with the certificate details.
		String mch_id = String.valueOf(parameter.get("mch_id"));
		Map<String, String> certificate = new HashMap<>();
		certificate.put("password",password);
		certificate.put("file_path",file_path);
		certificate.put("mch_id",mch_id);
		parameter.remove("key");
		parameter.remove("password");
		parameter.remove("file_path");
		String sign = su.doSignature(parameter,true, true);
		parameter.put("sign", sign);
		String resultstr = null;
		JSONObject request_jo = su.mapToJson(parameter, true);	
		HttpClient httpClient = new HttpClient();
		String xml_str = XML.toString(request_jo, "xml");
		log.info("----xml_str-----"+xml_str);
		try {
			// The certificate map goes with this request, and host and path are passed separately.
			resultstr =  WXPayRequest.requestOnce(DOMAIN, "/secapi/pay/refund", certificate, xml_str, 6000, 8000,true);
		} catch (Exception e2) {
			log.debug("weixin pay refund  order error->" + e2.getLocalizedMessage(), e2);
			throw new CommonException("weixin pay refund order error->" + e2.getLocalizedMessage());
		}
		JSONObject result_jo = new JSONObject();
		try {
			result_jo = XML.toJSONObject(resultstr);
		} catch (Exception e) {
			log.error("weixin pay xml to json error->" + e.getLocalizedMessage(), e);
			throw new CommonException("weixin pay xml to json error->" + e.getLocalizedMessage());
		}
		log.debug("weixin pay refund order weixin result->" + resultstr);
		Map orderMap = null;
		try {
			orderMap = XMLUtil.doXMLParse(resultstr);
		} catch (Exception e) {
			log.error("parse xml error:" + e.getLocalizedMessage(), e);
			throw new CommonException("微信退款失败，请重试");
		}
		String result_code = String.valueOf(orderMap.get("result_code"));
		if ("success".equalsIgnoreCase(result_code)) {
			if (su.verifySignature(orderMap, true, true)) {
				log.error("verifysign success");
				return result_jo;
			} 
			log.error("verifysign error");
			throw new CommonException("返回数据签名验证失败");
		} 
		throw new CommonException(String.valueOf(orderMap.get("err_code_des")));
	}

}
