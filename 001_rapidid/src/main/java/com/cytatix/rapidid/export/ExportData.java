/*
 * Exports either one zone or a whole site as a zip in the configured export directory, holding a
 * single JSON entry. exportZone and exportSite send a start event and two progress events over the
 * websocket, load the data through getZoneData, and hand the site to writeData. Each of their
 * return paths ends the job through FileProcessUtil.endFileProcessing, with zero or an error code.
 * getZoneData fills the cableIds and qcNumbers sets, and writeData and getNotes read them, so zone
 * data must be loaded on the same instance before writeData runs. The sets are never cleared, so
 * they keep growing across calls.
 */
package com.cytatix.rapidid.export;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.cytatix.rapidid.bean.FileProcessInfo;
import com.cytatix.rapidid.bean.FileProcessStatus;
import com.cytatix.rapidid.bean.Header;
import com.cytatix.rapidid.config.AppConfig;
import com.cytatix.rapidid.db.Connection;
import com.cytatix.rapidid.db.ConnectionRepository;
import com.cytatix.rapidid.db.ModuleRepository;
import com.cytatix.rapidid.db.Note;
import com.cytatix.rapidid.db.NoteRepository;
import com.cytatix.rapidid.db.QcAttribute;
import com.cytatix.rapidid.db.QcAttributeRepository;
import com.cytatix.rapidid.db.QcMaster;
import com.cytatix.rapidid.db.QcMasterRepository;
import com.cytatix.rapidid.db.Rack;
import com.cytatix.rapidid.db.RackRepository;
import com.cytatix.rapidid.db.RepositoryManager;
import com.cytatix.rapidid.db.Site;
import com.cytatix.rapidid.db.SiteRepository;
import com.cytatix.rapidid.db.ZoneEntity;
import com.cytatix.rapidid.db.ZoneRepository;
import com.cytatix.rapidid.dr.EntityManagerF;
import com.cytatix.rapidid.rest.FileController;
import com.cytatix.rapidid.util.FileProcessUtil;
import com.cytatix.rapidid.util.WebsocketFileProcess;

import jakarta.persistence.EntityManager;
import jakarta.persistence.Query;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExportData {
	
	private static final Logger logger= LoggerFactory.getLogger(ExportData.class);
	
	private ZoneRepository zoneRepository = RepositoryManager.getRepositoryManager().getZoneRepository();
	private ModuleRepository moduleRepository = RepositoryManager.getRepositoryManager().getModuleRepository();
	private ConnectionRepository connectionRepository = RepositoryManager.getRepositoryManager().getConnectionRepository();
	private NoteRepository noteRepository = RepositoryManager.getRepositoryManager().getNoteRepository();
	private SiteRepository siteRepository = RepositoryManager.getRepositoryManager().getSiteRepository();
	private QcMasterRepository qcMasterRepository = RepositoryManager.getRepositoryManager().getQcMasterRepository();
	private QcAttributeRepository qcAttributeRepository = RepositoryManager.getRepositoryManager().getQcAttributeRepository();
	private RackRepository rackRepository = RepositoryManager.getRepositoryManager().getRackRepository();
	
	/**
	 * Every cable id seen by any getZoneData call on this instance; getNotes is queried with the
	 * whole set, not only the current zone's ids.
	 */
	Set<String> cableIds = new HashSet<>();
	
	/**
	 * The part of each cable id before its first hyphen ("AB-3" gives "AB"); writeData turns these
	 * into QC master records.
	 */
	Set<String> qcNumbers = new HashSet<>();
	
	/**
	 * Process id passed to FileProcessUtil.createFileInfo for each job this instance starts.
	 */
	private Long pId = 0l;
	
	public ExportData(Long pid) {
		this.pId = pid;
	}
	
	/**
	 * path is a base name without extension; the archive ends up at exportDirectory/path.zip.
	 */
	public void exportZone (long id, String path) {
		   
		Integer errorCode = 0;
		
		Optional optional = this.zoneRepository.findById(id);
		
		// A missing zone does not return at once: the start event is still sent, so the client
		// sees the job before it ends with the error.
		if (optional.isPresent() == false) {
			errorCode = FileController.ERROR_ZONE_NOT_FOUND;
		}
		
		FileProcessStatus status = new FileProcessStatus();
		status.setCanAbort(false);
		
		FileProcessInfo pInfo = FileProcessUtil.createFileInfo("export", "data", "zone", this.pId);
		pInfo.setZoneId(id);
		
		try {
			WebsocketFileProcess.sendMessage(errorCode, "startEvent", status, pInfo);
		} catch (IOException e) {
			// A failed start message replaces any not-found code with ERROR_IO.
			errorCode = FileController.ERROR_IO; 
			e.printStackTrace();
		}
		
		if (errorCode != 0) {
			FileProcessUtil.endFileProcessing(errorCode, pInfo);
			return;
		}
		
		// Progress runs in two steps: step 1 before loading the data, step 2 after it is loaded
		// and before writing.
		status.setStep(1);
		status.setMaxSteps(2);
		
		try {
			WebsocketFileProcess.sendMessage(errorCode, "progressEvent", status, pInfo);
		} catch (IOException e) {
			errorCode = FileController.ERROR_IO; 
			e.printStackTrace();
			FileProcessUtil.endFileProcessing(errorCode, pInfo);
			return;
		}
       
		// The zone is read again with its racks, modules, connections and notes; the null check
		// covers a zone that has gone since the first lookup.
		ZoneEntity zone = getZoneData(id);
		
		if (zone == null) {
			errorCode = FileController.ERROR_ZONE_NOT_FOUND; 
			FileProcessUtil.endFileProcessing(errorCode, pInfo);
			return;
		}
		 
		Site site = zone.getSite();

		List<ZoneEntity> zones = new ArrayList<>();
		zones.add(zone);
		
		// The site is given only this zone, so a zone export still has its site at the top of the
		// JSON.
		site.setZones(zones); 
		
		status.setStep(2);
		status.setMaxSteps(2);
		
		try {
			WebsocketFileProcess.sendMessage(errorCode, "progressEvent", status, pInfo);
		} catch (IOException e) {
			e.printStackTrace();
			errorCode = FileController.ERROR_IO; 
			FileProcessUtil.endFileProcessing(errorCode, pInfo);
			return;
		}
		
		try {
			writeData(site, path, "zone");
		} catch (Exception e) {
			errorCode = FileController.ERROR_IO; 
			e.printStackTrace();
			FileProcessUtil.endFileProcessing(errorCode, pInfo);
			return;
		}
		
		// This must match the name writeData builds, since the size is read from the file it just
		// wrote.
		String zipFilename = AppConfig.getAppConfig().getExportDirectory()+"/"+path+".zip";
		
		File file = FileUtils.getFile(zipFilename);
		pInfo.setSize(file.length());
		pInfo.setTimestamp(new Date());		
		pInfo.setUrl("http://localhost:8080/"+zipFilename);  
		pInfo.setFilename(path+".zip");
		  
		FileProcessUtil.endFileProcessing(errorCode, pInfo); 
	}
	
	/**
	 * If the site is not found, site stays null, but the errorCode check returns before the site
	 * is used.
	 */
	public void exportSite(long id, String path) {
		
		Integer errorCode = 0;
		
		Site site = null; 
		Optional op = this.siteRepository.findById(id);
		if (op.isPresent()) {
			site = (Site) op.get();
		} else {
			errorCode = FileController.ERROR_SITE_NOT_FOUND;
		}
		
		 
    	FileProcessStatus status = new FileProcessStatus(); 
    	FileProcessInfo pInfo = FileProcessUtil.createFileInfo("export", "data", "site", this.pId);
    	status.setCanAbort(false);
    	pInfo.setSiteId(id);
		
		try {
			WebsocketFileProcess.sendMessage(errorCode, "startEvent", status, pInfo);
		} catch (IOException e) {
			errorCode = FileController.ERROR_IO; 
			e.printStackTrace();
		}
		
		if (errorCode != 0) {
			FileProcessUtil.endFileProcessing(errorCode, pInfo);
			return;
		}

		status.setStep(1);
		status.setMaxSteps(2);
		
		try {
			WebsocketFileProcess.sendMessage(errorCode, "progressEvent", status, pInfo);
		} catch (IOException e) {
			errorCode = FileController.ERROR_IO; 
			e.printStackTrace();
			FileProcessUtil.endFileProcessing(errorCode, pInfo);
			return;
		}

		// Each zone is loaded again through getZoneData so it carries its racks, modules,
		// connections and notes; this also fills cableIds and qcNumbers for writeData.
		List<ZoneEntity> zones = this.zoneRepository.findAllBySite(site);

		List<ZoneEntity> updatedZones = new ArrayList<>();
		
		for (ZoneEntity zone : zones) {
			updatedZones.add(getZoneData(zone.getId()));
		}		
		
		// With no zones, the site keeps the zones it was loaded with.
		if (zones.isEmpty() == false) {
			site.setZones(updatedZones); 
		}
		
		status.setStep(2);
		status.setMaxSteps(2);
		
		try {
			WebsocketFileProcess.sendMessage(errorCode, "progressEvent", status, pInfo);
		} catch (IOException e) {
			errorCode = FileController.ERROR_IO; 
			e.printStackTrace();
			FileProcessUtil.endFileProcessing(errorCode, pInfo);
			return;
		}
		
		try {
			writeData(site, path, "site");
		} catch (Exception e) {
			errorCode = FileController.ERROR_IO; 
			e.printStackTrace();
			FileProcessUtil.endFileProcessing(errorCode, pInfo);
			return;
		}
		
		String zipFilename = AppConfig.getAppConfig().getExportDirectory()+"/"+path+".zip";
		
		File file = FileUtils.getFile(zipFilename);
		pInfo.setSize(file.length());
		pInfo.setTimestamp(new Date());		
		pInfo.setUrl("http://localhost:8080/"+zipFilename);  
		pInfo.setFilename(path+".zip");
		  
		FileProcessUtil.endFileProcessing(errorCode, pInfo);
		
	}
	
	/**
	 * filename is the base name: the zip is exportDirectory/filename.zip and its single entry is
	 * named filename, with no extension. Both failure types reach the callers' catch (Exception)
	 * blocks.
	 */
	public void writeData(Site site, String filename, String scope) throws Exception {
				
		ObjectMapper mapper = new ObjectMapper().registerModule(new JavaTimeModule());
		
		// qcNumbers must already be filled by getZoneData; an empty set gives an empty praData
		// list.
		List<QcMaster> praData = getPraData(qcNumbers);
		
		RpcData rpcData = new RpcData();
		
		Header header = new Header(); 
		header.setScope(scope);
		// The header records the scope ("zone" or "site") and the application version with the
		// data.
		header.setVersion(AppConfig.getAppConfig().getVersion());
		
		rpcData.setHeader(header);
		rpcData.setSite(site); 
		rpcData.setPraData(praData);
		
		byte[] rpcDataBytes;
		
		try {
			rpcDataBytes = mapper.writeValueAsBytes(rpcData);
		} catch (JsonProcessingException e) {
			throw new RuntimeException(e);
		} 
		
		String path = AppConfig.getAppConfig().getExportDirectory();
		String fullName = path+"/"+filename+".zip";
		
		File file = FileUtils.getFile(fullName);
		FileOutputStream outputStream = null;
		ZipOutputStream zipOut = null;
		ZipEntry zipEntry = null; 
		
		try { 
			
			outputStream = new FileOutputStream(file);
			zipOut = new ZipOutputStream(outputStream);
			zipEntry = new ZipEntry(filename); 
			zipOut.putNextEntry(zipEntry);
			zipOut.write(rpcDataBytes);
			
		} catch (IOException e) {
			e.printStackTrace();
			throw new Exception(e);
		} finally {
			// Only runs once the zip stream exists; it closes the entry, then the zip stream, then
			// the file stream.
			if (zipOut != null) {
				zipOut.closeEntry();
				zipOut.close();
				outputStream.close();
			}
		}
		 
	}
	
	/**
	 * Returns null for an unknown id. Racks are always set, even when empty; modules and notes are
	 * set only when non-empty, and notes are looked up only when the zone has modules.
	 */
	public ZoneEntity getZoneData (long id) { 
		
		ZoneEntity zone = null;
		
		Optional optional = this.zoneRepository.findById(id);
		 
		if (optional.isPresent()) {
			zone = (ZoneEntity) optional.get();
		} else {
			return null;
		}

		List<com.cytatix.rapidid.db.Module> modules = moduleRepository.findAllByZone(zone);
		
		List<Rack> racks = this.rackRepository.findAllByZone(zone);
		
		Map<Long, Rack> rackMap = new HashMap<>();
		zone.setRacks(racks);
		
		for (Rack rack : racks) {
			rackMap.put(rack.getId(), rack);
		}
		
		if (modules.isEmpty() == false) {
			
			zone.setModules(modules); 
			
			for (com.cytatix.rapidid.db.Module module : modules) {
				List<Connection> connections = connectionRepository.findAllByModule(module);
				module.setConnections(connections);
				for (Connection connection : connections) {
					this.cableIds.add(connection.getCableId()); 
					// split keeps the whole id when it has no hyphen, because element 0 is then
					// the full string.
					this.qcNumbers.add(connection.getCableId().split("[-]")[0]);
				}
			}
			
			// Built from the accumulated set, so in a site export a later zone's notes also
			// include notes for earlier zones' cables.
			List<String> cableIdList = new ArrayList<>(cableIds);
			
			List<Note> notes = getNotes(cableIdList);
			  
			if (notes.isEmpty() == false) {
				zone.setNotes(notes);
			}
		
		}
		
		return zone;
		
	}
	
	/**
	 * Runs one lookup per QC number; numbers with no master record are skipped, and each record
	 * found gets its attributes attached before it is added.
	 */
	private List<QcMaster> getPraData(Set<String> qcNumbers) { 
		 
		List<QcMaster> praData = new ArrayList<>();
		
		for (String qc : qcNumbers) {
			QcMaster qcMaster = this.qcMasterRepository.findByQcNumber(qc);
			if (qcMaster != null) {
				List<QcAttribute> qcAttributes = this.qcAttributeRepository.findAllByQcMaster(qcMaster);
				qcMaster.setAttributes(qcAttributes);
				praData.add(qcMaster);
			}
		}
		return praData;
	}
	
	/**
	 * Keeps each IN list within the configured maximum by splitting the ids into chunks, each
	 * bound to its own parameter and joined with OR. With 250 ids and a maximum of 100, toIndex
	 * goes 100, 200, 250, and the query becomes "n.cableId in :ids0 or n.cableId in :ids1 or
	 * n.cableId in :ids2". An empty or null list returns an empty list without opening an
	 * EntityManager.
	 */
	private List<Note> getNotes(List<String> ids) { 
		if (ids == null || ids.isEmpty())
			return new ArrayList<>();

		EntityManager em = EntityManagerF.getInstance().getEntityManager();

		int fromIndex = 0, toIndex = 0;
		int len = ids.size();

		Integer maxInpredicate = AppConfig.getAppConfig().getInPredicateMaxEntries();

		Map<Integer, List<String>> idsMap = new HashMap<>();
		StringBuffer qBuffer = new StringBuffer();
		qBuffer.append("select n from Note n where");

		Integer paramCount = 0;
		
		// split the ids into chunks of at most maxInpredicate entries, one IN parameter per chunk
		while (fromIndex < len) {

			// Takes a full chunk while more than one chunk's worth remains past toIndex; otherwise
			// the last chunk ends at len.
			if (len > maxInpredicate + toIndex) {
				toIndex += maxInpredicate;
			} else {
				toIndex = len;
			}

			// subList gives views of ids, keyed by the same counter that names the parameter.
			idsMap.put(paramCount, ids.subList(fromIndex, toIndex));

			fromIndex = toIndex;

			// Only the first clause follows "where" without "or".
			if (paramCount > 0) {
				qBuffer.append(" or n.cableId in :ids" + paramCount);
			} else {
				qBuffer.append(" n.cableId in :ids" + paramCount);
			}
			paramCount++;
		}

		Query q = em.createQuery(qBuffer.toString());

		// Binds ids0 to idsN-1, matching the names appended in the loop above.
		for (int i = 0; i < paramCount; i++) {
			q.setParameter("ids" + i, idsMap.get(i));
		}

		List<Note> notes = q.getResultList();
		// The EntityManager is closed only after getResultList has returned the rows.
		em.close();
		return notes;

	}
}
