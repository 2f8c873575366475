/*
 * Callback that receives each decoded fingerprint Bitmap, which may be null.
 */
package com.pelvania.inovacemini.async.interfaces;

import android.graphics.Bitmap;

public interface FingerprintImageListener {
    public void onBitmapImageReceived(Bitmap bitmapImage);
}
