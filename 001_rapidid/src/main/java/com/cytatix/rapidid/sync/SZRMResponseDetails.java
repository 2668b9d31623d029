package com.cytatix.rapidid.sync;

import com.cytatix.rapidid.enums.ReferenceType;

import java.util.UUID;

/**
 * One uploaded site, zone, rack or module: its id on this side and the uuid the central server
 * knows it by.
 */
public class SZRMResponseDetails {
  private ReferenceType type;
  private Long sourceId;
  private UUID centralUuid;

  public ReferenceType getType() {
    return type;
  }

  public void setType(ReferenceType type) {
    this.type = type;
  }

  public Long getSourceId() {
    return sourceId;
  }

  public void setSourceId(Long sourceId) {
    this.sourceId = sourceId;
  }

  public UUID getCentralUuid() {
    return centralUuid;
  }

  public void setCentralUuid(UUID centralUuid) {
    this.centralUuid = centralUuid;
  }
}
