/*
 * Reads PraAttributeRef rows, either all of them sorted or one by attributeId.
 */
package com.cytatix.rapidid.db;

import java.util.List;

import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;

public interface PraAttributeRefRepository extends CrudRepository<PraAttributeRef, Long> {
	
	/**
	 * JPQL sorts ascending by default, so the lowest attributeId comes first.
	 */
	@Query("Select pra from PraAttributeRef pra order by pra.attributeId")
	List<PraAttributeRef> findAllOrderByAttributeId();

	PraAttributeRef findByAttributeId(Long id);
}
