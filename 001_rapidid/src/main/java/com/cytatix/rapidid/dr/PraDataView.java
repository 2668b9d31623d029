/*
 * Holds the QC part data shown for one connection (number, name, description, timestamp and the
 * selected attribute values), filled in by ProcessDataView.
 */
package com.cytatix.rapidid.dr;

import com.cytatix.rapidid.bean.QcAttrBean;

import java.util.Date;
import java.util.List;

public class PraDataView {

	private String qcNumber;
	private String name;
	private String description;
	/**
	 * This stays null when buildPraDataView returns early. Otherwise it holds one entry per
	 * selected attribute that has a value.
	 */
	private List<QcAttrBean> attributes;
	private Date timestamp;
	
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
	public List<QcAttrBean> getAttributes() {
		return attributes;
	}
	public void setAttributes(List<QcAttrBean> attributes) {
		this.attributes = attributes;
	}
	public Date getTimestamp() {
		return timestamp;
	}
	public void setTimestamp(Date timestamp) {
		this.timestamp = timestamp;
	}

}
