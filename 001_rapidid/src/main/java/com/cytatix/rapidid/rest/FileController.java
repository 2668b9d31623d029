/*
 * Serves the REST endpoints that move files in and out of the application: listing and downloading
 * exported files, starting site or zone exports, starting imports, and accepting multipart
 * uploads. Exports, imports and uploads each hand a job object (ExportData, ExportToCsv,
 * ImportData, MobileData, ModuleNames or FileAnalyze) to a FileProcessRunner, start it, and answer
 * at once with a process id taken from IdGenerator or from the request. Those three first call
 * FileProcessUtil.startFileProcessing and answer ERROR_BUSY_PROCESSING when it returns false.
 * Their later error answers go through restResponse, which calls
 * FileProcessUtil.setIsProcessingFile(false). Directory locations come from AppConfig, and site
 * and zone names come from the two repositories.
 */
package com.cytatix.rapidid.rest;

import com.cytatix.rapidid.bean.FileParam;
import com.cytatix.rapidid.bean.FileProcessResponse;
import com.cytatix.rapidid.bean.FileResult;
import com.cytatix.rapidid.config.AppConfig;
import com.cytatix.rapidid.db.Site;
import com.cytatix.rapidid.db.SiteRepository;
import com.cytatix.rapidid.db.ZoneEntity;
import com.cytatix.rapidid.db.ZoneRepository;
import com.cytatix.rapidid.export.ExportData;
import com.cytatix.rapidid.export.ExportMobileData;
import com.cytatix.rapidid.export.ExportToCsv;
import com.cytatix.rapidid.upload.FileAnalyze;
import com.cytatix.rapidid.upload.ImportData;
import com.cytatix.rapidid.upload.MobileData;
import com.cytatix.rapidid.upload.ModuleNames;
import com.cytatix.rapidid.util.FileProcessRunner;
import com.cytatix.rapidid.util.FileProcessUtil;
import com.cytatix.rapidid.util.IdGenerator;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.Part;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.FileUrlResource;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;

@Controller
public class FileController {
	private static final Logger logger = LoggerFactory.getLogger(FileController.class);

	/**
	 * Values compared with the request's action: exports need export, imports need import and
	 * uploads need upload.
	 */
	public static final String ACTION_EXPORT = "export";
	public static final String ACTION_UPLOAD = "upload";
	public static final String ACTION_IMPORT = "import";
	public static final String ACTION_REPLACE_STATS = "replaceStats";

	/**
	 * Values of the request's type field; each selects which job object a runner gets, e.g. a data
	 * export builds ExportData while a data import builds ImportData.
	 */
	public static final String TYPE_DATA = "data";
	public static final String TYPE_CSV = "csv";
	public static final String TYPE_MOBILE = "mobile";
	public static final String TYPE_STRUCTURE = "structure";
	public static final String TYPE_PRA = "pra";
	public static final String TYPE_UNKNOWN = "unknown";

	public static final String SCOPE_SITE = "site";
	public static final String SCOPE_ZONE = "zone";
	public static final String SCOPE_MODULE = "module";

	/**
	 * Strategy names; importData passes the request's strategy to the runner only for data
	 * imports.
	 */
	public static final String IMPORT_REPLACE = "replace";
	public static final String IMPORT_MERGE = "merge";

	/**
	 * The codes this class sets (SUCCESS, ERROR_BUSY_PROCESSING, ERROR_ZONE_NOT_FOUND and the
	 * literal 1100) all go out with HTTP 200, so clients must read the code, not the status.
	 */
	public static final Integer SUCCESS = 0;
	public static final Integer ERROR_IO = 1;
	public static final Integer ERROR_NO_DATA = 2;
	public static final Integer ERROR_INVALID_FILE_FORMAT = 3;
	private static final Integer ERROR_INVALID_SITE_NAME = 4;
	private static final Integer ERROR_INVALID_ZONE_NAME = 5;
	public static final Integer ERROR_INVALID_MODULE_NAME = 6;
	private static final Integer ERROR_INVALID_PORT_NUMBER = 7;
	private static final Integer ERROR_INVALID_BARCODE = 8;
	private static final Integer ERROR_INVALID_LINKAGES = 9;
	public static final Integer ERROR_SITE_NOT_FOUND = 10;
	public static final Integer ERROR_ZONE_NOT_FOUND = 11;
	public static final Integer ERROR_BUSY_PROCESSING = 1112;

	/**
	 * Prefix for the download URLs that getFiles reports.
	 */
	public static final String BASE_URL = "http://localhost:8080/";

	/**
	 * Looked up only to put site and zone names into export file names and, for mobile export, to
	 * check that the zone exists.
	 */
	@Autowired
	SiteRepository siteRepository;

	@Autowired
	ZoneRepository zoneRepository;

	/**
	 * Names of the multipart form fields that handleFileUpload copies into a FileParam.
	 */
	private static final String ACTION = "action";
	private static final String TYPE = "type";
	private static final String SCOPE = "scope";
	private static final String SITEID = "siteId";
	private static final String ZONEID = "zoneId";

	/**
	 * One entry of the listing: the name, the last-modified time and a URL built from BASE_URL.
	 */
	private class FileInfo {
		private String fileName;
		private Date timeStamp;
		private String url;

		public String getFileName() {
			return fileName;
		}

		public void setFileName(String fileName) {
			this.fileName = fileName;
		}

		public Date getTimeStamp() {
			return timeStamp;
		}

		public void setTimeStamp(Date timeStamp) {
			this.timeStamp = timeStamp;
		}

		public String getUrl() {
			return url;
		}

		public void setUrl(String url) {
			this.url = url;
		}
	}

	/**
	 * Wrapper that puts the file list under a single field of the getFiles body.
	 */
	private class FilesResult {
		private List<FileInfo> Response;

		public List<FileInfo> getResponse() {
			return Response;
		}

		public void setResponse(List<FileInfo> response) {
			Response = response;
		}
	}

	/**
	 * Lists the direct entries of the export directory, subdirectories included; a missing path or
	 * a path naming a plain file gives an empty list with 200 rather than an error.
	 */
	@GetMapping("/api/files")
	public ResponseEntity<?> getFiles() {
		FilesResult result = new FilesResult();
		String path = AppConfig.getAppConfig().getExportDirectory();

		File dir = FileUtils.getFile(path);
		List<FileInfo> files = new ArrayList<FileInfo>();
		result.setResponse(files);

		if (!dir.exists()) {
			return ResponseEntity.ok(result);
		}
		if (!dir.isDirectory()) {
			return ResponseEntity.ok(result);
		}
		String[] list = dir.list();
		FileInfo fInfo;
		File file;
		for (String fileName : list) {
			// Entries are resolved against the configured path string, the same string used in the
			// URL below.
			file = new File(path + "/" + fileName);
			fInfo = new FileInfo();

			fInfo.fileName = fileName;
			fInfo.timeStamp = new Date(file.lastModified());
			// With export directory exports and entry a.json this yields BASE_URL followed by
			// exports/a.json.
			fInfo.url = BASE_URL + path + "/" + fileName;

			files.add(fInfo);
		}

		return ResponseEntity.ok(result);
	}

	/**
	 * The .+ pattern keeps the whole name in the variable, dots and extension included.
	 */
	@GetMapping("/files/{fileName:.+}")
	public ResponseEntity<?> downloadFile(@PathVariable
	String fileName) {
		String path = AppConfig.getAppConfig().getExportDirectory();
		// Names that resolve outside the export directory get the same 404 as names that do not
		// exist.
		if (!isInsideDirectory(path, fileName)) {
			return new ResponseEntity<String>(fileName, HttpStatus.NOT_FOUND);
		}
		try {
			FileUrlResource resource = new FileUrlResource(path + "/" + fileName);
			// Directories and unreadable files are refused too; the attachment header tells
			// browsers to save the file rather than display it.
			if (resource.exists() && resource.isFile() && resource.isReadable()) {
				return ResponseEntity.ok().header(HttpHeaders.CONTENT_DISPOSITION,
						"attachment; filename=\"" + fileName + "\"").body(resource);
			} else {
				return new ResponseEntity<String>(fileName, HttpStatus.NOT_FOUND);
			}
		} catch (MalformedURLException e) {
			return new ResponseEntity<String>(fileName, HttpStatus.NOT_FOUND);
		}
	}

	/**
	 * Both paths are made absolute and normalized so .. segments collapse before comparing. With
	 * path exports, fileName ../x.txt normalizes to a sibling of exports and returns false;
	 * fileName . equals the base and returns false, so the directory itself is never served.
	 * Path.startsWith compares whole name elements, so exports2/x is not inside exports. A name
	 * the platform cannot parse returns false.
	 */
	private static boolean isInsideDirectory(String path, String fileName) {
		try {
			Path base = Paths.get(path + "/").toAbsolutePath().normalize();
			Path target = Paths.get(path + "/" + fileName).toAbsolutePath().normalize();
			return target.startsWith(base) && !target.equals(base);
		} catch (InvalidPathException e) {
			return false;
		}
	}

	/**
	 * Starts an export and returns its process id before the file is written. Data and CSV exports
	 * accept site or zone scope, each needing the matching id; mobile export is zone only.
	 */
	@PostMapping(value = "/api/files", consumes = "application/json")
	public ResponseEntity<?> exportData(@RequestBody
	FileParam param) {
		if (param.getAction().equals(ACTION_EXPORT)) {

			if (!FileProcessUtil.startFileProcessing()) {
				FileResult result = new FileResult();
				result.setErrorCode(ERROR_BUSY_PROCESSING);
				return ResponseEntity.ok(result);
			}

			String path = AppConfig.getAppConfig().getExportDirectory();
			// The export directory is prepared before the type is checked, so this also runs for
			// requests refused further down.
			FileProcessUtil.preparePath(path);

			if (TYPE_DATA.equals(param.getType())) {
				if (SCOPE_SITE.equals(param.getScope()) && param.getSiteId() != null) {
					// create filename
					Optional<Site> optional = siteRepository.findById(param.getSiteId().longValue());
					Site site = null;
					if (optional.isPresent()) {
						site = optional.get();
					}
					// A missing site does not stop the export: the text null takes the name's
					// place, giving data.site.null.<timestamp>.json.
					String siteName = (site == null) ? "null" : site.getName();
					String filename = "data.site." + siteName + "." + FileProcessUtil.getTimeStamp()
							+ ".json";

					// The id comes after the busy check, so a refused request allocates none; the
					// same value goes to the job object and back to the client.
					Long pId = IdGenerator.getNextBatchProcessId();

					ExportData siteData = new ExportData(pId);

					// The runner gets the requested site id rather than the looked-up Site, so it
					// runs even when the lookup found nothing.
					FileProcessRunner runner = new FileProcessRunner(siteData, SCOPE_SITE, param
							.getSiteId(), filename);

					logger.info("Starting process to export site in a new thread");
					runner.start();
					FileProcessResponse response = new FileProcessResponse();
					response.setPid(pId);
					response.setErrorCode(SUCCESS);
					return ResponseEntity.ok(response);
				} else if (SCOPE_ZONE.equals(param.getScope()) && param.getZoneId() != null) {
					// create filename
					Optional<ZoneEntity> optional = zoneRepository.findById(param.getZoneId().longValue());
					ZoneEntity zone = null;
					if (optional.isPresent()) {
						zone = optional.get();
					}
					String zoneName = (zone == null) ? "null" : zone.getName();
					String filename = "data.zone." + zoneName + "." + FileProcessUtil.getTimeStamp()
							+ ".json";

					Long pId = IdGenerator.getNextBatchProcessId();

					// Same job class as the site export; only the scope constant and the id handed
					// to the runner differ.
					ExportData zoneData = new ExportData(pId);
					FileProcessRunner runner = new FileProcessRunner(zoneData, SCOPE_ZONE, param
							.getZoneId(), filename);

					logger.info("Starting process to export zone in a new thread");
					runner.start();
					FileProcessResponse response = new FileProcessResponse();
					response.setPid(pId);
					response.setErrorCode(SUCCESS);
					return ResponseEntity.ok(response);
				}
			} else if (TYPE_CSV.equals(param.getType())) {
				if (SCOPE_SITE.equals(param.getScope()) && param.getSiteId() != null) {
					// create filename
					Optional<Site> optional = siteRepository.findById(param.getSiteId().longValue());
					Site site = null;
					if (optional.isPresent()) {
						site = optional.get();
					}
					String siteName = (site == null) ? "null" : site.getName();
					String filename = "data.site." + siteName + "." + FileProcessUtil.getTimeStamp()
							+ ".csv";

					Long pId = IdGenerator.getNextBatchProcessId();

					// CSV exports swap in ExportToCsv and the .csv extension, keeping the data.
					// prefix in the file name.
					ExportToCsv toCsv = new ExportToCsv(pId);

					FileProcessRunner runner = new FileProcessRunner(toCsv, SCOPE_SITE, param
							.getSiteId(), filename);

					logger.info("Starting process to export site csv in a new thread");
					runner.start();
					FileProcessResponse response = new FileProcessResponse();
					response.setPid(pId);
					response.setErrorCode(SUCCESS);
					return ResponseEntity.ok(response);
				} else if (SCOPE_ZONE.equals(param.getScope()) && param.getZoneId() != null) {
					// create filename
					Optional<ZoneEntity> optional = zoneRepository.findById(param.getZoneId().longValue());
					ZoneEntity zone = null;
					if (optional.isPresent()) {
						zone = optional.get();
					}
					String zoneName = (zone == null) ? "null" : zone.getName();
					String filename = "data.zone." + zoneName + "." + FileProcessUtil.getTimeStamp()
							+ ".csv";

					Long pId = IdGenerator.getNextBatchProcessId();

					ExportToCsv toCsv = new ExportToCsv(pId);
					FileProcessRunner runner = new FileProcessRunner(toCsv, SCOPE_ZONE, param
							.getZoneId(), filename);

					logger.info("Starting process to export zone csv in a new thread");
					runner.start();
					FileProcessResponse response = new FileProcessResponse();
					response.setPid(pId);
					response.setErrorCode(SUCCESS);
					return ResponseEntity.ok(response);
				}
			} else if (TYPE_MOBILE.equals(param.getType()) && param.getZoneId() != null) {
				Optional<ZoneEntity> optional = zoneRepository.findById(param.getZoneId().longValue());
				ZoneEntity zone = null;
				// Unlike the data and CSV branches, mobile export needs the zone to exist;
				// otherwise it answers ERROR_ZONE_NOT_FOUND with 200.
				if (optional.isPresent()) {
					zone = optional.get();

					String zoneName = (zone == null) ? "null" : zone.getName();
					String filename = "mobile.zone." + zoneName + "." + FileProcessUtil
							.getTimeStamp() + ".json";

					Long pId = IdGenerator.getNextBatchProcessId();

					ExportMobileData mobileData = new ExportMobileData(pId);
					FileProcessRunner runner = new FileProcessRunner(mobileData, SCOPE_ZONE, param
							.getZoneId(), filename);

					logger.info("Starting process to export mobile in a new thread");
					runner.start();
					FileProcessResponse response = new FileProcessResponse();
					response.setPid(pId);
					response.setErrorCode(SUCCESS);
					return ResponseEntity.ok(response);
				}
				FileResult result = new FileResult();
				result.setErrorCode(ERROR_ZONE_NOT_FOUND);
				return restResponse(result, HttpStatus.OK);
			} else {
				// Reached for an unknown type or a mobile request without zoneId; the body is an
				// empty FileResult.
				FileResult result = new FileResult();
				return restResponse(result, HttpStatus.BAD_REQUEST);
			}

		}

		// Reached for any non-export action and for data or CSV requests whose scope is unknown or
		// lacks the matching id.
		return restResponse("{}", HttpStatus.BAD_REQUEST);
	}

	/**
	 * Starts an import of a file already on the server, named by param.getFilename(), always in
	 * zone scope.
	 */
	@PutMapping("/api/files")
	public ResponseEntity<?> importData(@RequestBody
	FileParam param) {

		Long pId = param.getPid();
		// The process id is taken from the request rather than IdGenerator, so both action import
		// and a pid are required before the busy check runs.
		if (param.getAction().equals(ACTION_IMPORT) && pId != null) {

			if (!FileProcessUtil.startFileProcessing()) {
				FileProcessResponse response = new FileProcessResponse();
				response.setErrorCode(ERROR_BUSY_PROCESSING);
				return ResponseEntity.ok(response);
			}

			logger.info("FileController : Starting batch process (import)");
			if (TYPE_MOBILE.equals(param.getType())) {
				MobileData mobileData = new MobileData(pId);
				FileProcessRunner runner = new FileProcessRunner(mobileData, SCOPE_ZONE, param
						.getZoneId(), param.getFilename());

				logger.info("Starting process to import module names a new thread");
				runner.start();
				FileProcessResponse response = new FileProcessResponse();

				response.setPid(pId);
				response.setErrorCode(SUCCESS);
				return ResponseEntity.ok(response);

			} else if (TYPE_STRUCTURE.equals(param.getType())) {
				ModuleNames moduleNames = new ModuleNames(pId);
				FileProcessRunner runner = new FileProcessRunner(moduleNames, SCOPE_ZONE, param
						.getZoneId(), param.getFilename());

				logger.info("Starting process to import module names a new thread");
				runner.start();
				FileProcessResponse response = new FileProcessResponse();

				response.setPid(pId);
				response.setErrorCode(SUCCESS);
				return ResponseEntity.ok(response);
			} else if (TYPE_DATA.equals(param.getType())) {
				ImportData importData = new ImportData(pId);
				FileProcessRunner runner = new FileProcessRunner(importData, SCOPE_ZONE, param
						.getZoneId(), param.getFilename());
				// Only data imports pass a strategy to the runner; mobile and structure imports
				// run without one.
				runner.setStrategy(param.getStrategy());

				logger.info("Starting process to import module names a new thread");
				runner.start();
				FileProcessResponse response = new FileProcessResponse();

				response.setPid(pId);
				response.setErrorCode(SUCCESS);
				return ResponseEntity.ok(response);
			}

		}

		// Also reached for a type other than mobile, structure or data once the busy check has
		// succeeded, and restResponse then resets the flag.
		return restResponse("{}", HttpStatus.BAD_REQUEST);
	}

	/**
	 * Error answers given after a successful busy check come through here so the processing flag
	 * is reset; OK maps to ResponseEntity.ok, any other status to a plain ResponseEntity.
	 */
	private ResponseEntity restResponse(Object body, HttpStatus status) {
		FileProcessUtil.setIsProcessingFile(false);
		if (status == HttpStatus.OK)
			return ResponseEntity.ok(body);
		return new ResponseEntity(body, status);
	}

	/**
	 * Accepts a multipart upload in the fileInstance part, reads its settings from form fields and
	 * starts a runner on the part's input stream. Checks run in order: busy check, then part, then
	 * fields, then action, each failure answering through restResponse.
	 */
	@PostMapping(value = "/api/upload", consumes = MediaType.MULTIPART_FORM_DATA_VALUE)
	public ResponseEntity<?> handleFileUpload(HttpServletRequest request) {
		if (!FileProcessUtil.startFileProcessing()) {
			FileResult result = new FileResult();
			result.setErrorCode(ERROR_BUSY_PROCESSING);
			return ResponseEntity.ok(result);
		}

		// Allocated before the part is read, so a rejected upload still uses up an id.
		Long pId = IdGenerator.getNextBatchProcessId();

		FileProcessResponse response = new FileProcessResponse();

		response.setPid(pId);

		Part part = null;
		try {
			part = request.getPart("fileInstance");
		} catch (IOException e) {
			logger.error(e.getStackTrace().toString());
			return restResponse("{}", HttpStatus.BAD_REQUEST);
		} catch (ServletException e) {
			logger.error(e.getStackTrace().toString());
			return restResponse("{}", HttpStatus.BAD_REQUEST);
		}
		// The servlet API returns null here when a multipart request has no fileInstance part.
		if (part == null) {
			return restResponse("No file to upload", HttpStatus.BAD_REQUEST);
		}

		FileParam uploadParam = new FileParam();

		// create map to gather filter params
		Map<String, String[]> paramMap = request.getParameterMap();
		try {
			// Only the first value of each known field is used and other fields are ignored;
			// zoneId=abc, for example, hits the NumberFormatException branch and gives a 400.
			for (String param : paramMap.keySet()) {
				if (param.equals(ACTION)) {
					uploadParam.setAction(paramMap.get(param)[0]);
				} else if (param.equals(TYPE)) {
					uploadParam.setType(paramMap.get(param)[0]);
				} else if (param.equals(SCOPE)) {
					uploadParam.setScope(paramMap.get(param)[0]);
				} else if (param.equals(SITEID)) {
					uploadParam.setSiteId(Long.parseLong(paramMap.get(param)[0]));
				} else if (param.equals(ZONEID)) {
					uploadParam.setZoneId(Long.parseLong(paramMap.get(param)[0]));
				}
			}
		} catch (NumberFormatException e) {
			return restResponse("Site or zone id is not a number", HttpStatus.BAD_REQUEST);
		}

		// A missing action field also fails here, since the field stays null.
		if (!ACTION_UPLOAD.equals(uploadParam.getAction())) {
			return restResponse("Action is not an upload", HttpStatus.BAD_REQUEST);
		}

		String path = AppConfig.getAppConfig().getUploadDirectory();
		FileProcessUtil.preparePath(path);

		// A non-empty type picks the job; an absent or empty type falls through to FileAnalyze
		// below, while an unknown non-empty type is refused with 400.
		if (uploadParam.getType() != null && !uploadParam.getType().isEmpty()) {
			if (uploadParam.getType().equals(TYPE_MOBILE)) {
				MobileData mobileData = new MobileData(pId);

				try {
					// The runner gets the submitted file name, the zone id and the part's stream;
					// if opening the stream throws, the answer carries code 1100 with 200.
					FileProcessRunner runner = new FileProcessRunner(mobileData, part
							.getSubmittedFileName(), uploadParam.getZoneId(), part.getInputStream(),
							true);
					logger.info("Starting process to analyze mobile data in a new thread");
					runner.start();
					response.setErrorCode(SUCCESS);
					return ResponseEntity.ok(response);
				} catch (IOException e) {
					response.setErrorCode(1100);
					e.printStackTrace();
					return restResponse(response, HttpStatus.OK);
				}

			} else if (uploadParam.getType().equals(TYPE_STRUCTURE)) {

				ModuleNames moduleNames = new ModuleNames(pId);

				try {
					FileProcessRunner runner = new FileProcessRunner(moduleNames, part
							.getSubmittedFileName(), uploadParam.getZoneId(), part.getInputStream(),
							true);

					logger.info("Starting process to analyze module names in a new thread");
					runner.start();
					response.setErrorCode(SUCCESS);
					return ResponseEntity.ok(response);
				} catch (IOException e) {
					response.setErrorCode(1100);
					e.printStackTrace();
					return restResponse(response, HttpStatus.OK);
				}
			} else if (uploadParam.getType().equals(TYPE_DATA)) {

				ImportData importData = new ImportData(pId);

				try {
					FileProcessRunner runner = new FileProcessRunner(importData, part
							.getSubmittedFileName(), uploadParam.getZoneId(), part.getInputStream(),
							true);

					logger.info("Starting process to analyze rpc data in a new thread");
					runner.start();
					response.setErrorCode(SUCCESS);
					return ResponseEntity.ok(response);
				} catch (IOException e) {
					response.setErrorCode(1100);
					e.printStackTrace();
					return restResponse(response, HttpStatus.OK);
				}
			}

			return restResponse("Unknown request type", HttpStatus.BAD_REQUEST);
		}

		// if type is null or empty analyze file type
		FileAnalyze fileAnalyze = new FileAnalyze(pId);

		try {
			FileProcessRunner runner = new FileProcessRunner(fileAnalyze, part.getSubmittedFileName(),
					part.getInputStream());
			logger.info("Starting process to detect file type in a new thread");
			runner.start();
			response.setErrorCode(SUCCESS);
			return ResponseEntity.ok(response);
		} catch (IOException e) {
			response.setErrorCode(1100);
			e.printStackTrace();
			return restResponse(response, HttpStatus.OK);
		}
	}
}
