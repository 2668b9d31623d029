/*
 * Spring Data repository for user-to-role links with Long keys; findByUser returns every link of
 * one user.
 */
package com.cytatix.rapidid.authentication;

import java.util.List;

import org.springframework.data.repository.CrudRepository;
import org.springframework.stereotype.Component;

@Component
public interface UserRoleRepository extends CrudRepository<UserRole, Long> {
    List<UserRole> findByUser(User user);
}
