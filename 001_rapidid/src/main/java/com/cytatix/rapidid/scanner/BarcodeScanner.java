package com.cytatix.rapidid.scanner;

import org.springframework.web.socket.WebSocketSession;

/**
 * Control of a Bluetooth barcode scanner. Device operations take the websocket session of the
 * client making the request.
 */
public interface BarcodeScanner {

    // Returns the current device
    Device getDevice();

    /**
     * Starts looking for devices, and isScanning reports whether a scan is running.
     */
    void startDeviceScan(WebSocketSession webSocketSession);

    /**
     * Stops a scan that was started with startDeviceScan.
     */
    void stopDeviceScan(WebSocketSession webSocketSession);

    // Connects to the given device
    void connectDevice(WebSocketSession webSocketSession, Device device);

    // Disconnects the given device
    void disconnectDevice(WebSocketSession webSocketSession, Device device);

    // Checks to see if Bluetooth adapter is on
    boolean isAdapterReady();

    // Sends shutdown request to websocket
    void websocketShutdownDisconnect();

    // Checks whether a device with the given address has been found
    boolean isDeviceFound(String mac);

    // Check if device is connected
    boolean isDeviceConnected();

    // Disconnect connected device
    void disconnectConnectedDevice();

    // used to determine if webserver is in shutdown mode.
    boolean isShuttingDown();

    // used to determine if webserver is scanning
    boolean isScanning();

    // used to determine if webserver is connecting to client
    boolean isConnecting();

    // Save the Websocket session
    void setWebsocketSession(WebSocketSession webSocketSession);

    void clearScannerMemory();
}
