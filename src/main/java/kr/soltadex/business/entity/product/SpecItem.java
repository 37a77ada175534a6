/*
 * MongoDB document in def_spec_item holding an item's id and name.
 */
package kr.soltadex.business.entity.product;

import lombok.Data;

import org.springframework.data.mongodb.core.mapping.Document;

@Document(collection = "def_spec_item")
@Data
public class SpecItem {
    private String spec_item_id;
    private String name;
}
