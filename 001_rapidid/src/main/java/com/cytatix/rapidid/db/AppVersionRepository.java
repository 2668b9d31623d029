/*
 * CRUD access to AppVersion rows by Long id, with no custom queries.
 */
package com.cytatix.rapidid.db;

import org.springframework.data.repository.CrudRepository;

public interface AppVersionRepository extends CrudRepository<AppVersion, Long> {

}
