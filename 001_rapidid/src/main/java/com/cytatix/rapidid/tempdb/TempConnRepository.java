/*
 * Spring Data repository over the temp_conn rows loaded from the central connection CSV, which
 * counts them and rewrites their module ids in one SQL update.
 */
package com.cytatix.rapidid.tempdb;

import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;
import org.springframework.transaction.annotation.Transactional;

/**
 * setDstModuleIds in TempModuleRefRepository has to run before updateAllModuleIds, because the
 * update reads dst_module_id; an unset id, or a module id with no temp_module_ref row, makes max()
 * over no rows null, so module_id becomes null.
 */
public interface TempConnRepository extends CrudRepository<TempConn, Long> {
	/**
	 * Counts every row in temp_conn, including rows whose module id is null.
	 */
	@Query("select count(t) from TempConn t")
	Integer countTempConnections();

	/**
	 * Replaces the sending side's module ids by this side's, through temp_module_ref.
	 */
	@Transactional
	@Modifying
	@Query(value = "update temp_conn set module_id = (select max(r.dst_module_id) from temp_module_ref r where r.src_module_id = temp_conn.module_id)", nativeQuery = true)
	void updateAllModuleIds();
}
