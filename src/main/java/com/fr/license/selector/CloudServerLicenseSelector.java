package com.fr.license.selector;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Takes the licence from the cloud licence server whose address the setting
 * {@link #SERVER_URL_PROPERTY} gives.
 */
public class CloudServerLicenseSelector {
    /** System property with the cloud licence server's address. */
    public static final String SERVER_URL_PROPERTY = "license.cloud.url";

    private static final String DEFAULT_SERVER_URL = "http://127.0.0.1:7090/license";

    /**
     * Asks the cloud licence server once; a refusal or an unreachable server is logged and the core
     * context refreshed.
     */
    public static void check() {
        new CloudServerChecker(System.getProperty(SERVER_URL_PROPERTY, DEFAULT_SERVER_URL)).check();
    }

    /**
     * Asks the cloud licence server at one address and hands any error to a CloudServerErrorRefresher.
     */
    static class CloudServerChecker {
        private static final int TIMEOUT_MILLIS = 5000;

        final String serverUrl;

        CloudServerChecker(String serverUrl) {
            this.serverUrl = serverUrl;
        }

        void check() {
            String error;
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(serverUrl).openConnection();
                connection.setConnectTimeout(TIMEOUT_MILLIS);
                connection.setReadTimeout(TIMEOUT_MILLIS);
                try {
                    int status = connection.getResponseCode();
                    // An answer that is no refusal grants nothing here: no licence is taken from it.
                    if (status == HttpURLConnection.HTTP_OK) {
                        return;
                    }
                    error = "Cloud licence server " + serverUrl + " refused: " + status + " " + readBody(connection);
                } finally {
                    connection.disconnect();
                }
            } catch (IOException e) {
                error = "Cloud licence server " + serverUrl + " cannot be reached: " + e;
            }
            new CloudServerErrorRefresher(this, error).run();
        }

        private static String readBody(HttpURLConnection connection) throws IOException {
            InputStream in = connection.getErrorStream();
            if (in == null) {
                return "";
            }
            try (InputStream body = in) {
                return new String(body.readAllBytes(), StandardCharsets.UTF_8);
            }
        }
    }
}
