/*
 * Brings the database to a given app version through one of two entry points. create builds a new
 * database and then inserts an AppVersion row with id 1. update runs the migration steps in
 * EntityManagerFactoryHelper.updateDatabase, then writes the version into the row with id 1,
 * inserting it if absent. In both methods the schema step runs first, and the later
 * getEntityManager call builds the shared factory with schema action "update".
 */
package com.cytatix.rapidid.dbtool;

import com.cytatix.rapidid.db.AppVersion;

import jakarta.persistence.EntityManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RapidIdSchema {
	private static final Logger logger = LoggerFactory.getLogger(RapidIdSchema.class);

	private String appVersion;

	private RapidIdSchema() {

	}

	public static void create(String appVersion) {
		logger.info("No database found, creating RapidIdSchema...");
		EntityManagerFactoryHelper.createDatabase();
		logger.info("Adding version record with appversion : " + appVersion);
		EntityManager entityManager = EntityManagerFactoryHelper.getEntityManager();
		AppVersion appVersionRecord = new AppVersion();
		appVersionRecord.setVersion(appVersion);
		// Id 1 is fixed, so update later finds this same row with find(AppVersion.class, 1L).
		appVersionRecord.setId(1L);
		entityManager.getTransaction().begin();
		entityManager.persist(appVersionRecord);
		entityManager.getTransaction().commit();
		entityManager.close();
	}

	public static void update(String appVersion) {
		logger.info("Database found, updating RapidIdSchema...");
		EntityManagerFactoryHelper.updateDatabase();
		EntityManager entityManager = EntityManagerFactoryHelper.getEntityManager();
		// find returns null when no row has id 1. That happens, for example, in a database created
		// before version tracking, and it leads to the insert branch.
		AppVersion appVersionRecord = entityManager.find(AppVersion.class, 1L);
		if (appVersionRecord == null) {
			logger.info("Adding version record with appversion : " + appVersion);
			appVersionRecord = new AppVersion();
			appVersionRecord.setVersion(appVersion);
			appVersionRecord.setId(1L);
			entityManager.getTransaction().begin();
			entityManager.persist(appVersionRecord);
			entityManager.getTransaction().commit();
			entityManager.close();
		} else {
			logger.info("Updating version record with appversion : " + appVersion);
			appVersionRecord.setVersion(appVersion);
			entityManager.getTransaction().begin();
			// The record is already managed, so the new version is written at commit.
			entityManager.persist(appVersionRecord);
			entityManager.getTransaction().commit();
			entityManager.close();
		}
		logger.info("");
	}

}
