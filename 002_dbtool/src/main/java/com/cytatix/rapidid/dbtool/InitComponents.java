/*
 * Prepares the database at startup and then ends the process. A missing db/rapidid directory means
 * a fresh install, so only the schema is created; otherwise the schema is updated and
 * MigrateConnection either imports legacy data or just backfills change timestamps.
 */
package com.cytatix.rapidid.dbtool;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.CommandLineRunner;
import org.springframework.stereotype.Component;

/**
 * Creates or updates the database schema and migrates connection data on
 * startup
 */
@Component
public class InitComponents implements CommandLineRunner {
  private static final Logger logger =
      LoggerFactory.getLogger(InitComponents.class);

  @Value("${rapididpc.version}")
  private String appVersion;

  public void run(String... args) throws Exception {
    logger.info("Command line runner");
    String dbPath = "db/rapidid";

    File dbDir = FileUtils.getFile(dbPath);

    if (!dbDir.exists()) {
      RapidIdSchema.create(appVersion);
    } else {
      // Step 0 : Set Date string for file/backup name
      MigrateConnection.setDateStr();

      // Step 1 : Update Schema
     RapidIdSchema.update(appVersion);

      // Step 2 : Import Legacy Data to new conn table
      MigrateConnection migrate = new MigrateConnection();

      String currentAppVersion =
          EntityManagerFactoryHelper.getCurrentAppVersion();

      // A null or empty stored app version marks a legacy database, so the full import runs; any
      // failure there is logged and skipped so the shutdown steps still happen.
      if (currentAppVersion == null || currentAppVersion.isEmpty()) {
        try {
          migrate.loadConnectionData();
          migrate.updateSettings();
          migrate.updateConnectionChangeTs();
        } catch (Exception e) {
          logger.info("No data to import : {}", e.getMessage());
        }
      } else {

        migrate.updateConnectionChangeTs();
      }
    }
    EntityManagerFactoryHelper.close();
    logger.info("Command line runner done");
    // Exits with status 0 so the tool ends once setup is done.
    System.exit(0);
  }
}
