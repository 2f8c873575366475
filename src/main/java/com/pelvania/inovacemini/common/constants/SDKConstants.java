/*
 * Holds fingerprint-sensor protocol values together with mutable, process-wide state shared by the
 * capture code. This state includes the device address in use, the image size, the image buffer
 * and the globalControl flag that UpAsyncTask polls to stop its loop.
 */
package com.pelvania.inovacemini.common.constants;

public class SDKConstants {
    public static final int DEFAULT_DEV_ADDR = 0xFFFFFFFF;
    public static int DEV_ADDR;
    public static final int INOVACE_DEV_ADDR = 0xf58b958b;
    public static final int INOVACE_DEV_PASS = 0xf5958b8b;
    public static int IMAGE_X = 256;
    public static int IMAGE_Y = 288;
    /**
     * The buffer is sized once, at class initialisation, to 256 × 288 = 73728 bytes. Assigning
     * IMAGE_X or IMAGE_Y later does not resize it.
     */
    public static byte[] fingerBuf = new byte[IMAGE_X * IMAGE_Y];
    public static int fingerCnt = 1;
    public static int CHAR_BUFFER_A = 0x01;
    public static int CHAR_BUFFER_B = 0x02;
    public static boolean globalControl = true;
    public static int thread_i = 0;
    public static int thread_sum = 0;

    public static final int MAX_LINES = 20;
    public static final int CNT_LINES = 11;
    public static byte[] CONTENT_DATA;
    public static final int PS_OK = 0;
    public static final int PS_NO_FINGER = 2;

}
