/*
 * fastjson ValueFilter that, once passed to serialization, writes ObjectId values as hex strings
 * and lets any other value through unchanged.
 */
package kr.soltadex.common.util;

import com.alibaba.fastjson.serializer.ValueFilter;

import org.bson.types.ObjectId;

/**
 * Writes an ObjectId as its hex string.
 */
public class MongoDBObjectIdFilter implements ValueFilter {

    @Override
    public Object process(Object object, String name, Object value) {
        return value instanceof ObjectId ? ((ObjectId) value).toHexString() : value;
    }
}
