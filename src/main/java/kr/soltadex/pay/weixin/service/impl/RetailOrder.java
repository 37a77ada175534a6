/*
 * Builds the WeChat Pay JSAPI unified-order request for a retail order stored in def_order and
 * saves it as a LogUnifiedOrder. It then writes the returned prepay_id back to that order and
 * assembles the fields the client signs to start payment. The three methods share order_id and
 * payment_account through instance fields, so getPayData must run first on the same instance;
 * unifiedOrderSuccess and getBeforeSignData read what it set.
 */
package kr.soltadex.pay.weixin.service.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import java.util.HashMap;
import java.util.Map;

import kr.soltadex.business.entity.weixinpay.PaymentAccount;
import kr.soltadex.common.exception.CommonException;
import kr.soltadex.common.util.NumberUtil;
import kr.soltadex.common.util.StringUtils;
import kr.soltadex.common.util.TimeUtils;
import kr.soltadex.pay.weixin.entity.LogUnifiedOrder;
import kr.soltadex.pay.weixin.service.WeixinPay;
import kr.soltadex.pay.weixin.service.common.UserInfoUtils;

import org.apache.commons.lang.RandomStringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bson.types.ObjectId;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Scope;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class RetailOrder implements WeixinPay {

    private static final Logger log = LogManager.getLogger(RetailOrder.class);

    @Value("${weixin.server.domain}")
    String server_domain;

    @Autowired
    MongoTemplate mongo_template;

    @Autowired
    UserInfoUtils user_info_utils;

    /**
     * Set by getPayData for the later calls on the same instance, hence the prototype scope.
     */
    private String order_id = null;
    private PaymentAccount payment_account = null;

    /**
     * 获取支付微信订单信息
     *
     * @param extra_param
     * @return
     */
    @Override
    public Map<String, Object> getPayData(JSONObject extra_param) {
        // order_id and openid are both required; if either is blank, the call throws
        // CommonException before any database access.
        order_id = extra_param.getString("order_id");
        if (StringUtils.isNull(order_id)) {
            throw new CommonException("订单不能为空");
        }
        String openid = extra_param.getString("openid");
        if (StringUtils.isNull(openid)) {
            throw new CommonException("支付失败");
        }
        // A null result means no def_order document has this order_id.
        DBObject order_db = mongo_template.getCollection("def_order").findOne(new BasicDBObject("order_id", order_id));
        if (order_db == null) {
            log.error("not find order by:" + order_id);
            throw new CommonException("订单信息有误");
        }
        // Round-trips the Mongo document through JSON to get fastjson accessors over its fields.
        JSONObject order_jo = JSONObject.parseObject(JSON.toJSONString(order_db.toMap()));
        // Only the first productList entry is read: its product_name becomes the body, and its
        // corp_code or creator_id selects the payment account.
        JSONObject product_item = order_jo.getJSONArray("productList").getJSONObject(0);
        // The seller's account, as unifiedOrder takes it.
        payment_account = user_info_utils.getUserPaymentAccount(product_item.getString("corp_code"), product_item.getString("creator_id"), null);
        if (payment_account == null) {
            log.error("not find payment account");
            throw new CommonException("请维护支付信息");
        }
        double order_amount = NumberUtil.round(order_jo.getDoubleValue("order_amount_pay"));
        String out_trade_no = order_jo.getString("order_no");

        Map<String, Object> pay_sign_info = new HashMap<String, Object>();
        pay_sign_info.put("appid", payment_account.getAppid());
        pay_sign_info.put("mch_id", payment_account.getMch_id());
        // When Is_acceep is "Y" in any case, the request goes out as a sub-merchant one with
        // sub_appid, sub_mch_id and sub_openid; otherwise the payer is sent as openid under the
        // main appid.
        if ("Y".equalsIgnoreCase(payment_account.getIs_acceep())) {
            pay_sign_info.put("sub_appid", payment_account.getSub_appid());
            pay_sign_info.put("sub_mch_id", payment_account.getSub_mch_id());
            pay_sign_info.put("sub_openid", openid);
        } else {
            pay_sign_info.put("openid", openid);
        }
        pay_sign_info.put("body", product_item.getString("product_name"));
        // Converts the amount to integer fen: 12.34 * 100 is 1233.9999999999998 as a double, and
        // Math.round brings it to 1234, where a plain cast would give 1233.
        pay_sign_info.put("total_fee", (int) Math.round(order_amount * 100));
        pay_sign_info.put("spbill_create_ip", StringUtils.valueOf(order_jo.getString("spbill_create_ip"), "127.0.0.1"));
        pay_sign_info.put("nonce_str", RandomStringUtils.randomAlphanumeric(32));
        pay_sign_info.put("out_trade_no", out_trade_no);
        // The payment notice comes back to WeixinOrderServiceImpl.payCallback, which finds the log
        // below by order_no.
        pay_sign_info.put("notify_url", server_domain + "/weixinOrder/payCallback");
        // JSAPI is the in-WeChat payment type, which is why the payer's openid is required above.
        pay_sign_info.put("trade_type", "JSAPI");

        String current_datetime = TimeUtils.getTime(System.currentTimeMillis());
        LogUnifiedOrder log_unified_order = new LogUnifiedOrder();
        log_unified_order.set_id(new ObjectId());
        log_unified_order.setIs_active("Y");
        log_unified_order.setCreator_id(order_jo.getString("user_id"));
        log_unified_order.setCreated_date(current_datetime);
        log_unified_order.setModifier_id(order_jo.getString("user_id"));
        log_unified_order.setModified_date(current_datetime);
        log_unified_order.setOrder_id(order_id);
        log_unified_order.setUnified_order_date(current_datetime);
        log_unified_order.setOrder_amount(order_amount);
        log_unified_order.setOrder_no(out_trade_no);
        // The log keeps the request as built so far; the signing key is added only after the save,
        // so it never appears in the stored string.
        log_unified_order.setUnified_order_str(JSON.toJSONString(pay_sign_info));
        // A failed log save aborts the call, so no request is returned without its log entry.
        try {
            mongo_template.save(log_unified_order);
        } catch (Exception e) {
            log.error("save log unified order error:" + e.getLocalizedMessage(), e);
            throw new CommonException("保存微信下单日志失败");
        }

        // The key travels in the returned map for signing only, and it is absent from the saved
        // log.
        pay_sign_info.put("key", payment_account.getParent_key());
        return pay_sign_info;
    }

    /**
     *  下单成功后操作
     * @param extra_param
     */
    @Override
    public void unifiedOrderSuccess(JSONObject extra_param) {
        // Sets prepay_id and a timestamp on the order that getPayData stored; a failed update is
        // only logged and is not raised to the caller.
        BasicDBObject update_item = new BasicDBObject("prepay_id", extra_param.getString("prepay_id"));
        update_item.put("unified_order_datetime", TimeUtils.getTime(System.currentTimeMillis()));
        try {
            mongo_template.getCollection("def_order").update(new BasicDBObject("order_id", order_id), new BasicDBObject("$set", update_item));
        } catch (Exception e) {
            log.error("update order:" + order_id + " error:" + e.getLocalizedMessage(), e);
        }
    }

    /**
     * 签名接口
     * @param extra_param
     */
    @Override
    public Map<String, Object> getBeforeSignData(JSONObject extra_param) {
        Map<String, Object> before_sign_data = new HashMap<String, Object>();
        // Uses the same app the order was placed under: sub_appid for sub-merchant accounts,
        // otherwise appid.
        if ("Y".equalsIgnoreCase(payment_account.getIs_acceep())) {
            before_sign_data.put("appId", payment_account.getSub_appid());
        } else {
            before_sign_data.put("appId", payment_account.getAppid());
        }
        // JSAPI takes the timestamp in seconds.
        before_sign_data.put("timeStamp", String.valueOf(System.currentTimeMillis() / 1000));
        before_sign_data.put("nonceStr", RandomStringUtils.randomAlphanumeric(32));
        // JSAPI expects the package value in the form prepay_id=<id>.
        before_sign_data.put("package", "prepay_id=" + extra_param.getString("prepay_id"));
        before_sign_data.put("signType", "MD5");
        return before_sign_data;
    }
}
