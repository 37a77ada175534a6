/*
 * MongoDB document in def_product. stock_num is held as text, while qty is a number that may be
 * null.
 */
package kr.soltadex.business.entity.data;

import com.alibaba.fastjson.JSON;

import lombok.Data;

import org.springframework.data.mongodb.core.mapping.Document;

@Document(collection = "def_product")
@Data
public class Product {
    private String product_id;
    private String product_name;
    private String product_no;
    private String stock_num;
    private Integer qty;
    private int on_sale;
    private String corp_code;
    private String first_image_url;

    /**
     * Replaces Lombok's toString so that logs show the fields as fastjson JSON.
     */
    @Override
    public String toString() {
        return JSON.toJSONString(this);
    }
}
