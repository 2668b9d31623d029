/*
 * Takes an upload of module names for one zone, checks it, and later imports a CSV of site, zone,
 * rack and module rows into the repositories. analyzeFile stores the uploaded stream in the upload
 * directory and reads it one name per line. It validates each name, counts those not yet in the
 * zone, and records the file and its Analysis in PendingUpload under the process id.
 * importModuleNames goes on only if PendingUpload holds the same filename for that id, so
 * analyzeFile must run first; it then parses the file as CSV and finds or creates each site, zone,
 * rack and module. Both methods send a start event and three progress steps over the WebSocket and
 * finish through FileProcessUtil.endFileProcessing.
 */
package com.cytatix.rapidid.upload;

import com.cytatix.rapidid.bean.FileProcessInfo;
import com.cytatix.rapidid.bean.FileProcessStatus;
import com.cytatix.rapidid.config.AppConfig;
import com.cytatix.rapidid.db.ModuleRepository;
import com.cytatix.rapidid.db.Rack;
import com.cytatix.rapidid.db.RackRepository;
import com.cytatix.rapidid.db.RepositoryManager;
import com.cytatix.rapidid.db.Site;
import com.cytatix.rapidid.db.SiteRepository;
import com.cytatix.rapidid.db.ZoneEntity;
import com.cytatix.rapidid.db.ZoneRepository;
import com.cytatix.rapidid.ds.SessionUtil;
import com.cytatix.rapidid.rest.FileController;
import com.cytatix.rapidid.util.FileProcessUtil;
import com.cytatix.rapidid.util.WebsocketFileProcess;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.UUID;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;
import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *	Module file upload.
 *
 */

public class ModuleNames
{
	private final static Logger logger = LoggerFactory.getLogger(ModuleNames.class);
	
	/**
	 * The repositories are fetched once from the RepositoryManager singleton when the object is
	 * built.
	 */
	private final SiteRepository 			siteRepository;
	private final ZoneRepository 				zoneRepository;
	private final ModuleRepository		 	moduleRepository;
	private final RackRepository		 	rackRepository;


	private boolean analyze = true;
	/**
	 * Process id passed to createFileInfo for every message and used as the key of the
	 * PendingUpload entry that links analysis to import.
	 */
	private Long pId;
	
	public ModuleNames(final Long id) {
		
		siteRepository = RepositoryManager.getRepositoryManager().getSiteRepository();
		zoneRepository = RepositoryManager.getRepositoryManager().getZoneRepository();
		moduleRepository = RepositoryManager.getRepositoryManager().getModuleRepository();
		rackRepository = RepositoryManager.getRepositoryManager().getRackRepository();

		pId = id;
	}
	
	/**
	 * The zone id must name an existing zone, or processing ends after the start event with
	 * ERROR_ZONE_NOT_FOUND; the whole stream is read into memory and written to the upload
	 * directory.
	 */
	public void analyzeFile(final String filename, final InputStream inputStream,  final Long zoneId ) {
		
		analyze = true;
		
		Integer errorCode = 0;
		ZoneEntity zone = null;
		
		final Optional<ZoneEntity> zoneOptional = zoneRepository.findById(zoneId);
		if (zoneOptional.isPresent()) {
			zone = zoneOptional.get();			
		} else {
			errorCode = FileController.ERROR_ZONE_NOT_FOUND;
		}
		
		FileProcessStatus	status = new FileProcessStatus();
		
		FileProcessInfo pInfo =  FileProcessUtil.createFileInfo("upload", "structure", "zone", pId );

		status.setCanAbort(false);
		
		pInfo.setZoneId(zoneId);
	
		try {
			// The start event is sent even when the zone is missing, so the client receives the
			// error code with it before processing ends.
			WebsocketFileProcess.sendMessage(errorCode, "startEvent", status, pInfo);
		}
		catch (IOException ex) {	
			ex.printStackTrace();	
			errorCode = FileController.ERROR_IO;
		}	
		
		if (errorCode != 0) {
			FileProcessUtil.endFileProcessing(errorCode, pInfo);
			return;
		}
		
		pInfo.setTimestamp(new Date());
		
		final String uploadDirectory = AppConfig.getAppConfig().getUploadDirectory();
		final File file = FileUtils.getFile( 
				new String [] { uploadDirectory+ "/"+filename});	
		
		try {
			// The filename is appended to the upload path as given, so a name with ".." segments
			// is refused here before anything is written.
			if (!isInsideDirectory(new File(uploadDirectory + "/"), file)) {
				throw new IOException("Invalid upload file name: " + filename);
			}
			try (OutputStream outputStream = new FileOutputStream(file)) {
				// A file already stored under the same name is overwritten.
				outputStream.write(inputStream.readAllBytes());
			}
		} catch (Exception  e) {
			errorCode = FileController.ERROR_IO;
			logger.error(e.getStackTrace().toString());
		} 
			
		// File.length() gives 0 for a file that does not exist, so a failed write is reported with
		// size 0.
		pInfo.setSize( file.length() );
		pInfo.setFilename( filename );	
		
		status.setStep(1);
		status.setMaxSteps(3);
		
		// Progress is sent before the error check so the client sees the step with its error code;
		// a failed send also ends processing, even when the error code is 0.
		if (!sendProgressEvent(errorCode, status, pInfo)) {	
			FileProcessUtil.endFileProcessing(errorCode, pInfo);
			return;
		}
		
		if (errorCode != 0) {		
			FileProcessUtil.endFileProcessing(errorCode, pInfo);
			return;
		}		
						
		String line =null;	
		FileReader fileReader =null;
		BufferedReader bufferedReader =null;
		
		List<String> moduleNames = new ArrayList<>();
		
        try {
			fileReader = new FileReader(file);
			bufferedReader = new BufferedReader(fileReader);
            // Each line becomes one name, blank lines included, and is passed as is to the
            // validity check below.
            while((line = bufferedReader.readLine())!=null) {
            	moduleNames.add(line);
            }
        }
        catch (Exception  e) {
			errorCode = FileController.ERROR_IO;
			e.printStackTrace();	
			logger.error(e.getStackTrace().toString());
		} 
		finally {
            try {
				bufferedReader.close();
				fileReader.close();
			} catch (IOException e) {
				errorCode = FileController.ERROR_NO_DATA;	
				e.printStackTrace();
			}
        }
  
		status.setStep(2);
		
		if (!sendProgressEvent(errorCode, status, pInfo)) {
			FileProcessUtil.endFileProcessing(errorCode, pInfo);
			return;
		}
  
		if (errorCode != 0) {		
			FileProcessUtil.endFileProcessing(errorCode, pInfo);
			return;
		}

		final Analysis analysis = new Analysis();
		pInfo.setAnalysis(analysis);
		
    	// Counts every line read, before any is validated.
    	analysis.setNumModuleNamesInFile(moduleNames.size());
		
    	int numNewNames = 0;

		// The first invalid name stops the loop, and step 3 then ends processing without recording
		// a pending upload.
		for ( String name : moduleNames){
			if ( !SessionUtil.isValidModule(name) ){
				errorCode = FileController.ERROR_INVALID_MODULE_NAME;
				break;
			}	
	
			// Looked up by zone and name only, without a rack. Duplicate lines are each counted: a
			// file "A", "A", "B" with none in the zone gives 3 names in the file and 3 new names.
			final com.cytatix.rapidid.db.Module existingModule = moduleRepository.findByZoneAndName(zone, name);
				
			if (existingModule == null) {
				++numNewNames;
			} 
		}

		status.setStep(3);
		
		if (!sendProgressEvent(errorCode, status, pInfo)) {
			FileProcessUtil.endFileProcessing(errorCode, pInfo);
			return;
		}
		
		if (errorCode != 0) {		
			FileProcessUtil.endFileProcessing(errorCode, pInfo);
			return;
		}

		analysis.setNumNewModuleNames(numNewNames);
		
		final PendingUpload pendingUpload = PendingUpload.getPendingUpload();
		// This entry is what importModuleNames checks and removes for the same process id.
		pendingUpload.addUploadFile(pId, filename, analysis);		
		
		FileProcessUtil.endFileProcessing(errorCode, pInfo);
	}

	/**
	 * Returns false only when sending throws IOException; the error code is only passed through,
	 * so callers check it separately.
	 */
	private boolean sendProgressEvent(Integer errorCode, FileProcessStatus status, FileProcessInfo pInfo) {

		boolean ok = true;
		
		try {
			WebsocketFileProcess.sendMessage(errorCode, "progressEvent", status, pInfo);
		} 	 		
		catch (IOException ex) {
	

			ok = false;
			ex.printStackTrace();	

		} 
		
		return ok;	
 	}  

	/**
	 * Canonical paths resolve ".." and symbolic links, and Path.startsWith compares whole name
	 * elements, so "/up/a/../../x" or "/uploads2/x" is outside "/uploads". A failure to resolve
	 * counts as outside.
	 */
	private static boolean isInsideDirectory(final File directory, final File file) {
		try {
			return file.getCanonicalFile().toPath().startsWith(directory.getCanonicalFile().toPath());
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * The filename must equal the one that analyzeFile recorded for this process id. The pending
	 * entry is removed whether or not it matches, so a mismatched call also discards the analysis.
	 */
	public void importModuleNames(final String filename) {
		
		analyze = false;
		
		Integer errorCode = 0;
		
		FileProcessStatus	status = new FileProcessStatus();
		
		FileProcessInfo pInfo =  FileProcessUtil.createFileInfo("import", "structure", "zone", pId);
			
		status.setCanAbort(false);
	
		try {
			WebsocketFileProcess.sendMessage(errorCode, "startEvent", status, pInfo);
		}
		catch (IOException ex) {	
			ex.printStackTrace();	
			errorCode = FileController.ERROR_IO;
		}	
		
		if (errorCode != 0) {
			FileProcessUtil.endFileProcessing(errorCode, pInfo);
			return;
		}
		
		pInfo.setTimestamp(new Date());
		
		// Example: pending "mods.csv" for this id with filename "other.csv" gives ERROR_NO_DATA
		// and removes the entry; no entry at all also gives ERROR_NO_DATA.
		if (pId != null && PendingUpload.getPendingUpload().getUploadFile(pId) != null) {
	
			String pendingFile = PendingUpload.getPendingUpload().getUploadFile(pId);
			if (filename == null || !filename.equals(pendingFile)) {
				errorCode = FileController.ERROR_NO_DATA;
			}
			PendingUpload.getPendingUpload().deleteUploadFile(pId);
		} else {
			errorCode = FileController.ERROR_NO_DATA;
		}
		
		status.setStep(1);
		status.setMaxSteps(3);
		
		if (!sendProgressEvent(errorCode, status, pInfo)) {
			FileProcessUtil.endFileProcessing(errorCode, pInfo);
			return;
		}
		
		if (errorCode != 0) {		
			FileProcessUtil.endFileProcessing(errorCode, pInfo);
			return;
		}
			
		PendingUpload.getPendingUpload().deleteUploadFile(pId);

		final File file = FileUtils.getFile( 
				new String [] { AppConfig.getAppConfig().uploadDirectory+ "/"+filename});
	
		List<CSVRecord> csvData = new ArrayList<>();
	
		final Map<String, Site> sites = new TreeMap<>();
		final Map<String, ZoneEntity> zones = new TreeMap<>();
		final Map<String, com.cytatix.rapidid.db.Module> modules = new TreeMap<>();
		final Map<String, Rack> racks = new TreeMap<>();

		FileReader fileReader = null;
		CSVParser csvFileParser = null;
		List<String> headerNames = null;
		
		try {
			if (!isInsideDirectory(new File(AppConfig.getAppConfig().uploadDirectory + "/"), file)) {
				throw new IOException("Invalid upload file name: " + filename);
			}
			fileReader = new FileReader(file);
			
			// RFC4180 with no header setting returns the header line as an ordinary record, so
			// headers are handled by hand below.
			final CSVFormat csvFileFormat = CSVFormat.RFC4180;
	
			csvFileParser = csvFileFormat.parse(fileReader);
			// All records are held in memory before any row is imported.
			csvData = csvFileParser.getRecords();
			if (!csvData.isEmpty()) {
				headerNames = csvData.get(0).toList();
			}
	
		} catch(IOException ex) {
			errorCode = FileController.ERROR_IO;
		} finally {
			if (fileReader != null) {
				try {
					fileReader.close();
				} catch (final IOException ex) {

				}
			}
		}

		status.setStep(2);
		
		if (!sendProgressEvent(errorCode, status, pInfo)) {
			FileProcessUtil.endFileProcessing(errorCode, pInfo);
			return;
		}
		
		if (errorCode != 0) {		
			FileProcessUtil.endFileProcessing(errorCode, pInfo);
			return;
		}
		
		// Default layout when the first record names none of the columns.
		int siteColumn = 0;
		int zoneColumn = 1;
		int rackColumn = 2;
		int moduleColumn = 3;
		
		// The first record's values are read as header names whether or not it is a header.
		// Columns that do not match keep the default order site, zone, rack, module, except that
		// a header naming a site column but no rack column has no rack column.
		if (headerNames != null) {
			// Example: header "site,zone,module" sets rack to -1 here, then the loop gives site 0,
			// zone 1, module 2.
			if (headerNames.stream().anyMatch("site"::equalsIgnoreCase) && headerNames.stream().noneMatch("rack"::equalsIgnoreCase)) {
				rackColumn = -1;
			}
			for (int i = 0; i < headerNames.size(); ++i) {
	
				if ( headerNames.get(i).equalsIgnoreCase("site")) {
					siteColumn = i;
				} else if ( headerNames.get(i).equalsIgnoreCase("zone")) {
					zoneColumn = i;	
				} else if ( headerNames.get(i).equalsIgnoreCase("rack")) {
					rackColumn = i;
				
				} else if ( headerNames.get(i).equalsIgnoreCase("module")) {
					moduleColumn = i;
				}
			}
		}
		
		boolean firstline = true;
		
		for (CSVRecord csvRecord : csvData) {
			
			// A row without a cell for each column, such as a blank line, is skipped.
			if (csvRecord.size() <= Math.max(Math.max(siteColumn, zoneColumn), Math.max(rackColumn, moduleColumn))) {
				continue;
			}
			final String siteName = csvRecord.get(siteColumn);
			
			// firstline turns false only when a row is skipped, so the first row whose site cell
			// reads "site", even one after data rows, is dropped; later such rows are imported.
			if (firstline && siteName.equalsIgnoreCase("site")) {
				firstline = false;
				continue;
			}
	
			final String zoneName = csvRecord.get(zoneColumn);
			final String moduleName = csvRecord.get(moduleColumn);
			final String rackName = rackColumn < 0 ? null : csvRecord.get(rackColumn);
			
			// The per-call maps cache entities by name so that repeated rows cost no further
			// repository lookups.
			Site site = sites.get(siteName);
			
			if (site == null) {
				
				// A site found by name is reused; otherwise one is created with a random UUID and
				// a GMT creation time and saved at once.
				site = siteRepository.findByName(siteName);
				
				if (site == null) {				
					site = new Site(siteName);
					site.setUuid(UUID.randomUUID());
					site.setDateCreated(ZonedDateTime.now(ZoneId.of("GMT")));	
					siteRepository.save(site);
				}
				sites.put(siteName, site);
			}
			
			// Zones are cached under the site name followed by the zone name, because the same
			// zone name can belong to different sites.
			ZoneEntity zone = zones.get(siteName + zoneName);
			
			if (zone == null) {
				
				// Found by name within the resolved site; a new zone is created under that site.
				zone = zoneRepository.findByNameAndSite(zoneName, site);
				
				if (zone == null) {				
					zone = new ZoneEntity(site, zoneName);
					zone.setUuid(UUID.randomUUID());
					zone.setDateCreated(ZonedDateTime.now(ZoneId.of("GMT")));	
					zoneRepository.save(zone);
				}
				zones.put(siteName + zoneName, zone);
			}	
			
			Rack rack = null;
			
			// No rack column or an empty rack cell leaves rack null, so the module is looked up and
			// created without a rack.
			if (rackName != null && !rackName.isEmpty()) {
				
				// Racks are cached under site, zone and rack names joined, and are looked up
				// within the resolved zone.
				rack = racks.get(siteName + zoneName + rackName);
				
				if (rack == null) {
					
					rack = rackRepository.findByZoneAndName(zone, rackName);
					
					if (rack == null) {
						rack = new Rack();
						rack.setZone(zone);
						rack.setName(rackName);			
						rack.setUuid(UUID.randomUUID());
						rack.setDateCreated(ZonedDateTime.now(ZoneId.of("GMT")));	
						rackRepository.save(rack);
					}
					racks.put(siteName + zoneName + rackName, rack);
				}
			} 
				
			// The cache key holds the rack too, as module names are unique within a zone and rack.
			com.cytatix.rapidid.db.Module module = modules.get(siteName + zoneName + rackName + moduleName);
			
			if (module == null) {
		
				// Looked up with the rack, which may be null, so the same module name can exist
				// once per rack in a zone.
				module = moduleRepository.findByZoneAndRackAndName(zone, rack, moduleName);
				
				if (module == null) {				
					// The rack is set before saving, so a new module is stored with its rack or
					// with none.
					module = new com.cytatix.rapidid.db.Module(zone, moduleName);
					module.setUuid(UUID.randomUUID());
					module.setDateCreated(ZonedDateTime.now(ZoneId.of("GMT")));
					module.setRack(rack);
					moduleRepository.save(module);
				}
				
				modules.put(siteName + zoneName + rackName + moduleName, module);
			}	
		}
		
		// The last step is reported only after every row has been processed.
		status.setStep(3);
		
		if (!sendProgressEvent(errorCode, status, pInfo) || errorCode != 0) {
			FileProcessUtil.endFileProcessing(errorCode, pInfo);
		}
		
		FileProcessUtil.endFileProcessing(errorCode, pInfo);
	}	
}
