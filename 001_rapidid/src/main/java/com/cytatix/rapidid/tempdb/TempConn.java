package com.cytatix.rapidid.tempdb;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.time.ZonedDateTime;

/**
 * A connection row loaded from the central connection CSV; the id comes from the file.
 */
@Entity
@Table(name = "temp_conn")
public class TempConn {

	@Id
	private Long id;

	private Long moduleId;

	@Column(length = 14)
	private String barcode;

	private Integer face;

	private Long portNumber;

	private Integer cIndex;

	@Column(length = 15)
	private String cableId;

	@Column(length = 1)
	private String cableType;

	private ZonedDateTime scanTS;

	private ZonedDateTime changeTS;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}
}
