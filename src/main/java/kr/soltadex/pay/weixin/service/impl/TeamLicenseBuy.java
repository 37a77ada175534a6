/*
 * Creates and completes WeChat Pay APP-payment orders for buying team licenses. getPayData checks
 * the request, loads the team type from sys_team_type and compares the client's amount with price
 * × each_count × count. It then saves a purchase record and returns the unsigned order fields plus
 * the merchant key. unifiedOrderSuccess must run afterwards on the same instance, since it reads
 * the record held in ltb; prototype scope gives each injection its own instance. getBeforeSignData
 * builds the parameters for the app. callBack handles the payment notification: it verifies the
 * signature and fee, marks the record paid only once, and then inserts the licenses.
 */
package kr.soltadex.pay.weixin.service.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;
import com.mongodb.WriteResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kr.soltadex.business.entity.team.SysTeamLicense;
import kr.soltadex.business.entity.weixinpay.PaymentAccount;
import kr.soltadex.common.exception.CommonException;
import kr.soltadex.common.util.NumberUtil;
import kr.soltadex.common.util.SignatureUtil;
import kr.soltadex.common.util.StringUtils;
import kr.soltadex.common.util.TimeUtils;
import kr.soltadex.pay.weixin.entity.LogTeamBuy;
import kr.soltadex.pay.weixin.service.WeixinPay;
import kr.soltadex.pay.weixin.service.WeixinPayCallBack;
import kr.soltadex.pay.weixin.service.common.UserInfoUtils;
import kr.soltadex.starter.util.redis.RedisClient;

import org.apache.commons.lang3.RandomStringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bson.types.ObjectId;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Scope;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.stereotype.Service;

/**
 * 团队许可购买的微信支付
 */
@Service
@Scope("prototype")
public class TeamLicenseBuy implements WeixinPay, WeixinPayCallBack {

	private static final Logger log = LogManager.getLogger(TeamLicenseBuy.class);

	/**
	 * Base address prefixed to the notification path sent as notify_url, so notifications reach
	 * callBack.
	 */
	@Value("${weixin.server.domain}")
	String server_domain;

	@Autowired
	MongoTemplate mongo_template;

	@Autowired
	UserInfoUtils user_info_utils;

	@Autowired
	RedisClient redis_client;

	/**
	 * Purchase record built and saved by getPayData; it stays null until then, so calling
	 * unifiedOrderSuccess first fails on ltb.get_id().
	 */
	private LogTeamBuy ltb = null;
	/**
	 * Team type document loaded in getPayData; price, length, add_type, creator_id and the body
	 * text are read from it.
	 */
	private JSONObject team_type_info = null;

	@Override
	public Map<String, Object> getPayData(JSONObject param) {
		if (param == null || param.isEmpty()) {
			log.error("param can not be null");
			throw new CommonException("购买失败");
		}

		String user_id = param.getString("user_id");
		if (StringUtils.isNull(user_id)) {
			throw new CommonException("请先登陆");
		}

		Integer each_count = param.getInteger("each_count");
		if (each_count == null || each_count <= 0) {
			log.error("count can not be null");
			throw new CommonException("请输入购买数量");
		}

		// getIntValue yields 0 for a missing key, so an absent or non-positive count becomes 1,
		// while each_count has no default and must be positive.
		int count = param.getIntValue("count");
		if (count <= 0) {
			count = 1;
		}

		// 团队类型
		String team_type_id = param.getString("team_type_id");
		if (StringUtils.isNull(team_type_id)) {
			log.error("team_type_id can not be null");
			throw new CommonException("请选择购买的团队类型");
		}
		// 价格
		double amount = NumberUtil.round(param.getDoubleValue("amount"));
		if (amount <= 0) {
			log.error("amount mast more then 0");
			throw new CommonException("支付金额有误");
		}
		BasicDBObject team_type_query = new BasicDBObject();
		DBObject db_object = null;
		// The ObjectId constructor throws on a malformed id string, which is reported as a wrong
		// team type rather than a server error.
		try {
			team_type_query.put("_id", new ObjectId(team_type_id));
		} catch (Exception e) {
			log.error("string to objectid error:" + e.getLocalizedMessage(), e);
			throw new CommonException("团队类型有误");
		}
		// A query failure is only logged and falls through to the null check, so database errors
		// and unknown ids give the same message.
		try {
			db_object = mongo_template.getCollection("sys_team_type").findOne(team_type_query);
		} catch (Exception e) {
			log.error("get team type by:" + team_type_query + " error:" + e.getLocalizedMessage(), e);
		}
		if (db_object == null) {
			log.error("not find tea type by:" + team_type_query);
			throw new CommonException("团队类型有误");
		}

		try {
			team_type_info = JSONObject.parseObject(JSON.toJSONString(db_object.toMap()));
		} catch (Exception e) {
			log.error("dbobject to josn error:" + e.getLocalizedMessage(), e);
		}
		if (team_type_info == null || team_type_info.isEmpty()) {
			log.error("not find tea type by:" + team_type_query);
			throw new CommonException("团队类型有误");
		}



		// The expected total is not rounded again and is compared exactly with the rounded amount,
		// e.g. price 10, each_count 2, count 3 gives 60, so only an amount of 60 passes.
		double price = NumberUtil.round(team_type_info.getDoubleValue("price"));
		// 计算出总的价格与用户支付的价格做比较
		double temp_amount = price * each_count * count;
		if (amount != temp_amount) {
			log.error("app amount:" + amount + " not equals:" + temp_amount);
			throw new CommonException("支付金额有误");
		}

		// 获取收款账户
		PaymentAccount payment_account = null;
		try {
			// Money goes to the payment account of the team type's creator_id; a lookup error or
			// no account aborts the purchase.
			payment_account = user_info_utils.getUserPaymentAccount(null, team_type_info.getString("creator_id"), null);
		} catch (Exception e) {
			log.error("get paymeny account error:" + e.getLocalizedMessage(), e);
		}
		if (payment_account == null) {
			log.error("payment account is null");
			throw new CommonException("收款帐户有误");
		}

		String current_datetime = TimeUtils.getTime(System.currentTimeMillis());
		// Order number is "TLB", the current time in DATETIME_FORMAT_DATE_NO form and five
		// upper-case alphanumerics; callBack finds the record by this value.
		String out_trade_no = ("TLB" + TimeUtils.getCurrentTimeInString(TimeUtils.DATETIME_FORMAT_DATE_NO)
				+ RandomStringUtils.randomAlphanumeric(5).toUpperCase());

		// 保存支付记录
		ltb = new LogTeamBuy();
		// length and add_type are copied onto the record so callBack can issue licenses without
		// reading the team type again.
		ltb.set_id(new ObjectId());
		ltb.setCreator_id(user_id);
		ltb.setCreated_date(current_datetime);
		ltb.setModifier_id(user_id);
		ltb.setModifier_id(user_id);
		ltb.setOrder_no(out_trade_no);
		ltb.setAmount(amount);
		ltb.setCount(count);
		ltb.setEach_count(each_count);
		ltb.setTeam_type_id(team_type_id);
		ltb.setLength(team_type_info.getIntValue("length"));
		ltb.setAdd_type(team_type_info.getString("add_type"));

		try {
			// The record is saved before any payment data is returned, so a failed save stops the
			// order and no payment is requested without a record.
			mongo_template.save(ltb);
		} catch (Exception e) {
			log.error(" error:" + e.getLocalizedMessage(), e);
			throw new CommonException("支付失败");
		}

		Map<String, Object> pay_sign_info = new HashMap<String, Object>();
		pay_sign_info.put("appid", payment_account.getAppid());// 商家账号。
		pay_sign_info.put("mch_id", payment_account.getMch_id());// 财付通商户号
		// Only accounts with is_acceep "Y" send sub-merchant ids; callBack narrows its account
		// lookup by sub_mch_id when the notification carries one.
		if ("Y".equalsIgnoreCase(payment_account.getIs_acceep())) {
			pay_sign_info.put("sub_appid", payment_account.getSub_appid());// 商家子账号
			pay_sign_info.put("sub_mch_id", payment_account.getSub_mch_id());// 财付通子商户号
		}

		pay_sign_info.put("body", "购买团队-" + team_type_info.getString("service_item") + "-" + team_type_info.getString("team_type"));
		// WeChat fees are integer fen: an amount of 12.5 becomes 1250, and Math.round absorbs
		// small floating-point error in amount * 100.
		pay_sign_info.put("total_fee", (int) Math.round(amount * 100));
		pay_sign_info.put("spbill_create_ip", StringUtils.valueOf(param.getString("ip"), "127.0.0.1"));
		pay_sign_info.put("nonce_str", org.apache.commons.lang.RandomStringUtils.randomAlphanumeric(32));
		pay_sign_info.put("out_trade_no", out_trade_no);
		pay_sign_info.put("notify_url", server_domain + "/payCallback/weixin/teamLicenseBuy");

		pay_sign_info.put("trade_type", "APP");
		// The merchant key travels with the order fields so the caller can sign them.
		pay_sign_info.put("key", payment_account.getParent_key());
		return pay_sign_info;
	}

	@Override
	public void unifiedOrderSuccess(JSONObject param) {
		// Targets the record from getPayData by its _id; a failed update is only logged, so the
		// prepay_id may be missing while the order still proceeds.
		BasicDBObject update_query = new BasicDBObject("_id", ltb.get_id());// 更新条件
		BasicDBObject update_item = new BasicDBObject();
		update_item.put("prepay_id", param.getString("prepay_id"));

		BasicDBObject update_data = new BasicDBObject("$set", update_item);
		try {
			mongo_template.getCollection("log_team_license_buy").update(update_query, update_data);
		} catch (Exception e) {
			log.error(" error:" + e.getLocalizedMessage(), e);
		}
	}

	@Override
	public Map<String, Object> getBeforeSignData(JSONObject param) {
		// Renames fields for the app payment call: mch_id becomes partnerid and prepay_id becomes
		// prepayid. A fresh noncestr is added, and the timestamp is in seconds, e.g. 1234567890123
		// ms gives "1234567890".
		Map<String, Object> before_sign_data = new HashMap<>();
		before_sign_data.put("appid", param.getString("appid"));
		before_sign_data.put("partnerid", param.getString("mch_id"));
		before_sign_data.put("prepayid", param.getString("prepay_id"));
		before_sign_data.put("package", "Sign=WXPay");
		before_sign_data.put("noncestr", org.apache.commons.lang.RandomStringUtils.randomAlphanumeric(32));
		before_sign_data.put("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
		return before_sign_data;
	}

	@Override
	public String callBack(JSONObject param) {
		// Every path that returns sends the same SUCCESS acknowledgement. Rejected notifications
		// throw CommonException instead.
		StringBuffer result_sb = new StringBuffer("<xml>");

		if (param == null || param.isEmpty()) {
			log.error("param is null");
			throw new CommonException("请求参数为空");
		}

		String order_no = param.getString("out_trade_no");
		if (StringUtils.isNull(order_no)) {
			log.error("out_trade_no can not be null");
			throw new CommonException("商户单号为空");
		}

		String mch_id = param.getString("mch_id");
		if (StringUtils.isNull(mch_id)) {
			throw new CommonException("请求参数为空");
		}

		String sub_mch_id = param.getString("sub_mch_id");

		// 判断是否已经处理过订单
		String redis_order_id = null;
		try {
			// A non-empty value under pay_order_<out_trade_no> counts as already handled and is
			// acknowledged at once. A Redis error is only logged, and processing continues.
			redis_order_id = redis_client.getValueOps().getValueString("pay_order_" + order_no);
		} catch (Exception e) {
			log.error("get redis error:" + e.getLocalizedMessage(), e);
		}
		if (StringUtils.isNotNull(redis_order_id)) {
			log.error("alerady dispose order:" + order_no);
			result_sb.append("<return_code><![CDATA[SUCCESS]]></return_code><return_msg><![CDATA[OK]]></return_msg>")
					.append("</xml>");
			return result_sb.toString();
		}

		// 查询收款账户
		BasicDBObject payment_account_query = new BasicDBObject("mch_id", mch_id);
		if (StringUtils.isNotNull(sub_mch_id)) {
			payment_account_query.put("sub_mch_id", sub_mch_id);
		}
		BasicDBObject show_key = new BasicDBObject("parent_key", "1");
		DBObject db_object = null;
		try {
			db_object = mongo_template.getCollection("def_payment_account").findOne(payment_account_query, show_key);
		} catch (Exception e) {
			log.error("get payment account error:" + e.getLocalizedMessage(), e);
		}
		if (db_object == null) {
			log.error("not find payment account by:" + payment_account_query);
			throw new CommonException("收款账户有误");
		}
		String parent_key = StringUtils.valueOf(db_object.get("parent_key"));
		if (StringUtils.isNull(parent_key)) {
			log.error("parent_key is null by:" + payment_account_query);
			throw new CommonException("收款账户有误");
		}

		// 校验签名
		SignatureUtil su = new SignatureUtil();
		su.setPartnerKey(parent_key);
		// The signature is checked with the account's parent_key before any record is read or
		// changed. A mismatch throws, so no SUCCESS is returned.
		if (!su.verifySignature(param, true, true)) {
			log.error("sign error");
			throw new CommonException("收款账户有误");
		}

		// 支付结果不是成功时不发放许可
		if (!"SUCCESS".equalsIgnoreCase(param.getString("return_code"))
				|| !"SUCCESS".equalsIgnoreCase(param.getString("result_code"))) {
			log.error("pay not success order:" + order_no);
			result_sb.append("<return_code><![CDATA[SUCCESS]]></return_code><return_msg><![CDATA[OK]]></return_msg>")
					.append("</xml>");
			return result_sb.toString();
		}

		// 执行订单购买逻辑
		// 查询获取支付记录
		JSONObject log_team_buy_info = null;
		BasicDBObject query = new BasicDBObject("order_no", order_no);
		//查询log中相应数据
		try {
			db_object = mongo_template.getCollection("log_team_license_buy").findOne(query);
		} catch (Exception e) {
			log.error(" error:" + e.getLocalizedMessage(), e);
		}
		if (db_object == null) {
			log.error("not find log_team_buy by:" + query);
			throw new CommonException("未查询到支付记录");
		}

		// _id is replaced by its string form under "id" before the map is turned into JSON.
		Object _id = db_object.get("_id");
		Map map = db_object.toMap();
		map.remove("_id");
		map.put("id", _id.toString());
		try {
			log_team_buy_info = JSONObject.parseObject(JSON.toJSONString(map));
		} catch (Exception e) {
			log.error(" error:" + e.getLocalizedMessage(), e);
		}
		if (log_team_buy_info == null || log_team_buy_info.isEmpty()) {
			log.error("dbobject to json error");
			throw new CommonException("处理失败");
		}

		// 校验支付金额
		int order_fee = (int) Math.round(log_team_buy_info.getDoubleValue("amount") * 100);
		if (param.getIntValue("total_fee") != order_fee) {
			log.error("total_fee:" + param.getString("total_fee") + " not equals:" + order_fee);
			throw new CommonException("支付金额有误");
		}

		// 修改团队购买日志表
		BasicDBObject update_query = new BasicDBObject("order_no", order_no);
		// The $ne "2" condition matches only an unpaid record, so concurrent or repeated
		// notifications update it at most once.
		update_query.put("status", new BasicDBObject("$ne", "2"));
		String current_datetime = TimeUtils.getTime(System.currentTimeMillis());
		BasicDBObject update_item = new BasicDBObject("status", "2");
		update_item.put("pay_time", current_datetime);
		update_item.put("transaction_id", param.getString("transaction_id"));
		BasicDBObject update_data = new BasicDBObject("$set", update_item);
		WriteResult write_result = null;
		try {
			write_result = mongo_template.getCollection("log_team_license_buy").update(update_query, update_data);
		} catch (Exception e) {
			log.error("update error:" + e.getLocalizedMessage(), e);
			throw new CommonException("处理失败");
		}
		// Zero matched documents means the order is already paid or absent. It is acknowledged
		// without issuing licenses again.
		if (write_result == null || write_result.getN() == 0) {
			log.error("alerady dispose order:" + order_no);
			result_sb.append("<return_code><![CDATA[SUCCESS]]></return_code><return_msg><![CDATA[OK]]></return_msg>")
					.append("</xml>");
			return result_sb.toString();
		}


		//生成配额，加入信息表中
		int count = log_team_buy_info.getIntValue("count");
		int each_count = log_team_buy_info.getIntValue("each_count");

		SysTeamLicense stl = null;

		int length = log_team_buy_info.getIntValue("length");
		String add_type = log_team_buy_info.getString("add_type");
		String user_id = log_team_buy_info.getString("creator_id");
		String team_type_id = log_team_buy_info.getString("team_type_id");

		// 批量插入团队许可
		List<SysTeamLicense> license_list = new ArrayList<>();
		// Each of the count licenses gets length × each_count, e.g. length 30, each_count 2, count
		// 3 gives three licenses of 60.
		for (int i = 0; i < count; i++) {
			stl = new SysTeamLicense();
			stl.set_id(new ObjectId());
			stl.setCreator_id(user_id);
			stl.setCreated_date(current_datetime);
			stl.setModifier_id(user_id);
			stl.setModified_date(current_datetime);
			stl.setLength(length * each_count);
			stl.setAdd_type(add_type);
			stl.setUser_id(user_id);
			stl.setBuy_time(current_datetime);
			stl.setTeam_type_id(team_type_id);

			license_list.add(stl);
		}

		// The insert is not caught: an exception propagates after the record is already marked
		// "2", and a repeated notification then stops at the status check above.
		mongo_template.insertAll(license_list);

		result_sb.append("<return_code><![CDATA[SUCCESS]]></return_code><return_msg><![CDATA[OK]]></return_msg>").append(
				"</xml>");
		return result_sb.toString();
	}
}
