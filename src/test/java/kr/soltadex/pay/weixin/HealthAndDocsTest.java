/*
 * Checks two read-only endpoints of the running service: the exact JSON envelope of the health
 * probe, and the Swagger document, where the unified-order and refund POST operations must keep
 * their summaries, tag and field notes.
 */
package kr.soltadex.pay.weixin;

import static org.hamcrest.Matchers.containsString;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThat;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.Test;

public class HealthAndDocsTest extends RunningService {

    @Test
    public void healthCheckAnswersOk() {
        // The whole body is compared as one string, so a change in key order or spacing fails the
        // test as well as a change of value.
        assertEquals("{\"status\":\"SUCCESS\",\"code\":\"0\",\"msg\":\"health check ok!\"}", get("/health/check"));
    }

    @Test
    public void apiDocsListTheOrderOperationsWithTheirNotes() {
        // Swagger 2 keys each operation by path and then by HTTP method, so each operation is
        // reached through paths, then the path, then post.
        JSONObject paths = JSON.parseObject(get("/v2/api-docs")).getJSONObject("paths");
        JSONObject unified_order = paths.getJSONObject("/weixinOrder/unifiedOrder").getJSONObject("post");
        JSONObject refund = paths.getJSONObject("/weixinOrder/refund").getJSONObject("post");
        assertEquals("微信统一下单", unified_order.getString("summary"));
        assertThat(unified_order.getString("description"), containsString("\"order_id\": \"订单主键\""));
        assertEquals("weixin_order", unified_order.getJSONArray("tags").getString(0));
        assertEquals("退款", refund.getString("summary"));
        assertThat(refund.getString("description"), containsString("\"refund_fee\": \"退款金额\""));
    }
}
