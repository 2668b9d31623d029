package com.cytatix.rapidid.tempdb;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;

import java.util.UUID;

/**
 * Maps a module id of the sending side (srcModuleId) to this side's module (dstModuleId) through the
 * module's uuid, while a sync loads the central connection data.
 */
@Entity
public class TempModuleRef {

	@Id
	@GeneratedValue
	private Long id;

	private Long srcModuleId;

	private UUID uuid;

	private Long dstModuleId;

	public TempModuleRef() {
	}

	public TempModuleRef(Long id, Long srcModuleId, UUID uuid) {
		this.id = id;
		this.srcModuleId = srcModuleId;
		this.uuid = uuid;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Long getSrcModuleId() {
		return srcModuleId;
	}

	public void setSrcModuleId(Long srcModuleId) {
		this.srcModuleId = srcModuleId;
	}

	public UUID getUuid() {
		return uuid;
	}

	public void setUuid(UUID uuid) {
		this.uuid = uuid;
	}

	public Long getDstModuleId() {
		return dstModuleId;
	}

	public void setDstModuleId(Long dstModuleId) {
		this.dstModuleId = dstModuleId;
	}
}
