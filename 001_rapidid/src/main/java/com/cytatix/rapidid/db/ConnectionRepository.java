/*
 * Spring Data repository for Connection rows, mixing derived finders, JPQL against the entity name
 * Conn, and one native SQL query. Lookups go by module, face, port number, barcode and cIndex, and
 * several methods count, backfill or delete rows in bulk.
 */
package com.cytatix.rapidid.db;

import java.time.ZonedDateTime;
import java.util.List;

import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;
import org.springframework.data.repository.query.Param;
import org.springframework.transaction.annotation.Transactional;

public interface ConnectionRepository extends CrudRepository<Connection, Long> {

	List<Connection> findAllByModule(Module module);

	List<Connection> findBycIndexAndBarcode(Integer cIndex, String barcode);

	/**
	 * The unique index on module, face and portNumber allows at most one match; the result is null
	 * when none match.
	 */
	Connection findByModuleAndFaceAndPortNumber(Module module, Integer face, Long portNumber);

	List<Connection> findByBarcode(String barcode);

	List<Connection> findByModuleAndFace(Module module, Integer face);

	List<Connection> findByModuleAndPortNumber(Module module, Long portNumber);

	/**
	 * Native SQL, so it names the physical columns module_id and port_number rather than entity
	 * fields.
	 */
	@Query(value = "Select c.* from Conn c where c.module_id = :moduleId and c.port_number = :portNumber and c.face = :face", nativeQuery = true)
	Connection findByPortId(Long moduleId, Long portNumber, Integer face);

	@Query("Select count(*) from Conn c where c.scanTS is null")
	Integer fetchConnectionsWithNullScants();

	/**
	 * Sets the given timestamp on every row whose scanTS is null, the same rows that
	 * fetchConnectionsWithNullScants counts.
	 */
	@Transactional
	@Modifying
	@Query("update Conn set scanTS = :defaultScanTs where scanTS is null")
	void updateByScanTsWhenNull(@Param("defaultScanTs") ZonedDateTime defaultScanTs);

	@Query("Select c from Conn c where c.module in :ids")
	List<Connection> fetchConnectionsByModules(@Param("ids") List<Module> modules);

	Connection getFirstByOrderByIdDesc();

	List<Connection> findByBarcodeStartsWith(String barcode);

	/**
	 * Counts only connections with a non-empty barcode, unlike countAllByModule, which counts
	 * every row of the module.
	 */
	@Query("Select count(c) from Conn c where c.module = :module and c.barcode != ''")
	Long countByModule(@Param("module") Module module);

	Long countAllByModule(Module module);

	@Transactional
	void deleteByModule(Module module);

	@Transactional
	void deleteByBarcode(String barcode);
	
	/**
	 * Matches scanTS strictly later than timestamp; distinct returns each module once, however
	 * many of its connections match.
	 */
	@Query("Select distinct c.module from Conn c where c.scanTS > :timestamp")
	List<Module> findAllModulesByScanTs(ZonedDateTime timestamp);
}
