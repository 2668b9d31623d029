/*
 * JPA entity that maps an attribute id to its name and keeps its own generated row id apart from
 * both.
 */
package com.cytatix.rapidid.db;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;

/**
 * A PRA attribute known from stored QC data.
 */
@Entity
public class PraAttributeRef {

	@Id
	@GeneratedValue
	private Long id;

	/**
	 * The attribute's own id, not the row id above; no unique constraint is declared, so the same
	 * attributeId can be stored in more than one row.
	 */
	private Long attributeId;

	private String attributeName;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Long getAttributeId() {
		return attributeId;
	}

	public void setAttributeId(Long attributeId) {
		this.attributeId = attributeId;
	}

	public String getAttributeName() {
		return attributeName;
	}

	public void setAttributeName(String attributeName) {
		this.attributeName = attributeName;
	}
}
