/*
 * A callback that receives the int id of an item to delete.
 */
package com.pelvania.inovacemini.fragments.person;

public interface DeleteActionListener {
    void onDeleteActionReceived(int id);
}
