/*
 * Runs the WeChat Pay lifecycle of an order stored in MongoDB. unifiedOrder checks coupons,
 * expiry, stock, purchase limits and activity state. It then either settles a zero-amount order at
 * once or signs a JSAPI unified-order request and returns client payment parameters. payCallback
 * verifies the notification signature, marks the order paid, splits the paid amount across
 * products, releases occupied stock and hands follow-ups to background threads. refund and
 * refundCallback send and record refunds. The methods share Redis keys for the cached order
 * snapshot, occupied stock and short payment locks, and payCallback needs the log_unified_order
 * record that unifiedOrder saves.
 */
package kr.soltadex.pay.weixin.service.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.aliyun.openservices.shade.org.apache.commons.lang3.concurrent.BasicThreadFactory;
import com.mongodb.AggregationOutput;
import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;
import com.mongodb.DBObject;
import com.mongodb.WriteResult;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import kr.soltadex.business.EnterPriseWechatDirectUrlEnum;
import kr.soltadex.business.common.agent.ActivityAgent;
import kr.soltadex.business.common.agent.CouponAgent;
import kr.soltadex.business.common.agent.DataAgent;
import kr.soltadex.business.common.agent.OrderAgent;
import kr.soltadex.business.common.agent.UiAgent;
import kr.soltadex.business.common.agent.UserAgent;
import kr.soltadex.business.common.agent.WechatAgent;
import kr.soltadex.business.common.agent.WingMixAgent;
import kr.soltadex.business.common.feignclient.OrderService;
import kr.soltadex.business.common.feignclient.UiService;
import kr.soltadex.business.common.feignclient.UserService;
import kr.soltadex.business.entity.Order;
import kr.soltadex.business.entity.Vip;
import kr.soltadex.business.entity.coupon.Coupon;
import kr.soltadex.business.entity.data.Product;
import kr.soltadex.business.entity.data.TeamNews;
import kr.soltadex.business.entity.data.TeamProduct;
import kr.soltadex.business.entity.product.Sku;
import kr.soltadex.business.entity.product.Spec;
import kr.soltadex.business.entity.product.SpecItem;
import kr.soltadex.business.entity.stock.SkuFlow;
import kr.soltadex.business.entity.weixinpay.PaymentAccount;
import kr.soltadex.common.exception.CommonException;
import kr.soltadex.common.util.NumberUtil;
import kr.soltadex.common.util.SignatureUtil;
import kr.soltadex.common.util.StringUtils;
import kr.soltadex.common.util.TimeUtils;
import kr.soltadex.pay.weixin.common.JobUtils;
import kr.soltadex.pay.weixin.common.WXPayUtil;
import kr.soltadex.pay.weixin.entity.LogUnifiedOrder;
import kr.soltadex.pay.weixin.entity.RefundNotifyReqInfo;
import kr.soltadex.pay.weixin.service.IWeixinOrderService;
import kr.soltadex.pay.weixin.service.common.SendMessage;
import kr.soltadex.pay.weixin.service.common.UserInfoUtils;
import kr.soltadex.starter.model.DataRequest;
import kr.soltadex.starter.model.DataResponse;
import kr.soltadex.starter.model.Status;
import kr.soltadex.starter.util.mongodb.MongodbUtil;
import kr.soltadex.starter.util.redis.RedisClient;

import org.apache.commons.lang.RandomStringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bson.types.ObjectId;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.aggregation.Aggregation;
import org.springframework.data.mongodb.core.aggregation.AggregationOperation;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.stereotype.Service;

@Service
public class WeixinOrderServiceImpl implements IWeixinOrderService {

    private static final Logger log = LogManager.getLogger(WeixinOrderServiceImpl.class);
    /**
     * Base URL placed before /weixinOrder/payCallback and /weixinOrder/refundCallback when
     * notify_url is built, so WeChat Pay posts its results back to this service.
     */
    @Value("${weixin.server.domain}")
    String server_domain;

    /**
     * Active Spring profile, handed to EnterPriseWechatDirectUrlEnum in pushOrderDealInfoEW to
     * pick the delivery link for the current environment.
     */
    @Value("${spring.profiles.active}")
    String active;
    /**
     * Resolves the merchant PaymentAccount for a corp and user, and loads user records for
     * notification messages.
     */
    @Autowired
    UserInfoUtils user_info_utils;
    /**
     * Creates the one-hour order-cancel schedule in unifiedOrder and removes it by queue_id once
     * payCallback confirms payment.
     */
    @Autowired
    JobUtils jobUtils;
    @Autowired
    MongoTemplate mongo_template;
    @Autowired
    SendMessage send_message;
    @Autowired
    OrderService orderService;

    @Autowired
    UiAgent uiAgent;
    @Autowired
    UiService uiService;
    @Autowired
    UserAgent userAgent;

    @Autowired
    UserService userService;
    @Autowired
    DataAgent dataAgent;
    @Autowired
    CouponAgent couponAgent;
    @Autowired
    OrderAgent orderAgent;
    /**
     * Calls the points service to pre-deduct, cancel and confirm points, and receives the
     * paid-order push in payCallBackOperate.
     */
    @Autowired
    WingMixAgent wingMixAgent;
    /**
     * Holds the state shared between calls: orderCouponInfo_ snapshots, STOCK occupied counts,
     * order_paying_ and pay_order_ locks, and ERRORORDER stack traces.
     */
    @Autowired
    RedisClient redisClient;
    @Autowired
    ActivityAgent activityAgent;
    @Autowired
    WechatAgent wechatAgent;

    /**
     * 限时购验证
     */
    public DataResponse checkActivityStock(JSONArray array, String vip_id) {
        // Wraps the vip and the raw product array into one request to the limited-time purchase
        // check. Callers treat any status other than SUCCESS as a refusal and return the response
        // unchanged, so its message reaches the client.
        JSONObject checkStock = new JSONObject();
        checkStock.put("vip_id", vip_id);
        checkStock.put("productInfo", array);
        DataRequest dataRequest1 = new DataRequest();
        dataRequest1.setData(checkStock);
        return activityAgent.callRest(dataRequest1, "/seckill/activity/checkVipByLimitBuy");
    }


    /**
     * 微信下单
     */

    @Override
    public DataResponse unifiedOrder(DataRequest request) {
        // Runs in four stages. It loads the order, taking the cached snapshot first. It rejects
        // the order on coupon, expiry, deletion, vip, stock, purchase-limit or activity grounds. A
        // zero payable amount is settled directly (code "2"). Otherwise a WeChat unified order is
        // created or reused and signed JSAPI parameters are returned under data.message (code
        // "0"). Each rejection returns FAILED with code "-1" and a message for the user.
        log.info("测试================》");
        DataResponse response = new DataResponse();

        JSONObject data = request.getData();
        if (data == null || data.isEmpty()) {
            log.error("order info can not be null");
            response.setStatus(Status.FAILED).setCode("-1").setMsg("订单数据不能为空");
            return response;
        }
        // Timestamp of this call, used for the expiry distance below and as use_datetime when
        // coupons are written off in the zero-amount branch.
        String currentTimeInString = TimeUtils.getCurrentTimeInString(TimeUtils.DATETIME_FORMAT_DATE);
        String order_id = data.getString("order_id");
        if (StringUtils.isNull(order_id)) {
            log.error("order_id can not be null");
            response.setStatus(Status.FAILED).setCode("-1").setMsg("订单不能为空");
            return response;
        }

        // 用户openid
        String openid = data.getString("openid");
        // openid is sent as openid in normal mode and as sub_openid when the account runs in
        // acceptance mode (is_acceep Y).
        if (StringUtils.isNull(openid)) {
            log.error("openid can not be null");
            response.setStatus(Status.FAILED).setCode("-1").setMsg("支付失败");
            return response;
        }
        String mini_appid = data.getString("mini_appid");
        BasicDBObject order_query = new BasicDBObject("order_id", order_id);
        JSONObject order_jo = null;

        try {
            // The Redis snapshot is preferred because it carries the coupon, points and
            // preDeductionId fields written at the end of an earlier call, while the database copy
            // is a projected read. Any exception here leaves order_jo null, which the check below
            // turns into a failure.
            String redisKey = "orderCouponInfo_" + order_id;
            data.put("order_id", order_id);
            if (redisClient.exists(redisKey)) {
                order_jo = (JSONObject) redisClient.getValueOps().getValueObject(redisKey);
            } else {
                order_jo = getProductInfo(order_id);//BasicDBObject  转 JSONObject
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (order_jo == null || order_jo.isEmpty()) {
            log.error("order info is null");
            response.setStatus(Status.FAILED).setCode("-1").setMsg("订单信息有误");
            return response;
        }

        //services 订单类型   presell_r 尾款支付
        String order_type = order_jo.getString("type");
        String source = order_jo.getString("source");
        // unified_order becomes Y once an earlier call has stored unified_order_datetime on the
        // order. It is forwarded to checkStock. Later it stops a repeated call from occupying
        // Redis stock again or scheduling a second cancel job.
        DBObject temp_order = mongo_template.getCollection("def_order").findOne(new BasicDBObject("order_id", order_id));
        String unified_order = "";
        if (StringUtils.isNotNull(temp_order) && temp_order.containsField("unified_order_datetime")) {
            unified_order = "Y";
        }
        //校验券状态，只有状态为0的券可以支付
        JSONArray coupon_id_array = order_jo.getJSONArray("coupon_id_array");
        // Every coupon attached to the order must exist and still have status "0". One missing,
        // locked or used coupon rejects the whole payment.
        if (null != coupon_id_array) {
            for (int i = 0; i < coupon_id_array.size(); i++) {
                String coupon_id = coupon_id_array.getString(i);

                Coupon coupon = mongo_template.findOne(Query.query(Criteria.where("_id").is(new ObjectId(coupon_id))), Coupon.class);
                if (null == coupon) {
                    response.setStatus(Status.FAILED).setCode("-1").setMsg("券不存在");
                    return response;
                }
                if (!"0".equals(coupon.getStatus())) {
                    response.setStatus(Status.FAILED).setCode("-1").setMsg("券锁定或者已核销");
                    return response;
                }

            }
        }
        // Tail payments (presell_r) skip expiry. Other orders expire once
        // TimeUtils.getDistanceTimes from created_date to now reaches order_overdue_time from the
        // single def_order_param document, or 12 when that document or field is absent. With the
        // default, a distance of 12 rejects and 11 passes.
        if (!"presell_r".equals(order_type)) {
            DBCollection collection_order_param = mongo_template.getCollection("def_order_param");
            DBObject dbObject = collection_order_param.findOne();
            int over_time = 12;
            if (null != dbObject && dbObject.containsField("order_overdue_time")) {
                over_time = Integer.parseInt(dbObject.get("order_overdue_time").toString());
            }
            String create_date = StringUtils.valueOf(order_jo.getString("created_date"));
            log.info(create_date + "-----" + currentTimeInString);
            if (TimeUtils.getDistanceTimes(create_date, currentTimeInString) >= over_time) {
                response.setStatus(Status.FAILED).setCode("-1").setMsg("此订单已过期");
                return response;
            }
        }

        String is_active = order_jo.getString("is_active");
        // Deleted orders (is_active not Y) cannot be paid. Group and presell_r orders are exempt
        // and pass whatever is_active holds.
        if (!"Y".equalsIgnoreCase(is_active) && !"group".equals(order_type) && !"presell_r".equals(order_type)) {
            log.error("order is active is not y");
            response.setStatus(Status.FAILED).setCode("-1").setMsg("删除的订单不能支付");
            return response;
        }


        // All three branches reduce to one rule: order_vip must be present and hold at least one
        // field, otherwise the caller is asked to choose a member.
        JSONObject vip_order = order_jo.getJSONObject("order_vip");
        if (StringUtils.isNotNull(vip_order)) {
            if (vip_order.size() == 0) {
                response.setStatus(Status.FAILED).setCode("-1").setMsg("请选择会员");
                return response;
            }
        } else if (null == vip_order) {
            response.setStatus(Status.FAILED).setCode("-1").setMsg("请选择会员");
            return response;
        } else if (vip_order.size() == 0) {
            response.setStatus(Status.FAILED).setCode("-1").setMsg("请选择会员");
            return response;
        }
        String vip_id = order_jo.getJSONObject("order_vip").getString("vip_id");


        // corp_id and user_id come from the first product line; they later select the payment
        // account, and user_id falls back to the first line's creator_id when still blank.
        String corp_id = null;
        String user_id = null;
        JSONArray array_product = order_jo.getJSONArray("productList");
        JSONArray skuIds = new JSONArray();
        // Stock is checked line by line and the first shortage aborts. Single products go straight
        // to /order/v2/checkStock. Group products are first checked against their own stock cap,
        // then each selected component is checked with the bundle count multiplied out.
        for (int i = 0; i < array_product.size(); i++) {
            JSONObject product = array_product.getJSONObject(i);
            String product_id = product.getString("product_id");
            String product_name = String.valueOf(product.get("product_name"));
            String is_group = product.getString("is_group");
            Integer product_num = product.getIntValue("product_num");
            if (StringUtils.isNull(corp_id)) {
                corp_id = product.getString("corp_code");
                user_id = product.getString("creator_id");
            }
            if (!"Y".equals(is_group)) {//单品逻辑
                JSONObject param = new JSONObject();
                String sku_id = product.getString("sku_id");
                String team_id = product.getString("team_id");
                param.put("product_id", product_id);
                param.put("is_online_pay", "Y");
                param.put("trade_type", "online");
                param.put("team_id", team_id);
                param.put("sku_id", sku_id);
                // Only single-product sku ids are collected; they drive the shopping-cart cleanup
                // further down.
                skuIds.add(sku_id);
                param.put("product_num", product_num);
                param.put("order_no", order_jo.getString("order_no"));
                param.put("unified_order", unified_order);

                DataRequest dataRequest = new DataRequest();
                dataRequest.setData(param);
                dataRequest.setSign("");
                // The status string is compared against SUCCESS; any other status blocks payment
                // with the product's name in the message.
                DataResponse response1 = userService.getData("/order/v2/checkStock", dataRequest);
                log.info("--userService-" + response1);
                if (!"SUCCESS".equals(response1.getStatus().toString())) {
                    response.setStatus(Status.FAILED).setCode("-1").setMsg("对不起，亲，商品\"" + product_name + "\"库存已经不足，请联系卖家处理");
                    return response;
                }
            } else {
                // qty grows by each paid quantity in payCallBackOperate, so a bundle is short when
                // sold plus requested exceeds stock_num. For example, stock_num "50", qty 48 and
                // product_num 3 give 51 > 50, which rejects. A blank stock_num skips this cap.
                Product productGroup = mongo_template.findOne(Query.query(Criteria.where("product_id").is(product_id)), Product.class);
                if (StringUtils.isNotNull(productGroup.getStock_num())) {
                    String stock_num = productGroup.getStock_num();
                    Integer qty = productGroup.getQty();
                    if (null == qty) {
                        qty = 0;
                    }
                    Integer stock = Integer.valueOf(stock_num);

                    if (null != qty && ((qty + product_num) > stock)) {
                        response.setStatus(Status.FAILED).setMsg("组合商品\"" + productGroup.getProduct_name() + "\"库存不足，请移除该商品后重新下单！");
                        return response;
                    }
                }

                JSONArray select_group_info = product.getJSONArray("select_group_info");
                for (int j = 0; j < select_group_info.size(); j++) {
                    JSONObject jsonObject = select_group_info.getJSONObject(j);
                    String sku_id = jsonObject.getJSONObject("select_sku").getString("sku_id");
                    Integer num = jsonObject.getJSONObject("select_sku").getInteger("num");
                    String product_id_select = jsonObject.getString("product_id");
                    String team_id = product.getString("team_id");

                    JSONObject param = new JSONObject();
                    param.put("product_id", product_id_select);
                    param.put("is_online_pay", "Y");
                    param.put("trade_type", "online");
                    param.put("team_id", team_id);
                    param.put("sku_id", sku_id);
                    // The component quantity is the bundle count times the per-bundle count:
                    // buying 2 bundles that each contain 3 of a sku checks 6 units.
                    param.put("product_num", product_num * num);
                    param.put("order_no", order_jo.getString("order_no"));

                    DataRequest dataRequest = new DataRequest();
                    dataRequest.setData(param);
                    dataRequest.setSign("");
                    DataResponse response1 = userService.getData("/order/v2/checkStock", dataRequest);
                    log.info("--userService-" + response1);
                    // Each component must also still be on sale (on_sale 1). This is tested before
                    // the checkStock result, so a delisted component takes precedence over a stock
                    // shortage in the message.
                    Query q = new Query();
                    q.addCriteria(Criteria.where("product_id").is(product_id_select));
                    Product productInfo = mongo_template.findOne(q, Product.class);
                    if (productInfo.getOn_sale() != 1) {
                        response.setStatus(Status.FAILED).setMsg("组合商品中\"" + productInfo.getProduct_name() + "\"已下架或未上架！").setId(dataRequest.getId());
                        return response;
                    }

                    if (!"SUCCESS".equals(response1.getStatus().toString())) {
                        response.setStatus(Status.FAILED).setCode("-1").setMsg("对不起，亲，商品\"" + product_name + "\"库存已经不足，请联系卖家处理");
                        return response;
                    }
                }

            }
        }
        //限时购 支付限购  下单与支付后各校验一次
        DataResponse res = checkActivityStock(array_product, vip_id);
        // Purchase limits are checked again at payment time. On success the callback endpoint
        // below is called so the limit service can count this purchase; its reply is only logged.
        if (!"SUCCESS".equals(res.getStatus().toString())) {
            return res;
        }
        JSONObject object1 = new JSONObject();
        object1.put("order_id", order_id);
        object1.put("vip_id", vip_id);
        object1.put("productInfo", array_product);
        DataRequest dataRequest1 = new DataRequest();
        dataRequest1.setData(object1);
        DataResponse dataResponse1 = activityAgent.callRest(dataRequest1, "/seckill/activity/checkVipByLimitBuyCallBack");
        // 如果是限时购 扣限购个数
        log.info("-checkVipByLimitBuyCallBack--" + dataResponse1);
        // Orders placed from the shopping cart remove the paid single-product skus from that vip's
        // cart before payment completes.
        if ("shoppingCart".equals(source)) {
            JSONObject datas = new JSONObject();
            datas.put("skuIds", skuIds);
            datas.put("vip_id", vip_id);
            DataRequest dataRequest11 = new DataRequest();
            dataRequest11.setData(datas);
            uiAgent.callRest(dataRequest11, "/mini/shoppingCart/del");
        }


        // order_pay_status "1" is written here, ahead of the activity checks, so it remains set
        // even when one of those checks rejects the payment.
        mongo_template.updateFirst(Query.query(Criteria.where("order_id").is(order_id)), Update.update("order_pay_status", "1"), Order.class);

        //活动处理支付校验
        if (StringUtils.isNotNull(order_jo.getString("activity_id"))) {
            // Ordinary activity orders fail once activity_status is "2". Tail payments fail until
            // the current time string reaches rest_start_time. The two are compared as text, so
            // both values must share one timestamp format.
            String activity_id = order_jo.getString("activity_id");
            DBObject object_act = mongo_template.getCollection("def_activity").findOne(new BasicDBObject("_id", new ObjectId(activity_id)));
            if (object_act != null) {
                if (!order_type.equals("presell_r")) {
                    if (object_act.get("activity_status").equals("2")) {
                        response.setStatus(Status.FAILED).setCode("-1").setMsg("此活动已过期");
                        return response;
                    }
                } else {
                    if (TimeUtils.getCurrentTimeInString().compareTo(object_act.get("rest_start_time").toString()) < 0) {
                        response.setStatus(Status.FAILED).setCode("-1").setMsg("未到尾款支付时间，请耐心等待");
                        return response;
                    }
                }
            }
            // Group or presale seat state: "1" means the group is full, "-1" means expired (the
            // message depends on activity_type), and "lock" lets only the vip recorded in
            // lock_vipid continue.
            if (StringUtils.isNotNull(order_jo.getString("activity_join_record_id"))) {
                String record_id = order_jo.getString("activity_join_record_id");
                DBObject object_ajr = mongo_template.getCollection("def_activity_join_record").findOne(new BasicDBObject("_id", new ObjectId(record_id)));
                if (object_ajr != null) {
                    String activity_type = object_ajr.get("activity_type").toString();
                    if (object_ajr.get("status").equals("1")) {
                        response.setStatus(Status.FAILED).setCode("-1").setMsg("此拼团已满员，请重新开团");
                        return response;
                    }
                    if (object_ajr.get("status").equals("-1")) {
                        if (activity_type.equals("group")) {
                            response.setStatus(Status.FAILED).setCode("-1").setMsg("此拼团已过期，请重新开团");
                        } else if (activity_type.equals("presell")) {
                            response.setStatus(Status.FAILED).setCode("-1").setMsg("已过尾款支付时间");
                        }
                        return response;
                    }
                    if (object_ajr.get("status").equals("lock")) {
                        if (!vip_id.equals(object_ajr.get("lock_vipid"))) {
                            response.setStatus(Status.FAILED).setCode("-1").setMsg("此拼团席位已被锁定，请稍后再试");
                            return response;
                        }
                    }
                }
            }
            // Limited-time (seckill) orders get an extra per-activity check from the management
            // service; a FAILED reply is returned as is.
            if ("seckill".equals(order_type)) {// 限时购活动支付限购校验

                JSONObject param_act = new JSONObject();
                param_act.put("activity_id", activity_id);
                param_act.put("vip_id", vip_id);
                param_act.put("productList", order_jo.getJSONArray("productList"));
                DataResponse dataResponse = uiService.getData("/management/activity/mob/checkActivityOrder", new DataRequest().setData(param_act));
                if (dataResponse.getStatus().equals(Status.FAILED)) {
                    return dataResponse;
                }
            }
        }


        // Payable amount after rounding. It decides the branch below. For paid orders it becomes
        // total_fee and is the amount used to match an earlier unified-order log.
        double order_amount = NumberUtil.round(order_jo.getDoubleValue("order_amount_pay"));

        if (order_amount <= 0) {//执行修改订单状态
            //优惠券和积分零元券下单后清除缓存里面信息并修改订单里面优惠券金额和积分金额
            String redisKey = "orderCouponInfo_" + order_id;
            // Zero-amount orders are settled without WeChat, so the cached snapshot is merged into
            // the order here as payCallback would do: discount, points, product list,
            // preDeductionId, amount and coupons. The key is deleted and the snapshot archived in
            // def_order_log only when the update matched an order.
            data.put("order_id", order_id);
            if (redisClient.exists(redisKey)) {
                order_jo = (JSONObject) redisClient.getValueOps().getValueObject(redisKey);
                Query query = new Query();
                query.addCriteria(Criteria.where("order_id").is(order_id));
                Update update = new Update();
                if (order_jo.containsKey("discount_amount") && null != order_jo.get("discount_amount")) {
                    update.set("discount_amount", NumberUtil.round(order_jo.getDouble("discount_amount")));
                }
                if (order_jo.containsKey("points_discount_amount") && null != order_jo.get("points_discount_amount")) {
                    update.set("points_discount_amount", order_jo.getDoubleValue("points_discount_amount"));
                }
                if (order_jo.containsKey("productList") && null != order_jo.get("productList")) {
                    update.set("productList", order_jo.getJSONArray("productList"));
                }
                if (order_jo.containsKey("preDeductionId") && null != order_jo.get("preDeductionId")) {
                    update.set("preDeductionId", order_jo.getString("preDeductionId"));
                }
                update.set("order_amount_pay", NumberUtil.round(order_jo.getDouble("order_amount_pay")));
                if (order_jo.containsKey("coupon_id_array") && null != order_jo.get("coupon_id_array")) {
                    update.set("coupon_id_array", order_jo.getJSONArray("coupon_id_array"));
                }

                WriteResult writeResult = mongo_template.updateFirst(query, update, Order.class);
                if (writeResult.getN() > 0) {
                    redisClient.remove(redisKey);
                    mongo_template.save(order_jo, "def_order_log");
                }
            }
            // order_id is used here as the hex form of the order's _id. status "2" and both
            // pay_status fields mark the order paid.
            BasicDBObject update_query = new BasicDBObject("_id", new ObjectId(order_id));
            BasicDBObject update_data = new BasicDBObject("$set", new BasicDBObject("status", "2").append("pay_status", "1").append("pay_info.pay_status", "1"));
            try {
                mongo_template.getCollection("def_order").update(update_query, update_data);
            } catch (Exception e) {
                log.error("update order status is 2 by:" + update_query + " error:" + e.getLocalizedMessage(), e);
            }

            // Splits the order into one def_order_detail document per product line. $unwind emits
            // a copy per productList entry and $match keeps this order. Removing _id lets each
            // insert get a fresh id instead of reusing the order's id.
            BasicDBObject $uobject_order = new BasicDBObject("$unwind", "$productList");
            BasicDBObject $uobject_order_detail = new BasicDBObject("$match", order_query);
            AggregationOutput aggregationOutput = mongo_template.getCollection("def_order").aggregate($uobject_order, $uobject_order_detail);
            List<DBObject> list = new ArrayList<>();
            for (DBObject key : aggregationOutput.results()) {
                key.removeField("_id");
                list.add(key);
            }
            mongo_template.getCollection("def_order_detail").insert(list);

            // Writes off every non-blank coupon id in one raw update command; ordered false lets
            // the server apply the remaining entries even if one fails.
            if (coupon_id_array != null && !coupon_id_array.isEmpty()) {
                int coupon_id_length = coupon_id_array.size();
                String coupon_id = null;
                List<DBObject> batch_update_data_list = new ArrayList<>();
                BasicDBObject batch_update_data = null;
                for (int i = 0; i < coupon_id_length; i++) {
                    coupon_id = coupon_id_array.getString(i);
                    if (StringUtils.isNull(coupon_id)) {
                        log.error(coupon_id_array + " index id is null");
                        continue;
                    }
                    try {
                        update_query = new BasicDBObject("_id", new ObjectId(coupon_id));
                    } catch (Exception e) {
                        log.error("coupon id is not objectid error:" + e.getLocalizedMessage(), e);
                    }
                    BasicDBObject update_item = new BasicDBObject("status", "2");
                    update_item.put("use_datetime", currentTimeInString);
                    batch_update_data = new BasicDBObject();
                    batch_update_data.put("q", update_query);
                    batch_update_data.put("u", new BasicDBObject("$set", update_item));
                    batch_update_data_list.add(batch_update_data);
                }
                DBObject command = new BasicDBObject();
                command.put("update", "def_coupon");
                command.put("updates", batch_update_data_list);
                command.put("ordered", false);
                try {
                    mongo_template.getDb().command(command);
                } catch (Exception e) {
                    log.error("update coupon error:" + e.getLocalizedMessage(), e);
                }
            }
            //送券
            Runnable sendCoupon = new Runnable() {
                @Override
                public void run() {
                    JSONObject param = new JSONObject();
                    param.put("order_id", order_id);
                    couponAgent.getData(param, "/coupon/orderPaySuccessSendCoupon");
                }
            };

            // Post-payment coupon sending runs on its own thread so the client response does not
            // wait on the coupon service.
            try {
                Thread t = new Thread(sendCoupon);
                t.start();
            } catch (Exception e) {
                log.error("set message error:" + e.getLocalizedMessage(), e);
            }
            //活动送券送礼品
            JSONArray productArray = activityOrderOperate(order_jo);
            log.info("--结束送券送礼品--" + productArray);
            // Gift lines from matching activities are appended first. checkProduct then expands
            // bundle lines into their components with the amount split by weight, and the result
            // replaces productList on the stored order.
            JSONArray arrayProductList = new JSONArray();
            for (int i = 0; i < productArray.size(); i++) {
                JSONObject object = productArray.getJSONObject(i);
                arrayProductList.addAll(checkProduct(object));
            }
            order_jo.put("productList", arrayProductList);
            mongo_template.updateMulti(Query.query(Criteria.where("order_id").is(order_jo.getString("order_id"))), Update.update("productList", arrayProductList), Order.class);

            JSONObject vip_info = order_jo.getJSONObject("order_vip");
            if (vip_info == null || vip_info.isEmpty()) {
                log.error("vip info can not be null");
                return response;
            }

            vip_id = vip_info.getString("vip_id");
            if (StringUtils.isNull(vip_id)) {
                log.error("vip id can not be null");
                return response;
            }
            //修改会员的user_id
            Query query1 = Query.query(Criteria.where("vip_id").is(vip_id));
            // If the vip has no salesman yet, the product's creator user_id is assigned, or
            // failing that the vip's chat_user_id. The same id is written as exclusive_user on the
            // order so attribution matches.
            Vip vip = mongo_template.findOne(query1, Vip.class);
            if (null != vip && StringUtils.isNull(vip.getUser_id())) {
                if (StringUtils.isNotNull(user_id)) {
                    mongo_template.updateFirst(query1, Update.update("user_id", user_id), Vip.class);
                    mongo_template.updateFirst(Query.query(Criteria.where("order_no").is(order_jo.getString("order_no"))), Update.update("exclusive_user", user_id), Order.class);

                } else if (StringUtils.isNotNull(vip.getChat_user_id())) {//取添加vip的salesman
                    mongo_template.updateFirst(query1, Update.update("user_id", vip.getChat_user_id()), Vip.class);
                    mongo_template.updateFirst(Query.query(Criteria.where("order_no").is(order_jo.getString("order_no"))), Update.update("exclusive_user", vip.getChat_user_id()).set("user_id", vip.getChat_user_id()), Order.class);
                    order_jo.put("user_id", vip.getChat_user_id());
                }
            }

            // A final alias is needed for the anonymous class. The task posts an addOrder team
            // news item for the first product line that has a team_id; when no line has one,
            // nothing is posted.
            final JSONObject final_order_jo = order_jo;
            Runnable sendMessage = new Runnable() {
                @Override
                public void run() {
                    String team_id = "";
                    JSONArray productList = final_order_jo.getJSONArray("productList");
                    for (int i = 0; i < productList.size(); i++) {
                        team_id = productList.getJSONObject(i).getString("team_id");
                        if (StringUtils.isNotNull(team_id)) {
                            break;
                        }
                    }
                    if (StringUtils.isNotNull(team_id)) {
                        try {
                            TeamNews news = new TeamNews();
                            news.setNews_type("addOrder");
                            news.setTeam_id(team_id);
                            news.setUser_id(final_order_jo.getString("user_id"));
                            JSONObject news_obj = JSON.parseObject(news.toString());
                            news_obj.put("news_value", final_order_jo);
                            dataAgent.getData(news_obj, "/data/teamNews/add");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            };

            try {
                Thread t = new Thread(sendMessage);
                t.start();
            } catch (Exception e) {
                log.error("0 send message error:" + e.getLocalizedMessage(), e);
            }
            // Activity after-pay handling runs synchronously; failures are logged and do not
            // change the successful response.
            if (StringUtils.isNotNull(order_jo.getString("activity_id"))) {
                //活动支付后操作
                try {
                    JSONObject param = new JSONObject();
                    param.put("order_id", order_id);
                    param.put("vip_id", vip_id);
                    JSONObject result2 = uiAgent.getData(param, "/management/activity/mob/afterPay");
                    log.info("========活动支付后处理：" + result2.toString());
                } catch (Exception e) {
                    e.printStackTrace();
                    log.error("=========活动支付后处理失败" + e.getLocalizedMessage());
                }
            }
            //生成线下转线上订单信息表
            Runnable createOfflineCreate = new Runnable() {
                @Override
                public void run() {
                    JSONObject param = new JSONObject();
                    param.put("order_id", order_id);
                    orderAgent.getData(param, "/order/createOfflineOrder");
                }
            };
            // Offline-order record creation and the wardrobe inserts below run on separate
            // threads, with one /mini/addPic call per original product line.
            try {
                Thread t = new Thread(createOfflineCreate);
                t.start();
            } catch (Exception e) {
                log.error("set message error:" + e.getLocalizedMessage(), e);
            }
            //商品加入会员衣橱
            final String finalVip_id = vip_id;
            Runnable add = new Runnable() {
                @Override
                public void run() {
                    for (int l = 0; l < array_product.size(); l++) {
                        DataRequest request1 = new DataRequest();
                        JSONObject object = new JSONObject();
                        object.put("type", "product");
                        object.put("vip_id", finalVip_id);
                        object.put("product_id", array_product.getJSONObject(l).getString("product_id"));
                        request1.setData(object);
                        DataResponse dataResponse = uiAgent.callRest(request1, "/mini/addPic");
                        log.info("---插入衣橱---" + dataResponse);
                    }

                }
            };

            try {
                Thread t = new Thread(add);
                t.start();
            } catch (Exception e) {
                log.error("set message error:" + e.getLocalizedMessage(), e);
            }


            // Code "2" tells the client that no WeChat payment is needed.
            response.setStatus(Status.SUCCESS).setCode("2").setMsg("零元订单支付成功");
            return response;
        } else {// 非零元订单走微信下单
            //根据订单修改修改可用状态
            if (StringUtils.isNotNull(order_jo.getString("order_no"))) {
                // For orders with an order_no, the matching def_birthday_order record is activated
                // before payment is attempted.
                Update update = new Update();
                update.set("is_active", "Y");
                Query query1 = new Query(Criteria.where("order_no").is(order_jo.getString("order_no")));
                mongo_template.updateFirst(query1, update, "def_birthday_order");
            }

        }
        // Only paid orders reach this point. The first product line supplies the payment body text
        // and the fallback user for the account lookup.
        JSONArray product_list = order_jo.getJSONArray("productList");
        if (product_list == null || product_list.isEmpty()) {
            log.error("order product can not be null");
            response.setStatus(Status.FAILED).setCode("-1").setMsg("订单商品数据不能为空");
            return response;
        }
        JSONObject product_item = product_list.getJSONObject(0);

        if (StringUtils.isNull(user_id)) {
            user_id = product_item.getString("creator_id");
        }
        // The account must carry appid, mch_id and parent_key. In acceptance mode it also needs
        // sub_appid and sub_mch_id; sub_appid then replaces appid in the client parameters, and
        // both sub ids are added to the request.
        PaymentAccount payment_account = user_info_utils.getUserPaymentAccount(corp_id, user_id, null);
        if (payment_account == null) {
            log.error("not find payment account");
            response.setStatus(Status.FAILED).setCode("-1").setMsg("请维护支付信息");
            return response;
        }
        if (StringUtils.isNull(payment_account.getAppid()) || StringUtils.isNull(payment_account.getMch_id()) || StringUtils.isNull(payment_account.getParent_key())) {
            log.error("appid or mch_id or parent_key can not be null");
            response.setStatus(Status.FAILED).setCode("-1").setMsg("支付信息维护有误");
            return response;
        }
        if ("Y".equalsIgnoreCase(payment_account.getIs_acceep())) {
            if (StringUtils.isNull(payment_account.getSub_mch_id()) || StringUtils.isNull(payment_account.getSub_appid())) {
                log.error("when is_acceep is Y sub_app_id or sub_mch_id can not be null");
                response.setStatus(Status.FAILED).setCode("-1").setMsg("受理模式维护有误");
                return response;
            }
        }
        //create pay info
        String out_trade_no = order_jo.getString("order_no");

        // Request parameters for WeChat. out_trade_no starts as the order number and changes only
        // through the suffix branch or by reusing a logged trade number.
        Map<String, Object> pay_sign_info = new HashMap<String, Object>();
        pay_sign_info.put("appid", payment_account.getAppid());

        pay_sign_info.put("mch_id", payment_account.getMch_id());
        if ("Y".equalsIgnoreCase(payment_account.getIs_acceep())) {
            pay_sign_info.put("sub_appid", payment_account.getSub_appid());
            pay_sign_info.put("sub_mch_id", payment_account.getSub_mch_id());
            pay_sign_info.put("sub_openid", openid);
        } else {
            pay_sign_info.put("openid", openid);
        }
        String product_name = product_item.getString("product_name");
        // Carriage returns are stripped from the product name before it becomes the body.
        if (product_name.contains("\r")) {
            product_name = product_name.replace("\r", "");
        }
        pay_sign_info.put("body", product_name);
        // total_fee is in cents. Going through String and BigDecimal keeps the decimal exact
        // before the int cast truncates: 0.29 becomes 29, whereas 0.29 * 100 in double arithmetic
        // is 28.999999999999996 and would truncate to 28.
        pay_sign_info.put("total_fee", (int) new BigDecimal(String.valueOf(order_amount)).multiply(new BigDecimal("100")).doubleValue());
        pay_sign_info.put("spbill_create_ip", StringUtils.valueOf(order_jo.getString("spbill_create_ip"), "127.0.0.1"));
        pay_sign_info.put("notify_url", server_domain + "/weixinOrder/payCallback");
        pay_sign_info.put("trade_type", "JSAPI");
        // key travels with the parameters for signing and is removed from the copy that is logged
        // before the request is sent.
        pay_sign_info.put("key", payment_account.getParent_key());
        // unified_order_str is a JSON snapshot of the request before nonce_str and out_trade_no
        // are added, so two calls with identical order data produce the same string. The log keeps
        // it for matching, and refund later reads total_fee from it.
        String unified_order_datetime_str = order_jo.getString("unified_order_datetime");
        String current_datetime = TimeUtils.getTime(System.currentTimeMillis());
        String unified_order_str = JSON.toJSONString(pay_sign_info);
        LogUnifiedOrder log_unified_order = null;
        // After an earlier unified order, the newest log for this order with the same amount is
        // reused, and its order_no is recorded as unified_order_datetime_str, the trade number
        // refund uses. If none matches, findOne returns null and getOrder_no throws. The catch
        // then leaves log_unified_order null, so a new log is created.
        if (StringUtils.isNotNull(unified_order_datetime_str)) {

            Query log_unified_order_query = new Query();
            Criteria criteria = Criteria.where("order_id").is(order_id);
            criteria.and("order_amount").is(order_amount);
            log_unified_order_query.with(new Sort(
                    new Sort.Order(Sort.Direction.DESC, "modified_date")));
            log_unified_order_query.addCriteria(criteria);
            try {
                log_unified_order = mongo_template.findOne(log_unified_order_query, LogUnifiedOrder.class);
                String order_no = log_unified_order.getOrder_no();
                Query query3 = new Query(Criteria.where("order_id").is(order_id));
                Update update = new Update();
                update.set("unified_order_datetime_str", order_no);
                mongo_template.updateFirst(query3, update, "def_order");
            } catch (Exception e) {
                log.error("get log unified order by:" + log_unified_order + " error:" + e.getLocalizedMessage(), e);
            }
        }
        // A new log is created here. When an earlier unified order exists but its amount differs,
        // WeChat needs a fresh out_trade_no, so five random alphanumerics are appended: A100
        // becomes for example A100-x7Kq2. payCallback cuts at the dash to get A100 back.
        if (log_unified_order == null) {
            Query query1 = new Query(Criteria.where("order_id").is(order_id));
            String order_user_id = order_jo.getString("user_id");
            Update update = new Update();
            if (StringUtils.isNotNull(unified_order_datetime_str)) {
                out_trade_no = out_trade_no + "-" + RandomStringUtils.randomAlphanumeric(5);
                update.set("unified_order_datetime_str", out_trade_no);
                mongo_template.updateFirst(query1, update, "def_order");
            }
            log_unified_order = new LogUnifiedOrder();
            log_unified_order.set_id(new ObjectId());
            log_unified_order.setIs_active("Y");
            log_unified_order.setCreator_id(order_user_id);
            log_unified_order.setCreated_date(current_datetime);
            log_unified_order.setModifier_id(order_user_id);
            log_unified_order.setModified_date(current_datetime);
            log_unified_order.setOrder_id(order_id);
            log_unified_order.setUnified_order_date(current_datetime);
            log_unified_order.setOrder_amount(order_amount);
            log_unified_order.setOrder_no(out_trade_no);
            log_unified_order.setUnified_order_str(unified_order_str);
            //重复下单则不需要加库存缓存
            if (StringUtils.isNull(unified_order)) {
                // Stock is occupied in Redis only on the first unified order. Each complete non-SA
                // line adds product_num to STOCK+product_id+sku_id, joined without a separator: an
                // absent key becomes 2 for product_num 2, and an existing 3 becomes 5. payCallback
                // subtracts the same amounts.
                for (int i = 0; i < product_list.size(); i++) {
                    JSONObject temp_object = product_list.getJSONObject(i);
                    String product_id = temp_object.getString("product_id");
                    String sku_id = temp_object.getString("sku_id");
                    Integer product_num = temp_object.getInteger("product_num");
                    String join_activity_type = temp_object.getString("join_activity_type");
                    if (!"SA".equals(join_activity_type)) {
                        if (StringUtils.isNull(product_id) || StringUtils.isNull(sku_id) || 0 == product_num) {
                        } else {

                            String occupied_stock = redisClient.getValueOps().getValueString("STOCK" + product_id + sku_id);
                            if (StringUtils.isNull(occupied_stock)) {
                                redisClient.getValueOps().setValueString("STOCK" + product_id + sku_id, String.valueOf(product_num));
                                log.info("occupied_stock=====>" + product_num);
                            }
                            if (StringUtils.isNotNull(occupied_stock)) {
                                redisClient.getValueOps().setValueString("STOCK" + product_id + sku_id, String.valueOf((Integer.parseInt(occupied_stock) + product_num)));
                                log.info("occupied_stock=====>" + (Integer.parseInt(occupied_stock) + product_num));
                            }
                        }
                    }

                }
            }
            try {
                // payCallback needs this log to map out_trade_no back to the order, so a failed
                // save stops before WeChat is called.
                mongo_template.save(log_unified_order);
            } catch (Exception e) {
                log.error("save log unified order error:" + e.getLocalizedMessage(), e);
                response.setStatus(Status.FAILED).setCode("-1").setMsg("保存微信下单日志失败");
                return response;
            }
        } else {
            // The existing log is reused here. The earlier prepay_id is reused without calling
            // WeChat when the snapshot's prepay_amount equals prepay_id and the last unified order
            // is younger than 115 minutes. prepay_amount is set only in the cached snapshot, so a
            // database read cannot reuse. Example: unified at 10:00 and called at 11:50 gives a
            // cutoff of 9:55, so it is reused; called at 12:00 the cutoff is 10:05, so it is not.
            LocalDateTime unified_order_datetime = null;
            LocalDateTime now = LocalDateTime.now().plusMinutes(-115);
            try {
                unified_order_datetime = TimeUtils.parse(unified_order_datetime_str, null);
            } catch (Exception e) {
                log.error("parse unified_order_datetime error:" + e.getLocalizedMessage(), e);
            }
            if (unified_order_datetime != null) {
                String prepay_amount = "";
                if (StringUtils.isNotNull(order_jo)) {
                    prepay_amount = order_jo.getString("prepay_amount");
                }
                String prepay_id = order_jo.getString("prepay_id");
                if (StringUtils.isNotNull(prepay_amount) && prepay_amount.equals(prepay_id) && unified_order_datetime.isAfter(now)) {
                    // Client parameters for the JSAPI payment are appId, a timestamp in seconds, a
                    // 32-character nonce, the prepay_id package and signType MD5, signed with
                    // parent_key into paySign. A five-minute order_paying_ lock marks the trade as
                    // being paid.
                    Map mp = new HashMap();
                    if ("Y".equalsIgnoreCase(payment_account.getIs_acceep())) {
                        mp.put("appId", payment_account.getSub_appid());
                    } else {
                        mp.put("appId", payment_account.getAppid());
                    }
                    mp.put("timeStamp", String.valueOf(System.currentTimeMillis() / 1000));
                    mp.put("nonceStr", RandomStringUtils.randomAlphanumeric(32));
                    mp.put("package", "prepay_id=" + order_jo.getString("prepay_id"));
                    mp.put("signType", "MD5");
                    SignatureUtil su = new SignatureUtil();
                    su.setPartnerKey(payment_account.getParent_key());
                    String sign = su.doSignature(mp, true, true);
                    mp.put("paySign", sign);

                    JSONObject order_result = su.mapToJson(mp, false);
                    log.info("2return json->" + order_result.toJSONString());
                    JSONObject result1 = new JSONObject();
                    result1.put("message", order_result);
                    response.setStatus(Status.SUCCESS).setCode("0").setMsg("success").setData(result1);
                    // 设置微信支付锁 5分钟
                    try {
                        redisClient.getValueOps().setValueStringWithExpire("order_paying_" + out_trade_no, "Y", 5, TimeUnit.MINUTES);
                    } catch (Exception e) {
                        log.error("set order pay error:" + e.getLocalizedMessage(), e);
                    }
                    return response;
                }


            }
            // Otherwise the logged trade number is reused and its unified_order_date refreshed.
            // The query also requires the same unified_order_str, so the log is only updated when
            // the request parameters are unchanged.
            out_trade_no = log_unified_order.getOrder_no();
            BasicDBObject update_log_unified_order_query = new BasicDBObject("_id", log_unified_order.get_id());
            update_log_unified_order_query.put("unified_order_str", unified_order_str);
            BasicDBObject update_log_unified_order_item = new BasicDBObject();
            update_log_unified_order_item.put("unified_order_date", current_datetime);
            BasicDBObject update_log_unified_order_data = new BasicDBObject("$set", update_log_unified_order_item);
            try {
                mongo_template.getCollection("log_unified_order").update(update_log_unified_order_query, update_log_unified_order_data);
            } catch (Exception e) {
                log.error("update unified order error:" + e.getLocalizedMessage(), e);
                response.setStatus(Status.FAILED).setCode("-1").setMsg("更新微信下单日志失败");
                return response;
            }
        }
        String queue_id = "";
        // Only the first unified order gets a queue_id and a cancel job one hour (60 * 60 * 1000
        // ms) ahead. Birthday-discount orders use the birthday job and prefix; other orders use
        // the common ones. payCallback removes the job by queue_id and prefix once the order is
        // paid.
        if (StringUtils.isNull(unified_order)) {//如果是第一次才需要新建
            if (StringUtils.isNotNull(order_jo.getString("order_no"))) {
                queue_id = new ObjectId().toString();
                Update update = new Update();
                update.set("is_active", "Y");
                Query query1 = new Query(Criteria.where("order_no").is(order_jo.getString("order_no")));
                update.set("queue_id", queue_id);
                mongo_template.updateFirst(query1, update, "def_birthday_order");
                mongo_template.updateFirst(query1, update, "def_order"); // update queue id
                String cron = TimeUtils.formatDateByPattern(new Date(System.currentTimeMillis() + 60 * 60 * 1000L), "yyyy-MM-dd HH:mm:ss");
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("id", queue_id);
                if (StringUtils.isNotNull(order_jo.getString("is_birthday_discount"))) {
                    jsonObject.put("pre", "birthdayOrderCancel");
                    jsonObject.put("class_name", "BirthdayOrderJob");
                } else {
                    jsonObject.put("pre", "commonOrderCancel");
                    jsonObject.put("class_name", "CommonOrderJob");
                }
                jsonObject.put("cron", cron);
                jsonObject.put("user_id", "job_user");
                try {
                    jobUtils.createSchedule(jsonObject);
                } catch (Exception e) {
                    log.error("create schedule error:" + e.getLocalizedMessage(), e);
                }
            }
        }
        // nonce_str and out_trade_no are added only now, after unified_order_str was taken, which
        // keeps that snapshot comparable between calls.
        pay_sign_info.put("nonce_str", RandomStringUtils.randomAlphanumeric(32));
        pay_sign_info.put("out_trade_no", out_trade_no);
        Map<String, Object> pay_sign_log = new HashMap<>(pay_sign_info);
        pay_sign_log.remove("key");
        log.info("pay_sign_info=======>" + pay_sign_log);
        // The code below reads code_url and prepay_id from createOrder's result; both are stored
        // on the order, and prepay_id also goes into the client package.
        JSONObject order_result = new WeixinOrderUtils().createOrder(pay_sign_info);

        // 更新 order
        BasicDBObject update_order_query = new BasicDBObject("_id", new ObjectId(order_id));
        // Stores the account's ratio, deduction type and id, WeChat's identifiers and the
        // unified-order time. unified_order_datetime is what marks later calls as repeats.
        BasicDBObject update_order_item = new BasicDBObject();
        update_order_item.put("ratio", Double.valueOf(payment_account.getRatio()));
        update_order_item.put("deduction_type", payment_account.getDeduction_type());
        update_order_item.put("payment_account_id", payment_account.get_id().toString());
        update_order_item.put("code_url", order_result.getString("code_url"));
        update_order_item.put("prepay_id", order_result.getString("prepay_id"));
        update_order_item.put("unified_order_datetime", current_datetime);
        update_order_item.put("unified_order", "Y");
        BasicDBObject update_order_data = new BasicDBObject();
        update_order_data.put("$set", update_order_item);
        try {
            mongo_template.getCollection("def_order").update(update_order_query, update_order_data);
        } catch (Exception e) {
            log.error("update order by:" + update_order_query + " error:" + e.getLocalizedMessage(), e);
        }

        Map mp = new HashMap();
        if ("Y".equalsIgnoreCase(payment_account.getIs_acceep())) {
            mp.put("appId", payment_account.getSub_appid());
        } else {
            mp.put("appId", payment_account.getAppid());
        }
        mp.put("timeStamp", String.valueOf(System.currentTimeMillis() / 1000));
        mp.put("nonceStr", RandomStringUtils.randomAlphanumeric(32));
        mp.put("package", "prepay_id=" + order_result.getString("prepay_id"));
        mp.put("signType", "MD5");
        SignatureUtil su = new SignatureUtil();
        su.setPartnerKey(payment_account.getParent_key());
        String sign = su.doSignature(mp, true, true);
        mp.put("paySign", sign);

        order_result = su.mapToJson(mp, false);
        log.info("2return json->" + order_result.toJSONString());
        JSONObject result1 = new JSONObject();
        result1.put("message", order_result);
        response.setStatus(Status.SUCCESS).setCode("0").setMsg("success").setData(result1);
        // prepay_amount is set to the prepay_id so the reuse test above can match on the next call
        // that reads this snapshot from Redis.
        order_jo.put("prepay_amount", update_order_item.getString("prepay_id"));
        order_jo.put("unified_order", "Y");
        // 设置微信支付锁 5分钟
        try {
            redisClient.getValueOps().setValueStringWithExpire("order_paying_" + order_jo.getString("order_no"), "Y", 5, TimeUnit.MINUTES);
        } catch (Exception e) {
            log.error("set order pay error:" + e.getLocalizedMessage(), e);
        }
        // A stock adjustment of type add with pay_status 0 is sent in the background for the full
        // product list.
        DataRequest dataRequestadjust = new DataRequest();
        JSONObject jsonObjectadjust = new JSONObject();
        jsonObjectadjust.put("order_no", order_jo.getString("order_no"));
        jsonObjectadjust.put("pay_status", "0");
        jsonObjectadjust.put("productList", product_list);
        jsonObjectadjust.put("user_id", user_id);
        jsonObjectadjust.put("is_online_pay", "Y");
        jsonObjectadjust.put("type", "add");
        dataRequestadjust.setData(jsonObjectadjust);
        //异步加库存
        Runnable adjuststock = new Runnable() {
            @Override
            public void run() {
                userAgent.callRest(dataRequestadjust, "/order/v2/adjustStock");
            }
        };

        try {
            // A single-thread daemon executor is built for the task and shut down right after
            // execute. shutdown still runs the queued task but accepts no more, and daemon threads
            // do not keep the JVM alive.
            ScheduledExecutorService executorService = new ScheduledThreadPoolExecutor(1,
                    new BasicThreadFactory.Builder().namingPattern("example-schedule-pool-%d").daemon(true).build());
            executorService.execute(adjuststock);
            executorService.shutdown();
        } catch (Exception e) {
            log.error("set message error:" + e.getLocalizedMessage(), e);
        }
        // Points are pre-deducted last. On success the snapshot, now holding preDeductionId and
        // prepay_amount, is cached for 60 * 60 under orderCouponInfo_ for the next call or
        // payCallback. On failure the points response is returned instead of the payment
        // parameters, even though the WeChat order already exists.
        DataResponse dataResponse = memberIntegralPreDeduction(order_jo);
        log.info("----预扣---" + dataResponse);
        if ("SUCCESS".equals(dataResponse.getStatus().toString())) {
            JSONObject resonseData = dataResponse.getData();
            String preDeductionId = resonseData.getString("memberIntegralPreDeduction_id");
            order_jo.put("preDeductionId", preDeductionId);
            redisClient.getValueOps().setValueObjectWithExpire("orderCouponInfo_" + order_id, order_jo, 60 * 60);
            return response;
        } else {
            return dataResponse;
        }
    }

    /**
     * 预扣积分
     */
    private DataResponse memberIntegralPreDeduction(JSONObject orderInfo) {
        // Any previous pre-deduction for this order is cancelled first, so repeated unified-order
        // calls do not hold points twice. When points is present, a new pre-deduction of minus
        // points with zero decimals is requested and its response returned. Without points the
        // result is SUCCESS with no data.
        log.info("-orderInfo--" + orderInfo);
        DataRequest dataRequest = new DataRequest();
        String preDeductionId = orderInfo.getString("preDeductionId");
        if (StringUtils.isNotNull(preDeductionId)) {
            JSONObject object = new JSONObject();
            object.put("preDeductionId", preDeductionId);
            object.put("order_no", orderInfo.getString("order_no"));
            object.put("vip_id", orderInfo.getJSONObject("order_vip").getString("vip_id"));
            dataRequest.setData(object);

            DataResponse cancelPreDeduction = wingMixAgent.callRest(dataRequest, "/vip/cancelPreDeduction");
            log.info("----取消预扣---" + cancelPreDeduction);
        }
        if (null != orderInfo.get("points")) {
            JSONObject object = new JSONObject();
            object.put("vip_id", orderInfo.getJSONObject("order_vip").getString("vip_id"));
            object.put("points", "-" + NumberUtil.keepPrecision(orderInfo.getString("points"), 0));
            object.put("order_no", orderInfo.getString("order_no"));
            dataRequest.setData(object);

            return wingMixAgent.callRest(dataRequest, "/vip/memberIntegralPreDeduction");
        }
        return new DataResponse().setStatus(Status.SUCCESS);
    }

    /**
     * Turns the pre-deduction recorded on the order into a real deduction. Orders without
     * preDeductionId count as SUCCESS with code "0" and make no remote call.
     */
    private DataResponse confirmPreDeduction(JSONObject orderInfo) {
        DataRequest dataRequest = new DataRequest();
        DataResponse dataResponse = new DataResponse();
        String preDeductionId = orderInfo.getString("preDeductionId");
        if (StringUtils.isNotNull(preDeductionId)) {
            JSONObject object = new JSONObject();
            object.put("preDeductionId", preDeductionId);
            object.put("vip_id", orderInfo.getJSONObject("order_vip").getString("vip_id"));
            dataRequest.setData(object);
            dataResponse = wingMixAgent.callRest(dataRequest, "/vip/confirmPreDeduction");
        } else {
            dataResponse.setStatus(Status.SUCCESS).setCode("0");
        }


        return dataResponse;
    }

    /**
     * Loads the order fields unifiedOrder needs, projecting only vip_id inside order_vip, and
     * converts the DBObject to fastjson through a JSON string. It returns null when the order is
     * missing, the read fails or the conversion fails. activityRuleInfo is not projected, so
     * activityOrderOperate sees no rules on this path.
     */
    private JSONObject getProductInfo(String order_id) {
        BasicDBObject show_key = new BasicDBObject();
        show_key.put("productList", "1");
        show_key.put("order_vip.vip_id", 1);
        show_key.put("code_url", "1");
        show_key.put("user_id", "1");
        show_key.put("prepay_id", "1");
        show_key.put("unified_order_datetime", "1");
        show_key.put("order_no", "1");
        show_key.put("order_amount_pay", "1");
        show_key.put("spbill_create_ip", "1");
        show_key.put("created_date", "1");
        show_key.put("activity_id", "1");
        show_key.put("activity_join_record_id", "1");
        show_key.put("coupon_id_array", "1");
        show_key.put("is_active", "1");
        show_key.put("type", "1");
        show_key.put("source", "1");
        show_key.put("is_birthday_discount", "1");

        BasicDBObject order_query = new BasicDBObject();
        order_query.put("order_id", order_id);
        DBObject order_db = null;
        try {
            order_db = mongo_template.getCollection("def_order").findOne(order_query, show_key);
        } catch (Exception e) {
            log.error("get order by:" + order_query + " error:" + e.getLocalizedMessage(), e);
        }
        if (order_db == null) {
            return null;
        }
        JSONObject order_jo = null;
        try {
            order_jo = JSONObject.parseObject(JSON.toJSONString(order_db.toMap()));
        } catch (Exception e) {
            log.error(" error:" + e.getLocalizedMessage(), e);
        }
        return order_jo;
    }


    /**
     * 优惠券和活动处理
     * 送券   送礼品
     */
    public JSONArray activityOrderOperate(JSONObject orderInfo) {


        // Any rule with a value equal to "coupon" adds its couponTypeIds string to couponType. Any
        // rule with "gift" sets the activity's skuIds string, and a later gift rule of the same
        // activity replaces the earlier one. Coupons are sent in the background and gifts are
        // resolved now. The order's own productList is returned with gift lines appended, changed
        // in place.
        JSONArray activityRuleInfo = orderInfo.getJSONArray("activityRuleInfo");
        JSONArray productList = orderInfo.getJSONArray("productList");
        Map<String, String> skuIds = new HashMap<>();
        Map<String, List<String>> skuIdsNew = new HashMap<>();
        JSONArray productGift = new JSONArray();
        List<String> couponType = new ArrayList<>();
        if (null != activityRuleInfo) {
            for (int i = 0; i < activityRuleInfo.size(); i++) {
                JSONObject productInfo = activityRuleInfo.getJSONObject(i);
                JSONArray array = productInfo.getJSONArray("ruleInfo");
                JSONObject activity_info = productInfo.getJSONObject("activity_info");
                String activity_id = activity_info.getString("_id");
                for (int j = 0; j < array.size(); j++) {
                    JSONObject object = array.getJSONObject(j);
                    if (object.containsValue("coupon")) {
                        couponType.add(object.getString("couponTypeIds"));
                    }
                    if (object.containsValue("gift")) {
                        skuIds.put(activity_id, object.getString("skuIds"));
                    }
                }
            }
        }

        //送券
        if (couponType.size() > 0) {
            // Every comma-separated coupon type id is sent once to the order's vip, in parallel,
            // as one coupon with channel Activity and the vip's corp_code.
            Runnable sendCoupon = new Runnable() {
                @Override
                public void run() {
                    log.info("--开始-送券----");
                    JSONObject order_vip = orderInfo.getJSONObject("order_vip");
                    Vip vip = mongo_template.findOne(Query.query(Criteria.where("vip_id").is(order_vip.getString("vip_id"))), Vip.class);
                    for (String typeId : couponType) {
                        log.info("---券类型---" + typeId);
                        List<String> coupon_type_ids = Arrays.asList(typeId.split(","));
                        coupon_type_ids.parallelStream().forEach(coupon_type_id -> {
                            DataRequest dataCoupon = new DataRequest();
                            JSONObject couponInfo = new JSONObject();
                            couponInfo.put("user_id", "5d5519cd5c82620c10a02c75");
                            couponInfo.put("coupon_type_id", coupon_type_id);
                            couponInfo.put("count", 1);
                            JSONArray array1 = new JSONArray();
                            array1.add(vip.getVip_id());
                            couponInfo.put("vip_array", array1);
                            couponInfo.put("channel_code", "Activity");
                            couponInfo.put("corp_code", vip.getCorp_code());
                            dataCoupon.setData(couponInfo);
                            DataResponse dataResponse = couponAgent.callRest(dataCoupon, "/coupon/sendCoupon");
                            log.info("---送券----" + dataResponse);
                        });

                    }
                }
            };
            try {
                ScheduledExecutorService executorService = new ScheduledThreadPoolExecutor(1,
                        new BasicThreadFactory.Builder().namingPattern("example-schedule-pool-%d").daemon(true).build());
                executorService.execute(sendCoupon);
                executorService.shutdown();
            } catch (Exception e) {
                log.error("set message error:" + e.getLocalizedMessage(), e);
            }
        }


        // Each gift sku is checked for one unit of stock, and out-of-stock gifts are skipped. Sku
        // ids that pass are recorded per activity in skuIdsNew. For each, a gift line is built
        // from the sku and its product with num 1, price 0, amount 0, type gift and
        // join_activity_code.
        skuIds.forEach((activity_id, skuId) -> {
            log.info("--开始-礼品----" + skuId);
            List<String> giftTypeIds = Arrays.asList(skuId.split(","));
            for (int i1 = 0; i1 < giftTypeIds.size(); i1++) {
                JSONObject object1 = new JSONObject();
                Query query = new Query();
                query.addCriteria(Criteria.where("_id").is(new ObjectId(giftTypeIds.get(i1))));
                Sku sku = this.mongo_template.findOne(query, Sku.class);
                if (null != sku) {
                    String product_id = sku.getProduct_id();
                    String sku_id = sku.get_id().toString();
                    JSONObject param = new JSONObject();
                    param.put("product_id", product_id);
                    param.put("is_online_pay", "Y");
                    param.put("trade_type", "online");
                    param.put("sku_id", sku_id);
                    param.put("product_num", 1);
                    DataRequest dataRequest = new DataRequest();
                    dataRequest.setData(param);
                    dataRequest.setSign("");
                    DataResponse response1 = userService.getData("/order/v2/checkStock", dataRequest);
                    log.info("--userService-" + response1);
                    if (!"SUCCESS".equals(response1.getStatus().toString())) {
                        continue;
                    }
                    // Accumulates sku ids per activity; the list is stored back into the map on
                    // every pass.
                    List<String> stringList = skuIdsNew.get(activity_id);
                    if (null != stringList && stringList.size() > 0) {
                        stringList.add(sku_id);
                    } else {
                        stringList = new ArrayList<>();
                        stringList.add(sku_id);

                    }
                    skuIdsNew.put(activity_id, stringList);

                    query = new Query();
                    query.addCriteria(Criteria.where("_id").is(new ObjectId(product_id)));
                    Product product = this.mongo_template.findOne(query, Product.class);
                    JSONArray spec_array = sku.getSpec_array();
                    JSONArray jsonArray = new JSONArray();
                    // Each spec entry gets spec_name and name from Spec, and spec_item_name from
                    // SpecItem, when those records exist.
                    for (int l = 0; l < spec_array.size(); l++) {
                        JSONObject specOne = spec_array.getJSONObject(l);
                        String spec_id = specOne.getString("spec_id");
                        Spec spec = mongo_template.findOne(Query.query(Criteria.where("spec_id").is(spec_id)), Spec.class);
                        if (null != spec) {
                            specOne.put("spec_name", spec.getName());
                            specOne.put("name", spec.getName());
                        }
                        String spec_item_id = specOne.getString("spec_item_id");
                        SpecItem specItem = mongo_template.findOne(Query.query(Criteria.where("spec_item_id").is(spec_item_id)), SpecItem.class);
                        if (null != specItem) {
                            specOne.put("spec_item_name", specItem.getName());
                        }
                        jsonArray.add(specOne);

                    }

                    object1.put("spec_array", jsonArray);
                    object1.put("corp_code", product.getCorp_code());
                    object1.put("sku_id", sku.get_id().toString());
                    JSONArray array1 = new JSONArray();
                    JSONObject image = new JSONObject();
                    image.put("image_url", product.getFirst_image_url());
                    array1.add(image);
                    object1.put("product_image_url", array1);
                    object1.put("commission_scale", 0);
                    object1.put("product_num", 1);
                    object1.put("product_price", 0);
                    object1.put("join_activity_code", activity_id);
                    object1.put("product_no", product.getProduct_no());
                    object1.put("product_name", product.getProduct_name());
                    object1.put("product_id", product_id);
                    object1.put("sku_code", sku.getCode());
                    object1.put("product_amount", 0);
                    object1.put("type", "gift");
                    productGift.add(object1);

                }

            }


        });
        log.info("-----productGift----" + productGift);
        // Products joined to an activity that yielded at least one gift are flagged
        // is_gift_product Y.
        for (int i = 0; i < productList.size(); i++) {
            JSONObject jsonObject = productList.getJSONObject(i);
            if (jsonObject.containsKey("join_activity_code")) {
                String activity_id = jsonObject.getString("join_activity_code");
                if (null != skuIdsNew.get(activity_id)) {
                    jsonObject.put("is_gift_product", "Y");

                }
            }
        }
        log.info("-----productList----" + productList);

        productList.addAll(productGift);
        return productList;
    }

    /**
     * 微信支付异步回调
     */

    @Override
    public DataResponse payCallback(DataRequest request) {
        // Processes a WeChat Pay notification in order. It logs the notification, checks the
        // result, skips duplicates and verifies the signature with the merchant's parent_key. It
        // then marks the order and its log paid, merges the cached snapshot and splits the amount
        // once. Finally it releases stock, confirms points, adds gifts, attributes the salesman
        // and copies details. Early returns skip payCallBackOperate. An exception stores its stack
        // trace under ERRORORDER, and payCallBackOperate still runs when order_info was loaded.
        log.info("=======payCallback===start" + System.currentTimeMillis() + request);
        JSONObject data = request.getData();
        DataResponse response = new DataResponse();
        JSONObject order_info = new JSONObject();
        try {
            // The raw notification is stored before any check, so rejected and duplicate callbacks
            // are also kept.
            mongo_template.save(data, "log_pay_callback");


            String result_code = data.getString("result_code");
            if (!"SUCCESS".equals(result_code)) {
                response.setStatus(Status.FAILED);
                return response;
            }
            if (data == null || data.isEmpty()) {
                log.error("param is null");
                response.setStatus(Status.FAILED);
                return response;
            }
            String order_no = data.getString("out_trade_no");
            if (StringUtils.isNull(order_no)) {
                log.error("out_trade_no can not be null");
                response.setStatus(Status.FAILED);
                return response;
            }
            String mch_id = data.getString("mch_id");
            if (StringUtils.isNull(mch_id)) {
                return response.setStatus(Status.FAILED);
            }
            String sub_mch_id = data.getString("sub_mch_id");
            String redis_order_id = null;
            // pay_order_ is set for five minutes once processing finishes; while it exists, repeat
            // notifications get SUCCESS without further work.
            try {
                redis_order_id = redisClient.getValueOps().getValueString("pay_order_" + order_no);
            } catch (Exception e) {
                log.error("get redis error:" + e.getLocalizedMessage(), e);
            }
            if (StringUtils.isNotNull(redis_order_id)) {
                log.error("alerady dispose order:" + order_no);
                response.setStatus(Status.SUCCESS);
                return response;
            }
            // The merchant is located by mch_id, and also by sub_mch_id when present, so
            // sub-merchant notifications verify against that account's parent_key.
            BasicDBObject payment_account_query = new BasicDBObject("mch_id", mch_id);
            if (StringUtils.isNotNull(sub_mch_id)) {
                payment_account_query.put("sub_mch_id", sub_mch_id);
            }
            BasicDBObject show_key = new BasicDBObject("parent_key", "1");
            DBObject dbObject = null;
            try {
                dbObject = mongo_template.getCollection("def_payment_account").findOne(payment_account_query, show_key);
            } catch (Exception e) {
                log.error("get payment account error:" + e.getLocalizedMessage(), e);
            }

            if (dbObject == null) {
                log.error("not find payment account by:" + payment_account_query);
                return response.setStatus(Status.FAILED);
            }
            String parent_key = StringUtils.valueOf(dbObject.get("parent_key"));
            if (StringUtils.isNull(parent_key)) {
                log.error("parent_key is null by:" + payment_account_query);
                return response.setStatus(Status.FAILED);
            }

            // The notification's sign is checked against parent_key; a mismatch returns FAILED
            // before anything beyond the raw log is written.
            SignatureUtil su = new SignatureUtil();
            su.setPartnerKey(parent_key);
            if (!su.verifySignature(data, true, true)) {
                log.error("sign error");
                return response.setStatus(Status.FAILED);
            }
            // Marks the order paid by order_no equal to out_trade_no. A suffixed trade number
            // matches no order here; the update by _id further down covers that case.
            Query queryOrder = new Query(Criteria.where("order_no").is(order_no));
            Update updateOrder = new Update();
            updateOrder.set("pay_status", "1");
            updateOrder.set("is_active", "Y");
            updateOrder.set("pay_info.pay_status", "1");
            updateOrder.set("transaction_id", data.getString("transaction_id"));
            updateOrder.set("pay_date", TimeUtils.getCurrentTimeInString());

            mongo_template.updateFirst(queryOrder, updateOrder, "def_order");
            LogUnifiedOrder log_unified_order = null;
            // The log written by unifiedOrder links the trade number to order_id. Status "2" means
            // a previous callback already finished, which also catches duplicates after the
            // five-minute lock has expired.
            Query log_unified_order_query = new Query(Criteria.where("order_no").is(order_no));

            try {
                log_unified_order = mongo_template.findOne(log_unified_order_query, LogUnifiedOrder.class);
            } catch (Exception e) {
                log.error("get log unified order by:" + log_unified_order_query + " error:" + e.getLocalizedMessage(), e);
            }
            if (log_unified_order == null) {
                log.error("not find log unified order by:" + log_unified_order_query);

                response.setStatus(Status.FAILED);
                return response;
            }
            if ("2".equals(log_unified_order.getStatus())) {
                log.error("order already pay success");
                return response.setStatus(Status.SUCCESS);
            }

            // Same snapshot merge as the zero-amount branch of unifiedOrder, plus is_active Y. The
            // order_jo read here also supplies the paid amount for the split below.
            String redisKey = "orderCouponInfo_" + log_unified_order.getOrder_id();
            data.put("order_id", log_unified_order.getOrder_id());
            JSONObject order_jo = null;
            if (redisClient.exists(redisKey)) {
                order_jo = (JSONObject) redisClient.getValueOps().getValueObject(redisKey);
                Query query = new Query();
                query.addCriteria(Criteria.where("order_id").is(log_unified_order.getOrder_id()));
                Update update5 = new Update();
                if (order_jo.containsKey("discount_amount") && null != order_jo.get("discount_amount")) {
                    update5.set("discount_amount", NumberUtil.round(order_jo.getDouble("discount_amount")));
                }
                if (order_jo.containsKey("points_discount_amount") && null != order_jo.get("points_discount_amount")) {
                    update5.set("points_discount_amount", order_jo.getDoubleValue("points_discount_amount"));
                }
                if (order_jo.containsKey("productList") && null != order_jo.get("productList")) {
                    update5.set("productList", order_jo.getJSONArray("productList"));
                }
                if (order_jo.containsKey("preDeductionId") && null != order_jo.get("preDeductionId")) {
                    update5.set("preDeductionId", order_jo.getString("preDeductionId"));
                }
                update5.set("order_amount_pay", NumberUtil.round(order_jo.getDouble("order_amount_pay")));
                if (order_jo.containsKey("coupon_id_array") && null != order_jo.get("coupon_id_array")) {
                    update5.set("coupon_id_array", order_jo.getJSONArray("coupon_id_array"));
                }
                update5.set("is_active", "Y");
                //总数大于0  表示数据库修改的查询到的数量
                WriteResult writeResult = mongo_template.updateFirst(query, update5, Order.class);
                if (writeResult.getN() > 0) {
                    redisClient.remove(redisKey);
                    mongo_template.save(order_jo, "def_order_log");
                }
            }
            String current_datetime = TimeUtils.getTime(System.currentTimeMillis());
            BasicDBObject update_log_query = new BasicDBObject("_id", log_unified_order.get_id());
            BasicDBObject update_item = new BasicDBObject();
            update_item.put("status", "2");
            update_item.put("pay_date", current_datetime);
            update_item.put("transaction_id", data.getString("transaction_id"));
            BasicDBObject update_data = new BasicDBObject("$set", update_item);
            try {
                mongo_template.getCollection("log_unified_order").update(update_log_query, update_data);
            } catch (Exception e) {
                log.error("update log error:" + e.getLocalizedMessage(), e);
            }

            //按支付金额重新分摊订单商品金额
            String corp_code = "";
            if (StringUtils.isNotNull(order_no)) {
                // A suffixed trade number is cut back to the order number: A100-x7Kq2 gives A100.
                if (order_no.contains("-")) {
                    order_no = order_no.split("-")[0].trim();
                }
                log.info("order_no=>" + order_no);
                DBObject o4 = mongo_template.getCollection("def_order").findOne(new BasicDBObject("order_no", order_no));
                String is_calculate = null != o4.get("is_calculate") ? o4.get("is_calculate").toString() : "";
                // is_calculate is set to Y in the final order update, so the amount split runs at
                // most once per order.
                if (!"Y".equals(is_calculate)) {
                    DBCollection collection_c = mongo_template.getCollection("def_coupon_type");
                    DBCollection collection_coupon = mongo_template.getCollection("def_coupon");
                    if (StringUtils.isNotNull(o4)) {
                        JSONArray productList = JSONObject.parseObject(o4.toString()).getJSONArray("productList");
                        // The paid amount comes from the stored order and is replaced by the
                        // snapshot's value when a snapshot was merged above.
                        Double order_amount_pay = JSONObject.parseObject(o4.toString()).getDouble("order_amount_pay");
                        if (StringUtils.isNotNull(order_jo)) {
                            order_amount_pay = order_jo.getDouble("order_amount_pay");
                        }
                        DecimalFormat df = new DecimalFormat("######0.00");
                        // Each line's product_amount becomes its productsDiscountAmount at two
                        // decimals and is subtracted from the remaining paid amount. The last line
                        // gets whatever remains, so the lines sum to the payment. Paid 100 with
                        // discounts 33.333 and 66.667: the first line gets 33.33 and the last gets
                        // the remainder 66.67.
                        for (int i = 0; i < productList.size(); i++) {
                            //判空 跳过
                            JSONObject temp_product = productList.getJSONObject(i);
                            corp_code = temp_product.getString("corp_code");
                            String product_id = temp_product.getString("product_id");
                            Double product_price = temp_product.getDouble("product_price");
                            Double productsDiscountAmount = temp_product.getDouble("productsDiscountAmount");
                            Double product_amount = temp_product.getDouble("product_amount");
                            Double product_num = temp_product.getDouble("product_num");
                            Double total_product_price = temp_product.getDouble("total_product_price");
                            String sku_id = temp_product.getString("sku_id");
                            if (!StringUtils.isNull(product_price)) {
                                Update update_price = new Update();
                                update_price.set("productList" + ".$.product_amount", Double.parseDouble(df.format(productsDiscountAmount)));
                                if (i < productList.size() - 1) {
                                    order_amount_pay = BigDecimal.valueOf(order_amount_pay).subtract(BigDecimal.valueOf(Double.parseDouble(df.format(productsDiscountAmount)))).doubleValue();
                                }
                                if (i == productList.size() - 1) {
                                    update_price.set("productList" + ".$.product_amount", order_amount_pay);
                                }
                                // total_product_price is filled as price times quantity when
                                // missing: 19.9 and 3 give 59.7.
                                if (StringUtils.isNull(total_product_price)) {
                                    total_product_price = BigDecimal.valueOf(product_price).multiply(BigDecimal.valueOf(product_num)).doubleValue();
                                }
                                update_price.set("productList" + ".$.total_product_price", total_product_price);
                                mongo_template.updateFirst(new Query(Criteria.where("order_no").is(order_no)).addCriteria(Criteria.where("productList" + ".product_id").is(product_id)).addCriteria(Criteria.where("productList" + ".sku_id").is(sku_id)), update_price, "def_order");
                            }

                        }
                        // Coupons with a coupon_value and a product_array repeat the split with
                        // the coupon applied. The aggregation sums total_product_price over this
                        // order's lines whose product is eligible, and that sum is the base the
                        // coupon is spread over.
                        try {
                            String coupon_id_array = o4.get("coupon_id_array") != null ? o4.get("coupon_id_array").toString() : "";
                            if (StringUtils.isNotNull(coupon_id_array)) {
                                order_amount_pay = JSONObject.parseObject(o4.toString()).getDouble("order_amount_pay");
                                if (StringUtils.isNotNull(order_jo)) {
                                    order_amount_pay = order_jo.getDouble("order_amount_pay");
                                }
                                JSONArray temp_coupon_array = JSON.parseArray(coupon_id_array);
                                for (int i = 0; i < temp_coupon_array.size(); i++) {
                                    String coupon_id = temp_coupon_array.getString(i);
                                    DBObject temp_coupon = collection_coupon.findOne(new BasicDBObject("_id", new ObjectId(coupon_id)));
                                    String coupon_type_id = null != temp_coupon.get("coupon_type_id") ? temp_coupon.get("coupon_type_id").toString() : "";
                                    DBObject temp_coupon_type = collection_c.findOne(new BasicDBObject("coupon_type_id", coupon_type_id));
                                    String coupon_type = null != temp_coupon_type && null != temp_coupon_type.get("coupon_type") ? temp_coupon_type.get("coupon_type").toString() : "";
                                    if (!StringUtils.isNull(temp_coupon_type)) {
                                        String coupon_value = null != temp_coupon_type.get("coupon_value") ? temp_coupon_type.get("coupon_value").toString() : "";
                                        if (!StringUtils.isNull(coupon_value)) {
                                            String temp_product_array_s = null != temp_coupon_type.get("product_array") ? temp_coupon_type.get("product_array").toString() : "";
                                            if (!StringUtils.isNull(temp_product_array_s)) {
                                                JSONArray temp_product_array = JSONObject.parseArray(temp_product_array_s);
                                                Aggregation aggregation = Aggregation.newAggregation(
                                                        Aggregation.unwind("productList"),
                                                        Aggregation.match(Criteria.where("productList" + ".product_id").in(temp_product_array).andOperator(Criteria.where("order_no").is(order_no))),
                                                        Aggregation.group("order_id").sum("productList" + ".total_product_price").as("sum"));
                                                List<Map> result1 = mongo_template.aggregate(aggregation, "def_order", Map.class).getMappedResults();
                                                if (result1.size() > 0) {
                                                    String origin_coupon_amount = "";
                                                    if (StringUtils.isNotNull(result1.get(0).get("sum"))) {
                                                        origin_coupon_amount = result1.get(0).get("sum").toString();
                                                    }
                                                    if (StringUtils.isNull(origin_coupon_amount)) {
                                                        log.error("支付回调显示该商品券核查过程中订单没有符合使用的商品。");
                                                    }
                                                    for (int j = 0; j < productList.size(); j++) {
                                                        JSONObject temp_product = productList.getJSONObject(j);
                                                        String product_id = temp_product.getString("product_id");
                                                        Double productsDiscountAmount = temp_product.getDouble("productsDiscountAmount");
                                                        Double total_product_price = temp_product.getDouble("total_product_price");
                                                        String sku_id = temp_product.getString("sku_id");
                                                        Double product_amount = temp_product.getDouble("product_amount");
                                                        if (j < productList.size() - 1) {
                                                            DecimalFormat decimalFormat = new DecimalFormat("#.00");
                                                            if (temp_product_array.contains(product_id)) {
                                                                String result_product_amount = "";
                                                                // Type "1" spreads the coupon by weight. A line
                                                                // totalling 50 out of an eligible 200 has weight
                                                                // 0.25 (six decimals, rounding mode 5, HALF_DOWN),
                                                                // so a coupon of 20 takes 5 and a discount amount of
                                                                // 48 becomes 43.00. Type "2" multiplies the discount
                                                                // amount by coupon_value instead: 48 and 0.9 give
                                                                // 43.20.
                                                                if ("1".equals(coupon_type)) {//满减
                                                                    BigDecimal weight_percent = BigDecimal.valueOf(total_product_price).divide(BigDecimal.valueOf(Double.parseDouble(origin_coupon_amount)), 6, 5);
                                                                    product_amount = BigDecimal.valueOf(productsDiscountAmount).subtract(BigDecimal.valueOf(Double.parseDouble(coupon_value)).multiply(weight_percent)).doubleValue();
                                                                    result_product_amount = decimalFormat.format(product_amount);
                                                                    order_amount_pay = BigDecimal.valueOf(order_amount_pay).subtract(BigDecimal.valueOf(Double.parseDouble(decimalFormat.format(BigDecimal.valueOf(product_amount))))).doubleValue();
                                                                }
                                                                if ("2".equals(coupon_type)) {
                                                                    product_amount = BigDecimal.valueOf(productsDiscountAmount).multiply(BigDecimal.valueOf(Double.parseDouble(coupon_value))).doubleValue();
                                                                    result_product_amount = decimalFormat.format(product_amount);
                                                                    order_amount_pay = BigDecimal.valueOf(order_amount_pay).subtract(BigDecimal.valueOf(Double.parseDouble(decimalFormat.format(BigDecimal.valueOf(product_amount))))).doubleValue();
                                                                }
                                                                log.info("当前商品-" + product_id + "可退金额为" + "======》" + product_amount);
                                                                Query query = new Query(Criteria.where("order_no").is(order_no));
                                                                query.addCriteria(Criteria.where("productList" + ".product_id").is(product_id));
                                                                query.addCriteria(Criteria.where("is_active").is("Y"));
                                                                query.addCriteria(Criteria.where("productList" + ".sku_id").is(sku_id));
                                                                Update update5 = new Update();
                                                                update5.set("productList" + ".$.product_amount", Double.parseDouble(result_product_amount));
                                                                mongo_template.updateFirst(query, update5, "def_order");
                                                            } else {//不在分配规则中
                                                                // Ineligible lines keep their amount but are still
                                                                // subtracted from the remainder, so the last line
                                                                // again absorbs the difference.
                                                                order_amount_pay = BigDecimal.valueOf(order_amount_pay).subtract(BigDecimal.valueOf(Double.parseDouble(decimalFormat.format(productsDiscountAmount)))).doubleValue();
                                                            }
                                                        }
                                                        // The last line, eligible or not, receives the
                                                        // remainder.
                                                        if (j == productList.size() - 1) {
                                                            product_amount = order_amount_pay;
                                                            Query query = new Query(Criteria.where("order_no").is(order_no));
                                                            query.addCriteria(Criteria.where("productList" + ".product_id").is(product_id));
                                                            query.addCriteria(Criteria.where("is_active").is("Y"));
                                                            query.addCriteria(Criteria.where("productList" + ".sku_id").is(sku_id));
                                                            Update update5 = new Update();
                                                            update5.set("productList" + ".$.product_amount", product_amount);
                                                            mongo_template.updateFirst(query, update5, "def_order");
                                                        }
                                                    }
                                                }

                                            }
                                        }
                                    }
                                }
                            }
                        } catch (Exception e) {
                            log.error(e.getMessage());
                        }
                        //修改生日标的支付状态
                        try{
                            // Birthday-discount orders mark the birthday record as paid and used
                            // and drop the birthdayOrderCancel job. Other orders drop their
                            // commonOrderCancel job by queue_id. Either way, the cancel scheduled
                            // in unifiedOrder no longer fires.
                            if (StringUtils.isNotNull(o4.get("is_birthday_discount"))){
                                String queue_id = null != o4.get("queue_id") ? o4.get("queue_id").toString() : "";
                                Update update5 = new Update();
                                update5.set("is_real_pay","Y");
                                update5.set("is_success_used","Y");
                                update5.set("modified_date",TimeUtils.getCurrentTimeInString(TimeUtils.DATETIME_FORMAT_DATE));
                                Query query = new Query(Criteria.where("order_no").is(order_no));
                                query.addCriteria(Criteria.where("is_active").is("Y"));
                                mongo_template.updateFirst(query, update5, "def_birthday_order");
                                if (StringUtils.isNotNull(queue_id)){
                                    jobUtils.removeSchedule(queue_id,"birthdayOrderCancel");
                                }
                            } else {
                                jobUtils.removeSchedule(o4.get("queue_id").toString(),"commonOrderCancel");
                            }
                        } catch(Exception e) {
                            log.error(e.getStackTrace());
                        }

                    }
                }
            }

            // Writes the final paid state by the order's _id, whichever trade number WeChat
            // reported. A failure here returns FAILED without the follow-up steps.
            BasicDBObject update_order_query = new BasicDBObject("_id", new ObjectId(log_unified_order.getOrder_id()));
            update_item = new BasicDBObject();
            update_item.put("pay_status", "1");
            update_item.put("pay_info.pay_status", "1");
            update_item.put("pay_date", current_datetime);
            update_item.put("transaction_id", data.getString("transaction_id"));
            update_item.put("is_calculate", "Y");
            update_data = new BasicDBObject("$set", update_item);
            try {
                mongo_template.getCollection("def_order").update(update_order_query, update_data);
                response.setStatus(Status.SUCCESS);
            } catch (Exception e) {
                log.error("update order by:" + update_order_query + " error:" + e.getLocalizedMessage(), e);
                response.setStatus(Status.FAILED).setCode("-1");
                return response;
            }
            //企业微信推送支付成功消息
            log.info("---corp_code:" + corp_code);
            // corp_code holds the value from the last line of the split loop, or stays empty when
            // the split had already run. Only the two corp codes listed trigger the enterprise
            // message.
            if ("C10041".equals(corp_code) || "C10042".equals(corp_code)) {
                try {
                    log.info("开始推送企业微信的订单交易成功的消息:{}", order_no);
                    DBObject orderObj = mongo_template.getCollection("def_order").findOne(new BasicDBObject("order_no", order_no));
                    order_info.put("order_no", order_no);
                    order_info.put("order_amount_pay", orderObj.get("order_amount_pay"));
                    order_info.put("order_vip", JSONObject.parseObject(orderObj.get("order_vip").toString()));
                    order_info.put("corp_code", corp_code);
                    order_info.put("user_id", orderObj.get("user_id"));
                    log.info("企业微信请求信息:{}", order_info);
                    DataResponse response1 = pushOrderDealInfoEW(order_info);
                    log.info("---| 支付成功发送企业微信消息:" + order_no + "----" + JSON.toJSONString(response1));
                } catch (Exception e) {
                    log.error(e, e);
                }
            }

            // Releases the five-minute paying lock set by unifiedOrder.
            try {
                redisClient.getValueOps().remove("order_paying_" + order_no);
            } catch (Exception e) {
                log.error("set order pay error:" + e.getLocalizedMessage(), e);
            }

            //减库存
            try {
                // For each complete non-SA line of the active order, product_num is subtracted
                // from the occupied count in Redis: 5 and 2 give 3. A missing key is reset to 0,
                // and a smaller count is logged and left unchanged. Then product_num is taken off
                // left_stock in def_sku_stock when enough remains, and a SkuFlow entry is written
                // either way.
                String now = TimeUtils.getCurrentTimeInString(TimeUtils.DATETIME_FORMAT_DATE);
                DBObject o9 = mongo_template.getCollection("def_order").findOne(new BasicDBObject("order_no", order_no).append("is_active", "Y"));
                DBCollection collection_sku_stock = mongo_template.getCollection("def_sku_stock");

                if (StringUtils.isNotNull(o9)) {
                    JSONArray array_product = JSONObject.parseObject(o9.toString()).getJSONArray("productList");
                    for (int i = 0; i < array_product.size(); i++) {
                        JSONObject temp_product = array_product.getJSONObject(i);
                        Integer product_num = temp_product.getInteger("product_num");
                        String sku_id = temp_product.getString("sku_id");
                        String product_id = temp_product.getString("product_id");
                        String join_activity_type = temp_product.getString("join_activity_type");
                        if (!"SA".equals(join_activity_type)) {
                            if (StringUtils.isNull(product_id) || StringUtils.isNull(product_num) || StringUtils.isNull(sku_id)) {
                            } else {
                                String occupied_stock = redisClient.getValueOps().getValueString("STOCK" + product_id + sku_id);
                                if (StringUtils.isNull(occupied_stock)) {
                                    redisClient.getValueOps().setValueString("STOCK" + product_id + sku_id, "0");
                                    log.error("缓存中的占用库存出现未知错误:当前结算商品不存在占用库存");
                                } else {
                                    if (Integer.parseInt(occupied_stock) < product_num) {
                                        log.error("缓存中的占用库存出现未知错误:当前占用库存小于扣除商品数");
                                    }

                                    if (Integer.parseInt(occupied_stock) >= product_num) {
                                        redisClient.getValueOps().setValueString("STOCK" + product_id + sku_id, String.valueOf((Integer.parseInt(occupied_stock) - product_num)));
                                    }
                                    // This tests the count read before subtraction; a negative
                                    // stored count is reset to 0.
                                    if (Integer.parseInt(occupied_stock) < 0) {
                                        log.error("缓存中的占用库存出现未知错误:当前的占用库存小于0");
                                        redisClient.getValueOps().setValueString("STOCK" + product_id + sku_id, "0");
                                    }
                                    DBObject object_sku_stock = collection_sku_stock.findOne(new BasicDBObject("product_id", product_id).append("sku_id", sku_id).append("is_active", "Y"));
                                    if (!StringUtils.isNull(object_sku_stock)) {
                                        String left_stock = object_sku_stock.get("left_stock") != null ? object_sku_stock.get("left_stock").toString() : "0";
                                        String tempQty = object_sku_stock.get("temp_qty") != null ? object_sku_stock.get("temp_qty").toString() : "0";
                                        Query query = new Query();
                                        query.addCriteria(Criteria.where("product_id").is(product_id));
                                        query.addCriteria(Criteria.where("sku_id").is(sku_id));
                                        query.addCriteria(Criteria.where("is_active").is("Y"));
                                        Update update5 = new Update();
                                        String error_msg = "";
                                        // With left_stock 10 and product_num 2 the record drops to
                                        // 8. With 1 left nothing is updated, and the flow row
                                        // records the error and a left_stock of -1. For corp
                                        // C10032, left_stock is not reduced; temp_qty grows
                                        // instead inside a hard-coded time window.
                                        if (Integer.parseInt(left_stock) >= product_num) {
                                            if (!"C10032".equals(corp_code)) {
                                                update5.set("left_stock", Integer.parseInt(left_stock) - product_num);
                                            }
                                            update5.set("modifier_date", now);
                                            if (corp_code.equals("C10032")) {
                                                if (now.compareTo("2021-11-19 00:00:00") >= 0 && now.compareTo("2021-11-27 00:00:00") < 0) {
                                                    update5.set("temp_qty", Integer.parseInt(tempQty) + product_num);
                                                }
                                            }

                                            mongo_template.updateFirst(query, update5, "def_sku_stock");
                                        } else {
                                            error_msg = "错误信息:剩余库存小于商品数量";
                                        }
                                        //写流水
                                        SkuFlow skuFlow = new SkuFlow();
                                        ObjectId objectId = new ObjectId();
                                        skuFlow.set_id(objectId);
                                        skuFlow.setSku_flow_id(objectId.toString());
                                        skuFlow.setProduct_id(product_id);
                                        skuFlow.setSku_id(sku_id);
                                        skuFlow.setStock_num(-product_num);
                                        skuFlow.setType("accumulation");
                                        skuFlow.setCreated_date(now);
                                        skuFlow.setCorp_code(temp_product.getString("corp_code"));
                                        skuFlow.setSource("sale");
                                        skuFlow.setSource("applets");
                                        skuFlow.setError_msg(error_msg);
                                        skuFlow.setLeft_stock(Integer.parseInt(left_stock) - product_num);
                                        mongo_template.insert(skuFlow);
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                log.error("库存释放错误======》" + e.getMessage());
            }
            //设置支付回调锁  5分钟
            try {
                // Set after processing, so a notification arriving within five minutes is answered
                // SUCCESS at the top.
                redisClient.getValueOps().setValueStringWithExpire("pay_order_" + order_no, order_no, 5, TimeUnit.MINUTES);
            } catch (Exception e) {
                log.error("set redis error:" + e.getLocalizedMessage(), e);
            }

            // The order is reloaded with its final fields, including activityRuleInfo and
            // preDeductionId, to drive the remaining steps and payCallBackOperate. show_key is
            // cleared first because it still holds the parent_key projection.
            BasicDBObject order_query = new BasicDBObject();
            order_query.put("_id", new ObjectId(log_unified_order.getOrder_id()));
            show_key.clear();
            show_key.put("order_id", "1");
            show_key.put("order_no", "1");
            show_key.put("user_id", "1");
            show_key.put("order_vip", "1");
            show_key.put("order_amount_pay", "1");
            show_key.put("productList", "1");
            show_key.put("activity_id", "1");
            show_key.put("activity_join_record_id", "1");
            show_key.put("coupon_id_array", "1");
            show_key.put("type", "1");
            show_key.put("activityRuleInfo", "1");
            show_key.put("preDeductionId", "1");
            DBObject db_object = null;
            try {
                db_object = mongo_template.getCollection("def_order").findOne(order_query, show_key);
            } catch (Exception e) {
                log.error("get order by:" + order_query + " error:" + e.getLocalizedMessage(), e);
                return response;
            }
            if (db_object == null) {
                log.error("not find order by:" + order_query);
                return response;
            }
            order_info = JSONObject.parseObject(JSON.toJSONString(db_object.toMap()));

            if (order_info == null || order_info.isEmpty()) {
                log.error("order inf id null by" + order_query);
                return response;
            }
            //予扣确认
            try {
                // Confirms the points pre-deduction. The order is saved to def_order_point with
                // is_points_confirm Y or N, and N also covers an exception.
                DataResponse dataResponse = confirmPreDeduction(order_info);
                if (!"SUCCESS".equals(dataResponse.getStatus().toString())) {
                    order_info.put("is_points_confirm", "N");
                    mongo_template.save(order_info, "def_order_point");
                } else {
                    order_info.put("is_points_confirm", "Y");
                    mongo_template.save(order_info, "def_order_point");
                }
            } catch (Exception e) {
                log.error("confirm pre deduction error:" + e.getLocalizedMessage(), e);
                order_info.put("is_points_confirm", "N");
                mongo_template.save(order_info, "def_order_point");
            }

            // Gift lines and bundle expansion work as in the zero-amount path of unifiedOrder,
            // this time with the rules projected on the reloaded order.
            JSONArray productArray = activityOrderOperate(order_info);
            log.info("--结束送券送礼品--" + productArray);
            JSONArray arrayProductList = new JSONArray();
            for (int i = 0; i < productArray.size(); i++) {
                JSONObject object = productArray.getJSONObject(i);
                arrayProductList.addAll(checkProduct(object));
            }
            order_info.put("productList", arrayProductList);
            mongo_template.updateMulti(Query.query(Criteria.where("order_id").is(order_info.getString("order_id"))), Update.update("productList", arrayProductList), Order.class);


            JSONObject vip_info = order_info.getJSONObject("order_vip");
            if (vip_info == null || vip_info.isEmpty()) {
                log.error("vip info can not be null");
                return response;
            }
            String vip_id = vip_info.getString("vip_id");
            if (StringUtils.isNull(vip_id)) {
                log.error("vip id can not be null");
                return response;
            }
            String user_id = order_info.getString("user_id");
            // Salesman attribution works as in unifiedOrder, but user_id comes from the order
            // here. A vip that already has a salesman also sets that salesman as the order's
            // exclusive_user.
            try {
                Query query = Query.query(Criteria.where("vip_id").is(vip_id));
                Vip vip = mongo_template.findOne(query, Vip.class);
                if (null != vip) {
                    if (StringUtils.isNull(vip.getUser_id())) {
                        if (StringUtils.isNotNull(user_id)) {
                            mongo_template.updateFirst(query, Update.update("user_id", user_id), Vip.class);
                            mongo_template.updateFirst(Query.query(Criteria.where("order_no").is(order_no)), Update.update("exclusive_user", user_id), Order.class);
                        } else if (StringUtils.isNotNull(vip.getChat_user_id())) {
                            mongo_template.updateFirst(query, Update.update("user_id", vip.getChat_user_id()), Vip.class);
                            mongo_template.updateFirst(Query.query(Criteria.where("order_no").is(order_no)), Update.update("exclusive_user", vip.getChat_user_id()).set("user_id", vip.getChat_user_id()), Order.class);
                            order_info.put("user_id", vip.getChat_user_id());
                        }
                    } else {
                        mongo_template.updateFirst(Query.query(Criteria.where("order_no").is(order_no)), Update.update("exclusive_user", vip.getUser_id()), Order.class);
                    }
                }
            } catch (Exception e) {
                log.error("支付回调调整导购报错了:" + e.getStackTrace());
            }

            //复制订单详情
            try {
                // Copies the order details as in the zero-amount path; failures are only logged.
                BasicDBObject $uobject_order = new BasicDBObject("$unwind", "$productList");
                BasicDBObject $uobject_order_detail = new BasicDBObject("$match", order_query);
                AggregationOutput aggregationOutput = mongo_template.getCollection("def_order").aggregate($uobject_order, $uobject_order_detail);
                List<DBObject> list = new ArrayList<>();
                for (DBObject key : aggregationOutput.results()) {
                    key.removeField("_id");
                    list.add(key);
                }
                mongo_template.getCollection("def_order_detail").insert(list);
            } catch (Exception e) {
                log.error(e.getMessage());
            }

        } catch (Exception e) {
            // Reached on an unexpected exception. The stack trace is kept in Redis under
            // ERRORORDER plus order_no and the response becomes FAILED; if order_info was already
            // loaded, the follow-ups still run.
            redisClient.getValueOps().setValueString("ERRORORDER" + order_info.getString("order_no"), Arrays.toString(e.getStackTrace()));
            response.setStatus(Status.FAILED);
            if (order_info.isEmpty()) {
                return response;
            }
        }
        // Starts the background follow-ups. This line is reached only when processing completed,
        // or failed after order_info was loaded.
        payCallBackOperate(order_info);//支付回调后的各种操作：异步对接WING
        log.info("=======payCallback===end" + System.currentTimeMillis());
        return response;
    }

    /**
     * 微信退款
     */

    @Override
    public DataResponse refund(DataRequest dataRequest) {
        // Refunds an order through WeChat Pay. Zero refunds and zero-paid orders are marked
        // refunded locally. Otherwise the refund is capped at the paid amount, the payment must be
        // under 365 days old, and the request is built from the latest unified-order log.
        // refund_fee is in yuan and optional; without it the whole total_fee is refunded.
        JSONObject data = dataRequest.getData();
        log.info("---refund--" + data);
        String order_id = data.getString("order_id");
        String out_refund_no = data.getString("out_refund_no");
        String refund_fee = data.getString("refund_fee");
        Double refund_fee_pay = data.getDouble("refund_fee");
        DataResponse response = new DataResponse();
        if (data == null || data.isEmpty()) {
            log.error("order info can not be null");
            response.setStatus(Status.FAILED).setCode("-1").setMsg("订单数据不能为空");
            return response;
        }
        if (StringUtils.isNull(order_id)) {
            log.error("order_id can not be null");
            response.setStatus(Status.FAILED).setCode("-1").setMsg("订单不能为空");
            return response;
        }
        // Only the fields refund needs are read, including unified_order_datetime_str.
        BasicDBObject order_query = new BasicDBObject("order_id", order_id);
        DBObject order_db = null;
        BasicDBObject show_key = new BasicDBObject();
        show_key.put("productList", "1");
        show_key.put("code_url", "1");
        show_key.put("user_id", "1");
        show_key.put("prepay_id", "1");
        show_key.put("unified_order_datetime", "1");
        show_key.put("order_no", "1");
        show_key.put("order_amount_pay", "1");
        show_key.put("spbill_create_ip", "1");
        show_key.put("created_date", "1");
        show_key.put("pay_date", "1");
        show_key.put("mini_appid", "1");
        show_key.put("unified_order_datetime_str", 1);
        try {
            order_db = mongo_template.getCollection("def_order").findOne(order_query, show_key);
        } catch (Exception e) {
            log.error("get order by:" + order_query + " error:" + e.getLocalizedMessage(), e);
        }
        JSONObject order_jo = null;
        if (order_db == null) {
            log.error("not find order by:" + order_query);
            response.setStatus(Status.FAILED).setCode("-1").setMsg("订单信息有误");
            return response;
        }
        try {
            order_jo = JSONObject.parseObject(JSON.toJSONString(order_db.toMap()));
        } catch (Exception e) {
            log.error(" error:" + e.getLocalizedMessage(), e);
        }
        if (order_jo == null || order_jo.isEmpty()) {
            log.error("order info is null");
            response.setStatus(Status.FAILED).setCode("-1").setMsg("订单信息有误");
            return response;
        }
        Double order_amount_pay = order_jo.getDoubleValue("order_amount_pay");

        String order_no = order_jo.getString("order_no");

        //unified_order_datetime_str对应 unified_order_str的orderno
        if (StringUtils.isNotNull(order_jo.getString("unified_order_datetime_str"))) {
            // A suffixed trade number such as A100-x7Kq2 is then used for the log lookup instead
            // of A100.
            order_no = order_jo.getString("unified_order_datetime_str");
        }
        JSONArray product_list = order_jo.getJSONArray("productList");
        // The first product's corp_code and creator_id select the payment account, as in
        // unifiedOrder.
        JSONObject product_item = product_list.getJSONObject(0);
        String corp_id = product_item.getString("corp_code");
        String user_id = product_item.getString("creator_id");
        String mini_appid = order_jo.getString("mini_appid");

        // A requested refund of 0 marks the order and every detail row refunded (pay_status "3",
        // with the detail update applied to all matches) without calling WeChat, and logs the
        // request as a zero refund.
        if (StringUtils.isNotNull(refund_fee) && refund_fee_pay == 0) {//微信退款金额为0元，修复
            BasicDBObject $update_order = new BasicDBObject();
            BasicDBObject $update_order_detail = new BasicDBObject();
            $update_order.put("out_refund_no", out_refund_no);
            $update_order.put("refund_date", TimeUtils.getCurrentTimeInString(TimeUtils.DATETIME_FORMAT_DATE));
            $update_order.put("pay_status", "3");
            $update_order.put("pay_info.pay_status", "3");
            $update_order_detail.put("$set", $update_order);
            mongo_template.getCollection("def_order").update(order_query, $update_order_detail);
            mongo_template.getCollection("def_order_detail").update(order_query, $update_order_detail, false, true);
            //退款日志
            try {
                data.put("type", "零元退款");
                mongo_template.getCollection("log_refund_order").save(MongodbUtil.Json2DBObject(data));
            } catch (Exception e) {
                e.printStackTrace();
            }
            return new DataResponse().setStatus(Status.SUCCESS).setCode("0");
        }

        // Orders on which nothing was paid are refunded the same local way, whatever refund_fee
        // says.
        if (order_amount_pay == 0) {//微信退款金额为0元，修复
            BasicDBObject $update_order = new BasicDBObject();
            BasicDBObject $update_order_detail = new BasicDBObject();
            $update_order.put("out_refund_no", out_refund_no);
            $update_order.put("refund_date", TimeUtils.getCurrentTimeInString(TimeUtils.DATETIME_FORMAT_DATE));
            $update_order.put("pay_status", "3");
            $update_order.put("pay_info.pay_status", "3");
            $update_order_detail.put("$set", $update_order);
            mongo_template.getCollection("def_order").update(order_query, $update_order_detail);
            mongo_template.getCollection("def_order_detail").update(order_query, $update_order_detail, false, true);
            //退款日志
            try {
                data.put("type", "零元退款");
                mongo_template.getCollection("log_refund_order").save(MongodbUtil.Json2DBObject(data));
            } catch (Exception e) {
                e.printStackTrace();
            }
            return new DataResponse().setStatus(Status.SUCCESS).setCode("0");
        }
        // refund_fee is compared in yuan with order_amount_pay: 60.01 against 60 is refused.
        if (StringUtils.isNotNull(refund_fee) && refund_fee_pay > order_amount_pay) {
            log.error("refund_fee_pay info is big");
            response.setStatus(Status.FAILED).setCode("-1").setMsg("退款金额大于支付金额");
            return response;
        }
        //判断订单支付时间是否超过1年
        String currentTimeInString = TimeUtils.getCurrentTimeInString(TimeUtils.DATETIME_FORMAT_DATE);
        String pay_date = StringUtils.valueOf(order_jo.getString("pay_date"));
        // Payments 365 or more days old, measured by TimeUtils day distance, are refused.
        if (TimeUtils.getDistanceTimes(pay_date, currentTimeInString, "day") >= 365) {
            response.setStatus(Status.FAILED).setCode("-1").setMsg("此订单支付时间已过1年，无法退款");
            return response;
        }

        PaymentAccount payment_account = user_info_utils.getUserPaymentAccount(corp_id, user_id, null);
        log.info("payment_account-----" + payment_account);
        // The newest log for the trade number is taken; without one, the order counts as unpaid.
        Query query = new Query(Criteria.where("order_no").is(order_no));
        query.with(new Sort(Sort.Direction.DESC, "created_date"));
        LogUnifiedOrder logUnifiedOrder = mongo_template.findOne(query, LogUnifiedOrder.class);
        if (null == logUnifiedOrder) {
            return new DataResponse().setStatus(Status.FAILED).setMsg("订单未支付");
        }
        String unified_order_str = logUnifiedOrder.getUnified_order_str();
        JSONObject order_param = JSONObject.parseObject(unified_order_str);
        String appid = order_param.getString("appid");
        String mch_id = order_param.getString("mch_id");
        // total_fee comes from the logged request snapshot, so it is in cents and matches what was
        // charged.
        int total_fee = order_param.getIntValue("total_fee");
        String transaction_id = logUnifiedOrder.getTransaction_id();
        String order_no_log = logUnifiedOrder.getOrder_no();

        Map pay_sign_info = new HashMap();
        pay_sign_info.put("appid", payment_account.getAppid());
        pay_sign_info.put("mch_id", payment_account.getMch_id());
        pay_sign_info.put("password", payment_account.getMch_id());
        pay_sign_info.put("sub_appid", payment_account.getSub_appid());
        pay_sign_info.put("sub_mch_id", payment_account.getSub_mch_id());
        // transaction_id from the log is preferred as the payment reference; otherwise the logged
        // trade number is used. The certificate path and password go to refundOrder together with
        // the signing key.
        if (StringUtils.isNotNull(transaction_id)) {
            pay_sign_info.put("transaction_id", transaction_id);
        } else {
            pay_sign_info.put("out_trade_no", order_no_log);
        }

        pay_sign_info.put("file_path", payment_account.getCertificate_path());
        pay_sign_info.put("key", payment_account.getParent_key());
        pay_sign_info.put("out_refund_no", out_refund_no);
        pay_sign_info.put("nonce_str", RandomStringUtils.randomAlphanumeric(32));
        pay_sign_info.put("sign_type", "MD5");


        pay_sign_info.put("notify_url", server_domain + "/weixinOrder/refundCallback");
        pay_sign_info.put("refund_account", "REFUND_SOURCE_RECHARGE_FUNDS");

        pay_sign_info.put("total_fee", total_fee);
        // refund_fee in yuan is converted to cents with zero decimals: 12.5 becomes 1250.
        if (StringUtils.isNull(refund_fee)) {
            pay_sign_info.put("refund_fee", total_fee);
        } else {
            pay_sign_info.put("refund_fee", Integer.valueOf(NumberUtil.keepPrecision(refund_fee_pay * 100, 0)));
        }
        JSONObject order_result = new WeixinOrderUtils().refundOrder(pay_sign_info);
        // On SUCCESS the refund number and date are stored on the order and all its detail rows,
        // and pay_status is left as is. The request is archived in def_order_refund, and the
        // result is logged once per out_refund_no.
        if (order_result.containsKey("result_code") && "SUCCESS".equals(order_result.getString("result_code"))) {
            order_result.put("order_id", order_id);
            BasicDBObject $update_order = new BasicDBObject();
            BasicDBObject $update_order_detail = new BasicDBObject();
            $update_order.put("out_refund_no", out_refund_no);
            $update_order.put("refund_date", TimeUtils.getCurrentTimeInString(TimeUtils.DATETIME_FORMAT_DATE));
            $update_order_detail.put("$set", $update_order);
            mongo_template.getCollection("def_order").update(order_query, $update_order_detail);
            mongo_template.getCollection("def_order_detail").update(order_query, $update_order_detail, false, true);
            pay_sign_info.put("order_id", order_id);
            mongo_template.save(pay_sign_info, "def_order_refund");
            //退款日志
            try {
                DBObject dbObject = mongo_template.getCollection("log_refund_order").findOne(new BasicDBObject("out_refund_no", out_refund_no));
                if (null == dbObject) {
                    mongo_template.getCollection("log_refund_order").save(MongodbUtil.Json2DBObject(order_result));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return new DataResponse().setStatus(Status.SUCCESS).setData(order_result).setCode("0");
        }
        return new DataResponse().setStatus(Status.FAILED).setData(order_result).setCode("-1");

    }

    /**
     * 微信退款异步回调
     */

    @Override
    public DataResponse refundCallback(DataRequest dataRequest) {
        // Decrypts the refund notification's req_info with the parent_key of the account matching
        // both appid and mch_id, and stores the result as a RefundNotifyReqInfo. No order is
        // changed here. SUCCESS is returned even when no account or key is found.
        JSONObject data = dataRequest.getData();
        DataResponse response = new DataResponse().setStatus(Status.FAILED);
        log.info("----refundCallback-----" + dataRequest);
        if (data == null || data.isEmpty()) {
            log.error("param is null");
            response.setStatus(Status.FAILED);
            return response;
        }
        String appid = data.getString("appid");
        if (StringUtils.isNull(appid)) {
            log.error("appid  can not be null");
            response.setStatus(Status.FAILED);
            return response;
        }
        String mch_id = data.getString("mch_id");
        if (StringUtils.isNull(mch_id)) {
            return response.setStatus(Status.FAILED);
        }
        // req_info is the encrypted part of the notification; it is decrypted only when an account
        // with a key is found.
        String req_info = data.getString("req_info");

        log.debug("---data----" + data);
        BasicDBObject basicDBObject = new BasicDBObject();
        basicDBObject.put("appid", appid);
        basicDBObject.put("mch_id", mch_id);
        log.debug("---basicDBObject----" + basicDBObject);
        DBObject dbObject = mongo_template.getCollection("def_payment_account").findOne(basicDBObject);
        if (null != dbObject) {
            String key = StringUtils.valueOf(dbObject.get("parent_key"));
            if (StringUtils.isNotNull(key)) {
                RefundNotifyReqInfo refundNotifyReqInfo = WXPayUtil.decryptRefundNotifyReqInfo(req_info, key);
                mongo_template.save(refundNotifyReqInfo);
            }

        }


        return response.setStatus(Status.SUCCESS);
    }

    /**
     * Loads a def_team_product document by id. A malformed id or a missing document raises
     * CommonException with code "-1", while a conversion failure returns null.
     */
    private JSONObject getTeamProduct(String team_product_id) {
        String product_str = null;
        JSONObject team_product_info = null;
        BasicDBObject db_query = new BasicDBObject();
        DBObject db_object = null;
        try {
            db_query.put("_id", new ObjectId(team_product_id));
        } catch (Exception e) {
            log.error("team product id:" + team_product_id + " not e ObjectId error:" + e.getLocalizedMessage(), e);
            throw new CommonException("-1", "团队商品主键有误");
        }
        try {
            db_object = mongo_template.getCollection("def_team_product").findOne(db_query);
        } catch (Exception e) {
            log.error("get team product by:" + db_query + " error:" + e.getLocalizedMessage(), e);
        }
        if (db_object == null) {
            log.error("not find team product by:" + db_query);
            throw new CommonException("-1", "未获取到团队商品数据");
        }
        try {
            team_product_info = JSONObject.parseObject(JSON.toJSONString(db_object.toMap()));
        } catch (Exception e) {
            log.error("team product string to jsonobject error:" + e.getLocalizedMessage(), e);
        }
        return team_product_info;
    }

    /**
     * 处理原单品和组合商品金额转换
     */
    private JSONArray checkProduct(JSONObject object) {
        // A line that is not a bundle comes back alone, with product_amount as a double (0.0 when
        // absent). A bundle line (is_group Y) becomes one line per selected component, carrying
        // the bundle's team, commission and creator fields. The bundle amount is split by each
        // component's weight_price times count.
        JSONArray jsonArray = new JSONArray();
        String is_group = object.getString("is_group");
        Double product_amount = object.getDoubleValue("product_amount");
        if (StringUtils.isNotNull(is_group) && "Y".equals(is_group)) {
            JSONArray array = new JSONArray();
            String group_product_id = object.getString("product_id");
            JSONArray select_group_info = object.getJSONArray("select_group_info");
            Query query = Query.query(Criteria.where("product_id").is(group_product_id));
            query.fields().include("product_id");
            query.fields().include("product_name");
            query.fields().include("product_price");
            query.fields().include("group_info");
            Double product_price_all = 0.0;
            Product product = mongo_template.findOne(query, Product.class);
            for (int i = 0; i < select_group_info.size(); i++) {
                JSONObject selectProductInfo = new JSONObject();
                JSONObject select_group_info_item = select_group_info.getJSONObject(i);
                JSONObject skuInfo = select_group_info_item.getJSONObject("select_sku");
                selectProductInfo.put("sku_id", skuInfo.getString("sku_id"));
                selectProductInfo.put("product_num", skuInfo.getInteger("num"));
                selectProductInfo.put("sku_code", skuInfo.getString("sku_code"));
                if (null != skuInfo.getJSONArray("spec_array")) {
                    JSONArray array1 = skuInfo.getJSONArray("spec_array");
                    for (int j = 0; j < array1.size(); j++) {
                        // Each spec item gains name copied from spec_name, the same shape
                        // activityOrderOperate builds for gift lines.
                        JSONObject specItem = array1.getJSONObject(j);
                        specItem.put("name", specItem.getString("spec_name"));
                    }
                    selectProductInfo.put("spec_array", array1);
                }
                selectProductInfo.put("product_id", select_group_info_item.getString("product_id"));
                selectProductInfo.put("product_name", select_group_info_item.getString("product_name"));
                selectProductInfo.put("product_price", skuInfo.getDoubleValue("weight_price"));
                selectProductInfo.put("corp_code", object.getString("corp_code"));
                selectProductInfo.put("group_product_id", group_product_id);
                // group_info holds the bundle Product's toString output, read with only the
                // product_id, product_name, product_price and group_info fields.
                selectProductInfo.put("group_info", product.toString());
                if (StringUtils.isNotNull(object.getString("commission_scale"))) {
                    selectProductInfo.put("commission_scale", object.getString("commission_scale"));
                }
                if (StringUtils.isNotNull(object.getString("team_id"))) {
                    selectProductInfo.put("team_id", object.getString("team_id"));
                }
                if (StringUtils.isNotNull(object.getString("parent_team_id"))) {
                    selectProductInfo.put("parent_team_id", object.getString("parent_team_id"));
                }
                if (StringUtils.isNotNull(object.getString("team_product_id"))) {
                    selectProductInfo.put("team_product_id", object.getString("team_product_id"));
                }
                selectProductInfo.put("product_type", object.getString("product_type"));
                selectProductInfo.put("creator_id", object.getString("creator_id"));
                if (StringUtils.isNotNull(object.getString("commission_status"))) {
                    selectProductInfo.put("commission_status", object.getString("commission_status"));
                }
                if (StringUtils.isNotNull(select_group_info_item.getString("image_url"))) {
                    JSONArray image_url = new JSONArray();
                    JSONObject object1 = new JSONObject();
                    object1.put("image_url", select_group_info_item.getString("image_url"));
                    image_url.add(object1);
                    selectProductInfo.put("product_image_url", image_url);
                }
                // The weight sum is weight_price times num over all components.
                product_price_all = product_price_all + skuInfo.getDoubleValue("weight_price") * skuInfo.getInteger("num");
                array.add(selectProductInfo);
            }
            for (int i = 0; i < array.size(); i++) {
                JSONObject productItem = array.getJSONObject(i);
                Double product_price_item = productItem.getDoubleValue("product_price");
                Integer num = productItem.getInteger("product_num");
                // Each share is amount × price × num / sum. A bundle at 90 with components 40 × 1
                // and 20 × 1 (sum 60) gives 60 and 30. Each share is rounded separately, so the
                // rounded shares can differ from the bundle amount by a rounding step.
                Double product_amount_item = product_amount * product_price_item * num / product_price_all;
                log.info(productItem.getString("sku_id") + "--计算商品价格---" + product_amount_item);
                productItem.put("product_amount", NumberUtil.round(product_amount_item));
            }
            return array;
        }
        object.put("product_amount", product_amount);
        jsonArray.add(object);
        return jsonArray;
    }


    /**
     * 订单回调后实现不同逻辑
     */
    private void payCallBackOperate(JSONObject order_info) {


        // Starts the post-payment side effects. First a synchronous message goes to the order's
        // salesman. Then four background tasks start, each on its own daemon executor: coupons for
        // the paid order, team news, coupon write-off with sales counts, and the order push. The
        // tasks capture order_info and run after this method returns.
        String order_id = order_info.getString("order_id");
        String order_no = order_info.getString("order_no");
        JSONArray coupon_id_array = order_info.getJSONArray("coupon_id_array");
        JSONArray product = order_info.getJSONArray("productList");

        //下单成功后发送微信消息
        try {
            // Message type 1001 goes only to a salesman whose user record has a phone; lookup and
            // send errors are swallowed.
            JSONObject user_info = user_info_utils.getUser(order_info.getString("user_id"));
            if (null != user_info) {
                String phone = user_info.getString("phone");
                if (StringUtils.isNotNull(phone)) {
                    JSONObject content = new JSONObject();
                    content.put("vip_id", order_info.getJSONObject("order_vip").getString("vip_id"));
                    content.put("order_id", order_id);
                    content.put("order_amount_pay", order_info.getString("order_amount_pay"));
                    content.put("product_short_info", order_info.getJSONArray("productList"));
                    JSONObject param = new JSONObject();
                    param.put("type", "1001");
                    param.put("user_id", order_info.getString("user_id"));
                    param.put("message_content", content);
                    try {
                        send_message.sendBackground(param);
                    } catch (Exception e) {
                        log.error("send message error:" + e.getLocalizedMessage(), e);
                    }
                }
            }
        } catch (Exception e) {

        }
        //送券

        Runnable sendCoupon = new Runnable() {
            @Override
            public void run() {
                JSONObject param = new JSONObject();
                param.put("order_id", order_id);
                couponAgent.getData(param, "/coupon/orderPaySuccessSendCoupon");
            }
        };
        try {
            ScheduledExecutorService executorService = new ScheduledThreadPoolExecutor(1,
                    new BasicThreadFactory.Builder().namingPattern("example-schedule-pool-%d").daemon(true).build());
            executorService.execute(sendCoupon);
            executorService.shutdown();
        } catch (Exception e) {
            log.error("set message error:" + e.getLocalizedMessage(), e);
        }

        //拼团动态入库

        Runnable addTeamNew = new Runnable() {
            @Override
            public void run() {
                String team_id = "";
                JSONArray productList = order_info.getJSONArray("productList");
                for (int i = 0; i < productList.size(); i++) {
                    team_id = productList.getJSONObject(i).getString("team_id");
                    if (StringUtils.isNotNull(team_id)) {
                        break;
                    }
                }
                if (StringUtils.isNotNull(team_id)) {
                    try {
                        TeamNews news = new TeamNews();
                        news.setNews_type("addOrder");
                        news.setTeam_id(team_id);
                        news.setUser_id(order_info.getString("user_id"));
                        JSONObject news_obj = JSON.parseObject(news.toString());
                        news_obj.put("news_value", order_info);
                        log.info("动态新增");
                        dataAgent.getData(news_obj, "/data/teamNews/add");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            }
        };
        try {
            ScheduledExecutorService executorService = new ScheduledThreadPoolExecutor(1,
                    new BasicThreadFactory.Builder().namingPattern("example-schedule-pool-%d").daemon(true).build());
            executorService.execute(addTeamNew);
            executorService.shutdown();
        } catch (Exception e) {
            log.error("set message error:" + e.getLocalizedMessage(), e);
        }


        //优惠券核销 ，商品销量加数量
        Runnable addQty = new Runnable() {
            @Override
            public void run() {
                //优惠券核销
                try {
                    // Coupon write-off works as in the zero-amount path of unifiedOrder, but ids
                    // shorter than 20 characters are skipped. A hex ObjectId has 24 characters, so
                    // such ids cannot address def_coupon.
                    if (coupon_id_array != null && !coupon_id_array.isEmpty()) {
                        int coupon_id_length = coupon_id_array.size();
                        String coupon_id = null;
                        List<DBObject> batch_update_data_list = new ArrayList<>();
                        BasicDBObject batch_update_data = null;
                        BasicDBObject update_query = null;
                        for (int i = 0; i < coupon_id_length; i++) {
                            coupon_id = coupon_id_array.getString(i);
                            if (StringUtils.isNull(coupon_id)) {
                                log.error(coupon_id_array + " index id is null");
                                continue;
                            }
                            try {
                                if (coupon_id.length() < 20) {
                                    JSONObject wingCoupon = new JSONObject();
                                    wingCoupon.put("coupon_code", coupon_id);
                                    wingCoupon.put("order_no", order_no);
                                    continue;
                                } else {
                                    update_query = new BasicDBObject("_id", new ObjectId(coupon_id));
                                }
                            } catch (Exception e) {
                                log.error("coupon id is not objectid error:" + e.getLocalizedMessage(), e);
                            }

                            BasicDBObject update_item = new BasicDBObject("status", "2");
                            update_item.put("use_datetime", TimeUtils.getTime(System.currentTimeMillis()));
                            batch_update_data = new BasicDBObject();
                            batch_update_data.put("q", update_query);
                            batch_update_data.put("u", new BasicDBObject("$set", update_item));
                            batch_update_data_list.add(batch_update_data);
                        }
                        DBObject command = new BasicDBObject();
                        command.put("update", "def_coupon");
                        command.put("updates", batch_update_data_list);
                        command.put("ordered", false);
                        try {
                            mongo_template.getDb().command(command);
                        } catch (Exception e) {
                            log.error("update coupon error:" + e.getLocalizedMessage(), e);
                        }
                    }
                } catch (Exception e) {

                }

                //加数量
                for (int i = 0; i < product.size(); i++) {

                    // qty on both Product and TeamProduct grows by each line's product_num; the
                    // bundle stock check in unifiedOrder compares this qty with stock_num.
                    JSONObject productInfo = product.getJSONObject(i);
                    String product_id = productInfo.getString("product_id");
                    Integer num = productInfo.getInteger("product_num");
                    Query query = new Query();
                    query.addCriteria(Criteria.where("product_id").is(product_id));
                    Update update = new Update();
                    update.inc("qty", num);//在原有的数值上增加
                    mongo_template.updateFirst(query, update, Product.class);
                    mongo_template.updateFirst(query, update, TeamProduct.class);
                }
            }

        };
        try {
            ScheduledExecutorService executorService = new ScheduledThreadPoolExecutor(1,
                    new BasicThreadFactory.Builder().namingPattern("example-schedule-pool-%d").daemon(true).build());
            executorService.execute(addQty);
            executorService.shutdown();
        } catch (Exception e) {
            log.error("set message error:" + e.getLocalizedMessage(), e);
        }

        //推送至WING
        Runnable addToWing = new Runnable() {
            @Override
            public void run() {
                // The push sets is_push Y whatever the outcome. A SUCCESS whose responseInfo
                // contains success also sets is_out_bs Y; any other status stores the reply under
                // orderAddToEC.
                DataRequest request1 = new DataRequest();
                JSONObject object = new JSONObject();
                object.put("mini_appid", order_info.getString("mini_appid"));
                object.put("order_id", order_info.getString("order_id"));
                request1.setData(object);
                DataResponse dataResponse = wingMixAgent.callRest(request1, "/order/orderDetailAdd");
                mongo_template.updateFirst(Query.query(Criteria.where("order_no").is(order_no)), Update.update("is_push", "Y"), Order.class);
                log.info("---插入wing---" + dataResponse);
                if ("SUCCESS".equals(dataResponse.getStatus().toString())) {
                    JSONObject data = dataResponse.getData();
                    JSONObject responseInfo = data.getJSONObject("responseInfo");
                    if (responseInfo.containsKey("success")) {
                        mongo_template.updateFirst(Query.query(Criteria.where("order_no").is(order_no)), Update.update("is_out_bs", "Y"), Order.class);
                    }
                } else {
                    mongo_template.updateFirst(Query.query(Criteria.where("order_no").is(order_no)), Update.update("orderAddToEC", dataResponse.getData()), Order.class);
                }

            }
        };
        try {
            ScheduledExecutorService executorService = new ScheduledThreadPoolExecutor(1,
                    new BasicThreadFactory.Builder().namingPattern("example-schedule-pool-%d").daemon(true).build());
            executorService.execute(addToWing);
            executorService.shutdown();
        } catch (Exception e) {
            log.error("set message error:" + e.getLocalizedMessage(), e);
        }


    }

    /**
     * 支付成功 推送企业微信消息 如查询不到导购信息不推送
     */
    public DataResponse pushOrderDealInfoEW(JSONObject orderInfo) {
        // Builds a plain-text enterprise message for the order's salesman: a label picked by corp
        // code, the vip name, paid amount, order number and current time. It starts FAILED with
        // code "-1" and returns early when the vip, owner, active user or active vip is missing. A
        // missing user_code only sets a message, and sending continues.
        DataResponse response = new DataResponse();
        response.setCode("-1");
        response.setStatus(Status.FAILED);
        String order_no = orderInfo.getString("order_no");
        String order_amount_pay = orderInfo.getString("order_amount_pay");
        String corp_code = orderInfo.getString("corp_code");
        String order_time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        String user_id = orderInfo.getString("user_id");
        StringBuilder s = new StringBuilder("您在");
        if ("C10041".equals(corp_code)) {
            s.append("ALPHA");
        } else if ("C10042".equals(corp_code)) {
            s.append("BETA");
        }
        s.append("官网小程序新成交一单，购买顾客为【");
        JSONObject vip = orderInfo.getJSONObject("order_vip");
        if (StringUtils.isNull(vip)) {
            response.setMsg("订单vip信息为空");
            log.error("pushOrderDealInfoEW:{}", "订单vip信息为空");
            return response;
        }
        if (StringUtils.isNull(user_id)) {
            response.setMsg("该订单无订单归属");
            return response;
        }
        DBObject user = mongo_template.getCollection("def_user").findOne(new BasicDBObject("user_id", user_id).append("is_active", "Y"));
        if (StringUtils.isNull(user)) {
            response.setMsg("未查询到导购信息");
            return response;
        }
        if (StringUtils.isNull(user.get("user_code"))) {
            response.setMsg("未查询到导购编码");
        }
        BasicDBObject vipMatch = new BasicDBObject();
        vipMatch.put("vip_id", vip.getString("vip_id"));
        vipMatch.put("is_active", "Y");
        DBObject vipInfo = mongo_template.getCollection("def_vip").findOne(vipMatch);
        if (StringUtils.isNull(vipInfo)) {
            response.setMsg("vip信息为空");
            log.error("pushOrderDealInfoEW:{}", "vip信息为空");
            return response;
        }
        s.append(vipInfo.get("vip_name").toString()).append("】,成交金额【");
        s.append(order_amount_pay);
        s.append("】,单号:【").append(order_no).append("】,支付时间:【").append(order_time).append("】。");
        // Only the first corp code gets the delivery link, which carries the salesman's user_code
        // and corp_code.
        if ("C10041".equals(corp_code)) {
            s.append("<a href=\"" + EnterPriseWechatDirectUrlEnum.DELIVERY_CK_URL.getUrl(active) + "?user_id=" + user.get("user_code") + "&corp_code=" + corp_code + "\">【点击发货】</a>");
        }

        JSONObject data = new JSONObject();
        data.put("content", s.toString());
        data.put("corp_code", corp_code);
        data.put("userIds", user.get("user_code"));
        DataRequest wechatRequest = new DataRequest();
        wechatRequest.setData(data);
        DataResponse sendResult = wechatAgent.callRest(wechatRequest, "/wxAuth/sendQYMsg");
        // send_qymsg_flag records the outcome: Y when the reply code is "0", otherwise N.
        if (sendResult.getCode().equals("0")) {
            mongo_template.updateFirst(Query.query(Criteria.where("order_no").is(order_no)), Update.update("send_qymsg_flag", "Y"), Order.class);
        } else {
            mongo_template.updateFirst(Query.query(Criteria.where("order_no").is(order_no)), Update.update("send_qymsg_flag", "N"), Order.class);
        }
        return sendResult;
    }
}
