/*
 * Plain JSON row for the data review, written with null fields left out. Unprefixed fields
 * describe the scanned end of a connection, the fe fields mirror them for the other end of the
 * cable, and pra holds the PRA data, so a row lacking a far end or PRA data simply lacks those
 * keys.
 */
package com.cytatix.rapidid.dr;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.cytatix.rapidid.bean.ModuleBean;
import com.cytatix.rapidid.bean.NoteBean;
import com.cytatix.rapidid.bean.RackBean;
import com.cytatix.rapidid.bean.SiteBean;
import com.cytatix.rapidid.bean.ZoneBean;

import java.time.ZonedDateTime;

/**
 * One row of the data review: a connection with its place, its note, the far end of the same cable
 * (fe*) and the PRA data of its QC number.
 */
@JsonInclude(value = JsonInclude.Include.NON_NULL)
public class ConnectionView {
	/**
	 * Place of the near end, from site down to module; each level is a separate bean and may be
	 * null on its own.
	 */
	private SiteBean site;
	private ZoneBean zone;
	private RackBean rack;
	private ModuleBean module;
	private String barcode;
	/**
	 * Boxed types let face and portNumber be null, so they vanish from the JSON instead of showing
	 * 0.
	 */
	private Integer face;
	private Long portNumber;
	/**
	 * Null when the connection has no note, and then omitted.
	 */
	private NoteBean note;
	/**
	 * The fe fields are set independently of the near-end fields; any left null is dropped, so a
	 * row can show a near end with no far end.
	 */
	private SiteBean feSite;
	private ZoneBean feZone;
	private RackBean feRack;
	private ModuleBean feModule;
	private String feBarcode;
	private Integer feFace;
	private Long fePortNumber;
	/**
	 * A ZonedDateTime, so its JSON form depends on how the ObjectMapper is set up for java.time
	 * types.
	 */
	private ZonedDateTime scanTS;
	/**
	 * Null when no PRA data is attached, and then omitted.
	 */
	private PraDataView pra;

	public SiteBean getSite() {
		return site;
	}

	public void setSite(SiteBean site) {
		this.site = site;
	}

	public ZoneBean getZone() {
		return zone;
	}

	public void setZone(ZoneBean zone) {
		this.zone = zone;
	}

	public RackBean getRack() {
		return rack;
	}

	public void setRack(RackBean rack) {
		this.rack = rack;
	}

	public ModuleBean getModule() {
		return module;
	}

	public void setModule(ModuleBean module) {
		this.module = module;
	}

	public String getBarcode() {
		return barcode;
	}

	public void setBarcode(String barcode) {
		this.barcode = barcode;
	}

	public Integer getFace() {
		return face;
	}

	public void setFace(Integer face) {
		this.face = face;
	}

	public Long getPortNumber() {
		return portNumber;
	}

	public void setPortNumber(Long portNumber) {
		this.portNumber = portNumber;
	}

	public NoteBean getNote() {
		return note;
	}

	public void setNote(NoteBean note) {
		this.note = note;
	}

	public SiteBean getFeSite() {
		return feSite;
	}

	public void setFeSite(SiteBean feSite) {
		this.feSite = feSite;
	}

	public ZoneBean getFeZone() {
		return feZone;
	}

	public void setFeZone(ZoneBean feZone) {
		this.feZone = feZone;
	}

	public RackBean getFeRack() {
		return feRack;
	}

	public void setFeRack(RackBean feRack) {
		this.feRack = feRack;
	}

	public ModuleBean getFeModule() {
		return feModule;
	}

	public void setFeModule(ModuleBean feModule) {
		this.feModule = feModule;
	}

	public String getFeBarcode() {
		return feBarcode;
	}

	public void setFeBarcode(String feBarcode) {
		this.feBarcode = feBarcode;
	}

	public Integer getFeFace() {
		return feFace;
	}

	public void setFeFace(Integer feFace) {
		this.feFace = feFace;
	}

	public Long getFePortNumber() {
		return fePortNumber;
	}

	public void setFePortNumber(Long fePortNumber) {
		this.fePortNumber = fePortNumber;
	}

	public ZonedDateTime getScanTS() {
		return scanTS;
	}

	public void setScanTS(ZonedDateTime scanTS) {
		this.scanTS = scanTS;
	}

	public PraDataView getPra() {
		return pra;
	}

	public void setPra(PraDataView pra) {
		this.pra = pra;
	}
}
