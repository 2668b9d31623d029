/*
 * Echoes the parameters of a data review request next to its results, with the total count, so a
 * client can page on from limit, offset and totalCount. Null fields are omitted, so a response
 * carries only the parameters that were set.
 */
package com.cytatix.rapidid.dr;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.cytatix.rapidid.bean.PraAttribute;

import java.util.List;

/**
 * The request a data review page answers (paging, sort, modules), the total connection count and
 * the selected PRA attributes.
 */
@JsonInclude(value = JsonInclude.Include.NON_NULL)
public class DrMetadata {
	/**
	 * Boxed, so an absent limit or offset stays null instead of reading as 0.
	 */
	private Integer limit;
	private Integer offset;
	/**
	 * A Long, unlike limit and offset, so the count is not bounded by int.
	 */
	private Long totalCount;
	private String resource;
	/**
	 * A list, so several modules can be requested at once; null leaves the key out.
	 */
	private List<Long> moduleIds;
	private String sortDir;
	private String sortName;
	private Long sortId;
	/**
	 * The PRA attributes selected for the review, of the same PraAttribute type that PraAttributes
	 * holds.
	 */
	private List<PraAttribute> praConfig;

	public Integer getLimit() {
		return limit;
	}

	public void setLimit(Integer limit) {
		this.limit = limit;
	}

	public Integer getOffset() {
		return offset;
	}

	public void setOffset(Integer offset) {
		this.offset = offset;
	}

	public Long getTotalCount() {
		return totalCount;
	}

	public void setTotalCount(Long totalCount) {
		this.totalCount = totalCount;
	}

	public String getResource() {
		return resource;
	}

	public void setResource(String resource) {
		this.resource = resource;
	}

	public List<Long> getModuleIds() {
		return moduleIds;
	}

	public void setModuleIds(List<Long> moduleIds) {
		this.moduleIds = moduleIds;
	}

	public String getSortDir() {
		return sortDir;
	}

	public void setSortDir(String sortDir) {
		this.sortDir = sortDir;
	}

	public String getSortName() {
		return sortName;
	}

	public void setSortName(String sortName) {
		this.sortName = sortName;
	}

	public Long getSortId() {
		return sortId;
	}

	public void setSortId(Long sortId) {
		this.sortId = sortId;
	}

	public List<PraAttribute> getPraConfig() {
		return praConfig;
	}

	public void setPraConfig(List<PraAttribute> praConfig) {
		this.praConfig = praConfig;
	}
}
