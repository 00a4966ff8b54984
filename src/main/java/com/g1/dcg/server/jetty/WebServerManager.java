/*
 * Holds web server settings as plain bean properties: CORS options, the server-version flag,
 * request logging, cache-control headers, file-mapped buffering, directory listing and thread-pool
 * bounds. Only the two thread setters check their input, and each checks against the other bound,
 * so the order of their calls matters.
 */
package com.g1.dcg.server.jetty;

/**
 * Manages configuration of the embedded Jetty web server.
 */
public class WebServerManager {

    // CORS settings
    private boolean corsEnabled;
    private String corsAllowedOrigins;
    private String corsAllowedMethods;
    private String corsAllowedHeaders;
    private int corsPreflighMaxAge;
    private boolean corsAllowCredentials;

    private boolean sendServerVersion;

    // Request Logging
    private boolean requestLoggingEnabled;

    private boolean cacheControlHeadersEnabled;

    // Controls buffering strategy
    private boolean useFileMappedBuffer;

    private boolean allowDirectoryListing;

    // Threading settings
    private int minimumThreads;
    /**
     * Both bounds start at 0, so maximumThreads must be set before minimumThreads:
     * setMinimumThreads(10) with the maximum still 0 throws, while setMaximumThreads(200) followed
     * by setMinimumThreads(10) succeeds.
     */
    private int maximumThreads;

    public WebServerManager() {}

    public boolean isCorsEnabled() {
        return corsEnabled;
    }

    public void setCorsEnabled(boolean corsEnabled) {
        this.corsEnabled = corsEnabled;
    }

    public String getCorsAllowedOrigins() {
        return corsAllowedOrigins;
    }

    public void setCorsAllowedOrigins(String corsAllowedOrigins) {
        this.corsAllowedOrigins = corsAllowedOrigins;
    }

    public String getCorsAllowedMethods() {
        return corsAllowedMethods;
    }

    public void setCorsAllowedMethods(String corsAllowedMethods) {
        this.corsAllowedMethods = corsAllowedMethods;
    }

    public String getCorsAllowedHeaders() {
        return corsAllowedHeaders;
    }

    public void setCorsAllowedHeaders(String corsAllowedHeaders) {
        this.corsAllowedHeaders = corsAllowedHeaders;
    }

    public int getCorsPreflighMaxAge() {
        return corsPreflighMaxAge;
    }

    public void setCorsPreflighMaxAge(int corsPreflighMaxAge) {
        this.corsPreflighMaxAge = corsPreflighMaxAge;
    }

    public boolean isCorsAllowCredentials() {
        return corsAllowCredentials;
    }

    public void setCorsAllowCredentials(boolean corsAllowCredentials) {
        this.corsAllowCredentials = corsAllowCredentials;
    }

    public boolean isSendServerVersion() {
        return sendServerVersion;
    }

    public void setSendServerVersion(boolean sendServerVersion) {
        this.sendServerVersion = sendServerVersion;
    }

    public boolean isRequestLoggingEnabled() {
        return requestLoggingEnabled;
    }

    public void setRequestLoggingEnabled(boolean requestLoggingEnabled) {
        this.requestLoggingEnabled = requestLoggingEnabled;
    }

    public boolean isCacheControlHeadersEnabled() {
        return cacheControlHeadersEnabled;
    }

    public void setCacheControlHeadersEnabled(boolean cacheControlHeadersEnabled) {
        this.cacheControlHeadersEnabled = cacheControlHeadersEnabled;
    }

    public boolean isUseFileMappedBuffer() {
        return useFileMappedBuffer;
    }

    public void setUseFileMappedBuffer(boolean useFileMappedBuffer) {
        this.useFileMappedBuffer = useFileMappedBuffer;
    }

    public boolean isAllowDirectoryListing() {
        return allowDirectoryListing;
    }

    public void setAllowDirectoryListing(boolean allowDirectoryListing) {
        this.allowDirectoryListing = allowDirectoryListing;
    }

    public int getMinimumThreads() {
        return minimumThreads;
    }

    public void setMinimumThreads(int minimumThreads) {
        // Accepts values from 1 up to the current maximum inclusive; with a maximum of 50, the
        // values 1 and 50 pass, while 0 and 51 throw.
        if (minimumThreads < 1 || minimumThreads > this.maximumThreads) {
            throw new IllegalArgumentException("Minimum thread count must be greater than 0 and less than maximumThreads");
        }
        this.minimumThreads = minimumThreads;
    }

    public int getMaximumThreads() {
        return maximumThreads;
    }

    public void setMaximumThreads(int maximumThreads) {
        // Accepts values from the current minimum up to 1000 inclusive, so 1000 passes and 1001
        // throws. With the minimum still 0, even 0 is accepted, and lowering the maximum from 200
        // to 5 while the minimum is 10 throws.
        if (maximumThreads > 1000 || maximumThreads < this.minimumThreads) {
            throw new IllegalArgumentException("Maximum thread count must be greater than minimumThreads and less than 1000");
        }
        this.maximumThreads = maximumThreads;
    }
}
