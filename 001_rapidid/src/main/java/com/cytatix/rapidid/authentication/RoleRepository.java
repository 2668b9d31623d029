/*
 * Spring Data repository for Role entities with Integer keys and a lookup by name.
 */
package com.cytatix.rapidid.authentication;

import org.springframework.data.repository.CrudRepository;
import org.springframework.stereotype.Component;

@Component
public interface RoleRepository extends CrudRepository<Role, Integer> {
    Role findByName(String name);
}
