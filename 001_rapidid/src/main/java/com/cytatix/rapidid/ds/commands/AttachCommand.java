/*
 * Places a scanned barcode on a port as an undoable command. The constructor validates its inputs
 * and fixes the port id. execute frees whatever the new barcode displaces, stores the new
 * connection and records each affected port in the Tracker; undo and redo replay those effects
 * from the state execute saved. SessionUtil holds the connection for each port id, and Tracker
 * holds per-port change records and the set of scanned ports. execute must run before undo or
 * redo, since _detachConn is created there.
 */
package com.cytatix.rapidid.ds.commands;

import com.cytatix.rapidid.ds.ChangedPort;
import com.cytatix.rapidid.ds.SessionConnection;
import com.cytatix.rapidid.ds.SessionUtil;
import com.cytatix.rapidid.ds.Tracker;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AttachCommand {

	private static Logger logger = LoggerFactory.getLogger(AttachCommand.class);
	private SessionUtil _sessionUtil;
	private Tracker _tracker;
	private SessionConnection _newConn;
	private String _portId;
	/**
	 * Connections that execute removed from other ports; undo stores them again and redo removes
	 * them again. Each run of execute replaces the list.
	 */
	private List<SessionConnection> _detachConn;
	/**
	 * What this port held before, kept only when its barcode was non-empty; undo puts it back, and
	 * otherwise undo clears the port.
	 */
	private SessionConnection _oldConn;
	/**
	 * The connection elsewhere that held the new barcode, which execute moves away; null for TypeC
	 * and TypeS barcodes and for a re-scan of the same barcode.
	 */
	private SessionConnection _impactedConn;
	/**
	 * Whether the Tracker already listed this port as scanned before execute, so undo removes only
	 * a mark that execute added.
	 */
	private boolean _priorScannedPort;

	/**
	 * Checks run in order, so with several bad arguments only the first one's message is reported;
	 * _portId is then built from module id, port number and face.
	 */
	public AttachCommand(SessionUtil sessionUtil, Tracker tracker, SessionConnection newConn) throws Exception {
		if (sessionUtil == null) {
			throw new Exception("ZoneEntity instance required by Command constructor.");
		} else if (tracker == null) {
			throw new Exception("Tracker instance required by Command constructor.");
		} else if (!SessionUtil.isValidConnection(newConn)) {
			throw new Exception("Constructing an AttachCommand requires a valid connection object.");
		}

		_sessionUtil = sessionUtil;
		_tracker = tracker;
		_newConn = newConn;
		_portId = SessionUtil.buildPortId(newConn.getModule().getId(), newConn.getPortNumber(), newConn.getFace());

	}

	public void execute() {
		SessionUtil sessionUtil = this._sessionUtil;
		Tracker tracker = this._tracker;
		_detachConn = new ArrayList<SessionConnection>();

		// In the case of TypeC cable or TypeS the previous barcode should not be able
		// to use the 2nd of pair portId.
		// So let's get the barcode ports count.

		String barcode = _newConn.getBarcode();
		// Example: a TypeC barcode previously on ports A and B and now scanned on C deletes A and
		// B and keeps both in _detachConn. Scanned again on A, the set contains _portId and
		// nothing is deleted here. A barcode found on fewer than two ports is also left alone.
		if (SessionUtil.isTypeC(barcode) || SessionUtil.isTypeS(barcode)) {
			Set<String> prevPorts = null;
			try {
				prevPorts = new HashSet<String>(_sessionUtil.getBarcodePortsC(barcode));
				if (prevPorts != null && prevPorts.size() >= 2 && !prevPorts.contains(_portId)) {
					for (String portId : prevPorts) {
						logger.debug("AttachCommad: execute deleting typeC/typeS portId ==> " + portId);
						SessionConnection connection = sessionUtil.deleteConn(portId);
						if (connection != null) {
							_detachConn.add(connection);
						}
					}
				}
			} catch (Exception e) {
				throw new RuntimeException(e);
			}

		}

		// A non-empty barcode already on this port becomes _oldConn. If it is TypeC or TypeS, its
		// other port is freed as well, unless the same pair is re-scanned onto that port.
		SessionConnection portConn = sessionUtil.getPortConnection(_portId);
		if (portConn != null && portConn.getBarcode() != null && !portConn.getBarcode().isEmpty()) {
			_oldConn = portConn;
			if (SessionUtil.isTypeC(_oldConn.getBarcode()) || SessionUtil.isTypeS(_oldConn.getBarcode())) {
				String nePortId = SessionUtil.buildPortId(_oldConn.getModule().getId(), _oldConn.getPortNumber(),
						_oldConn.getFace());
				// The old barcode's other port is looked up from that barcode and this port's id.
				String fePortId = sessionUtil.getFeTypeCPortId(_oldConn.getBarcode(), nePortId);
				// That other port is kept only when the same barcode is re-scanned and its port
				// id, built with the new connection's face, matches. _newConn.getFeModule() is
				// read only in that case and must then be non-null.
				if (fePortId != null && !fePortId.isEmpty() && !(_oldConn.getBarcode().equals(barcode) && fePortId.equals(
						SessionUtil.buildPortId(_newConn.getFeModule().getId(), _newConn.getFePortNumber(), _newConn.getFace())))) {
					SessionConnection connection = sessionUtil.deleteConn(fePortId);
					if (connection != null) {
						_detachConn.add(connection);
					}
				}
			}
		}

		// A TypeC or TypeS barcode displaces nothing here; its earlier ports were handled by the
		// pair checks above.
		if (SessionUtil.isTypeC(_newConn.getBarcode()) || SessionUtil.isTypeS(_newConn.getBarcode())) {
			_impactedConn = null;
		} else {

			if (_oldConn != null && _oldConn.getBarcode().equals(_newConn.getBarcode())) {
				// The same barcode was scanned again on this port.
				_impactedConn = null;
			} else {
				// Check to see if the new connection will have to detach an
				// existing connection.
				try {
					// getBarcodePort finds the port where the new barcode currently sits, and the
					// connection there is the one that gets moved.
					_impactedConn = sessionUtil
							.getPortConnection(sessionUtil.getBarcodePort(_newConn.getBarcode()));
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}

		}

		if (_impactedConn != null) {
			String impactedPortId = SessionUtil.buildPortIdFromConn(_impactedConn);
			// Clearing that port before setConn leaves the barcode on this port only.
			sessionUtil.deleteConn(impactedPortId);
		}

		String portId = SessionUtil.buildPortIdFromConn(_newConn);
		// Recorded before setConn so that undo can restore the Tracker's scanned-port set exactly.
		if (tracker.isScannedPort(portId)) {
			_priorScannedPort = true;
		} else {
			_priorScannedPort = false;
			tracker.addScannedPort(portId);
		}

		try {
			sessionUtil.setConn(_newConn);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}

		// Each freed port is tracked as a change to an empty barcode, with its previous barcode as
		// the old value.
		for (SessionConnection conn : _detachConn) {
			ChangedPort changedPort = new ChangedPort(conn.getModule(), conn.getPortNumber(), "", conn.getBarcode(),
					conn.getFace());
			tracker.setPortTracking(SessionUtil.buildPortIdFromConn(conn), changedPort);
		}

		if (_impactedConn != null) {
			ChangedPort trackerImpactedConn = new ChangedPort(_impactedConn.getModule(), _impactedConn.getPortNumber(),
					"", _impactedConn.getBarcode(), _impactedConn.getFace());

			if (SessionUtil.isTypeC(_impactedConn.getBarcode()) || SessionUtil.isTypeS(_impactedConn.getBarcode())) {
				_impactedConn.setFePortNumber(_newConn.getFePortNumber());
				_impactedConn.setFeModule(_newConn.getFeModule());
			}

			trackerImpactedConn.setScanTS(trackerImpactedConn.getChangeTS());
			String impactedPortId = SessionUtil.buildPortIdFromConn(_impactedConn);
			tracker.setPortTracking(impactedPortId, trackerImpactedConn);
		}

		if (_newConn != null) {
			// Example: an empty port scanned with barcode X gives a record from '' to X whose
			// scanTS equals its changeTS. Replacing Y with X gives a record from Y to X that keeps
			// its own scanTS.
			String oldBarcode = (_oldConn != null) ? _oldConn.getBarcode() : "";
			ChangedPort trackerConn = new ChangedPort(_newConn.getModule(), _newConn.getPortNumber(),
					_newConn.getBarcode(), oldBarcode, _newConn.getFace());

			if (SessionUtil.isTypeC(barcode) || SessionUtil.isTypeS(barcode)) {
				trackerConn.setFePortNumber(_newConn.getFePortNumber());
				trackerConn.setFeModule(_newConn.getFeModule());
			}

			if (oldBarcode.isEmpty()) {
				trackerConn.setScanTS(trackerConn.getChangeTS());
			}

			tracker.setPortTracking(_portId, trackerConn);
		}
	}

	/**
	 * Reverses execute in this order: the scanned-port mark, this port's connection, the moved
	 * connection, the tracker records, then the detached ports. It relies only on the fields
	 * execute set and does not query the session for what changed since.
	 */
	public void undo() {
		SessionUtil sessionUtil = this._sessionUtil;
		Tracker tracker = this._tracker;

		String portId = SessionUtil.buildPortIdFromConn(_newConn);
		if (_priorScannedPort) {
			tracker.addScannedPort(portId);
		} else {
			tracker.deleteScannedPort(portId);
		}

		if (_oldConn != null) {
			try {
				sessionUtil.setConn(_oldConn);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		} else {
			// The port was empty before execute, so it is cleared.
			sessionUtil.deleteConn(_portId);
		}

		try {
			sessionUtil.setConn(_impactedConn);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}

		if (_newConn != null) {
			// The names are swapped for undo: the tracked change goes from the new barcode back to
			// the old one, or to '' when the port was empty.
			String oldBarcode = _newConn.getBarcode();
			String barcode = (_oldConn == null) ? "" : _oldConn.getBarcode();
			SessionConnection newConn = _newConn;
			ChangedPort trackerConn = new ChangedPort(newConn.getModule(), newConn.getPortNumber(), barcode,
					oldBarcode, newConn.getFace());

			// Only for an empty new barcode does the record take the connection's scan time and
			// drop its change time.
			if (oldBarcode.isEmpty()) {
				trackerConn.setScanTS(newConn.getScanTS());
				trackerConn.setChangeTS(null);
			}

			tracker.setPortTracking(_portId, trackerConn);
		}

		// The moved connection is tracked as reappearing on its original port from an empty
		// barcode, with its original scan time and no change time.
		if (_impactedConn != null) {
			String oldBarcode = "";
			SessionConnection impactedConn = _impactedConn;
			ChangedPort trackerImpactedConn = new ChangedPort(impactedConn.getModule(), impactedConn.getPortNumber(),
					impactedConn.getBarcode(), oldBarcode, impactedConn.getFace());

			if (oldBarcode.isEmpty()) {
				trackerImpactedConn.setScanTS(impactedConn.getScanTS());
				trackerImpactedConn.setChangeTS(null);
			}

			String impactedPortId = SessionUtil.buildPortIdFromConn(_impactedConn);
			tracker.setPortTracking(impactedPortId, trackerImpactedConn);
		}

		// Each detached connection is stored again and tracked the same way, with its original
		// scan time.
		for (SessionConnection conn : _detachConn) {
			try {
				sessionUtil.setConn(conn);
				ChangedPort trackerConn = new ChangedPort(conn.getModule(), conn.getPortNumber(), conn.getBarcode(), "",
						conn.getFace());
				trackerConn.setScanTS(conn.getScanTS());
				trackerConn.setChangeTS(null);
				tracker.setPortTracking(SessionUtil.buildPortIdFromConn(conn), trackerConn);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
	}

	/**
	 * Repeats execute's effects from the recorded fields without re-running its lookups, so the
	 * session is not re-examined after undo. _priorScannedPort keeps the value execute set.
	 * Returns a label of the form "Attach: " followed by the port id.
	 */
	public String redo() {
		SessionUtil sessionUtil = this._sessionUtil;
		Tracker tracker = this._tracker;
    	for (SessionConnection conn : _detachConn) {
			String portId = SessionUtil.buildPortIdFromConn(conn);
			sessionUtil.deleteConn(portId);
		}

		if (_impactedConn != null) {
			String impactedPortId = SessionUtil.buildPortIdFromConn(_impactedConn);
			sessionUtil.deleteConn(impactedPortId);
		}

		try {
			sessionUtil.setConn(_newConn);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}

		String portId = SessionUtil.buildPortIdFromConn(_newConn);
		if (!tracker.isScannedPort(portId)) {
			tracker.addScannedPort(portId);
		}

		for (SessionConnection conn : _detachConn) {
			ChangedPort trackerConn = new ChangedPort(conn.getModule(), conn.getPortNumber(), "", conn.getBarcode(),
					conn.getFace());

			trackerConn.setScanTS(trackerConn.getChangeTS());

			portId = SessionUtil.buildPortIdFromConn(conn);
			tracker.setPortTracking(portId, trackerConn);
		}

		if (_impactedConn != null) {
			SessionConnection impactedConn = _impactedConn;
			ChangedPort trackerImpactedConn = new ChangedPort(impactedConn.getModule(), impactedConn.getPortNumber(),
					"", impactedConn.getBarcode(), impactedConn.getFace());

			trackerImpactedConn.setScanTS(trackerImpactedConn.getChangeTS());
			String impactedPortId = SessionUtil.buildPortIdFromConn(_impactedConn);
			tracker.setPortTracking(impactedPortId, trackerImpactedConn);
		}

		if (_newConn != null) {
			String oldBarcode = (_oldConn != null) ? _oldConn.getBarcode() : "";
			SessionConnection newConn = _newConn;
			ChangedPort trackerConn = new ChangedPort(newConn.getModule(), newConn.getPortNumber(), newConn.getBarcode(),
					oldBarcode, newConn.getFace());

			if (oldBarcode.isEmpty()) {
				trackerConn.setScanTS(trackerConn.getChangeTS());
			}

			tracker.setPortTracking(_portId, trackerConn);
		}

		return "Attach: " + _portId;
	}

	/**
	 * Returns the same object that was given to the constructor.
	 */
	public SessionConnection getSessionConnection() {
		return _newConn;
	}
}
