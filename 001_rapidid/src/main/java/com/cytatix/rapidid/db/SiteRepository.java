/*
 * Spring Data repository for Site rows by name or uuid; its two JPQL queries name the entity site,
 * and the bulk update copies dateCreated into any null dateModified so that the after-time query
 * can return those rows.
 */
package com.cytatix.rapidid.db;

import java.time.ZonedDateTime;
import java.util.List;
import java.util.UUID;

import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;
import org.springframework.transaction.annotation.Transactional;

public interface SiteRepository extends CrudRepository<Site, Long> {
    Site findByName(String name);
    List<Site> findByUuid(UUID uuid);

    @Query(value = "SELECT s FROM site s WHERE s.dateModified > ?1")
    List<Site> findByDateModified(ZonedDateTime dateTime);

    @Transactional
    @Modifying(clearAutomatically = true, flushAutomatically = true)
    @Query(value = "update site s set s.dateModified = s.dateCreated where s.dateModified is null")
    void updateDateModified();
}
