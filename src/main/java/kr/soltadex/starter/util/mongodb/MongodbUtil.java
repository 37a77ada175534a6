/*
 * Turns a fastjson object into a Mongo DBObject by writing it out as JSON text and parsing that
 * back.
 */
package kr.soltadex.starter.util.mongodb;

import com.alibaba.fastjson.JSONObject;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

public final class MongodbUtil {

    private MongodbUtil() {
    }

    public static DBObject Json2DBObject(JSONObject json) {
        return BasicDBObject.parse(json.toJSONString());
    }
}
