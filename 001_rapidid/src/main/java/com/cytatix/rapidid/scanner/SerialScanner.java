/*
 * Finds and connects serial barcode scanners through the inherited ComDevice calls, and keeps the
 * shared flags isScanning, isConnecting and isDeviceConnected in step. Each WebSocket-facing
 * method first stores its session in the ScannerManager singleton, so later events go to the
 * latest client. A scan disconnects any connected device and probes the COM ports. It then starts
 * a timer thread that reports the stop of scanning after three seconds, unless stopDeviceScan has
 * already cleared isScanning. Checked IOExceptions from event callbacks are rethrown as
 * RuntimeException.
 */
package com.cytatix.rapidid.scanner;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.socket.WebSocketSession;

public class SerialScanner extends ComDevice implements BarcodeScanner {

    private static final Logger logger = LoggerFactory.getLogger(SerialScanner.class);

    private boolean isShuttingDown = false;

    public SerialScanner() {
    }

    @Override
    public Device getDevice() {
        return device;
    }

    @Override
    public boolean isDeviceFound(String deviceId) {
        return deviceFound(deviceId);
    }

    @Override
    public void startDeviceScan(WebSocketSession session) {
        ScannerManager.getInstance().setSession(session);
        logger.debug("Starting to scan for devices");
        isScanning = true;
        isConnecting = false;
        if(isDeviceConnected) {
            logger.info("A device is connected, disconnecting before scanning");
            disconnectConnectedDevice();
        }
        scanComPorts();
        StopScanningThread scanningStop = new StopScanningThread(this);
        scanningStop.start();
    }

    @Override
    public void stopDeviceScan(WebSocketSession session) {
        // Clearing the flag first means a pending StopScanningThread finds isScanning false and
        // does not report the stop a second time.
        isScanning = false;
        try {
            onScanningStop(session.getId());
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void connectDevice(WebSocketSession session, Device device) {
        ScannerManager.getInstance().setSession(session);
        super.connect(device);
    }

    @Override
    public void disconnectDevice(WebSocketSession session, Device device) {
        ScannerManager.getInstance().setSession(session);
        // Disconnects by the id of the device passed in, not the stored device field, and then
        // raises the disconnected event for that id.
        super.disconnect(device.getId());
        isDeviceConnected = false;
        try {
            onEventDisconnected(device.getId());
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public boolean isAdapterReady() {
        // Returns true unconditionally.
        return true;
    }

    @Override
    public void websocketShutdownDisconnect() {
        // The session is cleared before anything else, and the scanning flag is reset afterwards,
        // so a timer that is still pending does not report a stop.
        ScannerManager.getInstance().setSession(null);
        // Also disconnects while a connection is only in progress, using the id of the stored
        // device.
        if(isDeviceConnected || isConnecting) {
            logger.debug("Websocket shutdown initiated disconnecting device");
            disconnect(device.getId());
            isDeviceConnected = false;
        }
        isConnecting = false;
        isScanning = false;
    }

    @Override
    public void disconnectConnectedDevice() {
        // Does nothing unless a device is connected, so repeated calls raise at most one
        // disconnected event.
        if(isDeviceConnected) {
            super.disconnect(device.getId());
            isDeviceConnected = false;
            try {
                onEventDisconnected(device.getId());
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
    }

    @Override
    public boolean isShuttingDown() {
        return isShuttingDown;
    }

    @Override
    public boolean isScanning() {
        return isScanning;
    }

    @Override
    public boolean isConnecting() {
        return isConnecting;
    }

    @Override
    public boolean isDeviceConnected() {
        return isDeviceConnected;
    }

    @Override
    public void setWebsocketSession(WebSocketSession session) {
    }

    @Override
    public void clearScannerMemory() {
    }

    /**
     * Sleeps 3000 ms, then calls onScanningStop with the id of the session ScannerManager holds at
     * that moment. The session may have changed since the scan began.
     */
    private class StopScanningThread extends Thread {
        private SerialScanner serialScanner;
        public StopScanningThread(SerialScanner serialScanner) {
            this.serialScanner = serialScanner;
        }
        @Override
        public void run() {
            try {
                sleep(3000);
                if(serialScanner.isScanning) {
                    onScanningStop(ScannerManager.getInstance().getSession().getId());
                }
            } catch (IOException e) {
                throw new RuntimeException(e);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
