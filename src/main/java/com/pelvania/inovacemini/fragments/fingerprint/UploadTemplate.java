package com.pelvania.inovacemini.fragments.fingerprint;

/**
 * Implemented by the host so that the fingerprint adapter can request a slot's template.
 */
public interface UploadTemplate {
    /**
     * Triggered when data download from Device is requested
     * @param slotId slot of the fingerprint template on the device
     */
    void onUploadTemplate(int slotId);
}
