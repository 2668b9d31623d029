/*
 * JPA entity holding one named value of a QC record, linked to its QcMaster row through the
 * qc_master_id column; the link is hidden from JSON, so serialising an attribute does not pull its
 * master in with it.
 */
package com.cytatix.rapidid.db;

import com.fasterxml.jackson.annotation.JsonIgnore;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Column;

/**
 * One attribute of a QC record.
 */
@Entity
public class QcAttribute {

	@Id
	@GeneratedValue
	private Long id;

	@ManyToOne
	@JoinColumn(name = "qc_master_id")
	@JsonIgnore
	private QcMaster qcMaster;

	/**
	 * QcOnline.saveQc copies this from the id the PRA host gives the attribute, apart from the
	 * generated local id.
	 */
	private Long attributeId;

	private String name;

	/**
	 * The column allows 1024 characters instead of the JPA default of 255.
	 */
	@Column(length = 1024)
	private String value;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public QcMaster getQcMaster() {
		return qcMaster;
	}

	public void setQcMaster(QcMaster qcMaster) {
		this.qcMaster = qcMaster;
	}

	public Long getAttributeId() {
		return attributeId;
	}

	public void setAttributeId(Long attributeId) {
		this.attributeId = attributeId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
