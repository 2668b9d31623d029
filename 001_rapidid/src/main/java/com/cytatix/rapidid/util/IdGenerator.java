/*
 * Hands out increasing Long ids from static counters that live as long as the JVM; only the
 * connection counter is seeded from the database, the others start at 0 so their first id is 1.
 */
package com.cytatix.rapidid.util;

import com.cytatix.rapidid.db.Connection;
import com.cytatix.rapidid.db.RepositoryManager;
import com.cytatix.rapidid.scanner.ScannerManager;

public class IdGenerator {
	private static Long connectionId = 0L;
	private static Long uploadId = 0L;

	private static Long batchProcessId = 0L;

	//on first use, continues after the highest stored connection id
	public static Long getNextConnectionId() {
		// Zero doubles as the not-yet-seeded mark: with no stored connection the first id is 1,
		// and with highest stored id 41 this call returns 42.
		if(connectionId == 0L ) {
			Connection c = RepositoryManager.getRepositoryManager().getConnectionRepository().getFirstByOrderByIdDesc();
			if(c != null) {
				connectionId = c.getId();
			}
		}
		
		connectionId = connectionId+1;
		return connectionId;
	}
	
	public static Long getNewUploadId() {
		uploadId = uploadId+1;
		return uploadId;
	}
	
	public static Long getNextBatchProcessId() {
		batchProcessId = batchProcessId+1;
		return batchProcessId;
	}
	
	//returns the current batch process id
	public static Long getBatchProcessId() {
		return batchProcessId;
	}

	public static Integer getNextSequenceNumber() {
		return ScannerManager.getInstance().getNextSequenceNumber();
	}
}
