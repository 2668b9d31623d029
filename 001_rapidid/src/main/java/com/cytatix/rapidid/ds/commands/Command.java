/*
 * Carries the parameters of one user command as a plain bean: a type string plus optional module,
 * port, barcode, cable, note, scan and port-list values, each read and written only through its
 * getter and setter. Because of the NON_NULL inclusion rule, Jackson omits every field that is
 * still null when it serializes the bean, so the JSON holds only the values a caller set.
 */
package com.cytatix.rapidid.ds.commands;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.cytatix.rapidid.ds.PortId;
import com.cytatix.rapidid.ds.ScanState;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Applies to all fields below, which is why they use wrapper types rather than primitives: an
 * unset value stays null and is dropped from the output.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Command {

	private static Logger logger = LoggerFactory.getLogger(Command.class);

	/**
	 * Each value equals the simple name of one of the command classes that the Invoker dispatches
	 * on.
	 */
	public static final String ATTATCH_COMMAND = "AttachCommand";
	public static final String DETATCH_COMMAND = "DetachCommand";
	public static final String BATCH_DETACH_COMMAND = "BatchDetachCommand";
	public static final String SET_NOTE_COMMAND = "SetNoteCommand";

	private String type;

	/**
	 * Null means the command carries no module; a primitive long would default to 0 and be
	 * serialized.
	 */
	private Long moduleId;
	private Long portNumber;
	private String barcode;
	private Integer position;
	private String cableId;
	private String text;
	
	private ScanState scanState;
	private Integer length;
	
	private Integer face;
	// feModuleId and fePortNumber are for TypeC
	private Long feModuleId;
	private Long fePortNumber;
	
	/**
	 * Used for commands that act on several ports at once rather than on the single moduleId and
	 * portNumber pair.
	 */
	private List<PortId> ports;

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public Long getModuleId() {
		return moduleId;
	}

	public void setModuleId(Long moduleId) {
		this.moduleId = moduleId;
	}

	public Long getPortNumber() {
		return portNumber;
	}

	public void setPortNumber(Long portNumber) {
		this.portNumber = portNumber;
	}

	public String getBarcode() {
		return barcode;
	}

	public void setBarcode(String barcode) {
		this.barcode = barcode;
	}

	public Integer getPosition() {
		return position;
	}

	public void setPosition(Integer position) {
		this.position = position;
	}

	public List<PortId> getPorts() {
		return ports;
	}

	/**
	 * Stores the caller's list reference, so later changes to that list are seen through getPorts.
	 */
	public void setPorts(List<PortId> ports) {
		this.ports = ports;
	}

	public String getCableId() {
		return cableId;
	}

	public void setCableId(String cableId) {
		this.cableId = cableId;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}
	
	public ScanState getScanState() {
		return scanState;
	}
	
	public void setScanState(ScanState scanState) {
		this.scanState = scanState;
	}
	
	public Integer getLength() {
		return length;
	}
	
	public void setLength(Integer length) {
		this.length = length;
	}
	
	public Integer getFace() {
		return face;
	}
	
	public void setFace(Integer face) {
		this.face = face;
	}

	public Long getFeModuleId() {
		return feModuleId;
	}
	
	public void setFeModuleId(Long feModuleId) {
		this.feModuleId = feModuleId;
	}
	
	public Long getFePortNumber() {
		return fePortNumber;
	}
	
	public void setFePortNumber(Long fePortNumber) {
		this.fePortNumber = fePortNumber;
	}
}
