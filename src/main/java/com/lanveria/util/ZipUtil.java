package com.lanveria.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Zip archives.
 */
public class ZipUtil
{
    /** Unpacks the archive into destDir; false on any error. */
    public static boolean Unzip(String zipPath, String destDir)
    {
        try (InputStream in = new FileInputStream(zipPath); ZipInputStream zip = new ZipInputStream(in))
        {
            File dest = new File(destDir);
            byte[] buffer = new byte[8192];
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null)
            {
                File file = new File(dest, entry.getName());
                if (entry.isDirectory())
                {
                    file.mkdirs();
                    continue;
                }
                file.getParentFile().mkdirs();
                try (OutputStream out = new FileOutputStream(file))
                {
                    int n;
                    while ((n = zip.read(buffer)) > 0)
                    {
                        out.write(buffer, 0, n);
                    }
                }
            }
            return true;
        } catch (IOException e)
        {
            e.printStackTrace();
            return false;
        }
    }
}
