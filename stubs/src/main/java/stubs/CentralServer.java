// Stand-in for the central server that RapidID clients register with and synchronise through.
package stubs;

import com.fasterxml.jackson.core.StreamWriteFeature;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.json.JsonMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Timestamp;
import java.time.Duration;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

/**
 * The central server's calls under /api, on this machine only:
 * <ul>
 * <li>POST connect (the licence as JSON, Authorization "licenceKey:hostId"): registers the host;
 * 201 on its first call, 200 after, the body telling whether it may synchronise (a pro+ licence,
 * not expired, whose key is the one in the token).</li>
 * <li>POST synchronize/start (multipart clientId, syncDate, licenseKey, clientVersion): a new
 * syncId and the start of the host's last completed sync as syncDate (1 ms past the epoch if it
 * never completed one); 401 for a token that does not match or a host that may not synchronise,
 * 226 while another sync is running (one whose heartbeat is younger than six seconds).</li>
 * <li>POST synchronize/heartBeat, complete, abort (multipart syncId): keep the sync alive, end it
 * (recording its start as the host's last sync) or drop it.</li>
 * <li>POST synchronize/loadSZRM (multipart clientId, syncId, file with the sites, their zones,
 * racks and modules and the deleted references): merges them by uuid, else by name under the same
 * parent; a newer dateModified wins; a rename onto a taken name answers 409 with the duplicate
 * ({"type","id","name"}) and ends the sync. Answers {"list":[{type, sourceId, centralUuid}]}.</li>
 * <li>POST synchronize/loadModuleRef (file {"moduleRefs":[{srcModuleId, uuid}]}): the host's module
 * ids of the connection file.</li>
 * <li>POST synchronize/loadConnectionData (file: connection CSV without header, columns module id,
 * id, barcode, face, port number, index, cable id, cable type, scan time, change time): keeps per
 * port the row with the newer scan, a barcode on one port only (the newer scan keeps it), and
 * answers {szrmFile, mrefFile, connFile}: what other hosts changed since this host's last sync,
 * and what this upload lost to newer data, in the formats the host uploads.</li>
 * <li>GET synchronize/files/{name}?clientId&amp;syncId: one of those files.</li>
 * </ul>
 * Uploaded and handed out files are kept under the folder it is given; the merged data lives in
 * memory.
 */
public class CentralServer {

    /** keeps the hosts' timestamps (seconds with nine decimals) exactly as sent */
    private static final ObjectMapper MAPPER = JsonMapper.builder()
            .enable(DeserializationFeature.USE_BIG_DECIMAL_FOR_FLOATS)
            .enable(StreamWriteFeature.WRITE_BIGDECIMAL_AS_PLAIN)
            .nodeFactory(JsonNodeFactory.withExactBigDecimals(true))
            .build();
    private static final Duration HEARTBEAT_TIMEOUT = Duration.ofSeconds(6);

    private final Path folder;
    private HttpServer server;

    /** host id -> whether it may synchronise, from its last connect */
    private final Map<String, Boolean> registered = new HashMap<>();
    /** host id -> start of its last completed sync */
    private final Map<String, Instant> lastSyncs = new HashMap<>();
    private final Map<UUID, Sync> syncs = new HashMap<>();
    private Sync running;

    /** sites, zones, racks and modules, in creation order */
    private final List<Node> nodes = new ArrayList<>();
    private final List<Deleted> deletedReferences = new ArrayList<>();
    /** "moduleId:face:portNumber" -> connection */
    private final Map<String, Conn> connections = new LinkedHashMap<>();
    private long nextId = 1;

    public static void main(String[] args) throws IOException {
        int port = 9093;
        Path folder = Path.of("central-data");
        for (int i = 0; i + 1 < args.length; i += 2) {
            if (args[i].equals("--port")) {
                port = Integer.parseInt(args[i + 1]);
            } else if (args[i].equals("--data")) {
                folder = Path.of(args[i + 1]);
            }
        }
        CentralServer central = new CentralServer(folder);
        central.listen(port);
        System.out.println("central server stand-in on port " + central.getPort() + ", files in " + folder.toAbsolutePath());
    }

    public CentralServer(Path folder) throws IOException {
        this.folder = Files.createDirectories(folder);
    }

    /** Starts answering on the port (0: any free port); after stop it can listen again, data kept. */
    public void listen(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            synchronized (this) {
                reply = route(exchange, exchange.getRequestURI().getPath().substring("/api/".length()));
            }
        } catch (Refused e) {
            reply = new Reply(e.status, e.getMessage());
        } catch (RuntimeException | IOException e) {
            reply = new Reply(400, String.valueOf(e));
        }
        System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + reply.status);
        byte[] body = reply.body;
        exchange.getResponseHeaders().set("Content-Type", reply.contentType);
        exchange.sendResponseHeaders(reply.status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private Reply route(HttpExchange exchange, String call) throws IOException {
        if (call.equals("connect")) {
            return connect(token(exchange), MAPPER.readTree(exchange.getRequestBody()));
        }
        if (call.startsWith("synchronize/files/")) {
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            return file(call.substring("synchronize/files/".length()), query.get("clientId"), query.get("syncId"));
        }
        Map<String, Part> form = multipart(exchange);
        switch (call) {
            case "synchronize/start":
                return start(token(exchange), form.get("clientId").text(), form.get("licenseKey").text());
            case "synchronize/heartBeat":
                sync(form).beat = Instant.now();
                return new Reply(200, "");
            case "synchronize/loadSZRM":
                return loadSZRM(sync(form), form.get("file"));
            case "synchronize/loadModuleRef":
                return loadModuleRef(sync(form), form.get("file"));
            case "synchronize/loadConnectionData":
                return loadConnectionData(sync(form), form.get("file"));
            case "synchronize/complete":
                Sync sync = sync(form);
                lastSyncs.put(sync.client, sync.started);
                running = null;
                return new Reply(200, "");
            case "synchronize/abort":
                syncs.remove(sync(form).id);
                running = null;
                return new Reply(200, "");
            default:
                return new Reply(404, "no such call: " + call);
        }
    }

    private Reply connect(String[] token, JsonNode licence) {
        if (token == null) {
            throw new Refused(401, "no client token");
        }
        boolean canSync = "pro+".equalsIgnoreCase(licence.path("licenseType").asText())
                && millis(licence.get("expiryDate")) > System.currentTimeMillis()
                && token[0].equals(licence.path("licenseKey").asText());
        Boolean known = registered.put(token[1], canSync);
        return new Reply(known == null ? 201 : 200, String.valueOf(canSync), "application/json");
    }

    private Reply start(String[] token, String client, String licenseKey) {
        if (token == null || !token[0].equals(licenseKey) || !token[1].equals(client)
                || Boolean.FALSE.equals(registered.get(client))) {
            throw new Refused(401, "client not allowed to synchronise");
        }
        Instant now = Instant.now();
        if (running != null && running.beat.plus(HEARTBEAT_TIMEOUT).isAfter(now)) {
            throw new Refused(226, "a synchronisation is running");
        }
        running = new Sync(UUID.randomUUID(), client, now);
        syncs.put(running.id, running);
        Instant last = lastSyncs.getOrDefault(client, Instant.ofEpochMilli(1));
        ObjectNode answer = MAPPER.createObjectNode()
                .put("syncId", running.id.toString())
                .put("syncDate", ZonedDateTime.ofInstant(last, ZoneId.of("GMT")).toString());
        return new Reply(200, answer.toString(), "application/json");
    }

    /** The running sync named by the form's syncId (and clientId, when sent). */
    private Sync sync(Map<String, Part> form) {
        Sync sync = form.containsKey("syncId") ? syncs.get(UUID.fromString(form.get("syncId").text())) : null;
        if (sync == null || sync != running
                || (form.containsKey("clientId") && !form.get("clientId").text().equals(sync.client))) {
            throw new Refused(404, "no such synchronisation running");
        }
        sync.beat = Instant.now();
        return sync;
    }

    private Reply loadSZRM(Sync sync, Part file) throws IOException {
        JsonNode data = MAPPER.readTree(keep(sync, file));
        ArrayNode list = MAPPER.createArrayNode();
        try {
            for (JsonNode site : data.path("sites")) {
                Node s = merge(sync, "SITE", null, null, site, list);
                for (JsonNode zone : site.path("zones")) {
                    Node z = merge(sync, "ZONE", s.id, null, zone, list);
                    Map<Long, Node> racks = new HashMap<>();
                    for (JsonNode rack : zone.path("racks")) {
                        racks.put(rack.path("id").asLong(), merge(sync, "RACK", z.id, null, rack, list));
                    }
                    for (JsonNode module : zone.path("modules")) {
                        JsonNode rack = module.get("rack");
                        Long rackId = null;
                        if (rack != null && !rack.isNull()) {
                            Node r = racks.get(rack.path("id").asLong());
                            rackId = (r != null ? r : merge(sync, "RACK", z.id, null, rack, list)).id;
                        }
                        merge(sync, "MODULE", z.id, rackId, module, list);
                    }
                }
            }
        } catch (Refused e) {
            running = null;
            throw e;
        }
        for (JsonNode reference : data.path("deletedReferences")) {
            Node node = find(reference.path("referenceType").asText(), reference.path("refenceUuid").asText());
            if (node != null && isNewer(reference.get("dateModified"), node.dateModified)) {
                remove(node);
            }
            deletedReferences.add(new Deleted(reference, sync));
        }
        ObjectNode answer = MAPPER.createObjectNode();
        answer.set("list", list);
        return new Reply(200, answer.toString(), "application/json");
    }

    /** Finds the uploaded item by uuid, else by name under the parent, and takes the newer change. */
    private Node merge(Sync sync, String type, Long parent, Long rack, JsonNode item, ArrayNode list) {
        String name = item.path("name").asText();
        String barcode = item.hasNonNull("barcode") ? item.get("barcode").asText() : null;
        Node node = find(type, item.path("uuid").asText());
        if (node == null) {
            node = named(type, parent, rack, name);
        }
        if (node == null) {
            node = new Node(type, nextId++, item.hasNonNull("uuid") ? UUID.fromString(item.get("uuid").asText()) : UUID.randomUUID());
            node.parent = parent;
            node.rack = rack;
            node.dateCreated = item.get("dateCreated");
            node.name = name;
            node.barcode = barcode;
            node.dateModified = item.get("dateModified");
            node.changedBy(sync);
            nodes.add(node);
        } else if (isNewer(item.get("dateModified"), node.dateModified)) {
            if (!node.name.equals(name) && named(type, node.parent, node.rack, name) != null) {
                throw new Refused(409, MAPPER.createObjectNode().put("type", type.toLowerCase())
                        .put("id", item.path("id").asLong()).put("name", name).toString());
            }
            node.name = name;
            node.barcode = barcode;
            node.dateModified = item.get("dateModified");
            node.changedBy(sync);
        } else if (!node.name.equals(name) || !Objects.equals(node.barcode, barcode)) {
            sync.sendBack.put(node, true);
        }
        list.addObject().put("type", type).put("sourceId", item.path("id").asLong()).put("centralUuid", node.uuid.toString());
        return node;
    }

    private Node find(String type, String uuid) {
        for (Node node : nodes) {
            if (node.type.equals(type) && node.uuid.toString().equalsIgnoreCase(uuid)) {
                return node;
            }
        }
        return null;
    }

    private Node find(long id) {
        for (Node node : nodes) {
            if (node.id == id) {
                return node;
            }
        }
        return null;
    }

    private Node named(String type, Long parent, Long rack, String name) {
        for (Node node : nodes) {
            if (node.type.equals(type) && Objects.equals(node.parent, parent) && node.name.equals(name)
                    && (!type.equals("MODULE") || Objects.equals(node.rack, rack))) {
                return node;
            }
        }
        return null;
    }

    /** Removes the item with what lies in it: zones, racks, modules and their connections. */
    private void remove(Node node) {
        nodes.remove(node);
        for (Node child : new ArrayList<>(nodes)) {
            if (nodes.contains(child) && (Objects.equals(child.parent, node.id) || Objects.equals(child.rack, node.id))) {
                remove(child);
            }
        }
        connections.values().removeIf(conn -> conn.module == node.id);
    }

    private Reply loadModuleRef(Sync sync, Part file) throws IOException {
        for (JsonNode ref : MAPPER.readTree(keep(sync, file)).path("moduleRefs")) {
            sync.moduleUuids.put(ref.path("srcModuleId").asLong(), ref.path("uuid").asText());
        }
        return new Reply(200, "");
    }

    private Reply loadConnectionData(Sync sync, Part file) throws IOException {
        for (String line : new String(keep(sync, file), StandardCharsets.UTF_8).split("\r?\n")) {
            if (!line.isBlank()) {
                mergeConnection(sync, csv(line));
            }
        }
        ObjectNode answer = MAPPER.createObjectNode()
                .put("szrmFile", "central-szrm." + sync.id + ".json")
                .put("mrefFile", "central-module-ref." + sync.id + ".json")
                .put("connFile", "central-connection." + sync.id + ".csv");
        writeChanges(sync, answer.get("szrmFile").asText(), answer.get("mrefFile").asText(), answer.get("connFile").asText());
        return new Reply(200, answer.toString(), "application/json");
    }

    private void mergeConnection(Sync sync, String[] values) {
        Node module = find("MODULE", sync.moduleUuids.get(Long.parseLong(values[0])));
        if (module == null) {
            return;
        }
        values[0] = String.valueOf(module.id);
        String key = module.id + ":" + values[3] + ":" + values[4];
        Conn old = connections.get(key);
        if (old != null && scan(values).compareTo(scan(old.values)) <= 0) {
            if (!old.values[2].equals(values[2]) || !old.values[8].equals(values[8])) {
                sync.sendBack.put(old, true);
            }
            return;
        }
        Conn conn = new Conn(old != null ? old.id : nextId++, module.id, values);
        conn.changedBy(sync);
        connections.put(key, conn);
        if (conn.values[2].isEmpty()) {
            return;
        }
        for (Conn other : connections.values()) {
            if (other != conn && other.values[2].equals(conn.values[2])) {
                // the barcode stays on the port with the newer scan
                Conn loser = scan(other.values).compareTo(scan(conn.values)) < 0 ? other : conn;
                Conn winner = loser == other ? conn : other;
                loser.values[2] = "";
                loser.values[8] = winner.values[8];
                loser.changedBy(null);
            }
        }
    }

    /** Writes what this host gets: items changed by others since its last sync, and those its upload lost to. */
    private void writeChanges(Sync sync, String szrmFile, String mrefFile, String connFile) throws IOException {
        Instant since = lastSyncs.get(sync.client);
        Set<Node> modules = new LinkedHashSet<>();
        StringBuilder csv = new StringBuilder();
        ArrayNode moduleRefs = MAPPER.createArrayNode();
        for (Conn conn : connections.values()) {
            if (conn.isFor(sync, since)) {
                String[] v = conn.values;
                csv.append(String.join(",", String.valueOf(conn.module), String.valueOf(conn.id), quote(v[2]), v[3], v[4], v[5],
                        quote(v[6]), v[7], v[8], v[9])).append(",\n");
                Node module = find(conn.module);
                if (modules.add(module)) {
                    moduleRefs.addObject().put("id", modules.size()).put("srcModuleId", module.id)
                            .put("uuid", module.uuid.toString()).putNull("dstModuleId");
                }
            }
        }
        Set<Node> wanted = new LinkedHashSet<>(modules);
        for (Node node : nodes) {
            if (node.isFor(sync, since)) {
                wanted.add(node);
            }
        }
        for (Node node : new ArrayList<>(wanted)) {
            for (Long up = node.rack; up != null; up = find(up).parent) {
                wanted.add(find(up));
            }
            for (Long up = node.parent; up != null; up = find(up).parent) {
                wanted.add(find(up));
            }
        }
        ObjectNode szrm = MAPPER.createObjectNode();
        szrm.set("sites", children(wanted, "SITE", null));
        ArrayNode deleted = szrm.putArray("deletedReferences");
        for (Deleted reference : deletedReferences) {
            if (reference.isFor(sync, since)) {
                deleted.add(reference.json);
            }
        }
        ObjectNode mref = MAPPER.createObjectNode();
        mref.set("moduleRefs", moduleRefs);
        Path dir = Files.createDirectories(folder.resolve(sync.id.toString()));
        Files.writeString(dir.resolve(szrmFile), szrm.toString());
        Files.writeString(dir.resolve(mrefFile), mref.toString());
        Files.writeString(dir.resolve(connFile), csv);
        sync.files.addAll(List.of(szrmFile, mrefFile, connFile));
    }

    /** The wanted items of the type under the parent, as the host's SZRM file nests them. */
    private ArrayNode children(Set<Node> wanted, String type, Long parent) {
        ArrayNode array = MAPPER.createArrayNode();
        for (Node node : nodes) {
            if (node.type.equals(type) && Objects.equals(node.parent, parent) && wanted.contains(node)) {
                ObjectNode item = node.toJson();
                if (type.equals("SITE")) {
                    item.set("zones", children(wanted, "ZONE", node.id));
                } else if (type.equals("ZONE")) {
                    item.set("racks", children(wanted, "RACK", node.id));
                    item.set("modules", children(wanted, "MODULE", node.id));
                } else if (type.equals("MODULE")) {
                    item.put("inSession", false);
                    if (node.rack != null) {
                        item.set("rack", find(node.rack).toJson());
                    }
                }
                array.add(item);
            }
        }
        return array;
    }

    private Reply file(String name, String client, String syncId) throws IOException {
        Sync sync = syncId == null ? null : syncs.get(UUID.fromString(syncId));
        if (sync == null || !sync.client.equals(client) || !sync.files.contains(name)) {
            throw new Refused(404, "no such file: " + name);
        }
        return new Reply(200, Files.readAllBytes(folder.resolve(sync.id.toString()).resolve(name)), "application/octet-stream");
    }

    /** Keeps the uploaded file under the sync's folder and returns its content. */
    private byte[] keep(Sync sync, Part file) throws IOException {
        if (file == null) {
            throw new Refused(400, "no file");
        }
        Path dir = Files.createDirectories(folder.resolve(sync.id.toString()));
        Files.write(dir.resolve(Path.of(file.filename == null ? "upload" : file.filename).getFileName()), file.data);
        return file.data;
    }

    private static String[] token(HttpExchange exchange) {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        String[] token = authorization == null ? new String[0] : authorization.split(":", -1);
        return token.length == 2 && !token[0].isEmpty() && !token[1].isEmpty() ? token : null;
    }

    private static boolean isNewer(JsonNode time, JsonNode than) {
        return seconds(time) != null && (seconds(than) == null || seconds(time).compareTo(seconds(than)) > 0);
    }

    /** A timestamp as the hosts write it (seconds with fraction), or as ISO text. */
    private static BigDecimal seconds(JsonNode time) {
        if (time == null || time.isNull()) {
            return null;
        }
        if (time.isNumber()) {
            return time.decimalValue();
        }
        Instant instant = ZonedDateTime.parse(time.asText()).toInstant();
        return BigDecimal.valueOf(instant.getEpochSecond()).add(BigDecimal.valueOf(instant.getNano(), 9));
    }

    private static long millis(JsonNode date) {
        if (date == null || date.isNull()) {
            return 0;
        }
        return date.isNumber() ? date.asLong() : OffsetDateTime.parse(date.asText()).toInstant().toEpochMilli();
    }

    /** The scan time column as Derby writes it; a missing one counts as oldest. */
    private static Timestamp scan(String[] values) {
        return values[8].isEmpty() ? new Timestamp(0) : Timestamp.valueOf(values[8]);
    }

    /** The ten columns of a connection line: commas between, text in double quotes. */
    private static String[] csv(String line) {
        List<String> fields = new ArrayList<>();
        StringBuilder field = new StringBuilder();
        boolean quoted = false;
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            if (quoted && c == '"' && i + 1 < line.length() && line.charAt(i + 1) == '"') {
                field.append(c);
                i++;
            } else if (c == '"') {
                quoted = !quoted;
            } else if (c == ',' && !quoted) {
                fields.add(field.toString());
                field.setLength(0);
            } else {
                field.append(c);
            }
        }
        fields.add(field.toString());
        return Arrays.copyOf(fields.toArray(new String[0]), 10);
    }

    private static String quote(String text) {
        return "\"" + text.replace("\"", "\"\"") + "\"";
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> query = new HashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length < 2 ? "" : URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
        }
        return query;
    }

    /** The parts of a multipart/form-data body by name. */
    private static Map<String, Part> multipart(HttpExchange exchange) throws IOException {
        String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        int at = type.indexOf("boundary=");
        if (at < 0) {
            throw new Refused(400, "multipart/form-data expected");
        }
        String boundary = type.substring(at + "boundary=".length()).split(";")[0].replace("\"", "").trim();
        byte[] body = ("\r\n" + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1))
                .getBytes(StandardCharsets.ISO_8859_1);
        byte[] delimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        Map<String, Part> parts = new HashMap<>();
        int at2 = indexOf(body, delimiter, 0);
        while (at2 >= 0 && at2 + delimiter.length + 1 < body.length && body[at2 + delimiter.length] != '-') {
            int headersStart = at2 + delimiter.length + 2;
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersStart);
            String headers = new String(body, headersStart, headersEnd - headersStart, StandardCharsets.UTF_8);
            int next = indexOf(body, delimiter, headersEnd + 4);
            parts.put(attribute(headers, "name"),
                    new Part(attribute(headers, "filename"), Arrays.copyOfRange(body, headersEnd + 4, next)));
            at2 = next;
        }
        return parts;
    }

    private static String attribute(String headers, String name) {
        int at = headers.indexOf("; " + name + "=\"");
        if (at < 0) {
            return null;
        }
        int start = at + name.length() + 4;
        return headers.substring(start, headers.indexOf('"', start));
    }

    private static int indexOf(byte[] data, byte[] part, int from) {
        for (int i = from; i <= data.length - part.length; i++) {
            int j = 0;
            while (j < part.length && data[i + j] == part[j]) {
                j++;
            }
            if (j == part.length) {
                return i;
            }
        }
        return -1;
    }

    private record Part(String filename, byte[] data) {
        String text() {
            return new String(data, StandardCharsets.UTF_8);
        }
    }

    private static class Reply {
        final int status;
        final byte[] body;
        final String contentType;

        Reply(int status, String body) {
            this(status, body, "text/plain");
        }

        Reply(int status, String body, String contentType) {
            this(status, body.getBytes(StandardCharsets.UTF_8), contentType);
        }

        Reply(int status, byte[] body, String contentType) {
            this.status = status;
            this.body = body;
            this.contentType = contentType;
        }
    }

    /** A call refused with this status and message as the body. */
    private static class Refused extends RuntimeException {
        final int status;

        Refused(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private static class Sync {
        final UUID id;
        final String client;
        final Instant started;
        Instant beat;
        final Map<Long, String> moduleUuids = new HashMap<>();
        /** items this sync's upload lost to newer data, handed back to the host */
        final Map<Object, Boolean> sendBack = new IdentityHashMap<>();
        final List<String> files = new ArrayList<>();

        Sync(UUID id, String client, Instant started) {
            this.id = id;
            this.client = client;
            this.started = started;
            this.beat = started;
        }
    }

    /** What changed when and through which host (none: changed by this server). */
    private abstract static class Changed {
        Instant changed;
        String origin;

        void changedBy(Sync sync) {
            changed = Instant.now();
            origin = sync == null ? null : sync.client;
        }

        boolean isFor(Sync sync, Instant since) {
            return sync.sendBack.containsKey(this)
                    || (since == null || changed.isAfter(since)) && !sync.client.equals(origin);
        }
    }

    private static class Node extends Changed {
        final String type;
        final long id;
        final UUID uuid;
        Long parent;
        Long rack;
        String name;
        String barcode;
        JsonNode dateCreated;
        JsonNode dateModified;

        Node(String type, long id, UUID uuid) {
            this.type = type;
            this.id = id;
            this.uuid = uuid;
        }

        ObjectNode toJson() {
            ObjectNode json = MAPPER.createObjectNode().put("id", id).put("name", name).put("uuid", uuid.toString());
            if (type.equals("RACK") || type.equals("MODULE")) {
                json.put("barcode", barcode);
            }
            json.set("dateCreated", dateCreated);
            json.set("dateModified", dateModified);
            return json;
        }
    }

    private static class Deleted extends Changed {
        final JsonNode json;

        Deleted(JsonNode json, Sync sync) {
            this.json = json;
            changedBy(sync);
        }
    }

    private static class Conn extends Changed {
        final long id;
        final long module;
        /** module id, id, barcode, face, port number, index, cable id, cable type, scan time, change time */
        final String[] values;

        Conn(long id, long module, String[] values) {
            this.id = id;
            this.module = module;
            this.values = values;
            values[1] = String.valueOf(id);
        }
    }
}
