// Stand-in for the fingerprint sensor's SDK, used here because the device cannot be had.
package com.pelvania.inovacemini.sdk_tools;

public class Tool {
    /**
     * Eight upper-case hex digits, e.g. 255 gives "000000FF" and -1 gives "FFFFFFFF".
     */
    public static String int2HexStr(int value) {
        return String.format("%08X", value);
    }
}
