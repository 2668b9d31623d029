/*
 * Spring Data CRUD storage for TempCheck rows, with no queries of its own.
 */
package com.cytatix.rapidid.tempdb;

import org.springframework.data.repository.CrudRepository;

public interface TempCheckRepository extends CrudRepository<TempCheck, Long> {
}
