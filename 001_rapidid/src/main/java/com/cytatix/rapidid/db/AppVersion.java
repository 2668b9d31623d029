package com.cytatix.rapidid.db;

import jakarta.persistence.Entity;
import jakarta.persistence.Id;

/**
 * The database version; the id is assigned by the code (the dbtool stores id 1).
 */
@Entity
public class AppVersion {

	@Id
	private Long id;

	private String version;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}
}
