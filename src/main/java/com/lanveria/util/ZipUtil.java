/*
 * Unpacks every entry of a zip file into a target folder, creating the folders as it goes and
 * returning false on the first I/O error.
 */
package com.lanveria.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Zip archives.
 */
public class ZipUtil
{
    /** Unpacks the archive into destDir; false on any error. */
    public static boolean Unzip(String zipPath, String destDir)
    {
        try (ZipFile zip = new ZipFile(zipPath))
        {
            File dest = new File(destDir);
            byte[] buffer = new byte[8192];
            for (ZipEntry entry : Collections.list(zip.entries()))
            {
                File file = new File(dest, entry.getName());
                // Canonical paths resolve ".." and links, so an entry such as "../x" lands outside
                // destDir and aborts the unpack; the entries already written stay on disk.
                if (!file.getCanonicalFile().toPath().startsWith(dest.getCanonicalFile().toPath()))
                {
                    throw new IOException("Entry outside target folder: " + entry.getName());
                }
                if (entry.isDirectory())
                {
                    file.mkdirs();
                    continue;
                }
                // Parents are created for each file, so archives without separate directory
                // entries still unpack.
                file.getParentFile().mkdirs();
                try (InputStream in = zip.getInputStream(entry); OutputStream out = new FileOutputStream(file))
                {
                    int n;
                    while ((n = in.read(buffer)) > 0)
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
