package com.cytatix.rapidid.bean;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;

/**
 * The request of the data review calls: the modules to show, the page (limit, offset) and the
 * sort, by column name or, with a positive sortId, by a PRA attribute.
 */
@JsonInclude(value = JsonInclude.Include.NON_NULL)
public class DataViewParam {
    private List<Long> moduleIds;
    private Integer limit;
    private Integer offset;
    private String sortName;
    private String sortDir;
    private Long sortId;

    public List<Long> getModuleIds() {
        return moduleIds;
    }

    public void setModuleIds(List<Long> moduleIds) {
        this.moduleIds = moduleIds;
    }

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

    public String getSortName() {
        return sortName;
    }

    public void setSortName(String sortName) {
        this.sortName = sortName;
    }

    public String getSortDir() {
        return sortDir;
    }

    public void setSortDir(String sortDir) {
        this.sortDir = sortDir;
    }

    public Long getSortId() {
        return sortId;
    }

    public void setSortId(Long sortId) {
        this.sortId = sortId;
    }
}
