/*
 * Plain mutable holder of one user's display data: email, first and last name, two status flags
 * and a list of role names. Each field has one getter and one setter with no checks, so a new
 * instance starts with null strings, a null list and both flags false.
 */
package com.cytatix.rapidid.authentication;

import java.util.List;

/**
 * The logged-in user as the login answers show it.
 */
public class RPCUserDetails {
	private String email;
	private String firstName;
	private String lastName;
	/**
	 * Activated and expired are independent flags; nothing here ties one to the other.
	 */
	private boolean activated;
	private boolean expired;
	/**
	 * The setter keeps the caller's list itself, not a copy, so later changes to that list show
	 * through getRoles.
	 */
	private List<String> roles;

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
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

	public boolean isActivated() {
		return activated;
	}

	public void setActivated(boolean activated) {
		this.activated = activated;
	}

	public boolean isExpired() {
		return expired;
	}

	public void setExpired(boolean expired) {
		this.expired = expired;
	}

	public List<String> getRoles() {
		return roles;
	}

	public void setRoles(List<String> roles) {
		this.roles = roles;
	}
}
