/*
 * Callback for status and error text, such as "Upload: Start".
 */
package com.pelvania.inovacemini.async.interfaces;

public interface LogMsgListener {
    public void onMsgReceived(String msg);
}
