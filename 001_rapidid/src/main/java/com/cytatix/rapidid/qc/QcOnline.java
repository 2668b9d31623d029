package com.cytatix.rapidid.qc;

import com.cytatix.rapidid.bean.QcBean;
import com.cytatix.rapidid.db.QcMaster;

import java.io.IOException;
import java.util.Date;

/**
 * Fetches QC records from the PRA host and stores them locally. (Being written: see the data review
 * issue.)
 */
public class QcOnline {

	public QcOnline() {
	}

	public QcBean getQcData(String qcNumber) throws IOException {
		throw new IOException("QC lookup not available yet");
	}

	public void saveQc(QcMaster localQc, QcBean qcBean, Date timestamp) {
		throw new UnsupportedOperationException("QC store not available yet");
	}
}
