/*
 * Callback that the row adapters call with an item's id when a row is clicked.
 */
package com.pelvania.inovacemini.adapters;

public interface ItemClickListener {
    void onClick(int id);
}
