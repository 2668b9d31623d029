/*
 * JPA entity holding the text of one note for a cable id, with a uuid and a timestamp. It is also
 * annotated for Jackson, so it can be written as JSON directly with null fields left out.
 */
package com.cytatix.rapidid.db;

import com.fasterxml.jackson.annotation.JsonInclude;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import java.time.ZonedDateTime;
import java.util.UUID;

/**
 * A note attached to a cable id.
 */
@Entity
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Note {

	@Id
	@GeneratedValue
	private Long id;

	/**
	 * A plain string, not a relation, so many notes can share one cable id and nothing here checks
	 * the cable exists.
	 */
	private String cableId;

	private String text;

	/**
	 * Not generated; it stays null until a caller sets it.
	 */
	private UUID uuid;

	private ZonedDateTime timestamp;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getCableId() {
		return cableId;
	}

	public void setCableId(String cableId) {
		this.cableId = cableId;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public UUID getUuid() {
		return uuid;
	}

	public void setUuid(UUID uuid) {
		this.uuid = uuid;
	}

	public ZonedDateTime getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(ZonedDateTime timestamp) {
		this.timestamp = timestamp;
	}
}
