/*
 * Holds one refund notification bound two ways: JAXB fills it from XML whose root element is named
 * root, and Spring Data stores it in the log_refund_info MongoDB collection. Access is by field,
 * so each XML child element binds to the private field with the same name, and renaming a field
 * changes which element it reads. The fee fields are Integer, so a missing element leaves them
 * null rather than zero.
 */
package kr.soltadex.pay.weixin.entity;

import com.alibaba.fastjson.JSON;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import kr.soltadex.common.util.MongoDBObjectIdFilter;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.springframework.data.mongodb.core.mapping.Document;

 /**
  * 退款通知参数Info
  */
@XmlRootElement(name = "root")
@XmlAccessorType(XmlAccessType.FIELD)
@Document(collection = "log_refund_info")
@Data
@AllArgsConstructor
@NoArgsConstructor
public class RefundNotifyReqInfo {


    /**
     *  微信订单号
     */
     private String transaction_id;


    /**
     *  商户订单号
     */
     private String out_trade_no;


    /**
     *  商户退款单号
     */
     private String out_refund_no;


    /**
     *  订单金额
     */
     private Integer total_fee;


    /**
     *  应结 订单金额
     */
     private Integer settlement_total_fee;


    /**
     *  应结退款金额
     */
     private Integer settlement_refund_fee;


    /**
     *  退款成功时间
     */
     private String success_time;


    /**
     *  微信退款单号
     */
     private String refund_id;


    /**
     *  退款金额
     */
     private Integer refund_fee;


    /**
     *  退款入账账户
     */
     private String refund_recv_accout;


    /**
     *  退款资金来源
     */
     private String refund_account;


    /**
     *  退款发起来源
     */
     private String refund_request_source;


    /**
     *  退款状态
     */
     private String refund_status;


     @Override
     public String toString() {
         return JSON.toJSONString(this, new MongoDBObjectIdFilter());
     }
}
