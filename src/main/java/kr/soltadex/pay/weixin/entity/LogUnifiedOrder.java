/*
 * Logs one unified-order submission and its later payment outcome as a MongoDB document in
 * log_unified_order, with Lombok generating accessors, equality and both constructors. Dates are
 * stored as strings and the amount as a double. Status starts at "1" with the no-argument
 * constructor, while the all-argument constructor overwrites it with the value passed in.
 */
package kr.soltadex.pay.weixin.entity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.annotation.JSONField;

import kr.soltadex.common.util.MongoDBObjectIdFilter;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.bson.types.ObjectId;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * 统一下单Result
 */
@Document(collection = "log_unified_order")
@Data
@AllArgsConstructor
@NoArgsConstructor
public class LogUnifiedOrder {

    /**
     *  主键
     */
     @JSONField(name = "_id")
     ObjectId _id;


    /**
     *  是否有效
     */
    String is_active;


    /**
     *  创建人
     */
    String creator_id;


    /**
     *  创建日期
     */
    String created_date;


    /**
     *  更新人
     */
    String modifier_id;


    /**
     *  更新日期
     */
    String modified_date;


    /**
     *  订单号
     */
    String order_id;


    /**
     *  统一下单提交的时间
     */
    String unified_order_date;


    /**
     *  付款金额
     */
    double order_amount;


    /**
     *  支付系统订单号
     */
    String order_no;


    /**
     *  支付状态
     */
    String status = "1";


    /**
     *  支付日期
     */
    String pay_date;


    /**
     *  统一下单返回的数据
     */
    String unified_order_str;


    /**
     *  交易单号
     */
    String transaction_id;


     @Override
     public String toString() {
         // fastjson reads the object through the Lombok getters and applies MongoDBObjectIdFilter
         // to the output.
         return JSON.toJSONString(this, new MongoDBObjectIdFilter());
     }
}
