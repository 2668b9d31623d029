/*
 * JPA entity for the join between users and roles: each row points at one User and one Role
 * through many-to-one links, so a user with three roles has three rows. Its generated id is a
 * Long, unlike the Integer ids of User and Role.
 */
package com.cytatix.rapidid.authentication;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.ManyToOne;

/**
 * Gives a user a role.
 */
@Entity
public class UserRole {

	@Id
	@GeneratedValue
	private Long id;

	@ManyToOne
	private User user;

	@ManyToOne
	private Role role;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}

	public Role getRole() {
		return role;
	}

	public void setRole(Role role) {
		this.role = role;
	}
}
