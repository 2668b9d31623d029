/*
 * JPA entity for a module that belongs to a required zone and optionally a rack, holding a name, a
 * session flag, a barcode, a uuid and creation and modification times. Its Connection list is
 * transient: it is never persisted or loaded here, and it stays null until setConnections is
 * called.
 */
package com.cytatix.rapidid.db;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.Index;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;
import jakarta.persistence.Transient;

import java.time.ZonedDateTime;
import java.util.List;
import java.util.UUID;

/**
 * ModuleIdx_2 keeps names unique within each zone and rack pair, and the other indexes pair zone
 * or rack with id.
 */
@Entity
@Table(indexes = { 
		@Index(name = "ModuleIdx_1", columnList = "zone_id, id", unique = true),
		@Index(name = "ModuleIdx_2", columnList = "zone_id, rack_id, name", unique = true),
		@Index(name = "ModuleIdx_3", columnList = "zone_id, rack_id, id", unique = true),
		@Index(name = "ModuleIdx_4", columnList = "rack_id, id") })
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Module {

	// No strategy is given, so the provider picks how ids are generated, unlike Connection's
	// IDENTITY column.
	@Id
	@GeneratedValue
	private Long id;

	// Every module needs a zone; @JsonIgnore keeps the zone out of JSON output.
	@ManyToOne
	@JoinColumn(name = "zone_id", nullable = false)
	@JsonIgnore
	private ZoneEntity zone;

	// Required, and at most 44 characters long.
	@Column(nullable = false, length = 44)
	private String name;

	// Being primitive, it starts false on a new module and never maps to null.
	@Column(nullable = false)
	private boolean inSession;
	
	// Optional; a module without a rack has rack_id null.
	@ManyToOne
	@JoinColumn(name="rack_id", nullable = true)
	private Rack rack;

	// Optional module barcode; not unique-constrained, so findByBarcode returns a list.
	private String barcode;

	// Nothing in this class assigns uuid or the two timestamps below, so callers must set them.
	private UUID uuid;

	private ZonedDateTime dateCreated;

	private ZonedDateTime dateModified;

	@Transient
	private List<Connection> connections;

	// Sets only zone and name; the id is generated when the entity is saved.
	public Module(ZoneEntity zoneEntity, String name) {
		this.zone = zoneEntity;
		this.name = name;
	}

	// JPA needs a no-argument constructor to build instances from rows.
	public Module() {

	}

	/**
	 * @return the zone
	 */
	public ZoneEntity getZone() {
		return zone;
	}

	/**
	 * @param zoneEntity the zone to set
	 */
	public void setZone(ZoneEntity zoneEntity) {
		this.zone = zoneEntity;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Long getId() {
		return id;
	}

	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * @param name the name to set
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * @return the inSession
	 */
	public boolean isInSession() {
		return inSession;
	}

	/**
	 * @param inSession the inSession to set
	 */
	public void setInSession(boolean inSession) {
		this.inSession = inSession;
	}

	// Returns whatever setConnections stored, or null; no query fills this field.
	public List<Connection> getConnections() {
		return connections;
	}

	public void setConnections(List<Connection> connections) {
		this.connections = connections;
	}

	public Rack getRack() {
		return rack;
	}

	public void setRack(Rack rack) {
		this.rack = rack;
	}

	public String getBarcode() {
		return barcode;
	}

	public void setBarcode(String barcode) {
		this.barcode = barcode;
	}

	public UUID getUuid() {
		return uuid;
	}

	public void setUuid(UUID uuid) {
		this.uuid = uuid;
	}

	/**
	 * @return the dateCreated
	 */
	public ZonedDateTime getDateCreated() {
		return dateCreated;
	}

	/**
	 * @param dateCreated the dateCreated to set
	 */
	public void setDateCreated(ZonedDateTime dateCreated) {
		this.dateCreated = dateCreated;
	}

	/**
	 * @return the dateModified
	 */
	public ZonedDateTime getDateModified() {
		return dateModified;
	}

	/**
	 * @param dateModified the dateModified to set
	 */
	public void setDateModified(ZonedDateTime dateModified) {
		this.dateModified = dateModified;
	}

}
