/*
 * Spring Data repository for ZoneEntity rows, found by site, name or uuid, with JPQL queries that
 * name the entity zone.
 */
package com.cytatix.rapidid.db;

import java.time.ZonedDateTime;
import java.util.List;
import java.util.UUID;

import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;
import org.springframework.transaction.annotation.Transactional;

public interface ZoneRepository extends CrudRepository<ZoneEntity, Long> {
    ZoneEntity findByNameAndSite(String name, Site site);
    List<ZoneEntity> findAllBySite(Site site);
    List<ZoneEntity> findByUuid(UUID uuid);

    @Query(value = "SELECT z FROM zone z WHERE z.dateModified > ?1")
    List<ZoneEntity> findByDateModified(ZonedDateTime dateTime);

    /**
     * Derived delete: Spring Data loads each zone of the site and removes it one by one, which
     * needs the transaction declared here.
     */
    @Transactional
    void deleteBySite(Site site);

    @Transactional
    @Modifying(clearAutomatically = true, flushAutomatically = true)
    @Query(value = "update zone z set z.dateModified = z.dateCreated where z.dateModified is null")
    void updateDateModified();
}
