/*
 * Finds and deletes QcAttribute rows belonging to a QcMaster, optionally narrowed by attributeId
 * and name.
 */
package com.cytatix.rapidid.db;

import java.util.List;

import org.springframework.data.repository.CrudRepository;
import org.springframework.transaction.annotation.Transactional;

public interface QcAttributeRepository extends CrudRepository<QcAttribute, Long> {

	List<QcAttribute> findAllByQcMaster(QcMaster qcMaster);

	QcAttribute findByQcMasterAndAttributeIdAndName(QcMaster qcMaster, Long id, String name);

	@Transactional
	void deleteByQcMaster(QcMaster qcMaster);

	QcAttribute findByQcMasterAndAttributeId(QcMaster qcMaster, Long attributeId);

}
