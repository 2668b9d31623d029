/*
 * Exposes the license state held by CurrentLicense and drives activation against a remote license
 * server. getLicense reports status by checking signature, activation and expiry in that order.
 * activate validates the submitted form, adds the host id from GlobalContext and posts the form as
 * JSON with the global auth token. It then hands the signed reply to
 * CurrentLicense.validateNewLicense. Every outcome is returned with HTTP 200: failures carry an
 * ApiError code in the 3000 range, and successes carry a LicenseResponse with error code 0.
 */
package com.cytatix.rapidid.rest;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.cytatix.rapidid.bean.ApiError;
import com.cytatix.rapidid.bean.License;
import com.cytatix.rapidid.bean.LicenseParam;
import com.cytatix.rapidid.bean.LicenseResponse;
import com.cytatix.rapidid.context.GlobalContext;
import com.cytatix.rapidid.util.CurrentLicense;
import com.cytatix.rapidid.util.LicenseServer;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Objects;
import java.util.UUID;

import org.apache.commons.validator.routines.EmailValidator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * LicenseController is Rest Controller class where all license related endpoint are implemented.
 */
@RestController
@RequestMapping("/api")
public class LicenseController {
     private static final Logger logger = LoggerFactory.getLogger(LicenseController.class);
    private final String endPoint = "/license";
    public static final String LICENSE_FREE = "free";
    public static final String LICENSE_PRO = "pro";
    public static final String LICENSE_PRO_PLUS = "pro+";
    /**
     * Supplies the license server base URL, to which activation appends /activate.
     */
    private final LicenseServer licenseServer;

    public LicenseController(LicenseServer licenseServer){
        this.licenseServer = licenseServer;
    }
    /**
     * This gives the user license details.
     * @return
     */
    @GetMapping("/license")
    public ResponseEntity<?> getLicense() {
        // Order matters: an invalid signature is reported as 3001 even when the license is also
        // inactive or expired. An inactive license is reported as 3004 before expiry (3002) is
        // checked.
        if(CurrentLicense.isInvalidSignature()){
            ApiError ae = new ApiError();
            ae.setErrorCode(3001);
            ae.setDescription("invalid signature");
            return ResponseEntity.ok(ae);
        } else if(!CurrentLicense.isLicenseActive()){
           ApiError ae = new ApiError();
           ae.setErrorCode(3004);
           ae.setDescription("not activated");
            return ResponseEntity.ok(ae);
        } else if(CurrentLicense.isExpiredLicense()){
            ApiError ae = new ApiError();
            ae.setErrorCode(3002);
            ae.setDescription("license expired");
            return ResponseEntity.ok(ae);
        }
        LicenseResponse licenseResponse = new LicenseResponse();
        setLicenseResponse(licenseResponse, CurrentLicense.getLicense());
        return ResponseEntity.ok(licenseResponse);
    }
    /**
     * This is to activate user license.
     * @param param
     * @return
     */
    @PostMapping("/activate")
    public ResponseEntity<?> activate(@RequestBody LicenseParam param) {
        // Activation is refused with 3010 while a license is active, before any input is checked.
        if(CurrentLicense.isLicenseActive()){
            logger.error("License already activated");
            return ResponseEntity.ok(getApiError(3010, "License already activated"));
        }
        // All checks run before the result is acted on, so one 3005 reply covers any mix of empty
        // names, a bad email, or a missing or non-UUID key.
        Boolean validData = true;
        if(param.getFirstName().isEmpty()){
            validData = false;
        }
        if(param.getLastName().isEmpty()){
            validData = false;
        }
        if(!EmailValidator.getInstance().isValid(param.getEmail())){
            validData = false;
        }
        if(param.getLicenseKey() == null || param.getLicenseKey().toString().isEmpty()){
            validData = false;
        }
        try {
            // The key must parse as a UUID string; String.valueOf turns a null key into "null",
            // which fails here as well.
            UUID.fromString(String.valueOf(param.getLicenseKey()));
        } catch (IllegalArgumentException e) {
            validData = false;
            logger.error("Invalid license key format : {}",param.getLicenseKey());
        }
        if(!validData){
            logger.error("3005 - Invalid Data found");
            return ResponseEntity.ok(getApiError(3005,"Invalid Data found"));
        }
        // Objects.toString with a null default keeps a missing host id null instead of the text
        // "null", so the check below answers it with 3006.
        String hostId = Objects.toString(GlobalContext.getGlobalContext().getHostId(), null);
        if(hostId != null && !hostId.isEmpty()){
            param.setHostId(hostId);
        } else{
            logger.error("3006 - Host id not found");
            return ResponseEntity.ok(getApiError(3006,"Host id not found"));
        }
        final ObjectMapper objectMapper = new ObjectMapper();
        String body = null;
        try {
            // The param, now including the host id, becomes the JSON request body; a serialization
            // failure gives 3007.
            body = objectMapper.writeValueAsString(param);
        } catch (JsonProcessingException e) {
            logger.error(e.getMessage(),e);
            return ResponseEntity.ok(getApiError(3007, "Parsing license failed"));
        }
        HttpClient client = HttpClient.newHttpClient();
        HttpRequest request  = null;
        try {
            // The Authorization header carries the token from GlobalContext unchanged.
            request = HttpRequest.newBuilder().POST(HttpRequest.BodyPublishers.ofString(body))
                    .uri(new URI(licenseServer.getLicServerUrl() + "/activate"))
                    .header("Authorization", GlobalContext.getGlobalContext().getAuthToken())
                    .header("Content-type", "application/json")
                    .build();
            HttpResponse<String> response =
                    client.send(request, HttpResponse.BodyHandlers.ofString());
            if(response.statusCode() == 200){
                String responseBody = response.body();
                LicenseData licenseData = objectMapper.readValue(responseBody, LicenseData.class);
                // CurrentLicense decides whether the signed data is accepted; on success the
                // response is built from the license it then holds, and otherwise the reply is
                // 3008.
                boolean activated = CurrentLicense.validateNewLicense(licenseData.getSignedData(), licenseData.getSignature());
                if(activated){
                    LicenseResponse licenseResponse = new LicenseResponse();
                    setLicenseResponse(licenseResponse, CurrentLicense.getLicense());
                    logger.info("License successfully activated");
                    return ResponseEntity.ok(licenseResponse);
                } else {
                   logger.info("License validation failed");
                   logger.debug("Response body : {} ", response.body());
                    return ResponseEntity.ok(getApiError(3008, "License validation failed"));
                }
            } else {
                ApiError apiError = new ApiError();
                // A 500 maps to 3009. Any other non-200 body is read as code:message, so "3011:Key
                // in use" gives code 3011 and message "License Server error - Key in use".
                if(response.statusCode() == 500) {
                    apiError.setErrorCode(3009);
                    apiError.setMessage("License Server error - Internal Server Error");
                } else {
                    String[] errMessage = response.body().split(":");
                    apiError.setErrorCode(Integer.parseInt(errMessage[0]));
                    apiError.setMessage("License Server error - " + errMessage[1]);
                }
                logger.error("License server response: {} {}",response.statusCode(), response.body());
                return ResponseEntity.ok(apiError);
            }
        } catch (URISyntaxException | InterruptedException | IOException e) {
            logger.error(e.getMessage(), e);
            return ResponseEntity.ok(getApiError(3000, "license cannot activate"));
        }
    }

    /**
     * The message goes into both message and description; server errors above use message only.
     */
    public ApiError getApiError(Integer errorCode, String errorMessage) {
        ApiError apiError = new ApiError();
        apiError.setErrorCode(errorCode);
        apiError.setMessage(errorMessage);
        apiError.setDescription(errorMessage);
        return apiError;
    }
    /**
     * This holds license properties using getters and setters methods.
     */
    private static  class LicenseData {
        /**
         * Shape of a successful server reply; signedData and signature are passed unchanged to
         * validateNewLicense.
         */
        private String signature;
        private String signedData;

        public String getSignature() {
            return signature;
        }

        public void setSignature(String signature) {
            this.signature = signature;
        }

        public String getSignedData() {
            return signedData;
        }

        public void setSignedData(String signedData) {
            this.signedData = signedData;
        }
    }
    private void setLicenseResponse(LicenseResponse licenseResponse,License license){
        // Error code 0 marks success for clients that read errorCode from both response kinds. The
        // expired and activated flags are read live from CurrentLicense rather than from the
        // license object.
        licenseResponse.setErrorCode(0);
        licenseResponse.setEmail(license.getEmail());
        licenseResponse.setLicenseKey(license.getLicenseKey());
        licenseResponse.setActivateOn(license.getDateActivated());
        licenseResponse.setExpireOn(license.getExpiryDate());
        licenseResponse.setHostId(license.getHostId());
        licenseResponse.setFirstName(license.getFirstName());
        licenseResponse.setLastName(license.getLastName());
        licenseResponse.setLicenseType(license.getLicenseType());
        licenseResponse.setExpired(CurrentLicense.isExpiredLicense());
        licenseResponse.setActivated(CurrentLicense.isLicenseActive());
    }

}
