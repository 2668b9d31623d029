/*
 * Immutable holder of an email, a password string and a UUID. All three are set once in the
 * constructor, with no null checks, and are read only through getters.
 */
package com.cytatix.rapidid.authentication;

import java.util.UUID;

/**
 * The credentials of the logged-in user, kept by CachedUser.
 */
public class UserCredential {
	private final String email;
	private final String password;
	private final UUID uuid;

	public UserCredential(String email, String password, UUID uuid) {
		this.email = email;
		this.password = password;
		this.uuid = uuid;
	}

	public String getEmail() {
		return email;
	}

	public String getPassword() {
		return password;
	}

	public UUID getUuid() {
		return uuid;
	}
}
