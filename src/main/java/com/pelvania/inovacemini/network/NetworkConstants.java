package com.pelvania.inovacemini.network;

public class NetworkConstants {
    /**
     * The only place the minimum-version URL is set; GETMinVersion reads it through the getter.
     */
    private static String minVersionUrl = "https://clients.example/min-version";

    public static String getMinVersionUrl() {
        return minVersionUrl;
    }
}
