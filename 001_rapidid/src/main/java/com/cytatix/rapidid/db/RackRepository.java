/*
 * Spring Data repository for Rack rows, looked up by zone, name, uuid or barcode, with a query for
 * rows modified after a given time and a bulk backfill of missing dates.
 */
package com.cytatix.rapidid.db;

import java.time.ZonedDateTime;
import java.util.List;
import java.util.UUID;

import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;
import org.springframework.transaction.annotation.Transactional;

public interface RackRepository extends CrudRepository<Rack, Long> {
    Rack findByZoneAndName(ZoneEntity zone, String name);
    List<Rack> findAllByZone(ZoneEntity zone);
    List<Rack> findByUuid(UUID uuid);
    List<Rack> findByBarcode(String barcode);

    @Query(value = "SELECT r FROM Rack r WHERE r.dateModified > ?1")
    List<Rack> findByDateModified(ZonedDateTime dateTime);

    @Transactional
    void deleteByZone(ZoneEntity zone);

    /**
     * Bulk JPQL update: pending changes are flushed first and the persistence context is cleared
     * after, so loaded racks don't keep a stale null date.
     */
    @Transactional
    @Modifying(clearAutomatically = true, flushAutomatically = true)
    @Query(value = "update Rack r set r.dateModified = r.dateCreated where r.dateModified is null")
    void updateDateModified();
}
