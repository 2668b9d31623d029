/*
 * REST endpoints under /api report, start and abort synchronization through the injected
 * Synchronize, and record each run in SyncHistory. Every endpoint reads the SyncResponse,
 * DataPeriod and DataExchanged objects that Synchronize hands out and fills them through setters,
 * while the run state lives in the static Synchronize sync status. Starting checks the license,
 * asks Synchronize for a sync id and date, marks the state processing, saves a history row and
 * only then launches the runner. Aborting acts only while processing and updates the history row
 * that start saved under the same sync id. Failures come back as ApiError bodies with HTTP 200.
 */
package com.cytatix.rapidid.rest;

import com.cytatix.rapidid.bean.ApiError;
import com.cytatix.rapidid.bean.License;
import com.cytatix.rapidid.db.SyncHistory;
import com.cytatix.rapidid.db.SynchHistoryRepository;
import com.cytatix.rapidid.sync.DataExchanged;
import com.cytatix.rapidid.sync.DataPeriod;
import com.cytatix.rapidid.sync.SyncResponse;
import com.cytatix.rapidid.sync.SyncStartData;
import com.cytatix.rapidid.sync.SyncStatus;
import com.cytatix.rapidid.sync.Synchronize;
import com.cytatix.rapidid.util.CurrentLicense;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api")
public class SynchronizeController {
    private static final Logger logger = LoggerFactory.getLogger(SynchronizeController.class);


    /**
     * Holds the run state that the status, start and abort endpoints all read and change, so a
     * change made by one request is what the next request sees.
     */
    private final Synchronize synchronize;
    private final SynchHistoryRepository synchHistoryRepository;


    @Autowired
    public SynchronizeController(Synchronize synchronize, SynchHistoryRepository synchHistoryRepository) {
        this.synchronize = synchronize;
        this.synchHistoryRepository = synchHistoryRepository;
    }

    /**
     * The last sync date is filled in only while idle; in any other state the response keeps
     * whatever lastSync it already carried.
     */
    @GetMapping(value = "/sync")
    public ResponseEntity<?> getSynchronizeStatus() {
        logger.info("Synchronize status is requested from desktop front");
        SyncResponse syncResponse = synchronize.getSyncResponse();
        if (Synchronize.getSyncStatus().equals(SyncStatus.idle)) {
            // A last sync exactly one millisecond after the epoch in GMT is sent to the client as
            // null instead of as a date.
            ZonedDateTime epochplus1 = ZonedDateTime.ofInstant(Instant.ofEpochMilli(1), ZoneId.of("GMT"));
            if (synchronize.getLastSync().equals(epochplus1))
                syncResponse.setLastSync(null);
            else
                syncResponse.setLastSync(synchronize.getLastSync());
        }
        return new ResponseEntity<>(syncResponse, HttpStatus.OK);
    }

    @PostMapping(value = "/sync/abort")
    public ResponseEntity<?> abortSynchronize() {

        SyncResponse syncResponse = synchronize.getSyncResponse();
        // The error code is reset before the state check, so even a request made outside
        // processing returns code 0.
        syncResponse.setErrorCode(0);
        if (!Synchronize.getSyncStatus().equals(SyncStatus.processing)) return new ResponseEntity<>(syncResponse, HttpStatus.OK);

        syncResponse.setDataPeriod(synchronize.getDataPeriod());
        syncResponse.setExchanged(synchronize.getDataExchanged());
        syncResponse.setAbortingAt(ZonedDateTime.now(ZoneId.of("GMT")));
        Synchronize.setSyncStatus(SyncStatus.aborting);
        synchronize.abortSynchronizeRunner();
        // The state is read back after abortSynchronizeRunner, so the response and the history row
        // carry whatever status that call leaves, which is not necessarily aborting.
        syncResponse.setSyncState(Synchronize.getSyncStatus().name());

        SyncHistory syncHistory = synchHistoryRepository.findBySyncId(synchronize.getSyncId());
        // Updates the history entry of the current sync id, and only if one exists.
        if (syncHistory != null) {
            syncHistory.setSyncState(Synchronize.getSyncStatus());
            syncHistory.setAbortingAt(syncResponse.getAbortingAt());
            synchHistoryRepository.save(syncHistory);
        }

        return new ResponseEntity<>(syncResponse, HttpStatus.OK);
    }


    @PostMapping(value = "/sync")
    public ResponseEntity<?> startSync() {
        return synchronize2Central();
    }

    @PostMapping(value = "/synchronize")
    public ResponseEntity<?> synchronize() {
        return synchronize2Central();
    }

    /**
     * Shared by POST /sync and POST /synchronize. The license is checked in this order: present,
     * type exactly "pro+" (case-sensitive), active, then not expired. Each failure returns code
     * 8003 with HTTP 200, so callers must read the body rather than the status.
     */
    private ResponseEntity<?> synchronize2Central() {
        // Check if license is valid
        License license = CurrentLicense.getLicense();
        if (license==null){
            ApiError apiError = new ApiError(8003, "Invalid License", "License is null");
            return ResponseEntity.ok(apiError);
        }
        if (!"pro+".equals(license.getLicenseType())){
            ApiError apiError = new ApiError(8003, "Invalid License", "invalid license type requires pro+ license found : "+license.getLicenseType() );
            return ResponseEntity.ok(apiError);
        }
        if(!CurrentLicense.isLicenseActive() ){
            ApiError apiError = new ApiError(8003, "Invalid License", "License is not active" );
            return ResponseEntity.ok(apiError);
        }
        if(CurrentLicense.isExpiredLicense()){
            ApiError apiError = new ApiError(8003, "Invalid License", "License is expired" );
            return ResponseEntity.ok(apiError);
        }


        // Start synchronisation
        ZonedDateTime lastSync = synchronize.getLastSync();
        logger.debug("lastSync: {}", lastSync);
        UUID syncId;
        try {
            // Any exception from starting, or from parsing syncDate with ZonedDateTime.parse,
            // lands in the catch before the status is changed, so a failed start leaves the
            // previous state untouched.
            SyncStartData syncStartData = synchronize.startSynchronize(lastSync);
            synchronize.setSyncId(syncStartData.getSyncId());
            syncId = syncStartData.getSyncId();
            lastSync = ZonedDateTime.parse(syncStartData.getSyncDate());
            logger.info("syncId         : {}", syncStartData.getSyncId());
            logger.info("Last Sync Date : {}", lastSync);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            ApiError apiError = getApiError(e);
            // getApiError can return null, in which case the 200 response has an empty body.
            return ResponseEntity.status(HttpStatus.OK).body(apiError);
        }
        // Processing is set only after the start call has succeeded.
        Synchronize.setSyncStatus(SyncStatus.processing);

        SyncResponse syncResponse = synchronize.getSyncResponse();
        syncResponse.setErrorCode(0);
        syncResponse.setSyncState(Synchronize.getSyncStatus().name());
        ZonedDateTime epochplus1 = ZonedDateTime.ofInstant(Instant.ofEpochMilli(1), ZoneId.of("GMT"));
        // The response's lastSync comes from Synchronize, not from the date just parsed into the
        // local lastSync.
        if (synchronize.getLastSync().equals(epochplus1))
            syncResponse.setLastSync(null);
        else
            syncResponse.setLastSync(synchronize.getLastSync());


        DataPeriod dataPeriod = synchronize.getDataPeriod();
        // The period runs from the sync date returned by startSynchronize to the current time in
        // GMT.
        dataPeriod.setStart(lastSync);
        dataPeriod.setEnd(ZonedDateTime.now(ZoneId.of("GMT")));
        syncResponse.setDataPeriod(dataPeriod);
        syncResponse.setProcessingAt(ZonedDateTime.now(ZoneId.of("GMT")));

        // The exchanged counts are copied from the history row with the highest id, or set to zero
        // when no history exists.
        SyncHistory history = synchHistoryRepository.findTopByOrderByIdDesc();
        DataExchanged exchanged = synchronize.getDataExchanged();
        if (history != null) {
            exchanged.setServerCaptures(history.getServerCaptures());
            exchanged.setDesktopCaptures(history.getDesktopCaptures());
        } else {
            exchanged.setServerCaptures(0);
            exchanged.setDesktopCaptures(0);
        }
        syncResponse.setExchanged(exchanged);
        syncResponse.setPendingDesktopCaptures(0);

        // One row is saved per start, keyed by syncId, which is the row that abort later finds
        // with findBySyncId.
        SyncHistory syncHistory = new SyncHistory();
        syncHistory.setSyncId(syncId);
        syncHistory.setSyncState(Synchronize.getSyncStatus());
        syncHistory.setProcessingAt(syncResponse.getProcessingAt());
        syncHistory.setDataPeriodStart(dataPeriod.getStart());
        syncHistory.setDataPeriodEnd(dataPeriod.getEnd());
        synchHistoryRepository.save(syncHistory);

        // The runner reads the data period and the history row, so it starts once both are set.
        synchronize.startSynchronizeRunner(lastSync);
        return new ResponseEntity<>(syncResponse, HttpStatus.OK);
    }

    /**
     * Maps an exception message to an ApiError by substring. A null message or an unmatched
     * message returns null. The "226 IM_USED" test sits outside the else-if chain, so it overrides
     * any earlier match; for example, a message containing both "401 UNAUTHORIZED" and "226
     * IM_USED" yields 6002, not 6003.
     */
    private static ApiError getApiError(Exception e) {
        ApiError apiError = null;
        if (e.getMessage() == null) return apiError;
        // Both "Connection refused" and "Connection timed out" give the same 8001 error.
        if (e.getMessage().contains("Connection refused")) {
            apiError = new ApiError(8001, "Central Unreachable", e.getMessage());
        } else if (e.getMessage().contains("Connection timed out")) {
            apiError = new ApiError(8001, "Central Unreachable", e.getMessage());
        } else if (e.getMessage().contains("401 UNAUTHORIZED")) {
            apiError = new ApiError(6003, "Admin must allow synchronization", e.getMessage());
        }
        if (e.getMessage().contains("226 IM_USED")) {
            apiError = new ApiError(6002, "Central Server is busy", e.getMessage());
        }
        return apiError;
    }
}
