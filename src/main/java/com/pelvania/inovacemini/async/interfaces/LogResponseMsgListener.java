/*
 * Callback that receives a single response message string.
 */
package com.pelvania.inovacemini.async.interfaces;

public interface LogResponseMsgListener {
    public void onResponseMsgReceived(String msg);
}
