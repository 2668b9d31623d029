package com.cytatix.rapidid.db;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Index;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;
import jakarta.persistence.Transient;

import java.time.ZonedDateTime;
import java.util.UUID;

/**
 * The entity is named "Conn", so JPQL must say Conn, not Connection; it also avoids a clash with
 * java.sql.Connection, which Backup writes fully qualified.
 */
@Entity(name = "Conn")
@Table(indexes = {
		@Index(name = "connIdx_0", columnList = "module_id, id", unique = true),
		@Index(name = "connIdx_1", columnList = "module_id,face,portNumber", unique = true),
		@Index(name = "connIdx_2", columnList = "barcode,cIndex", unique = false),
		@Index(name = "connIdx_3", columnList = "cableId"),
		@Index(name = "connIdx_4", columnList = "module_id,barcode") })
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Connection {

	// IDENTITY: the database assigns the id on insert, so it stays null until the row is saved.
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	// Every connection needs a module. It is hidden from JSON so a serialized connection does not
	// pull in its module.
	@ManyToOne
	@JoinColumn(nullable = false)
	@JsonIgnore
	private Module module;

	@Column(nullable = false)
	private Long portNumber;

	// Up to 14 characters, never null. An empty string marks a port with no barcode, and
	// countByModule skips such rows.
	@Column(nullable = false, length = 14)
	private String barcode = "";

	// Required by the column but has no default, so it must be set before saving.
	@Column(nullable = false)
	private Integer cIndex;
	
	// Not stored; it is only carried in memory and JSON when a caller fills it.
	@Transient
	private String locationId;

	// Up to 15 characters, defaults to empty rather than null.
	@Column(nullable = false, length = 15)
	private String cableId = "";

	@Column(length = 1)
	private String cableType;

	// May be null; ConnectionRepository can count and backfill null scan times.
	private ZonedDateTime scanTS;

	private ZonedDateTime changeTS;

	// Defaults to 0 and is part of the unique module/face/port key, so two unset faces on one port
	// collide.
	@Column(nullable = false)
	private Integer face = 0;

	private UUID userId;

	public Connection() {
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Long getId() {
		return id;
	}

	/**
	 * @return the module
	 */
	public Module getModule() {
		return module;
	}

	/**
	 * @param module the module to set
	 */
	public void setModule(Module module) {
		this.module = module;
	}

	/**
	 * @return the portNumber
	 */
	public Long getPortNumber() {
		return portNumber;
	}

	/**
	 * @param portNumber the portNumber to set
	 */
	public void setPortNumber(Long portNumber) {
		this.portNumber = portNumber;
	}

	/**
	 * @return the barcode
	 */
	public String getBarcode() {
		return barcode;
	}

	/**
	 * @param barcode the barcode to set
	 */
	public void setBarcode(String barcode) {
		this.barcode = barcode;
	}

	/**
	 * @return the cIndex
	 */
	public Integer getcIndex() {
		return cIndex;
	}

	/**
	 * @param cIndex the cIndex to set
	 */
	public void setcIndex(Integer cIndex) {
		this.cIndex = cIndex;
	}

	/**
	 * @return the locationId
	 */
	public String getLocationId() {
		return locationId;
	}

	/**
	 * @param locationId the locationId to set
	 */
	public void setLocationId(String locationId) {
		this.locationId = locationId;
	}

	/**
	 * @return the cableId
	 */
	public String getCableId() {
		return cableId;
	}

	/**
	 * @param cableId the cableId to set
	 */
	public void setCableId(String cableId) {
		this.cableId = cableId;
	}

	/**
	 * @return the cableType
	 */
	public String getCableType() {
		return cableType;
	}

	/**
	 * @param cableType the cableType to set
	 */
	public void setCableType(String cableType) {
		this.cableType = cableType;
	}

	/**
	 * @return the scanTS
	 */
	public ZonedDateTime getScanTS() {
		return scanTS;
	}

	/**
	 * @param scanTS the scanTS to set
	 */
	public void setScanTS(ZonedDateTime scanTS) {
		this.scanTS = scanTS;
	}

	/**
	 * @return the changeTS
	 */
	public ZonedDateTime getChangeTS() {
		return changeTS;
	}

	/**
	 * @param changeTS the changeTS to set
	 */
	public void setChangeTS(ZonedDateTime changeTS) {
		this.changeTS = changeTS;
	}

	/**
	 * @return the face
	 */
	public Integer getFace() {
		return face;
	}

	/**
	 * @param face the face to set
	 */
	public void setFace(Integer face) {
		this.face = face;
	}

	/**
	 * @return the userId
	 */
	public UUID getUserId() {
		return userId;
	}

	/**
	 * @param userId the userId to set
	 */
	public void setUserId(UUID userId) {
		this.userId = userId;
	}

}
