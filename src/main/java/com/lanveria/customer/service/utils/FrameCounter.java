/*
 * Counts frames by hopping from header byte to header byte after a 6-byte prefix, and returns -1
 * if opening or reading throws.
 */
package com.lanveria.customer.service.utils;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public class FrameCounter {
    public static long countFrames(File file) {
        long frameCount = -1;
        RandomAccessFile f = null;
        try {
            f = new RandomAccessFile(file, "r");
            int frameSizeTable[] = {12, 13, 15, 17, 19, 20, 26, 31, 5, 0, 0, 0, 0, 0, 0, 0};
            int frameStart = 0;
            long fileSize = file.length();
            int cnt = 0;
            frameStart += 6; // skip the 6-byte file header
            byte b[] = new byte[1];
            while (frameStart <= fileSize) {
                f.seek(frameStart);
                int k = f.read(b, 0, 1);
                if (k == 1) {
                    // Bits 3–6 select a table entry, and the mask keeps the index in 0–15 even for
                    // negative bytes. The hop is that entry plus one: 0x3C gives index 7, so the
                    // next header is 32 bytes on.
                    int BitMode = (b[0] >> 3) & 0x0F;
                    frameStart += frameSizeTable[BitMode] + 1;
                    cnt++;
                } else {
                    if (fileSize > 0) {
                        frameCount = (fileSize - 6) / 650;
                    } else {
                        frameCount = 0;
                    }
                    break;
                }
            }
            // Example: a 38-byte file with one 32-byte hop hits end-of-file at 38, giving 1 * 20 +
            // (38 - 6) / 650 = 20. If the last hop overshoots fileSize, frameCount is still -1
            // here.
            frameCount = cnt * 20 + frameCount;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (f != null) {
                try {
                    f.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return frameCount;

    }
}
