package kr.soltadex.pay.weixin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import java.io.File;

import kr.soltadex.common.util.SignatureUtil;
import kr.soltadex.common.util.TimeUtils;
import kr.soltadex.common.util.spring.SpringUtils;

import org.bson.types.ObjectId;
import org.junit.Assert;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.web.client.RestTemplate;

import standin.MongoStandIn;
import standin.PlatformStandIn;
import standin.WeixinPayStandIn;

/**
 * Starts, once for all tests, the stand-ins of stubs/ on ports of their own and the service as
 * its users start it, through WeixinPayApplication.main; Redis is the machine's, database 1.
 */
public abstract class RunningService {

    protected static final String URL = "http://127.0.0.1:18080";

    protected static final String APPID = "wx0000000000000001";

    static {
        try {
            MongoStandIn.start(27018);
            WeixinPayStandIn.start(9444, WeixinPayStandIn.MCH_ID, WeixinPayStandIn.KEY, new File("stubs/keys"));
            PlatformStandIn.start(9101, 27018, "weixin_pay");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        System.setProperty("weixin.pay.domain", "127.0.0.1:9444");
        WeixinPayApplication.main(new String[]{"--server.port=18080", "--weixin.server.domain=" + URL,
                "--spring.data.mongodb.uri=mongodb://127.0.0.1:27018/weixin_pay", "--spring.redis.database=1",
                "--platform.url=http://127.0.0.1:9101"});
        // Retail orders of corp C10041 (the seller u1) and team licences (corp C00000) are paid
        // to the stand-in's merchant.
        insert("def_payment_account", "{'corp_id':'C10041','creator_id':'u1','appid':'" + APPID + "','mch_id':'"
                + WeixinPayStandIn.MCH_ID + "','parent_key':'" + WeixinPayStandIn.KEY + "','is_acceep':'N','ratio':0.006,"
                + "'certificate_path':'" + new File("stubs/keys/" + WeixinPayStandIn.MCH_ID + ".p12").getAbsolutePath() + "'}");
        insert("def_payment_account", "{'corp_id':'C00000','creator_id':'admin','appid':'" + APPID + "','mch_id':'"
                + WeixinPayStandIn.MCH_ID + "','parent_key':'" + WeixinPayStandIn.KEY + "','is_acceep':'N'}");
        insert("def_user", "{'user_id':'u1','phone':'13800000000','user_code':'S001','is_active':'Y'}");
        insert("def_vip", "{'vip_id':'v1','vip_name':'张三','corp_code':'C10041','is_active':'Y'}");
    }

    protected static DBObject insert(String collection, String json) {
        DBObject document = BasicDBObject.parse(json);
        mongo().getCollection(collection).insert(document);
        return document;
    }

    protected static DBObject find(String collection, String field, Object value) {
        return mongo().getCollection(collection).findOne(new BasicDBObject(field, value));
    }

    /**
     * A def_order of one product of corp_code, created at created_date; its order_id.
     */
    protected static String newOrder(double amount, String corp_code, String created_date) {
        ObjectId id = new ObjectId();
        insert("def_order", "{'_id':{'$oid':'" + id + "'},'order_id':'" + id + "','order_no':'O" + id + "','is_active':'Y',"
                + "'type':'normal','created_date':'" + created_date + "','order_amount_pay':" + amount + ","
                + "'user_id':'u1','order_vip':{'vip_id':'v1'},'productList':[{'product_id':'p" + id + "',"
                + "'product_name':'衬衫','product_num':1,'corp_code':'" + corp_code + "','creator_id':'u1',"
                + "'sku_id':'s" + id + "','product_price':" + amount + ",'productsDiscountAmount':" + amount + "}]}");
        return id.toString();
    }

    protected static String newOrder(double amount) {
        return newOrder(amount, "C10041", TimeUtils.getCurrentTimeInString());
    }

    /**
     * The fields with WeChat Pay's sign under the stand-in merchant's key, as a notice from WeChat
     * Pay has them.
     */
    protected static JSONObject signed(JSONObject fields) {
        SignatureUtil signature = new SignatureUtil();
        signature.setPartnerKey(WeixinPayStandIn.KEY);
        return fields.fluentPut("sign", signature.doSignature(fields, true, true));
    }

    /**
     * The body of the platform stand-in's first call to path whose body holds text, waited for up
     * to five seconds.
     */
    protected static JSONObject awaitCall(String path, String text) throws InterruptedException {
        for (int i = 0; i < 50; i++) {
            for (String[] call : PlatformStandIn.CALLS) {
                if (call[0].equals(path) && call[1].contains(text)) {
                    return JSON.parseObject(call[1]).getJSONObject("data");
                }
            }
            Thread.sleep(100);
        }
        Assert.fail("no call to " + path + " with " + text);
        return null;
    }

    protected static MongoTemplate mongo() {
        return (MongoTemplate) SpringUtils.getBean("mongoTemplate");
    }

    protected static String get(String path) {
        return new RestTemplate().getForObject(URL + path, String.class);
    }

    /**
     * POSTs the platform's envelope with this data; the answer, parsed.
     */
    protected static JSONObject post(String path, JSONObject data) {
        return JSON.parseObject(post(path, new JSONObject().fluentPut("data", data).toJSONString(), MediaType.APPLICATION_JSON));
    }

    protected static String post(String path, String body, MediaType type) {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(type);
        return new RestTemplate().postForObject(URL + path, new HttpEntity<>(body, headers), String.class);
    }
}
