package com.cytatix.rapidid.db;

import com.cytatix.rapidid.sync.SyncStatus;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;

import java.time.ZonedDateTime;
import java.util.UUID;

/**
 * One row per sync run: its state, covered data period, capture counts and per-state timestamps.
 */
@Entity
public class SyncHistory {

	/**
	 * IDENTITY: the id is assigned by the database on insert.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "id", nullable = false)
	private Long id;

	/**
	 * Set independently of the timestamp fields; nothing here keeps state and timestamps
	 * consistent.
	 */
	private SyncStatus syncState;

	/**
	 * The start and end of the covered data period are both nullable and not checked against each
	 * other.
	 */
	private ZonedDateTime dataPeriodStart;

	private ZonedDateTime dataPeriodEnd;

	/**
	 * Boxed so that null can mean not yet counted, distinct from zero captures.
	 */
	private Integer desktopCaptures;

	private Integer serverCaptures;

	/**
	 * Each state timestamp stays null until a caller sets it.
	 */
	private ZonedDateTime processingAt;

	private ZonedDateTime fulfilledAt;

	private ZonedDateTime failedAt;

	private ZonedDateTime abortingAt;

	private ZonedDateTime abortedAt;

	/**
	 * Required and unique: saving a second row with the same syncId fails at the database.
	 */
	@Column(nullable = false, unique = true)
	private UUID syncId;

	/**
	 * @return the id
	 */
	public Long getId() {
		return id;
	}

	/**
	 * @param id the id to set
	 */
	public void setId(Long id) {
		this.id = id;
	}

	/**
	 * @return the syncState
	 */
	public SyncStatus getSyncState() {
		return syncState;
	}

	/**
	 * @param syncState the syncState to set
	 */
	public void setSyncState(SyncStatus syncState) {
		this.syncState = syncState;
	}

	/**
	 * @return the desktopCaptures
	 */
	public Integer getDesktopCaptures() {
		return desktopCaptures;
	}

	/**
	 * @param desktopCaptures the desktopCaptures to set
	 */
	public void setDesktopCaptures(Integer desktopCaptures) {
		this.desktopCaptures = desktopCaptures;
	}

	/**
	 * @return the serverCaptures
	 */
	public Integer getServerCaptures() {
		return serverCaptures;
	}

	/**
	 * @param serverCaptures the serverCaptures to set
	 */
	public void setServerCaptures(Integer serverCaptures) {
		this.serverCaptures = serverCaptures;
	}

	/**
	 * @return the syncId
	 */
	public UUID getSyncId() {
		return syncId;
	}

	/**
	 * @param syncId the syncId to set
	 */
	public void setSyncId(UUID syncId) {
		this.syncId = syncId;
	}

	/**
	 * @return the dataPeriodStart
	 */
	public ZonedDateTime getDataPeriodStart() {
		return dataPeriodStart;
	}

	/**
	 * @param dataPeriodStart the dataPeriodStart to set
	 */
	public void setDataPeriodStart(ZonedDateTime dataPeriodStart) {
		this.dataPeriodStart = dataPeriodStart;
	}

	/**
	 * @return the dataPeriodEnd
	 */
	public ZonedDateTime getDataPeriodEnd() {
		return dataPeriodEnd;
	}

	/**
	 * @param dataPeriodEnd the dataPeriodEnd to set
	 */
	public void setDataPeriodEnd(ZonedDateTime dataPeriodEnd) {
		this.dataPeriodEnd = dataPeriodEnd;
	}

	/**
	 * @return the processingAt
	 */
	public ZonedDateTime getProcessingAt() {
		return processingAt;
	}

	/**
	 * @param processingAt the processingAt to set
	 */
	public void setProcessingAt(ZonedDateTime processingAt) {
		this.processingAt = processingAt;
	}

	/**
	 * @return the fulfilledAt
	 */
	public ZonedDateTime getFulfilledAt() {
		return fulfilledAt;
	}

	/**
	 * @param fulfilledAt the fulfilledAt to set
	 */
	public void setFulfilledAt(ZonedDateTime fulfilledAt) {
		this.fulfilledAt = fulfilledAt;
	}

	/**
	 * @return the failedAt
	 */
	public ZonedDateTime getFailedAt() {
		return failedAt;
	}

	/**
	 * @param failedAt the failedAt to set
	 */
	public void setFailedAt(ZonedDateTime failedAt) {
		this.failedAt = failedAt;
	}

	/**
	 * @return the abortingAt
	 */
	public ZonedDateTime getAbortingAt() {
		return abortingAt;
	}

	/**
	 * @param abortingAt the abortingAt to set
	 */
	public void setAbortingAt(ZonedDateTime abortingAt) {
		this.abortingAt = abortingAt;
	}

	/**
	 * @return the abortedAt
	 */
	public ZonedDateTime getAbortedAt() {
		return abortedAt;
	}

	/**
	 * @param abortedAt the abortedAt to set
	 */
	public void setAbortedAt(ZonedDateTime abortedAt) {
		this.abortedAt = abortedAt;
	}

}
