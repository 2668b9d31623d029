/*
 * Writes one zone's module names, the connections on those modules and the stored notes to a JSON
 * file in the export directory. Progress is reported over the websocket: a start event, then step
 * 1 and step 2 of 2 around gathering the data, then the file is written. Every exit, whether a
 * success or a failure, goes through endFileProcessing with the file-process info, and errorCode
 * stays 0 only on success.
 */
package com.cytatix.rapidid.export;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.cytatix.rapidid.bean.FileProcessInfo;
import com.cytatix.rapidid.bean.FileProcessStatus;
import com.cytatix.rapidid.config.AppConfig;
import com.cytatix.rapidid.db.Connection;
import com.cytatix.rapidid.db.ConnectionRepository;
import com.cytatix.rapidid.db.ModuleRepository;
import com.cytatix.rapidid.db.Note;
import com.cytatix.rapidid.db.NoteRepository;
import com.cytatix.rapidid.db.RepositoryManager;
import com.cytatix.rapidid.db.ZoneEntity;
import com.cytatix.rapidid.db.ZoneRepository;
import com.cytatix.rapidid.rest.FileController;
import com.cytatix.rapidid.util.FileProcessUtil;
import com.cytatix.rapidid.util.WebsocketFileProcess;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Optional;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExportMobileData {

    private static final Logger logger = LoggerFactory.getLogger(ExportMobileData.class);
    ConnectionRepository connectionRepository = RepositoryManager.getRepositoryManager().getConnectionRepository();
    ModuleRepository moduleRepository = RepositoryManager.getRepositoryManager().getModuleRepository();
    NoteRepository noteRepository = RepositoryManager.getRepositoryManager().getNoteRepository();
    ZoneRepository zoneRepository = RepositoryManager.getRepositoryManager().getZoneRepository();

    /**
     * Process id passed to createFileInfo to tag the info sent with every event of this export.
     */
    private Long pId = 0L;

    public ExportMobileData(Long pid) {
        pId = pid;
    }

    public void exportFile(Long id, String filename){

        Integer errorCode = 0;
        ZoneEntity zone = null;
        // A missing zone only records ERROR_ZONE_NOT_FOUND here; the start event below still goes
        // out carrying that code before processing ends.
        Optional optional =  zoneRepository.findById(id);
        if (optional.isPresent() == false) {
            errorCode = FileController.ERROR_ZONE_NOT_FOUND;
        } else {
            zone = (ZoneEntity) optional.get();
        }

        FileProcessStatus status = new FileProcessStatus();
        status.setCanAbort(false);
        FileProcessInfo pInfo = FileProcessUtil.createFileInfo("export", "mobile", "zone", pId);
        pInfo.setZoneId(id);

        try {
            WebsocketFileProcess.sendMessage(errorCode,"startEvent", status, pInfo);
        } catch (IOException e) {
            e.printStackTrace();
            errorCode = FileController.ERROR_IO;
        }
        // Past this check the zone was found, so zone is not null in the queries below.
        if (errorCode != 0) {
            FileProcessUtil.endFileProcessing(errorCode, pInfo);
            return;
        }

        // Step 1 of 2 is sent before any data is read, and step 2 of 2 after the DTO is filled.
        status.setStep(1);
        status.setMaxSteps(2);
        try {
            WebsocketFileProcess.sendMessage(errorCode, "progressEvent", status, pInfo);
        } catch (IOException e) {
            e.printStackTrace();
            errorCode = FileController.ERROR_IO;
            FileProcessUtil.endFileProcessing(errorCode, pInfo);
            return;
        }

        EIDto dto = new EIDto();
        List<EIConnection> eiConnections = new ArrayList<>();
        List<EINote> eiNotes = new ArrayList<>();

        dto.setConnections(eiConnections);
        dto.setNotes(eiNotes);
        dto.setScheme("1.0");

        List<com.cytatix.rapidid.db.Module> moduleList = moduleRepository.findAllByZone(zone);
        // A zone with no modules ends with ERROR_NO_DATA and writes no file.
        if (moduleList.size() == 0) {
            errorCode = FileController.ERROR_NO_DATA;
            FileProcessUtil.endFileProcessing(errorCode, pInfo);
            return;
        }

        List<String> mNames = new ArrayList<>();
        for(com.cytatix.rapidid.db.Module module : moduleList) {
            mNames.add(module.getName());

        }
        dto.setModules(mNames);

        List<Connection> connectionList = connectionRepository.fetchConnectionsByModules(moduleList);

        // Notes are not filtered by zone or module, so every stored note goes into the export.
        List<Note> noteList = (List<Note>) noteRepository.findAll();

        for (Connection conn : connectionList) {
            // Each connection keeps its module's name rather than the module itself, and its scan
            // time becomes the timestamp.
            EIConnection eiConnection = new EIConnection(conn.getModule().getName(), conn.getPortNumber(), conn.getBarcode());
            eiConnection.setTimestamp(conn.getScanTS());
            eiConnections.add(eiConnection);
        }

        for(Note note : noteList) {
            EINote eiNote = new EINote(note.getCableId(), note.getText());
            eiNote.setTimestamp(note.getTimestamp());
            eiNotes.add(eiNote);
        }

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

        String exportDirectory = AppConfig.getAppConfig().getExportDirectory();
        // The filename is joined to the directory as given, so a name such as "../x.json" would
        // point outside it; the check below rejects that case.
        String fullName = exportDirectory + '/' + filename;
        File file = FileUtils.getFile(fullName);

        FileOutputStream fileOutputStream = null;
        try {
            // Runs before the stream is opened, so a rejected path never creates a file.
            checkInsideExportDirectory(exportDirectory, file);
            fileOutputStream = new FileOutputStream(file);
            // JavaTimeModule lets Jackson write the ZonedDateTime timestamps of connections and
            // notes.
            ObjectMapper mapper = new ObjectMapper().registerModule(new JavaTimeModule());
            mapper.writeValue(fileOutputStream, dto);
            fileOutputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
            errorCode = FileController.ERROR_IO;
            FileProcessUtil.endFileProcessing(errorCode, pInfo);
            return;
        }

        // Read after the stream is closed, so the size counts every byte written.
        pInfo.setSize(file.length());
        pInfo.setTimestamp(new Date());
        // The URL is a fixed local server prefix followed by the export path as built above.
        pInfo.setUrl("http://localhost:8080/" + fullName);
        pInfo.setFilename(filename);

        // errorCode is still 0 here, so this is the success end.
        FileProcessUtil.endFileProcessing(errorCode, pInfo);

    }

    /**
     * Both paths are made canonical, so ".." segments and symbolic links are resolved before
     * comparing. Path.startsWith compares whole name elements, so with directory "/data/export" a
     * file at "/data/export2/a.json" is rejected, and "/data/export/../b.json" becomes
     * "/data/b.json" and is rejected.
     */
    private static void checkInsideExportDirectory(String directory, File file) throws IOException {
        File base = FileUtils.getFile(directory + '/').getCanonicalFile();
        if (!file.getCanonicalFile().toPath().startsWith(base.toPath())) {
            throw new IOException("File is outside the export directory: " + file.getPath());
        }
    }

}
