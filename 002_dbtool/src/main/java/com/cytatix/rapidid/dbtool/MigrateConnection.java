/*
 * Migrates the Derby CONN table across schema changes by round-tripping it through a CSV file, and
 * tidies related data. exportConnTable adds the FACE column if missing, exports CONN to
 * conntable.<dateStr>.csv, records each column's 1-based position and drops the table.
 * loadConnectionData later reads the current CONN columns, imports the matching CSV fields by
 * position, restarts the id sequence and fills null dates. The static dateStr, set by setDateStr,
 * ties the backup and CSV names together, so it must be set before any of these run.
 * updateSettings and updateConnectionChangeTs use JPA entity managers from
 * EntityManagerFactoryHelper instead of raw JDBC.
 */
package com.cytatix.rapidid.dbtool;

import com.cytatix.rapidid.db.Setting;

import jakarta.persistence.EntityManager;
import jakarta.persistence.NoResultException;
import jakarta.persistence.Query;

import java.io.File;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class MigrateConnection {
  private static final Logger logger =
      LoggerFactory.getLogger(MigrateConnection.class);

  /**
   * Shared by all instances: oldColumns maps each exported CONN column to its 1-based CSV
   * position, and oldCols keeps the same names in order. loadConnectionData reads oldColumns, so
   * the export must run first in the same process.
   */
  public static Map<String, Integer> oldColumns = new HashMap<>();
  public static List<String> oldCols = new ArrayList<>();
  /**
   * Current CONN columns in table order, appended by loadConnectionData on each call and matched
   * against oldColumns to build the import lists.
   */
  public static List<String> newColumns = new ArrayList<>();
  /**
   * Static connection reassigned by the backup, export and load methods and closed at their end;
   * compactAndReindex opens its own local connection instead.
   */
  private static Connection conn;
  /**
   * Embedded Derby database under the relative path db/rapidid, the same directory whose existence
   * InitComponents checks.
   */
  private final String databaseURL = "jdbc:derby:db/rapidid";

  private final String user = "rpc";
  private final String password = "";
  private String filename;
  private String backUpName;
  /**
   * Null until setDateStr runs; all instances share it, so the CSV written by the export and the
   * one read by the load have the same name.
   */
  private static String dateStr;

  public static void setDateStr() {
    // The pattern gives a two-digit year through seconds followed by a zone offset such as +0100,
    // so names change each second.
    SimpleDateFormat sdf = new SimpleDateFormat("yyMMddHHmmssZ");
    dateStr = sdf.format(new Date());
  }

  /**
   * Runs Derby's online backup procedure, which writes a copy of the open database into
   * db/rpc.backup.<dateStr>.db.
   */
  public void createBackUpDatabase()
      throws ClassNotFoundException, SQLException {
    Class.forName("org.apache.derby.iapi.jdbc.AutoloadedDriver");
    conn = DriverManager.getConnection(databaseURL, user, password);
    backUpName = "db/rpc.backup." + dateStr + ".db";

    logger.info("Creating backup database {}", backUpName);
    CallableStatement cs =
        conn.prepareCall("CALL SYSCS_UTIL.SYSCS_BACKUP_DATABASE(?)");
    cs.setString(1, backUpName);
    cs.execute();
    cs.close();
    conn.close();
  }

  /**
   * Compresses table tableName in schema RPC to reclaim space and rebuild its indexes; the third
   * argument 1 selects Derby's sequential mode, which uses less memory at the cost of speed.
   */
  public void compactAndReindex(String tableName)
      throws ClassNotFoundException, SQLException {
    Class.forName("org.apache.derby.iapi.jdbc.AutoloadedDriver");
    Connection conn = DriverManager.getConnection(databaseURL, user, password);
    CallableStatement cs =
        conn.prepareCall("CALL SYSCS_UTIL.SYSCS_COMPRESS_TABLE(?, ?, ?)");
    cs.setString(1, "RPC");
    cs.setString(2, tableName);
    cs.setShort(3, (short) 1);
    cs.execute();
    cs.close();
    conn.close();
  }

  public void exportConnTable() {
    try {
      Class.forName("org.apache.derby.iapi.jdbc.AutoloadedDriver");
      conn = DriverManager.getConnection(databaseURL, user, password);
      final String schema = "RPC";
      final String table = "CONN";
      filename = "conntable." + dateStr + ".csv";

      logger.info("Exporting connection table to {}", filename);
      Statement schemaStmt = conn.createStatement();

      final String NEW_COLUMN = "FACE";

      ResultSet schemaRs = schemaStmt
          .executeQuery("select columnname from sys.syscolumns "
              + "join sys.systables on sys.syscolumns.referenceid "
              + "= sys.systables.tableid "
              + "where sys.systables.tablename = 'CONN'"
              + " order by sys.syscolumns.columnnumber");

      List<String> columns = new ArrayList<>();

      while (schemaRs.next()) {
        columns.add(schemaRs.getString(1));
      }
      schemaStmt.close();

      // The FACE column is added and its nulls set to 0 before the export, so both the CSV and the
      // recorded column list include it.
      if (!columns.contains(NEW_COLUMN)) {

        logger.info("Database does not contain " + NEW_COLUMN);
        Statement updateStmt = conn.createStatement();
        updateStmt.executeUpdate("ALTER table conn add column "
            + NEW_COLUMN + " INTEGER " );
        updateStmt.executeUpdate(
            "update conn set " + NEW_COLUMN + " = 0 where " + NEW_COLUMN  + " is null");
        updateStmt.close();
      } else {
        logger.info("Database does not contain " + NEW_COLUMN);
      }

      // The three null arguments leave Derby's default column delimiter, character delimiter and
      // codeset.
      CallableStatement cs = conn.prepareCall(
          "CALL SYSCS_UTIL.SYSCS_EXPORT_TABLE (" + "'" + schema + "', " + "'"
              + table + "'," + "?, null, null, null)");
      cs.setString(1, filename);

      cs.execute();
      cs.close();

      // read the column order of the exported table

      Statement readStmt = conn.createStatement();
      ResultSet readRs = readStmt.executeQuery(
          "select columnname from sys.syscolumns " + "join sys.systables "
              + "on sys.syscolumns.referenceid = sys.systables.tableid "
              + "where sys.systables.tablename = 'CONN' "
              + "order by sys.syscolumns.columnnumber");

      // Pre-increment makes positions 1-based to match CSV field numbers: with columns ID, NAME
      // the map holds ID=1, NAME=2.
      int cnt = 0;
      while (readRs.next()) {
        oldColumns.put(readRs.getString(1), ++cnt);
        oldCols.add(readRs.getString(1));
      }
      System.out.println(oldColumns.keySet());
      readStmt.close();

      // dropping conn table
      logger.info("Dropping table connection table [rpc.conn]");
      Statement dropStmt = conn.createStatement();
      // Once CONN is dropped, its rows exist only in the CSV until loadConnectionData imports
      // them.
      dropStmt.executeUpdate("drop table " + table);
      dropStmt.close();
      conn.close();

    } catch (SQLException ex) {
      System.out.println("An error occurred. Maybe user/password is invalid");
      ex.printStackTrace();
      throw new RuntimeException(ex);
    } catch (ClassNotFoundException e) {
      throw new RuntimeException(e);
    } finally {
      try {
        conn.close();
      } catch (SQLException e) {
        throw new RuntimeException(e);
      }
    }
  }

  public void loadConnectionData() throws SQLException, ClassNotFoundException {
    // The name is rebuilt from dateStr rather than taken from the export, so both must see the
    // same dateStr; a missing or zero-length file means there is nothing to import and the method
    // returns.
    filename = "conntable." + dateStr + ".csv";
    File f = new File(filename);
    if (!f.exists() || f.length() == 0) {
      logger.info("Nothing to load ....");
      return;
    } else {
      // obtain and release an entity manager from the helper
      EntityManager em = EntityManagerFactoryHelper.getEntityManager();
      em.close();

      Class.forName("org.apache.derby.iapi.jdbc.AutoloadedDriver");
      conn = DriverManager.getConnection(databaseURL, user, password);
      System.out.println("Connected to the database");
      final String schema = "RPC";
      final String table = "CONN";

      Statement schemaStmt = conn.createStatement();

      ResultSet schemaRs =
          schemaStmt.executeQuery("select columnname from sys.syscolumns "
              + "join sys.systables " + "on sys.syscolumns.referenceid "
              + "= sys.systables.tableid " + "where sys.systables.tablename = '"
              + table + "' " + "order by sys.syscolumns.columnnumber");

      while (schemaRs.next()) {
        newColumns.add(schemaRs.getString(1));

      }
      System.out.println(newColumns);

      schemaStmt.close();

      // build the column name and column number lists for the import

      StringBuilder colNames = new StringBuilder();
      StringBuilder colNumbers = new StringBuilder();

      // Both lists are quoted and comma-separated. They hold each new column that was exported,
      // with its position in the CSV. For exported columns A,B and new columns B,A,C the lists
      // are 'B,A' and '2,1'.
      colNames.append("'");
      colNumbers.append("'");
      for (int i = 0; i < newColumns.size(); i++) {
        String columnName = newColumns.get(i);
        if (oldColumns.containsKey(columnName)) {
          // A length above 1 means a name already follows the opening quote, so a separator is
          // needed; exported columns missing from the new table and new columns absent from the
          // CSV are both left out.
          if (colNames.length() > 1) {
            colNames.append(",");
            colNumbers.append(",");
          }
          colNames.append(columnName);
          colNumbers.append(oldColumns.get(columnName));
        }
      }

      colNames.append("'");
      colNumbers.append("'");

      logger.info("Loading data to connection table [rpc.conn] from {}", filename);
   
      // The final argument 1 makes Derby replace existing rows instead of appending; colNames
      // lists the target columns and colNumbers the CSV field feeding each one.
      final String qry =
          "CALL SYSCS_UTIL.SYSCS_IMPORT_DATA (" + "'" + schema + "', " + "'"
              + table + "', " + colNames.toString() + ","
              + colNumbers.toString() + ",?, null, null, null,1)";
      CallableStatement cs = conn.prepareCall(qry);
      cs.setString(1, filename);

      cs.execute();
      cs.close();

      // Imported rows keep their ids, so the ids of new rows start after the highest one.
      Statement idStmt = conn.createStatement();
      // On an empty table max(id) is SQL null, which getLong reads as 0, so the sequence restarts
      // at 1; with ids up to 57 it restarts at 58.
      ResultSet idRs = idStmt.executeQuery("select max(id) from conn");
      idRs.next();
      long nextId = idRs.getLong(1) + 1;
      idStmt.executeUpdate("alter table conn alter column id restart with " + nextId);
      idStmt.close();

      // 86400*1000 is 86,400,000 ms and fits in an int, giving a date one day after the epoch as
      // the placeholder for missing dates.
      long day = 86400*1000;
      java.sql.Date defaultDate = new java.sql.Date(day);

      // update null scan timestamp
      String updateScanTS = "update conn set scants=? where scants is null";
      PreparedStatement ps = conn.prepareStatement(updateScanTS);
      ps.setDate(1, defaultDate);
      ps.executeUpdate();
      ps.close();

      // update null site date created
      String updateDateCreated =
          "update site set date_created=? where date_created is null";
      ps = conn.prepareStatement(updateDateCreated);
      ps.setDate(1, defaultDate);
      ps.executeUpdate();
      ps.close();

      // update null site date modified
      String updateDateModified =
          "update site set date_modified=? where date_modified is null";
      ps = conn.prepareStatement(updateDateModified);
      ps.setDate(1, defaultDate);
      ps.executeUpdate();
      ps.close();

      // update null zone date created
      updateDateCreated =
          "update zone set date_created=? where date_created is null";
      ps = conn.prepareStatement(updateDateCreated);
      ps.setDate(1, defaultDate);
      ps.executeUpdate();
      ps.close();

      // update null zone date modified
      updateDateModified =
          "update zone set date_modified=? where date_modified is null";
      ps = conn.prepareStatement(updateDateModified);
      ps.setDate(1, defaultDate);
      ps.executeUpdate();
      ps.close();

      // update null rack date created
      updateDateCreated =
          "update rack set date_created=? where date_created is null";
      ps = conn.prepareStatement(updateDateCreated);
      ps.setDate(1, defaultDate);
      ps.executeUpdate();
      ps.close();

      // update null rack date modified
      updateDateModified =
          "update rack set date_modified=? where date_modified is null";
      ps = conn.prepareStatement(updateDateModified);
      ps.setDate(1, defaultDate);
      ps.executeUpdate();
      ps.close();

      // update null module date created
      updateDateCreated =
          "update module set date_created=? where date_created is null";
      ps = conn.prepareStatement(updateDateCreated);
      ps.setDate(1, defaultDate);
      ps.executeUpdate();
      ps.close();

      // update null module date modified
      updateDateModified =
          "update module set date_modified=? where date_modified is null";
      ps = conn.prepareStatement(updateDateModified);
      ps.setDate(1, defaultDate);
      ps.executeUpdate();
      ps.close();

      conn.close();

    }

  }

  /**
   * Ensures a setting named centralAddress exists. When the query finds one, nothing else happens;
   * when getSingleResult throws NoResultException, a new record with an empty value is persisted
   * in its own transaction, which is rolled back with a warning on failure.
   */
  public void updateSettings() {
    EntityManager em = EntityManagerFactoryHelper.getEntityManager();
    Setting setting;
    try {
      Query q = em.createQuery(
          "select s from Setting s where s.name = :name");
      q.setParameter("name", "centralAddress");
      setting = (Setting) q.getSingleResult();
    } catch (NoResultException e) {
      setting = new Setting();
      logger.info("Setting for {} doesn't exist, adding new record ... ",
          "centralAddress");
      try {
        em.getTransaction().begin();
        setting = new Setting();
        setting.setName("centralAddress");
        setting.setValue("");
        em.persist(setting);
        em.getTransaction().commit();
      } catch (Exception e1) {

        em.getTransaction().rollback();

        logger.warn(e1.getMessage());
      } finally {
        em.close();
      }
    } finally {
      em.close();
    }
  }

  /**
   * Copies scanTS into changeTS for every Conn row whose changeTS is null, in one transaction;
   * rows whose scanTS is also null stay null, which is why InitComponents runs the load that fills
   * null scants first.
   */
  public void updateConnectionChangeTs() {

    EntityManager em = EntityManagerFactoryHelper.getEntityManager();
    Query q1 =
        em.createQuery("select c from Conn c where c.changeTS is null");
    q1.getResultList();

    Query q = em.createNativeQuery(
        "update Conn c set c.changeTS = c.scanTS where c.changeTS is null");
    em.getTransaction().begin();
    q.executeUpdate();
    em.getTransaction().commit();
    em.close();
  }
}
