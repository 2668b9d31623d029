/*
 * Fetches a Setting by its name, or null when absent.
 */
package com.cytatix.rapidid.db;

import org.springframework.data.repository.CrudRepository;

public interface SettingRepository extends CrudRepository<Setting, Long> {

	Setting findByName(String name);
}
