/*
 * MongoDB document of the def_team_product collection; it maps no fields.
 */
package kr.soltadex.business.entity.data;

import lombok.Data;

import org.springframework.data.mongodb.core.mapping.Document;

@Document(collection = "def_team_product")
@Data
public class TeamProduct {
}
