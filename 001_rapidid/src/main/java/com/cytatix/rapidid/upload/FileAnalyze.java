/*
 * Classifies an uploaded file, saves it to the configured upload directory, and registers it as a
 * pending upload with a type, a scope and, for RPC data, an analysis of what an import would
 * replace. detectType drives the flow and reports progress and the outcome over the websocket
 * helpers. A zip upload has its first entry extracted and read as RPC JSON. Any other upload is
 * tried in turn as RPC JSON, then as a Mobile document, then as a module CSV. For RPC data, the
 * version is checked first, then setRcpDataScope picks site or zone scope and calls analyze, which
 * counts stored versus incoming sites, zones and modules.
 */
package com.cytatix.rapidid.upload;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.exc.MismatchedInputException;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.cytatix.rapidid.bean.FileProcessInfo;
import com.cytatix.rapidid.bean.FileProcessStatus;
import com.cytatix.rapidid.config.AppConfig;
import com.cytatix.rapidid.db.ModuleRepository;
import com.cytatix.rapidid.db.RepositoryManager;
import com.cytatix.rapidid.db.Site;
import com.cytatix.rapidid.db.SiteRepository;
import com.cytatix.rapidid.db.ZoneEntity;
import com.cytatix.rapidid.db.ZoneRepository;
import com.cytatix.rapidid.export.EIDto;
import com.cytatix.rapidid.export.RpcData;
import com.cytatix.rapidid.rest.FileController;
import com.cytatix.rapidid.util.FileProcessUtil;
import com.cytatix.rapidid.util.WebsocketFileProcess;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.lang.module.ModuleDescriptor;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Date;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVRecord;
import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileAnalyze {
    private static final Logger logger = LoggerFactory.getLogger(FileAnalyze.class);

    /**
     * The three repositories come from the RepositoryManager singleton when the object is built
     * and are used for name lookups in getSiteId, getZoneId and analyze.
     */
    private final SiteRepository siteRepository;
    private final ZoneRepository zoneRepository;
    private final ModuleRepository moduleRepository;
    /**
     * Identifier passed to createFileInfo and to every PendingUpload.addUploadFile call, so every
     * upload recorded by this instance is filed under it.
     */
    private final Long pId;

    public FileAnalyze(Long pId) {
        this.siteRepository = RepositoryManager.getRepositoryManager().getSiteRepository();
        this.zoneRepository = RepositoryManager.getRepositoryManager().getZoneRepository();
        this.moduleRepository = RepositoryManager.getRepositoryManager().getModuleRepository();
        this.pId = pId;
    }

    /**
     * Each return path ends with FileProcessUtil.endFileProcessing, carrying either 0 or the first
     * error code that stopped processing. Progress steps are sent before each stage, and a false
     * result from sendProgressEvent also ends processing early.
     */
    public void detectType(String filename, InputStream inputStream) {
        Integer errorCode = 0;
        FileProcessStatus status = new FileProcessStatus();
        FileProcessInfo pInfo = FileProcessUtil.createFileInfo("upload", null, "zone", pId);
        status.setCanAbort(false);
        // The scope starts out null and is only filled in once the file type and its contents are
        // known.
        pInfo.setScope(null);

        try {
            // If the start event cannot be sent, processing ends with ERROR_IO before anything is
            // written to disk.
            WebsocketFileProcess.sendMessage(errorCode, "startEvent", status, pInfo);
        } catch (IOException e) {
            errorCode = FileController.ERROR_IO;
        }

        if (errorCode != 0) {
            FileProcessUtil.endFileProcessing(errorCode, pInfo);
            return;
        }

        String uploadDir = AppConfig.getAppConfig().getUploadDirectory();
        File file = FileUtils.getFile(uploadDir + "/" + filename);
        // Both paths are made canonical, so a name such as "../x" or one that resolves to the
        // upload directory itself is rejected before any file is created.
        if (!isWithinDirectory(file, FileUtils.getFile(uploadDir + "/"))) {
            logger.error("Upload file name resolves outside of the upload directory: " + filename);
            FileProcessUtil.endFileProcessing(FileController.ERROR_IO, pInfo);
            return;
        }
        try (OutputStream outputStream = new FileOutputStream(file)) {
            // The whole upload is read into memory and replaces any existing file of the same
            // name. A write failure only sets errorCode here, and the first progress check below
            // then ends processing.
            outputStream.write(inputStream.readAllBytes());
        } catch (Exception e){
            errorCode = FileController.ERROR_IO;
            logger.error(e.getMessage(), e);
        }
        // Size, name and timestamp are recorded even when the write failed, so the final report
        // still identifies the upload.
        pInfo.setSize(file.length());
        pInfo.setFilename(filename);
        pInfo.setTimestamp(new Date());

        //Test for a zip file or a plain data file
        try {
            // probeContentType may return null. The resulting NullPointerException is caught by
            // the outer handler and becomes ERROR_IO.
            String mimeType = Files.probeContentType(Paths.get(file.getPath()));
            if (mimeType.contains("zip")) {
                // Two steps for a zip: opening the archive, then extracting and parsing its entry.
                status.setMaxSteps(2);
                status.setStep(1);
                if (!FileProcessUtil.sendProgressEvent(errorCode, status, pInfo) || errorCode != 0) {
                    FileProcessUtil.endFileProcessing(errorCode, pInfo);
                    return;
                }

                ZipInputStream zipInputStream = new ZipInputStream(new FileInputStream(file));
                // Only the first entry is read. An empty archive sets ERROR_NO_DATA, and the step
                // 2 check returns before zipEntry is dereferenced.
                ZipEntry zipEntry = zipInputStream.getNextEntry();
                if (zipEntry == null) {
                    errorCode = FileController.ERROR_NO_DATA;
                }

                status.setStep(2);
                if (!FileProcessUtil.sendProgressEvent(errorCode, status, pInfo) || errorCode != 0) {
                    FileProcessUtil.endFileProcessing(errorCode, pInfo);
                    return;
                }

                RpcData rpcData = null;
                FileOutputStream fos = null;
                try {
                    File newFile = new File(uploadDir, zipEntry.getName());
                    // Reject entries that would be written outside the upload directory
                    if (!newFile.getCanonicalPath().startsWith(new File(uploadDir).getCanonicalPath() + File.separator)) {
                        throw new IOException("Zip entry is outside of the upload directory: " + zipEntry.getName());
                    }
                    fos = new FileOutputStream(newFile);
                    int len;
                    byte[] buffer = new byte[1024];
                    // Copies the current entry in 1 KB chunks until read returns -1 at the end of
                    // the entry.
                    while ((len = zipInputStream.read(buffer)) > 0) {
                        fos.write(buffer, 0, len);
                    }

                    ObjectMapper mapper;
                    mapper = new ObjectMapper().registerModule(new JavaTimeModule());
                    // The extracted file, not the archive, is parsed as RPC JSON. Any failure
                    // leaves rpcData null and errorCode set to ERROR_IO.
                    rpcData = mapper.readValue(newFile, RpcData.class);
                } catch (MismatchedInputException e) {
                    logger.error(e.getMessage(), e);
                    errorCode = FileController.ERROR_IO;
                } catch (Exception e) {
                    logger.error(e.getMessage(), e);
                    errorCode = FileController.ERROR_IO;
                } finally {
                    // The finally block closes the extracted file and the archive whether or not
                    // parsing succeeded.
                    if (fos != null)
                        fos.close();
                    zipInputStream.closeEntry();
                    zipInputStream.close();
                }


                // The type is reported as data even when parsing failed, because the file came as
                // an archive.
                pInfo.setType("data");
                if (rpcData == null) {
                    FileProcessUtil.endFileProcessing(errorCode, pInfo);
                    return;
                }

                String fileVersion = rpcData.getHeader().getVersion();
                // The version is checked before scope is set, because setRcpDataScope ends in
                // analyze, which registers the pending upload. A rejected file is therefore never
                // registered.
                if (fileVersion == null || isVersionNotSupported(fileVersion)) {
                    errorCode = FileController.ERROR_INVALID_FILE_FORMAT;
                    FileProcessUtil.endFileProcessing(errorCode, pInfo);
                    return;
                }

                // Returns 0 after analyze has registered the upload, or ERROR_NO_DATA when a
                // headerless file holds no zones.
                errorCode = setRcpDataScope(pInfo, rpcData, filename);
                if (errorCode != 0) {
                    FileProcessUtil.endFileProcessing(errorCode, pInfo);
                    return;
                }
            }
            else {
                // Not a zip file, test for a plain RPC data file
                status.setMaxSteps(1);
                status.setStep(1);
                if (!FileProcessUtil.sendProgressEvent(errorCode, status, pInfo) || errorCode != 0) {
                    FileProcessUtil.endFileProcessing(errorCode, pInfo);
                    return;
                }

                RpcData rpcData = null;
                boolean rpcDataFound = false;
                try {
                    ObjectMapper mapper;
                    mapper = new ObjectMapper().registerModule(new JavaTimeModule());
                    // A parse that succeeds but yields null is treated like a failed parse below.
                    rpcData = mapper.readValue(file, RpcData.class);
                    rpcDataFound = true;
                } catch (MismatchedInputException | JsonParseException e) {
                    // Malformed or mismatched JSON just means the file is not RPC, so detection
                    // moves on with errorCode unchanged.
                    logger.info("Data import is not RPC, checking for Mobile or CSV file");
                } catch (Exception e) {
                    // Other read errors set ERROR_IO, but the Mobile and CSV tests below still
                    // run.
                    logger.error(e.getMessage(), e);
                    errorCode = FileController.ERROR_IO;
                }

                if (!rpcDataFound || rpcData == null) {
                    // Still not valid, test for Mobile
                    ObjectMapper mapper = new ObjectMapper().registerModule(new JavaTimeModule());
                    try {
                        // A successful parse is the only Mobile test.
                        EIDto dto = mapper.readValue(file, EIDto.class);
                        pInfo.setType("mobile");
                        pInfo.setScope("zone");
                        // Mobile uploads are registered without an analysis, which is passed as
                        // null.
                        PendingUpload pendingUpload = PendingUpload.getPendingUpload();
                        pendingUpload.addUploadFile(pId, filename, null, pInfo.getType(), pInfo.getScope());
                        logger.info("Data import is Mobile");
                    } catch (IOException ioe) {
                        // Not Mobile check for Module CSV
                        errorCode = validateCsvStructure(file);

                        if (errorCode.equals(FileController.SUCCESS)) {
                            pInfo.setType("structure");
                            pInfo.setScope("zone");
                            PendingUpload pendingUpload = PendingUpload.getPendingUpload();
                            pendingUpload.addUploadFile(pId, filename, null, pInfo.getType(), pInfo.getScope());
                            logger.info("Data import is Module");
                        } else {
                            // Not RPC, not a zip, no Mobile, no Module
                            logger.error("Data import is unknown");
                            // Whatever the CSV check returned, ERROR_IO included, is reported as
                            // an invalid format here.
                            errorCode = FileController.ERROR_INVALID_FILE_FORMAT;
                            pInfo.setType("unknown");
                        }
                    }
                } else { // Is RPC
                    logger.info("Data import is RPC");
                    pInfo.setType("data");

                    // As in the zip branch, the version is checked before scope and analysis,
                    // which register the pending upload.
                    String fileVersion = rpcData.getHeader().getVersion();
                    if (fileVersion == null || isVersionNotSupported(fileVersion)) {
                        errorCode = FileController.ERROR_INVALID_FILE_FORMAT;
                        FileProcessUtil.endFileProcessing(errorCode, pInfo);
                        return;
                    }

                    // The result of scope and analysis becomes the final error code passed to
                    // endFileProcessing.
                    errorCode = setRcpDataScope(pInfo, rpcData, filename);
                }
            }
        } catch (IOException | NullPointerException e) {
            logger.error(e.getMessage(), e);
            errorCode = FileController.ERROR_IO;
        }

        FileProcessUtil.endFileProcessing(errorCode, pInfo);
    }

    /**
     * A header decides scope directly: "site" gives site scope, and any other value gives zone
     * scope using the first zone. Without a header, the zone count decides. For example, one zone
     * gives zone scope with both ids, and three zones give site scope with only a site id. Ids are
     * 0 for names not found in the database.
     */
    private Integer setRcpDataScope(FileProcessInfo pInfo, RpcData rpcData, String filename) {
        pInfo.setType("data");

        // Determine scope by analyzing header and/or Site/Zones contents
        if (rpcData.getHeader() != null) {
            if (rpcData.getHeader().getScope().equals("site")) {
                pInfo.setScope("site");
                pInfo.setSiteId(getSiteId(rpcData.getSite().getName()));
            } else {
                //Header is Zone is simple as there is only 1 zone at most in the file
                pInfo.setScope("zone");
                pInfo.setSiteId(getSiteId(rpcData.getSite().getName()));
                // The file's own Site object is passed to the zone lookup, so the match depends on
                // what that object carries, such as its id.
                pInfo.setZoneId(getZoneId(rpcData.getSite().getZones().get(0).getName(), rpcData.getSite()));
            }
        } else {
            if (rpcData.getSite() == null || rpcData.getSite().getZones() == null || rpcData.getSite().getZones().isEmpty()) {
                // A headerless file with no site or no zones has nothing to import, so it is
                // rejected before any lookup or analysis.
                return FileController.ERROR_NO_DATA;
            }
            if (rpcData.getSite().getZones().size() == 1) {
                pInfo.setScope("zone");
                pInfo.setSiteId(getSiteId(rpcData.getSite().getName()));
                pInfo.setZoneId(getZoneId(rpcData.getSite().getZones().get(0).getName(), rpcData.getSite()));
            } else {
                pInfo.setScope("site");
                pInfo.setSiteId(getSiteId(rpcData.getSite().getName()));
            }
        }

        analyze(pInfo, rpcData, filename);
        return 0;
    }

    /**
     * Returns SUCCESS, ERROR_INVALID_FILE_FORMAT or ERROR_IO. The whole file is parsed with the
     * RFC 4180 format, and only the first record, the header row, is examined.
     */
    private Integer validateCsvStructure(File file) {
        Integer errorCode = FileController.SUCCESS;
        FileReader reader = null;
        try {
            reader = new FileReader(file);
            CSVRecord csvRecord = null;
            try {
                List<CSVRecord> records =
                        CSVFormat.RFC4180.parse(reader).getRecords();
                if (records.isEmpty()) {
                    // An empty file has no header row
                    return FileController.ERROR_INVALID_FILE_FORMAT;
                }
                csvRecord = records.get(0);
            } catch (UncheckedIOException e) {
                // Not a valid CSV file
                logger.error(e.getMessage(), e);
                return FileController.ERROR_INVALID_FILE_FORMAT;
            }

            // Header row needs at least 3 columns; site, zone and module appear all together or not at all
            assert csvRecord != null;
            // Reuses the name records, but this list holds the cells of the header row only.
            List<String> records = csvRecord.toList();
            if (records.size() < 3) {
                errorCode = FileController.ERROR_INVALID_FILE_FORMAT;
            } else {
                int cnt = 0;
                for (String rec : records) {
                    // Matching ignores case and counts every occurrence. "Site,Zone,Module,Serial"
                    // counts 3 and passes. "name,type,serial" counts 0 and also passes.
                    // "site,zone,tag" counts 2 and fails. A header repeating "site" three times
                    // also counts 3.
                    if (rec.equalsIgnoreCase("site") || rec.equalsIgnoreCase("zone") || rec.equalsIgnoreCase("module")) {
                        cnt++;
                    }
                }

                if (cnt != 3 && cnt != 0) {
                    errorCode = FileController.ERROR_INVALID_FILE_FORMAT;
                }
            }
        } catch (IOException e) {
            logger.error(e.getMessage(), e);
            errorCode = FileController.ERROR_IO;
        } finally {
            if (reader != null) {
                try {
                    // A failure to close turns any earlier result, SUCCESS included, into
                    // ERROR_IO.
                    reader.close();
                } catch (IOException e) {
                    logger.error(e.getMessage(), e);
                    errorCode = FileController.ERROR_IO;
                }
            }
        }
        return errorCode;
    }

    private Long getSiteId(String name) {
        Site s = siteRepository.findByName(name);
        if (s == null) {
            // 0 stands for a site name with no stored row. It is never null.
            return 0L;
        }

        return s.getId();
    }

    private Long getZoneId(String name, Site site) {
        ZoneEntity z = zoneRepository.findByNameAndSite(name, site);
        if (z == null) {
            // 0 stands for no stored zone with this name under the given site.
            return 0L;
        }

        return z.getId();
    }

    /**
     * Builds the Analysis, attaches it to pInfo and registers the upload. "InFile" counts describe
     * the upload, and "ToDrop" counts describe stored rows in the affected scope. Scope must
     * already be "zone" or "site", as set by setRcpDataScope. Any other value leaves the Analysis
     * at its defaults.
     */
    void analyze(FileProcessInfo pInfo, RpcData rpcData, String filename) {
        Analysis analysis = new Analysis();
        pInfo.setAnalysis(analysis);
        Site site = rpcData.getSite();

        if (pInfo.getScope().equals("zone")) {
            Site dbSite = siteRepository.findByName(site.getName());
            if (dbSite != null) {
                // Copies the stored id onto the file's site so that the zone lookup below matches
                // the stored site.
                site.setId(dbSite.getId());
            }

            ZoneEntity zone = site.getZones().get(0);
            ZoneEntity dbZone = zoneRepository.findByNameAndSite(zone.getName(), site);
            // A zone not yet stored replaces nothing, so every drop count is 0 and the zone id is
            // reset to 0.
            if (dbZone == null) {
                pInfo.setZoneId(0L);
                analysis.setNumSitesToDrop(0);
                analysis.setNumZonesToDrop(0);
                analysis.setNumModulesToDrop(0);
            } else {
                analysis.setNumSitesToDrop(0);
                analysis.setNumZonesToDrop(0);

                List<com.cytatix.rapidid.db.Module> modules = moduleRepository.findAllByZone(dbZone);
                // Zone scope never drops sites or zones, only the modules currently stored under
                // that zone.
                analysis.setNumModulesToDrop(modules.size());
            }

            analysis.setNumZonesInFile(1);
            analysis.setNumSitesInFile(1);
            // Counts only the first zone's modules, since zone scope covers one zone.
            analysis.setNumModulesInFile(zone.getModules().size());
        } else if (pInfo.getScope().equals("site")) {
            analysis.setNumSitesToDrop(0);

            Site dbSite = siteRepository.findByName(site.getName());
            List<ZoneEntity> zones;
            if (dbSite == null) {
                // When the site is not stored, the file's own Site object is used for the lookup.
                zones = zoneRepository.findAllBySite(site);
            } else {
                zones = zoneRepository.findAllBySite(dbSite);
            }

            int dbModuleCount = 0;
            for (ZoneEntity z : zones) {
                List<com.cytatix.rapidid.db.Module> mods = moduleRepository.findAllByZone(z);
                // For example, two stored zones with 4 and 5 modules give numZonesToDrop 2 and
                // numModulesToDrop 9.
                dbModuleCount += mods.size();
            }
            analysis.setNumZonesToDrop(zones.size());
            analysis.setNumModulesToDrop(dbModuleCount);

            List<ZoneEntity> fileZones = site.getZones();
            analysis.setNumZonesInFile(fileZones.size());
            analysis.setNumSitesInFile(1);
            int fileModuleCount = 0;
            for (ZoneEntity z : fileZones) {
                // Zones in the file without a module list count as 0 modules.
                if (z.getModules() != null) {
                    fileModuleCount += z.getModules().size();
                }
            }
            analysis.setNumModulesInFile(fileModuleCount);
        }

        PendingUpload pendingUpload = PendingUpload.getPendingUpload();
        // The upload is registered under pId and filename, together with the analysis and the type
        // and scope chosen earlier.
        pendingUpload.addUploadFile(pId, filename, analysis, pInfo.getType(), pInfo.getScope());
    }

    /**
     * Canonical paths resolve ".." and symbolic links before comparing. Path.startsWith compares
     * whole name elements, so "/a/up" does not contain "/a/upload". The directory itself does not
     * count as inside, and any IOException counts as outside.
     */
    private static boolean isWithinDirectory(File file, File dir) {
        try {
            Path filePath = file.getCanonicalFile().toPath();
            Path dirPath = dir.getCanonicalFile().toPath();
            return filePath.startsWith(dirPath) && !filePath.equals(dirPath);
        } catch (IOException e) {
            logger.error(e.getMessage(), e);
            return false;
        }
    }

    /**
     * Versions compare part by part as numbers: "2.0.1", "2.1" and "3.0" are accepted, while
     * "1.9.9" is rejected, as is a version that does not start with a digit.
     */
    private boolean isVersionNotSupported(String version) {
        ModuleDescriptor.Version lowestVersionSupported = ModuleDescriptor.Version.parse("2.0.1");
        try {
            // ModuleDescriptor.Version ranks a pre-release below its release, so "2.0.1-beta" is
            // also rejected.
            return ModuleDescriptor.Version.parse(version).compareTo(lowestVersionSupported) < 0;
        } catch (IllegalArgumentException e) {
            // A string that Version.parse cannot read is treated as unsupported rather than
            // failing the upload with an exception.
            return true;
        }
    }
}
