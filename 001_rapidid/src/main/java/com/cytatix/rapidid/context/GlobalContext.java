package com.cytatix.rapidid.context;

import com.cytatix.rapidid.bean.License;
import com.cytatix.rapidid.util.CurrentLicense;

import java.util.UUID;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Process-wide values: the host id, the build number and the tokens sent to the licence and central
 * servers. Like AppConfig, the Spring bean publishes itself through a static accessor.
 */
@Component
public class GlobalContext {

	private static GlobalContext globalContext = null;

	@Value("${timestamp}")
	private String buildNumber;

	private UUID hostId;

	private GlobalContext() {
		globalContext = this;
	}

	public static GlobalContext getGlobalContext() {
		return globalContext;
	}

	public UUID getHostId() {
		return hostId;
	}

	public void setHostId(String hostId) {
		this.hostId = UUID.fromString(hostId);
	}

	public String getBuildNumber() {
		return buildNumber;
	}

	/**
	 * The licence key and host id that identify this installation, never null.
	 */
	private String getToken() {
		License license = CurrentLicense.getLicense();
		String key = license == null || license.getLicenseKey() == null ? "" : license.getLicenseKey().toString();
		return key + ":" + (hostId == null ? "" : hostId.toString());
	}

	public String getSyncToken() {
		return getToken();
	}

	public String getAuthToken() {
		return getToken();
	}

	public String getDownloadToken() {
		return getToken();
	}
}
