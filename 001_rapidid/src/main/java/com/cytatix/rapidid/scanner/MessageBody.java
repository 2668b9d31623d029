/*
 * Carries the payload of one scanner message, and Jackson omits every null field, so each event
 * serializes only the fields its sender set. The flags are Boolean wrappers so that an unset flag
 * stays null and is left out rather than sent as false.
 */
package com.cytatix.rapidid.scanner;

import com.fasterxml.jackson.annotation.JsonInclude;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class MessageBody {
  private Device device = null;         // used by device events
  private String barcode = null;        // used by barcode event
  private Boolean isConnected = null;
  private Boolean isConnecting = null;
  private Boolean isScanning = null;

  private String scannerType = null;

  public void setDevice(Device device) {
    this.device = device;
  }

  public Device getDevice() {
    return device;
  }

  public String getBarcode() {
    return barcode;
  }

  public void setBarcode(String barcode) {
    this.barcode = barcode;
  }

  /**
   * With Jackson's bean naming this is exposed as "isConnected", and getConnected below as
   * "connected", so a set flag appears under both keys.
   */
  public Boolean getIsConnected() {
    return isConnected;
  }

  public void setConnected(Boolean connected) {
    isConnected = connected;
  }

  public Boolean getIsConnecting() {
    return isConnecting;
  }

  public void setConnecting(Boolean connecting) {
    isConnecting = connecting;
  }

  /**
   * Being the only getter for this field, it serializes under the key "scanning".
   */
  public Boolean getScanning() {
    return isScanning;
  }

  public void setScanning(Boolean scanning) {
    isScanning = scanning;
  }

  public String getScannerType() {
    return scannerType;
  }

  /**
   * The parameter name differs, but the property is still scannerType.
   */
  public void setScannerType(String commandScannerType) {
    this.scannerType = commandScannerType;
  }

  public Boolean getConnected() {
    return isConnected;
  }

  /**
   * Like getConnected, this exposes the connecting flag a second time, under the key "connecting".
   */
  public Boolean getConnecting() {
    return isConnecting;
  }

}
