/*
 * JPA entity for one login account, stored in table rpc_user. It holds the email twice, the names,
 * a password string, enabled and expired flags and a UUID, each behind a plain getter and setter.
 * No field is computed from another here, so callers must keep related fields in step.
 */
package com.cytatix.rapidid.authentication;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.util.UUID;

/**
 * A user who may log in; the password is stored as a BCrypt hash. The table is not named "user",
 * which Derby reserves.
 */
@Entity
@Table(name = "rpc_user")
public class User {

	@Id
	@GeneratedValue
	private Integer id;

	private String email;

	/**
	 * The class never derives this from email, so a caller that changes email must set this as
	 * well or the two will disagree.
	 */
	private String lowerCaseEmail;

	private String firstName;

	private String lastName;

	/**
	 * Stored exactly as given; nothing here hashes it, so callers must pass the hash, not the
	 * typed password.
	 */
	private String password;

	/**
	 * Primitive flags: a new User starts disabled and not expired until the setters say otherwise.
	 */
	private boolean enabled;

	private boolean expired;

	/**
	 * Not generated by the class or the provider; it stays null until a caller sets one.
	 */
	private UUID uuid;

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getLowerCaseEmail() {
		return lowerCaseEmail;
	}

	public void setLowerCaseEmail(String lowerCaseEmail) {
		this.lowerCaseEmail = lowerCaseEmail;
	}

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public boolean isExpired() {
		return expired;
	}

	public void setExpired(boolean expired) {
		this.expired = expired;
	}

	public UUID getUuid() {
		return uuid;
	}

	public void setUuid(UUID uuid) {
		this.uuid = uuid;
	}
}
