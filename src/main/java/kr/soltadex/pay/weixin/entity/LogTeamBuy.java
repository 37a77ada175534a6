/*
 * MongoDB document in log_team_license_buy with Lombok accessors. amount is a double, count,
 * each_count and length are ints, and created_date is held as text.
 */
package kr.soltadex.pay.weixin.entity;

import lombok.Data;

import org.bson.types.ObjectId;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * 团队许可购买、续费或升级的支付记录
 */
@Document(collection = "log_team_license_buy")
@Data
public class LogTeamBuy {
    private ObjectId _id;
    private String creator_id;
    private String created_date;
    private String modifier_id;
    /**
     * 商户单号
     */
    private String order_no;
    private double amount;
    private int count;
    private int each_count;
    private String team_type_id;
    private int length;
    private String add_type;
    /**
     * renew 或 upgrade
     */
    private String type;
    private String team_id;
    private String old_team_license_id;
}
