/*
 * JPA entity for a QC record kept locally: QcOnline.saveQc fills name, description and timestamp
 * from the PRA host's answer and saves it, then saves each attribute as a QcAttribute row pointing
 * back here.
 */
package com.cytatix.rapidid.db;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.Temporal;
import jakarta.persistence.TemporalType;
import jakarta.persistence.Transient;
import java.util.Date;
import java.util.List;

/**
 * A QC record fetched from the PRA host.
 */
@Entity
public class QcMaster {

	@Id
	@GeneratedValue
	private Long id;

	private String qcNumber;

	private String name;

	private String description;

	/**
	 * Stored with date and time; saveQc sets it to the time it is given on every fetch, new record
	 * or replaced.
	 */
	@Temporal(TemporalType.TIMESTAMP)
	private Date timestamp;

	/**
	 * Not persisted: the stored attributes are the QcAttribute rows that point here, so after a
	 * load this stays null until code sets it.
	 */
	@Transient
	private List<QcAttribute> attributes;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getQcNumber() {
		return qcNumber;
	}

	public void setQcNumber(String qcNumber) {
		this.qcNumber = qcNumber;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public Date getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(Date timestamp) {
		this.timestamp = timestamp;
	}

	public List<QcAttribute> getAttributes() {
		return attributes;
	}

	public void setAttributes(List<QcAttribute> attributes) {
		this.attributes = attributes;
	}
}
