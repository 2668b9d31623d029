/*
 * Fetches a QcMaster by qcNumber, or null when none matches.
 */
package com.cytatix.rapidid.db;

import org.springframework.data.repository.CrudRepository;

public interface QcMasterRepository extends CrudRepository<QcMaster, Long> {

	QcMaster findByQcNumber(String qcNumber);
}
