package com.cytatix.rapidid.upload;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.cytatix.rapidid.bean.FileProcessInfo;
import com.cytatix.rapidid.bean.FileProcessStatus;
import com.cytatix.rapidid.config.AppConfig;
import com.cytatix.rapidid.db.Backup;
import com.cytatix.rapidid.db.Connection;
import com.cytatix.rapidid.db.ConnectionRepository;
import com.cytatix.rapidid.db.DeletedReference;
import com.cytatix.rapidid.db.DeletedReferenceRepository;
import com.cytatix.rapidid.db.Module;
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
import com.cytatix.rapidid.ds.DeleteUtil;
import com.cytatix.rapidid.ds.SessionUtil;
import com.cytatix.rapidid.enums.CIndex;
import com.cytatix.rapidid.export.RpcData;
import com.cytatix.rapidid.rest.ConnectionController;
import com.cytatix.rapidid.rest.FileController;
import com.cytatix.rapidid.util.FileProcessUtil;
import com.cytatix.rapidid.util.WebsocketFileProcess;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.transaction.annotation.Transactional;

@Transactional
public class ImportData {

	private static final Logger logger = LoggerFactory.getLogger(ImportData.class);

	private final SiteRepository siteRepository;
	private final ZoneRepository zoneRepository;
	private final ModuleRepository moduleRepository;
	private final ConnectionRepository connectionRepository;
	private final NoteRepository noteRepository;
	private final QcMasterRepository qcMasterRepository;
	private final QcAttributeRepository qcAttributeRepository;
	private final RackRepository rackRepository;
	private final DeletedReferenceRepository deletedReferenceRepository;

	private final Long pId;

	public ImportData(Long pid) {
		siteRepository = RepositoryManager.getRepositoryManager().getSiteRepository();
		zoneRepository = RepositoryManager.getRepositoryManager().getZoneRepository();
		moduleRepository = RepositoryManager.getRepositoryManager().getModuleRepository();
		connectionRepository = RepositoryManager.getRepositoryManager().getConnectionRepository();
		noteRepository = RepositoryManager.getRepositoryManager().getNoteRepository();
		qcMasterRepository = RepositoryManager.getRepositoryManager().getQcMasterRepository();
		qcAttributeRepository = RepositoryManager.getRepositoryManager().getQcAttributeRepository();
		rackRepository = RepositoryManager.getRepositoryManager().getRackRepository();
		deletedReferenceRepository = RepositoryManager.getRepositoryManager().getDeletedReferenceRepository();
		this.pId = pid;
	}

	// Saves the uploaded zip file, extracts and reads its json content, then analyzes
	// how much data an import would drop and add, and registers the file as a pending upload.
	public void analyzeData(String filename, InputStream inputStream) {

		// Used as an easy way to send responses back.
		Integer errorCode = 0;

		FileProcessStatus status = new FileProcessStatus();
		FileProcessInfo pInfo = FileProcessUtil.createFileInfo("upload", "data", "zone", this.pId);
		status.setCanAbort(false);

		String uploadDir = AppConfig.getAppConfig().getUploadDirectory();
		File file = FileUtils.getFile(uploadDir + "/" + filename);

		try {
			// The uploaded file must stay inside the upload directory.
			if (!isWithinDirectory(FileUtils.getFile(uploadDir + "/"), file)) {
				throw new IOException("Invalid file name: " + filename);
			}
			// Copy the uploaded bytes to the specified file.
			try (OutputStream outputStream = new FileOutputStream(file)) {
				outputStream.write(inputStream.readAllBytes());
			}
		} catch (Exception e) {
			errorCode = FileController.ERROR_IO;
			logger.error(e.getMessage(), e);
		}

		try {
			WebsocketFileProcess.sendMessage(errorCode, "startEvent", status, pInfo);
		} catch (IOException ex) {
			errorCode = FileController.ERROR_IO;
		}

		if (errorCode != 0) {
			// file not saved or othe issues, end he processing.
			FileProcessUtil.endFileProcessing(errorCode, pInfo);
			return;
		}

		pInfo.setSize(file.length());
		pInfo.setFilename(filename);

		/*************************************************************************
		*   Start of zip decompress to disk
		*************************************************************************/
		// First unzip the file...
		status.setMaxSteps(3);
		try {
			ZipInputStream zipInputStream = new ZipInputStream(new FileInputStream(file));
			ZipEntry zipEntry = zipInputStream.getNextEntry();
			if (zipEntry == null) {
				// No data in the file.
				errorCode = FileController.ERROR_NO_DATA;
			}

			status.setStep(1);
			if (!sendProgressEvent(errorCode, status, pInfo) || errorCode != 0) { // If failure to send terminate now...
				zipInputStream.close();
				FileProcessUtil.endFileProcessing(errorCode, pInfo);
				return;
			}

			RpcData rpcData = null;
			FileOutputStream fos = null;
			try {
				File newFile = new File(uploadDir, zipEntry.getName());
				// Reject entries that would be written outside the upload directory.
				if (!newFile.getCanonicalPath().startsWith(new File(uploadDir).getCanonicalPath() + File.separator)) {
					throw new IOException("Invalid zip entry: " + zipEntry.getName());
				}
				fos = new FileOutputStream(newFile);
				int len;
				byte[] buffer = new byte[1024];
				while ((len = zipInputStream.read(buffer)) > 0) {
					fos.write(buffer, 0, len);
				}

				ObjectMapper mapper = new ObjectMapper().registerModule(new JavaTimeModule());
				rpcData = mapper.readValue(newFile, RpcData.class);

			} catch (Exception e) {
				errorCode = FileController.ERROR_IO;
				logger.error(e.getMessage(), e);
			} finally {
				if (fos != null) {
					fos.close();
				}
				zipInputStream.closeEntry();
				zipInputStream.close();
			}

			status.setStep(2);
			if (!sendProgressEvent(errorCode, status, pInfo) || errorCode != 0) { // If failure to send terminate now...
				FileProcessUtil.endFileProcessing(errorCode, pInfo);
				return;
			}

			/*************************************************************************
			*   Passing all the DB data checks
			*************************************************************************/
			Site site = rpcData.getSite();
			if (site == null) {
				errorCode = FileController.ERROR_NO_DATA;
				FileProcessUtil.endFileProcessing(errorCode, pInfo);
				return;
			}

			Analysis analysis = new Analysis();
			pInfo.setAnalysis(analysis);
			if (site.getZones().isEmpty()) {
				// No zones in file.
				errorCode = FileController.ERROR_NO_DATA;
			} else {
				if (rpcData.getHeader() == null) {
					// Check site...
					Site repoSite = siteRepository.findByName(site.getName());
					if (repoSite == null) {
						pInfo.setSiteId(0L);
						pInfo.setScope("site");
					} else {
						pInfo.setSiteId(repoSite.getId());
						if (site.getZones().size() > 1) {
							pInfo.setScope("site");
						} else {
							pInfo.setScope("zone");
						}
					}
				} else {
					// Just use the data header if it exists and it dont check...
					if (rpcData.getHeader().getScope().equals("site")) {
						pInfo.setScope("site");
					} else if (rpcData.getHeader().getScope().equals("zone")) {
						pInfo.setScope("zone");
					}
				}
				
				if (pInfo.getScope().equals("zone")) {
					ZoneEntity zone = site.getZones().get(0);
					pInfo.setZoneId(zone.getId());
					Site dbSite = siteRepository.findByName(site.getName());
					pInfo.setSiteId(dbSite == null ? 0L : dbSite.getId());
					ZoneEntity dbZone = zoneRepository.findByNameAndSite(zone.getName(), Objects.requireNonNullElse(dbSite, site));
					if (dbZone == null) {
						pInfo.setZoneId(0L);
						analysis.setNumSitesToDrop(0);
						analysis.setNumZonesToDrop(0);
						analysis.setNumModulesToDrop(0);
					} else {
						analysis.setNumSitesToDrop(0);
						analysis.setNumZonesToDrop(0);
						pInfo.setZoneId(dbZone.getId());

						List<Module> modules = moduleRepository.findAllByZone(dbZone);
						analysis.setNumModulesToDrop(modules.size());
					}

					analysis.setNumZonesInFile(1);
					analysis.setNumSitesInFile(1);
					analysis.setNumModulesInFile(zone.getModules() == null ? 0 : zone.getModules().size());
				} else if (pInfo.getScope().equals("site")){
					analysis.setNumSitesToDrop(0);
					Site dbSite = siteRepository.findByName(site.getName());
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
					for (ZoneEntity z : fileZones) {
						if (z.getModules() != null)
							fileModuleCount += z.getModules().size();
					}
					analysis.setNumModulesInFile(fileModuleCount);

				}
			}

			PendingUpload pendingUpload = PendingUpload.getPendingUpload();
			pendingUpload.addUploadFile(this.pId, filename, analysis, pInfo.getType(), pInfo.getScope());

		} catch (IOException e) {
			logger.error(e.getMessage(), e);
			errorCode = FileController.ERROR_IO;
		}

		status.setStep(3);
		if (this.sendProgressEvent(errorCode, status, pInfo) && errorCode == 0) {
			FileProcessUtil.endFileProcessing(errorCode, pInfo);
		} else {
			FileProcessUtil.endFileProcessing(errorCode, pInfo);
		}
	}

	private static boolean isWithinDirectory(File dir, File file) throws IOException {
		String base = dir.getCanonicalPath();
		if (!base.endsWith(File.separator)) {
			base += File.separator;
		}
		return file.getCanonicalPath().startsWith(base);
	}

	private boolean sendProgressEvent(Integer errorCode, FileProcessStatus status, FileProcessInfo pInfo) {
		boolean success = true;
		try {
			WebsocketFileProcess.sendMessage(errorCode, "progressEvent", status, pInfo);
		} catch (IOException ex) {
			success = false;
			logger.error(ex.getMessage(), ex);
		}
		return success;
	}

	public void importTheData(String filename) {
		int stepDivisor = 500;  // Arbitrary amount of db connections to save before sending websocket data.

		// Used as an easy way to send responses back.
		Integer errorCode = 0;

		FileProcessStatus status = new FileProcessStatus();
		FileProcessInfo pInfo = FileProcessUtil.createFileInfo("import", "data", "site", this.pId);

		status.setCanAbort(false);
		// First check the prior upload data to verify it is as expected.
		PendingUpload pendingUpload = PendingUpload.getPendingUpload();
		if (this.pId == null || pendingUpload.getUploadFile(this.pId) == null) {
			errorCode = FileController.ERROR_NO_DATA;
		} else {
			String pendingFile = PendingUpload.getPendingUpload().getUploadFile(this.pId);
			if (filename == null || !filename.equals(pendingFile)) {
				errorCode = FileController.ERROR_NO_DATA;
			}

			pInfo.setScope(pendingUpload.getDataScope(this.pId));

			// We no longer need the pending upload marker.
			PendingUpload.getPendingUpload().deleteUploadFile(this.pId);
		}

		try {
			WebsocketFileProcess.sendMessage(errorCode, "startEvent", status, pInfo);
		} catch (IOException ex) {
			errorCode = FileController.ERROR_IO;
		}

		if (errorCode != 0) {
			// file not saved or othe issues, end he processing.
			FileProcessUtil.endFileProcessing(errorCode, pInfo);
			return;
		}

		File file = FileUtils.getFile(AppConfig.getAppConfig().uploadDirectory + "/" + filename);
		String mimeType = null;
		RpcData rpcData = null;
		try {
			mimeType = Files.probeContentType(Paths.get(file.getPath()));
			if (mimeType != null && mimeType.contains("zip")) {
				ZipInputStream zipInputStream = null;
				ZipEntry zipEntry = null;
				try {
					zipInputStream = new ZipInputStream(new FileInputStream(file));
					zipEntry = zipInputStream.getNextEntry();

					zipInputStream.closeEntry();
					zipInputStream.close();
				} catch (IOException e) {
					errorCode = FileController.ERROR_IO;
					logger.error(e.getMessage(), e);
				}

				if (errorCode != 0 || zipEntry == null) {
					// file not saved or othe issues, end he processing.
					FileProcessUtil.endFileProcessing(errorCode, pInfo);
					return;
				}

				file = FileUtils.getFile(AppConfig.getAppConfig().uploadDirectory + "/" + zipEntry.getName());
				ObjectMapper mapper = new ObjectMapper().registerModule(new JavaTimeModule());
				try {
					rpcData = mapper.readValue(file, RpcData.class);
				} catch (IOException e) {
					errorCode = FileController.ERROR_IO;
					logger.error(e.getMessage(), e);
				}
			} else {
				ObjectMapper mapper = new ObjectMapper().registerModule(new JavaTimeModule());
				try {
					rpcData = mapper.readValue(file, RpcData.class);
				} catch (IOException e) {
					errorCode = FileController.ERROR_IO;
					logger.error(e.getMessage(), e);
				}
			}
		} catch (IOException e) {
			errorCode = FileController.ERROR_IO;
			logger.error(e.getMessage(), e);
		}

		if (errorCode != 0) {
			// file not saved or othe issues, end he processing.
			FileProcessUtil.endFileProcessing(errorCode, pInfo);
			return;
		}

		// Setup the status steps...
		int maxConnection = 0;
		int step = 1, maxSteps = 1;
		Site site = rpcData.getSite();
		if (site.getZones() == null || site.getZones().isEmpty()) {
			errorCode = FileController.ERROR_NO_DATA;
			FileProcessUtil.endFileProcessing(errorCode, pInfo);
			return;
		}
		
		for (ZoneEntity z : site.getZones()) {
			List<Module> modules = z.getModules();
			if (modules != null && !modules.isEmpty()) {
				for (Module m : modules) {
					maxConnection += m.getConnections().size();
				}
			}
		}

		maxSteps = (maxConnection / stepDivisor) + 5;
		status.setStep(step);
		status.setMaxSteps(maxSteps);
		if (this.sendProgressEvent(errorCode, status, pInfo) && errorCode == 0) {

			step++;
			status.setStep(step);
			/*************************************************************
			 * 
			 * Importing the data into the database
			 * 
			 ************************************************************/
			Backup backup = new Backup();
			String dbBackup = backup.backupDatabase();

			if (this.sendProgressEvent(errorCode, status, pInfo) && errorCode == 0) {
				List<QcMaster> qcMasters = rpcData.getPraData();

				/*********************************************************************************
				 * Find or save the site.
				 *********************************************************************************/
				Site s = null;
				if (site.getUuid() != null) {
					DeletedReference deletedReference = getDeletedReference(site.getUuid());
					if (deletedReference != null) {
						this.deletedReferenceRepository.delete(deletedReference);
					}
					s = (Site) getObjectByUuid(site.getUuid(), site);
				}
				if (s == null) {
					// Fall back...
					s = siteRepository.findByName(site.getName());
				}

				if (s == null) {
					if (site.getDateCreated() == null)
						site.setDateCreated(Instant.EPOCH.atZone(ZoneId.of("GMT")));
					if (site.getUuid() == null)
						site.setUuid(UUID.randomUUID());
					site.setId(null);
					site.setDateModified(ZonedDateTime.now(ZoneId.of("GMT")));
					siteRepository.save(site);
				} else {
					site.setId(s.getId());
					if (site.getDateModified() != null
							&& (s.getDateModified() == null || site.getDateModified().isAfter(s.getDateModified()))) {
						if (site.getUuid() == null)
							site.setUuid(UUID.randomUUID());
						site.setDateModified(ZonedDateTime.now(ZoneId.of("GMT")));
						siteRepository.save(site);
					}
				}

				/***************************************************************************************
				 * Scoping the data for proper importation..
				 * 
				 * If zone scoping is used, then ONLY the 1st zone in the input data is considered.
				 ***************************************************************************************/
				DeleteUtil deleteUtil = DeleteUtil.getInstance();
				if (pInfo.getScope().equals("zone")) {
					ZoneEntity z = site.getZones().get(0);
					// Need to find this zone and delete because we are auto updating the items in this zone...
					ZoneEntity zone = null;
					if (z.getUuid() != null) {
						DeletedReference deletedReference = getDeletedReference(z.getUuid());
						if (deletedReference != null) {
							this.deletedReferenceRepository.delete(deletedReference);
						}
						zone = (ZoneEntity) getObjectByUuid(z.getUuid(), z);
					} else {
						zone = zoneRepository.findByNameAndSite(z.getName(), site);
					}
					if (zone != null) {
						deleteUtil.deleteZone(zone, true);
					}
				} else if (pInfo.getScope().equals("site")) {
					// Drop all existing zones of the site.
					if (s != null) {
						List<ZoneEntity> zones = zoneRepository.findAllBySite(site);
						for(ZoneEntity z : zones) {
							deleteUtil.deleteZone(z, true);
						}
					}
				}

				/**************************************************************************
				 * This is where the loding into the database starts.
				 **************************************************************************/
				step++;
				status.setStep(step);
				if (this.sendProgressEvent(errorCode, status, pInfo) && errorCode == 0) {
					int connectionCount = 0;
					for (ZoneEntity z : site.getZones()) {
						// We will have a zone for this data at this point!

						ZoneEntity zone = new ZoneEntity();
						zone.setSite(site);
						zone.setName(z.getName());
						zone.setDateModified(ZonedDateTime.now(ZoneId.of("GMT")));
						zone.setDateCreated(z.getDateCreated());
						if (z.getUuid() == null)
							zone.setUuid(UUID.randomUUID());
						else
							zone.setUuid(z.getUuid());
						zoneRepository.save(zone);

						List<Rack> racks = z.getRacks();
						if (racks != null && !racks.isEmpty()) {
							for (Rack r : racks) {
								Rack rack = new Rack();
								rack.setName(r.getName());
								rack.setZone(zone);
								rack.setDateCreated(r.getDateCreated());
								rack.setBarcode(r.getBarcode());
								rack.setDateModified(ZonedDateTime.now(ZoneId.of("GMT")));
								if (r.getUuid() == null)
									rack.setUuid(UUID.randomUUID());
								else
									rack.setUuid(r.getUuid());
								rackRepository.save(rack);
							}
						}

						List<Module> modules = z.getModules();
						if (modules == null) {
							continue;
						}
						for (Module m : modules) {
							Module module = new Module();
							module.setName(m.getName());
							module.setZone(zone);
							module.setDateCreated(m.getDateCreated());
							module.setBarcode(m.getBarcode());
							module.setDateModified(ZonedDateTime.now(ZoneId.of("GMT")));
							if (m.getUuid() == null)
								module.setUuid(UUID.randomUUID());
							else
								module.setUuid(m.getUuid());
							
							if (m.getRack() != null) {
								module.setRack(rackRepository.findByZoneAndName(zone, m.getRack().getName()));
							}
							moduleRepository.save(module);

							List<Connection> connections = m.getConnections();
							if (connections == null) {
								continue;
							}
							for (Connection conn : connections) {
								connectionCount++;
								if (connectionCount % stepDivisor == 0) {
									step++;
									status.setStep(step);
									if (!this.sendProgressEvent(errorCode, status, pInfo)) { // If failure to send terminate now...
										FileProcessUtil.endFileProcessing(errorCode, pInfo);
										return;
									}
								}
								Connection c = new Connection();
								c.setModule(module);
								c.setBarcode(conn.getBarcode());
								c.setPortNumber(conn.getPortNumber());
								if (conn.getFace() == null) {
									c.setFace(ConnectionController.FACE_FRONT);
								} else {
									c.setFace(conn.getFace());
								}
								c.setScanTS(conn.getScanTS());
								c.setChangeTS(ZonedDateTime.now(ZoneId.of("GMT")));

								try {
									c.setCableId(SessionUtil.toCableId(conn.getBarcode()));
								} catch (Exception e) {
									// An invalid barcode leaves the cable id unset.
									logger.error("Error generating cable id from barcode : {}", conn.getBarcode());
								}
								if (SessionUtil.isTypeC(conn.getBarcode())
										|| SessionUtil.isTypeS(conn.getBarcode())) { // type C/S cable
									List<Connection> conns = connectionRepository.findByBarcode(conn.getBarcode());
									if (conns.size() >= 2) { // 2 or more type C / S cable existed in the database
										// Removing existed C/S cables and import current one
										connectionRepository.deleteAll(conns);
										c.setcIndex(CIndex.TYPEC_1.ordinal());
									} else if (conns.isEmpty()) { // No type C / S cable existed in the database
										c.setcIndex(CIndex.TYPEC_1.ordinal());
									} else { // only single type C cable existed in the database
										c.setcIndex(CIndex.TYPEC_2.ordinal());
									}
								} else { // Regular cable
									c.setcIndex(CIndex.REGULAR.ordinal());
									List<Connection> c1 = conn.getBarcode().isEmpty() ? null : connectionRepository
											.findBycIndexAndBarcode(CIndex.REGULAR.ordinal(), conn.getBarcode());
									if (c1 != null) {
										connectionRepository.deleteAll(c1);
									}
								}
								connectionRepository.save(c);
							}

						}
					}

					step++;
					status.setStep(step);
					if (this.sendProgressEvent(errorCode, status, pInfo) && errorCode == 0) {
						// Going to update, save and commit the data to the database here...
						// First the notes...
						for (ZoneEntity z : site.getZones()) {
							List<Note> notes = z.getNotes();
							if (notes != null) {
								for (Note n : notes) {
									Note note = noteRepository.findByCableId(n.getCableId());
									if (note == null) {
										note = new Note();
									}
									note.setCableId(n.getCableId());
									note.setText(n.getText());
									noteRepository.save(note);
								}
							}
						}

						step++;
						status.setStep(step);
						if (this.sendProgressEvent(errorCode, status, pInfo) && errorCode == 0) {

							// Now save and commit the pra data.
							if (qcMasters != null) {
								for (QcMaster q : qcMasters) {
									List<QcAttribute> qcAttributes = q.getAttributes();
									QcMaster qcMaster = qcMasterRepository.findByQcNumber(q.getQcNumber());
									if (qcMaster == null) {
										qcMaster = new QcMaster();

									} else {
										qcAttributeRepository.deleteByQcMaster(qcMaster);
									}

									qcMaster.setDescription(q.getDescription());
									qcMaster.setQcNumber(q.getQcNumber());
									qcMaster.setName(q.getName());
									qcMaster.setTimestamp(q.getTimestamp());
									qcMasterRepository.save(qcMaster);

									for (QcAttribute qa : qcAttributes) {
										QcAttribute qcAttribute = new QcAttribute();
										qcAttribute.setAttributeId(qa.getAttributeId());
										qcAttribute.setValue(qa.getValue());
										qcAttribute.setName(qa.getName());
										qcAttribute.setQcMaster(qcMaster);
										qcAttributeRepository.save(qcAttribute);
									}
								}
							}

							// Delete the backup once the import succeeded.
							if (errorCode == 0) {
								backup.deleteBackupDb(dbBackup);
							}

							FileProcessUtil.endFileProcessing(errorCode, pInfo);
						} else {
							FileProcessUtil.endFileProcessing(errorCode, pInfo);
							return;
						}
					} else {
						FileProcessUtil.endFileProcessing(errorCode, pInfo);
						return;
					}
				} else {
					FileProcessUtil.endFileProcessing(errorCode, pInfo);
					return;
				}
			} else {
				FileProcessUtil.endFileProcessing(errorCode, pInfo);
				return;
			}
		} else {
			FileProcessUtil.endFileProcessing(errorCode, pInfo);
			return;
		}
	}

	public void mergeTheData(String filename) {
		// Used as an easy way to send responses back.
		Integer errorCode = 0;

		FileProcessStatus status = new FileProcessStatus();
		FileProcessInfo pInfo = FileProcessUtil.createFileInfo("import", "data", "site", this.pId);

		status.setCanAbort(false);
		// First check the prior upload data to verify it is as expected.
		PendingUpload pendingUpload = PendingUpload.getPendingUpload();
		if (this.pId == null || pendingUpload.getUploadFile(this.pId) == null) {
			errorCode = FileController.ERROR_NO_DATA;
		} else {
			String pendingFile = PendingUpload.getPendingUpload().getUploadFile(this.pId);
			if (filename == null || !filename.equals(pendingFile)) {
				errorCode = FileController.ERROR_NO_DATA;
			}

			pInfo.setScope(pendingUpload.getDataScope(this.pId));

			// We no longer need the pending upload marker.
			PendingUpload.getPendingUpload().deleteUploadFile(this.pId);
		}

		try {
			// Start processing and write dtaus data.
			WebsocketFileProcess.sendMessage(errorCode, "startEvent", status, pInfo);
		} catch (IOException ex) {
			errorCode = FileController.ERROR_IO;
		}

		if (errorCode != 0) {
			// file not saved or othe issues, end he processing.
			FileProcessUtil.endFileProcessing(errorCode, pInfo);
			return;
		}

		File file = FileUtils.getFile(AppConfig.getAppConfig().uploadDirectory + "/" + filename);
		String mimeType = null;
		RpcData rpcData = null;
		try {
			mimeType = Files.probeContentType(Paths.get(file.getPath()));
			// If the mime type is application/zip then we need to extract the contents and read
			// the other file...
			if (mimeType != null && mimeType.contains("zip")) {
				ZipInputStream zipInputStream = null;
				ZipEntry zipEntry = null;
				try {
					zipInputStream = new ZipInputStream(new FileInputStream(file));
					zipEntry = zipInputStream.getNextEntry();

					zipInputStream.closeEntry();
					zipInputStream.close();
				} catch (IOException e) {
					errorCode = FileController.ERROR_IO;
					logger.error(e.getMessage(), e);
				}

				if (errorCode != 0 || zipEntry == null) {
					// file not saved or othe issues, end he processing.
					FileProcessUtil.endFileProcessing(errorCode, pInfo);
					return;
				}

				// If we made it here then weir ready to honor the pending upload information...
				file = FileUtils.getFile(AppConfig.getAppConfig().uploadDirectory + "/" + zipEntry.getName());
				ObjectMapper mapper = new ObjectMapper().registerModule(new JavaTimeModule());
				try {
					rpcData = mapper.readValue(file, RpcData.class);
				} catch (IOException e) {
					errorCode = FileController.ERROR_IO;
					logger.error(e.getMessage(), e);
				}
			} else {
				ObjectMapper mapper = new ObjectMapper().registerModule(new JavaTimeModule());
				try {
					rpcData = mapper.readValue(file, RpcData.class);
				} catch (IOException e) {
					// Problems reading the json or a class mismatch (fatal).
					errorCode = FileController.ERROR_IO;
					logger.error(e.getMessage(), e);
				}
			}
		} catch (IOException e) {
			errorCode = FileController.ERROR_IO;
			logger.error(e.getMessage(), e);
		}

		// If there was an IOException above then we need to stop processing...
		if (errorCode != 0) {
			// file not saved or othe issues, end he processing.
			FileProcessUtil.endFileProcessing(errorCode, pInfo);
			return;
		}

		/*************************************************************
		 * 
		 * Importing / Merging the data into the database
		 * 
		 ************************************************************/
		Site site = rpcData.getSite();
		if (site.getZones() == null || site.getZones().isEmpty()) {
			errorCode = FileController.ERROR_NO_DATA;
			FileProcessUtil.endFileProcessing(errorCode, pInfo);
			return;
		}
		
		int step = 1, maxSteps = site.getZones().size() + 2;
		status.setStep(step);
		status.setMaxSteps(maxSteps);

		if (this.sendProgressEvent(errorCode, status, pInfo) && errorCode == 0) {

			step++;
			status.setStep(step);
			Backup backup = new Backup();
			String dbBackup = backup.backupDatabase();

			if (this.sendProgressEvent(errorCode, status, pInfo) && errorCode == 0) {

				// Start with the master site, then handle each zone, rack and module.
				if (site.getUuid() != null) {
					if (isReferenceDataDeleted(site.getUuid(), site.getDateCreated(), site.getDateModified())) {
						errorCode = FileController.ERROR_NO_DATA;
						FileProcessUtil.endFileProcessing(errorCode, pInfo);
						return;
					}
					Site dbSite = (Site) getObjectByUuid(site.getUuid(), site);
					if (dbSite != null) {
						// Have a matching ID...
						site.setId(dbSite.getId());
						if (dbSite.getDateModified() == null || !dbSite.getDateModified().isAfter(site.getDateModified())
								|| !dbSite.getDateModified().isAfter(site.getDateCreated())) {
							site.setId(dbSite.getId());
							site.setDateModified(ZonedDateTime.now(ZoneId.of("GMT")));
							siteRepository.save(site);
						} else {
							// Import data is older than the DB data...
							site.setName(dbSite.getName());
							site.setId(dbSite.getId());
						}
					} else {
						// Given a UUID but its new, just save it to the database.
						site.setId(null);
						try {
							site.setDateModified(ZonedDateTime.now(ZoneId.of("GMT")));
							siteRepository.save(site);
						} catch (Exception e) {
							errorCode = FileController.ERROR_IO;
							FileProcessUtil.endFileProcessing(errorCode, pInfo);
							return;
						}
					}
				} else {
					// NO UUID passed in, lets go with name...
					Site dbSite = siteRepository.findByName(site.getName());
					site.setUuid(UUID.randomUUID());
					if (dbSite == null) {
						// Can't find in the DB so we will add regardless...
						site.setId(null);
						site.setDateModified(ZonedDateTime.now(ZoneId.of("GMT")));
						siteRepository.save(site);
					} else {
						// Yep, we found it here... Lets add it with the same name but update it...
						site.setDateModified(ZonedDateTime.now(ZoneId.of("GMT")));
						site.setId(dbSite.getId());
						siteRepository.save(site);
					}
				}

				// Site saved and doesn't matter because its not going anywhere...
				errorCode = importSite(site, status, pInfo);
				
				// If we made it here then unless there was major issues, we have
				// successfully imported the data!
				if (errorCode == 0) {
					backup.deleteBackupDb(dbBackup);
				}
				FileProcessUtil.endFileProcessing(errorCode, pInfo);
			} else {
				FileProcessUtil.endFileProcessing(errorCode, pInfo);
				return;
			}
		} else {
			FileProcessUtil.endFileProcessing(errorCode, pInfo);
			return;
		}
	}

	private Integer importSite(Site site, FileProcessStatus status, FileProcessInfo pInfo) {
		// Used as an easy way to send responses back.
		Integer errorCode = 0;

		for (ZoneEntity z : site.getZones()) {
			// Now find/load the current zone or add the zone to the DB.
			ZoneEntity zone = null;
			if (z.getUuid() != null) {
				if (isReferenceDataDeleted(z.getUuid(), z.getDateCreated(), z.getDateModified())) {
					continue;
				}
				zone = (ZoneEntity) getObjectByUuid(z.getUuid(), z);
				if (zone != null) {
					z.setId(zone.getId());
					if (zone.getDateModified() == null || !zone.getDateModified().isAfter(z.getDateModified())
							|| !zone.getDateModified().isAfter(z.getDateCreated())) {
						z.setId(zone.getId());
						z.setSite(site);
						z.setDateModified(ZonedDateTime.now(ZoneId.of("GMT")));
						zoneRepository.save(z);
					} else {
						z.setName(zone.getName());
						z.setId(zone.getId());
					}
				} else {
					z.setId(null);
					z.setSite(site);
					z.setDateModified(ZonedDateTime.now(ZoneId.of("GMT")));
					zoneRepository.save(z);
				}
			} else {
				// Not given an UUID, just see if it exists...
				zone =  zoneRepository.findByNameAndSite(z.getName(), site);
				if (zone == null) {
					z.setId(null);
					z.setUuid(UUID.randomUUID());
					z.setSite(site);
					z.setDateModified(ZonedDateTime.now(ZoneId.of("GMT")));
					zoneRepository.save(z);
				} else {
					// Have to assume the UUID's and are just matching, but don't know.
					if (zone.getDateModified() == null || !zone.getDateModified().isAfter(z.getDateModified())
							|| !zone.getDateModified().isAfter(z.getDateCreated())) {
						z.setUuid(UUID.randomUUID());
						z.setId(zone.getId());
						z.setSite(site);
						z.setDateModified(ZonedDateTime.now(ZoneId.of("GMT")));
						zoneRepository.save(z);
					} else {
						z.setId(zone.getId());
						z.setName(zone.getName());
					}
				}
			}
			
			// Now handle the racks...
			List<Rack> racks = z.getRacks();
			Map<Long,Rack> rackMap = new HashMap<Long,Rack>();
			
			if (racks != null && !racks.isEmpty()) {
				for (Rack r : racks) {
					rackMap.put(r.getId(), r);
					if (r.getUuid() != null) {
						if (isReferenceDataDeleted(r.getUuid(), r.getDateCreated(), r.getDateModified())) {
							continue;
						}
						Rack rack = (Rack) getObjectByUuid(r.getUuid(), r);
						if (rack != null) {
							r.setId(rack.getId());
							if (rack.getDateModified() != null && rack.getDateModified().isAfter(r.getDateModified())
									&& rack.getDateModified().isAfter(r.getDateCreated())) {
								// Import data is older than the DB data...
								r.setName(rack.getName());
							} else {
								r.setId(rack.getId());
								r.setZone(z);
								r.setDateModified(ZonedDateTime.now(ZoneId.of("GMT")));
								r.setBarcode(rack.getBarcode());
								rackRepository.save(r);
							}
						} else {
							r.setId(null);
							r.setZone(z);
							r.setDateModified(ZonedDateTime.now(ZoneId.of("GMT")));
							rackRepository.save(r);
						}
					} else {
						// Not given an UUID, just see if it exists...
						Rack rack = rackRepository.findByZoneAndName(z, r.getName());
						if (rack != null) {
							r.setId(rack.getId());
							if (rack.getDateModified() != null && rack.getDateModified().isAfter(r.getDateModified())
									&& rack.getDateModified().isAfter(r.getDateCreated())) {
								// Import data is older than the DB data...
								r.setName(rack.getName());
							} else {
								r.setId(rack.getId());
								r.setZone(z);
								r.setUuid(UUID.randomUUID());
								r.setDateModified(ZonedDateTime.now(ZoneId.of("GMT")));
								r.setBarcode(rack.getBarcode());
								rackRepository.save(r);
							}
						} else {
							r.setId(null);
							r.setUuid(UUID.randomUUID());
							r.setZone(z);
							r.setDateModified(ZonedDateTime.now(ZoneId.of("GMT")));
							rackRepository.save(r);
						}
					}
				}
			}

			// Now handle each module...
			if (z.getModules() != null && !z.getModules().isEmpty()) {
				for (Module m : z.getModules()) {
					Module module = null;
					if (m.getUuid() != null) {
						if (isReferenceDataDeleted(m.getUuid(), m.getDateCreated(), m.getDateModified())) {
							continue;
						}
						module = (Module) getObjectByUuid(m.getUuid(), m);
						if (module != null) {
							m.setId(module.getId());
							if (module.getDateModified() != null && module.getDateModified().isAfter(m.getDateModified())
									&& module.getDateModified().isAfter(m.getDateCreated())) {
								// Import data is older than the DB data...
								m.setName(module.getName());
							} else {
								m.setZone(z);
								if (m.getRack() != null) {
									m.setRack(rackMap.get(m.getRack().getId()));
								}
								
								m.setBarcode(module.getBarcode());
								m.setDateModified(ZonedDateTime.now(ZoneId.of("GMT")));
								moduleRepository.save(m);
							}
						} else {
							m.setId(null);
							m.setZone(z);
							if (m.getRack() != null) {
								m.setRack(rackMap.get(m.getRack().getId()));
							}
							m.setDateModified(ZonedDateTime.now(ZoneId.of("GMT")));
							moduleRepository.save(m);
						}
					} else {
						// Not given an UUID, just see if it exists...
						module = moduleRepository.findByZoneAndRackAndName(z, m.getRack(), m.getName());
						if (module != null) {
							m.setId(module.getId());
							if (module.getDateModified() != null && module.getDateModified().isAfter(m.getDateModified())
									&& module.getDateModified().isAfter(m.getDateCreated())) {
								// Import data is older than the DB data...
								m.setName(module.getName());
							} else {
								m.setZone(z);
								if (m.getRack() != null) {
									m.setRack(rackMap.get(m.getRack().getId()));
								}
								m.setUuid(UUID.randomUUID());
								m.setDateModified(ZonedDateTime.now(ZoneId.of("GMT")));
								m.setBarcode(module.getBarcode());
								moduleRepository.save(m);
							}
						} else {
							m.setId(null);
							m.setZone(z);
							m.setUuid(UUID.randomUUID());
							if (m.getRack() != null) {
								m.setRack(rackMap.get(m.getRack().getId()));
							}
							m.setDateModified(ZonedDateTime.now(ZoneId.of("GMT")));
							moduleRepository.save(m);
						}
					}

					// Handle connections
					for (Connection c : m.getConnections()) {

						if (c.getBarcode().isEmpty()) {
							// No barcode, not attached...
							Connection c1 = connectionRepository.findByModuleAndFaceAndPortNumber(m, c.getFace(), c.getPortNumber());
							if (c1 == null) {
								// not in DB, just add it...
								c.setId(null);
								c.setModule(m);
								c.setChangeTS(ZonedDateTime.now(ZoneId.of("GMT")));
								connectionRepository.save(c);
							} else {
								// In the DB, lets see if the timestamps are newwer...
								// Lower to higher priority: read-barcode, add-barcode, remove-barcode
								if (c.getScanTS().isAfter(c1.getScanTS())
									|| ((c.getChangeTS() != null && c1.getChangeTS() != null) && c.getChangeTS().isAfter(c1.getChangeTS()))) {

									// one exist, one deleted, the delete time wins....
									c1.setBarcode(""); // Delete the barcode...
									c1.setChangeTS(ZonedDateTime.now(ZoneId.of("GMT")));
									connectionRepository.save(c1);
								}
							}
						} else {
							List<Connection> connections = connectionRepository.findByBarcode(c.getBarcode());

							if (SessionUtil.isTypeC(c.getBarcode()) || SessionUtil.isTypeS(c.getBarcode())) {
								// C/S type cable
								if (connections != null && connections.size() >= 2) {
									Connection c1 = connections.get(0);
									// Lower to higher priority: read-barcode, add-barcode, remove-barcode
									if (c.getScanTS().isAfter(c1.getScanTS())
											|| ((c.getChangeTS() != null && c1.getChangeTS() != null) && c.getChangeTS().isAfter(c1.getChangeTS()))) {

										connectionRepository.delete(c1);
										Connection c2 = connections.get(1);
										connectionRepository.delete(c2);
										c.setChangeTS(ZonedDateTime.now(ZoneId.of("GMT")));
										updateConnection(m, c);
									}
								} else if (connections != null && connections.size() == 1) {
									c.setChangeTS(ZonedDateTime.now(ZoneId.of("GMT")));
									updateConnection(m, c);
								} else {
									c.setChangeTS(ZonedDateTime.now(ZoneId.of("GMT")));
									updateConnection(m, c);
								}
							} else {
								// regular type cable
								if (connections != null && !connections.isEmpty()) {
									Connection c1 = connections.get(0);
									// Lower to higher priority: read-barcode, add-barcode, remove-barcode
									if (c.getScanTS().isAfter(c1.getScanTS())
											|| ((c.getChangeTS() != null && c1.getChangeTS() != null) && c.getChangeTS().isAfter(c1.getChangeTS()))) {

										// The newer scan moves the barcode to this connection.
										c1.setBarcode(""); // Delete the barcode...
										c1.setChangeTS(ZonedDateTime.now(ZoneId.of("GMT")));
										connectionRepository.save(c1);
										c.setChangeTS(ZonedDateTime.now(ZoneId.of("GMT")));
										updateConnection(m, c);
									}
								} else {
									c.setChangeTS(ZonedDateTime.now(ZoneId.of("GMT")));
									updateConnection(m, c);
								}
							}
						}
					}
				}

				Integer step = status.getStep() + 1;
				status.setStep(step);
				if (!this.sendProgressEvent(errorCode, status, pInfo) || errorCode != 0) { // If failure to send terminate now...
					errorCode = FileController.ERROR_IO;
					FileProcessUtil.endFileProcessing(errorCode, pInfo);
					return errorCode;
				}
			}
		}
		
		return 0;
	}

	private void updateConnection(Module m, Connection c) {
		Connection c2 = connectionRepository.findByModuleAndFaceAndPortNumber(m, c.getFace(), c.getPortNumber());
		if (c2 == null) {
			// not in DB, just add it...
			c.setId(null);
			c.setModule(m);
			connectionRepository.save(c);
		} else {
			// In the DB, lets see if the timestamps are newwer...
			// Lower to higher priority: read-barcode, add-barcode, remove-barcode
			if (c.getScanTS().isAfter(c2.getScanTS())
				|| ((c.getChangeTS() != null && c2.getChangeTS() != null) && c.getChangeTS().isAfter(c2.getChangeTS()))) {

				c2.setBarcode(c.getBarcode());
				c2.setCableId(c.getCableId());
				c2.setScanTS(c.getScanTS());
				c2.setChangeTS(ZonedDateTime.now(ZoneId.of("GMT")));
				connectionRepository.save(c2);
			}
		}
	}

	private DeletedReference getDeletedReference(UUID referenceUuid) {
		return this.deletedReferenceRepository.findByRefenceUuid(referenceUuid);
	}

	// Attempts to find the reference data and return if it is deleted or not...
	private boolean isReferenceDataDeleted(UUID referenceUuid, ZonedDateTime created, ZonedDateTime modified) {
		DeletedReference deletedReference = this.deletedReferenceRepository.findByRefenceUuid(referenceUuid);
		if (deletedReference != null) {
			// More recent?
			if (deletedReference.getDateModified().isAfter(modified)
					&& deletedReference.getDateModified().isAfter(created)) {
				return true;
			} else {
				this.deletedReferenceRepository.delete(deletedReference);
			}
		}

		return false;
	}

	private Object getObjectByUuid(UUID uuid, Object obj) {
		if (obj instanceof Site) {
			List<Site> sites = siteRepository.findByUuid(uuid);
			if (sites != null && !sites.isEmpty())
				return sites.get(0);
		} else if (obj instanceof ZoneEntity) {
			List<ZoneEntity> zones = zoneRepository.findByUuid(uuid);
			if (zones != null && !zones.isEmpty())
				return zones.get(0);
		} else if (obj instanceof Rack) {
			List<Rack> racks = rackRepository.findByUuid(uuid);
			if (racks != null && !racks.isEmpty())
				return racks.get(0);
		} else if (obj instanceof Module) {
			List<Module> modules = moduleRepository.findByUuid(uuid);
			if (modules != null && !modules.isEmpty())
				return modules.get(0);
		}
		return null;
	}
}
