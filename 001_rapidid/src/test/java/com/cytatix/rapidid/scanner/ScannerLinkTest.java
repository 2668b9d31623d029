/*
 * Exercises the scanner websocket while ApiTestSupport holds it. Each test starts with link
 * already connected under topic application, sends requests with send and waits with awaitMessage
 * for the matching answer or event, which drops any other message taken from the queue on the way.
 * The application test checks that /api answers 200 while some client holds the link and 403
 * otherwise, and that a second client is refused. The other tests take a BLE and a serial scanner
 * through scan, connect, barcode and disconnect, or check the error code each unservable request
 * answers with.
 */
package com.cytatix.rapidid.scanner;

import static org.assertj.core.api.Assertions.assertThat;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.cytatix.rapidid.support.ApiTestSupport;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.springframework.web.socket.WebSocketSession;

/**
 * The scanner websocket as the server registers it: the application link that opens /api, the BLE
 * scanner (native stand-in of stubs/scanner) and the serial scanner on a socat pseudo-terminal.
 */
class ScannerLinkTest extends ApiTestSupport {

    /**
     * Body that picks the BLE scanner type; startScan and adapterStatus are refused with 1007
     * without a type.
     */
    private static final Map<String, String> BLE = Map.of("scannerType", "ble");

    @Test
    void applicationLinkOpensTheApiRefusesASecondClientAndClosesAgain() throws Exception {
        assertThat(apiStatus()).isEqualTo(200);
        assertThat(ask("application", "status", null).path("body").path("isClientConnected").asBoolean()).isTrue();

        // the holder answers the server's ping, so a second client is refused and closed
        BlockingQueue<JsonNode> secondMessages = new LinkedBlockingQueue<>();
        // The second socket gets its own queue, so its replies do not mix with the messages of
        // link.
        WebSocketSession second = openSocket(secondMessages);
        send(second, "application", "connect", null);
        JsonNode refusal = awaitMessage(secondMessages, operation("application", "connect"));
        assertThat(refusal.path("errorCode").asInt()).isEqualTo(1002);
        assertThat(refusal.path("body").path("isServerConnected").asBoolean()).isTrue();

        // After the disconnect, /api answers 403 even though the socket of link is still open.
        ask("application", "disconnect", null);
        assertThat(apiStatus()).isEqualTo(403);

        // another client takes the free link; closing its socket brings the 403 back
        BlockingQueue<JsonNode> thirdMessages = new LinkedBlockingQueue<>();
        WebSocketSession third = openSocket(thirdMessages);
        send(third, "application", "connect", null);
        // An answer without errorCode means the connect was accepted.
        assertThat(awaitMessage(thirdMessages, operation("application", "connect")).has("errorCode")).isFalse();
        assertThat(apiStatus()).isEqualTo(200);
        third.close();
        // The server sees the close asynchronously, so this polls up to 50 times at 100 ms, about
        // five seconds, before the final assertion.
        for (int i = 0; i < 50 && apiStatus() != 403; i++) {
            Thread.sleep(100);
        }
        assertThat(apiStatus()).isEqualTo(403);
    }

    @Test
    void bleScannerFindsConnectsReadsABarcodeAndDisconnects() throws Exception {
        // The file must exist beforehand: StandardOpenOption.APPEND without CREATE throws
        // NoSuchFileException on a missing file.
        Path feed = Path.of("scanner-feed"); // the stand-in's default feed in the working folder
        if (!Files.exists(feed)) {
            Files.createFile(feed);
        }
        assertThat(ask("scanner", "adapterStatus", BLE).path("body").path("isAdapterReady").asBoolean()).isTrue();

        // The reply to startScan is not awaited; the first deviceEvent gives the device used for
        // the rest of the test.
        send(link, "scanner", "startScan", BLE);
        JsonNode device = awaitMessage(operation("scanner", "deviceEvent")).path("body").path("device");
        assertThat(device.path("type").asText()).isEqualTo("ble");
        // stopScan both answers with isScanning false and emits a scanStopEvent, and both are
        // checked.
        assertThat(ask("scanner", "stopScan", null).path("body").path("isScanning").asBoolean()).isFalse();
        assertThat(awaitMessage(operation("scanner", "scanStopEvent")).path("body").path("isScanning").asBoolean()).isFalse();

        send(link, "scanner", "connect", Map.of("device", device));
        assertThat(awaitMessage(operation("scanner", "connectedEvent")).path("body").path("isConnected").asBoolean()).isTrue();
        // The barcodeEvent is expected to hold only the digits, so the leading space and the CR LF
        // must be stripped before it is sent.
        Files.writeString(feed, " 4006381333931\r\n", StandardOpenOption.APPEND);
        assertThat(awaitMessage(operation("scanner", "barcodeEvent")).path("body").path("barcode").asText()).isEqualTo("4006381333931");

        JsonNode pairing = ask("scanner", "pairingStatus", null).path("body");
        assertThat(pairing.path("isConnected").asBoolean()).isTrue();
        assertThat(pairing.path("device").path("id").asText()).isEqualTo(device.path("id").asText());

        send(link, "scanner", "disconnect", null);
        assertThat(awaitMessage(operation("scanner", "disconnectedEvent")).path("body").path("isConnected").asBoolean()).isFalse();
    }

    @Test
    void closingTheLinkWhileScanningDisconnectsTheBleScanner() throws Exception {
        send(link, "scanner", "startScan", BLE);
        JsonNode device = awaitMessage(operation("scanner", "deviceEvent")).path("body").path("device");
        send(link, "scanner", "connect", Map.of("device", device));
        awaitMessage(operation("scanner", "connectedEvent"));
        // The link closes while the device is connected, without any disconnect request.
        link.close();

        // the teardown stops the scan, disconnects and ends with both flags down
        BleClient ble = BleClient.getInstance();
        // Polls up to 300 times at 100 ms, about thirty seconds, while the singleton is still
        // scanning or shutting down.
        for (int i = 0; i < 300 && (ble.isScanning() || ble.isShuttingDown()); i++) {
            Thread.sleep(100);
        }
        assertThat(ble.isShuttingDown()).isFalse();
        ble.connectionStatus(device.path("id").asText()); // the driver reports the device's state
        assertThat(ble.isDeviceConnected()).isFalse();
    }

    @Test
    void serialScannerReadsALineFromAPseudoTerminal() throws Exception {
        // The test is skipped, not failed, when no folder on PATH holds an executable socat.
        assumeTrue(Stream.of(System.getenv("PATH").split(File.pathSeparator)).anyMatch(dir -> new File(dir, "socat").canExecute()),
                "socat is not installed");
        // jSerialComm lists links in /dev that point at pseudo-terminals
        String name = "ttyRapidTest" + ProcessHandle.current().pid();
        Path scanner = Path.of("/dev", name + "a");
        Path otherEnd = Path.of("/dev", name + "b");
        // socat joins two raw pseudo-terminals without echo; the server opens the end named a, and
        // the test writes to the end named b.
        Process socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + scanner, "pty,raw,echo=0,link=" + otherEnd).start();
        try {
            // The links appear asynchronously; after about five seconds the test goes on
            // regardless and would then fail in awaitMessage.
            for (int i = 0; i < 50 && !(Files.exists(scanner) && Files.exists(otherEnd)); i++) {
                Thread.sleep(100);
            }
            send(link, "scanner", "startScan", Map.of("scannerType", "serial"));
            // Other serial ports may be reported too, so the event is matched by the device id
            // equal to the link's file name.
            JsonNode device = awaitMessage(m -> "deviceEvent".equals(m.path("operation").asText())
                    && scanner.getFileName().toString().equals(m.path("body").path("device").path("id").asText()));
            assertThat(device.path("body").path("device").path("type").asText()).isEqualTo("serial");
            // No stopScan is sent here: the serial scan is expected to end on its own.
            awaitMessage(operation("scanner", "scanStopEvent"));

            Map<String, Object> connect = Map.of("device", Map.of("id", scanner.getFileName().toString()));
            send(link, "scanner", "connect", connect);
            assertThat(awaitMessage(operation("scanner", "connectedEvent")).has("errorCode")).isFalse();
            Files.writeString(otherEnd, "SER-4711\r\n", StandardOpenOption.APPEND);
            assertThat(awaitMessage(operation("scanner", "barcodeEvent")).path("body").path("barcode").asText()).isEqualTo("SER-4711");
            // a barcode that arrives in two pieces is still one barcode
            Files.writeString(otherEnd, "SER-", StandardOpenOption.APPEND);
            // The half-second pause makes the two writes arrive as separate pieces, which must
            // still yield one barcodeEvent.
            Thread.sleep(500);
            Files.writeString(otherEnd, "4712\r\n", StandardOpenOption.APPEND);
            assertThat(awaitMessage(operation("scanner", "barcodeEvent")).path("body").path("barcode").asText()).isEqualTo("SER-4712");

            // a new scan drops the open port, so the scanner can be connected again afterwards
            send(link, "scanner", "startScan", Map.of("scannerType", "serial"));
            // A startScan while the port is open is expected to emit disconnectedEvent.
            awaitMessage(operation("scanner", "disconnectedEvent"));
            ask("scanner", "stopScan", null);
            send(link, "scanner", "connect", connect);
            assertThat(awaitMessage(operation("scanner", "connectedEvent")).has("errorCode")).isFalse();
            send(link, "scanner", "disconnect", null);
            awaitMessage(operation("scanner", "disconnectedEvent"));
        } finally {
            // destroy is followed by waitFor, so socat has exited before the next test starts.
            socat.destroy();
            socat.waitFor();
        }
    }

    @Test
    void scannerRequestsThatCannotBeServedAnswerWithTheirErrorCode() throws Exception {
        // The application link is dropped first so pairingStatus meets no application client, then
        // connected again because the remaining requests need it.
        ask("application", "disconnect", null);
        assertThat(errorOf("pairingStatus", null)).as("no application link").isEqualTo(1003);
        ask("application", "connect", null);

        assertThat(errorOf("startScan", Map.of("scannerType", "usb"))).as("bad scanner type").isEqualTo(1007);
        assertThat(errorOf("adapterStatus", null)).as("no scanner type").isEqualTo(1007);
        assertThat(errorOf("disconnect", null)).as("not connected").isEqualTo(1005);

        // A successful answer has no errorCode, which errorOf reads as zero.
        assertThat(errorOf("startScan", BLE)).isZero();
        JsonNode device = awaitMessage(operation("scanner", "deviceEvent")).path("body").path("device");
        assertThat(errorOf("startScan", BLE)).as("already scanning").isEqualTo(1010);
        // An id that the scan never reported is refused with 1004.
        assertThat(errorOf("connect", Map.of("device", Map.of("id", "no-such-device")))).as("unknown device").isEqualTo(1004);
        ask("scanner", "stopScan", null);
        awaitMessage(operation("scanner", "scanStopEvent"));

        assertThat(errorOf("connect", Map.of("device", device))).isZero();
        awaitMessage(operation("scanner", "connectedEvent"));
        assertThat(errorOf("connect", Map.of("device", device))).as("already connected").isEqualTo(1009);
        send(link, "scanner", "disconnect", null);
        awaitMessage(operation("scanner", "disconnectedEvent"));
    }

    /** Sends a request on the link and returns the server's answer to it. */
    private JsonNode ask(String topic, String operation, Object body) throws Exception {
        // Returns the next message with the same topic and operation; events with other operations
        // that arrive first are taken off the queue and lost.
        send(link, topic, operation, body);
        return awaitMessage(operation(topic, operation));
    }

    private int errorOf(String operation, Object body) throws Exception {
        // path returns a missing node for an absent errorCode, and asInt turns that into 0, so
        // success reads as zero.
        return ask("scanner", operation, body).path("errorCode").asInt();
    }

    private int apiStatus() {
        // Probes /api/settings, which the tests expect to answer 200 while a client holds the
        // application link and 403 otherwise.
        return rest.getForEntity("/api/settings", String.class).getStatusCode().value();
    }
}
