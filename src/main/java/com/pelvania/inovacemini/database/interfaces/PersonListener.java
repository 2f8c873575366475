package com.pelvania.inovacemini.database.interfaces;

import android.database.Cursor;

import com.pelvania.inovacemini.model.Person;

import java.util.List;

/**
 * Callbacks for person database results. Inserts, updates and deletes each report a message, and
 * reads arrive as one person, a list or a cursor.
 */
public interface PersonListener {
    void onPersonInserted(String message);

    void onPersonReceived(Person person);

    void onPersonListReceived(List<Person> persons);

    void onPersonCursorReceived(Cursor cursor);

    void onPersonUpdated(String message);

    void onPersonDeleted(String message);
}
