/*
 * Creates a WeChat Pay APP order to renew or change a team's license, then applies the purchase
 * when the payment notification arrives. getPayData checks the request and reads the team, its
 * team type and the receiving account from MongoDB. It recomputes the expected price, crediting
 * unused value of the current license on the "upgrade" path, saves a purchase record to
 * log_team_license_buy and returns the order parameters. unifiedOrderSuccess stores the prepay_id
 * on that record, and getBeforeSignData builds the fields the app needs to start payment. callBack
 * verifies the notification's signature and amount, marks the record paid and sets the team's new
 * expiry, issuing a new license and deactivating the old one on the "upgrade" path.
 */
package kr.soltadex.pay.weixin.service.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.HashMap;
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
 * Prototype scope makes the container create a new instance for each request for this bean,
 * because the fields ltb and team_type_info carry one order's state between calls.
 */
@Service
@Scope("prototype")
public class TeamLicenseRenew implements WeixinPay,WeixinPayCallBack {

	private static final Logger log = LogManager.getLogger(TeamLicenseRenew.class);
	
	/**
	 * Base URL that is put in front of the notify_url path sent with each order.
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
	 * Purchase record that getPayData builds and saves; unifiedOrderSuccess reads its _id, so it
	 * must run after getPayData on the same instance, or ltb is null.
	 */
	private LogTeamBuy ltb = null;
	
	/**
	 * Team type document loaded by getPayData; it supplies price, length, add_type, service_item,
	 * team_type and creator_id.
	 */
	private JSONObject team_type_info = null;
	
	/**
	 * Checks user_id, team_id, each_count, team_type_id and amount in that order and throws
	 * CommonException at the first one that is missing or invalid. It then checks the client's
	 * amount against a price computed on the server before saving the purchase record. Returns the
	 * unified order parameters, including the account's parent_key under "key".
	 */
	@Override
	public Map<String, Object> getPayData(JSONObject param) {
		if(param == null || param.isEmpty()){
			log.error("param can not be null");
			throw new CommonException("购买失败");
		}
		//获取用户id
		String user_id = param.getString("user_id");
		if(StringUtils.isNull(user_id)){
			throw new CommonException("请先登陆");
		}
		//获取要续费的团队id
		String team_id = param.getString("team_id");
		if(StringUtils.isNull(team_id)){
			throw new CommonException("请选择升级团队");
		}
		//获取续费、升级数量
		Integer each_count = param.getInteger("each_count");
		if(each_count == null || each_count <= 0){
			log.error("count can not be null");
			throw new CommonException("请输入购买数量");
		}
		//获取团队类型id
		String team_type_id = param.getString("team_type_id");
		if(StringUtils.isNull(team_type_id)){
			log.error("team_type_id can not be null");
			throw new CommonException("请选择购买的团队类型");
		}
		//获取总价
		double amount = NumberUtil.round(param.getDoubleValue("amount"));
		if(amount <= 0 ){
			log.error("amount mast more then 0");
			throw new CommonException("支付金额有误");
		}
		
		BasicDBObject team_query = new BasicDBObject();
		try{
			// An id that is not a valid ObjectId hex string makes the constructor throw, and that
			// becomes a CommonException.
			team_query.put("_id", new ObjectId(team_id));
		}catch(Exception e){
			log.error(" error:"+e.getLocalizedMessage(),e);
			throw new CommonException("请选择要续费的团队");
		}
		// The projection keeps only expiry_date, license_id and team_type_id (plus _id), which are
		// the only team fields used later.
		BasicDBObject show_key = new BasicDBObject();
		show_key.put("expiry_date", "1");
		show_key.put("license_id", "1");
		show_key.put("team_type_id", "1");
		DBObject db_object = null;
		try{
			// Query errors are only logged, so a failed lookup ends at the same null check as a
			// missing team.
			db_object = mongo_template.getCollection("def_team").findOne(team_query, show_key);
		}catch(Exception e){
			log.error(" error:"+e.getLocalizedMessage(),e);
		}
		if(db_object == null){
			log.error("not find team by:" + team_query);
			throw new CommonException("团队信息有误");
		}
		JSONObject team_jo = JSONObject.parseObject(JSON.toJSONString(db_object.toMap()));
		
		//获取团队类型信息
		BasicDBObject team_type_query = new BasicDBObject();
		try{
			team_type_query.put("_id", new ObjectId(team_type_id));
		}catch(Exception e){
			log.error("string to objectid error:"+e.getLocalizedMessage(),e);
			throw new CommonException("团队类型有误");
		}
		try{
			db_object = mongo_template.getCollection("sys_team_type").findOne(team_type_query);
		}catch(Exception e){
			log.error("get team type by:" + team_type_query + " error:"+e.getLocalizedMessage(),e);
		}
		if(db_object == null){
			log.error("not find tea type by:" + team_type_query);
			throw new CommonException("团队类型有误");
		}
		try{
			team_type_info = JSONObject.parseObject(JSON.toJSONString(db_object.toMap()));
		}catch(Exception e){
			log.error("dbobject to josn error:"+e.getLocalizedMessage(),e);
		}
		if(team_type_info == null || team_type_info.isEmpty()){
			log.error("not find tea type by:" + team_type_query);
			throw new CommonException("团队类型有误");
		}
		
		//计算价格
		//标准价格
		double price = NumberUtil.round(team_type_info.getDoubleValue("price"));
		// Base expected price before any credit: price 50 and each_count 3 give 150.
		double temp_amount = price * each_count;
		
		//获取收款人信息
		PaymentAccount payment_account = null;
		try{
			// Looks up the account that receives payment for the team type's creator; if it is not
			// found or the lookup throws, the order is refused.
			payment_account = user_info_utils.getUserPaymentAccount("C00000", team_type_info.getString("creator_id"), null);
		}catch(Exception e){
			log.error("get paymeny account error:" + e.getLocalizedMessage(),e);
		}
		
		if(payment_account == null){
			log.error("payment account is null");
			throw new CommonException("收款帐户有误");
		}
		
		// The type starts as "renew" and becomes "upgrade" when the requested team_type_id equals
		// the team's current team_type_id. Only that path lowers the price and later issues a new
		// license.
		ltb = new LogTeamBuy();
		ltb.setType("renew");
		String renew_type = "团队续费-";
		
		//判断是否团队是升级操作
		if(team_type_id.equals(team_jo.getString("team_type_id"))){
			ltb.setType("upgrade");
			renew_type = "团队升级-";
			//如果是相同团队类型，则需要进行额外计算
			BasicDBObject license_query = new BasicDBObject("_id",new ObjectId(team_jo.getString("license_id")));
			// Clearing and reusing show_key changes the projection to the current license's
			// bind_time and log_team_buy_id.
			show_key.clear();
			show_key.put("bind_time", "1");
			show_key.put("log_team_buy_id", "1");
			try{
				db_object = mongo_template.getCollection("sys_team_license").findOne(license_query,show_key);
			}catch(Exception e){
				log.error(" error:"+e.getLocalizedMessage(),e);
			}
			if(db_object == null){
				log.error("not find license by:" + license_query);
				throw new CommonException("团队信息有误");
			}
			JSONObject license_jo = JSONObject.parseObject(JSON.toJSONString(db_object.toMap()));
			
			// If there is no recorded purchase id, or no matching purchase document, no credit is
			// applied and the full price stands.
			String log_team_buy_id = license_jo.getString("log_team_buy_id");
			//如果订单id不为空，则查询对应的订单详情
			if(StringUtils.isNotNull(log_team_buy_id)){
				BasicDBObject log_buy_query = new BasicDBObject("_id", new ObjectId(log_team_buy_id));
				show_key.clear();
				show_key.put("amount", "1");
				try{
					db_object = mongo_template.getCollection("log_team_license_buy").findOne(log_buy_query,show_key);
				}catch(Exception e){
					log.error(" error:"+e.getLocalizedMessage(),e);
				}
				if(db_object != null){
					JSONObject log_buy_jo = JSONObject.parseObject(JSON.toJSONString(db_object.toMap()));
					//计算剩余价值
					double buy_amount = NumberUtil.round(log_buy_jo.getDoubleValue("amount"));
					// expiry_date must be "yyyy-MM-dd" and bind_time must be "yyyy-MM-dd
					// HH:mm:ss"; any other format makes parse throw DateTimeParseException, which
					// is not caught here.
					LocalDate team_expiry_date = LocalDate.parse(team_jo.getString("expiry_date"), DateTimeFormatter.ofPattern("yyyy-MM-dd"));
					LocalDateTime bind_date_time = LocalDateTime.parse(license_jo.getString("bind_time"), DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
					LocalDate bind_date = bind_date_time.toLocalDate();
					// all_date is the license's span from the bind day to expiry; surplus_date is
					// what remains from today to expiry.
					long all_date = bind_date.until(team_expiry_date, ChronoUnit.DAYS);//总天数
					long surplus_date = LocalDate.now().until(team_expiry_date, ChronoUnit.DAYS);//升级剩余天数
					if(all_date > 0){
						// The credit is the earlier purchase amount prorated by remaining days:
						// 120 paid over 360 days with 90 left gives round(120*90/360) = 30, so 150
						// becomes 120. If the total span is zero or less, the credit is skipped,
						// which avoids dividing by zero.
						double surplus_amount = NumberUtil.round(buy_amount * surplus_date / all_date);
						//减去剩余天数的价值
						temp_amount = temp_amount - surplus_amount;
					}
				}
			}
		}
		
		String current_datetime = TimeUtils.getTime(System.currentTimeMillis());
		
		// The client must send exactly the recomputed amount; any difference rejects the order
		// before anything is saved.
		if(amount != temp_amount){
			log.error("app amount:" + amount + " not equals:" + temp_amount);
			throw new CommonException("支付金额有误");
		}
		
		// The order number is "TLB", then the current time in TimeUtils.DATETIME_FORMAT_DATE_NO,
		// then five random upper-case alphanumerics; callBack finds the purchase record by this
		// value.
		String out_trade_no = "TLB" + TimeUtils.getCurrentTimeInString(TimeUtils.DATETIME_FORMAT_DATE_NO)
		+ RandomStringUtils.randomAlphanumeric(5).toUpperCase();
		ltb.set_id(new ObjectId());
		ltb.setCreator_id(user_id);
		ltb.setCreated_date(current_datetime);
		ltb.setModifier_id(user_id);
		ltb.setModifier_id(user_id);
		ltb.setOrder_no(out_trade_no);
		ltb.setAmount(amount);
		ltb.setEach_count(each_count);
		ltb.setTeam_type_id(team_type_id);
		// length and add_type are copied from the team type so that callBack can compute the
		// expiry without reading the team type again.
		ltb.setLength(team_type_info.getIntValue("length"));
		ltb.setAdd_type(team_type_info.getString("add_type"));
		ltb.setTeam_id(team_id);
		// Keeps the current license id so that callBack can deactivate that license on the upgrade
		// path.
		ltb.setOld_team_license_id(team_jo.getString("license_id"));
		try{
			// The record is saved before the order parameters are returned; if the save fails, the
			// method stops with CommonException.
			mongo_template.save(ltb);
		}catch(Exception e){
			log.error(" error:"+e.getLocalizedMessage(),e);
			throw new CommonException("支付失败");
		}
		
		Map<String, Object> pay_sign_info = new HashMap<String, Object>();
		pay_sign_info.put("appid", payment_account.getAppid());
		pay_sign_info.put("mch_id", payment_account.getMch_id());
		// For an account whose is_acceep is "Y", sub_appid and sub_mch_id are added next to the
		// main appid and mch_id.
		if("Y".equalsIgnoreCase(payment_account.getIs_acceep())){
			pay_sign_info.put("sub_appid", payment_account.getSub_appid());
			pay_sign_info.put("sub_mch_id", payment_account.getSub_mch_id());
		}
		pay_sign_info.put("body", renew_type + team_type_info.getString("service_item") +"-"+team_type_info.getString("team_type"));
		// total_fee is the amount in hundredths, rounded: 12.5 becomes 1250. callBack converts the
		// stored amount the same way to compare it.
		pay_sign_info.put("total_fee",(int)Math.round(amount*100));
		pay_sign_info.put("spbill_create_ip", StringUtils.valueOf(param.getString("ip"), "127.0.0.1"));
		pay_sign_info.put("nonce_str", org.apache.commons.lang.RandomStringUtils.randomAlphanumeric(32));
		pay_sign_info.put("out_trade_no", out_trade_no);
		// Payment notifications for these orders arrive at this path and are handled by callBack.
		pay_sign_info.put("notify_url", server_domain + "/payCallback/weixin/teamLicenseRenew");
		pay_sign_info.put("trade_type", "APP");
		pay_sign_info.put("key", payment_account.getParent_key());
		
		return pay_sign_info;
	}

	/**
	 * Stores the prepay_id from the unified order response on the record saved by getPayData;
	 * update errors are only logged.
	 */
	@Override
	public void unifiedOrderSuccess(JSONObject param) {
		BasicDBObject update_query = new BasicDBObject("_id", ltb.get_id());
		BasicDBObject update_item = new BasicDBObject();
		update_item.put("prepay_id", param.getString("prepay_id"));
		BasicDBObject update_data = new BasicDBObject("$set",update_item);
		try{
			mongo_template.getCollection("log_team_license_buy").update(update_query, update_data);
		}catch(Exception e){
			log.error(" error:"+e.getLocalizedMessage(),e);
		}
	}

	/**
	 * Builds the fields the app needs to start payment from the response's appid, mch_id and
	 * prepay_id, with a new 32-character nonce and the time in whole seconds. The map has no sign
	 * field.
	 */
	@Override
	public Map<String, Object> getBeforeSignData(JSONObject param) {
		Map<String, Object> before_sign_data = new HashMap<String, Object>();
		before_sign_data.put("appid", param.getString("appid"));
		before_sign_data.put("partnerid", param.getString("mch_id"));
		before_sign_data.put("prepayid", param.getString("prepay_id"));
		before_sign_data.put("package", "Sign=WXPay");
		before_sign_data.put("noncestr", org.apache.commons.lang.RandomStringUtils.randomAlphanumeric(32));
		before_sign_data.put("timestamp",String.valueOf(System.currentTimeMillis() / 1000));
		return before_sign_data;
	}
	
	/**
	 * Handles a payment notification. It rejects missing fields, skips orders already recorded in
	 * Redis and verifies the signature with the receiving account's parent_key. It then checks
	 * result_code and total_fee against the stored amount before marking the record paid and
	 * updating the team. Returns the XML acknowledgement; every failure throws CommonException and
	 * no failure reply is returned.
	 */
	@Override
	public String callBack(JSONObject param) {
		StringBuffer result_sb = new StringBuffer("<xml>");
		if(param == null || param.isEmpty()){
			log.error("param is null");
			throw new CommonException("请求参数为空");
		}
		//获取请求中的商户单号
		String order_no = param.getString("out_trade_no");
		if(StringUtils.isNull(order_no)){
			log.error("out_trade_no can not be null");
			throw new CommonException("商户单号为空");
		}
		//获取商户号
		String mch_id = param.getString("mch_id");
		if(StringUtils.isNull(mch_id)){
			//如有一个为空则请求参数有误
			throw new CommonException("请求参数为空");
		}
		//获取子商户号
		String sub_mch_id = param.getString("sub_mch_id");
		
		//先通过redis判断订单是否已经处理过
		String redis_order_id = null;
		try{
			// A non-empty value under "pay_order_"+order_no means the order was already handled; a
			// Redis error is logged and the order is treated as not handled.
			redis_order_id = redis_client.getValueOps().getValueString("pay_order_"+order_no);
		}catch(Exception e){
			log.error("get redis error:"+e.getLocalizedMessage(),e);
		}
		
		// A repeated notification still gets a SUCCESS reply, so it is acknowledged without
		// repeating the license changes.
		if(StringUtils.isNotNull(redis_order_id)){
			//如果redis中获取到对应的订单号
			log.error("alerady dispose order:" + order_no);
			result_sb.append("<return_code><![CDATA[SUCCESS]]></return_code><return_msg><![CDATA[OK]]></return_msg>");
			result_sb.append("</xml>");
			return result_sb.toString();
		}
		
		//查询收款账户
		BasicDBObject payment_account_query = new BasicDBObject("mch_id", mch_id);
		// When a sub-merchant id is present, the account lookup also matches sub_mch_id.
		if(StringUtils.isNotNull(sub_mch_id)){
			payment_account_query.put("sub_mch_id", sub_mch_id);
		}
		BasicDBObject show_key = new BasicDBObject("parent_key", "1");
		DBObject db_object = null;
		try{
			db_object = mongo_template.getCollection("def_payment_account").findOne(payment_account_query,show_key);
		}catch(Exception e){
			log.error("get payment account error:" + e.getLocalizedMessage(),e);
		}
		if(db_object == null){
			log.error("not find payment account by:" + payment_account_query);
			throw new CommonException("收款账户有误");
		}
		// parent_key is the only field projected; it is the key used to check the signature.
		String parent_key = StringUtils.valueOf(db_object.get("parent_key"));
		if(StringUtils.isNull(parent_key)){
			log.error("parent_key is null by:" + payment_account_query);
			throw new CommonException("收款账户有误");
		}
		//验证签名
		SignatureUtil su = new SignatureUtil();
		su.setPartnerKey(parent_key);
		// A signature that does not match is rejected before any stored order data is read or
		// changed.
		if(!su.verifySignature(param, true, true)){
			log.error("sign error");
			throw new CommonException("收款账户有误");
		}
		
		//校验支付结果
		if(!"SUCCESS".equals(param.getString("result_code"))){
			log.error("pay result not success, order:" + order_no);
			throw new CommonException("支付失败");
		}
		
		//校验支付金额与订单金额一致
		BasicDBObject order_query = new BasicDBObject("order_no", order_no);
		DBObject order_object = null;
		try{
			// Reads only the stored amount, to compare it with the notified total_fee.
			order_object = mongo_template.getCollection("log_team_license_buy").findOne(order_query, new BasicDBObject("amount", "1"));
		}catch(Exception e){
			log.error(" error:"+e.getLocalizedMessage(),e);
		}
		if(order_object == null){
			log.error("not find log_team_buy by:" + order_query);
			throw new CommonException("未查询到支付记录");
		}
		Object order_amount = order_object.get("amount");
		Integer total_fee = null;
		try{
			total_fee = param.getInteger("total_fee");
		}catch(Exception e){
			log.error("total_fee error:"+e.getLocalizedMessage(),e);
		}
		// A stored amount of 120.0 requires total_fee 12000. A missing or non-integer total_fee,
		// or a stored amount that is not a number, is rejected.
		if(total_fee == null || !(order_amount instanceof Number)
				|| total_fee.intValue() != (int)Math.round(((Number)order_amount).doubleValue()*100)){
			log.error("total_fee:" + total_fee + " not equals order amount:" + order_amount);
			throw new CommonException("支付金额有误");
		}
		
		//修改订单信息
		BasicDBObject update_query = new BasicDBObject("order_no", order_no);
		// Sets status "2", the payment time and transaction_id; this update runs before the
		// license and team changes below.
		String current_datetime = TimeUtils.getTime(System.currentTimeMillis());
		BasicDBObject update_item = new BasicDBObject("status", "2");
		update_item.put("pay_time", current_datetime);
		update_item.put("transaction_id", param.getString("transaction_id"));
		BasicDBObject update_data = new BasicDBObject("$set",update_item);
		try{
			mongo_template.getCollection("log_team_license_buy").update(update_query, update_data);
		}catch(Exception e){
			log.error("update error:"+e.getLocalizedMessage(),e);
			throw new CommonException("处理失败");
		}
		
		//获取订单信息
		JSONObject log_team_buy_info = null;
		BasicDBObject query = new BasicDBObject("order_no", order_no);
		try{
			// Reads the whole record again, now including the fields set by getPayData and by the
			// payment update.
			db_object = mongo_template.getCollection("log_team_license_buy").findOne(query);
		}catch(Exception e){
			log.error(" error:"+e.getLocalizedMessage(),e);
		}
		if(db_object == null){
			log.error("not find log_team_buy by:" + query);
			throw new CommonException("未查询到支付记录");
		}
		
		// _id is replaced by its string form under "id", which becomes the new license's
		// log_team_buy_id.
		Object _id = db_object.get("_id");
		Map map = db_object.toMap();
		map.remove("_id");
		map.put("id", _id.toString());
		
		try{
			log_team_buy_info = JSONObject.parseObject(JSON.toJSONString(map));
		}catch(Exception e){
			log.error(" error:"+e.getLocalizedMessage(),e);
		}
		
		if(log_team_buy_info == null || log_team_buy_info.isEmpty()){
			log.error("dbobject to json error");
			throw new CommonException("处理失败");
		}
		
		// team_id was stored by getPayData only after it had parsed as an ObjectId.
		BasicDBObject team_update_query = new BasicDBObject("_id", new ObjectId(log_team_buy_info.getString("team_id")));
		BasicDBObject team_update_item = new BasicDBObject();
		//计算有效期
		int length = log_team_buy_info.getIntValue("length");
		String add_type = log_team_buy_info.getString("add_type");
		
		LocalDate now = LocalDate.now();
		// add_type must be the name of a ChronoUnit constant such as "MONTHS", or valueOf throws
		// IllegalArgumentException. The expiry counts from today: length 12 with MONTHS gives the
		// date twelve months ahead, in yyyy-MM-dd form.
		ChronoUnit chronoUnit = ChronoUnit.valueOf(add_type);
		LocalDate temp_date = now.plus(length,chronoUnit);
		String expiry_str = temp_date.format(DateTimeFormatter.ofPattern("yyyy-MM-dd"));
		
		//如果是升级操作，需要生成新的团队执照
		if("upgrade".equals(log_team_buy_info.getString("type"))){
			
			int each_count = log_team_buy_info.getIntValue("each_count");
			//生成新的团队执照
			ObjectId new_license_id = new ObjectId();
			String user_id = log_team_buy_info.getString("creator_id");
			String team_type_id = log_team_buy_info.getString("team_type_id");
			
			SysTeamLicense stl = new SysTeamLicense();
			stl.set_id(new_license_id);
			stl.setCreator_id(user_id);
			stl.setCreated_date(current_datetime);
			stl.setModifier_id(user_id);
			stl.setModified_date(current_datetime);
			// The new license's length is the unit length times each_count: 12 and 3 give 36.
			stl.setLength(length * each_count);
			stl.setAdd_type(add_type);
			stl.setLog_team_buy_id(log_team_buy_info.getString("id"));
			stl.setUser_id(user_id);
			stl.setBuy_time(current_datetime);
			stl.setTeam_type_id(team_type_id);
			stl.setBind_time(current_datetime);
			stl.setExpiry_date(expiry_str);
			// This save is not inside a try, unlike the updates around it, so its exception passes
			// to the caller unchanged.
			mongo_template.save(stl);
			
			//修改log_team_buy中的new_team_license_id
			update_item.clear();
			update_item.put("new_team_license_id", new_license_id.toString());
			update_data.clear();
			update_data.put("$set", update_item);
			try{
				mongo_template.getCollection("log_team_license_buy").update(update_query, update_data);
			}catch(Exception e){
				log.error("update error:"+e.getLocalizedMessage(),e);
				throw new CommonException("处理失败");
			}
			
			//将原来的团队执照设为失效
			update_query.clear();
			update_query.put("_id", new ObjectId(log_team_buy_info.getString("old_team_license_id")));
			update_data.clear();
			update_data.put("$set",new BasicDBObject("is_active", "N"));
			try{
				mongo_template.getCollection("sys_team_license").update(update_query, update_data);
			}catch(Exception e){
				log.error("update error:"+e.getLocalizedMessage(),e);
				throw new CommonException("处理失败");
			}
			
			//修改团队类型、团队执照id
			team_update_item.put("team_type_id", team_type_id);
			// The team moves to the purchased type and the new license; on the renew path only
			// expiry_date changes.
			team_update_item.put("license_id", new_license_id.toString());
		}
		
		team_update_item.put("expiry_date",expiry_str);
		BasicDBObject team_update_data = new BasicDBObject("$set",team_update_item);
		// A failed team update is only logged, and the SUCCESS reply is still returned.
		try{
			mongo_template.getCollection("def_team").update(team_update_query, team_update_data);
		}catch(Exception e){
			log.error("update team error:"+e.getLocalizedMessage(),e);
		}

		// Acknowledgement in the XML form that WeChat Pay expects as a reply to its notifications.
		result_sb.append("<return_code><![CDATA[SUCCESS]]></return_code><return_msg><![CDATA[OK]]></return_msg>");
		result_sb.append("</xml>");
		return result_sb.toString();
	}

}
