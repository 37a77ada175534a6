/*
 * Tests the /weixinOrder routes for retail orders: unified order, the JSON payment notice, refunds
 * and the encrypted refund notice. Each test seeds a def_order through newOrder and usually opens
 * it with unifiedOrder. It then checks the Mongo and Redis records and the calls the service made
 * to the platform. Because some of those calls can come after the answer, awaitCall polls for
 * them. paidNotice builds a signed notice that fits such an order. The refund notice is encrypted
 * here with AES/ECB under the MD5 hex digest of the merchant key.
 */
package kr.soltadex.pay.weixin;

import static org.hamcrest.Matchers.containsString;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThat;
import static org.junit.Assert.fail;

import com.alibaba.fastjson.JSONObject;
import com.mongodb.DBObject;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import kr.soltadex.common.util.TimeUtils;
import kr.soltadex.common.util.spring.SpringUtils;
import kr.soltadex.pay.weixin.controller.WeixinOrderController;
import kr.soltadex.starter.util.redis.RedisClient;

import org.junit.Test;
import org.springframework.util.DigestUtils;
import org.springframework.web.client.HttpServerErrorException;

import standin.WeixinPayStandIn;

/**
 * Jobs 3 to 6: unified order, payment notice, refund and refund notice, on /weixinOrder.
 */
public class WeixinOrderTest extends RunningService {

    /**
     * The openid is always sent here; the tests that leave it out post their own body.
     */
    private static JSONObject unifiedOrder(String order_id) {
        return post("/weixinOrder/unifiedOrder", new JSONObject().fluentPut("order_id", order_id).fluentPut("openid", "openid-1"));
    }

    /**
     * out_refund_no is "R", then the fee, then the order_id, for example R50<order_id>. Refunds of
     * different amounts on one order therefore get different numbers.
     */
    private static JSONObject refund(String order_id, String refund_fee) {
        return post("/weixinOrder/refund", new JSONObject().fluentPut("order_id", order_id)
                .fluentPut("refund_fee", refund_fee).fluentPut("out_refund_no", "R" + refund_fee + order_id));
    }

    /**
     * WeChat Pay's notice that the order is paid, signed.
     */
    private static JSONObject paidNotice(String order_id, int total_fee) {
        // out_trade_no repeats the order_no that newOrder writes. total_fee is in fen, so an order
        // of 100.5 needs 10050. The sign is added last, so any field changed after this call no
        // longer fits it.
        return signed(new JSONObject().fluentPut("appid", APPID).fluentPut("mch_id", WeixinPayStandIn.MCH_ID)
                .fluentPut("nonce_str", "5K8264ILTKCH16CQ").fluentPut("return_code", "SUCCESS")
                .fluentPut("result_code", "SUCCESS").fluentPut("out_trade_no", "O" + order_id)
                .fluentPut("transaction_id", "42" + order_id).fluentPut("total_fee", total_fee));
    }

    private static RedisClient redis() {
        return (RedisClient) SpringUtils.getBean("redisClient");
    }

    @Test
    public void unifiedOrderAnswersTheSignedJsapiFieldsAndRecordsTheOrder() throws Exception {
        String order_id = newOrder(100.5);
        JSONObject answer = unifiedOrder(order_id);

        assertEquals("SUCCESS", answer.getString("status"));
        // Unlike /pay/weixin, these JSAPI fields are nested under data.message.
        JSONObject message = answer.getJSONObject("data").getJSONObject("message");
        DBObject order = find("def_order", "order_id", order_id);
        assertEquals("prepay_id=" + order.get("prepay_id"), message.getString("package"));
        assertEquals(APPID, message.getString("appId"));
        assertEquals("MD5", message.getString("signType"));
        // paySign is taken out so that signing the rest must give the same value again.
        String pay_sign = (String) message.remove("paySign");
        assertEquals(signed(message).getString("sign"), pay_sign);
        assertEquals("O" + order_id, find("log_unified_order", "order_id", order_id).get("order_no"));
        // While the order is being paid, Redis holds order_paying_ plus the order_no, set to Y,
        // and the order's coupon info under orderCouponInfo_ plus the order_id.
        assertEquals("Y", redis().getValueOps().getValueString("order_paying_O" + order_id));
        assertEquals("O" + order_id, ((JSONObject) redis().getValueOps().getValueObject("orderCouponInfo_" + order_id)).getString("order_no"));
        // Stock is checked, a cancel job named after the order's queue_id is created, and stock is
        // adjusted. Each step is seen as a call to the platform.
        awaitCall("/order/v2/checkStock", "O" + order_id);
        awaitCall("/job/create", "commonOrderCancel" + order.get("queue_id"));
        awaitCall("/order/v2/adjustStock", "O" + order_id);
    }

    @Test
    public void unifiedOrderRefusesOrdersItCannotPay() {
        // A body with no order_id is refused with the empty-order message.
        assertEquals("订单不能为空", post("/weixinOrder/unifiedOrder", new JSONObject().fluentPut("openid", "openid-1")).getString("msg"));
        // Without an openid, the order is refused with the payment-failed message.
        assertEquals("支付失败", post("/weixinOrder/unifiedOrder", new JSONObject().fluentPut("order_id", newOrder(1))).getString("msg"));
        // The order was created 13 hours ago, and the service must already treat it as expired.
        String created = TimeUtils.getTime(System.currentTimeMillis() - 13 * 3600 * 1000L);
        JSONObject expired = unifiedOrder(newOrder(1, "C10041", created));
        assertEquals("FAILED", expired.getString("status"));
        assertEquals("此订单已过期", expired.getString("msg"));
    }

    @Test
    public void zeroAmountOrderIsPaidAtOnce() {
        // An amount of 0 is settled at once. The answer has code 2, the order is marked paid, and
        // no log_unified_order record is written.
        String order_id = newOrder(0);
        JSONObject answer = unifiedOrder(order_id);

        assertEquals("2", answer.getString("code"));
        assertEquals("零元订单支付成功", answer.getString("msg"));
        DBObject order = find("def_order", "order_id", order_id);
        assertEquals("2", order.get("status"));
        assertEquals("1", order.get("pay_status"));
        // In def_order_detail, productList is read as one document, not as the array that
        // def_order holds.
        assertEquals("衬衫", ((DBObject) find("def_order_detail", "order_id", order_id).get("productList")).get("product_name"));
        assertNull(find("log_unified_order", "order_id", order_id));
    }

    @Test
    public void payCallbackMarksTheOrderPaidAndCarriesItOut() throws Exception {
        String order_id = newOrder(100.5);
        // Ten units of the order's sku are in stock, so buying one should leave 9 and a flow
        // record of -1.
        insert("def_sku_stock", "{'product_id':'p" + order_id + "','sku_id':'s" + order_id + "','is_active':'Y','left_stock':10}");
        unifiedOrder(order_id);

        // The JSON notice is posted inside the platform envelope, under data.
        assertEquals("SUCCESS", post("/weixinOrder/payCallback", paidNotice(order_id, 10050)).getString("status"));
        DBObject order = find("def_order", "order_id", order_id);
        assertEquals("1", order.get("pay_status"));
        assertEquals("42" + order_id, order.get("transaction_id"));
        assertEquals("Y", order.get("is_calculate"));
        assertEquals("2", find("log_unified_order", "order_id", order_id).get("status"));
        // The stock and flow records show the sale was carried out within the callback, before its
        // answer.
        assertEquals(9, find("def_sku_stock", "sku_id", "s" + order_id).get("left_stock"));
        assertEquals(-1, find("def_sku_flow", "sku_id", "s" + order_id).get("stock_num"));
        assertFalse(redis().exists("orderCouponInfo_" + order_id));
        // After payment the cancel job is removed, a message is sent, order details are added and
        // an enterprise WeChat message is sent. Each step is polled for as a platform call.
        awaitCall("/job/remove", "commonOrderCancel" + order.get("queue_id"));
        awaitCall("/sysMessage/sendMessage", order_id);
        awaitCall("/order/orderDetailAdd", order_id);
        awaitCall("/wxAuth/sendQYMsg", "O" + order_id);
    }

    @Test
    public void payCallbackRefusesANoticeWhoseSignDoesNotMatch() {
        String order_id = newOrder(100.5);
        unifiedOrder(order_id);
        // total_fee is changed after signing, so the old sign no longer fits the fields.
        JSONObject forged = paidNotice(order_id, 10050).fluentPut("total_fee", 1);

        assertEquals("FAILED", post("/weixinOrder/payCallback", forged).getString("status"));
        // The order stays unpaid, and its unified-order log keeps status "1" instead of moving to
        // "2".
        assertNull(find("def_order", "order_id", order_id).get("pay_status"));
        assertEquals("1", find("log_unified_order", "order_id", order_id).get("status"));
    }

    @Test
    public void payCallbackExceptionsAreRecordedAndStillReachTheCaller() {
        // The bean is called directly rather than over HTTP, so the exception itself reaches the
        // test. A log_exception_catch record must still name the method, the exception and the
        // class.
        WeixinOrderController controller = (WeixinOrderController) SpringUtils.getBean("weixinOrderController");
        try {
            controller.payCallback(null);
            fail();
        } catch (NullPointerException e) {
            DBObject caught = find("log_exception_catch", "methodName", "payCallback");
            assertEquals(NullPointerException.class.getName(), caught.get("eName"));
            assertEquals(WeixinOrderController.class.getName(), caught.get("declaringTypeName"));
        }
    }

    @Test
    public void refundOfAPaidOrderGoesThroughWeixinPay() {
        String order_id = newOrder(100.5);
        unifiedOrder(order_id);
        // Putting the out_trade_no into WeixinPayStandIn.PAID with its transaction id lets the
        // refund treat the order as paid without any payment notice.
        WeixinPayStandIn.PAID.put("O" + order_id, "42" + order_id);

        JSONObject answer = refund(order_id, "50");
        assertEquals("SUCCESS", answer.getString("status"));
        // refund_fee is sent in yuan as text and answered in fen, so 50 becomes 5000.
        assertEquals("5000", answer.getJSONObject("data").getString("refund_fee"));
        DBObject order = find("def_order", "order_id", order_id);
        assertEquals("R50" + order_id, order.get("out_refund_no"));
        assertNotNull(order.get("refund_date"));
        assertEquals(5000, find("def_order_refund", "order_id", order_id).get("refund_fee"));
        assertEquals(order_id, find("log_refund_order", "out_refund_no", "R50" + order_id).get("order_id"));
    }

    @Test
    public void refundRules() {
        String order_id = newOrder(100.5);
        unifiedOrder(order_id);
        // The amount is checked first: 100.51 is more than the 100.5 paid, so it is refused with
        // that message even though the order is unpaid.
        assertEquals("退款金额大于支付金额", refund(order_id, "100.51").getString("msg"));
        try {
            // A refund within the amount of an unpaid order ends in an HTTP 5xx error, and the
            // message is only found in the error body.
            refund(order_id, "10");
            fail("an unpaid order was refunded");
        } catch (HttpServerErrorException e) {
            assertThat(e.getResponseBodyAsString(), containsString("订单未支付"));
        }

        // A zero refund goes through without payment. It sets pay_status to "3" and is logged with
        // the zero-refund type.
        assertEquals("SUCCESS", refund(order_id, "0").getString("status"));
        assertEquals("3", find("def_order", "order_id", order_id).get("pay_status"));
        assertEquals("零元退款", find("log_refund_order", "out_refund_no", "R0" + order_id).get("type"));
    }

    @Test
    public void refundCallbackDecryptsTheNoticeIntoTheLog() throws Exception {
        String xml = "<root><out_refund_no>RN1</out_refund_no><refund_fee>100</refund_fee>"
                + "<refund_status>SUCCESS</refund_status></root>";
        // The AES key is the 32-character MD5 hex digest of the merchant key, taken as UTF-8
        // bytes, so it is a 256-bit key.
        byte[] key = DigestUtils.md5DigestAsHex(WeixinPayStandIn.KEY.getBytes(StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
        // req_info is the Base64 text of the encrypted XML.
        String req_info = Base64.getEncoder().encodeToString(cipher.doFinal(xml.getBytes(StandardCharsets.UTF_8)));
        JSONObject notice = new JSONObject().fluentPut("mch_id", WeixinPayStandIn.MCH_ID).fluentPut("req_info", req_info);

        // The same notice without appid is refused. Once appid is added, it is decrypted and its
        // fields are stored in log_refund_info.
        assertEquals("FAILED", post("/weixinOrder/refundCallback", notice).getString("status"));
        assertEquals("SUCCESS", post("/weixinOrder/refundCallback", notice.fluentPut("appid", APPID)).getString("status"));
        DBObject info = find("log_refund_info", "out_refund_no", "RN1");
        // refund_fee is stored as the number 100, although it arrives as text in the XML.
        assertEquals(100, info.get("refund_fee"));
        assertEquals("SUCCESS", info.get("refund_status"));
    }
}
