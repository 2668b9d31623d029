/*
 * Runs one client-side synchronization pass with a central server over HTTP. startSynchronize
 * applies stored local deletions, builds the central base URL, posts a start request and launches
 * a heartbeat thread. The SZRM delta (sites, zones, racks and modules changed since the last sync)
 * is written to JSON and uploaded, and changed connections are exported as CSV together with a
 * module reference JSON. The server answers the connection upload with three file names, which are
 * downloaded and applied in turn: reference data, temporary module references, then connections
 * merged through native SQL on temp_conn. The static syncStatus, the syncAbort flag, syncId and
 * centralServerGeneratedUrl are shared by every step: each upload or download returns early unless
 * the status is processing, and syncComplete needs fulfilled.
 */
package com.cytatix.rapidid.sync;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.json.JsonMapper;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.cytatix.rapidid.Settings;
import com.cytatix.rapidid.config.AppConfig;
import com.cytatix.rapidid.context.GlobalContext;
import com.cytatix.rapidid.db.Backup;
import com.cytatix.rapidid.db.ConnectionRepository;
import com.cytatix.rapidid.db.DeletedReference;
import com.cytatix.rapidid.db.DeletedReferenceRepository;
import com.cytatix.rapidid.db.Module;
import com.cytatix.rapidid.db.ModuleRepository;
import com.cytatix.rapidid.db.Rack;
import com.cytatix.rapidid.db.RackRepository;
import com.cytatix.rapidid.db.Site;
import com.cytatix.rapidid.db.SiteRepository;
import com.cytatix.rapidid.db.SyncHistory;
import com.cytatix.rapidid.db.SyncTable;
import com.cytatix.rapidid.db.SyncTableRepository;
import com.cytatix.rapidid.db.SynchHistoryRepository;
import com.cytatix.rapidid.db.ZoneEntity;
import com.cytatix.rapidid.db.ZoneRepository;
import com.cytatix.rapidid.dr.EntityManagerF;
import com.cytatix.rapidid.ds.DeleteUtil;
import com.cytatix.rapidid.enums.ReferenceType;
import com.cytatix.rapidid.tempdb.TempCheckRepository;
import com.cytatix.rapidid.tempdb.TempConnRepository;
import com.cytatix.rapidid.tempdb.TempImpliedRepository;
import com.cytatix.rapidid.tempdb.TempModuleRef;
import com.cytatix.rapidid.tempdb.TempModuleRefRepository;
import com.cytatix.rapidid.util.CurrentLicense;

import jakarta.persistence.EntityManager;
import jakarta.persistence.Query;
import jakarta.persistence.TransactionRequiredException;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;

import javax.sql.DataSource;

import org.apache.commons.io.FileUtils;
import org.apache.http.HttpEntity;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Component;

/**
 * Spring bean whose instance fields hold the state of the sync in progress, such as syncId, the
 * central URL, the abort flag and the heartbeat thread. A second run started on the same bean
 * overwrites these fields.
 */
@Component
public class Synchronize {
    private static final Logger logger = LoggerFactory.getLogger(Synchronize.class);

    /**
     * Used verbatim as the whole base URL when Settings holds no central address; in that case the
     * protocol and port properties are ignored.
     */
    @Value("${rpc.centralserver.url}")
    private String centralServerUrl;
    /**
     * Scheme placed in front of a configured central address. A null or empty value falls back to
     * https.
     */
    @Value("${rpc.centralserver.protocol}")
    private String protocol;
    /**
     * Appended as ":port" unless it is null or exactly "443", so the default HTTPS port is left
     * out of the URL.
     */
    @Value("${rpc.centralserver.port}")
    private String port;
    private final SiteRepository siteRepository;
    private final ZoneRepository zoneRepository;
    private final ModuleRepository moduleRepository;
    private final RackRepository rackRepository;
    private final DeletedReferenceRepository deletedReferenceRepository;
    /**
     * Set by the constructor and again by the setter below; loadConnections takes a raw JDBC
     * connection from it for the bulk import.
     */
    private DataSource dataSource;
    /**
     * Written only by szrmDataResponseHandler, which marks the SZRM upload as successful after a
     * 2xx answer.
     */
    private SynchronizeStatus synchronizeStatus;
    /**
     * Taken from the server's answer in startSynchronize. It is sent with every later request and
     * is part of the name of each local sync file.
     */
    private UUID syncId;
    /**
     * Built by startSynchronize. Every later request is prefixed with it, so startSynchronize must
     * run before any upload, download or abort.
     */
    private String centralServerGeneratedUrl;
    private final ConnectionRepository connectionRepository;
    /**
     * Static, so it is shared class-wide and starts as idle. Upload and download methods proceed
     * only while it is processing, and syncComplete only when it is fulfilled. It is changed only
     * through setSyncStatus.
     */
    private static SyncStatus syncStatus = SyncStatus.idle;
    /**
     * Replaced on each startSynchronizeRunner; abortSynchronizeRunner dereferences it, so a runner
     * must have been started first.
     */
    private SyncRunner syncRunner;
    private final DataExchanged exchanged;
    private final DataPeriod dataPeriod;
    private final SyncResponse syncResponse;
    private final SynchHistoryRepository synchHistoryRepository;
    /**
     * Set by abortSynchronizeRunner and cleared by startSynchronize. Each upload and download
     * checks it first, and postMessageToCentral uses it to record the aborted state in
     * syncResponse.
     */
    private boolean syncAbort = false;
    private final SyncTableRepository syncTableRepository;
    /**
     * Injected through setDeleteUtil and used by cleanDeletedReferences; loadSZRM uses
     * DeleteUtil.getInstance() instead.
     */
    private DeleteUtil deleteUtil;

    @Autowired
    public Synchronize(
            SiteRepository siteRepository,
            ZoneRepository zoneRepository,
            ModuleRepository moduleRepository,
            DataSource dataSource,
            RackRepository rackRepository,
            DeletedReferenceRepository deletedReferenceRepository,
            ConnectionRepository connectionRepository,
            SynchHistoryRepository synchHistoryRepository,
            SyncTableRepository syncTableRepository
    ) {
        this.siteRepository = siteRepository;
        this.zoneRepository = zoneRepository;
        this.moduleRepository = moduleRepository;
        this.dataSource = dataSource;
        this.rackRepository = rackRepository;
        this.deletedReferenceRepository = deletedReferenceRepository;
        this.connectionRepository = connectionRepository;
        this.synchHistoryRepository = synchHistoryRepository;
        this.syncTableRepository = syncTableRepository;
        // The three report objects are created once per bean and reused across syncs, so the
        // getters below hand out the same instances every time.
        this.exchanged = new DataExchanged();
        this.dataPeriod = new DataPeriod();
        this.syncResponse = new SyncResponse();
        this.syncResponse.setErrorCode(0);
        // Copies the static status as it stands when the bean is built, normally idle. In this
        // class only postMessageToCentral changes the state name again, on abort.
        this.syncResponse.setSyncState(syncStatus.name());
    }

    /**
     * Setter injection replaces the DataSource given to the constructor.
     */
    @Autowired
    public void setDataSource(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    /**
     * Spring can inject through this private method; nothing else in the class calls it.
     */
    @Autowired
    private void setSynchronizeStatus(SynchronizeStatus status) {
        this.synchronizeStatus = status;
    }

    public void setSyncId(UUID syncId) {
        this.syncId = syncId;
    }

    public static SyncStatus getSyncStatus() {
        return syncStatus;
    }

    public static void setSyncStatus(SyncStatus syncStatus) {
        Synchronize.syncStatus = syncStatus;
    }

    public DataExchanged getDataExchanged() {
        return exchanged;
    }

    public DataPeriod getDataPeriod() {
        return dataPeriod;
    }

    public SyncResponse getSyncResponse() {
        return syncResponse;
    }

    /**
     * Starts the runner thread first and then backs up the database on the calling thread, so the
     * two run at the same time. A backup failure is only logged and does not stop the runner that
     * is already running.
     */
    public void startSynchronizeRunner(ZonedDateTime lastSync) {
        syncRunner = new SyncRunner(this, lastSync, synchHistoryRepository);
        syncRunner.start();

        // Let's take this opportunity to backup the database
        Backup backup = new Backup();
        try {
            backup.backupDatabase();
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
    }

    /**
     * Delegates to getLastSyncDate, which never returns null and falls back to 1 ms after the
     * epoch.
     */
    public ZonedDateTime getLastSync() {
        return getLastSyncDate();
    }

    /**
     * The flag is set before anything else, so any upload or download checked after this point
     * returns early. The heartbeat and the runner are stopped, then central is told. Because the
     * flag is already set, postMessageToCentral marks syncResponse aborted once the server
     * accepts. An IOException from that post is rethrown unchecked. Both syncHeartBeat and
     * syncRunner must already exist.
     */
    public void abortSynchronizeRunner() {
        syncAbort = true;
        stopHeartBeat();
        syncRunner.abortSync();
        try {
            postMessageToCentral("/api/synchronize/abort");
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * On a 2xx status, records upload success and parses the body as an SZRMResponse. Any other
     * status throws a ClientProtocolException whose message is the raw response body, so the
     * server's error text reaches the caller.
     */
    ResponseHandler<SZRMResponse> szrmDataResponseHandler = response -> {
        int status = response.getStatusLine().getStatusCode();
        if (status >= 200 && status < 300) {
            synchronizeStatus.setSzrmUploadSuccess(true);
            Object content = response.getEntity().getContent();
            SZRMResponse data = null;
            // JavaTimeModule is registered so java.time fields in the response can be
            // deserialized.
            ObjectMapper mapper = new ObjectMapper().registerModule(new JavaTimeModule());

            if (content != null) {
                data = mapper.readValue(response.getEntity().getContent().readAllBytes(), SZRMResponse.class);
            }
            return data;
        } else {
            throw new ClientProtocolException(new String(response.getEntity().getContent().readAllBytes()));
        }
    };

    /**
     * Only the status matters to callers. A 2xx answer returns an empty string when there is an
     * entity and null when there is none; any other status throws.
     */
    ResponseHandler<String> responseHandler = response -> {
        int status = response.getStatusLine().getStatusCode();
        if (status >= 200 && status < 300) {
            HttpEntity entity = response.getEntity();
            return entity != null ? "" : null;
        } else {
            throw new ClientProtocolException("Unexpected response status: " + status);
        }
    };

    /**
     * Parses the 2xx body into SyncFiles, the three file names that uploadConnectionData then
     * downloads and applies.
     */
    ResponseHandler<SyncFiles> connectionResponseHandler = response -> {
        int status = response.getStatusLine().getStatusCode();
        if (status >= 200 && status < 300) {
            ObjectMapper mapper = new ObjectMapper();
            return mapper.readValue(response.getEntity().getContent(), SyncFiles.class);
        } else {
            throw new ClientProtocolException("Unexpected response status: " + status);
        }
    };

    /**
     * Accepts exactly 200, not other 2xx codes. HttpStatus.valueOf throws IllegalArgumentException
     * for a code Spring has no constant for.
     */
    ResponseHandler<SyncStartData> startSynchHandler = response -> {
        HttpStatus status = HttpStatus.valueOf(response.getStatusLine().getStatusCode());
        if (status.equals(HttpStatus.OK)) {
            ObjectMapper mapper = new ObjectMapper();
            return mapper.readValue(response.getEntity().getContent(), SyncStartData.class);
        } else {
            throw new ClientProtocolException("Unexpected response status: " + status);
        }
    };

    /**
     * Replays each stored deleted reference against local data. The entity is looked up by UUID,
     * and the first match is passed to deleteUtil with the flag false; references with no local
     * match are skipped. The reference rows themselves stay in the table; loadSZRM clears them
     * later.
     */
    private void cleanDeletedReferences() {
        // The cast holds only if the repository's findAll returns a List.
        List<DeletedReference> deletedReferences = (List<DeletedReference>) deletedReferenceRepository.findAll();

        for (DeletedReference deletedReference : deletedReferences) {
            if (deletedReference.getReferenceType().equals(ReferenceType.SITE)) {
                List<Site> sites = siteRepository.findByUuid(deletedReference.getRefenceUuid());
                if (!sites.isEmpty()) {
                    Site site = sites.get(0);
                    deleteUtil.deleteSite(site, false);
                }
            } else if (deletedReference.getReferenceType().equals(ReferenceType.ZONE)) {
                List<ZoneEntity> zones = zoneRepository.findByUuid(deletedReference.getRefenceUuid());
                if (!zones.isEmpty()) {
                    ZoneEntity zone = zones.get(0);
                    deleteUtil.deleteZone(zone, false);
                }
            } else if (deletedReference.getReferenceType().equals(ReferenceType.RACK)) {
                List<Rack> racks = rackRepository.findByUuid(deletedReference.getRefenceUuid());
                if (!racks.isEmpty()) {
                    Rack rack = racks.get(0);
                    deleteUtil.deleteRack(rack, false);
                }
            } else if (deletedReference.getReferenceType().equals(ReferenceType.MODULE)) {
                List<Module> modules = moduleRepository.findByUuid(deletedReference.getRefenceUuid());
                if (!modules.isEmpty()) {
                    Module module = modules.get(0);
                    deleteUtil.deleteModule(module, false);
                }
            }
        }
    }

    public SyncStartData startSynchronize(ZonedDateTime syncDate) throws IOException {

        // Runs before the start request, so entities recorded as deleted are removed locally
        // before any delta is built.
        cleanDeletedReferences();

        // Clears an abort left over from an earlier run; otherwise every upload in this run would
        // return at once.
        syncAbort = false;
        String centralAddress = Settings.getCentralAddress();
        StringBuilder builder = new StringBuilder();
        if (centralAddress == null || centralAddress.isEmpty()) {
            builder.append(centralServerUrl);
        } else {
            if (protocol == null || protocol.isEmpty()) {
                builder.append("https://");
            } else {
                builder.append(protocol).append("://");
            }
            builder.append(centralAddress.trim());
            if (port != null && !port.equals("443")) {
                builder.append(":").append(port);
            }
        }
        centralServerGeneratedUrl = builder.toString();

        // HttpClients.createSystem builds a client configured from JVM system properties, such as
        // proxy settings.
        CloseableHttpClient httpClient = HttpClients.createSystem();

        HttpPost httpPost = new HttpPost(centralServerGeneratedUrl + "/api/synchronize/start");
        MultipartEntityBuilder meb = MultipartEntityBuilder.create();
        // A null date is replaced by 1 ms after the epoch in GMT, the same fallback
        // getLastSyncDate uses, so the server gets a valid date that covers everything.
        ZonedDateTime sDate = Objects.requireNonNullElseGet(syncDate, () -> {
            return ZonedDateTime.ofInstant(Instant.ofEpochMilli(1), ZoneId.of("GMT"));
        });

        logger.info("Current date and time     : {}", ZonedDateTime.now());
        logger.info("Starting synchronize with : {}", centralServerGeneratedUrl);
        logger.info("Sync Parameters : clientId = {}, syncDate = {}, version = {}",
                GlobalContext.getGlobalContext().getHostId().toString(),
                sDate,
                AppConfig.getAppConfig().getVersion()
        );

        HttpEntity httpEntity = meb
                .addTextBody("clientId", GlobalContext.getGlobalContext().getHostId().toString())
                .addTextBody("syncDate", sDate.toString())
                .addTextBody("licenseKey", CurrentLicense.getLicense().getLicenseKey().toString())
                .addTextBody("clientVersion", AppConfig.getAppConfig().getVersion())
                .build();

        httpPost.setEntity(httpEntity);
        // The sync token is sent as the Authorization value exactly as stored; no scheme prefix is
        // added here.
        httpPost.addHeader("Authorization", GlobalContext.getGlobalContext().getSyncToken());
        // Blocks until the server answers. Any status other than 200 throws before syncId is
        // replaced and before a heartbeat starts.
        SyncStartData syncStartData = httpClient.execute(httpPost, startSynchHandler);
        syncId = syncStartData.getSyncId();
        // The heartbeat starts only after a successful start, and it copies syncId, so syncId must
        // be assigned first.
        startHeartBeat(centralServerGeneratedUrl);
        return syncStartData;
    }

    /**
     * Accepts only status 200; any other status throws a ClientProtocolException.
     */
    ResponseHandler<Integer> postMessageToCentralHandler = response -> {
        HttpStatus status = HttpStatus.valueOf(response.getStatusLine().getStatusCode());
        if (status.equals(HttpStatus.OK)) {
            return 0;
        } else {
            throw new ClientProtocolException("Unexpected response status: " + status);
        }
    };

    /**
     * Posts only the syncId to the given endpoint; in this class it is used for the abort call.
     * The aborted state and its GMT time are written to syncResponse only after the server
     * accepts, so a failed post leaves syncResponse unchanged.
     */
    private void postMessageToCentral(String apiEndPoint) throws IOException {
        CloseableHttpClient httpClient = HttpClients.createSystem();
        HttpPost httpPost = new HttpPost(centralServerGeneratedUrl + apiEndPoint);
        MultipartEntityBuilder meb = MultipartEntityBuilder.create();
        HttpEntity httpEntity = meb
                .addTextBody("syncId", String.valueOf(syncId))
                .build();
        httpPost.setEntity(httpEntity);
        httpPost.addHeader("Authorization", GlobalContext.getGlobalContext().getSyncToken());
        httpClient.execute(httpPost, postMessageToCentralHandler);
        if (syncAbort) {
            syncResponse.setSyncState(SyncStatus.aborted.name());
            syncResponse.setAbortedAt(ZonedDateTime.now(ZoneId.of("GMT")));
        }
    }

    /**
     * Resolves a site from a downloaded file to a local row. With no UUID it matches by name or
     * inserts the site with a fresh random UUID. With an unknown UUID it matches by name or
     * inserts the site keeping that UUID. With a known UUID it renames only when the names differ
     * and the incoming date is newer, or the local date is null. The returned local site becomes
     * the parent for the zones.
     */
    private Site updateSite(Site site) throws IOException {
        Site s1 = null;
        if (site.getUuid() == null) {
            Site s = siteRepository.findByName(site.getName());
            if (s == null) {
                site.setUuid(UUID.randomUUID());
                // The id came from the downloaded file, so it is cleared and save inserts a new
                // row instead of overwriting whatever local row has that id.
                site.setId(null);
                siteRepository.save(site);
                s1 = site;
            } else {
                s1 = s;
            }
        } else {
            List<Site> s2s = siteRepository.findByUuid(site.getUuid());
            if (s2s == null || s2s.isEmpty()) {
                Site s = siteRepository.findByName(site.getName());
                if (s != null) {
                    s1 = s;
                } else {
                    s1 = site;
                    s1.setId(null);
                    siteRepository.save(s1);
                }
            } else {
                Site s2 = s2s.get(0);
                // The new name is set on the loaded entity before the date check, but the row is
                // saved only when the incoming dateModified is newer or the local one is null.
                if (!s2.getName().equals(site.getName()) && site.getDateModified() != null) {
                    s2.setName(site.getName());
                    if (s2.getDateModified() == null || site.getDateModified().isAfter(s2.getDateModified())) {
                        s2.setDateModified(site.getDateModified());
                        // If another local site already has the new name, an IOException carrying
                        // DuplicateError JSON ends the load. Example: local site with UUID U is
                        // named A, the incoming U is named B with a newer date, and a local B
                        // exists, so the load throws.
                        Site s = siteRepository.findByName(site.getName());
                        if (s != null) {
                            throw new IOException(new DuplicateError("site", site.getId(), site.getName()).toJsonString());
                        } else {
                            siteRepository.save(s2);
                        }
                    }
                }
                s1 = s2;
            }
        }
        return s1;
    }

    /**
     * Same three-way resolution as updateSite, scoped to the given local site. New or
     * matched-by-name zones are attached to that resolved site, not to the site in the file.
     */
    private ZoneEntity updateZone(Site site, ZoneEntity zone) throws IOException {
        ZoneEntity z1 = null;
        if (zone.getUuid() == null) {
            ZoneEntity z = zoneRepository.findByNameAndSite(zone.getName(), site);
            if (z == null) {
                zone.setUuid(UUID.randomUUID());
                zone.setId(null);
                zone.setSite(site);
                zoneRepository.save(zone);
                z1 = zone;
            } else {
                z1 = z;
            }
        } else {
            List<ZoneEntity> z2s = zoneRepository.findByUuid(zone.getUuid());
            if (z2s == null || z2s.isEmpty()) {
                ZoneEntity z = zoneRepository.findByNameAndSite(zone.getName(), site);
                if (z != null) {
                    z1 = z;
                } else {
                    z1 = zone;
                    z1.setId(null);
                    z1.setSite(site);
                    zoneRepository.save(z1);
                }
            } else {
                ZoneEntity z2 = z2s.get(0);
                if (!z2.getName().equals(zone.getName()) && zone.getDateModified() != null) {
                    z2.setName(zone.getName());
                    if (z2.getDateModified() == null || zone.getDateModified().isAfter(z2.getDateModified())) {
                        z2.setDateModified(zone.getDateModified());
                        ZoneEntity z = zoneRepository.findByNameAndSite(zone.getName(), site);
                        if (z != null) {
                            throw new IOException(new DuplicateError("zone", zone.getId(), zone.getName()).toJsonString());
                        } else {
                            zoneRepository.save(z2);
                        }
                    }
                }
                z1 = z2;
            }
        }
        return z1;
    }

    /**
     * Same resolution as updateSite, scoped to a zone. One extra case applies: a rack keeping its
     * name but carrying a newer dateModified has its barcode and date copied onto the local row.
     */
    private Rack updateRack(ZoneEntity zone, Rack rack) throws IOException {
        Rack r1 = null;
        if (rack.getUuid() == null) {
            Rack r = rackRepository.findByZoneAndName(zone, rack.getName());
            if (r == null) {
                r = rack;
                r.setUuid(UUID.randomUUID());
                r.setId(null);
                r.setZone(zone);
                rackRepository.save(rack);
                r1 = r;
            } else {
                r1 = r;
            }
        } else {
            List<Rack> r2s = rackRepository.findByUuid(rack.getUuid());
            if (r2s == null || r2s.isEmpty()) {
                Rack r = rackRepository.findByZoneAndName(zone, rack.getName());
                if (r != null) {
                    r1 = r;
                } else {
                    r1 = rack;
                    r1.setId(null);
                    r1.setZone(zone);
                    rackRepository.save(r1);
                }
            } else {
                Rack r2 = r2s.get(0);
                if (!r2.getName().equals(rack.getName()) && rack.getDateModified() != null) {
                    r2.setName(rack.getName());
                    if (r2.getDateModified() == null || rack.getDateModified().isAfter(r2.getDateModified())) {
                        r2.setDateModified(rack.getDateModified());
                        Rack r = rackRepository.findByZoneAndName(zone, rack.getName());
                        if (r != null) {
                            throw new IOException(new DuplicateError("rack", rack.getId(), rack.getName()).toJsonString());
                        } else {
                            rackRepository.save(r2);
                        }
                    }
                } else {
                    //The rack keeps the same name but
                    //the barcode may have been changed
                    if (rack.getDateModified() != null && rack.getDateModified().isAfter(r2.getDateModified())) {
                        r2.setDateModified(rack.getDateModified());
                        r2.setBarcode(rack.getBarcode());
                        rackRepository.save(r2);
                    }
                }
                r1 = r2;
            }
        }
        return r1;
    }

    /**
     * Same resolution scoped by zone and rack. Rack may be null for a module without a rack, and
     * it is assigned only when present, so a null rack leaves any rack already set on the incoming
     * object in place.
     */
    private Module updateModule(ZoneEntity zone, Module module, Rack rack) throws IOException {
        Module m1 = null;
        if (module.getUuid() == null) {
            Module m = moduleRepository.findByZoneAndRackAndName(zone, rack, module.getName());

            if (m == null) {
                module.setUuid(UUID.randomUUID());
                module.setId(null);
                module.setZone(zone);
                if (rack != null)
                    module.setRack(rack);
                moduleRepository.save(module);
                m1 = module;
            } else {
                m1 = m;
            }
        } else {
            List<Module> m2s = moduleRepository.findByUuid(module.getUuid());
            if (m2s == null || m2s.isEmpty()) {
                Module m = moduleRepository.findByZoneAndRackAndName(zone, rack, module.getName());
                if (m != null) {
                    m1 = m;
                } else {
                    m1 = module;
                    m1.setId(null);
                    m1.setZone(zone);
                    if (rack != null)
                        m1.setRack(rack);
                    // A failed insert is only logged; the method still returns the incoming
                    // module, which may not be saved.
                    try {
                        moduleRepository.save(m1);
                    } catch (Exception e) {
                        logger.error(e.getMessage(), e);
                    }
                }
            } else {
                Module m2 = m2s.get(0);
                if (!m2.getName().equals(module.getName()) && module.getDateModified() != null) {
                    m2.setName(module.getName());
                    if (m2.getDateModified() == null ||
                            module.getDateModified().isAfter(m2.getDateModified())) {
                        m2.setDateModified(module.getDateModified());
                        Module m = moduleRepository.findByZoneAndRackAndName(zone, rack, module.getName());
                        if (m != null) {
                            // The throw leaves the method, so the save below runs only when no
                            // other module already has the new name in this zone and rack.
                            throw new IOException(new DuplicateError("module", module.getId(), module.getName()).toJsonString());
                        }
                        moduleRepository.save(m2);
                    }
                } else {
                    if (module.getDateModified() != null && module.getDateModified().isAfter(m2.getDateModified())) {
                        m2.setDateModified(module.getDateModified());
                        m2.setBarcode(module.getBarcode());
                        moduleRepository.save(m2);
                    }
                }
                m1 = m2;
            }
        }
        return m1;
    }

    /**
     * Builds a tree of sites, zones, racks and modules holding every row modified since
     * lastSyncDate, plus modules whose connections were scanned since then. Unchanged parents are
     * loaded by id so each changed child arrives with its chain up to a site. The tree and the
     * deleted references are written to rpc-szrm4-sync-info.<syncId>.json and uploaded.
     */
    public void genSZRM4Synchronization(ZonedDateTime lastSyncDate, UUID syncId) throws IOException {
        String szrm4SyncFile = "rpc-szrm4-sync-info." + syncId + ".json";
        logger.debug("Synchronization : Creating SZRM delta ...");

        List<Module> modules = moduleRepository.findByDateModified(lastSyncDate);
        List<Site> siteList = siteRepository.findByDateModified(lastSyncDate);
        List<Rack> rackList = rackRepository.findByDateModified(lastSyncDate);
        List<ZoneEntity> zoneList = zoneRepository.findByDateModified(lastSyncDate);

        // TreeMaps keyed by local id keep the output ordered by id and stop a parent being added
        // twice.
        Map<Long, Site> siteMap = new TreeMap<>();

        for (Site site : siteList) {
            siteMap.put(site.getId(), site);
            // Child lists are replaced by empty ones so the serialized site carries only the zones
            // attached below, not every zone it owns.
            site.setZones(new ArrayList<>());
        }

        Map<Long, ZoneEntity> zoneMap = new TreeMap<>();

        for (ZoneEntity zoneEntity : zoneList) {
            zoneEntity.setRacks(new ArrayList<>());
            zoneEntity.setModules(new ArrayList<>());
            zoneMap.put(zoneEntity.getId(), zoneEntity);
        }

        Map<Long, Rack> rackMap = new TreeMap<>();

        for (Rack rack : rackList) {
            // A changed rack whose zone did not change pulls that zone from the database into
            // zoneMap with a fresh rack list, so the zone travels as a carrier for the rack.
            if (zoneMap.containsKey(rack.getZone().getId())) {
                ZoneEntity zone = zoneMap.get(rack.getZone().getId());
                if (zone.getRacks() == null)
                    zone.setRacks(new ArrayList<>());
                zone.getRacks().add(rack);
            } else {
                Optional<ZoneEntity> optional = zoneRepository.findById(rack.getZone().getId());
                if (optional.isPresent()) {
                    ZoneEntity z = optional.get();
                    z.setRacks(new ArrayList<>());
                    z.getRacks().add(rack);
                    zoneMap.put(z.getId(), z);
                }
            }
            rackMap.put(rack.getId(), rack);
        }

        // The TreeSet compares only ids, so a module that is both modified and freshly scanned is
        // sent once. TreeSet.addAll keeps the first instance, here the one from
        // findByDateModified; for example, module 7 in both lists yields one entry.
        Comparator<Module> comparator = Comparator.comparing(Module::getId);
        TreeSet<Module> moduleSet = new TreeSet<>(comparator);

        // Let's find modules that have been scanned since the last sync.
        // Their scans may have updated connections and we'll need to send
        // these modules to Central.
        List<Module> modulesLastScan = connectionRepository.findAllModulesByScanTs(lastSyncDate);

        moduleSet.addAll(modules);
        moduleSet.addAll(modulesLastScan);

        for (Module module : moduleSet) {
            if (zoneMap.containsKey(module.getZone().getId())) {
                ZoneEntity zone = zoneMap.get(module.getZone().getId());
                if (zone.getModules() == null) {
                    zone.setModules(new ArrayList<>());
                }
                if (module.getRack() != null) {
                    Rack r = null;
                    // The rack of a module is loaded and added to its zone only if it is not
                    // already in rackMap, so central can resolve the module's rack without a rack
                    // appearing twice.
                    if (!rackMap.containsKey(module.getRack().getId())) {
                        Optional<Rack> optional = rackRepository.findById(module.getRack().getId());
                        if (optional.isPresent()) {
                            r = optional.get();
                            rackMap.put(r.getId(), r);
                            if (zone.getRacks() == null) {
                                zone.setRacks(new ArrayList<>());
                            }
                            zone.getRacks().add(r);
                        }
                    }
                }
                zone.getModules().add(module);
            } else {
                Optional<ZoneEntity> optional = zoneRepository.findById(module.getZone().getId());
                if (optional.isPresent()) {
                    ZoneEntity z = optional.get();
                    z.setModules(new ArrayList<>());
                    z.getModules().add(module);
                    zoneMap.put(z.getId(), z);

                    if (module.getRack() != null) {
                        Rack r = null;
                        if (!rackMap.containsKey(module.getRack().getId())) {
                            Optional<Rack> optional1 = rackRepository.findById(module.getRack().getId());
                            if (optional1.isPresent()) {
                                r = optional1.get();
                                rackMap.put(r.getId(), r);
                                if (z.getRacks() == null) {
                                    z.setRacks(new ArrayList<>());
                                }
                                z.getRacks().add(r);
                            }
                        }
                    }
                }
            }
        }

        // Zones are attached to sites, and a missing site is loaded by id. A zone whose site
        // cannot be found is left out of the output.
        for (ZoneEntity zoneEntity : zoneMap.values()) {
            if (siteMap.containsKey(zoneEntity.getSite().getId())) {
                Site site = siteMap.get(zoneEntity.getSite().getId());
                if (site.getZones() == null) {
                    site.setZones(new ArrayList<>());
                }
                site.getZones().add(zoneEntity);
            } else {
                Optional<Site> optional = siteRepository.findById(zoneEntity.getSite().getId());
                if (optional.isPresent()) {
                    Site site = optional.get();
                    site.setZones(new ArrayList<>());
                    site.getZones().add(zoneEntity);
                    siteMap.put(site.getId(), site);
                }
            }
        }

        SZRMData data = new SZRMData();

        // The mapper is built with JavaTimeModule so ZonedDateTime fields serialize.
        ObjectMapper mapper = JsonMapper.builder().addModule(new JavaTimeModule()).build();
        data.setSites(siteMap.values().stream().toList());
        // Deletions recorded since the last sync travel with the tree, so central can apply them.
        data.setDeletedReferences(getDeletedReferences(lastSyncDate));
        //store data to file
        mapper.writeValue(new File(AppConfig.getAppConfig().getSyncFileDirectory() + "/" + szrm4SyncFile), data);

        logger.debug("Synchronization site : {}", data.getSites());
        // Returns without sending if the sync is aborted or not processing; the JSON file stays on
        // disk.
        uploadSZRMData(szrm4SyncFile);
    }

    private List<DeletedReference> getDeletedReferences(ZonedDateTime lastSync) {
        return deletedReferenceRepository.findSinceLastSync(lastSync);
    }

    private void updateModifiedDateIfNull() {
        moduleRepository.updateDateModified();
        rackRepository.updateDateModified();
        zoneRepository.updateDateModified();
        siteRepository.updateDateModified();
    }

    /**
     * Exports connections whose changets is later than lastSyncDate, joined to their module, as
     * CSV lines. It also writes a JSON list mapping each module id to its UUID. Module references
     * are uploaded first; the connection upload then also triggers the download and apply phase.
     */
    public void genConn4Synchronization(ZonedDateTime lastSyncDate, UUID syncId) throws IOException {
        // Counter for TempModuleRef ids in the file, starting at 1 and increasing once per
        // distinct module. loadTempModuleRef clears these ids before saving.
        Long id = 1L;
        logger.debug("Synchronization : Creating Connection delta ...");
        EntityManager em = EntityManagerF.getInstance().getEntityManager();

        // Runs the four repositories' updateDateModified before the connection query below.
        updateModifiedDateIfNull();

        // The column order fixes the CSV layout. Column 1 (muuid) is skipped, leaving 10 fields in
        // the order module id, conn id, barcode, face, port, c_index, cable_id, cable_type,
        // scants, changets. This matches the column list given to the import in loadConnections.
        String nativeQueryString = "select module.id as mid, module.uuid as muuid," +
                "conn.id as cid, conn.barcode as cbc," +
                "conn.face as cf, " +
                "conn.port_number as cpn, conn.c_index as cidx, conn.cable_id, " +
                "conn.cable_type as ctype, conn.scants as scants, conn.changets as chgts" +
                " from module inner join conn on module.id = conn.module_id" +
                " where (conn.changets > :timestamp) order by module.id ";

        Query q = em.createNativeQuery(nativeQueryString);
        q.setParameter("timestamp", lastSyncDate);

        List<Object[]> list = q.getResultList();
        // The result list is already loaded, so the entity manager can be closed before the rows
        // are processed.
        em.close();

        // The number of changed local connections is reported in the response and, if a history
        // row exists for this syncId, in the sync history.
        syncResponse.setPendingDesktopCaptures(list.size());

        SyncHistory history = synchHistoryRepository.findBySyncId(syncId);
        if (history != null) {
            history.setDesktopCaptures(list.size());
            synchHistoryRepository.save(history);
        }
        List<String> lines = new ArrayList<>();
        Map<Long, TempModuleRef> moduleInfo = new TreeMap<>();
        for (Object[] row : list) {
            StringBuilder connBuilder = new StringBuilder();
            for (int i = 0; i < row.length; i++) {
                if (i == 1) {
                    continue;
                }
                // Barcode (index 3) and cable_id (index 7) are wrapped in double quotes so commas
                // inside them do not split columns. Other null fields become empty, and every
                // field, the last one included, is followed by a comma.
                if (i == 3 || i == 7) {
                    connBuilder.append("\"").append(row[i]).append("\"");
                } else if (row[i] != null) {
                    connBuilder.append(row[i].toString());
                }
                connBuilder.append(",");
            }
            if (!connBuilder.isEmpty()) {
                lines.add(connBuilder.toString());
            }

            // One reference per distinct module id. The TreeMap keeps them ordered by module id.
            // The cast assumes the driver returns the id column as Long.
            if (row[0] != null && !moduleInfo.containsKey((Long) row[0])) {
                Optional<Module> optional = moduleRepository.findById((Long) row[0]);
                if (optional.isPresent()) {
                    Module m1 = optional.get();
                    TempModuleRef tempModuleRef = new TempModuleRef(id++, (Long) row[0], m1.getUuid());
                    moduleInfo.put(tempModuleRef.getSrcModuleId(), tempModuleRef);
                }
            }
        }
        String moduleRefFile = "rpc-module-ref-info." + syncId + ".json";
        String connectionFile = "rpc-connection-data." + syncId + ".csv";
        File file = new File(AppConfig.getAppConfig().getSyncFileDirectory() + "/" + connectionFile);
        FileUtils.writeLines(file, lines);
        ObjectMapper mapper = new ObjectMapper();
        ModuleRef moduleRef = new ModuleRef();
        moduleRef.setModuleRefs(moduleInfo.values().stream().toList());
        mapper.writeValue(new File(AppConfig.getAppConfig().getSyncFileDirectory() + "/" + moduleRefFile), moduleRef);
        // The order is fixed: module references first, then the connection upload, whose handler
        // downloads and applies the server's files.
        uploadModuleRefInfo(moduleRefFile);
        uploadConnectionData(connectionFile);
        logger.info("");
    }

    /**
     * Posts the SZRM JSON. When central answers with details, syncReferenceDataUuid makes local
     * rows adopt central UUIDs. On an I/O failure the heartbeat is stopped before the exception is
     * rethrown.
     */
    public void uploadSZRMData(String filename) throws IOException {
        if (syncAbort) {
            logger.warn("Synchronization is aborted");
            return;
        }
        // Returns silently when the status is not processing, so the caller cannot tell a skip
        // from a success.
        if (syncStatus != SyncStatus.processing)
            return;
        CloseableHttpClient httpClient = HttpClients.createSystem();

        HttpPost httpPost = new HttpPost(centralServerGeneratedUrl + "/api/synchronize/loadSZRM");
        try {
            File file = FileUtils.getFile(AppConfig.getAppConfig().getSyncFileDirectory() + "/" + filename);
            MultipartEntityBuilder meb = MultipartEntityBuilder.create();
            HttpEntity httpEntity = meb
                    .addTextBody("clientId", GlobalContext.getGlobalContext().getHostId().toString())
                    .addTextBody("syncId", String.valueOf(syncId))
                    .addBinaryBody("file", file)
                    .build();
            httpPost.setEntity(httpEntity);
            httpPost.addHeader("Authorization", GlobalContext.getGlobalContext().getSyncToken());
            // Loading the data files to the central site
            SZRMResponse szrmResponse = httpClient.execute(httpPost, szrmDataResponseHandler);
            if (szrmResponse != null) {
                syncReferenceDataUuid(szrmResponse);
            }
        } catch (IOException e) {
            stopHeartBeat();
            throw e;
        }
    }

    /**
     * Posts the module reference JSON. Only the status of the answer is checked, through
     * responseHandler.
     */
    public void uploadModuleRefInfo(String filename) throws IOException {
        if (syncAbort) {
            logger.warn("Synchronization is aborted");
            return;
        }
        if (syncStatus != SyncStatus.processing)
            return;
        CloseableHttpClient httpClient = HttpClients.createSystem();

        HttpPost httpPost = new HttpPost(centralServerGeneratedUrl + "/api/synchronize/loadModuleRef");
        File file = FileUtils.getFile(AppConfig.getAppConfig().getSyncFileDirectory() + "/" + filename);

        MultipartEntityBuilder meb = MultipartEntityBuilder.create();
        HttpEntity httpEntity = meb
                .addTextBody("clientId", GlobalContext.getGlobalContext().getHostId().toString())
                .addTextBody("syncId", String.valueOf(syncId))
                .addBinaryBody("file", file).build();
        httpPost.setEntity(httpEntity);
        httpPost.addHeader("Authorization", GlobalContext.getGlobalContext().getSyncToken());
        // Loading the data files to the central site
        httpClient.execute(httpPost, responseHandler);
    }

    /**
     * The heartbeat is stopped first, so it ends even when the method returns early because of an
     * abort or a status other than fulfilled.
     */
    public void syncComplete() throws IOException {
        stopHeartBeat();
        if (syncAbort) {
            logger.warn("Synchronization is aborted");
            return;
        }
        if (syncStatus != SyncStatus.fulfilled)
            return;
        CloseableHttpClient httpClient = HttpClients.createSystem();
        HttpPost httpPost = new HttpPost(centralServerGeneratedUrl + "/api/synchronize/complete");
        MultipartEntityBuilder meb = MultipartEntityBuilder.create();
        HttpEntity httpEntity = meb
                .addTextBody("clientId", GlobalContext.getGlobalContext().getHostId().toString())
                .addTextBody("syncId", String.valueOf(syncId))
                .build();
        httpPost.setEntity(httpEntity);
        httpPost.addHeader("Authorization", GlobalContext.getGlobalContext().getSyncToken());
        httpClient.execute(httpPost, completeResponseHandler);
    }

    ResponseHandler<String> completeResponseHandler = response -> {
        int status = response.getStatusLine().getStatusCode();
        if (status >= 200 && status < 300) {
            return "complete";
        } else {
            throw new ClientProtocolException("Unexpected response status: " + status);
        }
    };

    private TempModuleRefRepository tempModuleRefRepository;
    private TempConnRepository tempConnRepository;
    private TempImpliedRepository tempImpliedRepository;
    private TempCheckRepository tempCheckRepository;

    /**
     * Posts the connection CSV. The server replies with three file names, and each is downloaded
     * and applied in order: SZRM data, module references, connections. The status is checked again
     * between steps, so an abort or status change stops the chain before the next file. Any
     * IOException is logged, the heartbeat is stopped, and the exception is rethrown.
     */
    public void uploadConnectionData(String filename) throws IOException {
        if (syncAbort) {
            logger.warn("Synchronization is aborted");
            return;
        }
        if (syncStatus != SyncStatus.processing)
            return;
        CloseableHttpClient httpClient = HttpClients.createSystem();
        HttpPost httpPost = new HttpPost(centralServerGeneratedUrl + "/api/synchronize/loadConnectionData");
        try {
            File file = FileUtils.getFile(AppConfig.getAppConfig().getSyncFileDirectory() + "/" + filename);
            MultipartEntityBuilder meb = MultipartEntityBuilder.create();
            HttpEntity httpEntity = meb
                    .addTextBody("clientId", GlobalContext.getGlobalContext().getHostId().toString())
                    .addBinaryBody("file", file)
                    .addTextBody("syncId", String.valueOf(syncId))
                    .build();
            httpPost.setEntity(httpEntity);
            httpPost.addHeader("Authorization", GlobalContext.getGlobalContext().getSyncToken());
            SyncFiles syncFiles = httpClient.execute(httpPost, connectionResponseHandler);

            // Jackson returns null for a JSON null body; in that case nothing is downloaded.
            if (syncFiles == null)
                return;
            logger.info("Downloading SZRM File {}", syncFiles.getSzrmFile());
            downloadSyncFile(syncFiles.getSzrmFile());
            if (syncStatus != SyncStatus.processing)
                return;
            logger.info("Processing SZRM File {}", syncFiles.getSzrmFile());
            loadSZRM(syncFiles.getSzrmFile());
            if (syncStatus != SyncStatus.processing)
                return;
            logger.info("Downloading Module Referece File {}", syncFiles.getMrefFile());
            downloadSyncFile(syncFiles.getMrefFile());
            logger.info("Processing Module Referece File {}", syncFiles.getMrefFile());
            // loadConnections reads tempModuleRefRepository, so the references must be loaded
            // before the connection file.
            loadTempModuleRef(syncFiles.getMrefFile());
            if (syncStatus == SyncStatus.processing) {
                logger.info("Downloading Connection file {}", syncFiles.getConnFile());
                downloadSyncFile(syncFiles.getConnFile());

                logger.info("Processing Connection File {}", syncFiles.getConnFile());
                loadConnections(syncFiles.getConnFile());
            }
        } catch (IOException e) {
            logger.error(e.getMessage(), e);
            stopHeartBeat();
            throw e;
        }
    }

    /**
     * Fetches one named file with clientId and syncId as query parameters and accepts only status
     * 200. The whole body is read into memory and written under the same name in the sync
     * directory, replacing any existing file. Every failure, including the IOException thrown for
     * a bad status, is logged, the heartbeat is stopped, and the error is wrapped in a new
     * IOException.
     */
    private void downloadSyncFile(String filename) throws IOException {
        if (syncAbort) {
            logger.warn("Synchronization is aborted");
            return;
        }
        if (syncStatus != SyncStatus.processing)
            return;
        // Uses the JDK java.net.http client; the uploads use Apache HttpClient.
        HttpClient client = HttpClient.newHttpClient();
        try {
            URI uri = new URIBuilder(centralServerGeneratedUrl + "/api/synchronize/files/" + filename)
                    .addParameter("clientId", GlobalContext.getGlobalContext().getHostId().toString())
                    .addParameter("syncId", String.valueOf(syncId))
                    .build();
            HttpRequest request = HttpRequest.newBuilder()
                    .GET()
                    .uri(uri)
                    .header("Content-type", "application/json")
                    .header("Authorization", GlobalContext.getGlobalContext().getSyncToken())
                    .build();

            HttpResponse<InputStream> response = client.send(request, HttpResponse.BodyHandlers.ofInputStream());
            if (response.statusCode() != 200) {
                logger.error("Error downloading file {} - status code: {}", filename, response.statusCode());
                throw new IOException("Error downloading file " + filename + " - status code: " + response.statusCode());
            }
            BufferedInputStream bufferedInputStream = new BufferedInputStream(response.body());

            FileOutputStream fos = new FileOutputStream(AppConfig.getAppConfig().getSyncFileDirectory() + "/" + filename);
            fos.write(bufferedInputStream.readAllBytes());
            fos.close();
            bufferedInputStream.close();
        } catch (URISyntaxException | InterruptedException | TransactionRequiredException | IOException e) {
            logger.error(e.getMessage(), e);
            stopHeartBeat();
            throw new IOException(e);
        }
    }


    /**
     * Applies a downloaded SZRM tree top-down, so each zone, rack and module is resolved against
     * its already-resolved local parent. rackMap translates a rack id from the file to the local
     * rack, so a module's rack reference can be mapped. A read failure surfaces as a
     * RuntimeException, not the declared IOException.
     */
    public void loadSZRM(String filename) throws IOException {
        File file = FileUtils.getFile(AppConfig.getAppConfig().getSyncFileDirectory() + "/" + filename);
        ObjectMapper mapper = new ObjectMapper().registerModule(new JavaTimeModule());
        SZRMData data = null;
        try {
            data = mapper.readValue(file, SZRMData.class);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        Map<Long, Rack> rackMap = new HashMap<>();
        // Need to first update sites, zones and possibly racks
        for (Site site : data.getSites()) {
            Site s = updateSite(site);
            //Update zones
            if (site.getZones() != null && !site.getZones().isEmpty()) {
                for (ZoneEntity zoneEntity : site.getZones()) {
                    ZoneEntity zone = updateZone(s, zoneEntity);
                    //Update racks
                    List<Rack> rackList = zoneEntity.getRacks();
                    if (rackList != null && !rackList.isEmpty()) {
                        for (Rack rack : rackList) {
                            // The file id is taken before updateRack runs, because updateRack may
                            // null the id on this same object.
                            Long rackId = rack.getId();
                            Rack r = updateRack(zone, rack);
                            rackMap.put(rackId, r);
                        }
                    }
                    //Update modules
                    List<Module> moduleList = zoneEntity.getModules();
                    if (moduleList != null && !moduleList.isEmpty()) {
                        for (Module module : moduleList) {
                            Rack r1 = null;
                            if (module.getRack() != null) {
                                // rackMap spans all sites, but a module finds only racks processed
                                // before it. A module whose rack is not in the map gets a null
                                // rack, and its lookup and insert run without a rack.
                                r1 = rackMap.get(module.getRack().getId());
                            }
                            updateModule(zone, module, r1);
                        }
                    }
                }
            }
        }
        // A remote deletion applies only if the local row's dateModified is earlier than the
        // deletion's date. Example: a local edit at 10:05 against a deletion dated 10:00 keeps the
        // entity.
        if (data.getDeletedReferences() != null && !data.getDeletedReferences().isEmpty()) {
            for (DeletedReference deletedReference : data.getDeletedReferences()) {
                if (deletedReference.getReferenceType() == ReferenceType.MODULE) {
                    List<Module> modules = moduleRepository.findByUuid(deletedReference.getRefenceUuid());
                    if (modules != null && !modules.isEmpty()) {
                        Module module = modules.get(0);
                        if (module != null && module.getDateModified().isBefore(deletedReference.getDateModified())) {
                            DeleteUtil.getInstance().deleteModule(module, false);
                        }
                    }
                } else if (deletedReference.getReferenceType() == ReferenceType.RACK) {
                    List<Rack> racks = rackRepository.findByUuid(deletedReference.getRefenceUuid());
                    if (racks != null && !racks.isEmpty()) {
                        Rack rack = racks.get(0);
                        if (rack != null && rack.getDateModified().isBefore(deletedReference.getDateModified())) {
                            DeleteUtil.getInstance().deleteRack(rack, false);
                        }
                    }
                } else if (deletedReference.getReferenceType() == ReferenceType.ZONE) {
                    List<ZoneEntity> zones = zoneRepository.findByUuid(deletedReference.getRefenceUuid());
                    if (zones != null && !zones.isEmpty()) {
                        ZoneEntity zone = zones.get(0);
                        if (zone != null && zone.getDateModified().isBefore(deletedReference.getDateModified())) {
                            DeleteUtil.getInstance().deleteZone(zone, false);
                        }
                    }
                } else if (deletedReference.getReferenceType() == ReferenceType.SITE) {
                    List<Site> sites = siteRepository.findByUuid(deletedReference.getRefenceUuid());
                    if (sites != null && !sites.isEmpty()) {
                        Site site = sites.get(0);
                        if (site != null && site.getDateModified().isBefore(deletedReference.getDateModified())) {
                            DeleteUtil.getInstance().deleteSite(site, false);
                        }
                    }
                }
            }
        }

        // Clears every stored deleted reference, local ones included. cleanDeletedReferences and
        // getDeletedReferences read from this same table.
        deletedReferenceRepository.deleteAll();

        logger.info("");
    }

    /**
     * Replaces the temporary module reference table with the downloaded list. The table is emptied
     * even when the file holds no references. Ids are nulled so saveAll inserts new rows, and
     * setDstModuleIds then runs on the stored rows. A read failure surfaces as a RuntimeException.
     */
    public void loadTempModuleRef(String filename) {
        File file = FileUtils.getFile(AppConfig.getAppConfig().getSyncFileDirectory() + "/" + filename);
        ObjectMapper mapper = new ObjectMapper();
        ModuleRef moduleRef = null;
        try {
            moduleRef = mapper.readValue(file, ModuleRef.class);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        logger.info("Deleting Module reference file");
        tempModuleRefRepository.deleteAll();
        if (moduleRef != null) {
            if (moduleRef.getModuleRefs() != null && !moduleRef.getModuleRefs().isEmpty()) {
                logger.info("Loading Module reference file");
                for (TempModuleRef tempModuleRef : moduleRef.getModuleRefs()) {
                    tempModuleRef.setId(null);
                }
                tempModuleRefRepository.saveAll(moduleRef.getModuleRefs());
                tempModuleRefRepository.setDstModuleIds();
                logger.debug("Load temp module ref");
            }
        }
    }

    @Autowired
    public void setDeleteUtil(DeleteUtil deleteUtil) {
        this.deleteUtil = deleteUtil;
    }

    /**
     * JSON wrapper of the form {"moduleRefs":[...]}, written by genConn4Synchronization and read
     * by loadTempModuleRef. The no-argument constructor lets Jackson create it.
     */
    private static class ModuleRef {
        List<TempModuleRef> moduleRefs;

        public ModuleRef() {
        }

        public List<TempModuleRef> getModuleRefs() {
            return moduleRefs;
        }

        public void setModuleRefs(List<TempModuleRef> moduleRefs) {
            this.moduleRefs = moduleRefs;
        }
    }

    @Autowired
    public void setTempModuleRefRepository(TempModuleRefRepository tempModuleRefRepository) {
        this.tempModuleRefRepository = tempModuleRefRepository;
    }

    @Autowired
    public void setTempConnRepository(TempConnRepository tempConnRepository) {
        this.tempConnRepository = tempConnRepository;
    }

    /**
     * Bulk-imports the downloaded CSV into temp_conn and stamps every row's changets with the
     * current GMT time. Rows whose module cannot be mapped are dropped. Conflicts per module, face
     * and port are settled by scan time, the newer side keeping it, and so are barcode conflicts
     * between the two tables. Whatever remains in temp_conn is then inserted into conn. Only
     * SQLException is caught; it stops the heartbeat, closes the entity manager, and is rethrown
     * unchecked.
     */
    public void loadConnections(String filename) {
        String syncFileDirectory = new File(AppConfig.getAppConfig().getSyncFileDirectory()).getAbsolutePath();
        EntityManager em = EntityManagerF.getInstance().getEntityManager();
        try {
            tempConnRepository.deleteAll();
            Connection connection = dataSource.getConnection();
            // Arguments by position: schema RPC, table TEMP_CONN, the target columns, CSV field
            // positions 1 to 10, the file, then nulls for column delimiter, character delimiter
            // and codeset, which take the defaults comma and double quote. The final 1 replaces
            // the table's contents.
            CallableStatement cs = connection.prepareCall("CALL SYSCS_UTIL.SYSCS_IMPORT_DATA ('RPC', 'TEMP_CONN', " +
                    "'MODULE_ID, ID, BARCODE, FACE,PORT_NUMBER,C_INDEX,CABLE_ID,CABLE_TYPE,SCANTS,CHANGETS'," +
                    " '1,2,3,4,5,6,7,8,9,10', ?, null, null, null,1)");
            // An absolute path is passed so the import does not depend on the database's working
            // directory.
            cs.setString(1, syncFileDirectory + "/" + filename);

            cs.execute();

            cs.close();
            connection.close();

            String changeTsUpdate = "update temp_conn set changets = ?";
            org.hibernate.query.Query<?> q1 = (org.hibernate.query.Query<?>) em.createNativeQuery(changeTsUpdate);
            // Every imported row gets the same current GMT changets in place of the sender's. Once
            // inserted into conn, these rows have changets later than the recorded last sync, so
            // they can appear in a later genConn4Synchronization export.
            q1.setParameter(1, ZonedDateTime.now(ZoneId.of("GMT")));
            // The native update is run inside a transaction begun and committed by hand on the
            // Hibernate session behind the entity manager; each statement below does the same.
            q1.getSession().getTransaction().begin();
            q1.executeUpdate();
            q1.getSession().getTransaction().commit();

            SyncHistory history = synchHistoryRepository.findBySyncId(syncId);
            if (history != null) {
                history.setServerCaptures(tempConnRepository.countTempConnections());
                synchHistoryRepository.save(history);
            }

            // With no imported rows, the conflict handling and the insert are skipped.
            if (tempConnRepository.count() <= 0)
                return;

            tempConnRepository.updateAllModuleIds();

            long nullCount = tempModuleRefRepository.getCountOfNullModuleIds();

            // Rows left without a module are purged only when some module reference still has a
            // null module id.
            if (nullCount > 0) {
                String s = "delete from temp_conn where module_id is null";
                org.hibernate.query.Query<?> q = (org.hibernate.query.Query<?>) em.createNativeQuery(s);
                q.getSession().beginTransaction();
                q.executeUpdate();
                q.getSession().getTransaction().commit();
            }

            // For the same module, face and port, a local row whose scan time is equal or later
            // wins and the incoming row is dropped. Example: conn scanned at 10:00, temp at 09:59
            // or 10:00, so the temp row is deleted.
            String deleteTempConn = "delete from temp_conn tc " +
                    "where exists (select 1 from conn c " +
                    " where c.module_id = tc.module_id " +
                    "and c.face = tc.face " +
                    "and c.port_number = tc.port_number " +
                    " and (c.scants >= tc.scants ))";
            org.hibernate.query.Query<?> query1 = (org.hibernate.query.Query<?>) em.createNativeQuery(deleteTempConn);
            query1.getSession().getTransaction().begin();
            query1.executeUpdate();
            query1.getSession().getTransaction().commit();

            // Temp rows still matching a slot are strictly newer, so the older conn rows for that
            // slot are removed and the insert below leaves one row per slot.
            String deleteConn = "delete from conn c " +
                    "where exists (select 1 from temp_conn tc " +
                    " where c.module_id = tc.module_id " +
                    "and c.face = tc.face " +
                    "and c.port_number = tc.port_number " +
                    " and (c.scants < tc.scants ))";

            query1 = (org.hibernate.query.Query<?>) em.createNativeQuery(deleteConn);
            query1.getSession().getTransaction().begin();
            query1.executeUpdate();
            query1.getSession().getTransaction().commit();

            // When the same barcode appears in conn and temp_conn,
            // clear it on the side holding the older scan
            String updateConnBarcode = "Update conn c " +
                    "set c.barcode = '', c.scants = (select max(tc.scants) from temp_conn tc where tc.barcode = c.barcode) " +
                    "where exists (select 1 from temp_conn tc " +
                    "where c.barcode != '' and " +
                    "c.barcode = tc.barcode " +
                    "and c.scants < tc.scants " +
                    ")";
            query1 = (org.hibernate.query.Query<?>) em.createNativeQuery(updateConnBarcode);
            query1.getSession().getTransaction().begin();
            query1.executeUpdate();
            query1.getSession().getTransaction().commit();

            // The mirror step runs after the one above, so conn rows already cleared no longer
            // match. A temp row loses its barcode when a conn row keeps the same barcode with an
            // equal or later scan, and its scants becomes the latest conn scan of that barcode.
            String updateTempConnBarcode = "Update temp_conn tc " +
                    "set tc.barcode = '', tc.scants = (select max(c.scants) from conn c where c.barcode = tc.barcode) " +
                    "where exists (select 1 from conn c " +
                    "where c.barcode != '' and " +
                    "c.barcode = tc.barcode " +
                    "and c.scants >= tc.scants " +
                    ")";
            query1 = (org.hibernate.query.Query<?>) em.createNativeQuery(updateTempConnBarcode);
            query1.getSession().getTransaction().begin();
            query1.executeUpdate();
            query1.getSession().getTransaction().commit();

            // Copies every remaining temp row into conn, changets included. The conn id is not in
            // the column list, so the database assigns it.
            String insertNewConnRecords =
                    "insert into conn  ( " +
                            "   barcode, " +
                            "    c_index, " +
                            "    cable_id, " +
                            "    cable_type, " +
                            "    module_id, " +
                            "    port_number, " +
                            "    scanTS, " +
                            "   changeTS, " +
                            "   face   " +
                            ")  " +
                            "select " +
                            "    temp_conn.barcode as barcode, " +
                            "    temp_conn.c_index as c_index, " +
                            "    temp_conn.cable_id as cable_id, " +
                            "    temp_conn.cable_type as cable_type, " +
                            "    temp_conn.module_id as module_id, " +
                            "    temp_conn.port_number as port_number, " +
                            "    temp_conn.scanTS as scanTS, " +
                            "   temp_conn.changeTS as changeTS " +
                            "   ,temp_conn.face " +
                            "  from temp_conn ";
            query1 = (org.hibernate.query.Query<?>) em.createNativeQuery(insertNewConnRecords);
            query1.getSession().getTransaction().begin();
            query1.executeUpdate();
            query1.getSession().getTransaction().commit();
            em.close();

        } catch (SQLException e) {
            stopHeartBeat();
            em.close();
            throw new RuntimeException(e);
        }
    }

    @Autowired
    public void setTempImpliedRepository(TempImpliedRepository tempImpliedRepository) {
        this.tempImpliedRepository = tempImpliedRepository;
    }

    @Autowired
    public void setTempCheckRepository(TempCheckRepository tempCheckRepository) {
        this.tempCheckRepository = tempCheckRepository;
    }

    /**
     * Merges temp_conn into conn per module, port and face. temp_check pairs each conn row with a
     * temp row that is newer by scan time, or newer by change time, or has the same scan time with
     * a cleared barcode. Those conn rows are replaced by their temp versions. Temp rows for slots
     * with no conn row are inserted. Finally, rows with c_index 0 that share a barcode with a
     * newer row are reset to empty slots. Inserted rows get CURRENT_TIMESTAMP as changeTS.
     */
    public void mergeData() {
        EntityManager em = EntityManagerF.getInstance().getEntityManager();
        //Clearing the temp tables for implied connections and checks
        tempImpliedRepository.deleteAll();
        tempCheckRepository.deleteAll();

        //We find all the conn table fields which have been changed within the temp_conn table
        String tempCheck =
                "insert into temp_check (conn_id, tconn_id) " +
                        "select conn.id as conn_id, temp_conn.id as tconn_id " +
                        "from conn inner join temp_conn " +
                        "on conn.module_id = temp_conn.module_id " +
                        "and conn.port_number = temp_conn.port_number " +
                        "and conn.face = temp_conn.face " +
                        "and (conn.scanTS < temp_conn.scanTS " +
                        "or (conn.scanTS = temp_conn.scanTS and conn.barcode <> '' and temp_conn.barcode = '') " +
                        "or conn.changeTS < temp_conn.changeTS)";

        org.hibernate.query.Query<?> query = (org.hibernate.query.Query<?>) em.createNativeQuery(tempCheck);
        query.getSession().getTransaction().begin();
        query.executeUpdate();
        query.getSession().getTransaction().commit();

        // The outdated rows are removed before the temp versions are inserted, so each slot keeps
        // a single row.
        String deleteOutdatedInfoFromConnection = "delete from conn where id in (select conn_id from temp_check)";
        query = (org.hibernate.query.Query<?>) em.createNativeQuery(deleteOutdatedInfoFromConnection);
        query.getSession().getTransaction().begin();
        query.executeUpdate();
        query.getSession().getTransaction().commit();

        // Now, lets insert the connecitons from temp_conn to conn table.
        String insertImpliedConnRecords =
                "insert into conn  ( " +
                        " barcode, " +
                        "    c_index, " +
                        "    cable_id, " +
                        "    cable_type, " +
                        "    module_id, " +
                        "    port_number, " +
                        "   scanTS, " +
                        "   changeTS, " +
                        "   face " +
                        " ) " +
                        " select " +
                        "    barcode, " +
                        "    c_index, " +
                        "    cable_id, " +
                        "    cable_type, " +
                        "    module_id, " +
                        "    port_number, " +
                        "    scanTS, " +
                        "    CURRENT_TIMESTAMP as changeTS, " +
                        "    face " +
                        "  from temp_check inner join temp_conn " +
                        " on " +
                        "   temp_check.tconn_id = temp_conn.id";
        query = (org.hibernate.query.Query<?>) em.createNativeQuery(insertImpliedConnRecords);
        query.getSession().getTransaction().begin();
        query.executeUpdate();
        query.getSession().getTransaction().commit();

        // The left join with conn.id null picks only slots with no conn row at all. Slots
        // re-inserted just above now match and are not duplicated.
        String insertNewConnRecords =
                "insert into conn  ( " +
                        "   barcode, " +
                        "    c_index, " +
                        "    cable_id, " +
                        "    cable_type, " +
                        "    module_id, " +
                        "    port_number, " +
                        "    scanTS, " +
                        "   changeTS, " +
                        "   face   " +
                        ")  " +
                        "select " +
                        "    temp_conn.barcode as barcode, " +
                        "    temp_conn.c_index as c_index, " +
                        "    temp_conn.cable_id as cable_id, " +
                        "    temp_conn.cable_type as cable_type, " +
                        "    temp_conn.module_id as module_id, " +
                        "    temp_conn.port_number as port_number, " +
                        "    temp_conn.scanTS as scanTS, " +
                        "   CURRENT_TIMESTAMP as changeTS " +
                        "   ,temp_conn.face " +
                        "  from temp_conn " +
                        "  left outer join conn " +
                        "   on " +
                        "     conn.module_id = temp_conn.module_id and " +
                        "     conn.port_number = temp_conn.port_number " +
                        "     and conn.face = temp_conn.face " +
                        " where " +
                        "    conn.id is null";
        query = (org.hibernate.query.Query<?>) em.createNativeQuery(insertNewConnRecords);
        query.getSession().getTransaction().begin();
        query.executeUpdate();
        query.getSession().getTransaction().commit();

        // Example of the tie-break when scan times are equal: module 2 port 5 gives 2005, and
        // module 3 port 1 gives 3001. The row for module 2 (2005 < 3001) is the one recorded here.
        String setTempImplied = "insert into temp_implied (conn_id, module_id, port_number, scanTS, face) " +
                " select " +
                "    A.id as conn_id, " +
                "   A.module_id as module_id, " +
                "   A.port_number as port_number, " +
                "   A.scanTS as scanTS, " +
                "   A.face " +
                " from " +
                "   conn as A inner join conn as B " +
                " on " +
                "   A.barcode = B.barcode and " +
                "   A.id <> B.id and " +
                "   A.c_index = 0 " +
                " where " +
                "   A.scanTS < B.scanTS or " +
                "   A.changeTS < B.changeTS or " +
                "   (A.scanTS = B.scanTS and ((A.module_id * 1000 + A.port_number) < (B.module_id * 1000 + B.port_number)))";

        query = (org.hibernate.query.Query<?>) em.createNativeQuery(setTempImplied);
        query.getSession().getTransaction().begin();
        query.executeUpdate();
        query.getSession().getTransaction().commit();

        String deleteImplied = "delete from conn where id in (select conn_id from temp_implied)";
        query = (org.hibernate.query.Query<?>) em.createNativeQuery(deleteImplied);
        query.getSession().getTransaction().begin();
        query.executeUpdate();
        query.getSession().getTransaction().commit();


        // Each implied slot is re-inserted with an empty barcode and cable fields, keeping its
        // scanTS. The aggregate subquery yields exactly one row, so the join does not multiply
        // rows, and its value m is not selected.
        String insertDeletedImpliedRecords =
                "insert into conn  ( " +
                        "   barcode, " +
                        "    c_index, " +
                        "    cable_id, " +
                        "    cable_type, " +
                        "    module_id, " +
                        "    port_number, " +
                        "    scanTS, " +
                        "   changeTS, " +
                        "   face  " +
                        ")  " +
                        "select " +
                        "    '' as barcode, " +
                        "    0 as c_index, " +
                        "    '' as cable_id, " +
                        "    '' as cable_type, " +
                        "    temp_implied.module_id as module_id, " +
                        "   temp_implied.port_number as port_number, " +
                        "   temp_implied.scanTS as scanTS, " +
                        "   CURRENT_TIMESTAMP as changeTS " +
                        "   ,temp_implied.face " +
                        "  from temp_implied inner join (select coalesce(max(id),0) as m from conn) as A " +
                        "   on true";
        query = (org.hibernate.query.Query<?>) em.createNativeQuery(insertDeletedImpliedRecords);
        query.getSession().getTransaction().begin();
        query.executeUpdate();
        query.getSession().getTransaction().commit();

    }

    public UUID getSyncId() {
        return syncId;
    }

    /**
     * Treats sync_table as one record: the first row found is updated, or a new one is created.
     * The end of dataPeriod, set elsewhere, is stored as the last sync and mirrored into
     * syncResponse.
     */
    public void setLastSync() {
        Iterable<SyncTable> syncTables = syncTableRepository.findAll();
        SyncTable syncTable = null;

        if (syncTables.iterator().hasNext()) {
            syncTable = syncTables.iterator().next();
        } else {
            syncTable = new SyncTable();
        }
        syncTable.setSyncId(getSyncId());
        syncTable.setLastSync(dataPeriod.getEnd());
        syncResponse.setLastSync(syncTable.getLastSync());
        syncTableRepository.save(syncTable);
        logger.info( "Saved last sync date {}", syncTable.getLastSync());

    }

    /**
     * Falls back to 1 ms after the epoch in GMT when there is no record or its date is null, so a
     * first sync includes every dated row.
     */
    private ZonedDateTime getLastSyncDate() {
        SyncTable syncTable = syncTableRepository.findLastSyncRecord();
        ZonedDateTime lastSync;
        if (syncTable != null) {
            lastSync = syncTable.getLastSync();
            if (lastSync == null) {
                lastSync = ZonedDateTime.ofInstant(Instant.ofEpochMilli(1), ZoneId.of("GMT"));
            }
        } else {
            lastSync = ZonedDateTime.ofInstant(Instant.ofEpochMilli(1), ZoneId.of("GMT"));
        }
        return lastSync;
    }

    /**
     * Central answers the SZRM upload with the local id of each entity it received and the UUID it
     * assigned. Each local row found by that id adopts the central UUID, so later syncs can match
     * it by UUID. Ids with no local row are skipped.
     */
    private void syncReferenceDataUuid(SZRMResponse response) {

        List<SZRMResponseDetails> responseList = response.getList();
        if (responseList == null || responseList.isEmpty())
            return;
        for (SZRMResponseDetails detail : responseList) {
            if (detail.getType().equals(ReferenceType.SITE)) {
                Optional<Site> optional = siteRepository.findById(detail.getSourceId());
                if (optional.isPresent()) {
                    Site site = optional.get();
                    site.setUuid(detail.getCentralUuid());
                    siteRepository.save(site);
                }
            } else if (detail.getType().equals(ReferenceType.ZONE)) {
                Optional<ZoneEntity> optional = zoneRepository.findById(detail.getSourceId());
                if (optional.isPresent()) {
                    ZoneEntity zone = optional.get();
                    zone.setUuid(detail.getCentralUuid());
                    zoneRepository.save(zone);
                }
            } else if (detail.getType().equals(ReferenceType.RACK)) {
                Optional<Rack> optional = rackRepository.findById(detail.getSourceId());
                if (optional.isPresent()) {
                    Rack rack = optional.get();
                    rack.setUuid(detail.getCentralUuid());
                    rackRepository.save(rack);
                }
            } else if (detail.getType().equals(ReferenceType.MODULE)) {
                Optional<Module> optional = moduleRepository.findById(detail.getSourceId());
                if (optional.isPresent()) {
                    Module module = optional.get();
                    module.setUuid(detail.getCentralUuid());
                    moduleRepository.save(module);
                }
            }
        }
    }

    /**
     * JSON body of the loadConnectionData answer: the names of the SZRM, module reference and
     * connection files to download. Jackson fills it through the setters.
     */
    private static class SyncFiles {
        private String szrmFile;
        private String mrefFile;
        private String connFile;

        public SyncFiles() {
        }

        public String getSzrmFile() {
            return szrmFile;
        }

        public String getMrefFile() {
            return mrefFile;
        }

        public String getConnFile() {
            return connFile;
        }

        public void setSzrmFile(String szrmFile) {
            this.szrmFile = szrmFile;
        }

        public void setMrefFile(String mrefFile) {
            this.mrefFile = mrefFile;
        }

        public void setConnFile(String connFile) {
            this.connFile = connFile;
        }
    }

    /**
     * Thread that posts the syncId to the heartbeat endpoint about every 2 seconds, reusing one
     * request object. It ends when stopHeartBeat is set, on the first transport error, or on
     * interrupt, then closes its client. A stop takes effect at the next loop pass, up to about 2
     * seconds later.
     */
    private static class SyncHeartBeat extends Thread {
        private UUID synchId;
        private final String centralServerGeneratedUrl;

        private boolean stopHeartBeat = false;

        public SyncHeartBeat(String centralServerGeneratedUrl) {
            this.centralServerGeneratedUrl = centralServerGeneratedUrl;
        }

        public void setSynchId(UUID synchId) {
            this.synchId = synchId;
        }

        @Override
        public void run() {
            CloseableHttpClient httpClient = HttpClients.createSystem();

            HttpPost httpPost = new HttpPost(centralServerGeneratedUrl + "/api/synchronize/heartBeat");
            MultipartEntityBuilder meb = MultipartEntityBuilder.create();
            // synchId must be set before start(); startHeartBeat does this.
            HttpEntity httpEntity = meb.addTextBody("syncId", synchId.toString()).build();
            httpPost.setEntity(httpEntity);
            httpPost.addHeader("Authorization", GlobalContext.getGlobalContext().getSyncToken());
            while (true) {
                if (stopHeartBeat) {
                    logger.info("Stop hearbeat flag is true");
                    break;
                }
                logger.info("Updating sync heartbeat");
                try {
                    httpClient.execute(httpPost, responseHandler);
                } catch (IOException e) {
                    logger.error(e.getMessage(), e);
                    break;
                }
                try {
                    sleep(2000);
                } catch (InterruptedException e) {
                    logger.error(e.getMessage(), e);
                    break;
                }
            }
            try {
                httpClient.close();
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }

        /**
         * A non-2xx status is only logged and treated like success, so the loop keeps running;
         * only transport errors end it.
         */
        ResponseHandler<String> responseHandler = response -> {
            int status = response.getStatusLine().getStatusCode();
            if (status >= 200 && status < 300) {
                return "complete";
            } else {
                logger.info("Unexpected response status: {}", status);
                return "complete";
            }
        };


        public void stopHeartBeat() {
            logger.info("Stopping sync heartbeat");
            stopHeartBeat = true;
        }
    }

    /**
     * Null until startHeartBeat runs and replaced on each start. stopHeartBeat dereferences it, so
     * a heartbeat must have been started first.
     */
    private SyncHeartBeat syncHeartBeat = null;

    /**
     * syncId is copied into the thread at start, so a later change to syncId does not reach the
     * running heartbeat.
     */
    public void startHeartBeat(String centralServerGeneratedUrl) {
        syncHeartBeat = new SyncHeartBeat(centralServerGeneratedUrl);
        syncHeartBeat.setSynchId(syncId);
        syncHeartBeat.start();
    }

    public void stopHeartBeat() {
        syncHeartBeat.stopHeartBeat();
    }

    /**
     * Empties the deleted reference table, the same clear loadSZRM performs after applying remote
     * deletions.
     */
    public void removeAllFromDeletedReference() {
        deletedReferenceRepository.deleteAll();
    }
}
