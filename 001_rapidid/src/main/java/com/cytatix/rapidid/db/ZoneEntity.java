/*
 * JPA entity for a zone that must belong to a site and must have a name, as both columns are not
 * null. Its racks, modules and notes lists are not columns, so loading a zone leaves them null;
 * callers fill them to ship a whole zone at once, and null lists are dropped from the JSON.
 */
package com.cytatix.rapidid.db;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Transient;
import java.time.ZonedDateTime;
import java.util.List;
import java.util.UUID;

/**
 * A zone of a site. JPQL names it "zone".
 */
@Entity(name = "zone")
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ZoneEntity {

	@Id
	@GeneratedValue
	private Long id;

	// Hidden from JSON like Module.zone.
	@ManyToOne
	@JoinColumn(name = "site_id", nullable = false)
	@JsonIgnore
	private Site site;

	/**
	 * Saving a zone with a null name fails at the database, since the column is declared not null.
	 */
	@Column(nullable = false)
	private String name;

	private UUID uuid;

	private ZonedDateTime dateCreated;

	private ZonedDateTime dateModified;

	// Not persisted; filled by exports and sync files.
	@Transient
	private List<Rack> racks;

	/**
	 * Transient like racks: modules stored for this zone are not loaded into this list.
	 */
	@Transient
	private List<Module> modules;

	/**
	 * Also transient; notes are neither saved nor loaded through this field.
	 */
	@Transient
	private List<Note> notes;

	public ZoneEntity() {
	}

	/**
	 * Sets the two fields that must not be null, site and name, so the zone can be saved once any
	 * other fields are set.
	 */
	public ZoneEntity(Site site, String name) {
		this.site = site;
		this.name = name;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Site getSite() {
		return site;
	}

	public void setSite(Site site) {
		this.site = site;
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

	public List<Rack> getRacks() {
		return racks;
	}

	public void setRacks(List<Rack> racks) {
		this.racks = racks;
	}

	public List<Module> getModules() {
		return modules;
	}

	public void setModules(List<Module> modules) {
		this.modules = modules;
	}

	public List<Note> getNotes() {
		return notes;
	}

	public void setNotes(List<Note> notes) {
		this.notes = notes;
	}
}
