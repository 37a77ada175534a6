/*
 * MongoDB document in def_payment_account holding a corporation's WeChat Pay merchant settings:
 * app and merchant ids, sub-merchant ids, a ratio, a deduction type and a certificate path.
 */
package kr.soltadex.business.entity.weixinpay;

import lombok.Data;

import org.bson.types.ObjectId;
import org.springframework.data.mongodb.core.mapping.Document;

@Document(collection = "def_payment_account")
@Data
public class PaymentAccount {
    private ObjectId _id;
    private String corp_id;
    private String creator_id;
    private String appid;
    private String mch_id;
    private String parent_key;
    private String is_acceep;
    private String sub_appid;
    private String sub_mch_id;
    private double ratio;
    private String deduction_type;
    private String certificate_path;
}
