package com.pelvania.inovacemini.network;

public class NetworkConstants {
    /**
     * The only place the minimum-version URL is set; GETMinVersion reads it through the getter.
     * The system property inovacemini.minVersionUrl points it at another server.
     */
    private static String minVersionUrl = System.getProperty("inovacemini.minVersionUrl", "https://clients.example/min-version");

    public static String getMinVersionUrl() {
        return minVersionUrl;
    }
}
