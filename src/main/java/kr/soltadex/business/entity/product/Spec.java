/*
 * MongoDB document in def_spec holding a spec's id and name.
 */
package kr.soltadex.business.entity.product;

import lombok.Data;

import org.springframework.data.mongodb.core.mapping.Document;

@Document(collection = "def_spec")
@Data
public class Spec {
    private String spec_id;
    private String name;
}
