/*
 * JPA entity storing one setting as a name and a string value; the two-argument constructor builds
 * an unsaved row whose id the provider assigns once it is persisted.
 */
package com.cytatix.rapidid.db;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;

/**
 * A named setting value.
 */
@Entity
public class Setting {

	@Id
	@GeneratedValue
	private Long id;

	private String name;

	private String value;

	/**
	 * JPA needs this no-argument constructor to load rows.
	 */
	public Setting() {
	}

	public Setting(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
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
