/*
 * Holds process-wide scanner state as a lazily created singleton: at most one BLE scanner and one
 * serial scanner, the active scanner type, the client session and the reply sequence counter. The
 * starting type comes from the stored scannerType setting or its factory default. Switching type
 * disconnects and discards the old scanner, so the next getBarcodeScanner call builds a fresh one.
 * ScannerIOHandler uses it to reach the current scanner and to number every reply.
 */
package com.cytatix.rapidid.scanner;

import com.cytatix.rapidid.Settings;
import com.cytatix.rapidid.db.RepositoryManager;
import com.cytatix.rapidid.db.Setting;
import com.cytatix.rapidid.db.SettingRepository;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.socket.WebSocketSession;

public class ScannerManager {
    private static final Logger logger = LoggerFactory.getLogger(ScannerManager.class);

    public static final String EVENT_ADAPTER = "bluetoothAdapterEvent";
    public static final String EVENT_BARCODE = "barcodeEvent";
    public static final String EVENT_DEVICE = "deviceEvent";
    public static final String EVENT_CONNECTED = "connectedEvent";
    public static final String EVENT_DISCONNECTED = "disconnectedEvent";
    public static final String EVENT_STOP_SCAN = "scanStopEvent";
    public static final String EVENT_BLUETOOTH_ADAPTER = "bluetoothAdapterEvent";

    private static ScannerManager  scannerManager = null;
    /**
     * Pre-incremented in getNextSequenceNumber, so the first number handed out is 1 and each call
     * returns one more than the last.
     */
    private Integer sequenceNumber = 0;
    private BleScanner bleScanner = null;
    private SerialScanner serialScanner = null;
    private WebSocketSession session = null;
    private ScannerType scannerType = null;
    private SettingRepository settingRepository;

    public Integer getNextSequenceNumber() {
        return (++sequenceNumber);
    }

    private ScannerManager(){
        settingRepository = RepositoryManager.getRepositoryManager().getSettingRepository();
        setScannerType();
    }
    /**
     * Created on first call. The constructor reads the setting repository, so RepositoryManager
     * must be usable by then.
     */
    public static ScannerManager getInstance() {
        if (scannerManager == null) {
            scannerManager = new ScannerManager();
        }
        return scannerManager;
    }

    protected BleScanner getBleScanner() {
        if (bleScanner == null) {
            bleScanner = new BleScanner();
        }
        return bleScanner;
    }

    protected BarcodeScanner getSerialScanner() {
        if(serialScanner == null) {
            serialScanner = new SerialScanner();
        }
        return serialScanner;
    }

    /**
     * Returns null while no scanner type is set; otherwise it returns the matching scanner,
     * creating it if absent.
     */
    public BarcodeScanner getBarcodeScanner() {
        if(this.scannerType == ScannerType.serial) {
            return getSerialScanner();
        } else if (this.scannerType == ScannerType.ble) {
            return getBleScanner();
        } else  {
            return null;
        }
    }

    public WebSocketSession getSession() {
        return session;
    }
    public void setSession(WebSocketSession session) {
        this.session = session;
    }

    public ScannerType getScannerType() {
        return this.scannerType;
    }

    /**
     * The stored values usb and spp both become serial; any other value must exactly match a
     * ScannerType name, or valueOf throws.
     */
    public void setScannerType(){
        Setting scannerTypeSetting = settingRepository.findByName("scannerType");
        if (scannerTypeSetting == null)
            scannerTypeSetting = Settings.getFactoryDefault("scannerType");

        if (scannerTypeSetting.getValue().equals("usb") || scannerTypeSetting.getValue().equals("spp")) {
            scannerTypeSetting.setValue(ScannerType.serial.name());
        }

        if (scannerTypeSetting != null)
            this.scannerType = ScannerType.valueOf(scannerTypeSetting.getValue());
    }

    /**
     * The same type does nothing, so the existing scanner and its connection are kept. Null resets
     * the current scanner but leaves the type as it was.
     */
    public void setScannerType(ScannerType scannerType) {
        if(this.scannerType == scannerType) {
            return;
        }
        resetCurrentScanner(scannerType);
        if (scannerType != null) {
            this.scannerType = scannerType;
        }
    }

    /**
     * Disconnects the outgoing scanner's device and drops that instance; a scanner of the other
     * type, if created, is left untouched.
     */
    private void resetCurrentScanner(ScannerType scannerType) {
        if(this.scannerType != null && this.scannerType != scannerType) {
            if (this.scannerType == ScannerType.ble) {
                if(bleScanner != null) {
                    bleScanner.disconnectConnectedDevice();
                    bleScanner = null;
                }
            } else if (this.scannerType == ScannerType.serial) {
                if(serialScanner != null) {
                    serialScanner.disconnectConnectedDevice();
                    serialScanner = null;
                }

            }
        }
    }

}
