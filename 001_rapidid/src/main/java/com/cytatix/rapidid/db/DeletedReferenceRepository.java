package com.cytatix.rapidid.db;

import java.time.ZonedDateTime;
import java.util.List;
import java.util.UUID;

import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;

/**
 * Queries the DeletedReference table to find all references deleted after a
 * given timestamp.
 *
 */
public interface DeletedReferenceRepository extends CrudRepository<DeletedReference, Long> {

    /**
     * Strictly after lastSync, so a row stamped exactly at lastSync is not returned; sorted by
     * referenceType descending.
     */
    @Query("select d from DeletedReference d where d.dateModified > :lastSync order by d.referenceType desc")
    List<DeletedReference> findSinceLastSync(ZonedDateTime lastSync);

    /**
     * Null when no row has this uuid.
     */
    DeletedReference findByRefenceUuid(UUID uuid);

}
