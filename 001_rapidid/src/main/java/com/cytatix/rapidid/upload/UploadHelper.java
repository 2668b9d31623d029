/*
 * Stores an uploaded ZIP archive, extracts its JSON entry into RpcData, and works out what
 * importing it would replace in the database. analyzeData writes the stream to the upload
 * directory and emits a start event. It then runs two progress steps, one when the archive is
 * opened and one when the entry is extracted and parsed, before comparing the file's site and
 * zones with stored ones. The resulting Analysis is registered with the PendingUpload singleton
 * under the caller's process ID so a later step can look it up. The early returns and the final
 * line close processing through FileProcessUtil.endFileProcessing with zero or a FileController
 * error code.
 */
package com.cytatix.rapidid.upload;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.cytatix.rapidid.bean.FileProcessInfo;
import com.cytatix.rapidid.bean.FileProcessStatus;
import com.cytatix.rapidid.config.AppConfig;
import com.cytatix.rapidid.db.ConnectionRepository;
import com.cytatix.rapidid.db.ModuleRepository;
import com.cytatix.rapidid.db.NoteRepository;
import com.cytatix.rapidid.db.QcAttributeRepository;
import com.cytatix.rapidid.db.QcMasterRepository;
import com.cytatix.rapidid.db.RepositoryManager;
import com.cytatix.rapidid.db.Site;
import com.cytatix.rapidid.db.SiteRepository;
import com.cytatix.rapidid.db.ZoneEntity;
import com.cytatix.rapidid.db.ZoneRepository;
import com.cytatix.rapidid.export.RpcData;
import com.cytatix.rapidid.rest.FileController;
import com.cytatix.rapidid.util.FileProcessUtil;
import com.cytatix.rapidid.util.WebsocketFileProcess;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Objects;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helper methods for files that are uploaded or analyzed.
 */
public class UploadHelper {
	private static final Logger logger = LoggerFactory.getLogger(UploadHelper.class);

	// Get data handling objects
	private SiteRepository siteRepository;
	private ZoneRepository zoneRepository;
	private ModuleRepository moduleRepository;
	private ConnectionRepository connectionRepository;
	private NoteRepository noteRepository;
	private QcMasterRepository qcMasterRepository;
	private QcAttributeRepository qcAttributeRepository;
	
	/**
	 * Constructor for helper functions for the upload web services.
	 */
	public UploadHelper() {
		// Initialize repository handlers
		siteRepository = RepositoryManager.getRepositoryManager().getSiteRepository();
		// These lookups depend on RepositoryManager having been populated before any UploadHelper
		// is constructed.
		zoneRepository = RepositoryManager.getRepositoryManager().getZoneRepository();
		moduleRepository = RepositoryManager.getRepositoryManager().getModuleRepository();
		connectionRepository = RepositoryManager.getRepositoryManager().getConnectionRepository();
		noteRepository = RepositoryManager.getRepositoryManager().getNoteRepository();
		qcMasterRepository = RepositoryManager.getRepositoryManager().getQcMasterRepository();
		qcAttributeRepository = RepositoryManager.getRepositoryManager().getQcAttributeRepository();
	}

	/**
	 * Both paths are made canonical, so '..' segments are resolved before comparing. The trailing
	 * separator stops prefix matches on sibling directories: with base /data/up, the file
	 * /data/upload2/x.zip would otherwise pass, because its path begins with /data/up.
	 */
	private static boolean isInUploadDirectory(String uploadDir, File file) throws IOException {
		String base = FileUtils.getFile(uploadDir + '/').getCanonicalPath();
		if (!base.endsWith(File.separator)) {
			base += File.separator;
		}
		return file.getCanonicalPath().startsWith(base);
	}

	
	/**
	 * pId tags the websocket events and becomes the key in PendingUpload; the input stream is read
	 * fully but not closed here.
	 */
	public void analyzeData(String filename, InputStream inputStream, Long pId) {
		
		// Store the file and analyze its contents
		Integer errorCode = 0;
		
		FileProcessStatus status = new FileProcessStatus();
		FileProcessInfo pInfo = FileProcessUtil.createFileInfo("upload", "data", "zone", pId);
		// The process is marked as not abortable, yet sendProgressEvent's return value is still
		// checked at each step.
		status.setCanAbort(false);
		
		// Get properties of application
		AppConfig appConfig = AppConfig.getAppConfig(); // Application configuration info
		String uploadDir = appConfig.getUploadDirectory(); // Directory where uploaded files are stored
		// The raw filename is appended to the directory, so a name like ../x.zip would point
		// outside it; isInUploadDirectory rejects such names before anything is written.
		File file = FileUtils.getFile(uploadDir + '/' + filename);
		try {
			if (!isInUploadDirectory(uploadDir, file)) {
				throw new IOException("Invalid file name: " + filename);
			}
			// Save input stream to file
			try (OutputStream outputStream = new FileOutputStream(file)) {
				outputStream.write(inputStream.readAllBytes());
			}
		} catch (Exception e) {
			// Failures while saving are recorded rather than thrown, so the start event below is
			// still sent and carries the error code.
			errorCode = FileController.ERROR_IO;
			e.printStackTrace();
		}

		// Emit startEvent to notify clients that import/upload is beginning
		try {
			WebsocketFileProcess.sendMessage(errorCode, "startEvent", status, pInfo);
		} catch (IOException e) {
			errorCode = FileController.ERROR_IO;
		}
		// A nonzero code from saving or from the start event ends processing before size and
		// filename are set on pInfo.
		if (errorCode != 0) {
			FileProcessUtil.endFileProcessing(errorCode, pInfo);
			return;
		}
		
		pInfo.setSize(file.length());
		pInfo.setFilename(filename);
		
		// Step 1 is reached once the archive's entry is located, and step 2 once it is extracted
		// and parsed.
		status.setMaxSteps(2);
		
		ZipInputStream zipInputStream = null;
		
		try { // Open the file to be imported for reading
            zipInputStream = new ZipInputStream(new FileInputStream(file));

            // Read the file data
			// Since this is a JSON file, there is only one entry
            ZipEntry zipEntry = zipInputStream.getNextEntry();
            // An archive with no entries yields ERROR_NO_DATA. Only the first entry is read, so
            // any further entries are ignored.
            if (zipEntry == null) {
            	errorCode = FileController.ERROR_NO_DATA;
            }

    		status.setStep(1);
    		// Returns if the client aborted (false) or the archive was empty; this keeps the null
    		// zipEntry from being dereferenced below.
    		if (FileProcessUtil.sendProgressEvent(errorCode, status, pInfo) == false || errorCode != 0) {
    			// Processing has been aborted
    			zipInputStream.close();
    			FileProcessUtil.endFileProcessing(errorCode, pInfo);
    			return;
    		}
    		
    		RpcData rpcData = null;
    		FileOutputStream fos = null;
    		// Extract the ZIP entry into the upload directory
            try {
            	File newFile = new File(uploadDir, zipEntry.getName());
            	// Reject entries that would be written outside the upload directory
            	if (!newFile.getCanonicalPath().startsWith(new File(uploadDir).getCanonicalPath() + File.separator)) {
            		throw new IOException("Invalid ZIP entry: " + zipEntry.getName());
            	}
	            fos = new FileOutputStream(newFile);
	            byte[] buffer = new byte[1024];
	            int len;
	            // Copies in 1 KB chunks until read reports the end of the current entry.
	            while ((len = zipInputStream.read(buffer)) > 0) {
	                fos.write(buffer, 0, len);
	            }
	            // JavaTimeModule lets Jackson map java.time fields in RpcData.
	            ObjectMapper mapper = new ObjectMapper().registerModule(new JavaTimeModule());
	            rpcData = mapper.readValue(newFile, RpcData.class);
            } catch (Exception e) {
            	// On failure rpcData stays null, and the errorCode check at step 2 returns before
            	// it is used.
            	errorCode = FileController.ERROR_IO;
            	e.printStackTrace();

            } finally {
            	if (fos != null) {
            		fos.close();
            	}
	            // The archive is closed here on both the success and the failure path, so the step
	            // 2 return needs no further cleanup.
	            zipInputStream.closeEntry();
	            zipInputStream.close();
    		}
            
    		status.setStep(2);
    		if (FileProcessUtil.sendProgressEvent(errorCode, status, pInfo) == false || errorCode != 0) {
    			// Processing has been aborted
    			FileProcessUtil.endFileProcessing(errorCode, pInfo);
    			return;
    		}

    		// Check RPC data import
    		Site site = rpcData.getSite();
    		// Holds counts of sites, zones and modules in the file against those the import would
    		// drop from the database.
    		Analysis analysis = new Analysis();
    		pInfo.setAnalysis(analysis);
    		// Three cases by zone count: none sets ERROR_NO_DATA (the analysis is still registered
    		// below), one updates a single zone, and more replace the site's zones.
    		if (site.getZones().isEmpty()) {
    			// No zones were exported
    			errorCode = FileController.ERROR_NO_DATA;
    		} else if (site.getZones().size() == 1) {
    			// Update a single zone
    			ZoneEntity zone = site.getZones().get(0);
    			// The file's zone ID is provisional; below it is replaced by 0 or by the matching
    			// stored zone's ID.
    			pInfo.setZoneId(zone.getId());
    			Site dbSite = siteRepository.findByName(site.getName());
    			// 0 marks a site that is not yet in the database.
    			pInfo.setSiteId(dbSite == null ? 0L : dbSite.getId());

    			// When the site is unknown to the database, the zone is looked up against the
    			// file's own site object instead.
    			ZoneEntity dbZone = zoneRepository.findByNameAndSite(zone.getName(), Objects.requireNonNullElse(dbSite, site));
    			// A new zone drops nothing, so all drop counts are zero.
    			if (dbZone == null) {
    				pInfo.setZoneId(0L);
    				analysis.setNumSitesToDrop(0);
    				analysis.setNumZonesToDrop(0);
    				analysis.setNumModulesToDrop(0);
    			} else {
    				analysis.setNumSitesToDrop(0);
    				analysis.setNumZonesToDrop(0);
    				pInfo.setZoneId(dbZone.getId());
    				List<com.cytatix.rapidid.db.Module> dbModules = moduleRepository.findAllByZone(dbZone);
    				// Every module stored under the matching zone counts as dropped; for example,
    				// 12 stored modules give 12 whatever the file carries.
    				analysis.setNumModulesToDrop(dbModules.size());
    			}        			
    			analysis.setNumZonesInFile(1);
    			analysis.setNumSitesInFile(1);
    			// A zone whose module list is null counts as zero modules.
    			analysis.setNumModulesInFile(zone.getModules() == null ? 0 : zone.getModules().size());
    		} else {
    			// Replace all zones in a single site
    			analysis.setNumSitesToDrop(0);
    			// Marks the pending upload as site-wide; the single-zone branch leaves the scope
    			// unchanged.
    			pInfo.setScope("site");
    			Site dbSite = siteRepository.findByName(site.getName());
    			if (dbSite == null) {
    				pInfo.setSiteId(0L);
    			} else {
    				pInfo.setSiteId(dbSite.getId());
    			}
    			
    			// For example, two stored zones holding 3 and 5 modules give 2 zones and 8 modules
    			// to drop.
    			List<ZoneEntity> zones = zoneRepository.findAllBySite(Objects.requireNonNullElse(dbSite, site));
    			int dbModuleCount = 0;
    			for (ZoneEntity z : zones) {
    				dbModuleCount += moduleRepository.findAllByZone(z).size();
    			}
    			analysis.setNumZonesToDrop(zones.size());
				analysis.setNumModulesToDrop(dbModuleCount);

				List<ZoneEntity> fileZones = site.getZones();
    			analysis.setNumZonesInFile(fileZones.size());
    			analysis.setNumSitesInFile(1);
    			int fileModuleCount = 0;
    			// Sums each file zone's modules and skips zones whose list is null.
    			for (ZoneEntity z : fileZones) {
    				if (z.getModules() != null) {
    					fileModuleCount += z.getModules().size();
    				}
    			}
    			analysis.setNumModulesInFile(fileModuleCount);
    		}
            
    		// Add this upload to the manager
			PendingUpload pendingUpload = PendingUpload.getPendingUpload();
			// Reached even with ERROR_NO_DATA; pInfo.getType() supplies the data type stored with
			// the entry.
			pendingUpload.addUploadFile(pId, filename, analysis, pInfo.getType(), pInfo.getScope());
            
    	} catch (FileNotFoundException e) {
    	    // Report file-not-found info to the client
			e.printStackTrace();
			// FileNotFoundException is an IOException, so it must be caught first; both map to
			// ERROR_IO.
			errorCode = FileController.ERROR_IO;
    	} catch (IOException e1) {
    		e1.printStackTrace();
			errorCode = FileController.ERROR_IO;
    	}
		
		// Reports zero on success, or the recorded code, such as ERROR_NO_DATA for a site without
		// zones.
		FileProcessUtil.endFileProcessing(errorCode, pInfo);
	}
}
