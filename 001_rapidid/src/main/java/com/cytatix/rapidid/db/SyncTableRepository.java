/*
 * Fetches the single SyncTable row with the latest lastSync.
 */
package com.cytatix.rapidid.db;

import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;

public interface SyncTableRepository extends CrudRepository<SyncTable, Long> {

    /**
     * Returns null when the table has no rows.
     */
    @Query("select st from SyncTable st order by st.lastSync desc limit 1")
    SyncTable findLastSyncRecord();
}
