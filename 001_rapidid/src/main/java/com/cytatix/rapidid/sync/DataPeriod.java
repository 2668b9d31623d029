package com.cytatix.rapidid.sync;

import java.time.ZonedDateTime;

/**
 * The period a sync covers: from the start date given by the central server to the time the sync
 * was started.
 */
public class DataPeriod {
  private ZonedDateTime start;
  private ZonedDateTime end;

  public ZonedDateTime getStart() {
    return start;
  }

  public void setStart(ZonedDateTime start) {
    this.start = start;
  }

  public ZonedDateTime getEnd() {
    return end;
  }

  public void setEnd(ZonedDateTime end) {
    this.end = end;
  }
}
