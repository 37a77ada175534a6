/*
 * Tests the /pay/weixin routes that open a WeChat Pay order and answer the fields a client pays
 * with. The file also holds the fixtures and request builders that PayCallBackTest reuses.
 * newTeamType and newTeam write to Mongo directly, while buy and renew post the platform envelope.
 * checkAppFields checks an APP answer, signs its fields again to confirm the sign, and finds the
 * purchase log by the prepay id that comes back. A renewal is typed renew or upgrade according to
 * whether the team type it names is the team's own.
 */
package kr.soltadex.pay.weixin;

import static org.junit.Assert.assertEquals;

import com.alibaba.fastjson.JSONObject;
import com.mongodb.DBObject;

import java.time.LocalDate;

import org.bson.types.ObjectId;
import org.junit.Test;

/**
 * Jobs 7 to 9: team licence purchase, renewal or upgrade, and retail order, on /pay/weixin.
 */
public class PayRouteTest extends RunningService {

    /**
     * A team type of price 10 a unit; its id.
     */
    static String newTeamType() {
        // A fresh ObjectId for each call keeps each test's team type apart in a database that all
        // tests share.
        ObjectId id = new ObjectId();
        // The amount checks below depend on price 10 and length 30 with add_type DAYS, so n units
        // cost 10 × n.
        insert("sys_team_type", "{'_id':{'$oid':'" + id + "'},'price':10,'length':30,'add_type':'DAYS',"
                + "'creator_id':'admin','service_item':'导购','team_type':'基础版'}");
        return id.toString();
    }

    /**
     * A team of team_type_id whose licence was bound days_bound ago and expires in days_left, bought
     * for amount; its id.
     */
    static String newTeam(String team_type_id, int days_bound, int days_left, double amount) {
        ObjectId team = new ObjectId();
        ObjectId licence = new ObjectId();
        ObjectId buy = new ObjectId();
        // Only the amount is stored on the old purchase. The tests price an upgrade from it
        // together with bind_time and expiry_date.
        insert("log_team_license_buy", "{'_id':{'$oid':'" + buy + "'},'amount':" + amount + "}");
        // LocalDate prints as yyyy-MM-dd, so bind_time is stored as text such as "yyyy-MM-dd
        // 00:00:00", at midnight of the bind day.
        insert("sys_team_license", "{'_id':{'$oid':'" + licence + "'},'is_active':'Y','log_team_buy_id':'" + buy + "',"
                + "'bind_time':'" + LocalDate.now().minusDays(days_bound) + " 00:00:00'}");
        insert("def_team", "{'_id':{'$oid':'" + team + "'},'license_id':'" + licence + "','team_type_id':'" + team_type_id
                + "','expiry_date':'" + LocalDate.now().plusDays(days_left) + "'}");
        return team.toString();
    }

    static JSONObject buy(String user_id, String team_type_id, double amount) {
        // With each_count 2, count 3 and price 10, an amount of 60 equals 2 × 3 × 10, and the
        // tests expect 59 to be refused.
        return post("/pay/weixin/teamLicenseBuy", new JSONObject().fluentPut("user_id", user_id)
                .fluentPut("team_type_id", team_type_id).fluentPut("each_count", 2).fluentPut("count", 3).fluentPut("amount", amount));
    }

    static JSONObject renew(String team_id, String team_type_id, int each_count, double amount) {
        // The user_id is fixed here, and a renewal sends each_count but no count.
        return post("/pay/weixin/teamLicenseRenew", new JSONObject().fluentPut("user_id", "u2").fluentPut("team_id", team_id)
                .fluentPut("team_type_id", team_type_id).fluentPut("each_count", each_count).fluentPut("amount", amount));
    }

    /**
     * The record of the purchase that an answer of /pay/weixin is for, after checking the answer's
     * APP fields and their sign.
     */
    static DBObject checkAppFields(JSONObject answer) {
        // The assertions fail the calling test at once if the route answered anything but SUCCESS.
        assertEquals("SUCCESS", answer.getString("status"));
        JSONObject fields = answer.getJSONObject("data");
        assertEquals(APPID, fields.getString("appid"));
        assertEquals("Sign=WXPay", fields.getString("package"));
        String sign = fields.getString("sign");
        // The APP fields carry the same sign twice, as sign and as paySign. Taking out paySign
        // leaves the fields that sign must be recomputed from.
        assertEquals(sign, fields.remove("paySign"));
        assertEquals(sign, signed(fields).getString("sign"));
        // The APP field is spelled prepayid, but the log stores it as prepay_id.
        return find("log_team_license_buy", "prepay_id", fields.getString("prepayid"));
    }

    @Test
    public void teamLicenseBuyAnswersTheSignedAppFields() {
        String team_type_id = newTeamType();
        DBObject purchase = checkAppFields(buy("u1", team_type_id, 60));
        // The amount is stored as a double, so the log holds 60.0 and not 60.
        assertEquals(60.0, purchase.get("amount"));
        assertEquals(3, purchase.get("count"));
        assertEquals(team_type_id, purchase.get("team_type_id"));

        // One short of 2 × 3 × 10 gets the amount-mismatch message.
        assertEquals("支付金额有误", buy("u1", team_type_id, 59).getString("msg"));
    }

    @Test
    public void teamLicenseRenewAnswersTheSignedAppFields() {
        String team_id = newTeam(newTeamType(), 200, 100, 300);
        // A type other than the team's own makes this a renewal, where 3 units of 10 come to the
        // 30 paid.
        DBObject renewal = checkAppFields(renew(team_id, newTeamType(), 3, 30));
        assertEquals("renew", renewal.get("type"));
        assertEquals(team_id, renewal.get("team_id"));
    }

    @Test
    public void upgradeIsPricedLessTheUnusedPartOfTheOldLicence() {
        String team_type_id = newTeamType();
        // 300 paid for 300 days, 100 of them left: 20 units of 10, less 100.
        String team_id = newTeam(team_type_id, 200, 100, 300);
        // 200 is the full price of 20 units without the credit for unused days, so it is refused.
        assertEquals("支付金额有误", renew(team_id, team_type_id, 20, 200).getString("msg"));
        DBObject upgrade = checkAppFields(renew(team_id, team_type_id, 20, 100));
        assertEquals("upgrade", upgrade.get("type"));
    }

    @Test
    public void retailOrderAnswersTheSignedJsapiFields() {
        String order_id = newOrder(35);
        JSONObject answer = post("/pay/weixin/retailOrder", new JSONObject().fluentPut("order_id", order_id).fluentPut("openid", "openid-1"));

        assertEquals("SUCCESS", answer.getString("status"));
        JSONObject fields = answer.getJSONObject("data");
        // JSAPI fields carry the prepay id inside package as "prepay_id=…", while APP fields have
        // it on its own.
        assertEquals("prepay_id=" + find("def_order", "order_id", order_id).get("prepay_id"), fields.getString("package"));
        assertEquals(APPID, fields.getString("appId"));
        assertEquals("MD5", fields.getString("signType"));
        // Only paySign is removed before the sign is computed again.
        fields.remove("paySign");
        assertEquals(fields.getString("sign"), signed(fields).getString("sign"));
        // Retail orders are logged under order_no, which newOrder writes as the order_id with an O
        // in front.
        assertEquals(35.0, find("log_unified_order", "order_no", "O" + order_id).get("order_amount"));
    }
}
