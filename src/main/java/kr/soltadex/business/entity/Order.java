/*
 * MongoDB document of the def_order collection; it maps no fields.
 */
package kr.soltadex.business.entity;

import lombok.Data;

import org.springframework.data.mongodb.core.mapping.Document;

@Document(collection = "def_order")
@Data
public class Order {
}
