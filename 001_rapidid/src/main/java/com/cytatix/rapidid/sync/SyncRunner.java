/*
 * Runs one synchronization on its own thread: it generates and uploads SZRM data, then Connection
 * data, through the shared Synchronize object, checking an abort flag before and between the two
 * steps. Each run ends as fulfilled, aborted or failed. That state goes to the static sync status,
 * to the sync response with a GMT timestamp, and to the sync history record when one exists for
 * the sync id. Only a fulfilled run clears deleted references and advances the last sync time, and
 * a failed run stops the heartbeat.
 */
package com.cytatix.rapidid.sync;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.cytatix.rapidid.db.SyncHistory;
import com.cytatix.rapidid.db.SynchHistoryRepository;

import java.time.ZoneId;
import java.time.ZonedDateTime;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SyncRunner extends Thread {
	private static final Logger logger = LoggerFactory.getLogger(SyncRunner.class);
	
	private final Synchronize synchronize;
	private final ZonedDateTime lastSync;
	/**
	 * Static and volatile, so abortSync on any instance is seen by every running SyncRunner
	 * thread; each exit path of run resets it to false so the next run starts unaborted.
	 */
	private static volatile boolean abortSynchronization = false;
	private final SynchHistoryRepository synchHistoryRepository;
	
	public SyncRunner(Synchronize synchronize, ZonedDateTime lastSync, SynchHistoryRepository synchHistoryRepository) {
		this.synchronize = synchronize;
		this.lastSync = lastSync;
		this.synchHistoryRepository = synchHistoryRepository;
	}

	@Override
	public void run() {
		try {
			// The flag is only checked between steps, so a step already uploading runs to
			// completion before an abort request takes effect.
			if (abortSynchronization) {
				syncAborted();
				return;
			}
			
			logger.info("Generating and uploading SZRM data");
			synchronize.genSZRM4Synchronization(lastSync, synchronize.getSyncId());
			
			if (abortSynchronization) {
				syncAborted();
				return;
			}
			
			logger.info("Generating and uploading Connection data");
			synchronize.genConn4Synchronization(lastSync, synchronize.getSyncId());
			
			if (abortSynchronization) {
				syncAborted();
				return;
			}
			
			abortSynchronization = false;
			
			SyncResponse syncResponse = synchronize.getSyncResponse();
			Synchronize.setSyncStatus(SyncStatus.fulfilled);
			syncResponse.setSyncState(SyncStatus.fulfilled.name());
			syncResponse.setFulfilledAt(ZonedDateTime.now(ZoneId.of("GMT")));
			syncResponse.setDetails(null);

			// Record the result in the sync history
			SyncHistory syncHistory = synchHistoryRepository.findBySyncId(synchronize.getSyncId());
			if (syncHistory != null) {
				syncHistory.setFulfilledAt(syncResponse.getFulfilledAt());
				syncHistory.setSyncState(SyncStatus.fulfilled);
				synchHistoryRepository.save(syncHistory);
			}
			
			// These run only after the history is saved as fulfilled; an exception thrown here
			// still lands in the catch block, which rewrites the response and history as failed.
			synchronize.removeAllFromDeletedReference();
			synchronize.setLastSync();
			synchronize.syncComplete();
		} catch (Exception e) {
			logger.info("Synchronization failed");
			abortSynchronization = false;
			ObjectMapper mapper = new ObjectMapper();
			SyncResponse syncResponse = synchronize.getSyncResponse();
			Synchronize.setSyncStatus(SyncStatus.failed);
			syncResponse.setSyncState(SyncStatus.failed.name());
			syncResponse.setFailedAt(ZonedDateTime.now(ZoneId.of("GMT")));
			syncResponse.setFulfilledAt(null);
			try {
				// An exception message holding JSON that maps to DuplicateError is attached as
				// details with error code 6001; any other message leaves the details and error
				// code as they were.
				DuplicateError details = mapper.readValue(e.getMessage(), DuplicateError.class);
				syncResponse.setDetails(details);
				syncResponse.setErrorCode(6001);
			} catch (JsonProcessingException | IllegalArgumentException e1) {
				// the message is not a duplicate error description
			}

			SyncHistory syncHistory = synchHistoryRepository.findBySyncId(synchronize.getSyncId());
			if (syncHistory != null) {
				syncHistory.setFailedAt(syncResponse.getFailedAt());
				syncHistory.setSyncState(SyncStatus.failed);
				synchHistoryRepository.save(syncHistory);
			}

			logger.error(e.getMessage(), e);
			synchronize.stopHeartBeat();
		}
	}
	
	public void abortSync() {
		logger.info("Aborting synchronization");
		abortSynchronization = true;
	}
	
	private void syncAborted() {
		abortSynchronization = false;
		
		logger.info("Sync process aborted");
		
		Synchronize.setSyncStatus(SyncStatus.aborted);
		SyncResponse syncResponse = synchronize.getSyncResponse();
		syncResponse.setSyncState(SyncStatus.aborted.name());
		syncResponse.setAbortedAt(ZonedDateTime.now(ZoneId.of("GMT")));
		syncResponse.setDetails(null);
		
		SyncHistory syncHistory = synchHistoryRepository.findBySyncId(synchronize.getSyncId());
		if (syncHistory != null) {
			syncHistory.setAbortedAt(syncResponse.getAbortedAt());
			syncHistory.setSyncState(SyncStatus.aborted);
			synchHistoryRepository.save(syncHistory);
		}
		
	}
}
