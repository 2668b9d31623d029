/*
 * Spring Data CRUD storage for TempImplied rows, with no queries of its own.
 */
package com.cytatix.rapidid.tempdb;

import org.springframework.data.repository.CrudRepository;

public interface TempImpliedRepository extends CrudRepository<TempImplied, Long> {
}
