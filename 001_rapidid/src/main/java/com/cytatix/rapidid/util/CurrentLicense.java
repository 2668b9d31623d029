/*
 * Keeps the license state in static fields shared by all callers: the parsed License and flags for
 * active, invalid signature and expired. verifyStoredLicense reads the Base64 license and
 * signature files from the configured license directory and checks the SHA256withRSA signature
 * with the key that readX509PublicKey takes from certificate.pem. It then parses the JSON and
 * checks host id and expiry date. validateNewLicense applies the same signature check to strings
 * passed in and, on success, writes them to those two files so a later verifyStoredLicense finds
 * them.
 */
package com.cytatix.rapidid.util;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.cytatix.rapidid.bean.License;
import com.cytatix.rapidid.config.AppConfig;
import com.cytatix.rapidid.context.GlobalContext;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.Base64;
import java.util.Date;
import java.util.UUID;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CurrentLicense {
	private static final Logger logger = LoggerFactory.getLogger(CurrentLicense.class);
	public static final String LICENSE_FILE = "license.lic";
	public static final String SIGNATURE_FILE = "signature.sig";
	
	
	/**
	 * Starts as an empty License whose type the missing-file branches set to "free"; a
	 * successfully parsed license replaces the whole object.
	 */
	private static License license = new License();

	/**
	 * Only the verification methods set these; invalidSignature is never set back to false once a
	 * check fails.
	 */
	private static boolean activatedLicense = false;
	private static boolean invalidSignature = false;
	private static boolean expiredLicense = false;
	

	/**
	 * @return the invalidSignature
	 */
	public static boolean isInvalidSignature() {
		return invalidSignature;
	}

	/**
	 * @return the activatedLicense
	 */
	public static boolean isLicenseActive() {
		return activatedLicense;
	}

	public static boolean isExpiredLicense() {
		return expiredLicense;
	}

	/**
	 * @return the license
	 */
	public static License getLicense() {
		return license;
	}

	public static void verifyStoredLicense() {
		String licenseDir = AppConfig.getAppConfig().getLicenseDirectory();
		
		// Either file missing leaves the license in free mode with every flag unchanged, which
		// callers can tell apart from a failed check.
		File licenseFile = FileUtils.getFile(licenseDir + "/" + LICENSE_FILE);
		if(!licenseFile.exists()) {
			CurrentLicense.license.setLicenseType("free");
			return;
		}
		
		File signatureFile = FileUtils.getFile(licenseDir + "/" + SIGNATURE_FILE);
		if(!signatureFile.exists()) {
			CurrentLicense.license.setLicenseType("free");
			return;
		}
		
		byte[] encodedLicense = null;
		// Read failures only log and return, so no flag changes and the license keeps its previous
		// state.
		try {
			FileInputStream fis = new FileInputStream(licenseFile);
			encodedLicense = fis.readAllBytes();	
			fis.close();
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			return;
		}
		byte[] encodedSignature = null;
		try {
			FileInputStream fis= new FileInputStream(signatureFile);
			encodedSignature = fis.readAllBytes();
			fis.close();
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			return;
		}
		// The file holds Base64 text and the signature covers the decoded JSON bytes; input that
		// is not valid Base64 throws IllegalArgumentException out of this method.
		byte[] decodedLicense = Base64.getDecoder().decode(encodedLicense);
		
		boolean signatureVerified = false;
		
		// A failure loading the certificate, a malformed signature or any other verification error
		// is treated as an invalid signature.
		try {
			PublicKey publicCert = readX509PublicKey();
			Signature signature = Signature.getInstance("SHA256withRSA");
			signature.initVerify(publicCert);
			signature.update(decodedLicense);
			signatureVerified = signature.verify(Base64.getDecoder().decode(encodedSignature));
		} catch (Exception e) {
			CurrentLicense.invalidSignature = true;
			logger.error(e.getMessage(), e);
			return;
		}

		if (!signatureVerified) {
			CurrentLicense.invalidSignature = true;
			logger.error("Signature does not match data");
			return;
		}

		ObjectMapper mapper = new ObjectMapper();
		// A parse failure is only logged; the assignment does not happen and license keeps its
		// earlier object.
		try {
			CurrentLicense.license = mapper.readValue(decodedLicense, License.class);
		} catch (IOException e) {
			logger.error(e.getMessage(), e);
		}

		// Jackson returns null when the JSON text is just null.
		if (CurrentLicense.license == null) {
			logger.error("License is null, invalid");
			return;
		}
		
		Process process = null;
		// A missing host id and a host mismatch are both reported through invalidSignature, so
		// callers see them as a bad signature.
		UUID hostId = GlobalContext.getGlobalContext().getHostId(); 
		if (hostId == null) {
			logger.error("Host id is null license cannot be verified!");
			CurrentLicense.invalidSignature = true;
			return;
		}
		if (!hostId.equals( UUID.fromString( CurrentLicense.license.getHostId() ))) {
			logger.error("Host id is different from the current license!");
			CurrentLicense.invalidSignature = true;
			return;
		}
	
		// Date.after is strict, so an expiry equal to now counts as expired; an expired license is
		// still marked active below, so callers check both flags.
		if (CurrentLicense.license.getExpiryDate().after(new Date())) {
			CurrentLicense.expiredLicense = false;
		} else {
			CurrentLicense.expiredLicense = true;
		}

		CurrentLicense.activatedLicense = true;
	}

	/**
	 * Reads certificate.pem from the license directory, strips the PEM markers, decodes the Base64
	 * body and returns the certificate's RSA public key.
	 */
	public static RSAPublicKey readX509PublicKey() throws Exception {
		String signatureFile = "/certificate.pem";
		String key = new String(Files.readAllBytes(Path.of(AppConfig.getAppConfig().getLicenseDirectory() + signatureFile )));
		
		// Removing the markers and line breaks leaves one Base64 string; any other text left in
		// the file makes the decode fail.
		String publicKeyPEM = key.replaceAll("\r","").replace("\n","").replace("-----BEGIN CERTIFICATE-----", "").replace("-----END CERTIFICATE-----", "");
		byte[] decodedCert = Base64.getDecoder().decode(publicKeyPEM.getBytes(StandardCharsets.UTF_8));
		
		CertificateFactory certFactory= CertificateFactory.getInstance("X.509");
        InputStream in = new ByteArrayInputStream(decodedCert);
        X509Certificate certificate = (X509Certificate)certFactory.generateCertificate(in);
        // A certificate with a non-RSA key makes this cast throw ClassCastException, which both
        // callers catch as an invalid signature.
        RSAPublicKey publicKey = (RSAPublicKey)certificate.getPublicKey();
        return publicKey;
	}

	/**
	 * Verifies a Base64 license and Base64 signature as verifyStoredLicense does, then stores the
	 * two strings unchanged so the stored check can repeat later.
	 */
	public static boolean validateNewLicense(String endcodedLicenseString, String encodedSignatureString) {
		
		logger.debug("License data received");
		logger.debug("License sign : {}", encodedSignatureString);
		
		// Bad Base64 in either argument throws IllegalArgumentException to the caller before any
		// flag changes.
		byte[] decodedLicense = Base64.getDecoder().decode(endcodedLicenseString.getBytes());
		byte[] decodedSignature = Base64.getDecoder().decode(encodedSignatureString);
		
		logger.debug("License decoded");
		
		boolean verified = false;

		try {
			PublicKey publicCert = readX509PublicKey();
			Signature signature = Signature.getInstance("SHA256withRSA");
			signature.initVerify(publicCert);
			signature.update(decodedLicense);
			verified = signature.verify(decodedSignature);
		} catch (Exception e) {
			CurrentLicense.invalidSignature = true;
			logger.error(e.getMessage(), e);
			return false;
		}

		if (!verified) {
			CurrentLicense.invalidSignature = true;
			logger.error("Signature does not match data");
			return false;
		}

		// No host id or expiry check runs on this path; the flags are set directly once both files
		// are written.
		ObjectMapper mapper = new ObjectMapper();		
		try {
			CurrentLicense.license = mapper.readValue(decodedLicense, License.class);
		} catch (IOException e) {
			logger.error(e.getMessage(), e);
		}

		String licenseDir = AppConfig.getAppConfig().getLicenseDirectory();
		
		File licenseFile = FileUtils.getFile(licenseDir + "/" + LICENSE_FILE);
		// A write failure is rethrown as RuntimeException, leaving the activation flags below
		// unchanged.
		try {
			Files.writeString(licenseFile.toPath(), endcodedLicenseString, StandardCharsets.UTF_8);
		} catch (IOException e) {
			logger.error(e.getMessage(), e);
			throw new RuntimeException(e);
		}
		 
		File signatureFile = FileUtils.getFile(licenseDir + "/" + SIGNATURE_FILE);
		try {
			Files.writeString(signatureFile.toPath(), encodedSignatureString, StandardCharsets.UTF_8);
		} catch (IOException e) {
			logger.error(e.getMessage(), e);
			throw new RuntimeException(e);
		}


		CurrentLicense.expiredLicense = false;
		CurrentLicense.activatedLicense = true;
		return activatedLicense;
	}
}
