package com.cytatix.rapidid.upload;

import com.fasterxml.jackson.databind.DatabindException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.cytatix.rapidid.bean.FileProcessInfo;
import com.cytatix.rapidid.bean.FileProcessStatus;
import com.cytatix.rapidid.config.AppConfig;
import com.cytatix.rapidid.db.Backup;
import com.cytatix.rapidid.db.Connection;
import com.cytatix.rapidid.db.ConnectionRepository;
import com.cytatix.rapidid.db.ModuleRepository;
import com.cytatix.rapidid.db.Note;
import com.cytatix.rapidid.db.NoteRepository;
import com.cytatix.rapidid.db.RepositoryManager;
import com.cytatix.rapidid.db.ZoneEntity;
import com.cytatix.rapidid.db.ZoneRepository;
import com.cytatix.rapidid.ds.SessionUtil;
import com.cytatix.rapidid.enums.CIndex;
import com.cytatix.rapidid.export.EIConnection;
import com.cytatix.rapidid.export.EIDto;
import com.cytatix.rapidid.export.EINote;
import com.cytatix.rapidid.rest.FileController;
import com.cytatix.rapidid.util.FileProcessUtil;
import com.cytatix.rapidid.util.WebsocketFileProcess;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MobileData {
    private static final Logger logger = LoggerFactory.getLogger(MobileData.class);

    private ZoneRepository zoneRepository = RepositoryManager.getRepositoryManager().getZoneRepository();

    private ModuleRepository moduleRepository = RepositoryManager.getRepositoryManager().getModuleRepository();

    private ConnectionRepository connectionRepository = RepositoryManager.getRepositoryManager().getConnectionRepository();

    private NoteRepository noteRepository = RepositoryManager.getRepositoryManager().getNoteRepository();

    private Long pId; //the processing id, used to get at pending upload
    private boolean analyze = true;

    public MobileData(Long pid) {
        pId = pid;
    }

    /**
     * Analysis the given input stream and determines if the process can continue or not.
     *
     * @param filename    the original file name
     * @param inputStream the input stream
     * @param zoneId      the zone id
     */
    public void analyzeMobileData(String filename, InputStream inputStream, Long zoneId) {
        analyze = true;
        Integer errorCode = 0;

        FileProcessStatus status = new FileProcessStatus();
        FileProcessInfo pInfo = FileProcessUtil.createFileInfo("upload",
                "mobile", "zone", pId);

        status.setCanAbort(false); //we do not allow abort on step one
        pInfo.setZoneId(zoneId);
        //first make sure the zone exists
        if (zoneId == null || !zoneRepository.existsById(zoneId)) {
            errorCode = FileController.ERROR_ZONE_NOT_FOUND;
        }

        //tell the browser we started an  upload.
        try {
            WebsocketFileProcess.sendMessage(errorCode, "startEvent", status, pInfo);
        } catch (IOException e) {
            errorCode = FileController.ERROR_IO;
            logger.error(e.getMessage(), e);
        }

        // The error code has already gone to the browser in the start event; ending here closes
        // the process without creating the file.
        if (errorCode != 0) {
            FileProcessUtil.endFileProcessing(errorCode, pInfo);
            return;
        }


        // Step 1 is storing the file, step 2 is parsing it.
        status.setMaxSteps(2); //set how many steps total

        //this is where the uploaded file will be stored for later import
        String uploadDirectory = AppConfig.getAppConfig().getUploadDirectory();
        File file = FileUtils.getFile(uploadDirectory + "/" + filename);
        if (!isInsideDirectory(uploadDirectory, file)) {
            errorCode = FileController.ERROR_IO;
            FileProcessUtil.endFileProcessing(errorCode, pInfo);
            return;
        }
        // A file already stored under the same name is overwritten.
        try (OutputStream outputStream = new FileOutputStream(file)) {
            outputStream.write(inputStream.readAllBytes());
        } catch (Exception e) {
            errorCode = FileController.ERROR_IO;
            logger.error(e.getMessage(), e);
        }


        pInfo.setSize(file.length());
        pInfo.setFilename(filename);

        status.setStep(1);
        // A failed websocket send also ends processing, even when errorCode is still 0.
        if (!sendProgressEvent(errorCode, status, pInfo) ||
                errorCode != 0) {
            FileProcessUtil.endFileProcessing(errorCode, pInfo);
            return;
        }

        EIDto dto = null;
        ObjectMapper mapper = new ObjectMapper().registerModule(new JavaTimeModule());

        try {
            dto = mapper.readValue(file, EIDto.class);
        } catch (IOException e) {
            // The stored file is deleted only when it cannot be parsed; otherwise it stays for
            // importMobileData.
            file.delete();
            errorCode = FileController.ERROR_INVALID_FILE_FORMAT;
            logger.error(e.getMessage(), e);
        }

        status.setStep(2);
        if (!sendProgressEvent(errorCode, status, pInfo) ||
                errorCode != 0) {
            FileProcessUtil.endFileProcessing(errorCode, pInfo);
            return;
        }

        Analysis analysis = new Analysis();
        pInfo.setAnalysis(analysis);
        pInfo.setTimestamp(new Date());
        analysis.setNumSitesToDrop(0);
        analysis.setNumZonesToDrop(0);
        analysis.setNumZonesInFile(1);
        analysis.setNumSitesInFile(1);

        //If there's no modules listed as part of the data, we need to generated them base on the connections data.
        if (dto.getModules() == null) {
            getModulesFromConnectionData(dto);
        }

        analysis.setNumModulesInFile(dto.getModules().size());
        ZoneEntity zone = zoneRepository.findById(zoneId).get();
        List<com.cytatix.rapidid.db.Module> modules = moduleRepository.findAllByZone(zone);
        // Every module now in the zone counts as dropped, because the import replaces the zone's
        // modules.
        analysis.setNumModulesToDrop(modules.size()); //since we dont know what's in the file, this is all we really know.


        PendingUpload pendingUpload = PendingUpload.getPendingUpload();
        //save the upload so we can process it after the user confirms the drop
        pendingUpload.addUploadFile(pId, filename, analysis);

        // Processing ends with code 0. Nothing is imported until importMobileData is called for
        // this pId.
        FileProcessUtil.endFileProcessing(errorCode, pInfo);
    }

    /**
     * Based on the connection list, extract the modules from it.
     *
     * @param dto the dto
     */
    private void getModulesFromConnectionData(EIDto dto) {
        getModulesFromConnections(dto);
    }

    /**
     * Checks that the given file lies within the given directory.
     *
     * @param directory the directory
     * @param file      the file
     * @return true, if the file is inside the directory
     */
    private static boolean isInsideDirectory(String directory, File file) {
        try {
            File base = FileUtils.getFile(directory + "/").getCanonicalFile();
            File target = file.getCanonicalFile();
            // Canonical paths resolve ".." and links, so a filename that escapes the upload
            // directory is rejected. A name that resolves to the directory itself, such as an
            // empty one, is also rejected.
            return target.toPath().startsWith(base.toPath()) && !target.equals(base);
        } catch (IOException e) {
            logger.error(e.getMessage(), e);
            return false;
        }
    }

    /**
     * Extract the module names from the connection list.
     *
     * @param dto the dto
     */
    private void getModulesFromConnections(EIDto dto) {
        List<String> mNames = new ArrayList<>();
        dto.setModules(mNames);
        // Each connection must carry a module name. A null name is kept as one entry.
        for (EIConnection conn : dto.getConnections()) {
            if (!mNames.contains(conn.getModule())) {
                mNames.add(conn.getModule());
            }
        }
    }

    /**
     * Utility method to send a progress event.
     * @param errorCode the error code
     * @param status    the status
     * @param pInfo     the process info;
     * @return true, if successful
     */
    private boolean sendProgressEvent(Integer errorCode, FileProcessStatus status, FileProcessInfo pInfo) {
        boolean success = true;
        try {
            WebsocketFileProcess.sendMessage(errorCode, "progressEvent", status, pInfo);
        } catch (IOException e) {
            success = false;
            logger.error(e.getMessage(), e);
        }

        return success;
    }

    /**
     * Import the given mobile data
     *
     * @param filename the uploaded file name
     * @param zoneId   the zone id
     */
    public void importMobileData(String filename, Long zoneId) {
        int stepDivisor = 500; //every 500 subsequent steps upddate the browser status.

        analyze = false;
        Integer errorCode = 0;
        // zoneId must name an existing zone; Optional.get throws otherwise.
        ZoneEntity zone = zoneRepository.findById(zoneId).get();

        FileProcessStatus status = new FileProcessStatus();
        FileProcessInfo pInfo = FileProcessUtil.createFileInfo("import",
                "mobile", "zone", pId);

        status.setCanAbort(false); //we do not allow abort on step one
        pInfo.setZoneId(zoneId);
        pInfo.setSiteId(zone.getSite().getId());

        Analysis analysis = null;
        // The pending entry is removed whether or not the filename matches. After a mismatch the
        // data has to be analyzed again before it can be imported.
        if (pId != null && PendingUpload.getPendingUpload().getUploadFile(pId) != null) {
            String pendingFile = PendingUpload.getPendingUpload().getUploadFile(pId);
            if (filename != null && filename.equals(pendingFile)) {
                analysis = PendingUpload.getPendingUpload().getAnalysis(pId);
            } else {
                errorCode = FileController.ERROR_NO_DATA;
            }

            PendingUpload.getPendingUpload().deleteUploadFile(pId);  //once unwrapped we can drop it

        } else {
            errorCode = FileController.ERROR_NO_DATA;
        }

        //tell the browser we started an  import.
        try {
            WebsocketFileProcess.sendMessage(errorCode, "startEvent", status, pInfo);
        } catch (IOException e) {
            e.printStackTrace();
            errorCode = FileController.ERROR_IO;
            logger.error(e.getMessage(), e);
        }

        if (errorCode != 0) {
            FileProcessUtil.endFileProcessing(errorCode, pInfo);
            return;
        }


        //this is where the uploaded file was stored for later import
        String uploadDirectory = AppConfig.getAppConfig().uploadDirectory;
        File file = FileUtils.getFile(uploadDirectory + "/" + filename);
        InputStream inputStream = null;
        EIDto dto = null;
        try {
            if (!isInsideDirectory(uploadDirectory, file)) {
                throw new IOException("Invalid file name: " + filename);
            }
            inputStream = new FileInputStream(file);
            ObjectMapper mapper = new ObjectMapper().registerModule(new JavaTimeModule());
            dto = mapper.readValue(inputStream, EIDto.class);
        } catch (DatabindException e) {
            errorCode = FileController.ERROR_INVALID_FILE_FORMAT;
            logger.error(e.getMessage(), e);
        } catch (IOException e) {
            errorCode = FileController.ERROR_IO;
            logger.error(e.getMessage(), e);
        }

        //the file could not be read, report the error instead of failing
        if (dto == null) {
            FileProcessUtil.endFileProcessing(errorCode, pInfo);
            return;
        }

        assert dto != null;
        List<EIConnection> connections = dto.getConnections();

        int steps = 0;
        // Integer division gives one extra step per 500 connections, plus 4 fixed steps. For
        // example, 1250 connections give 2, so maxSteps is 6 and the loop below reports steps 5
        // and 6 at counts 500 and 1000.
        steps = connections.size() / stepDivisor;


        //one step per 500 connections, plus four fixed steps
        status.setMaxSteps(steps + 4);

        int step = 1;
        status.setStep(step);
        if (!sendProgressEvent(errorCode, status, pInfo) ||
                errorCode != 0) {
            FileProcessUtil.endFileProcessing(errorCode, pInfo);
            return;
        }

        // create a backup of the db so we can restore it on failure
        step++;
        status.setStep(step);
        // The backup is taken before anything is deleted, so it holds the zone's data as it was
        // before the import.
        Backup backup = new Backup();
        String dbBackup = backup.backupDatabase();


        if (!sendProgressEvent(errorCode, status, pInfo) ||
                errorCode != 0) {
            FileProcessUtil.endFileProcessing(errorCode, pInfo);
            return;
        }


        //clean up the existing modules BY zone first

        List<com.cytatix.rapidid.db.Module> moduleList = moduleRepository.findAllByZone(zone);
        List<String> modules = dto.getModules();

        // Connections of every module in the zone are deleted first, so no connection is left
        // referring to a module that deleteByZone removes.
        for (com.cytatix.rapidid.db.Module module : moduleList) {
            connectionRepository.deleteByModule(module);
        }

        Map<String, com.cytatix.rapidid.db.Module> moduleMap = new HashMap<>(); //need to keep track of the new modules if we delete them all.
        if (modules != null) {
            moduleRepository.deleteByZone(zone); //delete modules first, then re-create them

            for (String name : modules) {
                com.cytatix.rapidid.db.Module module = new com.cytatix.rapidid.db.Module(zone, name);
                moduleRepository.save(module);
                moduleMap.put(name, module);
            }
        } else {
            for (com.cytatix.rapidid.db.Module module : moduleList) {
                moduleMap.put(module.getName(), module);
            }
        }

        step++; //increase the step
        status.setStep(step);
        if (!sendProgressEvent(errorCode, status, pInfo) ||
                errorCode != 0) {
            FileProcessUtil.endFileProcessing(errorCode, pInfo);
            return;
        }


        //clean up typec connections in general, by barcode for all records.
        Set<String> typeCConnections = new HashSet<>(); //keeps  track of the type c connections
        // A type C barcode seen a second time in the file deletes every stored row with that
        // barcode and is then dropped from the set. A third occurrence is tracked again and a
        // fourth deletes again. So a barcode listed 2 times clears old rows once, and one listed
        // only once keeps its stored partner.
        for (EIConnection connection : connections) {
            if (SessionUtil.isTypeC(connection.getBarcode()) || SessionUtil.isTypeS(connection.getBarcode())) {
                if (typeCConnections.contains(connection.getBarcode())) {
                    connectionRepository.deleteByBarcode(connection.getBarcode());
                    typeCConnections.remove(connection.getBarcode());
                } else {
                    typeCConnections.add(connection.getBarcode());
                }
            }
        }
        typeCConnections.clear();

        step++;
        status.setStep(step);
        if (!sendProgressEvent(errorCode, status, pInfo) ||
                errorCode != 0) {
            FileProcessUtil.endFileProcessing(errorCode, pInfo);
            return;
        }

        int count = 0;
        for (EIConnection connection : connections) {
            count++;
            //every 500 connections, update the status so the user can see progress
            if (((count % stepDivisor) == 0)) {
                step++;
                status.setStep(step);
                // Only a failed send stops the import here. An errorCode set by an earlier failed
                // save does not, unlike the fixed steps.
                if (!sendProgressEvent(errorCode, status, pInfo)) {
                    FileProcessUtil.endFileProcessing(errorCode, pInfo);
                    return;
                }
            }

            Connection c = new Connection();

            // Module names missing from the map are created on first use and cached, so later
            // connections naming them share one row.
            if (moduleMap.get(connection.getModule()) == null) { //we have to create a new one
                com.cytatix.rapidid.db.Module module = new com.cytatix.rapidid.db.Module(zone, connection.getModule());
                moduleRepository.save(module);
                moduleMap.put(connection.getModule(), module);
            }

            c.setModule(moduleMap.get(connection.getModule()));
            c.setBarcode(connection.getBarcode());
            c.setPortNumber(connection.getPortNumber());
            c.setScanTS(connection.getTimestamp());


            try {
                // A barcode that cannot be converted is logged, and the connection is still saved
                // without a cable id.
                c.setCableId(SessionUtil.toCableId(connection.getBarcode()));
            } catch (Exception e) {
                logger.error("Error generating cable id from barcode : "  + connection.getBarcode());
            }


            if (!SessionUtil.isTypeC(connection.getBarcode()) && !SessionUtil.isTypeS(connection.getBarcode())) {
                c.setcIndex(CIndex.REGULAR.ordinal());

                // Earlier regular rows with the same barcode are removed before the save below, so
                // the last occurrence in the file is the one kept.
                List<Connection> c1 = connection.getBarcode().isEmpty() ? null
                        : connectionRepository.findBycIndexAndBarcode(CIndex.REGULAR.ordinal(), connection.getBarcode());
                if (c1 != null) {
                    connectionRepository.deleteAll(c1);
                }


            }
            else {
                // Type C barcodes pair up. Two or more stored rows are all deleted and this one
                // starts a new pair as TYPEC_1. One stored TYPEC_1 row makes this TYPEC_2. No
                // stored row, or one that is not TYPEC_1, makes this TYPEC_1.
                List<Connection> conns = connectionRepository.findByBarcode(connection.getBarcode());

                if (conns == null) {
                    c.setcIndex(CIndex.TYPEC_1.ordinal());
                }

                else if (conns.size() >= 2) {

                        for (Connection c1 : conns) {
                            // Each row is loaded again by id before it is deleted.
                            c1 = connectionRepository.findById(c1.getId()).get();
                            if (c1 != null)
                                connectionRepository.delete(c1);
                        }

                        c.setcIndex(CIndex.TYPEC_1.ordinal());
                }

                else {
                    //we have found at most one, so this connection may be its pair
                    if (conns.isEmpty()) {
                        c.setcIndex(CIndex.TYPEC_1.ordinal());
                    } else {
                        // if there's a value, then this is a second connection.
                        Connection c1 = conns.get(0);
                        if (c1.getcIndex() == CIndex.TYPEC_1.ordinal()) {
                            c.setcIndex(CIndex.TYPEC_2.ordinal());
                        } else {
                            c.setcIndex(CIndex.TYPEC_1.ordinal());

                        }
                    }
                }
            }


            //a failed save is recorded, the import goes on with the next connection
            try {
                connectionRepository.save(c);
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
                errorCode = 1102;
            }
        } //end for each connection


        List<EINote> notes = dto.getNotes();

        try {
            for (EINote note : notes) {
                // Notes are matched by cable id: an existing note is overwritten, otherwise a new
                // one is created.
                Note note1 = noteRepository.findByCableId(note.getCableId());
                if (note1 == null)
                    note1 = new Note();

                note1.setText(note.getText());
                note1.setCableId(note.getCableId());
                note1.setTimestamp(note.getTimestamp());

                noteRepository.save(note1);
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            errorCode = 1102;
        }

        // The backup is removed only when every save succeeded; on any error it is left in place.
        if (errorCode == 0) {
            backup.deleteBackupDb(dbBackup); //we can delete the backed up db
        }

        FileProcessUtil.endFileProcessing(errorCode, pInfo);
    }
}
