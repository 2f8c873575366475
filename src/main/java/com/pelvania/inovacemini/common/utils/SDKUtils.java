/*
 * Talks to the device through SDKFunctions and saves captured image data. The three-argument
 * getUserContent turns the device's index table, a 32-byte bitmap, into a list of occupied
 * indexes. The two-argument overload passes one index and a buffer to PSReadIndexTable_2. WriteBmp
 * wraps raw one-byte-per-pixel data in a 1078-byte header and writes it to a private file. Each
 * method returns a negative int on failure and 0 on success.
 */
package com.pelvania.inovacemini.common.utils;

import android.content.Context;

import com.pelvania.inovacemini.common.constants.SDKConstants;
import com.pelvania.inovacemini.sdk_tools.SDKFunctions;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class SDKUtils {
    /**
     * Reads the 32-byte index table and lists every set bit as a user index. Fills szMaxSize[0]
     * with the highest index (0 if none), iUsedSize[0] with the count, and personNumber with the
     * indexes. Returns -1 and leaves the outputs untouched if the read fails.
     */
    public static int getUserContent(int[] szMaxSize, byte[] personNumber, int[] iUsedSize)
    {
        byte[] indexTable = new byte[32];
        // 32 bytes of 8 bits each give at most 256 set bits, which is why this array has 256
        // entries.
        int[] intPerson = new int[256];
        int rv;
        rv = SDKFunctions.getInstance().PSReadIndexTable(SDKConstants.DEV_ADDR, 0, indexTable);
        if (rv != SDKConstants.PS_OK)
        {
            return -1;//读取索引表失败
        }
        else
        {
            int userIndex = 0;
            int maxSize = 0;
            int usedCount = 0;
            for(int index=0;index<32;index++)
            {
                byte content = indexTable[index];
                int tmp = index*8;
                if(content != 0)
                {
                    byte value = (byte) 0x01;
                    // Bits are tested lowest first. For example, byte 2 holding 0x05 has bits 0
                    // and 2 set, giving indexes 16 and 18.
                    for(int index2=0;index2<8;index2++)
                    {
                        if((value & content) != 0)
                        {
                            userIndex = tmp + index2;
                            intPerson[usedCount++] = userIndex;
                            if(userIndex > maxSize)
                            {
                                maxSize = userIndex;
                            }
                        }
                        // After bit 6, value becomes (byte)0x80, which is negative. The AND still
                        // works because content is sign-extended the same way, so the result is
                        // nonzero only when content's bit 7 is set.
                        value = (byte) (value<<1);
                    }
                }
            }
            szMaxSize[0] = maxSize;
            iUsedSize[0] = usedCount;
            for(int index=0;index<usedCount;index++)
            {
                // Indexes above 127 become negative Java bytes. personNumber needs room for up to
                // 256 entries.
                personNumber[index] = (byte)intPerson[index];
            }
        }
        // 0 is returned even when no bit is set; the caller then sees 0 in iUsedSize[0].
        return 0;
    }

    public static int getUserContent(int nPersonNumber, byte[] pTempletBuffer)
    {
        int rv = 0;
        // Any status other than PS_OK becomes -1; what lands in pTempletBuffer is decided by the
        // device call.
        rv = SDKFunctions.getInstance().PSReadIndexTable_2(SDKConstants.DEV_ADDR, nPersonNumber, pTempletBuffer);
        if (rv != SDKConstants.PS_OK)
        {
            return -1;//读取模板失败
        }
        return 0;
    }

    public static int WriteBmp(Context context, byte[] bmpData)
    {
        FileOutputStream fos = null;
        final String fileName = "finger.bmp";
        try
        {
            // MODE_PRIVATE replaces any earlier finger.bmp in the app's internal files directory
            // on each call.
            fos = context.openFileOutput(fileName, context.MODE_PRIVATE);
        }
        catch(FileNotFoundException e)
        {
            return -100;//文件创建失败
        }
        // The buffer holds one byte per pixel after the 1078-byte header. If IMAGE_X and IMAGE_Y
        // were 100, it would be 1078 + 10000 = 11078 bytes.
        byte[] bmpFile = new byte [1078 + SDKConstants.IMAGE_X* SDKConstants.IMAGE_Y];
        byte[] header = new byte[1078];
        byte[] tmp = {
                0x42, 0x4d, 0x00, 0x00, 0x00, 0x00,
                0x00, 0x00, 0x00, 0x00, 0x36, 0x04, 0x00, 0x00,
                0x28, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
                0x00, 0x00, 0x00, 0x00, 0x01, 0x00, 0x08, 0x00,
                0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
                0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
                0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
                0x00 };
        // Bytes past tmp.length stay 0 until the size fields and palette below fill them.
        System.arraycopy(tmp, 0, header, 0, tmp.length);
        int i = 0;
        int k = 0;
        i = SDKConstants.IMAGE_X;
        // Writes IMAGE_X lowest byte first into bytes 18 to 21; for example, 300 (0x12C) becomes
        // 0x2C, 0x01, 0x00, 0x00. Bytes 22 to 25 get IMAGE_Y the same way.
        header[18] =(byte) (i & 0xff);
        i = i>>8;
        header[19] =(byte) (i & 0xff);
        i = i>>8;
        header[20] =(byte) (i & 0xff);
        i = i>>8;
        header[21] =(byte) (i & 0xff);

        k = SDKConstants.IMAGE_Y;
        header[22] =(byte) (k & 0xff);
        k = k>>8;
        header[23] =(byte) (k & 0xff);
        k = k>>8;
        header[24] =(byte) (k & 0xff);
        k = k>>8;
        header[25] =(byte) (k & 0xff);

        // Grayscale palette: 256 BGRA entries
        int ir = 0;
        // 54 + 256 × 4 = 1078, so ir runs from 0 to 255. Each entry holds the same level in its
        // first three bytes; for example, the entry at offset 58 is 1, 1, 1, 0.
        for(int index=54; index<1078; index=index+4)
        {

            header[index+2] = (byte) ir;
            header[index+1] = (byte) ir;
            header[index] = (byte) ir;
            header[index+3] = (byte) 0x00;
            ir++;
        }
        System.arraycopy(header, 0, bmpFile, 0, header.length);
        // Copies exactly IMAGE_X × IMAGE_Y bytes. Extra bytes in bmpData are ignored, and a
        // shorter array throws ArrayIndexOutOfBoundsException.
        System.arraycopy(bmpData, 0, bmpFile, 1078, SDKConstants.IMAGE_X* SDKConstants.IMAGE_Y);
        try {
            fos.write(bmpFile);
        } catch (IOException e) {
            // The stream is closed after a failed write so the file handle is released. A second
            // error during that close is ignored, and -101 is still returned.
            try {
                fos.close();
            } catch (IOException e1) {
            }
            return -101;//写入文件错误
        }
        try {
            fos.close();
        } catch (IOException e) {
            return -102;//关闭文件错误
        }
        return 0;
    }

}
