/*
 * Checks whether this installation can link to a central server. It reads the stored central
 * address, makes sure it resolves, requires a pro+ license, then posts the license to the central
 * connect endpoint with the sync token and reports the outcome. Validation failures and an
 * unreachable host come back as ApiError bodies with HTTP 200, while a reply from central is
 * wrapped in a Response of registration and sync flags.
 */
package com.cytatix.rapidid.rest;

import com.cytatix.rapidid.bean.ApiError;
import com.cytatix.rapidid.bean.License;
import com.cytatix.rapidid.context.GlobalContext;
import com.cytatix.rapidid.db.Setting;
import com.cytatix.rapidid.db.SettingRepository;
import com.cytatix.rapidid.util.CurrentLicense;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.client.ResourceAccessException;
import org.springframework.web.client.RestClient;

@RestController
@RequestMapping("/api")
public class CentralConnectController {
    private static final Logger logger = LoggerFactory.getLogger(CentralConnectController.class);

    private final SettingRepository settingRepository;

    /**
     * Optional; a blank protocol falls back to https.
     */
    @Value("${rpc.centralserver.protocol}")
    private String protocol;

    /**
     * Appended as :port unless it is 443.
     */
    @Value("${rpc.centralserver.port}")
    private String port;

    @Autowired
    public CentralConnectController(SettingRepository settingRepository) {
        this.settingRepository = settingRepository;
    }

    @GetMapping(value = "/central/verify")
    public ResponseEntity<?> verifyCentral() {
        Setting centralAddress = settingRepository.findByName("centralAddress");
        // A missing setting, a null value or an empty string all give error 8000 with HTTP 200, as
        // does an address that fails to resolve.
        if (centralAddress == null || centralAddress.getValue() == null || centralAddress.getValue().isEmpty()) {
            ApiError apiError = new ApiError(8000, "Invalid Address", "No settings found for central address");
            return ResponseEntity.ok(apiError);
        } else if (!isCentralAddressValid(centralAddress.getValue())) {
            ApiError apiError = new ApiError(8000, "Invalid Address", "No settings found for central address");
            return ResponseEntity.ok(apiError);
        }

        License license = CurrentLicense.getLicense();
        // Case-insensitive match; a license without a type (one whose signature failed) is refused.
        if (license == null || !"pro+".equalsIgnoreCase(license.getLicenseType())) {
            ApiError apiError = new ApiError(8000, "Invalid License", "License type not supported");
            return ResponseEntity.ok(apiError);
        }

        StringBuilder builder = new StringBuilder();
        if (protocol != null && !protocol.trim().isEmpty()) {
            builder.append(protocol).append("://");
        } else {
            builder.append("https://");
        }
        builder.append(centralAddress.getValue().trim());
        if (port != null && !port.equals("443")) {
            builder.append(":").append(port);
        }
        builder.append("/api/connect");

        try {
            // The license object is sent as the JSON body, with the sync token as the
            // Authorization header.
            RestClient client = RestClient.create();
            RestClient.ResponseSpec responseSpec
                    = client.post()
                    .uri(builder.toString())
                    .header("Authorization", GlobalContext.getGlobalContext().getSyncToken())
                    .contentType(MediaType.APPLICATION_JSON)
                    .body(license)
                    .retrieve();

            // RestClient's default handling throws for 4xx and 5xx, so the non-200 branch is
            // reached only by other statuses; canSync is true only for a body of exactly true, so
            // a null body counts as false.
            ResponseEntity<Boolean> response = responseSpec.toEntity(Boolean.class);
            if (response.getStatusCode() == HttpStatus.OK)
                return new ResponseEntity<>(new Response(0, true, Boolean.TRUE.equals(response.getBody())),
                        HttpStatus.OK);
            return new ResponseEntity<>(new Response(0, false, false), response.getStatusCode());
        } catch (ResourceAccessException e) {
            ApiError apiError = new ApiError(8001,
                    "Central Unreachable",
                    "Central cannot be reached at the configured address.");
            logger.error(e.getMessage(), e);
            return ResponseEntity.ok(apiError);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    /**
     * Resolves the text as a hostname or IP literal, and any lookup failure means invalid, so
     * verification needs working name resolution from this host.
     */
    private boolean isCentralAddressValid(String centralAddress) {
        try {
            InetAddress inetAddress = InetAddress.getByName(centralAddress);
            if (inetAddress == null)
                return false;
        } catch (UnknownHostException e) {
            return false;
        }
        return true;
    }

    /**
     * Serialized as the reply body; under Jackson's bean naming the isIsRegistered getter yields a
     * property named isRegistered, and errorCode is always 0 wherever a Response is built here.
     */
    private static class Response {
        private Integer errorCode;
        private boolean isRegistered;
        private boolean canSync;

        public Response(Integer errorCode, boolean isRegistered, boolean canSync) {
            this.errorCode = errorCode;
            this.isRegistered = isRegistered;
            this.canSync = canSync;
        }

        public Integer getErrorCode() {
            return errorCode;
        }

        public void setErrorCode(Integer errorCode) {
            this.errorCode = errorCode;
        }

        public boolean isIsRegistered() {
            return isRegistered;
        }

        public void setIsRegistered(boolean isRegistered) {
            this.isRegistered = isRegistered;
        }

        public boolean isCanSync() {
            return canSync;
        }

        public void setCanSync(boolean canSync) {
            this.canSync = canSync;
        }
    }
}
