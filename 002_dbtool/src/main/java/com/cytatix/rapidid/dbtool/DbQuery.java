/*
 * Runs native queries against Derby's system catalog (SYSTABLES, SYSCOLUMNS, SYSCONGLOMERATES,
 * SYSCONSTRAINTS) to list tables and columns, test whether a table exists, and drop indexes or
 * constraints on one table. Table names are matched exactly against the catalog, which holds
 * unquoted identifiers in upper case, as in the "MODULE" call from the JPA helper. The read
 * methods open and close their own entity manager. The two delete methods work on an entity
 * manager the caller supplies: deleteTableIndexes closes it, while deleteConstraints leaves it
 * open.
 */
package com.cytatix.rapidid.dbtool;

import jakarta.persistence.EntityManager;
import jakarta.persistence.EntityTransaction;
import jakarta.persistence.NoResultException;
import jakarta.persistence.Query;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DbQuery {

	private static final Logger logger = LoggerFactory.getLogger(DbQuery.class);

	public void deleteTableIndexes(String tableName, EntityManager em) {
		logger.info("Before deleting table indices on table : {}", tableName);
		// Index conglomerates belong to the table whose tableid the subquery resolves. An unknown
		// table name yields an empty list, and the loop below then does nothing.
		String sql = "Select c.CONGLOMERATENAME from sys.SYSCONGLOMERATES c where c.isindex = true and c.tableid = (select s.tableid from sys.SYSTABLES s where s.tablename = :tabName)";
		Query query = em.createNativeQuery(sql);
		query.setParameter("tabName", tableName);
		List<String> indexNames = query.getResultList();
		EntityTransaction tx = em.getTransaction();
		tx.begin();
		for (String name : indexNames) {
			try {
				// Only index names beginning with "U" are dropped; every other index is left in
				// place.
				if (name.startsWith("U")) {
					String dropSql = "drop index " + name;
					query = em.createNativeQuery(dropSql);
					query.executeUpdate();
				}
			} catch (Exception e) {
				logger.warn(e.getMessage());
			}
		}
		tx.commit();
		// Closes the caller's entity manager, so the caller must not reuse it after this call.
		em.close();
		logger.info("After deleting indices");
	}

	public List<String> getTableColumns(String tableName) {
		EntityManager em = EntityManagerFactoryHelper.getEntityManager();

		String sql = "Select COLUMNNAME from sys.SYSCOLUMNS where referenceid = (select tableid from sys.SYSTABLES where tablename = :tabName )";
		Query query = em.createNativeQuery(sql);
		query.setParameter("tabName", tableName);
		logger.info("before creating query the query");
		List<String> cols = query.getResultList();
		logger.info("After running the query");
		em.close();
		return cols;
	}

	public boolean isTableExist(String tableName) {
		EntityManager em = EntityManagerFactoryHelper.getEntityManager();
		try {
			String sql = "select tablename from sys.SYSTABLES where tablename = :tabName";
			Query query = em.createNativeQuery(sql);
			query.setParameter("tabName", tableName);
			// getSingleResult throws NoResultException when no row matches, which the catch below
			// turns into false.
			Object result = query.getSingleResult();
			em.close();
			return (result != null);
		} catch (NoResultException nre) {
			return false;
		}
	}

	public List<String> getTableNames() {
		EntityManager em = EntityManagerFactoryHelper.getEntityManager();

		String sql = "Select TABLENAME from sys.SYSTABLES";
		Query query = em.createNativeQuery(sql);
		logger.info("before creating query the query");
		List<String> tableNames = query.getResultList();
		logger.info("After running the query");
		em.close();
		return tableNames;
	}

	public void deleteConstraints(String tableName, EntityManager em) {

		String sql = "Select constraintname, type from sys.sysconstraints where tableid = (Select tableid from sys.SYSTABLES where tablename = :tableName)";

		Query query = em.createNativeQuery(sql);
		query.setParameter("tableName", tableName);
		List<Object[]> list = query.getResultList();
		EntityTransaction tx = em.getTransaction();
		tx.begin();
		for (Object[] constraint : list) {
			try {
				// The constraint name is double-quoted so Derby keeps its exact case; the table
				// name is inserted unquoted.
				sql = "alter table " + tableName + " drop CONSTRAINT \"" + constraint[0] + "\"";

				query = em.createNativeQuery(sql);
				query.executeUpdate();
			} catch (Exception e) {
				logger.warn(e.getMessage());
			}
		}
		tx.commit();

	}

}
