package com.cytatix.rapidid.sync;

import java.util.UUID;

/**
 * The central server's answer to synchronize/start: the id of the new sync and the date from which
 * this client's changes are exchanged, as ZonedDateTime text.
 */
public class SyncStartData {
  private UUID syncId;
  private String syncDate;

  public UUID getSyncId() {
    return syncId;
  }

  public void setSyncId(UUID syncId) {
    this.syncId = syncId;
  }

  public String getSyncDate() {
    return syncDate;
  }

  public void setSyncDate(String syncDate) {
    this.syncDate = syncDate;
  }
}
