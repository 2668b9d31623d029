/*
 * Builds the JPA EntityManagerFactory for the "persistence-unit" unit from the Hikari settings.
 * The shared, lazily built factory uses schema action "update". createDatabase and updateDatabase
 * each run a short-lived factory of their own. createDatabase adds create=true and schema action
 * "create" to build a new database. updateDatabase uses schema action "none", drops the MODULE
 * indexes, reads the stored app version, and when none is found backs up the database and exports
 * the connection table through MigrateConnection.
 */
package com.cytatix.rapidid.dbtool;

import jakarta.persistence.EntityManager;
import jakarta.persistence.EntityManagerFactory;
import jakarta.persistence.Persistence;
import jakarta.persistence.Query;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EntityManagerFactoryHelper {

	private static final Logger logger = LoggerFactory.getLogger(EntityManagerFactoryHelper.class);

	/**
	 * Shared factory, built on the first getEntityManager call and kept until close.
	 */
	private static EntityManagerFactory emf = null;

	/**
	 * Set only by updateDatabase; it stays null until that method runs or when no version row can
	 * be read.
	 */
	private static String appVersion = null;

	/**
	 * Making the constructor private which will prevent anyone to create instance
	 * of this class
	 */
	private EntityManagerFactoryHelper() {

	}

	private static void setEntityManagerFactory() {

		Map<String, String> map = new HashMap<>();
		map.put("jakarta.persistence.jdbc.user", DataSourceHelper.getHikariConfig().getUsername());
		map.put("jakarta.persistence.jdbc.password", DataSourceHelper.getHikariConfig().getPassword());
		map.put("jakarta.persistence.jdbc.driver", DataSourceHelper.getHikariConfig().getDriverClassName());
		map.put("jakarta.persistence.jdbc.url", DataSourceHelper.getHikariConfig().getJdbcUrl());
		// With "update", the provider may add missing schema objects whenever the shared factory
		// starts.
		map.put("jakarta.persistence.schema-generation.database.action", "update");
		emf = Persistence.createEntityManagerFactory("persistence-unit", map);
	}

	/**
	 * Call only after getEntityManager has built the factory, because emf starts out null.
	 */
	public static void close() {
		emf.close();
	}

	public static EntityManager getEntityManager() {
		if (emf == null) {
			setEntityManagerFactory();
		}
		return emf.createEntityManager();
	}

	public static void createDatabase() {
		Map<String, String> map = new HashMap<>();
		map.put("jakarta.persistence.jdbc.user", DataSourceHelper.getHikariConfig().getUsername());
		map.put("jakarta.persistence.jdbc.password", DataSourceHelper.getHikariConfig().getPassword());
		map.put("jakarta.persistence.jdbc.driver", DataSourceHelper.getHikariConfig().getDriverClassName());
		// Appending ";create=true" makes Derby create the database if it does not exist, and
		// "create" builds the schema. The factory is opened and then closed only for these side
		// effects.
		map.put("jakarta.persistence.jdbc.url", DataSourceHelper.getHikariConfig().getJdbcUrl() + ";create=true");
		map.put("jakarta.persistence.schema-generation.database.action", "create");
		EntityManagerFactory entityManagerFactory = Persistence.createEntityManagerFactory("persistence-unit", map);
		EntityManager entityManager = entityManagerFactory.createEntityManager();
		entityManager.close();
		entityManagerFactory.close();

	}

	public static void updateDatabase() {

		Map<String, String> map = new HashMap<>();
		map.put("jakarta.persistence.jdbc.user", DataSourceHelper.getHikariConfig().getUsername());
		map.put("jakarta.persistence.jdbc.password", DataSourceHelper.getHikariConfig().getPassword());
		map.put("jakarta.persistence.jdbc.driver", DataSourceHelper.getHikariConfig().getDriverClassName());
		map.put("jakarta.persistence.jdbc.url", DataSourceHelper.getHikariConfig().getJdbcUrl());
		// With "none", no schema changes happen before the indexes are dropped and the version is
		// checked.
		map.put("jakarta.persistence.schema-generation.database.action", "none");
		logger.info("Starting EntityManagerFactory ... ");
		EntityManagerFactory entityManagerFactory = Persistence.createEntityManagerFactory("persistence-unit", map);
		EntityManager entityManager = entityManagerFactory.createEntityManager();
		logger.info("Deleting Module constraints and indexes  ... ");
		DbQuery dbQuery = new DbQuery();
		dbQuery.deleteTableIndexes("MODULE", entityManager);
		// A fresh entity manager is needed here because deleteTableIndexes closed the one passed
		// in above.
		appVersion = getAppVersionFromDb(entityManagerFactory.createEntityManager());
		if (appVersion == null || appVersion.isEmpty()) {
			MigrateConnection migrate = new MigrateConnection();
			try {
				migrate.createBackUpDatabase();
			} catch (ClassNotFoundException | SQLException e) {
				// The checked backup exceptions are wrapped, so a failed backup aborts the update
				// before the export runs.
				throw new RuntimeException(e);
			}
			migrate.exportConnTable();
		}

		entityManagerFactory.close();

	}

	/**
	 * Any failure, such as a missing AppVersion table, no row, or more than one row, yields null.
	 * The entity manager is closed on both paths.
	 */
	private static String getAppVersionFromDb(EntityManager em) {

		try {
			String queryString = "select a.version from AppVersion a";
			Query query = em.createQuery(queryString);
			String version = query.getSingleResult().toString();
			em.close();
			return version;
		} catch (Exception e) {
			em.close();
			return null;
		}

	}

	/**
	 * @return the appVersion
	 */
	public static String getCurrentAppVersion() {
		return appVersion;
	}

}
