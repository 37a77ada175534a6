/*
 * MongoDB document in def_sku; _id is Mongo's own key, and spec_array is held as a fastjson
 * JSONArray.
 */
package kr.soltadex.business.entity.product;

import com.alibaba.fastjson.JSONArray;

import lombok.Data;

import org.bson.types.ObjectId;
import org.springframework.data.mongodb.core.mapping.Document;

@Document(collection = "def_sku")
@Data
public class Sku {
    private ObjectId _id;
    private String product_id;
    private String code;
    private JSONArray spec_array;
}
