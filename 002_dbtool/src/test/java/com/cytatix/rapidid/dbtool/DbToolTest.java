/*
 * Works on a Derby database in the db folder of the working directory, which is removed once
 * before all tests. Test 1 creates it, test 2 updates the same database, and test 3 reshapes it
 * with plain JDBC before migrating it. The version row is read through EntityManagerFactoryHelper,
 * and the raw tables through DriverManager as user rpc, so the tests rely on the order that their
 * annotations give.
 */
package com.cytatix.rapidid.dbtool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cytatix.rapidid.db.AppVersion;

import jakarta.persistence.EntityManager;

import java.io.File;
import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The tool's paths, in order: create a database where there is none, update it, then migrate an
 * older one.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class DbToolTest {

    @BeforeAll
    static void noDatabase() throws Exception {
        // Removes db and everything in it; deleteDirectory returns quietly when the folder is
        // absent.
        FileUtils.deleteDirectory(new File("db"));
    }

    @Test
    @Order(1)
    void createsEveryTableAndTheVersionRow() {
        // Builds every table below and records 2.5.0 as the version.
        RapidIdSchema.create("2.5.0");

        DbQuery dbQuery = new DbQuery();
        for (String table : new String[] {"SITE", "ZONE", "RACK", "MODULE", "CONN", "NOTE", "SETTING", "APP_VERSION",
                "DELETED_REFERENCE", "QC_MASTER", "QC_ATTRIBUTE", "PRA_ATTRIBUTE_REF", "SYNC_HISTORY", "SYNC_TABLE",
                "TEMP_CONN", "TEMP_MODULE_REF", "TEMP_CHECK", "TEMP_IMPLIED", "RPC_USER", "ROLE", "USER_ROLE"}) {
            assertTrue(dbQuery.isTableExist(table), table);
        }
        // Checks the connection columns that test 3 changes, CHANGETS among them.
        assertTrue(dbQuery.getTableColumns("CONN").containsAll(java.util.List.of("PORT_NUMBER", "C_INDEX", "CABLE_ID", "SCANTS", "CHANGETS")));
        assertEquals("2.5.0", version());
    }

    @Test
    @Order(2)
    void updatesAnExistingDatabase() {
        MigrateConnection.setDateStr();
        // The update runs on test 1's database and must move the version row to 2.6.0.
        RapidIdSchema.update("2.6.0");
        // updateConnectionChangeTs runs here on a CONN table with no rows.
        new MigrateConnection().updateConnectionChangeTs();

        assertEquals("2.6.0", version());
    }

    @Test
    @Order(3)
    void migratesTheConnectionsOfAnOlderDatabase() throws Exception {
        // an older release's database: no version row, and CONN with LOCATION_ID, without CHANGETS
        try (Connection db = DriverManager.getConnection("jdbc:derby:db/rapidid", "rpc", "");
                Statement sql = db.createStatement()) {
            // The rows go in while CONN still has its current columns; the columns are changed
            // afterwards.
            sql.executeUpdate("insert into site (id, name) values (1, 'S')");
            sql.executeUpdate("insert into zone (id, name, site_id) values (1, 'Z', 1)");
            sql.executeUpdate("insert into module (id, name, zone_id, in_session) values (1, 'M', 1, false)");
            sql.executeUpdate("insert into conn (module_id, port_number, face, barcode, c_index, cable_id, scants) "
                    + "values (1, 1, 0, 'B1', 0, '', current_timestamp)");
            sql.executeUpdate("alter table conn drop column changets");
            sql.executeUpdate("alter table conn add column location_id varchar(40)");
            // Clearing APP_VERSION leaves no version row at all.
            sql.executeUpdate("delete from app_version");
        }
        // the tool's run starts without a factory
        EntityManagerFactoryHelper.close();
        // The field is private and static, so it is reached by reflection and set to null after
        // close.
        Field emf = EntityManagerFactoryHelper.class.getDeclaredField("emf");
        emf.setAccessible(true);
        emf.set(null, null);

        MigrateConnection.setDateStr();
        RapidIdSchema.update("2.6.0");
        // The older connection B1 must come through the migration intact.
        new MigrateConnection().loadConnectionData();

        try (Connection db = DriverManager.getConnection("jdbc:derby:db/rapidid", "rpc", "");
                ResultSet rows = db.createStatement().executeQuery("select barcode from conn")) {
            assertTrue(rows.next());
            // B1 survives as the first row of CONN.
            assertEquals("B1", rows.getString(1));
            // a new connection gets an id of its own
            assertEquals(1, db.createStatement().executeUpdate("insert into conn (module_id, port_number, face, barcode, c_index, cable_id) "
                    + "values (1, 2, 0, 'B2', 0, '')"));
        }
    }

    /**
     * Reads the row with id 1 through a new entity manager, which is closed even when find returns
     * null and getVersion throws.
     */
    private static String version() {
        EntityManager em = EntityManagerFactoryHelper.getEntityManager();
        try {
            return em.find(AppVersion.class, 1L).getVersion();
        } finally {
            em.close();
        }
    }
}
