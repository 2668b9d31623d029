/*
 * JPA entity for a rack that must belong to a zone, since zone_id is not null. Null fields are
 * omitted from its JSON, and with the zone hidden a serialised rack carries only its own fields.
 */
package com.cytatix.rapidid.db;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import java.time.ZonedDateTime;
import java.util.UUID;

/**
 * A rack in a zone; modules may stand in a rack.
 */
@Entity
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Rack {

	@Id
	@GeneratedValue
	private Long id;

	// Hidden from JSON, so a module serialises its rack without the zone.
	@ManyToOne
	@JoinColumn(name = "zone_id", nullable = false)
	@JsonIgnore
	private ZoneEntity zone;

	private String name;

	/**
	 * The entity puts no uniqueness or format rule on the barcode; any string or null is stored.
	 */
	private String barcode;

	/**
	 * A second identity besides the generated id; the class sets neither it nor the two dates
	 * itself, so callers must assign them before saving if they are wanted.
	 */
	private UUID uuid;

	/**
	 * ZonedDateTime keeps the zone along with the instant, unlike a plain Date.
	 */
	private ZonedDateTime dateCreated;

	private ZonedDateTime dateModified;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public ZoneEntity getZone() {
		return zone;
	}

	public void setZone(ZoneEntity zone) {
		this.zone = zone;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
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
}
