/*
 * Answers the client's upgrade query using the static download and update state held in Update,
 * plus the license server's address. If a download is already running, it reports that download's
 * state without contacting the server. Otherwise it asks the license server's checkForUpdate
 * endpoint about the current build, then reads the resulting Update flags in order: network error,
 * then new update, then no update. When an update exists and its file is not yet local, a download
 * is started and the reply is sent back straight away.
 */
package com.cytatix.rapidid.rest;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.cytatix.rapidid.config.AppConfig;
import com.cytatix.rapidid.util.LicenseServer;
import com.cytatix.rapidid.util.Update;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api")
public class UpgradeController {
    private static final Logger logger = LoggerFactory.getLogger(UpgradeController.class);

    @Value("${rapididpc.version}")
    private String version;

    /**
     * Build timestamp of the running build. Its decimal string is sent to the update check, and it
     * is echoed back in the no-update reply.
     */
    @Value("${timestamp}")
    private Long buildNumber;

    private final LicenseServer licenseServer;

    /**
     * Spring injects the license server through this constructor; its URL is the base for both the
     * check and the download.
     */
    protected UpgradeController(LicenseServer licenseServer) {
        this.licenseServer = licenseServer;
    }

    @GetMapping(value = "/upgrade")
    public ResponseEntity<?> upgrade() {
        // A download is already in progress: report its current state
        if (Update.isIsDownloading()) {
            // The href is the server URL, then the export directory without its first character,
            // then "/" and the filename. For example, an export directory of "/exports"
            // contributes "exports". isFileLocal reports whether the download has finished.
            ResponseOk responseOk = new ResponseOk(
                    Update.getFilename(),
                    AppConfig.getAppConfig().getServerUrl()
                            + AppConfig.getAppConfig().getExportDirectory().substring(1) + "/" + Update.getFilename(),
                    Update.isDownloaded());

            return ResponseEntity.ok(responseOk);
        }

        // This call must come before the flag checks below, because those checks read the state it
        // leaves in Update.
        Update.checkForUpdate(licenseServer.getLicServerUrl() + "/checkForUpdate", String.valueOf(buildNumber));

        // First check if there's network problem.
        if (Update.isNetworkError()) {
            // Error code 5000 marks a network failure. Version and build number are null here, so
            // NON_NULL leaves them out of the JSON.
            ResponseError responseError = new ResponseError(null, null, 5000);
            return ResponseEntity.ok(responseError);
        }

        if (Update.isNewUpdateAvailable()) {
            // The reply does not wait for the download. A later request finds isDownloading set
            // and takes the first branch instead.
            if (!Update.isFileLocal()) {
                // Download file
                Update.UpdateDownload updateDownload = new Update.UpdateDownload(licenseServer.getLicServerUrl(), null);

                updateDownload.start();
            }

            ResponseOk responseOk = new ResponseOk(
                    Update.getFilename(),
                    AppConfig.getAppConfig().getServerUrl()
                            + AppConfig.getAppConfig().getExportDirectory().substring(1) + "/" + Update.getFilename(),
                    Update.isDownloaded());

            return ResponseEntity.ok(responseOk);
        } else {
            // no update
            return ResponseEntity.ok(new ResponseError(version, buildNumber));
        }

    }

    @JsonInclude(JsonInclude.Include.NON_NULL)
    private static class ResponseOk {
        private Integer errorCode;
        private String filename;
        private String href;
        private boolean isUpgradeAvailable;
        private String version;
        private Long buildNumber;
        private boolean isFileLocal;

        public ResponseOk(String filename, String href) {
            this(filename, href, false);
        }

        /**
         * Starts with error code 0 and an upgrade available, then derives version and buildNumber
         * from the filename. A name that fails the prefix and suffix test, or whose digits fail to
         * parse, clears isUpgradeAvailable instead.
         */
        public ResponseOk(String filename, String href, boolean isFileLocal) {
            this.errorCode = 0;
            this.filename = filename;
            this.href = href;
            this.isUpgradeAvailable = true;
            this.isFileLocal = isFileLocal;

            String prefix = "RapidID-desktop-v";
            String postfix = ".exe";

            if (filename.startsWith(prefix) && filename.endsWith(postfix)) {
                // For "RapidID-desktop-v2.1-<14 digits>.exe", buildStr becomes "2.1-<digits>.exe".
                // The version is "2.1", the text before the first dash. Stripping ".exe", dots and
                // dashes from the rest leaves the bare digits for the date pattern.
                String buildStr = filename.replace(prefix, "");

                this.version = buildStr.substring(0, buildStr.indexOf('-'));

                String buildNo = buildStr.substring(buildStr.indexOf("-")).replace(postfix, "")
                        .replace(".", "")
                        .replace("-", "");

                // The 14 digits are read as year, month, day, hour, minute and second in the JVM's
                // default time zone. buildNumber is that instant in epoch milliseconds.
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
                Date buildDate = null;
                try {
                    buildDate = dateFormat.parse(buildNo);
                } catch (ParseException e) {
                    logger.error("parse date error", e);
                    this.isUpgradeAvailable = false;
                    // Returning early leaves version set but buildNumber null, so the JSON carries
                    // the version alone.
                    return;
                }
                this.buildNumber = buildDate.getTime();
            } else {
                logger.error("Invalid File name : {}", filename);
                this.isUpgradeAvailable = false;
            }
        }

        public Integer getErrorCode() {
            return errorCode;
        }

        public String getFilename() {
            return filename;
        }

        public String getHref() {
            return href;
        }

        /**
         * Jackson drops the leading "is" of a boolean getter, so this getter serialises as
         * "isUpgradeAvailable"; isIsFileLocal likewise becomes "isFileLocal".
         */
        public boolean isIsUpgradeAvailable() {
            return isUpgradeAvailable;
        }

        public String getVersion() {
            return version;
        }

        public Long getBuildNumber() {
            return buildNumber;
        }

        public boolean isIsFileLocal() {
            return isFileLocal;
        }

        public void setFileLocal(boolean fileLocal) {
            isFileLocal = fileLocal;
        }
    }

    /**
     * Reply for both the network failure case and the no-update case; isUpgradeAvailable is always
     * false.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private static class ResponseError {
        private Integer errorCode;
        private boolean isUpgradeAvailable;
        private String version;
        private Long buildNumber;

        public ResponseError(String version, Long buildNumber, Integer errorCode) {
            this.errorCode = errorCode;
            this.isUpgradeAvailable = false;
            this.version = version;
            this.buildNumber = buildNumber;
        }

        public ResponseError(String version, Long buildNumber) {
            this.errorCode = 0;
            this.isUpgradeAvailable = false;
            this.version = version;
            this.buildNumber = buildNumber;
        }

        public Integer getErrorCode() {
            return errorCode;
        }

        public boolean isIsUpgradeAvailable() {
            return isUpgradeAvailable;
        }

        public String getVersion() {
            return version;
        }

        public Long getBuildNumber() {
            return buildNumber;
        }
    }
}
