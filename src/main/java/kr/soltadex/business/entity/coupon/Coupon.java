/*
 * MongoDB document in def_coupon; only its status is mapped.
 */
package kr.soltadex.business.entity.coupon;

import lombok.Data;

import org.springframework.data.mongodb.core.mapping.Document;

@Document(collection = "def_coupon")
@Data
public class Coupon {
    private String status;
}
