// Stand-in for the USB fingerprint sensor's SDK, used here because the device cannot be had.
// It keeps the sensor in memory, as far as the app's callers use it. Every call returns 0 on
// success or a non-zero error code, which synoprintf() repeats; the address passed in is not
// checked. The sensor's state is static, so it outlives setInstance(null) as a device's would.
package com.pelvania.inovacemini.sdk_tools;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.pelvania.inovacemini.common.constants.SDKConstants;
import com.pelvania.inovacemini.common.utils.USBUtil;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

public class SDKFunctions {
    private static final int OK = SDKConstants.PS_OK;
    private static final int ERR_DEVICE = 1;
    private static final int NO_FINGER = SDKConstants.PS_NO_FINGER;
    private static final int ERR_NO_IMAGE = 3;
    private static final int ERR_NO_MATCH = 9;
    private static final int ERR_MERGE = 10;
    private static final int ERR_EMPTY = 12;
    private static final int ERR_PASSWORD = 19;
    private static final int ERR_PARAM = 26;

    private static final int SLOTS = 1000;
    private static final int TEMPLATE_SIZE = 512;
    private static final int PAGE_SIZE = 32;
    private static final int NOTEPAD_PAGES = 16;

    private static final byte[][] slots = new byte[SLOTS][];
    private static final byte[][] charBuffers = new byte[3][];
    private static final byte[][] notepad = new byte[NOTEPAD_PAGES][PAGE_SIZE];
    private static final AtomicReference<byte[]> placedFinger = new AtomicReference<>();
    private static byte[] capturedImage;
    private static byte[] password = new byte[4];
    private static int address = SDKConstants.DEFAULT_DEV_ADDR;

    private static SDKFunctions instance;

    private int lastError = OK;

    public static synchronized SDKFunctions getInstance() {
        if (instance == null) {
            instance = new SDKFunctions();
        }
        return instance;
    }

    public static synchronized void setInstance(SDKFunctions sdk) {
        instance = sdk;
    }

    /**
     * Places a finger with the given image (cut or padded to IMAGE_X * IMAGE_Y bytes). Only the
     * next PSGetImage sees it; after that the finger counts as lifted. Safe from any thread.
     */
    public static void touch(byte[] image) {
        placedFinger.set(Arrays.copyOf(image, SDKConstants.IMAGE_X * SDKConstants.IMAGE_Y));
    }

    /** 0 when USBUtil's device is set, still attached and permitted. */
    public int UsbOpen() {
        UsbManager manager = USBUtil.getUsbManager();
        UsbDevice device = USBUtil.getDevice();
        if (manager == null || device == null || !manager.getDeviceList().containsValue(device)
                || !manager.hasPermission(device)) {
            return result(ERR_DEVICE);
        }
        return result(OK);
    }

    public int CloseCard(int handle) {
        return result(OK);
    }

    public int synoprintf() {
        return lastError;
    }

    public int PSReadSystemParam(int addr, byte param) {
        return result(OK);
    }

    /** Checks the factory password, four zero bytes. */
    public int PSword() {
        return PSword(new byte[4]);
    }

    public int PSword(byte[] pwd) {
        return result(Arrays.equals(password, pwd) ? OK : ERR_PASSWORD);
    }

    public int PSSetPwd(int addr, byte[] pwd) {
        if (pwd.length != 4) {
            return result(ERR_PARAM);
        }
        password = pwd.clone();
        return result(OK);
    }

    public int PSSetDeviceAddress(int addr, int newAddr) {
        address = newAddr;
        return result(OK);
    }

    /** Bit n of table[i] is set when slot page * 256 + i * 8 + n holds a template. */
    public int PSReadIndexTable(int addr, int page, byte[] table) {
        if (page < 0 || page * 256 >= SLOTS || table.length < PAGE_SIZE) {
            return result(ERR_PARAM);
        }
        for (int i = 0; i < PAGE_SIZE; i++) {
            int bits = 0;
            for (int n = 0; n < 8; n++) {
                int slot = page * 256 + i * 8 + n;
                if (slot < SLOTS && slots[slot] != null) {
                    bits |= 1 << n;
                }
            }
            table[i] = (byte) bits;
        }
        return result(OK);
    }

    /** Writes a 32-byte notepad page. */
    public int PSWriteIndexTable(int addr, int page, byte[] data) {
        if (page < 0 || page >= NOTEPAD_PAGES || data.length < PAGE_SIZE) {
            return result(ERR_PARAM);
        }
        System.arraycopy(data, 0, notepad[page], 0, PAGE_SIZE);
        return result(OK);
    }

    /** Reads a 32-byte notepad page into data and into a new SDKConstants.CONTENT_DATA. */
    public int PSReadIndexTable_2(int addr, int page, byte[] data) {
        if (page < 0 || page >= NOTEPAD_PAGES || data.length < PAGE_SIZE) {
            return result(ERR_PARAM);
        }
        System.arraycopy(notepad[page], 0, data, 0, PAGE_SIZE);
        SDKConstants.CONTENT_DATA = notepad[page].clone();
        return result(OK);
    }

    /** Captures the finger placed by touch(), or returns PS_NO_FINGER when there is none. */
    public int PSGetImage(int addr) {
        byte[] image = placedFinger.getAndSet(null);
        if (image == null) {
            return result(NO_FINGER);
        }
        capturedImage = image;
        return result(OK);
    }

    public int PSUpImage(int addr, byte[] image) {
        if (capturedImage == null) {
            return result(ERR_NO_IMAGE);
        }
        if (image.length < capturedImage.length) {
            return result(ERR_PARAM);
        }
        System.arraycopy(capturedImage, 0, image, 0, capturedImage.length);
        return result(OK);
    }

    /** The feature is the image's SHA-256 digest repeated to 512 bytes. */
    public int PSGenChar(int addr, int buffer) {
        if (!isBuffer(buffer)) {
            return result(ERR_PARAM);
        }
        if (capturedImage == null) {
            return result(ERR_NO_IMAGE);
        }
        byte[] digest;
        try {
            digest = MessageDigest.getInstance("SHA-256").digest(capturedImage);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        byte[] feature = new byte[TEMPLATE_SIZE];
        for (int i = 0; i < TEMPLATE_SIZE; i++) {
            feature[i] = digest[i % digest.length];
        }
        charBuffers[buffer] = feature;
        return result(OK);
    }

    /** Leaves the template in buffer 1; fails when buffers 1 and 2 differ. */
    public int PSRegModule(int addr) {
        if (charBuffers[1] == null || charBuffers[2] == null) {
            return result(ERR_EMPTY);
        }
        return result(Arrays.equals(charBuffers[1], charBuffers[2]) ? OK : ERR_MERGE);
    }

    public int PSStoreChar(int addr, int buffer, int slot) {
        if (!isBuffer(buffer) || !isSlot(slot)) {
            return result(ERR_PARAM);
        }
        if (charBuffers[buffer] == null) {
            return result(ERR_EMPTY);
        }
        slots[slot] = charBuffers[buffer].clone();
        return result(OK);
    }

    public int storeChar(int addr, int buffer, int slot) throws IOException {
        return PSStoreChar(addr, buffer, slot);
    }

    /** Puts the first slot from startSlot to startSlot + count - 1 matching the buffer in score[0]. */
    public int PSSearch(int addr, int buffer, int startSlot, int count, int[] score) {
        if (!isBuffer(buffer)) {
            return result(ERR_PARAM);
        }
        if (charBuffers[buffer] == null) {
            return result(ERR_EMPTY);
        }
        for (int slot = Math.max(startSlot, 0); slot < startSlot + count && slot < SLOTS; slot++) {
            if (Arrays.equals(slots[slot], charBuffers[buffer])) {
                score[0] = slot;
                return result(OK);
            }
        }
        return result(ERR_NO_MATCH);
    }

    public int loadChar(int addr, int buffer, int slot) {
        if (!isBuffer(buffer) || !isSlot(slot)) {
            return result(ERR_PARAM);
        }
        if (slots[slot] == null) {
            return result(ERR_EMPTY);
        }
        charBuffers[buffer] = slots[slot].clone();
        return result(OK);
    }

    /** Copies the first length bytes of the buffer into data. */
    public int upChar(int addr, int buffer, byte[] data, int length) {
        if (!isBuffer(buffer) || !fits(data, length)) {
            return result(ERR_PARAM);
        }
        if (charBuffers[buffer] == null) {
            return result(ERR_EMPTY);
        }
        System.arraycopy(charBuffers[buffer], 0, data, 0, length);
        return result(OK);
    }

    /** Fills the buffer with the first length bytes of data, padded with zeros. */
    public int downChar(int addr, int buffer, byte[] data, int length) {
        if (!isBuffer(buffer) || !fits(data, length)) {
            return result(ERR_PARAM);
        }
        byte[] template = new byte[TEMPLATE_SIZE];
        System.arraycopy(data, 0, template, 0, length);
        charBuffers[buffer] = template;
        return result(OK);
    }

    public int PSDeleteChar(int addr, int slot) {
        if (!isSlot(slot)) {
            return result(ERR_PARAM);
        }
        slots[slot] = null;
        return result(OK);
    }

    public int PSEmpty(int addr) {
        Arrays.fill(slots, null);
        return result(OK);
    }

    private int result(int code) {
        lastError = code;
        return code;
    }

    private static boolean isBuffer(int buffer) {
        return buffer == 1 || buffer == 2;
    }

    private static boolean isSlot(int slot) {
        return slot >= 0 && slot < SLOTS;
    }

    private static boolean fits(byte[] data, int length) {
        return length > 0 && length <= TEMPLATE_SIZE && data.length >= length;
    }
}
