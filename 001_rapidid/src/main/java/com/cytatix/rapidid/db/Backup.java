/*
 * Writes a timestamped backup of the Derby database through the SYSCS_UTIL backup procedure, and
 * removes such backups from disk. The target directory comes from AppConfig and the connection
 * from the RepositoryManager singleton, so both must be set up before backupDatabase runs.
 */
package com.cytatix.rapidid.db;

import com.cytatix.rapidid.config.AppConfig;

import java.io.File;
import java.sql.CallableStatement;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.sql.DataSource;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Backup {

	private static final Logger logger = LoggerFactory.getLogger(Backup.class);

	// Perform the database backup and returns the name of backup
	public String backupDatabase() {
		String backupPath = AppConfig.getAppConfig().getBackupDirectory();
		// The pattern has one-second resolution, so two calls within the same second produce the
		// same backupName.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd.HHmmss");
		String backupName = backupPath + "/rpc.db." + dateFormat.format(new Date()) + ".bak";
		DataSource dataSource = RepositoryManager.getRepositoryManager().getDataSource();

		logger.info("Creating database backup : " + backupName);
		// try-with-resources closes the statement and the connection even when the call fails.
		try (java.sql.Connection connection = dataSource.getConnection();
				CallableStatement cs = connection.prepareCall("CALL SYSCS_UTIL.SYSCS_BACKUP_DATABASE(?)")) {
			cs.setString(1, backupName);
			cs.execute();
		} catch (SQLException e) {
			// The failure surfaces unchecked, and the completion log below is then skipped.
			throw new RuntimeException(e);
		}
		logger.info("Creating database backup done : " + backupName);

		return backupName;
	}

	// Delete the backup database given the backupDirectory/backupName
	public void deleteBackupDb(String backupName) {

		if (backupName == null) {
			return;
		}

		File backupDir = FileUtils.getFile(backupName);
		// A missing path or a plain file is left alone; only a directory is removed, and
		// deleteQuietly suppresses any error.
		if (!backupDir.exists() || !backupDir.isDirectory()) {
			return;
		}

		FileUtils.deleteQuietly(backupDir);
	}
}
