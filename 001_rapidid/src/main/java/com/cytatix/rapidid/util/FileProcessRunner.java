/*
 * Runs one export, import or analysis job on its own thread, choosing the work from the runtime
 * type of the object passed in. Each constructor fills a different subset of the fields the chosen
 * job reads: path with a stream, scope with id and directory, an analyze flag, or a DataViewParam;
 * fields it leaves out stay null or false. run wraps the dispatch so a RuntimeException is logged
 * and the busy flag in FileProcessUtil is cleared. For an ImportData import the strategy must be
 * set through setStrategy before the thread starts.
 */
package com.cytatix.rapidid.util;

import com.cytatix.rapidid.bean.DataViewParam;
import com.cytatix.rapidid.dr.PraBulkProcess;
import com.cytatix.rapidid.dr.ProcessDataView;
import com.cytatix.rapidid.export.ExportData;
import com.cytatix.rapidid.export.ExportMobileData;
import com.cytatix.rapidid.export.ExportToCsv;
import com.cytatix.rapidid.upload.FileAnalyze;
import com.cytatix.rapidid.upload.ImportData;
import com.cytatix.rapidid.upload.MobileData;
import com.cytatix.rapidid.upload.ModuleNames;

import java.io.InputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileProcessRunner extends Thread {

	private static final Logger logger = LoggerFactory.getLogger(FileProcessRunner.class);
	/**
	 * The job object; its class picks the branch in runProcess, and a class matching no branch
	 * ends the thread without doing any work.
	 */
	private Object object;
	private String scope;
	private Long id;
	private String path;
	private InputStream inputStream;
	private boolean uploadAnalyze = false;
	private DataViewParam param;
	private String strategy;

	/**
	 * Sets only path and stream, as FileAnalyze.detectType needs; uploadAnalyze stays false and id
	 * stays null.
	 */
	public FileProcessRunner(Object o, String filename, InputStream is) {
		this.object = o;
		this.path = filename;
		this.inputStream = is;
	}
	
	/**
	 * Sets scope, id and target directory for the export branches.
	 */
	public FileProcessRunner(Object o, String scope, Long id, String directory) {
		this.object = o;
		this.id = id;
		this.path = directory;
		this.scope = scope;
	}
	
	/**
	 * uploadAnalyze true picks the analyze step of ModuleNames, MobileData and ImportData; false
	 * picks their import step, which reads the path and not the stream.
	 */
	public FileProcessRunner(Object o, String path, Long id, InputStream inputStream, boolean uploadAnalyze) {
		this.object = o;
		this.id = id;
		this.inputStream = inputStream;
		this.path = path;
		this.uploadAnalyze = uploadAnalyze;
	}
	
	/**
	 * For the data review jobs, which read only param; id and path stay null.
	 */
	public FileProcessRunner(Object o, String scope, DataViewParam param) {
		this.object = o;
		this.scope = scope;
		this.param = param;
	}
	
	public void run() {
		try {
			runProcess();
		} catch (RuntimeException e) {
			// A job that throws never reaches endFileProcessing; free the busy flag for the next job.
			logger.error(e.getMessage(), e);
			FileProcessUtil.setIsProcessingFile(false);
		}
	}

	/**
	 * Branches are tested top to bottom and only the first instanceof match runs.
	 */
	private void runProcess() {
		
		if (object instanceof ExportData) {
			ExportData ed = (ExportData)object;
			// scope must come from a constructor that takes it; any value other than "site"
			// exports a zone.
			if ( scope.equals("site") ) {
				logger.info("Processing batch export of site data");
				ed.exportSite(id, path);			
			} else { 
				logger.info("Processing batch export of zone data");
				ed.exportZone(id, path);
			}
		} else if (object instanceof ExportMobileData) {
			logger.info("Processing batch export of mobile data");
			ExportMobileData emd = (ExportMobileData)object;
			emd.exportFile(id, path);
		} else if (object instanceof ExportToCsv) {
			if ( scope.equals("site") ) {
				logger.info("Processing batch export of csv site data");
				ExportToCsv etc = (ExportToCsv)object;
				etc.exportSite(id, path);			
			} else { 
				logger.info("Processing batch export of csv zone data");
				ExportToCsv etc = (ExportToCsv)object;
				etc.exportZone(id, path);
			}
		} else if (object instanceof ModuleNames) {
			if( uploadAnalyze) {
				logger.info("Processing batch upload module names");
				ModuleNames mn = (ModuleNames)object;
				mn.analyzeFile(path, inputStream, id);
			} else {
				logger.info("Processing batch import new module names");
				ModuleNames mn = (ModuleNames)object;
				mn.importModuleNames(path);
			}
		} else if (object instanceof MobileData) {
			if (uploadAnalyze) {
				logger.info("Processing batch upload mobile data");
				MobileData md = (MobileData)object;
				md.analyzeMobileData(path, inputStream, id);
			} else {
				logger.info("Processing batch import mobile data");
				MobileData md = (MobileData)object;
				md.importMobileData(path, id);							
			} 
		} else if (object instanceof ImportData) {
			if (uploadAnalyze) {
				logger.info("Processing batch upload rpc data");
				ImportData importData = (ImportData)object;
				importData.analyzeData(path, inputStream);
			} else {
				logger.info("Processing batch import rpc data");
				ImportData importData = (ImportData)object;
				// A null strategy throws NullPointerException, which run catches and logs; any
				// value other than "replace" merges instead of replacing.
				if (getStrategy().equals("replace")) {
					importData.importTheData(path);				
				} else {
					importData.mergeTheData(path);	
				}					
			} 
		} else if (object instanceof ProcessDataView) {
			logger.info("Processing Data Review to CSV");
			ProcessDataView pdv = (ProcessDataView)object;
			pdv.ExportDrViewToCsvFile(param);
		} else if (object instanceof PraBulkProcess) {
			logger.info("Processing Data Review batch PRA update");
			PraBulkProcess praBulkProcess = (PraBulkProcess) object;
			praBulkProcess.bulkPraUpdate(param);
		} else if (object instanceof FileAnalyze) {
			logger.info("Processing File type detection");
			FileAnalyze fileAnalyze = (FileAnalyze) object;
			fileAnalyze.detectType(path, inputStream);
		}
	}

	public String getStrategy() {
		return strategy;
	}

	/**
	 * Read only by the ImportData import branch, so it has to be called before start().
	 */
	public void setStrategy(String strategy) {
		this.strategy = strategy;
	}
}
