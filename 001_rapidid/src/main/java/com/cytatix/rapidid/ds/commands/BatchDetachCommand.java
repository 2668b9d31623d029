package com.cytatix.rapidid.ds.commands;

import com.cytatix.rapidid.ds.ChangedPort;
import com.cytatix.rapidid.ds.SessionConnection;
import com.cytatix.rapidid.ds.SessionUtil;
import com.cytatix.rapidid.ds.Tracker;

import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Detaches the connections on a set of ports. Each one leaves the session, is tracked as a change to
 * an empty barcode and is kept in _conns for undo, which puts it back.
 */
public class BatchDetachCommand {

	private SessionUtil _sessionUtil;
	private Tracker _tracker;
	private Set<String> _portIds;
	private List<SessionConnection> _conns;

	public BatchDetachCommand(SessionUtil sessionUtil, Tracker tracker, List<String> portIds) {
		// Ids go into a set, so duplicate ids are handled once. Invalid ids are dropped without an
		// error.
		_portIds = new HashSet<String>();
		_conns = new ArrayList<SessionConnection>();
		_sessionUtil = sessionUtil;
		_tracker = tracker;

		for (String portId : portIds) {
			if (SessionUtil.isValidPortId(portId)) {
				_portIds.add(portId);
			}
		}
	}

	public void execute() {
		SessionUtil sessionUtil = this._sessionUtil;
		Tracker tracker = this._tracker;
		List<ChangedPort> changedPorts = new ArrayList<ChangedPort>();
		for (String portId : _portIds) {
			
			// Only connected ports are detached; a TypeC or TypeS cable is
			// detached on all of its ports.
			if (sessionUtil.isPortConnected(portId)) {
				SessionConnection conn = sessionUtil.getPortConnection(portId);
				if (conn != null) {
					
					if (SessionUtil.isTypeC(conn.getBarcode()) || SessionUtil.isTypeS(conn.getBarcode())) {
						try {
							// Every port of a TypeC or TypeS barcode is tracked, including ports
							// that were not requested. If two requested ports share a cable, its
							// ports are added and tracked once for each of them.
							// A copy: deleteConn below removes the ports from the session's live set.
							List<String> portIds = new ArrayList<String>(_sessionUtil.getBarcodePortsC(conn.getBarcode()));
							for (Iterator<String> it = portIds.iterator(); it.hasNext();) {
								String portIdC = it.next();
								SessionConnection connC = sessionUtil.getPortConnection(portIdC);
								if(connC != null) {
									
									String oldBarcodeC = conn.getBarcode();
									String barcode = "";
									ChangedPort trackerConn = new ChangedPort(connC.getModule(),
											connC.getPortNumber(), barcode, oldBarcodeC, connC.getFace());

									// The tracker entry's scan time follows its change time. The
									// connection's change and scan times are both reset to the
									// same GMT instant.
									trackerConn.setScanTS(trackerConn.getChangeTS());
									connC.setChangeTS(ZonedDateTime.now(ZoneId.of("GMT")));
									connC.setScanTS(connC.getChangeTS());

									this._conns.add(connC);
									sessionUtil.deleteConn(portIdC);
									tracker.setPortTracking(portIdC, trackerConn);
								}
							}
						} catch (Exception e) {
							throw new RuntimeException(e);
						}

					} else {
						String oldBarcode = conn.getBarcode();
						String barcode = "";
						ChangedPort trackerConn = new ChangedPort(conn.getModule(), conn.getPortNumber(), barcode,
								oldBarcode, conn.getFace());

						trackerConn.setScanTS(trackerConn.getChangeTS());
						conn.setChangeTS(ZonedDateTime.now(ZoneId.of("GMT")));
						conn.setScanTS(conn.getChangeTS());

						this._conns.add(conn);
						sessionUtil.deleteConn(portId);
						tracker.setPortTracking(portId, trackerConn);
					}

				}
			}
		}
	}

	public void undo() {
		SessionUtil sessionUtil = this._sessionUtil;
		Tracker tracker = this._tracker;

		// Walks from the end and removes each entry, so _conns is empty after undo and redo's
		// execute fills it again.
		for (int i = _conns.size(); i > 0; i--) {
			SessionConnection conn = _conns.get(i - 1);
			String portId = SessionUtil.buildPortIdFromConn(conn);
			String oldBarcode = "";
			ChangedPort trackerConn = new ChangedPort(conn.getModule(), conn.getPortNumber(), conn.getBarcode(),
					oldBarcode, conn.getFace());

			try {
				_conns.remove(conn);
				sessionUtil.setConn(conn);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}

			tracker.setPortTracking(portId, trackerConn);
		}
	}

	/**
	 * Reruns execute against the current session state rather than replaying saved entries.
	 */
	public void redo() {
		execute();
	}

	public List<SessionConnection> getSessionConnections() {
		return _conns;
	}
	
	public Set<String> getPortIds() {
		return _portIds;
	}
}
