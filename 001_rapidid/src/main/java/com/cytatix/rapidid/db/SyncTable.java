/*
 * JPA entity for one sync record, holding a generated id, the sync's UUID, its start time and a
 * lastSync time. SyncTableRepository reads back the record with the latest lastSync.
 */
package com.cytatix.rapidid.db;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;

import java.time.ZonedDateTime;
import java.util.UUID;

@Entity
public class SyncTable {
	
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;
	
	private UUID syncId;
	
	private ZonedDateTime syncStarted;
	
	/**
	 * findLastSyncRecord orders by this field, so it decides which record counts as the latest.
	 */
	private ZonedDateTime lastSync;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public ZonedDateTime getLastSync() {
		return lastSync;
	}

	public void setLastSync(ZonedDateTime lastSync) {
		this.lastSync = lastSync;
	}

	public UUID getSyncId() {
		return syncId;
	}

	public void setSyncId(UUID syncId) {
		this.syncId = syncId;
	}

	public ZonedDateTime getSyncStarted() {
		return syncStarted;
	}

	public void setSyncStarted(ZonedDateTime syncStarted) {
		this.syncStarted = syncStarted;
	}
	
	

}
