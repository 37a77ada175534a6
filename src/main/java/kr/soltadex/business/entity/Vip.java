/*
 * MongoDB document in def_vip; Lombok's @Data adds getters, setters, equals, hashCode and
 * toString.
 */
package kr.soltadex.business.entity;

import lombok.Data;

import org.springframework.data.mongodb.core.mapping.Document;

@Document(collection = "def_vip")
@Data
public class Vip {
    private String vip_id;
    private String user_id;
    private String chat_user_id;
    private String corp_code;
}
