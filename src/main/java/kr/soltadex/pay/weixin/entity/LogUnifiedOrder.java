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


     /**
      * Equality covers every field including _id, so an instance with a null _id never equals one
      * that carries an _id, even if every other field matches.
      */
     @Override
     public boolean equals(Object o) {
         if (o == this) return true;
         if (!(o instanceof LogUnifiedOrder)) return false;
         final LogUnifiedOrder other = (LogUnifiedOrder) o;
         // Asking the other side keeps equals symmetric: a subclass that overrides canEqual to
         // reject this type will not compare equal to a plain LogUnifiedOrder.
         if (!other.canEqual(this)) return false;
         final Object this$_id = this.get_id();
         final Object other$_id = other.get_id();
         // Two null values count as equal; a null and a non-null value never do.
         if (this$_id == null ? other$_id != null : !this$_id.equals(other$_id)) return false;
         final Object this$is_active = this.getIs_active();
         final Object other$is_active = other.getIs_active();
         if (this$is_active == null ? other$is_active != null : !this$is_active.equals(other$is_active)) return false;
         final Object this$creator_id = this.getCreator_id();
         final Object other$creator_id = other.getCreator_id();
         if (this$creator_id == null ? other$creator_id != null : !this$creator_id.equals(other$creator_id)) return false;
         final Object this$created_date = this.getCreated_date();
         final Object other$created_date = other.getCreated_date();
         if (this$created_date == null ? other$created_date != null : !this$created_date.equals(other$created_date)) return false;
         final Object this$modifier_id = this.getModifier_id();
         final Object other$modifier_id = other.getModifier_id();
         if (this$modifier_id == null ? other$modifier_id != null : !this$modifier_id.equals(other$modifier_id)) return false;
         final Object this$modified_date = this.getModified_date();
         final Object other$modified_date = other.getModified_date();
         if (this$modified_date == null ? other$modified_date != null : !this$modified_date.equals(other$modified_date)) return false;
         final Object this$order_id = this.getOrder_id();
         final Object other$order_id = other.getOrder_id();
         if (this$order_id == null ? other$order_id != null : !this$order_id.equals(other$order_id)) return false;
         final Object this$unified_order_date = this.getUnified_order_date();
         final Object other$unified_order_date = other.getUnified_order_date();
         if (this$unified_order_date == null ? other$unified_order_date != null : !this$unified_order_date.equals(other$unified_order_date)) return false;
         // Double.compare is used instead of == so that NaN equals NaN and 0.0 differs from -0.0,
         // which matches the bit-based hash below.
         if (Double.compare(this.getOrder_amount(), other.getOrder_amount()) != 0) return false;
         final Object this$order_no = this.getOrder_no();
         final Object other$order_no = other.getOrder_no();
         if (this$order_no == null ? other$order_no != null : !this$order_no.equals(other$order_no)) return false;
         final Object this$status = this.getStatus();
         final Object other$status = other.getStatus();
         if (this$status == null ? other$status != null : !this$status.equals(other$status)) return false;
         final Object this$pay_date = this.getPay_date();
         final Object other$pay_date = other.getPay_date();
         if (this$pay_date == null ? other$pay_date != null : !this$pay_date.equals(other$pay_date)) return false;
         final Object this$unified_order_str = this.getUnified_order_str();
         final Object other$unified_order_str = other.getUnified_order_str();
         if (this$unified_order_str == null ? other$unified_order_str != null : !this$unified_order_str.equals(other$unified_order_str)) return false;
         final Object this$transaction_id = this.getTransaction_id();
         final Object other$transaction_id = other.getTransaction_id();
         if (this$transaction_id == null ? other$transaction_id != null : !this$transaction_id.equals(other$transaction_id)) return false;
         return true;
     }


     /**
      * Subclasses that add state should override this to accept only their own type, or equals
      * stops being symmetric.
      */
     protected boolean canEqual(Object other) {
         return other instanceof LogUnifiedOrder;
     }


     /**
      * Every field feeds the hash and all fields have setters, so changing any field while the
      * object sits in a HashSet or HashMap key makes it unfindable.
      */
     @Override
     public int hashCode() {
         final int PRIME = 59;
         int result = 1;
         final Object $_id = this.get_id();
         // A null field adds 43 instead of a hash code, so a null stays distinguishable from an
         // empty value in the running total.
         result = result * PRIME + ($_id == null ? 43 : $_id.hashCode());
         final Object $is_active = this.getIs_active();
         result = result * PRIME + ($is_active == null ? 43 : $is_active.hashCode());
         final Object $creator_id = this.getCreator_id();
         result = result * PRIME + ($creator_id == null ? 43 : $creator_id.hashCode());
         final Object $created_date = this.getCreated_date();
         result = result * PRIME + ($created_date == null ? 43 : $created_date.hashCode());
         final Object $modifier_id = this.getModifier_id();
         result = result * PRIME + ($modifier_id == null ? 43 : $modifier_id.hashCode());
         final Object $modified_date = this.getModified_date();
         result = result * PRIME + ($modified_date == null ? 43 : $modified_date.hashCode());
         final Object $order_id = this.getOrder_id();
         result = result * PRIME + ($order_id == null ? 43 : $order_id.hashCode());
         final Object $unified_order_date = this.getUnified_order_date();
         result = result * PRIME + ($unified_order_date == null ? 43 : $unified_order_date.hashCode());
         // Folds the 64 bits of the amount into 32. For 1.0, doubleToLongBits gives
         // 0x3FF0000000000000, the high half 0x3FF00000 XOR low half 0 is 0x3FF00000.
         final long $order_amount = Double.doubleToLongBits(this.getOrder_amount());
         result = result * PRIME + (int) ($order_amount >>> 32 ^ $order_amount);
         final Object $order_no = this.getOrder_no();
         result = result * PRIME + ($order_no == null ? 43 : $order_no.hashCode());
         final Object $status = this.getStatus();
         result = result * PRIME + ($status == null ? 43 : $status.hashCode());
         final Object $pay_date = this.getPay_date();
         result = result * PRIME + ($pay_date == null ? 43 : $pay_date.hashCode());
         final Object $unified_order_str = this.getUnified_order_str();
         result = result * PRIME + ($unified_order_str == null ? 43 : $unified_order_str.hashCode());
         final Object $transaction_id = this.getTransaction_id();
         result = result * PRIME + ($transaction_id == null ? 43 : $transaction_id.hashCode());
         return result;
     }


     @Override
     public String toString() {
         // Output is JSON built by fastjson through MongoDBObjectIdFilter, not Lombok's
         // field=value form, so anything reading these strings from logs must parse JSON.
         return JSON.toJSONString(this, new MongoDBObjectIdFilter());
     }
}
