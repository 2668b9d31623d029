/*
 * Runs once at Spring Boot startup to prepare the application. It logs the version and build time,
 * makes sure the working directories exist, and records a host ID read from PowerShell. It then
 * verifies the stored license, starts an update download, opens the database through a standalone
 * entity manager, and fills in missing connection scan timestamps. All the work happens in run, in
 * a fixed order. The directory paths come from the AppConfig singleton, and the host ID goes to
 * the GlobalContext singleton.
 */
package com.cytatix.rapidid;

import com.cytatix.rapidid.authentication.RoleRepository;
import com.cytatix.rapidid.authentication.UserRepository;
import com.cytatix.rapidid.authentication.UserRoleRepository;
import com.cytatix.rapidid.config.AppConfig;
import com.cytatix.rapidid.context.GlobalContext;
import com.cytatix.rapidid.db.AppVersion;
import com.cytatix.rapidid.db.ConnectionRepository;
import com.cytatix.rapidid.db.RepositoryManager;
import com.cytatix.rapidid.dr.EntityManagerF;
import com.cytatix.rapidid.util.CurrentLicense;
import com.cytatix.rapidid.util.LicenseServer;
import com.cytatix.rapidid.util.Update;

import jakarta.persistence.EntityManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Date;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.CommandLineRunner;
import org.springframework.stereotype.Component;

/**
 * As a CommandLineRunner bean, this class has its run method called by Spring Boot after the
 * application context has started.
 */
@Component
public class InitRapididComponents implements CommandLineRunner {
    private static final Logger logger = LoggerFactory.getLogger(InitRapididComponents.class);
    @Value("${rapididpc.version}")
    private String version;
    /**
     * Must hold the build time as decimal epoch milliseconds, because run parses it with
     * Long.parseLong and also passes the same string to the update check.
     */
    @Value("${timestamp}")
    private String buildNumber;
    private final UserRepository userRepository;
    private final UserRoleRepository userRoleRepository;

    private final RoleRepository roleRepository;

    private final ConnectionRepository connectionRepository;

    private final LicenseServer licenseServer;

    /**
     * Spring supplies each repository and the license server through this constructor.
     */
    public InitRapididComponents (UserRepository userRepository, UserRoleRepository userRoleRepository, RoleRepository roleRepository,
                                  ConnectionRepository connectionRepository, LicenseServer licenseServer) {
        this.userRepository = userRepository;
        this.userRoleRepository = userRoleRepository;
        this.roleRepository = roleRepository;
        this.connectionRepository = connectionRepository;
        this.licenseServer = licenseServer;
    }


    @Override
    public void run(String... args) throws Exception {
        // The pattern gives local time with milliseconds and a numeric zone offset such as +0000.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
        logger.info("RapidID PC version    : {}", this.version);
        // A timestamp that is not a number throws NumberFormatException here and stops the rest of
        // startup.
        logger.info("RapidID PC build date : {}", dateFormat.format(new Date(Long.parseLong(buildNumber))));

        RepositoryManager.getRepositoryManager();

        String filePath = AppConfig.getAppConfig().getExportDirectory();
        File fileDir = FileUtils.getFile(filePath);
        // mkdir creates only the last part of the path, so this and each following directory check
        // need the parent of the configured path to exist already.
        if (!fileDir.exists()){
            fileDir.mkdir();
        }
        String uploadPath = AppConfig.getAppConfig().getUploadDirectory();
        File uploadDir = FileUtils.getFile(uploadPath);
        if (!uploadDir.exists()){
            uploadDir.mkdir();
        }
        String backupPath = AppConfig.getAppConfig().getBackupDirectory();
        File backupDir = FileUtils.getFile(backupPath);
        if (!backupDir.exists()){
            backupDir.mkdir();
        }
        String configPath = AppConfig.getAppConfig().getConfigDirectory();
        File configDir = FileUtils.getFile(configPath);
        if (!configDir.exists()){
            configDir.mkdir();
        }
        String licensePath = AppConfig.getAppConfig().getLicenseDirectory();
        File licenseDir = FileUtils.getFile(licensePath);
        if (!licenseDir.exists()){
            licenseDir.mkdir();
        }
        String syncFilesPath = AppConfig.getAppConfig().getSyncFileDirectory();
        File syncFilesdir = FileUtils.getFile(syncFilesPath);
        if(!syncFilesdir.exists()){
            syncFilesdir.mkdir();
        }

        // Create host ID
        try {
            // This relies on Windows PowerShell being on the path. Only the first output line is
            // read, and it is stored lowercased; no output leaves the host ID unset.
            Process process = Runtime.getRuntime().exec("powershell (Get-CimInstance -Class Win32_ComputerSystemProduct).uuid");
            BufferedReader sNumReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String hostId = sNumReader.readLine();
            sNumReader.close();
            if (hostId != null)
                GlobalContext.getGlobalContext().setHostId(hostId.toLowerCase());
        } catch (IOException e) {
            // Only IOException is caught, for instance when PowerShell cannot be started; startup
            // then goes on without a host ID.
            logger.error(e.getMessage(), e);
        }

        //inital checks...
        logger.info("Verifying license");
        // The stored license is checked before anything is sent to the license server below.
        CurrentLicense.verifyStoredLicense();

        logger.info("Checking for update");
        // The update check gets the license server URL and the raw build timestamp string that was
        // logged above.
        Update.UpdateDownload updateDownload = new Update.UpdateDownload(licenseServer.getLicServerUrl(),buildNumber);
        updateDownload.start();

        // This entity manager comes from the EntityManagerF singleton, not from Spring, so it is
        // closed in the finally block even if the lookup of AppVersion key 1 throws.
        EntityManager entityManager = EntityManagerF.getInstance().getEntityManager();
        try {
            entityManager.find(AppVersion.class, 1);
        } finally {
            entityManager.close();
        }

        //give connections without a scan timestamp a fixed zoned datetime
        Integer count = connectionRepository.fetchConnectionsWithNullScants();
        // The count is a boxed Integer and may be null, so both checks are needed before updating.
        if (count != null && count > 0) {
            // Every null scan timestamp gets the same instant, 8,640,000 ms (2.4 hours) after the
            // Unix epoch, in GMT.
            Instant instant = Instant.ofEpochMilli(8640000);
            connectionRepository.updateByScanTsWhenNull(ZonedDateTime.ofInstant(instant, ZoneId.of("GMT")));
        }
    }
}
