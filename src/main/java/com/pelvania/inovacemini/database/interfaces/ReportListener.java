package com.pelvania.inovacemini.database.interfaces;

import android.database.Cursor;

import com.pelvania.inovacemini.model.Report;

import java.util.List;

/**
 * Callbacks for report database results: a message after an insert, update or delete, and reads as
 * a list or a cursor.
 */
public interface ReportListener {
    void onReportInserted(String message);

    void onReportListReceived(List<Report> reports);

    void onReportCursorReceived(Cursor cursor);

    void onReportUpdated(String message);

    void onReportDeleted(String message);
}
