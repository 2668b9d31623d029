/*
 * Spring Data repository for User entities with Integer keys, queried by lower-cased email at
 * login.
 */
package com.cytatix.rapidid.authentication;

import org.springframework.data.repository.CrudRepository;
import org.springframework.stereotype.Component;

@Component
public interface UserRepository extends CrudRepository<User, Integer> {
    User findByLowerCaseEmail(String email);
}
