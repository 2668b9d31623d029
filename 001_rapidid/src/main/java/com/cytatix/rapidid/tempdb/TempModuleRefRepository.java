package com.cytatix.rapidid.tempdb;

import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;
import org.springframework.transaction.annotation.Transactional;

public interface TempModuleRefRepository extends CrudRepository<TempModuleRef, Long> {
	/**
	 * Finds this side's module for each row by the module uuid.
	 */
	@Transactional
	@Modifying
	@Query(value = "update temp_module_ref set dst_module_id = (select max(m.id) from module m where m.uuid = temp_module_ref.uuid)", nativeQuery = true)
	void setDstModuleIds();

	/**
	 * Rows whose module is not known on this side.
	 */
	@Query("select count(t) from TempModuleRef t where t.dstModuleId is null")
	long getCountOfNullModuleIds();
}
