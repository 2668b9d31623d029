package com.cytatix.rapidid.upload;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Manage pending uploads.
 */
@Component
public class PendingUpload {
	private static final Logger logger = LoggerFactory.getLogger(PendingUpload.class);
	private static PendingUpload pendingUpload = null;
	private Map<Long, UploadInfo> pendingUploads;
	
	/**
	 * Keep information about the uploaded file.
	 *
	 */
	private class UploadInfo {
		private String filename;
		private Date timestamp;
		private Analysis analysis;
		private String dataType;
		private String scope;
		
		/**
		 * Get filename of uploaded file.
		 * @return	File name of uploaded file
		 */
		public String getFilename() {
			return filename;
		}

		/**
		 * Set filename of uploaded file.
		 * @param filename Filename of uploaded file
		 */
		public void setFilename(String filename) {
			this.filename = filename;
		}

		/**
		 * Get timestamp of the upload.
		 * @return Timestamp of upload
		 */
		public Date getTimestamp() {
			return timestamp;
		}

		/**
		 * Set timestamp of the upload.
		 * @param timestamp Timestamp of upload
		 */
		public void setTimestamp(Date timestamp) {
			this.timestamp = timestamp;
		}

		public Analysis getAnalysis() {
			return analysis;
		}

		public void setAnalysis(Analysis analysis) {
			this.analysis = analysis;
		}

		public String getDataType() {
			return dataType;
		}

		public void setDataType(String dataType) {
			this.dataType = dataType;
		}

		public String getScope() {
			return scope;
		}

		public void setScope(String scope) {
			this.scope = scope;
		}
	}
	
	/**
	 * Singleton instance constructor
	 */
	@Autowired
	private PendingUpload() {
		this.pendingUploads = new HashMap<Long, UploadInfo>();
		// The static instance is set when Spring constructs the component. getPendingUpload
		// returns null before that.
		pendingUpload = this;
	}
	
	/**
	 * Get the singleton instance
	 * @return Pending upload singleton instance
	 */
	public static PendingUpload getPendingUpload() {
		return pendingUpload;
	}
	
	/**
	 * Add an upload file.
	 * @param filename	File name of uploaded file
	 * @param analysis	Analysis object for the upload
	 */
	public void addUploadFile(Long id, String filename, Analysis analysis) {
		// dataType and scope are left null for this overload.
		addUploadFile(id, filename, analysis, null, null);
	}
	
	/**
	 * Add an upload file.
	 * @param filename	File name of uploaded file
	 * @param analysis	Analysis object for the upload
	 * @param dataType	Type of data contained in the analysis (structure, connection, etc.)
	 * @param scope		Scope of data analysis (site, zone, etc.)
	 */
	public void addUploadFile(Long id, String filename, Analysis analysis, String dataType, String scope) {
		UploadInfo uploadInfo = new UploadInfo();
		uploadInfo.setFilename(filename);
		// The timestamp records when the upload was registered here, not when the file was
		// received.
		uploadInfo.setTimestamp(new Date());
		uploadInfo.setAnalysis(analysis);
		uploadInfo.setScope(scope);
		uploadInfo.setDataType(dataType);
		this.pendingUploads.put(id, uploadInfo);
	}
	
	/**
	 * Get an upload file.
	 * @param id		ID of upload to get
	 * @return			Filename of uploaded file, or null if there is no such upload
	 */
	public String getUploadFile(Long id) {
		UploadInfo uploadInfo = pendingUploads.get(id);
		return uploadInfo != null ? uploadInfo.getFilename() : null;
	}
	
	/**
	 * Delete an uploaded file
	 * @param id		ID of upload to delete
	 */
	public void deleteUploadFile(Long id) {
		// Removing an id that has no entry changes nothing.
		this.pendingUploads.remove(id);
	}
	
	/**
	 * Get the number of uploads that are pending.
	 * @return			Number of pending uploads
	 */
	public Integer getPendingUploads() {
		// Counts entries by id, so several adds under one id count once.
		return this.pendingUploads.size();
	}
	
	/**
	 * Get analysis information for a pending upload.
	 * @param id		ID of upload
	 * @return			Analysis for the upload
	 */
	public Analysis getAnalysis(Long id) {
		// Unlike getUploadFile, these getters dereference the entry directly. Callers must first
		// confirm that an entry exists for id.
		return pendingUploads.get(id).getAnalysis();
	}
	
	/**
	 * Get the data type for a pending upload.
	 * @param id		ID of upload
	 * @return			Data type for upload
	 */
	public String getDataType(Long id) {
		return pendingUploads.get(id).getDataType();
	}
	
	/**
	 * Get the data scope for a pending upload
	 * @param id		ID of upload
	 * @return			Data scope for upload
	 */
	public String getDataScope(Long id) {
		return pendingUploads.get(id).getScope();
	}
}
