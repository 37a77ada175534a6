/*
 * MongoDB document in def_sku_flow. Each record carries product and SKU ids, stock_num and
 * left_stock counts, a type, a source and an error_msg, with its date held as text.
 */
package kr.soltadex.business.entity.stock;

import lombok.Data;

import org.bson.types.ObjectId;
import org.springframework.data.mongodb.core.mapping.Document;

@Document(collection = "def_sku_flow")
@Data
public class SkuFlow {
    private ObjectId _id;
    private String sku_flow_id;
    private String product_id;
    private String sku_id;
    private int stock_num;
    private String type;
    private String created_date;
    private String corp_code;
    private String source;
    private String error_msg;
    private int left_stock;
}
