/*
 * MongoDB document in sys_team_license with creator and modifier audit fields. Its dates and times
 * are held as strings, while length is an int, and log_team_buy_id holds another record's id.
 */
package kr.soltadex.business.entity.team;

import lombok.Data;

import org.bson.types.ObjectId;
import org.springframework.data.mongodb.core.mapping.Document;

@Document(collection = "sys_team_license")
@Data
public class SysTeamLicense {
    private ObjectId _id;
    private String creator_id;
    private String created_date;
    private String modifier_id;
    private String modified_date;
    private int length;
    private String add_type;
    private String user_id;
    private String buy_time;
    private String team_type_id;
    private String log_team_buy_id;
    private String bind_time;
    private String expiry_date;
}
