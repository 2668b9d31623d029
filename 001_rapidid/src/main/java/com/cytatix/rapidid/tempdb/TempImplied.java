package com.cytatix.rapidid.tempdb;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;

import java.time.ZonedDateTime;

/**
 * A local connection that a merged central row implies is gone.
 */
@Entity
public class TempImplied {

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	private Long connId;

	private Long moduleId;

	private Long portNumber;

	private ZonedDateTime scanTS;

	private Integer face;
}
