/*
 * Callbacks for fingerprint database results. Inserts, updates and deletes each report a message,
 * and reads arrive as one fingerprint, a list or a cursor.
 */
package com.pelvania.inovacemini.database.interfaces;

import android.database.Cursor;

import com.pelvania.inovacemini.model.Fingerprint;

import java.util.List;

public interface FingerprintListener {
    void onFingerprintInserted(String message);

    void onFingerprintReceived(Fingerprint fingerprint);

    void onFingerprintListReceived(List<Fingerprint> fingerprints);

    void onFingerprintCursorReceived(Cursor cursor);

    void onFingerprintUpdated(String message);

    void onFingerprintDeleted(String message);
}
