/*
 * Removes the session connection on one port and reports the change to the tracker, keeping the
 * removed connection so it can be put back. execute must run first: it captures the connection
 * into _conn, after which undo restores it with setConn and redo deletes it again. Each step hands
 * the tracker a ChangedPort in which the connection's barcode moves between the old and new
 * barcode slots. When execute finds no connection on the port, all three methods leave the session
 * and tracker untouched.
 */
package com.cytatix.rapidid.ds.commands;

import com.cytatix.rapidid.ds.ChangedPort;
import com.cytatix.rapidid.ds.SessionConnection;
import com.cytatix.rapidid.ds.SessionUtil;
import com.cytatix.rapidid.ds.Tracker;

public class DetachCommand {
	
	private SessionUtil _sessionUtil;
	private Tracker _tracker;

	private String _portId;
	private SessionConnection _conn;

	/**
	 * The instanceof checks also fail on null, so a null sessionUtil or tracker throws here.
	 */
	public DetachCommand(SessionUtil sessionUtil, Tracker tracker, String portId) throws Exception {

		if (!(sessionUtil instanceof SessionUtil)) {
			throw new Exception("ZoneEntity instance required by Command constructor.");
		}
		if (!(tracker instanceof Tracker)) {
			throw new Exception("Tracker instance required by Command constructor.");
		}
		if (!SessionUtil.isValidPortId(portId)) {
			throw new Exception("Constructing a DetachCommand requires a valid portId.");
		}

		_sessionUtil = sessionUtil;
		_tracker = tracker;

		_portId = portId;
	}

	public void execute() {

		SessionUtil sessionUtil = _sessionUtil;
		Tracker tracker = _tracker;
		
		// Overwrites any connection captured by an earlier execute call.
		_conn = sessionUtil.getPortConnection(_portId);
		 
		if (_conn != null) {
			sessionUtil.deleteConn(_portId);		
	
		SessionConnection conn = _conn;
		String barcode = "";
		// New barcode is empty and the removed connection's barcode is passed as the old one.
		ChangedPort trackerConn = new ChangedPort(conn.getModule(), 
				conn.getPortNumber(), barcode, 
				conn.getBarcode(), conn.getFace());
		tracker.setPortTracking(_portId, trackerConn);
		}
		
	}

	public void undo() {

		SessionUtil sessionUtil = _sessionUtil;
		Tracker tracker = _tracker;
		
		if (_conn != null) {

			try {
				
				// The checked exception from setConn is rethrown unchecked, so undo's signature
				// needs no throws clause.
				sessionUtil.setConn(_conn);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}	

		SessionConnection conn = _conn;
		String oldBarcode = "";
		// The reverse of execute: the restored barcode becomes the new value and the old value is
		// empty.
		ChangedPort trackerConn = new ChangedPort(conn.getModule(), 
				conn.getPortNumber(), conn.getBarcode(), oldBarcode, conn.getFace());
		tracker.setPortTracking(_portId, trackerConn);
		}
		 
	}

	/**
	 * redo this detach.
	 * @return Detach: <portId>
	 */
	public String redo()  {
		
		SessionUtil sessionUtil = _sessionUtil;
		Tracker tracker = _tracker;

		// The connection is deleted and tracked only when execute found one.
		if (_conn != null) {

			try {
				sessionUtil.deleteConn(_portId);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}	

		SessionConnection conn = _conn;
		String barcode = "";
		ChangedPort trackerConn = new ChangedPort(conn.getModule(), 
				conn.getPortNumber(), barcode, 
				conn.getBarcode(), conn.getFace()); 
		tracker.setPortTracking(_portId, trackerConn); 
		}
		// Returned even when no connection existed and nothing was deleted.
		return "Detach: " + _portId;
	}

	/**
	 * Null until execute runs, and also when execute found no connection on the port.
	 */
	public SessionConnection getSessionConnection() {
		return _conn;
	}
}
