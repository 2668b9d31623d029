/*
 * Drives a Bluetooth LE barcode scanner through native methods from the "scanner" library and
 * reports what happens to a websocket client as JSON ScanIOMessage objects with topic "scanner".
 * One lazily created instance holds the scanning, connecting, connected and shutdown flags, the
 * device chosen for connection and a map of devices seen in the current scan. Scan and connect
 * requests each start a worker thread that makes the native start-scan or connect call. Methods
 * such as scannedDevice, barcodeRead and onEventConnected update the flags and push events to the
 * session that ScannerManager holds. A thread started by the constructor watches adapter power for
 * the life of the process.
 */
package com.cytatix.rapidid.scanner;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.socket.TextMessage;
import org.springframework.web.socket.WebSocketSession;

public class BleClient implements BarcodeScanner{
    private static final Logger logger = LoggerFactory.getLogger(BleScanner.class);

    static {
        // Runs when the class is first initialized; if the library cannot be loaded, the
        // UnsatisfiedLinkError propagates and the class cannot be used.
        System.loadLibrary("scanner");
    }

    /**
     * The scan is tagged with a websocket session id; onScanningStop compares its own sessionId
     * argument against the current session's id.
     */
    private native void startScanningDevices(String scanId);
    private native void stopScanningDevices();
    private native void connect(String address);
    private native void disconnect(String address);
    native void connectionStatus(String deviceId);
    native String valueReceived(String event);
    private native boolean isBluetoothAdapterPoweredOn();
    public native void clearMemory();
    /**
     * Keyed by Device id. scannedDevice fills it, startDeviceScan clears it before each scan, and
     * isDeviceFound and onEventConnected read it.
     */
    private Map<String, Device> devices = Collections.synchronizedMap(new HashMap<>());

    /**
     * Device most recently passed to connectDevice, and null before that. onEventConnected and
     * onEventDisconnected call device.getId() without a null check, so they expect connectDevice
     * to have run first.
     */
    private Device device = null;

    private BleDeviceConnect bleDeviceConnectThread = null;
    private BleDeviceScan bleDeviceScanThread = null;

    /**
     * These flags are copied into every status body sent to the client; command methods and event
     * handlers both change them.
     */
    private boolean isScanning = false;
    private boolean isConnecting = false;
    private boolean isDeviceConnected = false;
    private boolean isShuttingDown = false;
    /**
     * Cached adapter state. It starts true, and only the adapter-polling thread changes it, when
     * it sees a change while a session exists.
     */
    private boolean bleAdapterOn = true;

    private static BleClient instance = null;

    /**
     * The first call also runs the constructor, which starts the adapter-polling thread.
     */
    public static BleClient getInstance(){
        if(instance == null){
            instance = new BleClient();
        }
        return instance;
    }

    protected void setBleAdapterOn(boolean bleAdapterStatus) {
        bleAdapterOn = bleAdapterStatus;
    }

    protected boolean isBleAdapterOn() {
        return bleAdapterOn;
    }
    /**
     * Private so that instances come only from getInstance; the polling thread it starts loops
     * forever.
     */
    private BleClient(){
        BluetoothAdapterStatus command = new BluetoothAdapterStatus(this);
        command.start();
    }

    @Override
    public void setWebsocketSession(WebSocketSession session){
        // The session lives in ScannerManager rather than here, so BleScanner and this class read
        // and write the same session.
        ScannerManager.getInstance().setSession(session);
    }

    private WebSocketSession getSession() {
        return ScannerManager.getInstance().getSession();
    }

    @Override
    public void clearScannerMemory() {
        // Asks the native side to clear memory only when the current scan has recorded at least
        // one device.
        if (devices != null && !devices.isEmpty())
            clearMemory();
    }

    @Override
    public boolean isShuttingDown() {
        return this.isShuttingDown;
    }

    @Override
    public boolean isScanning() {
        return this.isScanning;
    }

    @Override
    public boolean isConnecting() {
        return this.isConnecting;
    }

    @Override
    public boolean isDeviceConnected() {
        return this.isDeviceConnected;
    }

    public void setDeviceStatus(String deviceId, String isConnected){
       // Ignores reports for any id other than the selected device's. Only the exact string "true"
       // sets the flag, so "TRUE" or "false" both clear it.
       if(device != null && deviceId.equals(device.getId())){
           if(isConnected.equals("true"))
               this.isDeviceConnected = true;
           else
               this.isDeviceConnected = false;
       }
    }

    /**
     * The scanning flag is cleared even when nothing is sent. The event goes out only if the
     * session is open and its id equals sessionId. For example, if a scan started for session "A"
     * and the client is now "B", the stop report is dropped.
     */
    public void onScanningStop(String sessionId) throws IOException {
        this.isScanning = false;
        ScanIOMessage event = new ScanIOMessage();
        event.setSequenceNumber(ScannerManager.getInstance().getNextSequenceNumber());
        event.setTopic("scanner");
        event.setOperation("scanStopEvent");
        ScannerTopicStatus scannerTopicStatus = new ScannerTopicStatus();
        scannerTopicStatus.setScanning(this.isScanning);
        scannerTopicStatus.setConnecting(this.isConnecting);
        scannerTopicStatus.setConnected(this.isDeviceConnected);
        event.setBody(scannerTopicStatus);
        if (this.getSession() != null && this.getSession().isOpen()) {
            if (sessionId.equals(this.getSession().getId())) {
                logger.debug("Session : " + this.getSession().getId() + " --- Message : " + new ObjectMapper().writeValueAsString(event));
                ScannerIOHandler.sendWebsocketMessage(this.getSession(), new TextMessage(new ObjectMapper().writeValueAsString(event)));
            }
        } else {
            logger.warn("Websocket Session is null or closed");
        }
    }

    /**
     * Resets connecting and connected, then reports a connectedEvent carrying error code 1008
     * together with the device that was being connected.
     */
    public void onConnectionFailed(String status) throws IOException {
        this.isConnecting = false;
        this.isDeviceConnected = false;
        ScanIOMessage event = new ScanIOMessage();
        event.setSequenceNumber(ScannerManager.getInstance().getNextSequenceNumber());
        event.setTopic("scanner");
        event.setOperation("connectedEvent");
        event.setErrorCode(1008);
        MessageBody body = new MessageBody();
        body.setConnecting(this.isConnecting);
        body.setConnected(this.isDeviceConnected);
        body.setScanning(this.isScanning);
        body.setDevice(this.device);
        event.setBody(body);
        ScannerIOHandler.sendWebsocketMessage(this.getSession(), new TextMessage(new ObjectMapper().writeValueAsString(event)));
    }

    @Override
    public Device getDevice() {
        return this.device;
    }

    @Override
    public boolean isDeviceFound(String deviceId) {
        return this.devices.containsKey(deviceId);
    }

    /**
     * Parses the native JSON into a Device, marks it as ble, stores it by id (replacing any
     * earlier entry with that id) and sends a deviceEvent. Malformed JSON only prints a stack
     * trace and returns, so nothing is stored or sent.
     */
    public void scannedDevice(String device) throws IOException {
        logger.debug("In Java scannedDevice : " + device);
        ObjectMapper mapper = new ObjectMapper();
        Device deviceScanned = null;
        try {
            deviceScanned = mapper.readValue(device, Device.class);
            deviceScanned.setType(ScannerType.ble.name());
        } catch (JsonProcessingException e) {
            e.printStackTrace();
            return;
        }
        this.devices.put(deviceScanned.getId(), deviceScanned);
        ScanIOMessage event = new ScanIOMessage();
        event.setSequenceNumber(ScannerManager.getInstance().getNextSequenceNumber());
        event.setTopic("scanner");
        event.setOperation("deviceEvent");
        MessageBody body = new MessageBody();
        body.setDevice(deviceScanned);
        event.setBody(body);
        ScannerIOHandler.sendWebsocketMessage(this.getSession(), new TextMessage(new ObjectMapper().writeValueAsString(event)));
    }

    public void barcodeRead(String barcode) throws IOException {
        logger.debug("In Java barcode: " + barcode);
        ScanIOMessage event = new ScanIOMessage();
        event.setSequenceNumber(ScannerManager.getInstance().getNextSequenceNumber());
        event.setTopic("scanner");
        event.setOperation("barcodeEvent");
        MessageBody messageBody = new MessageBody();
        // strip removes surrounding whitespace, so "12345\r\n" is sent as "12345".
        messageBody.setBarcode(barcode.strip());
        event.setBody(messageBody);
        ScannerIOHandler.sendWebsocketMessage(this.getSession(), new TextMessage(new ObjectMapper().writeValueAsString(event)));
    }

    @Override
    public void startDeviceScan(WebSocketSession session) {
        // A second start from the same session is ignored. A start from another session first
        // stops the running scan and waits 3 s on the caller's thread; an interrupt is rethrown
        // unchecked.
        if (this.isScanning) {
            if (session.getId().equals(this.getSession().getId())) {
                logger.info("Already Scanning startScan command ignored");
                return;
            } else {
                this.stopScanningDevices();
                try {
                    Thread.sleep(3000);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
        }

        logger.debug("Starting to scan for devices");
        // The session must be stored before the worker starts, because BleDeviceScan reads
        // getSession().getId() when it runs.
        this.setWebsocketSession(session);
        this.isScanning = true;
        this.isConnecting = false;
        // Scanning and a connection are not kept at once: a connected device is disconnected
        // first, adding another 3 s wait, so one call can block for about 6 s.
        if (this.isDeviceConnected) {
            logger.info("A device is connected, disconnecting before scanning");
            this.disconnectConnectedDevice();
            try {
                Thread.sleep(3000);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        // Clearing before the worker starts means only devices reported by this scan are found by
        // isDeviceFound.
        this.devices.clear();
        final BleDeviceScan command = new BleDeviceScan(this);
        command.start();
        this.bleDeviceScanThread = command;
    }

    @Override
    public void stopDeviceScan(WebSocketSession session) {
        this.setWebsocketSession(session);
        // The flag is cleared immediately; onScanningStop also clears it when the stop is
        // reported.
        this.isScanning = false;
        this.stopScanningDevices();
    }

    @Override
    public void connectDevice(WebSocketSession session, Device device) {
        logger.debug("Connecting device : " + device.getName());
        this.setWebsocketSession(session);
        // device and the connecting flag must be set before start(), because BleDeviceConnect
        // reads bleClient.device when it runs. The connected flag is set later by onEventConnected
        // or setDeviceStatus, or cleared by onConnectionFailed.
        this.device = device;
        this.isConnecting = true;
        final BleDeviceConnect command = new BleDeviceConnect(this);
        this.bleDeviceConnectThread = command;
        logger.debug("Starting to run Connect Command running current thread : " + Thread.currentThread().getId());
        command.start();
        logger.debug("Connect Command running in different thread : " + command.getId());
    }

    @Override
    public void disconnectConnectedDevice() {
        // Uses the stored device and does nothing when no connection is flagged.
        if (this.isDeviceConnected) {
            this.disconnect(this.device.getId());
        }
    }

    @Override
    public void disconnectDevice(WebSocketSession session, Device device) {
        logger.debug("Disconnecting device : " + device.getName());
        this.setWebsocketSession(session);
        this.isConnecting = false;
        if (this.isDeviceConnected) {
            this.disconnect(device.getId());
        }
    }

    @Override
    public boolean isAdapterReady() {
        // Queries the native adapter on every call, unlike isBleAdapterOn, which returns the
        // polled cache.
        return this.isBluetoothAdapterPoweredOn();
    }

    /**
     * The reported device comes from the scan map, so the body's device is null if that id was not
     * seen since the last scan began.
     */
    public void onEventConnected(String deviceId) throws IOException {
        if (deviceId.equals(device.getId())) {
            this.isDeviceConnected = true;
            this.isConnecting = false;
            if (this.getSession() != null) {
                ScanIOMessage event = new ScanIOMessage();
                event.setSequenceNumber(ScannerManager.getInstance().getNextSequenceNumber());
                event.setTopic("scanner");
                event.setOperation("connectedEvent");
                MessageBody body = new MessageBody();
                body.setDevice(this.devices.get(deviceId));
                body.setConnected(this.isDeviceConnected);
                body.setConnecting(this.isConnecting);
                body.setScanning(this.isScanning);
                event.setBody(body);
                ScannerIOHandler.sendWebsocketMessage(this.getSession(), new TextMessage(new ObjectMapper().writeValueAsString(event)));
            }
        }
    }

    /**
     * Clears only the connected flag, and the body reports only that flag.
     */
    public void onEventDisconnected(String deviceId) throws IOException {
        logger.debug("onEventDisconnected was called");
        if (deviceId.equals(device.getId())) {
            this.isDeviceConnected = false;
            if (this.getSession() != null) {
                ScanIOMessage event = new ScanIOMessage();
                event.setSequenceNumber(ScannerManager.getInstance().getNextSequenceNumber());
                event.setTopic("scanner");
                event.setOperation("disconnectedEvent");
                MessageBody body = new MessageBody();
                body.setConnected(this.isDeviceConnected);
                event.setBody(body);
                ScannerIOHandler.sendWebsocketMessage(this.getSession(), new TextMessage(new ObjectMapper().writeValueAsString(event)));
            } else {
                logger.debug("onEventDisconnected session is null");
            }
        }
    }

    @Override
    public void websocketShutdownDisconnect() {
        // isShuttingDown stays true for the whole call. The session is dropped first, so handlers
        // that test for a session stop sending.
        this.isShuttingDown = true;
        this.setWebsocketSession(null);
        if (this.isScanning) {
            logger.debug("Websocket shutdown initiated stopping scanning");
            this.stopScanningDevices();
            try {
                Thread.sleep(3000);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            this.isScanning = false;
        }

        if (this.isDeviceConnected || this.isConnecting) {
            logger.debug("Websocket shutdown initiated disconnecting device");
            // isConnecting and isDeviceConnected become true only after connectDevice has assigned
            // device, so device is non-null here.
            this.disconnect(device.getId());
            try {
                Thread.sleep(3000);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            this.isDeviceConnected = false;
        }
        // Flags are reset unconditionally, so the status is idle even if neither branch ran.
        this.isConnecting = false;
        this.isScanning = false;
        logger.debug("Shutting down scanning and connected threads if necessary");
        // Runs after the stop and disconnect requests, so the workers' native calls have had a
        // chance to return before they are joined.
        this.shutdownRunningThreads();
        this.isShuttingDown = false;
        logger.debug("Shutting down of previous connection completed");
    }

    /**
     * Joins each live worker without a timeout, so this returns only after the native scan or
     * connect call in that thread has returned, and only then interrupts it. An
     * InterruptedException while waiting is rethrown unchecked.
     */
    protected void shutdownRunningThreads(){
        if (bleDeviceConnectThread != null && bleDeviceConnectThread.isAlive()) {
            try {
                logger.debug("Interrupting bleDeviceConnectThread");
                this.bleDeviceConnectThread.join();
                this.bleDeviceConnectThread.interrupt();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        if (bleDeviceScanThread != null && bleDeviceScanThread.isAlive()) {
            try {
                logger.debug("Interrupting bleDeviceScanThread");
                this.bleDeviceScanThread.join();
                this.bleDeviceScanThread.interrupt();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Makes the native scan call on its own thread, reading the session id at run time; if the
     * session is already null, getId() throws in that thread.
     */
    private class BleDeviceScan extends Thread {
        private BleClient bleClient = null;
        public BleDeviceScan(BleClient bleClient) {
            this.bleClient = bleClient;
        }
        public void run() {
            this.bleClient.startScanningDevices(getSession().getId());
        }
    }

    /**
     * Reads the client's device at run time, so a later connectDevice call made before this thread
     * runs changes which device it connects.
     */
    private class BleDeviceConnect extends Thread {
        private BleClient bleClient = null;
        public BleDeviceConnect(BleClient bleClient) {
            this.bleClient = bleClient;
        }
        public void run() {
            this.bleClient.connect(this.bleClient.device.getId());
        }
    }

    // Polls the adapter power state and notifies the websocket client on changes
    private class BluetoothAdapterStatus extends Thread {
        private BleClient bleClient = null;
        /**
         * Starts true, like bleAdapterOn, so a change is first reported only when a poll reads
         * false.
         */
        private boolean isBluetoothAdapterOn = true;

        public BluetoothAdapterStatus(BleClient bleClient) {
            this.bleClient = bleClient;
        }

        public void run() {
            logger.info("Bluetooth Adapter status thread started");
            try {
                // A 3 s delay before the first poll; an interrupt here is only logged.
                Thread.sleep(3000);
            } catch (InterruptedException e) {
                logger.warn(e.getStackTrace().toString());
            }
            while (true) {
                boolean adapterIsOn = this.bleClient.isBluetoothAdapterPoweredOn();
                logger.debug("isBluetoothAdapterOn : " + isBluetoothAdapterOn);
                logger.debug(" adapterIsOn : " + adapterIsOn);
                // For example, if the last value seen was true and the poll now reads false, the
                // flag becomes false and, if a session exists, a bluetoothAdapterEvent with
                // bleAdapterReady false is sent.
                if (isBluetoothAdapterOn != adapterIsOn) {
                    isBluetoothAdapterOn = adapterIsOn;
                    logger.debug("adapter status changed : " + this.isBluetoothAdapterOn);
                    logger.debug(" session : " + this.bleClient.getSession());
                    logger.debug("session is open : " + (this.bleClient.getSession() != null && this.bleClient.getSession().isOpen()));
                    if (this.bleClient.getSession() != null) {
                        ScanIOMessage event = new ScanIOMessage();
                        event.setSequenceNumber(ScannerManager.getInstance().getNextSequenceNumber());
                        event.setTopic("scanner");
                        event.setOperation("bluetoothAdapterEvent");
                        ScannerTopicStatus status = new ScannerTopicStatus();
                        status.setBleAdapterReady(this.isBluetoothAdapterOn);
                        event.setBody(status);
                        try {
                            logger.debug("Adapter status message sent");
                            // The client's cache is updated only inside the session branch. With
                            // no session the local flag still changes, so isBleAdapterOn keeps its
                            // old value until a change is seen while a session exists.
                            this.bleClient.setBleAdapterOn(adapterIsOn);
                            // Sends on the session directly; any failure is logged and polling
                            // continues.
                            this.bleClient.getSession().sendMessage(new TextMessage(new ObjectMapper().writeValueAsString(event)));
                        } catch (Exception e) {
                            logger.error(String.valueOf(e));
                            e.printStackTrace();
                        }
                    }
                }
                try {
                    // Polls every 2 s. Interrupts are logged and do not end the loop.
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    logger.warn(e.getStackTrace().toString());
                }
            }
        }
    }
}
