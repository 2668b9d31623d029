/*
 * Resolves the license server URL on the first call and caches it. If a marker file exists in the
 * configured directory, a fixed test URL is used; otherwise the injected property value is used.
 */
package com.cytatix.rapidid.util;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class LicenseServer {

  private static final Logger logger = LoggerFactory.getLogger(LicenseServer.class);
  private final String testLicenseConfigName = "testls.txt";
  private final String testLicenseServer ="203.0.113.10";
  /**
   * Set after the first lookup, so the marker file is checked only once and creating it later has
   * no effect.
   */
  private Boolean isTestChecked = false;

  @Value("${rpc.lic-server.url}")
  private String licServerUrl;

  @Value("${rpc.config.location}")
  private String configDirectory;

  private String licenseServerURL;

  private LicenseServer()  {

  }

  public String getLicServerUrl() {
    if (!isTestChecked) {
      // A marker file in the config directory switches to the test license server
      Path path = Paths.get(configDirectory + "/" + testLicenseConfigName);

      if (Files.exists(path)) {
        // Builds an HTTPS API endpoint from the fixed test host.
        licenseServerURL = "https://" + testLicenseServer + "/api";
        logger.info("Using test License Server URL: {}", licenseServerURL);
      } else {
        licenseServerURL = licServerUrl;
      }
    }

    isTestChecked = true;
    return licenseServerURL;
  }

}
