/*
 * Holds two boxed capture counts, one for desktop and one for server. Each stays null until it is
 * set.
 */
package com.cytatix.rapidid.sync;

public class DataExchanged {
  Integer desktopCaptures;
  Integer serverCaptures;


  public Integer getDesktopCaptures() {
    return desktopCaptures;
  }

  public void setDesktopCaptures(Integer desktopCaptures) {
    this.desktopCaptures = desktopCaptures;
  }

  public Integer getServerCaptures() {
    return serverCaptures;
  }

  public void setServerCaptures(Integer serverCaptures) {
    this.serverCaptures = serverCaptures;
  }
}
