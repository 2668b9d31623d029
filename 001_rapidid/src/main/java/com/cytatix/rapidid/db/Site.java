/*
 * JPA entity for a site, the root that zones point to through their site_id column. It keeps no
 * persisted link to its zones: the zones list is filled only when code sets it, and null fields,
 * that list included, are left out of its JSON.
 */
package com.cytatix.rapidid.db;

import com.fasterxml.jackson.annotation.JsonInclude;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.Transient;
import java.time.ZonedDateTime;
import java.util.List;
import java.util.UUID;

/**
 * A site, the top of the site > zone > rack > module tree. JPQL names it "site".
 */
@Entity(name = "site")
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Site {

	@Id
	@GeneratedValue
	private Long id;

	private String name;

	private UUID uuid;

	private ZonedDateTime dateCreated;

	private ZonedDateTime dateModified;

	// Not persisted; exports and sync files carry the site's zones here.
	@Transient
	private List<ZoneEntity> zones;

	/**
	 * The no-argument constructor is what JPA and Jackson use to create instances.
	 */
	public Site() {
	}

	/**
	 * Sets only the name; id, uuid and both dates stay null until assigned or persisted.
	 */
	public Site(String name) {
		this.name = name;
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

	public UUID getUuid() {
		return uuid;
	}

	public void setUuid(UUID uuid) {
		this.uuid = uuid;
	}

	public ZonedDateTime getDateCreated() {
		return dateCreated;
	}

	public void setDateCreated(ZonedDateTime dateCreated) {
		this.dateCreated = dateCreated;
	}

	public ZonedDateTime getDateModified() {
		return dateModified;
	}

	public void setDateModified(ZonedDateTime dateModified) {
		this.dateModified = dateModified;
	}

	public List<ZoneEntity> getZones() {
		return zones;
	}

	public void setZones(List<ZoneEntity> zones) {
		this.zones = zones;
	}
}
