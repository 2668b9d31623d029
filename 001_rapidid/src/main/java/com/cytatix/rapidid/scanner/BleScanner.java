/*
 * Implements BarcodeScanner by forwarding each operation to the shared BleClient, so every
 * BleScanner acts on the same native scanner, flags and device list. The session is also recorded
 * locally by several methods and pushed to ScannerManager by setWebsocketSession.
 */
package com.cytatix.rapidid.scanner;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.socket.WebSocketSession;

public class BleScanner implements BarcodeScanner{
    private static final Logger logger = LoggerFactory.getLogger(BleScanner.class);

    private Map<String, Device> devices = new HashMap<>();

    private WebSocketSession session;

    /**
     * Static and always set to the BleClient singleton, so constructing several BleScanner objects
     * reassigns the same instance.
     */
    private static BleClient bleClient = null;

    /**
     * The first construction creates BleClient, which loads the native library and starts the
     * adapter-polling thread.
     */
    protected BleScanner(){
        bleClient = BleClient.getInstance();
    }

    @Override
    public void setWebsocketSession(WebSocketSession session){
        this.session = session;
        ScannerManager.getInstance().setSession(session);
    }

    @Override
    public void clearScannerMemory() {
        bleClient.clearScannerMemory();
    }

    @Override
    public boolean isShuttingDown() {
       return bleClient.isShuttingDown();
    }

    @Override
    public boolean isScanning() {
       return bleClient.isScanning();
    }

    @Override
    public boolean isConnecting() {
        return bleClient.isConnecting();
    }

    @Override
    public boolean isDeviceConnected() {
        return bleClient.isDeviceConnected();
    }

    @Override
    public Device getDevice() {
       return bleClient.getDevice();
    }

    @Override
    public boolean isDeviceFound(String deviceId) {
        return bleClient.isDeviceFound(deviceId);
    }

    @Override
    public void startDeviceScan(WebSocketSession session) {
      // BleClient stores the session in ScannerManager itself, so this method does not set the
      // local field.
      bleClient.startDeviceScan(session);
    }

    @Override
    public void stopDeviceScan(WebSocketSession session) {
        this.session = session;
        bleClient.stopDeviceScan(session);
    }

    @Override
    public void connectDevice(WebSocketSession session, Device device) {
        this.session = session;
        bleClient.connectDevice(session, device);
    }

    @Override
    public void disconnectConnectedDevice() {
        if (bleClient.isDeviceConnected()) {
            bleClient.disconnectConnectedDevice();
        }
    }

    @Override
    public void disconnectDevice(WebSocketSession session, Device device) {
        this.session = session;
        // When no device is connected, BleClient is not called at all, so its reset of the
        // connecting flag does not happen in that case.
        if (bleClient.isDeviceConnected()) {
            bleClient.disconnectDevice(session, device);
        }
    }

    @Override
    public boolean isAdapterReady() {
       return bleClient.isAdapterReady();
    }

    @Override
    public void websocketShutdownDisconnect() {
        this.session = null;
        // BleClient also clears ScannerManager's session, then blocks through its stop, disconnect
        // and thread-join sequence.
        bleClient.websocketShutdownDisconnect();
    }

    protected void shutdownRunningThreads(){
        bleClient.shutdownRunningThreads();
    }

    protected boolean isBleAdapterOn() {
        // Returns the value cached by the polling thread, whereas isAdapterReady queries the
        // adapter directly.
        return bleClient.isBleAdapterOn();
    }
}
