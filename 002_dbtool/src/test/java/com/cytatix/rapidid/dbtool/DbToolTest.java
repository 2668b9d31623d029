package com.cytatix.rapidid.dbtool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cytatix.rapidid.db.AppVersion;

import jakarta.persistence.EntityManager;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The tool's two paths, in order: create a database where there is none, then update it.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class DbToolTest {

    @BeforeAll
    static void noDatabase() throws Exception {
        FileUtils.deleteDirectory(new File("db"));
    }

    @Test
    @Order(1)
    void createsEveryTableAndTheVersionRow() {
        RapidIdSchema.create("2.5.0");

        DbQuery dbQuery = new DbQuery();
        for (String table : new String[] {"SITE", "ZONE", "RACK", "MODULE", "CONN", "NOTE", "SETTING", "APP_VERSION",
                "DELETED_REFERENCE", "QC_MASTER", "QC_ATTRIBUTE", "PRA_ATTRIBUTE_REF", "SYNC_HISTORY", "SYNC_TABLE",
                "TEMP_CONN", "TEMP_MODULE_REF", "TEMP_CHECK", "TEMP_IMPLIED", "RPC_USER", "ROLE", "USER_ROLE"}) {
            assertTrue(dbQuery.isTableExist(table), table);
        }
        assertTrue(dbQuery.getTableColumns("CONN").containsAll(java.util.List.of("PORT_NUMBER", "C_INDEX", "CABLE_ID", "SCANTS", "CHANGETS")));
        assertEquals("2.5.0", version());
    }

    @Test
    @Order(2)
    void updatesAnExistingDatabase() {
        MigrateConnection.setDateStr();
        RapidIdSchema.update("2.6.0");
        new MigrateConnection().updateConnectionChangeTs();

        assertEquals("2.6.0", version());
    }

    private static String version() {
        EntityManager em = EntityManagerFactoryHelper.getEntityManager();
        try {
            return em.find(AppVersion.class, 1L).getVersion();
        } finally {
            em.close();
        }
    }
}
