/*
 * Asks a remote server whether a newer build exists and downloads it into the export directory.
 * checkForUpdate stores the outcome in static fields (update flag, file name, advertised size),
 * and downloadUpdate reads them, so a successful check must come first. Before downloading, an
 * existing file whose size matches the advertised size is reused; a mismatched one is deleted.
 * Status flags for network errors, a running download and a finished download are exposed through
 * static getters. UpdateDownload runs the check and then the download on its own thread.
 */
package com.cytatix.rapidid.util;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.cytatix.rapidid.config.AppConfig;
import com.cytatix.rapidid.context.GlobalContext;

import jakarta.persistence.TransactionRequiredException;

import java.io.BufferedInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * Checks for and downloads updates
 *
 */
public class Update {

	private static final Logger logger = LoggerFactory.getLogger(Update.class);

	private static boolean newUpdatePresent = false;
	private static boolean isDownloaded = false;
	private static boolean isDownloading = false;
	private static boolean networkError = false;

	private static UpdateResponse updateResponse;

	public static boolean isNetworkError() {
		return networkError;
	}

	public static boolean isNewUpdateAvailable() {
		return newUpdatePresent;
	}

	public UpdateResponse getUpdateResponse() {
		return updateResponse;
	}

	public static boolean isDownloaded() {
		return isDownloaded;
	}

	private static String filename = null;

	public static String getFilename() {
		return filename;
	}

	public static boolean isIsDownloading() {
		return isDownloading;
	}

	public static void checkForUpdate(String licServerUrl, String buildDate) {

		// Only the network flag is reset per call; the update flag, filename and updateResponse
		// keep earlier values unless a found update or an exception replaces them.
		networkError = false;

		HttpClient client = HttpClient.newHttpClient();
		HttpRequest request;

		try {
			// The build identifier becomes a path segment, e.g. from UpdateDownload a base URL
			// plus '/checkForUpdate' and build '42' gives '.../checkForUpdate/42'.
			request = HttpRequest.newBuilder().GET()
					.uri(new URI(licServerUrl + "/" + buildDate))
					.header("Content-type", "application/json")
					.header("Authorization", GlobalContext.getGlobalContext().getDownloadToken())
					.build();


			HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());
			if (response.statusCode() == 200) {
				String responseBody = response.body();
				ObjectMapper mapper = new ObjectMapper();
				UpdateResponse resp = mapper.readValue(responseBody, UpdateResponse.class);
				// Only the result value updateFound counts; the filename and advertised size are
				// kept for the local-file check and the download.
				if (resp != null && resp.getResult().equals("updateFound")) {
					newUpdatePresent = true;
					filename = resp.getFilename();
					logger.info("New update available");
					updateResponse = resp;
				}

			}
			logger.debug("Response body : {} ", response.body());

		} catch (URISyntaxException | InterruptedException | TransactionRequiredException | IOException e) {
			logger.error("Trying to check for update ", e); 
			newUpdatePresent = false;
			networkError = true;
		}

		if (!newUpdatePresent)
			logger.info("New update not available");

	}

	/**
	 * True only when the file from the last check exists with exactly the advertised byte size; a
	 * file of another size, or one found with no stored response, is deleted so it is fetched
	 * again. Errors, including a rejected name, give false.
	 */
	public static boolean isFileLocal() {

		try {
			Path path = resolveInExportDirectory(filename);
			if(Files.exists(path))
			{	
				if(updateResponse == null || Files.size(path) !=  updateResponse.getSize()) {
					Files.delete(path);
					return false;
				}
				else {
					return true;
				}
			}
			else 
				return false;
		} catch (IOException e) {
			logger.error(e.getMessage());
		}

		return false;
	}

	/**
	 * Rejects any name that normalizes outside the export directory or to the directory itself,
	 * e.g. '../x' or '.' throws IOException while 'a.zip' resolves to the export directory plus
	 * 'a.zip'.
	 */
	private static Path resolveInExportDirectory(String name) throws IOException {
		String base = AppConfig.getAppConfig().getExportDirectory();
		Path dir = FileSystems.getDefault().getPath(base + "/").toAbsolutePath().normalize();
		Path target = FileSystems.getDefault().getPath(base + "/" + name).toAbsolutePath().normalize();
		if (!target.startsWith(dir) || target.equals(dir)) {
			throw new IOException("Invalid file name: " + name);
		}
		return target;
	}

	public static void downloadUpdate(String downloadUrl) {

		if(!isNewUpdateAvailable())
		{
			logger.info("Nothing to download");
			return;
		}



		if(isIsDownloading()) {
			logger.info("Busy downloading update");
			return;
		}

		// Reset before the local check so an earlier true is not reported for the current file
		// unless the local copy is confirmed.
		isDownloaded = false;

		if(isFileLocal())
		{
			isDownloaded = true;
			return;
		}

		isDownloading = true;

		logger.info("Starting to download latest update");
		HttpClient client = HttpClient.newHttpClient();
		HttpRequest request;

		// create post body		
		DownloadParam param  = new DownloadParam(
				CurrentLicense.getLicense().getLicenseKey(),
				GlobalContext.getGlobalContext().getHostId().toString(),
				GlobalContext.getGlobalContext().getBuildNumber());

		ObjectMapper objectMapper = new ObjectMapper();
		String body = "";

		try {
			body = objectMapper.writeValueAsString(param);
		} catch (JsonProcessingException e) {
			logger.error(e.getMessage(), e);
		}

		BufferedInputStream bufferedInputStream = null;
		FileOutputStream fos = null;

		try {				
			request = HttpRequest.newBuilder().POST(HttpRequest.BodyPublishers.ofString(body))
					.uri(new URI(downloadUrl))
					.header("Content-type", "application/json")
					.header("Authorization", GlobalContext.getGlobalContext().getAuthToken())
					.build();

			HttpResponse<InputStream> response = client.send(request, HttpResponse.BodyHandlers.ofInputStream());
			if (response.statusCode() == 200){		    
				
				bufferedInputStream = new BufferedInputStream(response.body());
				// The header's value list prints as '[attachment; filename=app.zip]', so removing
				// the prefix and brackets leaves 'app.zip'; this name, not the one from the check,
				// names the written file.
				String filename = response.headers().map().get("Content-Disposition").toString().replace("attachment; filename=", "").replace("[", "").replace("]", "");
				fos = new FileOutputStream(resolveInExportDirectory(filename).toFile());
				// The whole body is read into memory and then written in one call.
				fos.write(bufferedInputStream.readAllBytes());
				fos.flush();
				fos.close();
				bufferedInputStream.close();
		    	// isDownloaded turns true only after a 30-second pause following the write.
		    	Thread.sleep(30000);
		    	isDownloaded = true;
			} else {
				// Closing the unread body releases the response; no flags change, so isDownloaded
				// stays false.
				response.body().close();
			}

		} catch (URISyntaxException | InterruptedException | TransactionRequiredException | IOException e) {
			// Both flags are cleared, so another check must succeed before a download is tried
			// again; the file removed below is the one named by the static field from the last
			// check.
			logger.error(e.getMessage(), e);
			isDownloaded = false;
			newUpdatePresent = false;
			try {
				if (fos != null)
					fos.close();
				if(bufferedInputStream != null)
					bufferedInputStream.close();
				Path path = resolveInExportDirectory(filename);
				if(Files.exists(path))
					Files.delete(path);
			} catch (IOException ex) {
				logger.error("Error deleting file {}",filename,ex);
			}
		} 

		// Reached after success, a non-200 reply or a caught failure, so the busy flag is released
		// on each of those paths.
		isDownloading = false;
		logger.info("Downloading of latest update done.");
	}

	/**
	 * Request body for the download POST, identifying the license, host and current build.
	 */
	public static class DownloadParam {

		private UUID licenseKey;
		private String hostId;
		private String buildNumber;

		public DownloadParam(UUID licenseKey, String hostId, String buildNumber) {
			super();
			this.licenseKey = licenseKey;
			this.hostId = hostId;
			this.buildNumber = buildNumber;
		}


		public UUID getLicenseKey() {
			return licenseKey;
		}
		public void setLicenseKey(UUID licenseKey) {
			this.licenseKey = licenseKey;
		}
		public String getHostId() {
			return hostId;
		}
		public void setHostId(String hostId) {
			this.hostId = hostId;
		}
		public String getBuildNumber() {
			return buildNumber;
		}
		public void setBuildNumber(String buildNumber) {
			this.buildNumber = buildNumber;
		}			
	}

	/**
	 * Filled by Jackson from the check reply; result, filename and size are read from JSON
	 * properties of the same names.
	 */
	private static class UpdateResponse {	

		private String result;
		private String filename;
		private Long size;

		public String getResult() {
			return result;
		}	
		public void setResult(String result) {
			this.result = result;
		}
		public String getFilename() {
			return filename;
		}
		public void setFilename(String filename) {
			this.filename = filename;
		}
		public Long getSize() {
			return size;
		}
		public void setSize(Long size) {
			this.size = size;
		}
	}	

	/**
	 * Update downloader
	 *
	 */
	public static class UpdateDownload extends Thread {

		String licenseUrl;
		String buildNumber;

		public UpdateDownload(String licenseUrl, String buildNumber)
		{
			this.licenseUrl = licenseUrl;
			this.buildNumber = buildNumber;
		}

		@Override
		public void run() {
			// With no build number the check is skipped, and the download relies on state left by
			// an earlier check.
			if(buildNumber != null)
				Update.checkForUpdate(licenseUrl + "/checkForUpdate", buildNumber);

			Update.downloadUpdate(licenseUrl + "/download");
		}

	}
}
