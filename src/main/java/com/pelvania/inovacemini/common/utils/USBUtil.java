/*
 * Keeps the current USB device and UsbManager in static fields so other code can share them. Each
 * setter overwrites the previous value, and the getters return null until set.
 */
package com.pelvania.inovacemini.common.utils;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

public class USBUtil {
    private static UsbDevice device;
    private static UsbManager _usbManager;

    public static UsbDevice getDevice() {
        return device;
    }

    public static UsbManager getUsbManager() {
        return _usbManager;
    }

    public static void setDevice(UsbDevice _device) {
        device = _device;
    }

    public static void setUsbManager(UsbManager usbManager) {
        _usbManager = usbManager;
    }
}
