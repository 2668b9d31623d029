/*
 * Runs the single-client WebSocket protocol for the barcode scanner. Each text frame is parsed
 * into a ScanIOMessage and dispatched by topic and operation. The application topic decides which
 * session owns the scanner, kept in the static connectedWebSocketSession. When another open
 * session already owns it, a background PingMessageThread pings that owner, and the pong handler
 * sets shared volatile flags that decide whether the newcomer is accepted. Scanner-topic requests
 * are served only for the owning session and go to whichever BarcodeScanner ScannerManager
 * currently selects, and each reply reuses the request object, takes a fresh ScannerManager
 * sequence number and is sent through sendWebsocketMessage.
 */
package com.cytatix.rapidid.scanner;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.socket.CloseStatus;
import org.springframework.web.socket.PingMessage;
import org.springframework.web.socket.PongMessage;
import org.springframework.web.socket.TextMessage;
import org.springframework.web.socket.WebSocketHandler;
import org.springframework.web.socket.WebSocketMessage;
import org.springframework.web.socket.WebSocketSession;
import org.springframework.web.socket.adapter.standard.StandardWebSocketSession;

public class ScannerIOHandler implements WebSocketHandler {
    private static final Logger logger = LoggerFactory.getLogger(ScannerIOHandler.class);
    public static final String TOPIC_APPLICATION = "application";
    public static final String TOPIC_SCANNER = "scanner";

    public static final String OPERATION_CONNECT = "connect";
    public static final String OPERATION_DISCONNECT = "disconnect";
    public static final String OPERATION_STATUS = "status";
    public static final String OPERATION_STARTSCAN = "startScan";
    public static final String OPERATION_STOPSCAN = "stopScan";
    public static final String OPERATION_ADAPTER_STATUS = "adapterStatus";
    public static final String OPERATION_PARING_STATUS = "pairingStatus";

    /**
     * Session that owns the scanner. It is static, so every handler instance shares it. It is set
     * only when a connect request is accepted and cleared only when that same session sends an
     * application disconnect; a closed owner stays recorded here.
     */
    private static WebSocketSession connectedWebSocketSession = null;
    /**
     * Reset to false before each ownership ping and set to true only by a pong from the owner that
     * echoes pingMessagePayload exactly; PingMessageThread reads it to choose between refusing and
     * accepting the newcomer.
     */
    private static volatile boolean connectedWebSessionIsAlive = false;
    /**
     * Set by any pong from any session, with no payload check; PingMessageThread polls it to end
     * its wait early.
     */
    private static volatile boolean pongMsgReceived = false;
    /**
     * Payload of the last ownership ping: the owner's remote port and the current millisecond time
     * joined by a dash, e.g. port 52344 gives "52344-" followed by the time. Unlike the two flags
     * it belongs to this handler instance.
     */
    private volatile String pingMessagePayload = "";
    private ScannerManager scannerManager;

    /**
     * Takes the ScannerManager singleton; the first call anywhere creates it, which reads the
     * stored scanner type setting.
     */
    public ScannerIOHandler() {
        scannerManager = ScannerManager.getInstance();
    }

    @Override
    public void afterConnectionEstablished(WebSocketSession webSocketSession) throws Exception {
        logger.info("connection was establish");
    }

    @Override
    public void handleMessage(WebSocketSession webSocketSession, WebSocketMessage<?> webSocketMessage) throws Exception {
        if (webSocketMessage instanceof TextMessage) {
            handleTextMessage((StandardWebSocketSession) webSocketSession, (TextMessage) webSocketMessage);

        } else if (webSocketMessage instanceof PongMessage) {
            handlePongMessage(webSocketSession, (PongMessage) webSocketMessage);
        } else {
            logger.debug("Unknown message received");
        }
    }

    @Override
    public void handleTransportError(WebSocketSession webSocketSession, Throwable throwable) throws Exception{
        logger.error("Websocket Connection error : " + throwable.getMessage());
    }

    @Override
    public void afterConnectionClosed(WebSocketSession webSocketSession, CloseStatus closeStatus) throws Exception{
        // Only the owner's close tells the current scanner to shut down; closes of other sessions
        // are just logged.
        logger.warn("Websocket Connection is closed : " + closeStatus.getCode() + " - "  + closeStatus.getReason());
        if(webSocketSession == connectedWebSocketSession) {
            scannerManager.getBarcodeScanner().websocketShutdownDisconnect();
        }
    }

    @Override
    public boolean supportsPartialMessages(){
        // False means the container delivers each message whole, so handleTextMessage always
        // parses a complete JSON payload.
        return false;
    }

    /**
     * Parses with a new ObjectMapper per message; malformed JSON becomes an unchecked exception
     * thrown out of handleMessage before any reply is sent. Application requests manage ownership
     * and scanner requests drive the device.
     */
    private void handleTextMessage(WebSocketSession session, TextMessage message) throws IOException, InterruptedException{
        ObjectMapper mapper = new ObjectMapper();
        ScanIOMessage request = null;
        try {
            request = mapper.readValue(message.getPayload(), ScanIOMessage.class);
        } catch (JsonProcessingException e) {
            throw new RuntimeException(e);
        }

        logger.debug("Message : " + message.getPayload());
        if(connectedWebSocketSession != null) {
            logger.debug("Session : " + session.getId() + " -- Current Session : " + connectedWebSocketSession.getId());
        } else {
            logger.debug("Session : " + session.getId() + " -- Current Session : is null");
        }

        if (request.getTopic().equals(TOPIC_APPLICATION) ) {
            if (request.getOperation().equals(OPERATION_CONNECT)) {

                if(!session.getRemoteAddress().getAddress().getHostAddress().equals(session.getRemoteAddress().getAddress().getHostAddress())) {

                    sendApplicationConnectionRequestStatus(session, request, false, 1001);

                } else if(connectedWebSocketSession != null && connectedWebSocketSession.isOpen()) {

                    // The owner reconnecting on the same session is answered as connected and
                    // ownership is unchanged.
                    if(connectedWebSocketSession.getId().equals(session.getId())) {
                        sendApplicationConnectionStatus(session, request, true);
                    } else {
                        // Another session holds the connection: ping it to find out whether it is still alive
                        pingMessagePayload = connectedWebSocketSession.getRemoteAddress().getPort() + "-" + System.currentTimeMillis() ;
                        // The payload bytes use the platform default charset, matching the
                        // decoding in handlePongMessage.
                        PingMessage pingMessage = new PingMessage(ByteBuffer.wrap(pingMessagePayload.getBytes()));
                        // Both flags are reset before the thread starts, so a pong left over from
                        // an earlier ping cannot decide this round.
                        connectedWebSessionIsAlive = false;
                        pongMsgReceived = false;
                        // The wait runs on its own thread, so this call returns at once instead of
                        // blocking for up to 20 seconds; the newcomer's reply is sent later from
                        // that thread.
                        PingMessageThread pingMessageThread = new PingMessageThread(session, pingMessage, request);
                        pingMessageThread.start();
                        logger.debug("ping message started, current thread = "+ Thread.currentThread().getId());
                    }
                } else {
                    // With no open owner, the requester is accepted, and
                    // sendApplicationConnectionRequestStatus records it as the new owner.
                    sendApplicationConnectionRequestStatus(session, request, true, 0);
                }

            } else if (request.getOperation().equals(OPERATION_DISCONNECT)) {
                // Ownership is dropped only when the owner itself disconnects; any other session
                // just gets a not-connected reply.
                if(connectedWebSocketSession != null && session.getId().equals(connectedWebSocketSession.getId())) {
                    connectedWebSocketSession = null;
                }
                sendApplicationConnectionStatus(session, request, false);

            } else if (request.getOperation().equals(OPERATION_STATUS)) {
                // Connected is reported only for the owning session while it is still open.
                if(connectedWebSocketSession != null && session.getId().equals(connectedWebSocketSession.getId())
                   && connectedWebSocketSession.isOpen()) {
                    sendApplicationConnectionStatus(session, request, true);
                } else {
                    sendApplicationConnectionStatus(session, request, false);
                }
            }
        } else if (request.getTopic().equals(TOPIC_SCANNER)) {
            // A scanner request from a non-owner, while some session owns the scanner, closes the
            // sender's session without any reply.
            if (connectedWebSocketSession != null && !session.getId().equals(connectedWebSocketSession.getId())) {
                logger.debug("Message coming from deferent session ignored");
                session.close();
                return;
            }
            else if(connectedWebSocketSession == null || !session.getId().equals(connectedWebSocketSession.getId())) {
                sendScannerInvalidRequest(session, request, 1003);
                return;
            }
            else if(!OPERATION_ADAPTER_STATUS.equals(request.getOperation()) && !ScannerManager.getInstance().getBarcodeScanner().isAdapterReady()) {
                sendScannerInvalidRequest(session, request, 1011);
                return;
            }
            else if (ScannerManager.getInstance().getBarcodeScanner().isShuttingDown()) {
                // While the scanner is shutting down, the 1012 reply is held back three seconds,
                // and this handler thread is blocked for that time.
                Thread.sleep(3000);
                sendScannerInvalidRequest(session, request, 1012);
                return;
            }
            BarcodeScanner barcodeScanner = scannerManager.getBarcodeScanner();
            // Later scanner events can then be sent on the session now stored in ScannerManager.
            scannerManager.setSession(session) ;
            Map map = null;

            // A missing operation is answered with error 1006.
            if (request.getOperation() == null) {
                sendScannerInvalidRequest(session, request, 1006);
            } else if (request.getOperation().equals(OPERATION_STARTSCAN)) {
                    ScannerType scannerType = null;
                    map = (Map)request.getBody();

                    // The body must name the scanner type. Switching type through setScannerType
                    // disconnects and discards the previous scanner, so barcodeScanner is fetched
                    // again afterwards.
                    try {
                        scannerType = getScannerType(map);
                        scannerManager.setScannerType(scannerType);
                        barcodeScanner = scannerManager.getBarcodeScanner();

                    } catch (IllegalArgumentException ie) {
                        // A missing body, a missing scannerType or any name other than ble or
                        // serial all give error 1007 and start no scan.
                        sendScannerInvalidRequest(session, request, 1007);
                        return;
                    }
                // The reply is the request object itself with its body replaced, and
                // requestSequenceNumber carries the client's own number back.
                ScanIOMessage reply = request;
                ScannerTopicStatus  status = new ScannerTopicStatus();
                status.setRequestSequenceNumber(request.getSequenceNumber());
                // Set without asking the scanner; the adapter-ready check earlier in this method
                // has already passed.
                status.setBleAdapterReady(true);
                reply.setBody(status);
                status.setScannerType(scannerType.name());

                reply.setSequenceNumber(scannerManager.getNextSequenceNumber());

                // If a scan is already running, the reply carries error 1010 and no new scan
                // starts. Otherwise the reply announcing scanning is sent before startDeviceScan,
                // so anything that call sends on the session comes after it.
                if(barcodeScanner.isScanning() ) {
                    reply.setErrorCode(1010);
                    sendWebsocketMessage(session, new TextMessage(new ObjectMapper().writeValueAsString(reply)));
                } else {
                    status.setScanning(true);
                    status.setConnecting(false);
                    status.setConnected(false);
                    sendWebsocketMessage(session, new TextMessage(new ObjectMapper().writeValueAsString(reply)));
                    barcodeScanner.startDeviceScan(session);
                }

            } else if (request.getOperation().equals(OPERATION_STOPSCAN)) {

                // The stop reply reports scanning false and is sent before stopDeviceScan runs,
                // whether or not a scan was running.
                ScanIOMessage reply = request;
                ScannerTopicStatus  status = new ScannerTopicStatus();
                status.setScanning(false);
                status.setRequestSequenceNumber(request.getSequenceNumber());
                reply.setBody(status);
                reply.setSequenceNumber(scannerManager.getNextSequenceNumber());

                sendWebsocketMessage(session, new TextMessage(new ObjectMapper().writeValueAsString(reply)));
                barcodeScanner.stopDeviceScan(session);
            } else if (request.getOperation().equals(OPERATION_CONNECT)) {
                connectToDevice(session, request);

            } else if (request.getOperation().equals(OPERATION_DISCONNECT)) {
                disconnectFromDevice(session, request);
            } else if (request.getOperation().equals(OPERATION_PARING_STATUS)) {
                ScanIOMessage reply = request;
                ScannerTopicStatus  status = new ScannerTopicStatus();
                status.setRequestSequenceNumber(request.getSequenceNumber());
                // The status gets a new Device holding only id, name, rssi and type, copied from
                // the scanner's current device.
                if(barcodeScanner.getDevice() != null) {
                    Device d = barcodeScanner.getDevice();
                    Device device = new Device();
                    device.setId(d.getId());
                    device.setName(d.getName());
                    device.setRssi(d.getRssi());
                    device.setType(d.getType());
                    status.setDevice(device);

                    // For a serial-type device, verifyConnection runs before the connected,
                    // scanning and connecting flags are read below.
                    if (device.getType() != null
                            && device.getType().equals(ScannerType.serial.name())) {
                        SerialScanner serialScanner = (SerialScanner) barcodeScanner;
                        serialScanner.verifyConnection(device);
                    }
                }


                status.setConnected(barcodeScanner.isDeviceConnected());
                status.setScanning(barcodeScanner.isScanning());
                status.setConnecting(barcodeScanner.isConnecting());
                reply.setBody(status);
                reply.setSequenceNumber(scannerManager.getNextSequenceNumber());
                sendWebsocketMessage(session, new TextMessage(new ObjectMapper().writeValueAsString(reply)));

            } else if (request.getOperation().equals(OPERATION_ADAPTER_STATUS)  ) {
                // adapterStatus skips the readiness check and may ask about either scanner, not
                // only the current one; the body's scannerType picks it, ScannerManager creates it
                // if needed, and the current type is not changed.
                boolean bluetoothAdapterReady = false;
                map = (Map)request.getBody();
                try {
                    ScannerType scannerType = getScannerType(map);
                    if (scannerType == ScannerType.ble) {
                        bluetoothAdapterReady = ScannerManager.getInstance().getBleScanner().isAdapterReady();
                    } else {
                        bluetoothAdapterReady = ScannerManager.getInstance().getSerialScanner().isAdapterReady();
                    }

                    sendBluetoothAdapterStatus(session, request, bluetoothAdapterReady);

                } catch (IllegalArgumentException ie) {
                    // An invalid or missing scannerType gives error 1007.
                    sendScannerInvalidRequest(session, request, 1007);
                    return;
                }

            }
        }

    }

    /**
     * Any pong ends PingMessageThread's wait, but only a pong from the owning session that echoes
     * the exact ping payload marks the owner alive. The payload is decoded from the buffer's
     * backing array with the platform default charset.
     */
    private void handlePongMessage(WebSocketSession session, PongMessage message) {
        ByteBuffer byteBuffer = message.getPayload();
        String pongMessagePayload = new String(byteBuffer.array());

        pongMsgReceived = true;
        if(session.getId().equals(connectedWebSocketSession.getId()) &&
            pongMessagePayload.equals(pingMessagePayload))
        {
            connectedWebSessionIsAlive = true;
        }
    }

    /**
     * On acceptance the requester becomes the owner, is handed to ScannerManager, and the BLE
     * scanner is created if absent. On refusal, serverConnected tells whether the owner answered
     * the last ping, and the given error code is attached. This runs on both the message thread
     * and PingMessageThread.
     */
    private void sendApplicationConnectionRequestStatus(WebSocketSession session, ScanIOMessage request, boolean accepted, Integer errorCode) throws IOException {
        ApplicationTopicStatus  connectionStatus = new ApplicationTopicStatus ();
        ScanIOMessage reply = request;

        if(accepted) {
            connectionStatus.setClientConnected(true);
            connectionStatus.setServerConnected(true);
            connectedWebSocketSession = session;
            scannerManager.setSession(session);
            scannerManager.getBleScanner();

        } else {
            connectionStatus.setClientConnected(false);

            if(connectedWebSessionIsAlive) {
                connectionStatus.setServerConnected(true);
            } else {
                connectionStatus.setServerConnected(false);
            }
            reply.setErrorCode(errorCode);
        }
        connectionStatus.setRequestSequenceNumber(request.getSequenceNumber());
        reply.setSequenceNumber(ScannerManager.getInstance().getNextSequenceNumber());

        reply.setBody(connectionStatus);
        sendWebsocketMessage(session, new TextMessage(new ObjectMapper().writeValueAsString(reply)));
    }

    /**
     * clientConnected echoes the caller's argument; serverConnected is true whenever an owner is
     * recorded, open or not.
     */
    private void sendApplicationConnectionStatus(WebSocketSession session, ScanIOMessage request, boolean status) throws IOException {
        ApplicationTopicStatus  connectionStatus = new ApplicationTopicStatus ();
        ScanIOMessage reply = request;

        connectionStatus.setClientConnected(status);

        if(connectedWebSocketSession == null) {
            connectionStatus.setServerConnected(false);
        } else {
            connectionStatus.setServerConnected(true);
        }
        connectionStatus.setRequestSequenceNumber(request.getSequenceNumber());
        reply.setSequenceNumber(ScannerManager.getInstance().getNextSequenceNumber());
        reply.setBody(connectionStatus);
        sendWebsocketMessage(session, new TextMessage(new ObjectMapper().writeValueAsString(reply)));
    }

    /**
     * The error reply still reports the current scanner's connected, scanning and connecting
     * flags; nothing is sent to a null or closed session.
     */
    private void sendScannerInvalidRequest(WebSocketSession session, ScanIOMessage request, Integer errorCode) throws IOException {
        ScanIOMessage reply = request;
        reply.setErrorCode(errorCode);
        ScannerTopicStatus  status = new ScannerTopicStatus();
        status.setRequestSequenceNumber(request.getSequenceNumber());

        reply.setSequenceNumber(ScannerManager.getInstance().getNextSequenceNumber());
        BarcodeScanner barcodeScanner = ScannerManager.getInstance().getBarcodeScanner();
        status.setConnected(barcodeScanner.isDeviceConnected());
        status.setScanning(barcodeScanner.isScanning());
        status.setConnecting(barcodeScanner.isConnecting());

        reply.setBody(status);
        if(session!=null && session.isOpen()) {
            sendWebsocketMessage(session, new TextMessage(new ObjectMapper().writeValueAsString(reply)));
        }
    }

    /**
     * scannerType is echoed back as the client sent it; callers reach this only after
     * getScannerType has accepted it, so the map and the key are present.
     */
    private void sendBluetoothAdapterStatus(WebSocketSession session, ScanIOMessage request, boolean isReady) throws IOException {
        ScanIOMessage reply = request;
        Map map = (Map)request.getBody();
        String scannerType = (String)map.get("scannerType");
        ScannerTopicStatus  status = new ScannerTopicStatus();
        status.setBleAdapterReady(isReady);
        status.setRequestSequenceNumber(request.getSequenceNumber());
        status.setScannerType(scannerType);

        reply.setSequenceNumber(ScannerManager.getInstance().getNextSequenceNumber());
        reply.setBody(status);
        sendWebsocketMessage(session, new TextMessage(new ObjectMapper().writeValueAsString(reply)));
    }

    /**
     * The body must hold a device map with an id, or the reply carries error 1007. Name, rssi and
     * type are copied only when present, and rssi must deserialize as an Integer for its cast to
     * succeed.
     */
    private void connectToDevice(WebSocketSession session, ScanIOMessage request) throws IOException, InterruptedException {
        Device device = new Device();

        Map map = (Map)request.getBody();
        Map d = null;
        if(map == null) {
            sendScannerInvalidRequest(session, request, 1007);
            return;
        } else {
            d = (Map)map.get("device");
            if (d == null || d.get("id") == null) {
                sendScannerInvalidRequest(session, request, 1007);
                return;
            } else {
                device.setId((String)d.get("id"));
                if(d.get("name") != null) {
                    device.setName((String)d.get("name"));
                }
                if(d.get("rssi") != null) {
                    device.setRssi((Integer)d.get("rssi"));
                }
                if(d.get("type") != null) {
                    device.setType((String)d.get("type"));
                }
            }
        }

        ScanIOMessage reply = request;
        ScannerTopicStatus  status = new ScannerTopicStatus();
        status.setRequestSequenceNumber(request.getSequenceNumber());
        status.setDevice(device);

        BarcodeScanner barcodeScanner = scannerManager.getBarcodeScanner();

        reply.setSequenceNumber(ScannerManager.getInstance().getNextSequenceNumber());
        reply.setBody(status);
        status.setScanning(barcodeScanner.isScanning());
        status.setConnecting(barcodeScanner.isConnecting());
        status.setConnected(barcodeScanner.isDeviceConnected());

        // Already connected gives error 1009, and an id the scanner has not found gives 1004;
        // either way the reply carries the scanner's current flags and no connection is tried.
        if(barcodeScanner.isDeviceConnected() ) {
            reply.setErrorCode(1009);
            sendWebsocketMessage(session, new TextMessage(new ObjectMapper().writeValueAsString(reply)));
        } else if (!barcodeScanner.isDeviceFound(device.getId())) {
            reply.setErrorCode(1004);
            sendWebsocketMessage(session, new TextMessage(new ObjectMapper().writeValueAsString(reply)));
        } else {
            // Accepted: the reply announces connecting before connectDevice runs.
            status.setScanning(false);
            status.setConnecting(true);
            status.setConnected(false);
            sendWebsocketMessage(session, new TextMessage(new ObjectMapper().writeValueAsString(reply)));
            barcodeScanner.connectDevice(session, device);
        }
    }

    /**
     * With no device connected, the reply carries error 1005 and the scanner's flags. Otherwise a
     * status holding only the request number is sent first, and then disconnectDevice is called
     * for the current device.
     */
    private void disconnectFromDevice(WebSocketSession session, ScanIOMessage request) throws IOException, InterruptedException {
        BarcodeScanner barcodeScanner = scannerManager.getBarcodeScanner();

        ScanIOMessage reply = request;
        ScannerTopicStatus  status = new ScannerTopicStatus();
        status.setRequestSequenceNumber(request.getSequenceNumber());
        reply.setSequenceNumber(scannerManager.getNextSequenceNumber());
        reply.setBody(status);
        if(!barcodeScanner.isDeviceConnected()) {
            status.setScanning(barcodeScanner.isScanning());
            status.setConnecting(barcodeScanner.isConnecting());
            status.setConnected(false);
            reply.setErrorCode(1005);
            sendWebsocketMessage(session, new TextMessage(new ObjectMapper().writeValueAsString(reply)));
        } else {
            sendWebsocketMessage(session, new TextMessage(new ObjectMapper().writeValueAsString(reply)));
            barcodeScanner.disconnectDevice(session, barcodeScanner.getDevice());

        }
    }

    /**
     * Decides whether a second client may take ownership. It pings the owner, then checks every 2
     * seconds, up to 10 times (about 20 seconds), for any pong.
     */
    private class PingMessageThread extends Thread {
        WebSocketSession session;
        PingMessage pingMessage;
        ScanIOMessage request;
        public PingMessageThread(WebSocketSession session, PingMessage pingMessage, ScanIOMessage request) {
            this.session = session;
            this.pingMessage = pingMessage;
            this.request  = request;
        }

        @Override
        public void run() {
            logger.debug("PingMessage thread = "+ Thread.currentThread().getId());
            int i = 0;
            try {
                // A holder that cannot take the ping is gone: the catch below accepts the new client
                connectedWebSocketSession.sendMessage(pingMessage);
                // The last check comes after the tenth sleep, so with no pong the full 20 seconds
                // pass.
                for ( i=0 ; i<10; i++ ) {
                    Thread.sleep(2000);
                    logger.debug("Waiting for pong message");
                    // Any pong stops polling. If it was not the owner's matching pong,
                    // connectedWebSessionIsAlive stays false and the newcomer is accepted.
                    if(pongMsgReceived) {
                        logger.debug("Pong message received");
                        break;
                    }
                }

                // If the owner is alive, the newcomer gets error 1002 with serverConnected true,
                // and its session is closed. Otherwise the newcomer replaces the owner, whose
                // session stays open but loses ownership.
                if(connectedWebSessionIsAlive) {
                    sendApplicationConnectionRequestStatus(session, request, false, 1002);
                    session.close();
                } else {
                    sendApplicationConnectionRequestStatus(session, request, true, 0);
                }


            } catch (InterruptedException | IOException e) {

                // If the ping cannot be sent or the wait is interrupted, the newcomer is accepted
                // at once.
                try {
                    sendApplicationConnectionRequestStatus(session, request, true, 0);
                } catch (IOException ex) {
                    throw new RuntimeException(ex);
                }
                logger.error("Timeout waiting for pong message from client, new connection is accepted");
            }
        }
    }

    /**
     * True only when an owner is recorded and its session is still open.
     */
    public static boolean isWebSocketConnected() {
        if (connectedWebSocketSession != null && connectedWebSocketSession.isOpen()) {
            return true;
        }
        return false;
    }

    public static WebSocketSession getConnectedWebSocketSession() {
        return connectedWebSocketSession;
    }

    /**
     * Messages for a null or closed session are dropped with a warning, and send failures are
     * logged rather than thrown, so callers carry on after a failed send.
     */
    public static void sendWebsocketMessage(WebSocketSession session, TextMessage message) {
        if (session == null || !session.isOpen()) {
            logger.warn("Sending to a closed websocket session");
            return;
        }
        try {
            // Replies and the scanner's events come from different threads; a session takes one
            // message at a time.
            synchronized (session) {
                session.sendMessage(message);
            }
        } catch (Exception e) {
            logger.warn(String.valueOf(e));
        }
    }

    /**
     * Maps the body's scannerType to ble or serial. A null map, a missing key or any other name,
     * including an unknown name rejected by valueOf, all end as a bare IllegalArgumentException,
     * which callers answer with error 1007.
     */
    private ScannerType getScannerType(Map map){
        if (map == null)
            throw new IllegalArgumentException();
        
        String scannerType = (String)map.get("scannerType");

        if (scannerType == null)
            throw new IllegalArgumentException();
        try {
            if(ScannerType.valueOf(scannerType) == ScannerType.ble) {
                return ScannerType.ble;
            } else if (ScannerType.valueOf(scannerType) == ScannerType.serial) {
                return ScannerType.serial;
            } else {
                throw new IllegalArgumentException();
            }
        } catch(IllegalArgumentException e){
            throw new IllegalArgumentException();
        }
    } 
}
