/*
 * Refreshes the stored QC records for every QC number found under the requested modules, and
 * reports progress over the websocket file-process channel. It sends a start event, then a
 * progress event after setup and another after each block of ten numbers. Each number is fetched
 * online through QcOnline and, when data comes back, saved against the local QcMaster record. The
 * run always ends with endFileProcessing, whose code becomes ERROR_IO if any send or fetch failed.
 */
package com.cytatix.rapidid.dr;

import com.cytatix.rapidid.bean.DataViewParam;
import com.cytatix.rapidid.bean.FileProcessInfo;
import com.cytatix.rapidid.bean.FileProcessStatus;
import com.cytatix.rapidid.bean.QcBean;
import com.cytatix.rapidid.db.QcMaster;
import com.cytatix.rapidid.db.QcMasterRepository;
import com.cytatix.rapidid.db.RepositoryManager;
import com.cytatix.rapidid.qc.QcOnline;
import com.cytatix.rapidid.rest.FileController;
import com.cytatix.rapidid.util.FileProcessUtil;
import com.cytatix.rapidid.util.WebsocketFileProcess;

import java.io.IOException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PraBulkProcess {
	private final static Logger logger = LoggerFactory.getLogger(PraBulkProcess.class);
	private Long pId = Long.valueOf(0);
	
	QcMasterRepository qcMasterRepository = RepositoryManager.getRepositoryManager().getQcMasterRepository();
	
	public PraBulkProcess() {
		
	}
	
	public PraBulkProcess(Long pId) {
		this.pId = pId;
	}
	
	private final String ACTION_PRA_BULK_UPDATE = "bulkUpdate";
	public void bulkPraUpdate(DataViewParam param) {
		int stepDivisor = 10; // used to determine progress increment
		param.setLimit(0);
		Integer errorCode = FileController.SUCCESS;
		FileProcessStatus status = new FileProcessStatus();
		status.setCanAbort(false);
		FileProcessInfo pInfo = FileProcessUtil.createFileInfo(ACTION_PRA_BULK_UPDATE, "pra", null, pId);
		pInfo.setResource("http://localhost:8080/api/dr/pra/bulkUpdate");
		try {
			WebsocketFileProcess.sendMessage(errorCode, "startEvent", status, pInfo);
		} catch (IOException e) {
			errorCode = FileController.ERROR_IO;
			logger.error(e.getMessage(), e);
		}
		
		DataViewQuery dataViewQuery = new DataViewQuery();
		
		List<String> qcNumbers = dataViewQuery.getQcNumbers(param.getModuleIds());
		int steps = 0;
		if(qcNumbers != null && !qcNumbers.isEmpty())
			steps = (qcNumbers.size() / stepDivisor);
		status.setMaxSteps(steps + 1);
		int step = 1;
		status.setStep(step);
			
		// If this progress event cannot be delivered, the run ends at once with ERROR_IO and no QC
		// number is processed.
		if(!FileProcessUtil.sendProgressEvent(errorCode, status, pInfo)) {
			errorCode = FileController.ERROR_IO;
			FileProcessUtil.endFileProcessing(errorCode, pInfo);
			return;
		}
		
		QcOnline qcOnline = new QcOnline();
		int count = 0;
		for(String qcNumber : qcNumbers) {
			count++;
			if((count % stepDivisor) == 0) {
				step++;
				status.setStep(step);
				if(!FileProcessUtil.sendProgressEvent(errorCode, status, pInfo)) {
					errorCode = FileController.ERROR_IO;
					FileProcessUtil.endFileProcessing(errorCode, pInfo);
					return;
				}
			}
			QcBean qcBean = null;
			try {
				qcBean = qcOnline.getQcData(qcNumber);
				if(qcBean != null) {
					QcMaster localQc = qcMasterRepository.findByQcNumber(qcNumber);
					qcOnline.saveQc(localQc, qcBean, qcBean.getTimestamp());					
				}
			} catch (IOException e) {
					logger.error(e.getMessage(), e);
					errorCode = FileController.ERROR_IO;
			}		
		}
		
		FileProcessUtil.endFileProcessing(errorCode, pInfo);
	}  
}
