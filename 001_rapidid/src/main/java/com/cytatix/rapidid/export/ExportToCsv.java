/*
 * Exports the cable connections of one site or one zone to a CSV file in the configured export
 * directory, reporting progress as websocket events. exportSite and exportZone each look the
 * target up and send a start event. They then step through four progress events: collect modules,
 * build rows with getCsvData, write them with writeToFile, and finish. Every run ends in
 * FileProcessUtil.endFileProcessing, with either an error code or the file's size, time, URL and
 * name. getCsvData keys one row per connection and then fills each row's far-end columns from its
 * partner row.
 */
package com.cytatix.rapidid.export;

import com.cytatix.rapidid.bean.FileProcessInfo;
import com.cytatix.rapidid.bean.FileProcessStatus;
import com.cytatix.rapidid.config.AppConfig;
import com.cytatix.rapidid.db.Connection;
import com.cytatix.rapidid.db.ConnectionRepository;
import com.cytatix.rapidid.db.Module;
import com.cytatix.rapidid.db.ModuleRepository;
import com.cytatix.rapidid.db.Note;
import com.cytatix.rapidid.db.NoteRepository;
import com.cytatix.rapidid.db.RepositoryManager;
import com.cytatix.rapidid.db.Site;
import com.cytatix.rapidid.db.SiteRepository;
import com.cytatix.rapidid.db.ZoneEntity;
import com.cytatix.rapidid.db.ZoneRepository;
import com.cytatix.rapidid.ds.SessionUtil;
import com.cytatix.rapidid.enums.CIndex;
import com.cytatix.rapidid.rest.ConnectionController;
import com.cytatix.rapidid.rest.FileController;
import com.cytatix.rapidid.util.FileProcessUtil;
import com.cytatix.rapidid.util.WebsocketFileProcess;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExportToCsv {
    private static final Logger logger = LoggerFactory.getLogger(ExportToCsv.class);
    private ZoneRepository zoneRepository;
    private ModuleRepository moduleRepository;
    private ConnectionRepository connectionRepository;
    private SiteRepository siteRepository;
    private NoteRepository noteRepository;
    /**
     * Passed to FileProcessUtil.createFileInfo on every export run by this instance, so all events
     * of the instance carry the same value.
     */
    private Long pId;

    /**
     * Resolves all five repositories from the RepositoryManager singleton once, so each export
     * method can use them directly without further lookups.
     */
    public ExportToCsv(Long pid) {
        this.zoneRepository = RepositoryManager.getRepositoryManager().getZoneRepository();
        this.moduleRepository = RepositoryManager.getRepositoryManager().getModuleRepository();
        this.connectionRepository = RepositoryManager.getRepositoryManager().getConnectionRepository();
        this.siteRepository = RepositoryManager.getRepositoryManager().getSiteRepository();
        this.noteRepository = RepositoryManager.getRepositoryManager().getNoteRepository();
        this.pId = pid;
    }

    /**
     * Exports every connection of every module in every zone of the site. Unlike exportZone, a
     * site with no modules is not an error: getCsvData returns an empty map, no file is written,
     * and the run still ends with code 0.
     */
    public void exportSite(Long id, String filename) {
        Integer errorCode = 0;
        Site site = null;
        // Raw Optional, hence the cast below; when the site is absent, site stays null but is
        // never used because the run ends at the first error check.
        Optional op = this.siteRepository.findById(id);
        if(op.isPresent()) {
            site = (Site)op.get();
        } else {
            errorCode = FileController.ERROR_SITE_NOT_FOUND;
        }
        // Status and info are built even for a missing site so that the start event can carry the
        // not-found code to the client.
        FileProcessStatus status = new FileProcessStatus();
        FileProcessInfo pInfo = FileProcessUtil.createFileInfo("export", "csv", "site", this.pId);
        status.setCanAbort(false);
        pInfo.setSiteId(id);
        try {
            // The start event is sent whatever the code; a send failure replaces any earlier code
            // with ERROR_IO.
            WebsocketFileProcess.sendMessage(errorCode, "startEvent", status, pInfo);
        } catch (IOException e) {
            e.printStackTrace();
            errorCode = FileController.ERROR_IO;
        }
        // Any nonzero code ends the run here, before any repository work or progress events.
        if (errorCode != 0) {
            FileProcessUtil.endFileProcessing(errorCode, pInfo);
            return;
        } else {
            // Four steps in all: 1 before gathering modules, 2 after gathering, 3 after building
            // rows, 4 after writing.
            status.setStep(1);
            status.setMaxSteps(4);

            try {
                WebsocketFileProcess.sendMessage(errorCode, "progressEvent", status, pInfo);
            } catch (IOException e) {
                errorCode = FileController.ERROR_IO;
                FileProcessUtil.endFileProcessing(errorCode, pInfo);
                return;
            }

            List<ZoneEntity> zones = this.zoneRepository.findAllBySite(site);
            List<Module> modules = new ArrayList();

            ZoneEntity zone;
            // The loop body only assigns zone; the update clause then runs and adds that zone's
            // modules, so each zone is fetched exactly once, after next().
            for (Iterator zoneIterator = zones.iterator(); zoneIterator.hasNext(); modules.addAll(this.moduleRepository.findAllByZone(zone))) {
                zone = (ZoneEntity)zoneIterator.next();
            }

            status.setStep(2);

            try {
                WebsocketFileProcess.sendMessage(errorCode, "progressEvent", status, pInfo);
            } catch (IOException e) {
                errorCode = FileController.ERROR_IO;
                FileProcessUtil.endFileProcessing(errorCode, pInfo);
                return;
            }

            // Builds the row map; this may be empty when no connection has a non-empty barcode.
            Map<String, ExportToCsv.CsvData> csvDataMap = this.getCsvData(modules);
            status.setStep(3);

            try {
                WebsocketFileProcess.sendMessage(errorCode, "progressEvent", status, pInfo);
            } catch (IOException e) {
                errorCode = FileController.ERROR_IO;
                e.printStackTrace();
                FileProcessUtil.endFileProcessing(errorCode, pInfo);
                return;
            }

            try {
                // An empty map skips writing entirely, so no file is created or overwritten.
                if (!csvDataMap.isEmpty()) {
                    this.writeToFile(csvDataMap, filename);
                }
            } catch (IOException ex) {
                errorCode = FileController.ERROR_IO;
                ex.printStackTrace();
            }

            status.setStep(4);

            try {
                WebsocketFileProcess.sendMessage(errorCode, "progressEvent", status, pInfo);
            } catch (IOException e) {
                errorCode = FileController.ERROR_IO;
                e.printStackTrace();
                FileProcessUtil.endFileProcessing(errorCode, pInfo);
                return;
            }

            if (errorCode != 0) {
                FileProcessUtil.endFileProcessing(errorCode, pInfo);
            } else {
                // The size comes from the path built from the directory and the raw filename,
                // whereas writeToFile writes to its canonical form inside that directory.
                String path = AppConfig.getAppConfig().getExportDirectory();
                File file = FileUtils.getFile(path + "/" + filename);
                pInfo.setSize(file.length());
                pInfo.setTimestamp(new Date());
                // The URL is the fixed host prefix followed by the export directory path and the
                // filename, joined with slashes.
                pInfo.setUrl("http://localhost:8080/" + path + "/" + filename);
                pInfo.setFilename(filename);
                FileProcessUtil.endFileProcessing(errorCode, pInfo);
            }
        }
    }

    /**
     * Same flow as exportSite, but for one zone's modules. A zone without modules ends with
     * ERROR_NO_DATA before step 2 is reported.
     */
    public void exportZone(Long id, String filename) {
        Integer errorCode = 0;
        Optional optional = this.zoneRepository.findById(id);
        if(!optional.isPresent()) {
            errorCode = FileController.ERROR_ZONE_NOT_FOUND;
        }
        // zone is null only when the lookup failed, and that case returns at the error check
        // before zone is used.
        ZoneEntity zone = optional.isPresent() ? (ZoneEntity)optional.get() : null;
        FileProcessStatus status = new FileProcessStatus();
        FileProcessInfo pInfo = FileProcessUtil.createFileInfo("export", "csv", "zone", this.pId);
        status.setCanAbort(false);
        pInfo.setZoneId(id);
        try {
            WebsocketFileProcess.sendMessage(errorCode, "startEvent", status, pInfo);
        } catch (IOException e) {
            e.printStackTrace();
            errorCode = FileController.ERROR_IO;
        }
        if (errorCode != 0) {
            FileProcessUtil.endFileProcessing(errorCode, pInfo);
            return;
        } else {
            status.setStep(1);
            status.setMaxSteps(4);

            try {
                WebsocketFileProcess.sendMessage(errorCode, "progressEvent", status, pInfo);
            } catch (IOException e) {
                errorCode = FileController.ERROR_IO;
                e.printStackTrace();
                FileProcessUtil.endFileProcessing(errorCode, pInfo);
                return;
            }

            List<Module> modules = this.moduleRepository.findAllByZone(zone);

            // Here an empty zone is an error. The client sees only the step-1 event and then the
            // end with ERROR_NO_DATA.
            if (modules == null || modules.isEmpty()) {
                errorCode = FileController.ERROR_NO_DATA;
                FileProcessUtil.endFileProcessing(errorCode, pInfo);
                return;
            }
            status.setStep(2);

            try {
                WebsocketFileProcess.sendMessage(errorCode, "progressEvent", status, pInfo);
            } catch (IOException e) {
                errorCode = FileController.ERROR_IO;
                e.printStackTrace();
                FileProcessUtil.endFileProcessing(errorCode, pInfo);
                return;
            }

            Map<String, ExportToCsv.CsvData> csvDataMap = this.getCsvData(modules);
            status.setStep(3);

            try {
                WebsocketFileProcess.sendMessage(errorCode, "progressEvent", status, pInfo);
            } catch (IOException e) {
                errorCode = FileController.ERROR_IO;
                e.printStackTrace();
                FileProcessUtil.endFileProcessing(errorCode, pInfo);
                return;
            }

            try {
                if (!csvDataMap.isEmpty()) {
                    this.writeToFile(csvDataMap, filename);
                }
            } catch (IOException ex) {
                errorCode = FileController.ERROR_IO;
                ex.printStackTrace();
            }

            status.setStep(4);

            try {
                WebsocketFileProcess.sendMessage(errorCode, "progressEvent", status, pInfo);
            } catch (IOException e) {
                errorCode = FileController.ERROR_IO;
                e.printStackTrace();
                FileProcessUtil.endFileProcessing(errorCode, pInfo);
                return;
            }

            if (errorCode != 0) {
                FileProcessUtil.endFileProcessing(errorCode, pInfo);
            } else {
                String path = AppConfig.getAppConfig().getExportDirectory();
                File file = FileUtils.getFile(path + "/" + filename);
                pInfo.setSize(file.length());
                pInfo.setTimestamp(new Date());
                pInfo.setUrl("http://localhost:8080/" + path + "/" + filename);
                pInfo.setFilename(filename);
                FileProcessUtil.endFileProcessing(errorCode, pInfo);
            }
        }
    }

    /**
     * Builds rows in two passes over the same map. The first pass stores one row per connection
     * under its key; the second fills each row's far-end fields from the row under the partner
     * key. A null or empty module list, or no connections, yields an empty map.
     */
    private Map<String, ExportToCsv.CsvData> getCsvData(List<Module> modules) {
        Map<String, ExportToCsv.CsvData> csvDataMap = new HashMap();
        if (modules != null && !modules.isEmpty()) {
            List<Connection> connections = this.connectionRepository.fetchConnectionsByModules(modules);
            if (connections != null && !connections.isEmpty()) {
                Iterator iterator = connections.iterator();

                while(iterator.hasNext()) {
                    Connection connection = (Connection)iterator.next();
                    // Connections with an empty barcode get no row and so can never be a far end
                    // either.
                    if (connection.getBarcode().isEmpty()) {
                        continue;
                    }
                    String key = null;
                    // Type C and S barcodes are shared by several ends, so the index is appended
                    // to keep each end distinct. For example, barcode B with index i gives key B
                    // followed by the digits of i. Other barcodes are unique keys on their own.
                    if (SessionUtil.isTypeC(connection.getBarcode()) || SessionUtil.isTypeS(connection.getBarcode())) {
                        key = connection.getBarcode() + connection.getcIndex().intValue();
                    } else {
                        key = connection.getBarcode();
                    }

                    ExportToCsv.CsvData csv = new ExportToCsv.CsvData();
                    csv.setBarCode(connection.getBarcode());
                    csv.setPortNumber(connection.getPortNumber());
                    // Assumes every connection's module has a zone with a site; these getters are
                    // chained without null checks.
                    csv.setModuleName(connection.getModule().getName());
                    csv.setModuleBarcode(connection.getModule().getBarcode());
                    csv.setcIndex(connection.getcIndex());
                    // Overwritten in the second pass when a partner is found; otherwise it stays
                    // empty, which quote writes the same as null.
                    csv.setFeModuleName("");
                    csv.setSite(connection.getModule().getZone().getSite().getName());
                    csv.setZone(connection.getModule().getZone().getName());
                    // A module without a rack leaves both rack fields null, and they export as
                    // empty columns.
                    if(connection.getModule().getRack() != null) {
                        csv.setRackName(connection.getModule().getRack().getName());
                        csv.setRackBarcode(connection.getModule().getRack().getBarcode());
                    }
                    csv.setFace(connection.getFace());
                    // The note arrives already wrapped in quotes by getNote, or empty when the
                    // cable has none.
                    String note = this.getNote(connection.getCableId());
                    csv.setNote(note);
                    // A repeated key replaces the earlier row, so only the last connection under a
                    // key is exported.
                    csvDataMap.put(key, csv);
                }

                // Pair each entry with its far end, found under the toggled key
                iterator = csvDataMap.values().iterator();

                while(iterator.hasNext()) {
                    ExportToCsv.CsvData csvData = (ExportToCsv.CsvData)iterator.next();
                    String toggleKey = null;
                    // For plain barcodes, the partner key is the barcode converted by
                    // SessionUtil.toggleBarcode. Any exception from it is rethrown unchecked,
                    // which the IOException handlers in the export methods do not catch.
                    if (!SessionUtil.isTypeC(csvData.getBarCode()) && !SessionUtil.isTypeS(csvData.getBarCode())) {
                        try {
                            toggleKey = SessionUtil.toggleBarcode(csvData.getBarCode());
                        } catch (Exception e) {
                            throw new RuntimeException(e);
                        }
                    } else if (csvData.getcIndex() == CIndex.TYPEC_1.ordinal()) {
                        toggleKey = csvData.getBarCode() + CIndex.TYPEC_2.ordinal();
                    } else {
                        toggleKey = csvData.getBarCode() + CIndex.TYPEC_1.ordinal();
                    }

                    // With no partner row, all far-end fields stay null and export as empty
                    // columns. Pairing is symmetric, so both rows of a pair get filled.
                    ExportToCsv.CsvData csv = csvDataMap.get(toggleKey);
                    if (csv != null) {
                        csvData.setFeModuleName(csv.getModuleName());
                        csvData.setFePortNumber(csv.getPortNumber());
                        csvData.setFeSite(csv.getSite());
                        csvData.setFeZone(csv.getZone());
                        csvData.setFeBarCode(csv.getBarCode());
                        csvData.setFeFace(csv.getFace());
                        // The partner's rack barcode is not copied; the CSV has no far-end rack
                        // barcode column.
                        if(csv.getRackName() != null) {
                            csvData.setFeRack(csv.getRackName());
                        }
                    }
                }

                return csvDataMap;
            } else {
                return csvDataMap;
            }
        } else {
            return csvDataMap;
        }
    }

    /**
     * Canonicalizes both the export directory and the target, then rejects any name that resolves
     * outside the directory or to the directory itself. For example, a name beginning with ../
     * throws IOException, which the export methods report as ERROR_IO.
     */
    private File getExportFile(String filename) throws IOException {
        String path = AppConfig.getAppConfig().getExportDirectory();
        File baseDir = new File(path + "/").getCanonicalFile();
        File file = FileUtils.getFile(path + "/" + filename).getCanonicalFile();
        if (!file.toPath().startsWith(baseDir.toPath()) || file.equals(baseDir)) {
            throw new IOException("Invalid export file name: " + filename);
        }
        return file;
    }

    /**
     * Writes a header and then one line per row, 17 comma-separated columns each, in the same
     * order as the header. Rows come out in HashMap iteration order, not sorted. Text is encoded
     * with the platform default charset, and lines end with the platform line separator.
     */
    private void writeToFile(Map<String, ExportToCsv.CsvData> csvDataMap, String filename) throws IOException {
        File file = this.getExportFile(filename);
        // Opening the stream creates or truncates the file; the finally block closes it even if a
        // write fails partway.
        FileOutputStream fileOutputStream = new FileOutputStream(file);
        try {
            StringBuilder builder = new StringBuilder();
            builder.setLength(0);
            builder.append("Site");
            builder.append(",");
            builder.append("Zone");
            builder.append(",");
            builder.append("Rack,");
            builder.append("Rack Barcode,");
            builder.append("Module");
            builder.append(",Module Barcode");
            builder.append(",Face");
            builder.append(",");
            builder.append("portNumber");
            builder.append(",");
            builder.append("Barcode");
            builder.append(",");
            builder.append("Far End Site");
            builder.append(",");
            builder.append("Far End Zone");
            builder.append(",");
            builder.append("Far End Rack");
            builder.append(",");
            builder.append("Far End Module");
            builder.append(",Far End Face");
            builder.append(",");
            builder.append("Far End portNumber");
            builder.append(",");
            builder.append("Far End Barcode");
            builder.append(",");
            builder.append("Note");
            builder.append(System.lineSeparator());
            // The header is written on its own before any row, so even a map whose rows all fail
            // pairing still yields a header line.
            fileOutputStream.write(builder.toString().getBytes());
            Iterator iterator = csvDataMap.values().iterator();

            while(iterator.hasNext()) {
                ExportToCsv.CsvData csv = (ExportToCsv.CsvData)iterator.next();
                builder.setLength(0);
                builder.append(this.quote(csv.site));
                builder.append(",");
                builder.append(this.quote(csv.zone));
                builder.append(",");
                builder.append(this.quote(csv.rackName));
                builder.append(",");
                builder.append(this.quote(csv.rackBarcode));
                builder.append(",");
                builder.append(this.quote(csv.moduleName));
                builder.append(",");
                builder.append(this.quote(csv.moduleBarcode));
                builder.append(",");
                // A null face gives an empty column; otherwise getFace writes one letter.
                builder.append(csv.face == null ? "" : this.getFace(csv.face));
                builder.append(",");
                // Port numbers are numeric and are written without quoting.
                builder.append(csv.portNumber);
                builder.append(",");
                builder.append(this.quote(csv.barCode));
                builder.append(",");
                builder.append(this.quote(csv.feSite));
                builder.append(",");
                builder.append(this.quote(csv.feZone));
                builder.append(",");
                builder.append(this.quote(csv.feRack));
                builder.append(",");
                builder.append(this.quote(csv.feModuleName));
                builder.append(",");
                builder.append(csv.feFace == null ? "" : this.getFace(csv.feFace));
                builder.append(",");
                // The far-end port is null when no partner was found, so it is mapped to an empty
                // column here.
                builder.append(csv.fePortNumber == null ? "" : csv.fePortNumber);
                builder.append(",");
                builder.append(this.quote(csv.feBarCode));
                builder.append(",");
                // Not passed through quote, because getNote has already quoted it; quoting again
                // would double every quote.
                builder.append(csv.note);
                builder.append(System.lineSeparator());
                fileOutputStream.write(builder.toString().getBytes());
            }

        } finally {
            fileOutputStream.close();
        }
    }

    /**
     * Returns an empty string when the cable has no note. Otherwise it always wraps the text in
     * double quotes and doubles each embedded quote, so the text a"b becomes "a""b" no matter
     * whether it holds a comma.
     */
    String getNote(String cableId) {
        Note note = this.noteRepository.findByCableId(cableId);
        StringBuffer stringBuffer = new StringBuffer();
        if (note != null) {
            stringBuffer.append("\"");
            char[] noteChar = note.getText().toCharArray();

            // Iterates by the text's length over a char array of that same text, so both bounds
            // agree.
            for(int i = 0; i < note.getText().length(); ++i) {
                char c = noteChar[i];
                if (c == '"') {
                    stringBuffer.append("\"");
                }
                stringBuffer.append(c);
            }
            stringBuffer.append("\"");
        }
        return stringBuffer.toString();
    }

    /**
     * A value holding a comma, quote or line break is wrapped in double quotes with each embedded
     * quote doubled, as getNote does; other values are written as they are, null as empty.
     */
    private String quote(String value) {
        if (value == null) {
            return "";
        }
        if (value.indexOf(',') < 0 && value.indexOf('"') < 0 && value.indexOf('\n') < 0 && value.indexOf('\r') < 0) {
            return value;
        }
        return "\"" + value.replace("\"", "\"\"") + "\"";
    }

    /**
     * Only FACE_BACK maps to B; null and every other value map to F. Callers already skip null,
     * but the check keeps the method defined for it.
     */
    private char getFace(Integer face) {
        if(face == null) {
            return 'F';
        }
        if(face.equals(ConnectionController.FACE_BACK)) {
            return 'B';
        }
        return 'F';
    }

    /**
     * One CSV row. The fe fields are copied from the partner row in the second pass of getCsvData,
     * and writeToFile reads the fields directly rather than through the getters.
     */
    class CsvData {
        private String moduleName;
        private Long portNumber;
        private String barCode;
        private String rackName;
        private String feModuleName;
        private Long fePortNumber;
        /**
         * Used only to build and pair keys in getCsvData; it is not written to the CSV.
         */
        private Integer cIndex;
        private String site;
        private String zone;
        private String feSite;
        private String feZone;
        private String feRack;
        private String note;
        private String feBarCode;
        private Integer face;
        private Integer feFace;

        private String rackBarcode;
        private String moduleBarcode;

        public String getSite() {
            return this.site;
        }

        public void setSite(String site) {
            this.site = site;
        }

        public String getZone() {
            return this.zone;
        }

        public void setZone(String zone) {
            this.zone = zone;
        }

        public String getFeSite() {
            return this.feSite;
        }

        public void setFeSite(String feSite) {
            this.feSite = feSite;
        }

        public String getFeZone() {
            return this.feZone;
        }

        public void setFeZone(String feZone) {
            this.feZone = feZone;
        }

        public String getRackName() {
            return this.rackName;
        }

        public void setRackName(String rackName) {
            this.rackName = rackName;
        }

        public String getModuleName() {
            return this.moduleName;
        }

        public void setModuleName(String moduleName) {
            this.moduleName = moduleName;
        }

        public Long getPortNumber() {
            return this.portNumber;
        }

        public void setPortNumber(Long portNumber) {
            this.portNumber = portNumber;
        }

        public String getBarCode() {
            return this.barCode;
        }

        public void setBarCode(String barCode) {
            this.barCode = barCode;
        }

        public String getFeModuleName() {
            return this.feModuleName;
        }

        public void setFeModuleName(String feModuleName) {
            this.feModuleName = feModuleName;
        }

        public Long getFePortNumber() {
            return this.fePortNumber;
        }

        public void setFePortNumber(Long fePortNumber) {
            this.fePortNumber = fePortNumber;
        }

        public Integer getcIndex() {
            return this.cIndex;
        }

        public void setcIndex(Integer cIndex) {
            this.cIndex = cIndex;
        }

        public String getNote() {
            return this.note;
        }

        public void setNote(String note) {
            this.note = note;
        }

        public String getFeBarCode() {
            return this.feBarCode;
        }

        public void setFeBarCode(String feBarCode) {
            this.feBarCode = feBarCode;
        }

        public String getFeRack() {
            return this.feRack;
        }

        public void setFeRack(String feRack) {
            this.feRack = feRack;
        }

        public Integer getFace() {
            return this.face;
        }

        public void setFace(Integer face) {
            this.face = face;
        }

        public Integer getFeFace() {
            return this.feFace;
        }

        public void setFeFace(Integer feFace) {
            this.feFace = feFace;
        }

        public String getRackBarcode() {
            return rackBarcode;
        }

        public void setRackBarcode(String rackBarcode) {
            this.rackBarcode = rackBarcode;
        }

        public String getModuleBarcode() {
            return moduleBarcode;
        }

        public void setModuleBarcode(String moduleBarcode) {
            this.moduleBarcode = moduleBarcode;
        }
    }
}
