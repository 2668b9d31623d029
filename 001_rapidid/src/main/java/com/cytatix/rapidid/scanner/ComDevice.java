/*
 * Lists the host's serial ports as scanner devices, opens one on request and turns its incoming
 * bytes into barcode strings. Each outcome (a port found, a connection made or failed, a
 * disconnect, a scan stop, a barcode) is serialized with Jackson into a ScanIOMessage on the
 * "scanner" topic. That message is sent over the WebSocket session held by ScannerManager, with
 * the next sequence number from it. The serialPorts and devices maps share the same keys and are
 * rebuilt by scanComPorts, so connect can only open a port seen in the latest scan. The three
 * flags hold connection state and are copied into outgoing message bodies.
 */
package com.cytatix.rapidid.scanner;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fazecast.jSerialComm.SerialPort;
import com.fazecast.jSerialComm.SerialPortDataListener;
import com.fazecast.jSerialComm.SerialPortEvent;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.socket.TextMessage;
import org.springframework.web.socket.WebSocketSession;

/**
 * The constructor is protected, so instances come only from subclasses or classes in this package.
 */
public class ComDevice {

  ///////////////////////////////////////////
  ///////////// private attributes //////////
  ///////////////////////////////////////////
  private final static Logger logger = LoggerFactory.getLogger(ComDevice.class);

  ///////////////////////////////////////////
  ///////////// other attributes ////////////
  ///////////////////////////////////////////
  protected Map<String, SerialPort> serialPorts = new HashMap<>();
  /**
   * Keyed by device id, which for serial ports is the system port name; deviceScanned also adds
   * entries here.
   */
  protected Map<String, Device> devices = new HashMap<>();
  /**
   * The last device connected; onEventConnected and onEventDisconnected read its id, so they
   * expect a prior successful connect to have set it.
   */
  protected Device device = null;
  protected boolean isDeviceConnected = false;
  protected boolean isScanning = false;
  protected boolean isConnecting = false;


  ///////////////////////////////////////////
  ///////////// constructor /////////////////
  ///////////////////////////////////////////
  protected ComDevice() { }

  ///////////////////////////////////////////
  ///////////// getters & setters ///////////
  ///////////////////////////////////////////
  public Map<String, Device> getDevices() {
    // Returns the live map rather than a copy, so a caller's changes alter what connect and
    // deviceFound see.
    return devices;
  }

  ///////////////////////////////////////////
  ///////////// public methods //////////////
  ///////////////////////////////////////////

  public void scanComPorts() {
    logger.debug("Starting to scan for devices");

    // Both maps are emptied first so that ports gone since the last scan drop out, and a later
    // connect to one of them fails.
    devices.clear();
    serialPorts.clear();

    SerialPort[] comPorts = SerialPort.getCommPorts();
    for(SerialPort serialPort: comPorts) {
      // Peripheral ports are skipped unless the scanner type is BLE
      if(ScannerManager.getInstance().getScannerType() == ScannerType.ble || !serialPort.getPortDescription().contains("Peripheral")) {
        serialPorts.put(serialPort.getSystemPortName(), serialPort);

        // The id is the system port name and the name is the port description; the type is always
        // serial, even when the scanner type is BLE.
        Device device = new Device();
        device.setName(serialPort.getPortDescription());
        device.setId(serialPort.getSystemPortName());
        device.setRssi(-1); // no rssi info
        device.setType(ScannerType.serial.name());
        devices.put(device.getId(), device);

        // Send scan message
        try {
          deviceScanned(device);
        } catch (IOException e) {
          // A send failure becomes unchecked and ends the loop, so ports after it are not added in
          // this scan.
          throw new RuntimeException(e);
        }
      }
    }
  }

  /**
   * Every failure path clears both flags and reports through onConnectionFailed; success stores
   * the device and reports through onEventConnected.
   */
  public void connect(Device device) {
    isConnecting = true;
    SerialPort serialPort = serialPorts.get(device.getId());
    if (serialPort == null) {
      try {
        isDeviceConnected = false;
        isConnecting = false;
        onConnectionFailed(device);
        return;
      } catch (IOException e) {
        throw new RuntimeException(e);
      }
    }

    // Both maps must hold the id; the stored Device, not the argument, becomes the connected one.
    Device deviceToConnect = devices.get(device.getId());

    if (deviceToConnect == null) {
      try {
        isDeviceConnected = false;
        isConnecting = false;
        onConnectionFailed(device);
        return;
      } catch (IOException e) {
        throw new RuntimeException(e);
      }
    }
    if(!openComPort(serialPort)) {
      try {
        isDeviceConnected = false;
        isConnecting = false;
        onConnectionFailed(deviceToConnect);
        return;
      } catch (IOException e) {
        throw new RuntimeException(e);
      }
    }
    try {
      isDeviceConnected = true;
      isConnecting = false;
      // This must be set before onEventConnected, which compares the id against this field and
      // does nothing on a mismatch.
      this.device = deviceToConnect;
      onEventConnected(device.getId());
      return;
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Returns false with no listener attached when the port cannot be opened; verifyConnection
   * reopens ports through this as well.
   */
  boolean openComPort(SerialPort serialPort) {
    if(!serialPort.openPort()) return false;

    serialPort.addDataListener(new SerialPortDataListener() {
      // Holds a partial line across data events; each listener has its own buffer.
      private final StringBuilder builder = new StringBuilder();
      @Override
      public int getListeningEvents() { return SerialPort.LISTENING_EVENT_DATA_RECEIVED; }
      @Override
      public void serialEvent(SerialPortEvent event)
      {
          byte[] newData = event.getReceivedData();
          // Each byte is cast to a char, so only single-byte text survives intact. A barcode may
          // arrive over several data events and is sent when its line end ('\r' or '\n') arrives.
          for (int i = 0; i < newData.length; ++i)
              if(newData[i] != '\n' && newData[i] != '\r') builder.append((char)newData[i]);
              else if(builder.length() > 0) {
                try {
                  barcodeRead(builder.toString());
                } catch (IOException e) {
                  throw new RuntimeException(e);
                }
                builder.setLength(0);
              }
      }
    });

    return true;
  }

  private void barcodeRead(String barcode) throws IOException {
      ScanIOMessage event = new ScanIOMessage();
      event.setSequenceNumber(ScannerManager.getInstance().getNextSequenceNumber());
      event.setTopic("scanner");
      event.setOperation("barcodeEvent");
      MessageBody messageBody = new MessageBody();
      // strip also drops leading and trailing whitespace around the line.
      messageBody.setBarcode(barcode.strip());
      event.setBody(messageBody);
      // The message goes to whatever session ScannerManager holds at the time the line completes.
      ScannerIOHandler.sendWebsocketMessage(ScannerManager.getInstance().getSession(), new TextMessage(new ObjectMapper().writeValueAsString(event)));
  }



  /**
   * Only closes the port; the flags are left as they are and no event is sent, and an unknown id
   * is ignored.
   */
  public void disconnect(String deviceId) {
    SerialPort serialPort = serialPorts.get(deviceId);
    if (serialPort != null) {
        serialPort.closePort();
    }
  }

  /**
   * The body holds only the device, so with NON_NULL on MessageBody the state flags are left out
   * of this event.
   */
  public void deviceScanned(Device device) throws IOException {
    devices.put(device.getId(), device);
    ScanIOMessage event = new ScanIOMessage();

    event.setSequenceNumber(ScannerManager.getInstance().getNextSequenceNumber());
    event.setTopic("scanner");
    event.setOperation("deviceEvent");
    MessageBody body = new MessageBody();
    body.setDevice(device);
    event.setBody(body);
    ScannerIOHandler.sendWebsocketMessage(ScannerManager.getInstance().getSession(), new TextMessage(new ObjectMapper().writeValueAsString(event)));
  }

  public void onEventDisconnected(String deviceId) throws IOException {
    logger.debug("onEventDisconnected was called");
    // Events for any id other than the connected device's are ignored.
    if(deviceId.equals(device.getId())) {
      isDeviceConnected = false;
      WebSocketSession session = ScannerManager.getInstance().getSession();
      if (session != null) {
        ScanIOMessage event = new ScanIOMessage();
        event.setSequenceNumber(ScannerManager.getInstance().getNextSequenceNumber());
        event.setTopic("scanner");
        event.setOperation("disconnectedEvent");
        MessageBody body = new MessageBody();
        // The body carries only the connected flag, now false.
        body.setConnected(isDeviceConnected);
        event.setBody(body);
        ScannerIOHandler.sendWebsocketMessage(ScannerManager.getInstance().getSession(), new TextMessage(new ObjectMapper().writeValueAsString(event)));
      } else {
        logger.debug("onEventDisconnected session is null");
      }
    }
  }

  public void onEventConnected(String deviceId) throws IOException {

    // Connecting and scanning are both cleared here, so the sent body reports them as false.
    if(deviceId.equals(device.getId())) {
      isDeviceConnected = true;
      isConnecting = false;
      isScanning = false;
      // If web-socket session open, then send notification.
      if (ScannerManager.getInstance().getSession() != null) {
        ScanIOMessage event = new ScanIOMessage();
        event.setSequenceNumber(ScannerManager.getInstance().getNextSequenceNumber());
        event.setTopic("scanner");
        event.setOperation("connectedEvent");
        MessageBody body = new MessageBody();
        body.setDevice(devices.get(deviceId));
        body.setConnected(isDeviceConnected);
        body.setConnecting(isConnecting);
        body.setScanning(isScanning);
        event.setBody(body);
        ScannerIOHandler.sendWebsocketMessage(ScannerManager.getInstance().getSession(), new TextMessage(new ObjectMapper().writeValueAsString(event)));
      }
    }
  }

  public void onConnectionFailed(Device device) throws IOException {
    isConnecting = false;
    isDeviceConnected = false;
    ScanIOMessage event = new ScanIOMessage();
    event.setSequenceNumber(ScannerManager.getInstance().getNextSequenceNumber());
    event.setTopic("scanner");
    // Failure uses the same operation name as success; receivers tell them apart by the error code
    // set next.
    event.setOperation("connectedEvent");
    event.setErrorCode(1008);
    MessageBody body = new MessageBody();
    body.setConnecting(isConnecting);
    body.setConnected(isDeviceConnected);
    body.setScanning(isScanning);
    body.setDevice(device);
    event.setBody(body);
    ScannerIOHandler.sendWebsocketMessage(ScannerManager.getInstance().getSession(), new TextMessage(new ObjectMapper().writeValueAsString(event)));
  }

  /**
   * The body here is a ScannerTopicStatus, not a MessageBody.
   */
  public void onScanningStop(String sessionId) throws IOException {
    isScanning = false;
    ScanIOMessage event = new ScanIOMessage();
    event.setSequenceNumber(ScannerManager.getInstance().getNextSequenceNumber());
    event.setTopic("scanner");
    event.setOperation("scanStopEvent");
    ScannerTopicStatus scannerTopicStatus = new ScannerTopicStatus();
    scannerTopicStatus.setScanning(isScanning);
    scannerTopicStatus.setConnecting(isConnecting);
    scannerTopicStatus.setConnected(isDeviceConnected);
    event.setBody(scannerTopicStatus);
    WebSocketSession session = ScannerManager.getInstance().getSession();
    if (session != null && session.isOpen()) {
      // A non-matching session id drops the message without logging, unlike the null or closed
      // case.
      if(sessionId.equals(session.getId())) {
        logger.debug("Session : " + session.getId() + " --- Message : " + new ObjectMapper().writeValueAsString(event));
        ScannerIOHandler.sendWebsocketMessage(session, new TextMessage(new ObjectMapper().writeValueAsString(event)));
      }
    } else {
      logger.warn("Websocket Session is null or closed");
    }
  }

  public boolean deviceFound(String deviceId) {
    return devices.containsKey(deviceId);
  }

  public void verifyConnection(Device device) {
    // Only acts while the BLE adapter reports off; otherwise the flag is left unchanged.
    if(!ScannerManager.getInstance().getBleScanner().isBleAdapterOn()) {
      SerialPort serialPort = serialPorts.get(device.getId());
      // A port not seen in the latest scan is marked disconnected without any message being sent.
      if (serialPort == null) {
        isDeviceConnected = false;
        return;
      }
      disconnect(device.getId());
      // The port is closed and reopened, and the flag follows whether the reopen succeeded.
      if(openComPort(serialPort)) isDeviceConnected = true;
      else isDeviceConnected = false;
    }
  }
}
