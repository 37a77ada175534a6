/*
 * Looks up user details through UserAgent's /user/info endpoint, and reads PaymentAccount
 * documents from MongoDB either by corporation or creator plus an optional appid, or by document
 * id. Failures of the remote call, the id parse and the Mongo query are logged and become an empty
 * or null result instead of an exception, so callers must check what comes back.
 */
package kr.soltadex.pay.weixin.service.common;

import com.alibaba.fastjson.JSONObject;

import kr.soltadex.business.common.agent.UserAgent;
import kr.soltadex.business.entity.weixinpay.PaymentAccount;
import kr.soltadex.common.util.StringUtils;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bson.types.ObjectId;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Component;

@Component
public class UserInfoUtils {

    private static final Logger log = LogManager.getLogger(UserInfoUtils.class);
    @Autowired
    MongoTemplate mongo_template;

    @Autowired
    UserAgent user_agent;

    /**
     * 获取用户信息
     *
     * @param user_id
     * @return
     */
    public JSONObject getUser(String user_id) {
        // Starts as an empty object, so a blank id or a failed remote call returns {} rather than
        // null.
        JSONObject user_jo = new JSONObject();
        if (StringUtils.isNull(user_id)) {
            return user_jo;
        }
        JSONObject user_param = new JSONObject();
        user_param.put("user_id", user_id);
        try {
            user_jo = user_agent.getData(user_param, "/user/info");
        } catch (Exception e) {
            log.error("get user error:" + e.getLocalizedMessage(), e);
            return user_jo;
        }
        // The response wraps the record under "user"; if that key is missing, the result becomes
        // null, the id copy below is skipped, and null is returned.
        if (user_jo != null && !user_jo.isEmpty()) {
            user_jo = user_jo.getJSONObject("user");
        }
        if (user_jo != null) {
            // Copies Mongo's _id into id, so both keys carry the same value for callers.
            user_jo.put("id", user_jo.getString("_id"));
        }

        return user_jo;
    }

    /**
     * 获取用户支付账号信息
     *
     * @param corp_id
     * @param user_id
     * @param mini_appid
     * @return
     */
    public PaymentAccount getUserPaymentAccount(String corp_id, String user_id, String mini_appid) {
        PaymentAccount payment_account = null;
        // At least one of corp_id and user_id is needed; when both are blank, null is returned
        // without a query.
        if (StringUtils.isNull(corp_id) && StringUtils.isNull(user_id)) {
            log.error("corp and user_id can not be null");
            return payment_account;
        }
        Query payment_account_query = new Query();
        // corp_id wins when set, and user_id is then ignored: ("c1", "u1", null) queries
        // corp_id=c1 only, while (null, "u1", "wx1") queries creator_id=u1 and appid=wx1.
        if (StringUtils.isNotNull(corp_id)) {
            payment_account_query.addCriteria(Criteria.where("corp_id").is(corp_id));
        } else {
            payment_account_query.addCriteria(Criteria.where("creator_id").is(user_id));
        }
        if (StringUtils.isNotNull(mini_appid)) {
            payment_account_query.addCriteria(Criteria.where("appid").is(mini_appid));
        }

        log.debug("query:" + payment_account_query.toString());
        try {
            // findOne gives the first matching document or null; a query error is logged and also
            // yields null.
            payment_account = mongo_template.findOne(payment_account_query, PaymentAccount.class);
        } catch (Exception e) {
            log.error("get payment account by query:" + payment_account_query + " error:" + e.getLocalizedMessage(), e);
        }
        return payment_account;
    }

    /**
     * 获取用户支付账号信息
     *
     * @param id
     * @return
     */
    public PaymentAccount getUserPaymentAccount(String id) {
        PaymentAccount payment_account = null;
        if (StringUtils.isNull(id)) {
            log.error("corp and user_id can not be null");
            return payment_account;
        }
        Query payment_account_query = new Query();

        try {
            // A string that is not a valid ObjectId makes the constructor throw; that is logged,
            // and null is returned without querying.
            payment_account_query.addCriteria(Criteria.where("_id").is(new ObjectId(id)));
        } catch (Exception e) {
            log.error("str parse objectid error:" + e.getLocalizedMessage(), e);
            return payment_account;
        }

        log.debug("query:" + payment_account_query.toString());
        try {
            payment_account = mongo_template.findOne(payment_account_query, PaymentAccount.class);
        } catch (Exception e) {
            log.error("get payment account by query:" + payment_account_query + " error:" + e.getLocalizedMessage(), e);
        }
        return payment_account;
    }

}
