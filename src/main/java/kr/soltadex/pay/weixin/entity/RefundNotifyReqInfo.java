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


     /**
      * Compares all thirteen notify fields, so two notifications for the same refund differ if any
      * field such as success_time or refund_status differs.
      */
     @Override
     public boolean equals(Object o) {
         if (o == this) return true;
         if (!(o instanceof RefundNotifyReqInfo)) return false;
         final RefundNotifyReqInfo other = (RefundNotifyReqInfo) o;
         // Asking the other side keeps equals symmetric when a subclass overrides canEqual.
         if (!other.canEqual(this)) return false;
         final Object this$transaction_id = this.getTransaction_id();
         final Object other$transaction_id = other.getTransaction_id();
         if (this$transaction_id == null ? other$transaction_id != null : !this$transaction_id.equals(other$transaction_id)) return false;
         final Object this$out_trade_no = this.getOut_trade_no();
         final Object other$out_trade_no = other.getOut_trade_no();
         if (this$out_trade_no == null ? other$out_trade_no != null : !this$out_trade_no.equals(other$out_trade_no)) return false;
         final Object this$out_refund_no = this.getOut_refund_no();
         final Object other$out_refund_no = other.getOut_refund_no();
         if (this$out_refund_no == null ? other$out_refund_no != null : !this$out_refund_no.equals(other$out_refund_no)) return false;
         final Object this$total_fee = this.getTotal_fee();
         final Object other$total_fee = other.getTotal_fee();
         // Fees are Integer objects, so equals compares their values; comparing them with == would
         // depend on boxing and could fail for equal amounts. A null fee only equals another null
         // fee.
         if (this$total_fee == null ? other$total_fee != null : !this$total_fee.equals(other$total_fee)) return false;
         final Object this$settlement_total_fee = this.getSettlement_total_fee();
         final Object other$settlement_total_fee = other.getSettlement_total_fee();
         if (this$settlement_total_fee == null ? other$settlement_total_fee != null : !this$settlement_total_fee.equals(other$settlement_total_fee)) return false;
         final Object this$settlement_refund_fee = this.getSettlement_refund_fee();
         final Object other$settlement_refund_fee = other.getSettlement_refund_fee();
         if (this$settlement_refund_fee == null ? other$settlement_refund_fee != null : !this$settlement_refund_fee.equals(other$settlement_refund_fee)) return false;
         final Object this$success_time = this.getSuccess_time();
         final Object other$success_time = other.getSuccess_time();
         if (this$success_time == null ? other$success_time != null : !this$success_time.equals(other$success_time)) return false;
         final Object this$refund_id = this.getRefund_id();
         final Object other$refund_id = other.getRefund_id();
         if (this$refund_id == null ? other$refund_id != null : !this$refund_id.equals(other$refund_id)) return false;
         final Object this$refund_fee = this.getRefund_fee();
         final Object other$refund_fee = other.getRefund_fee();
         if (this$refund_fee == null ? other$refund_fee != null : !this$refund_fee.equals(other$refund_fee)) return false;
         final Object this$refund_recv_accout = this.getRefund_recv_accout();
         final Object other$refund_recv_accout = other.getRefund_recv_accout();
         if (this$refund_recv_accout == null ? other$refund_recv_accout != null : !this$refund_recv_accout.equals(other$refund_recv_accout)) return false;
         final Object this$refund_account = this.getRefund_account();
         final Object other$refund_account = other.getRefund_account();
         if (this$refund_account == null ? other$refund_account != null : !this$refund_account.equals(other$refund_account)) return false;
         final Object this$refund_request_source = this.getRefund_request_source();
         final Object other$refund_request_source = other.getRefund_request_source();
         if (this$refund_request_source == null ? other$refund_request_source != null : !this$refund_request_source.equals(other$refund_request_source)) return false;
         final Object this$refund_status = this.getRefund_status();
         final Object other$refund_status = other.getRefund_status();
         if (this$refund_status == null ? other$refund_status != null : !this$refund_status.equals(other$refund_status)) return false;
         return true;
     }


     /**
      * A subclass adding fields should override this to accept only its own type.
      */
     protected boolean canEqual(Object other) {
         return other instanceof RefundNotifyReqInfo;
     }


     /**
      * All fields have setters and all feed the hash, so do not mutate an instance used as a hash
      * key.
      */
     @Override
     public int hashCode() {
         final int PRIME = 59;
         int result = 1;
         final Object $transaction_id = this.getTransaction_id();
         result = result * PRIME + ($transaction_id == null ? 43 : $transaction_id.hashCode());
         final Object $out_trade_no = this.getOut_trade_no();
         result = result * PRIME + ($out_trade_no == null ? 43 : $out_trade_no.hashCode());
         final Object $out_refund_no = this.getOut_refund_no();
         result = result * PRIME + ($out_refund_no == null ? 43 : $out_refund_no.hashCode());
         final Object $total_fee = this.getTotal_fee();
         // An Integer hashes to its own value, so a fee of 100 adds 100. A null adds 43, the same
         // term as a fee of exactly 43: such objects collide in the hash but still compare
         // unequal.
         result = result * PRIME + ($total_fee == null ? 43 : $total_fee.hashCode());
         final Object $settlement_total_fee = this.getSettlement_total_fee();
         result = result * PRIME + ($settlement_total_fee == null ? 43 : $settlement_total_fee.hashCode());
         final Object $settlement_refund_fee = this.getSettlement_refund_fee();
         result = result * PRIME + ($settlement_refund_fee == null ? 43 : $settlement_refund_fee.hashCode());
         final Object $success_time = this.getSuccess_time();
         result = result * PRIME + ($success_time == null ? 43 : $success_time.hashCode());
         final Object $refund_id = this.getRefund_id();
         result = result * PRIME + ($refund_id == null ? 43 : $refund_id.hashCode());
         final Object $refund_fee = this.getRefund_fee();
         result = result * PRIME + ($refund_fee == null ? 43 : $refund_fee.hashCode());
         final Object $refund_recv_accout = this.getRefund_recv_accout();
         result = result * PRIME + ($refund_recv_accout == null ? 43 : $refund_recv_accout.hashCode());
         final Object $refund_account = this.getRefund_account();
         result = result * PRIME + ($refund_account == null ? 43 : $refund_account.hashCode());
         final Object $refund_request_source = this.getRefund_request_source();
         result = result * PRIME + ($refund_request_source == null ? 43 : $refund_request_source.hashCode());
         final Object $refund_status = this.getRefund_status();
         result = result * PRIME + ($refund_status == null ? 43 : $refund_status.hashCode());
         return result;
     }


     @Override
     public String toString() {
         // Logs as JSON through fastjson and MongoDBObjectIdFilter, even though the class is also
         // bound to XML with root element "root" via field access.
         return JSON.toJSONString(this, new MongoDBObjectIdFilter());
     }
}
