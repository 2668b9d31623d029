/*
 * Spring Data repository for Module rows, mostly derived finders keyed by zone, rack, name, uuid
 * or barcode, plus a date-based change query and a backfill that makes rows with no modification
 * date visible to that query.
 */
package com.cytatix.rapidid.db;

import java.time.ZonedDateTime;
import java.util.List;
import java.util.UUID;

import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
public interface ModuleRepository extends CrudRepository<Module, Long> {
    Module findByNameAndZone(String name, ZoneEntity zone);
    Module findByZoneAndName(ZoneEntity zone, String name);
    Module findByZoneAndRackAndName(ZoneEntity zone, Rack rack, String name);
    List<Module> findAllByZone(ZoneEntity zone);
    List<Module> findAllByRack(Rack rack);
    List<Module> findByUuid(UUID uuid);
    List<Module> findByBarcode(String barcode);

    /**
     * The match is strictly later than the given time, so rows whose dateModified is null never
     * match; updateDateModified fills those in.
     */
    @Query(value = "SELECT m FROM Module m WHERE m.dateModified > ?1")
    List<Module> findByDateModified(ZonedDateTime dateTime);

    @Transactional
    @Modifying(clearAutomatically = true, flushAutomatically = true)
    @Query(value = "update Module m set m.dateModified = m.dateCreated where m.dateModified is null")
    void updateDateModified();

    @Transactional
    void deleteByZone(ZoneEntity zone);
}
