/*
 * Callback for the version lookup; receives the parsed Version, or null on failure.
 */
package com.pelvania.inovacemini.network.version;

public interface MinimumVersionResponseListener {
    void onMinimumVersionResponse(Version version);
}
