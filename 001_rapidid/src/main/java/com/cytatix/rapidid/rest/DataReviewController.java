/*
 * Serves the /api/dr REST routes for data review. Attribute reference rows come from the
 * repository, and the chosen attribute list is kept as a JSON file in the config directory, which
 * the GET and PUT handlers share. Data views and CSV previews are computed within the request by
 * ProcessDataView. CSV export and bulk PRA update run instead as background jobs: each must first
 * win the shared busy flag, then takes a batch process id, starts a FileProcessRunner and replies
 * at once with that id.
 */
package com.cytatix.rapidid.rest;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.cytatix.rapidid.bean.DataViewParam;
import com.cytatix.rapidid.bean.FileProcessResponse;
import com.cytatix.rapidid.bean.FileResult;
import com.cytatix.rapidid.bean.PraAttribute;
import com.cytatix.rapidid.config.AppConfig;
import com.cytatix.rapidid.db.PraAttributeRef;
import com.cytatix.rapidid.db.PraAttributeRefRepository;
import com.cytatix.rapidid.dr.CsvPreviewResponse;
import com.cytatix.rapidid.dr.DataView;
import com.cytatix.rapidid.dr.PraAttributes;
import com.cytatix.rapidid.dr.PraBulkProcess;
import com.cytatix.rapidid.dr.ProcessDataView;
import com.cytatix.rapidid.util.FileProcessRunner;
import com.cytatix.rapidid.util.FileProcessUtil;
import com.cytatix.rapidid.util.IdGenerator;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api")
public class DataReviewController {
	
	private static final Logger logger = LoggerFactory.getLogger(DataReviewController.class);
	
	/**
	 * Joined to the configured config directory to form the one path that both selected-attribute
	 * handlers read and write.
	 */
	public final static String SELECTED_PRA_ATTRIBUTES = "selected_pra_attributes.json";
	
	/**
	 * Combined with the class-level /api mapping, so every route here starts with /api/dr.
	 */
	private final String endPoint = "/dr";
	
	@Autowired
	PraAttributeRefRepository praAttributeRefRepository;
	
	/**
	 * Maps each repository row, in the order the repository returns them, to an id and name pair;
	 * a null result from the repository yields an empty list with HTTP 200.
	 */
	@GetMapping(endPoint + "/pra")
	public ResponseEntity<?> getPraAttributes() {				
		List<PraAttribute> attributes = new ArrayList<PraAttribute>();
		
		List<PraAttributeRef> attributeRefs = praAttributeRefRepository.findAllOrderByAttributeId();
		if(attributeRefs != null) {		
			for(PraAttributeRef ref : attributeRefs) {
				PraAttribute attribute = new PraAttribute(ref.getAttributeId(), ref.getAttributeName());
				attributes.add(attribute);			
			}
		}
		
		return ResponseEntity.ok(attributes);		
	}
	
	@GetMapping(endPoint + "/pra/selected")
	public ResponseEntity<?> getPraSelectedAttributes() {
		String configPath = AppConfig.getAppConfig().getConfigDirectory();
		File file = FileUtils.getFile( configPath + "/" + SELECTED_PRA_ATTRIBUTES);
		PraAttributes attributes = null;
		if(file.exists()) {
			ObjectMapper mapper = new ObjectMapper();
			try {
				attributes = mapper.readValue(file, PraAttributes.class);
			} catch (Exception e) {
				// A file that exists but cannot be parsed gives HTTP 500 with an empty string
				// body, not a list.
				e.printStackTrace();				  
				return new ResponseEntity("", HttpStatus.INTERNAL_SERVER_ERROR);
			}	
		} else {
			// With no saved file, the body is whatever list a new PraAttributes holds.
			attributes = new PraAttributes();
		}
				
		return ResponseEntity.ok(attributes.getAttributes());
	}
	
	/**
	 * Replaces the whole saved selection with the request body and echoes that list back; a write
	 * failure gives HTTP 500 with the body "{}".
	 */
	@PutMapping(endPoint + "/pra/selected")
	public ResponseEntity<?> setPraSelectedAttributes(@RequestBody List<PraAttribute> attributes) {
		String configPath = AppConfig.getAppConfig().getConfigDirectory();
		File file = FileUtils.getFile( configPath + "/" + SELECTED_PRA_ATTRIBUTES);
		PraAttributes praAttributes = new PraAttributes();
		praAttributes.setAttributes(attributes);
		
		FileOutputStream fileOutputStream = null;
		try {				
			// Opening the stream truncates any existing file, so earlier selections are not merged
			// with the new one.
			fileOutputStream = new FileOutputStream(file);
			ObjectMapper mapper = new ObjectMapper();		  
		    mapper.writeValue(fileOutputStream, praAttributes);
		    fileOutputStream.close();
		}  catch(Exception e) {
			e.printStackTrace();
			return new ResponseEntity("{}",HttpStatus.INTERNAL_SERVER_ERROR);
		}

		return ResponseEntity.ok(attributes);
	}
	
	@PostMapping(endPoint + "/view")
	public ResponseEntity<?> getDataReview(@RequestBody DataViewParam param){
		ProcessDataView processDataView = new ProcessDataView();
		
		String resource_url = "http://localhost:8080/api" + endPoint + "/view";
		DataView dataView = processDataView.fetchDataView(param, resource_url);
	
		return ResponseEntity.ok(dataView);
	}
	
	@PostMapping(endPoint + "/csv/preview")
	public ResponseEntity<?> analyzeCsvExport(@RequestBody DataViewParam param){
		ProcessDataView processDataView = new ProcessDataView();
		// Runs within the request thread, unlike the export below, so the caller waits for the
		// preview result.
		CsvPreviewResponse response = processDataView.getCsvPreview(param);
					
		return ResponseEntity.ok(response);
	}
	
	@PostMapping(endPoint + "/csv")
	public ResponseEntity<?> exportCsvData(@RequestBody DataViewParam param) {
		
		// Only one background file job may run at a time; the flag is shared through
		// FileProcessUtil. A busy call still returns HTTP 200 with a FileResult, so callers must
		// check its errorCode rather than the status. The check and the raise are one step.
		// The flag is raised before the thread starts and is never cleared in this class.
		if(!FileProcessUtil.startFileProcessing()) {
			FileResult result = new FileResult();
			result.setErrorCode(FileController.ERROR_BUSY_PROCESSING);
			return ResponseEntity.ok(result);
		}
		// Taken only after the busy flag is won, so rejected calls use up no process id; the id
		// returned lets the caller refer to the job.
		Long pId = IdGenerator.getNextBatchProcessId();

	    FileProcessResponse response = new FileProcessResponse();				
	    response.setPid(pId);
		
	    // Built with the process id, unlike the no-argument instances used by the synchronous
	    // endpoints.
	    ProcessDataView processDataView = new ProcessDataView(pId);
	    FileProcessRunner runner = new FileProcessRunner(processDataView, "site", param);
		logger.info("Starting process to export data review csv in a new thread");
		// The response is built and returned without waiting for the runner to finish.
		runner.start();
		
		response.setErrorCode(FileController.SUCCESS);
		
		return ResponseEntity.ok(response);	
	}
	
	@PostMapping(endPoint + "/pra/bulkUpdate/preview")
	public ResponseEntity<?> bulkUpdatePreview(@RequestBody DataViewParam param){
		ProcessDataView processDataView = new ProcessDataView();
		
		BulkResponse bulkResponse = new BulkResponse();
		// Only the module ids from the parameters are used here; the count is wrapped so the body
		// is an object with a qcCount field.
		bulkResponse.setQcCount(processDataView.fetchQcCount(param.getModuleIds()));
	
		return ResponseEntity.ok(bulkResponse);
	}
	
	@PostMapping(endPoint + "/pra/bulkUpdate")
	public ResponseEntity<?> bulkUpdate(@RequestBody DataViewParam param) {
		
		// Uses the same busy flag as CSV export, so a running export blocks a bulk update and the
		// reverse, with the same HTTP 200 plus error-code reply.
		if(!FileProcessUtil.startFileProcessing()) {
			FileResult result = new FileResult();
			result.setErrorCode(FileController.ERROR_BUSY_PROCESSING);
			return ResponseEntity.ok(result);
		}
		
		Long pId = IdGenerator.getNextBatchProcessId();

	    FileProcessResponse response = new FileProcessResponse();
		response.setPid(pId);		    
		
	    // Passed to the same runner type and "site" argument as the export job, so both jobs share
	    // one start path.
	    PraBulkProcess praBulkProcess = new PraBulkProcess(pId);
	    FileProcessRunner runner = new FileProcessRunner(praBulkProcess, "site", param);
		logger.info("Starting process bulk PRA update in a new thread");
		runner.start();				
		
		response.setErrorCode(FileController.SUCCESS);
		
		return ResponseEntity.ok(response);
	    
	}	
	
	/**
	 * Carries the count that the bulk update preview returns, exposed through its getter.
	 */
	private class BulkResponse {
		Long qcCount;

		public Long getQcCount() {
			return qcCount;
		}

		public void setQcCount(Long qcCount) {
			this.qcCount = qcCount;
		}
		
		
	}

}
