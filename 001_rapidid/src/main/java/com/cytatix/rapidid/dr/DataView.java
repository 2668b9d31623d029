package com.cytatix.rapidid.dr;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;

/**
 * One page of the data review: its connection rows and the metadata of the request.
 */
@JsonInclude(value = JsonInclude.Include.NON_NULL)
public class DataView {
	private List<ConnectionView> connections;
	private DrMetadata _metadata;

	public List<ConnectionView> getConnections() {
		return connections;
	}

	public void setConnections(List<ConnectionView> connections) {
		this.connections = connections;
	}

	public DrMetadata get_metadata() {
		return _metadata;
	}

	public void set_metadata(DrMetadata _metadata) {
		this._metadata = _metadata;
	}
}
