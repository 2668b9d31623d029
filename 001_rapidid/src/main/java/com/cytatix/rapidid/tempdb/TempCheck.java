package com.cytatix.rapidid.tempdb;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;

/**
 * Pairs a local connection (connId) with the newer central row (tconnId) that replaces it.
 */
@Entity
public class TempCheck {

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	private Long connId;

	private Long tconnId;
}
