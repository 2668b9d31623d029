/*
 * JPA entity for one deletion record. It holds the removed item's local id, uuid, name and kind, a
 * modification time, and the same id, name and uuid for the item's parent. Fields have plain
 * getters and setters, and nothing checks one field against another.
 */
package com.cytatix.rapidid.db;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import com.cytatix.rapidid.enums.ReferenceType;
import java.time.ZonedDateTime;
import java.util.UUID;

/**
 * Records a deleted site, zone, rack or module so that imports and synchronisation can drop it elsewhere.
 */
@Entity
public class DeletedReference {

	@Id
	@GeneratedValue
	private Long id;

	/**
	 * Only the local id; the class does not tie it to one kind, so matching should pair it with
	 * referenceType.
	 */
	private Long referenceId;

	// Spelled as the repository method and the JSON sent to central spell it.
	private UUID refenceUuid;

	private String referenceName;

	private ReferenceType referenceType;

	/**
	 * A ZonedDateTime keeps its zone along with the instant.
	 */
	private ZonedDateTime dateModified;

	/**
	 * The parent fields may all be null; nothing here requires them to be set.
	 */
	private Long parentId;

	private String parentName;

	private UUID parentUuid;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Long getReferenceId() {
		return referenceId;
	}

	public void setReferenceId(Long referenceId) {
		this.referenceId = referenceId;
	}

	public UUID getRefenceUuid() {
		return refenceUuid;
	}

	public void setRefenceUuid(UUID refenceUuid) {
		this.refenceUuid = refenceUuid;
	}

	public String getReferenceName() {
		return referenceName;
	}

	public void setReferenceName(String referenceName) {
		this.referenceName = referenceName;
	}

	public ReferenceType getReferenceType() {
		return referenceType;
	}

	public void setReferenceType(ReferenceType referenceType) {
		this.referenceType = referenceType;
	}

	public ZonedDateTime getDateModified() {
		return dateModified;
	}

	public void setDateModified(ZonedDateTime dateModified) {
		this.dateModified = dateModified;
	}

	public Long getParentId() {
		return parentId;
	}

	public void setParentId(Long parentId) {
		this.parentId = parentId;
	}

	public String getParentName() {
		return parentName;
	}

	public void setParentName(String parentName) {
		this.parentName = parentName;
	}

	public UUID getParentUuid() {
		return parentUuid;
	}

	public void setParentUuid(UUID parentUuid) {
		this.parentUuid = parentUuid;
	}
}
