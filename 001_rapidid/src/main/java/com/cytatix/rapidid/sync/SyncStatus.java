/*
 * Six sync states in lowercase, so name() gives "processing" and so on.
 */
package com.cytatix.rapidid.sync;

public enum SyncStatus {
  idle,
  processing,
  aborting,
  aborted,
  fulfilled,
  failed
}
