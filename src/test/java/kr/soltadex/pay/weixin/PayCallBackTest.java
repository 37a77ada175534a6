/*
 * Tests the XML payment notices for team licences from end to end. An order is first opened
 * through /pay/weixin with the PayRouteTest helpers, and checkAppFields gives back its purchase
 * log. A notice naming that order_no is then posted to the notify_url that WeixinPayStandIn
 * recorded for the order, and the effects are read back from Mongo. Unsigned notices must get an
 * empty answer and leave no licences, while signed ones get the OK XML. A repeated notice must not
 * issue licences a second time.
 */
package kr.soltadex.pay.weixin;

import static kr.soltadex.pay.weixin.PayRouteTest.buy;
import static kr.soltadex.pay.weixin.PayRouteTest.checkAppFields;
import static kr.soltadex.pay.weixin.PayRouteTest.newTeam;
import static kr.soltadex.pay.weixin.PayRouteTest.newTeamType;
import static kr.soltadex.pay.weixin.PayRouteTest.renew;
import static org.junit.Assert.assertEquals;

import com.alibaba.fastjson.JSONObject;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import java.time.LocalDate;
import java.util.List;

import kr.soltadex.common.util.StringUtils;
import kr.soltadex.common.util.XML;

import org.bson.types.ObjectId;
import org.junit.Test;
import org.springframework.http.MediaType;

import standin.WeixinPayStandIn;

/**
 * Jobs 10 and 11: WeChat Pay's XML notices of a team licence purchase and of a renewal or upgrade.
 */
public class PayCallBackTest extends RunningService {

    /**
     * This is the exact XML the callback sends back for an accepted notice. It is compared as a
     * string, so the element order and the CDATA wrapping both matter.
     */
    private static final String OK = "<xml><return_code><![CDATA[SUCCESS]]></return_code>"
            + "<return_msg><![CDATA[OK]]></return_msg></xml>";

    /**
     * WeChat Pay's notice that the purchase is paid, sent to the notify_url of its order, signed or
     * not; the answer, "" for none.
     */
    private static String notify(DBObject purchase, boolean signed) {
        // The purchase amount is stored as a double in yuan, but total_fee counts fen, so 60.0
        // becomes 6000.
        String order_no = (String) purchase.get("order_no");
        JSONObject fields = new JSONObject(true).fluentPut("appid", APPID).fluentPut("mch_id", WeixinPayStandIn.MCH_ID)
                .fluentPut("nonce_str", "5K8264ILTKCH16CQ").fluentPut("return_code", "SUCCESS").fluentPut("result_code", "SUCCESS")
                .fluentPut("out_trade_no", order_no).fluentPut("transaction_id", "42" + order_no)
                .fluentPut("total_fee", Math.round((Double) purchase.get("amount") * 100));
        // The unsigned variant still carries a sign field, set to "0", so the service gets a sign
        // that is present but does not fit the fields.
        String xml = XML.toString(signed ? signed(fields) : fields.fluentPut("sign", "0"), "xml");
        String notify_url = WeixinPayStandIn.ORDERS.get(order_no).get("notify_url");
        // The notify_url is absolute and starts with URL. Stripping that prefix leaves the path,
        // which post adds to URL again. The answer goes through StringUtils.valueOf so it can be
        // compared with "".
        return StringUtils.valueOf(post(notify_url.substring(URL.length()), xml, MediaType.TEXT_XML));
    }

    private static List<DBObject> licences(String field, Object value) {
        return mongo().getCollection("sys_team_license").find(new BasicDBObject(field, value)).toArray();
    }

    @Test
    public void purchaseNoticeIssuesTheLicencesOnce() {
        String user_id = "u" + new ObjectId();
        // buy asks for count 3, so one paid purchase should give this user three licence records.
        DBObject purchase = checkAppFields(buy(user_id, newTeamType(), 60));

        assertEquals("", notify(purchase, false));
        assertEquals(0, licences("user_id", user_id).size());
        assertEquals(OK, notify(purchase, true));
        List<DBObject> licences = licences("user_id", user_id);
        assertEquals(3, licences.size());
        assertEquals(60, licences.get(0).get("length"));
        // The purchase log should hold status "2" once the signed notice has been handled.
        assertEquals("2", find("log_team_license_buy", "_id", purchase.get("_id")).get("status"));

        // The same signed notice is sent again. It is still acknowledged, but the count must stay
        // at three.
        assertEquals(OK, notify(purchase, true));
        assertEquals(3, licences("user_id", user_id).size());
        // An empty document carries no order and no sign, and it must get an empty answer.
        assertEquals("", StringUtils.valueOf(post("/payCallback/weixin/teamLicenseSell", "<xml/>", MediaType.TEXT_XML)));
    }

    @Test
    public void renewalNoticeExtendsTheTeam() {
        // The team was bought for 300, bound 200 days ago, and has 100 days left. The renewal
        // names a different team type, so it is logged as a renew.
        String team_id = newTeam(newTeamType(), 200, 100, 300);
        DBObject renewal = checkAppFields(renew(team_id, newTeamType(), 3, 30));

        assertEquals("", notify(renewal, false));
        assertEquals(OK, notify(renewal, true));
        // The new expiry is today plus the type's length of 30 days, so the 100 days that were
        // left are not added on.
        assertEquals(LocalDate.now().plusDays(30).toString(), find("def_team", "_id", new ObjectId(team_id)).get("expiry_date"));
        assertEquals("2", find("log_team_license_buy", "_id", renewal.get("_id")).get("status"));
    }

    @Test
    public void upgradeNoticeIssuesTheNewLicenceAndRetiresTheOld() {
        String team_type_id = newTeamType();
        String team_id = newTeam(team_type_id, 200, 100, 300);
        // This uses the team's own type, so it counts as an upgrade. The price is 20 units of 10,
        // less the 100 still unused of the old 300 purchase, which gives the 100 paid.
        DBObject upgrade = checkAppFields(renew(team_id, team_type_id, 20, 100));
        // This is read before the notice, because handling the notice points def_team.license_id
        // at the new licence.
        Object old_license_id = find("def_team", "_id", new ObjectId(team_id)).get("license_id");

        assertEquals(OK, notify(upgrade, true));
        DBObject licence = licences("log_team_buy_id", upgrade.get("_id").toString()).get(0);
        // The value 600 here is each_count 20 times the type's length of 30.
        assertEquals(600, licence.get("length"));
        assertEquals(LocalDate.now().plusDays(30).toString(), licence.get("expiry_date"));
        assertEquals(licence.get("_id").toString(), find("def_team", "_id", new ObjectId(team_id)).get("license_id"));
        assertEquals("N", find("sys_team_license", "_id", new ObjectId((String) old_license_id)).get("is_active"));
    }
}
