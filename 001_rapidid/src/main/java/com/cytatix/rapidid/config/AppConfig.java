/*
 * Reads the application's settings from Spring properties: file locations, the IN-predicate entry
 * limit, request parameters, client credentials, server URLs and the version. Each setting is
 * exposed through getters. The constructor saves the bean in a static field, so code that Spring
 * does not manage can reach it through getAppConfig once the container has created the bean.
 */
package com.cytatix.rapidid.config;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class AppConfig {
    /**
     * The export, upload and backup locations are public, so callers can read them directly as
     * well as through their getters.
     */
    @Value("${rpc.export.location}")
    public String exportDirectory;

    @Value("${rpc.upload.location}")
    public String uploadDirectory;

    @Value("${rpc.backup.location}")
    public String backupDirectory;

    @Value("${rpc.config.location}")
    private String configDirectory;

    @Value("${rpc.license.location}")
    private String licenseDirectory;

    /**
     * Boxed Integer filled from the property; callers unbox it themselves.
     */
    @Value("${rpc.query.inpredicate.max-entries}")
    private Integer inPredicateMaxEntries;


    /**
     * Credential and request parameters injected as plain strings and returned unchanged by their
     * getters.
     */
    @Value("${pra.client_secret}")
    private String client_secret;

    @Value("${pra.client_id}")
    private String client_id;
    
    @Value("${pra.production_url}")
    private String production_url;

    @Value("${pra.request.param.type}")
    private String request_type;

    @Value("${pra.request.param.application}")
    private String request_application;

    @Value("${pra.request.param.language}")
    private String request_language;
    
    @Value("${pra.request.param.function}")
    private String request_function;

    @Value("${rpc.backserver.url}")
    private String server_url;

    @Value("${rpc.syncfile.location}")
    private String syncFileDirectory;

    @Value("${rapididpc.version}")
    private String version;

    @Value("${rpc.printtmp.location}")
    private String printTmp;

    /**
     * Holds the single Spring-created instance; it stays null until the container runs the
     * constructor.
     */
    private static AppConfig config = null;

    private AppConfig() {
        config = this;
    }

    /**
     * Returns null if called before Spring has created the bean.
     */
    public static AppConfig getAppConfig() {
        return config;
    }
    public String getExportDirectory() {
        return exportDirectory;
    }

    public String getUploadDirectory() {
        return uploadDirectory;
    }

    public String getBackupDirectory() {
        return backupDirectory;
    }

    public String getConfigDirectory() {
        return configDirectory;
    }

    public Integer getInPredicateMaxEntries() {
        return inPredicateMaxEntries;
    }

    public String getClient_secret() {
        return client_secret;
    }

    public String getClient_id() {
        return client_id;
    }

    public String getProduction_url() {
        return production_url;
    }

    public String getRequest_type() {
        return request_type;
    }

    public String getRequest_application() {
        return request_application;
    }

    public String getRequest_language() {
        return request_language;
    }

    public String getRequest_function() {
        return request_function;
    }

    public String getLicenseDirectory() {
        return licenseDirectory;
    }

    public String getPrintTmp() {
        return printTmp;
    }

    public String getServerUrl() {
        return server_url;
    }

    public String getSyncFileDirectory() {
        return syncFileDirectory;
    }

    public String getVersion() {
        return version;
    }
}
