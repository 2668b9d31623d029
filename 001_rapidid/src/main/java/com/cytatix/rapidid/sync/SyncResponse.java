/*
 * Sync result bean that Jackson serializes with NON_NULL, so the JSON carries only the fields a
 * caller has set. It holds an error code and a state string, the data period, the exchanged
 * capture counts and pending desktop captures. It also holds timestamps for the last sync and for
 * the processing, fulfilled, aborting, aborted and failed stages. Each field is a reference type
 * that defaults to null. A freshly built instance therefore serializes to an empty object.
 */
package com.cytatix.rapidid.sync;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.time.ZonedDateTime;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class SyncResponse {
  private Integer errorCode;
  /**
   * A plain String rather than the SyncStatus enum, so any text is accepted without a check.
   */
  private String syncState;
  private DataPeriod dataPeriod;
  private DataExchanged exchanged;
  /**
   * ZonedDateTime keeps the zone with each timestamp, not just an instant.
   */
  private ZonedDateTime lastSync;
  private ZonedDateTime processingAt;
  private ZonedDateTime fulfilledAt;
  private ZonedDateTime abortingAt;

  private ZonedDateTime abortedAt;
  private ZonedDateTime failedAt;



  /**
   * Boxed, so a count of zero is still written, while null leaves the field out.
   */
  private Integer pendingDesktopCaptures;
  /**
   * The type is DuplicateError, but the JSON name comes from the getter: "details".
   */
  private DuplicateError details;

  public Integer getErrorCode() {
    return errorCode;
  }

  public void setErrorCode(Integer errorCode) {
    this.errorCode = errorCode;
  }

  public String getSyncState() {
    return syncState;
  }

  public void setSyncState(String syncState) {
    this.syncState = syncState;
  }

  public DataPeriod getDataPeriod() {
    return dataPeriod;
  }

  public void setDataPeriod(DataPeriod dataPeriod) {
    this.dataPeriod = dataPeriod;
  }

  public DataExchanged getExchanged() {
    return exchanged;
  }

  public void setExchanged(DataExchanged exchanged) {
    this.exchanged = exchanged;
  }

  public ZonedDateTime getLastSync() {
    return lastSync;
  }

  public void setLastSync(ZonedDateTime lastSync) {
    this.lastSync = lastSync;
  }

  public ZonedDateTime getProcessingAt() {
    return processingAt;
  }

  public void setProcessingAt(ZonedDateTime processingAt) {
    this.processingAt = processingAt;
  }

  public ZonedDateTime getFulfilledAt() {
    return fulfilledAt;
  }

  public void setFulfilledAt(ZonedDateTime fulfilledAt) {
    this.fulfilledAt = fulfilledAt;
  }

  public ZonedDateTime getAbortingAt() {
    return abortingAt;
  }

  public void setAbortingAt(ZonedDateTime abortingAt) {
    this.abortingAt = abortingAt;
  }

  public ZonedDateTime getAbortedAt() {
    return abortedAt;
  }

  public void setAbortedAt(ZonedDateTime abortedAt) {
    this.abortedAt = abortedAt;
  }

  public ZonedDateTime getFailedAt() {
    return failedAt;
  }

  public void setFailedAt(ZonedDateTime failedAt) {
    this.failedAt = failedAt;
  }

  public Integer getPendingDesktopCaptures() {
    return pendingDesktopCaptures;
  }

  public void setPendingDesktopCaptures(Integer pendingDesktopCaptures) {
    this.pendingDesktopCaptures = pendingDesktopCaptures;
  }

  public DuplicateError getDetails() {
    return details;
  }

  public void setDetails(DuplicateError details) {
    this.details = details;
  }
}
