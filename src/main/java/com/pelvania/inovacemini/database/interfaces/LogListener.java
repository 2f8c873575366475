package com.pelvania.inovacemini.database.interfaces;

import android.database.Cursor;

import com.pelvania.inovacemini.model.Log;

import java.util.List;

/**
 * Callbacks for log database results: a message after an insert, update or delete, and reads as a
 * list or a cursor.
 */
public interface LogListener {
    void onLogInserted(String message);

    void onLogUpdated(String message);

    void onLogDeleted(String message);

    void onLogListReceived(List<Log> logs);

    void onLogCursorReceived(Cursor cursor);
}
