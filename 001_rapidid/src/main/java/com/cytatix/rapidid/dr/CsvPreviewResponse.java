package com.cytatix.rapidid.dr;

import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * The number of connections a data review CSV export would write.
 */
@JsonInclude(value = JsonInclude.Include.NON_NULL)
public class CsvPreviewResponse {
	private Long totalConnections;

	public Long getTotalConnections() {
		return totalConnections;
	}

	public void setTotalConnections(Long totalConnections) {
		this.totalConnections = totalConnections;
	}
}
