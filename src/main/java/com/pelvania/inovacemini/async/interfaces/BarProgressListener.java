/*
 * Callback that receives a single integer progress value.
 */
package com.pelvania.inovacemini.async.interfaces;

public interface BarProgressListener {
    public void onBarProgressReceived(int value);
}
