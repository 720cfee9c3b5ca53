// Stand-in for the outside library class com.gallery.core.BitmapLoader (not available here):
// copies an image file into a directory under a free name and returns the new path, or null when
// the source is missing.
package com.gallery.core;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class BitmapLoader
{
    public static String saveToDirectory(Context context, String srcPath, String directory) throws IOException
    {
        File src = new File(srcPath);
        if (!src.isFile())
        {
            return null;
        }
        String name = src.getName();
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String ext = dot > 0 ? name.substring(dot) : "";
        File dst = new File(directory, name);
        for (int i = 1; dst.exists(); i++)
        {
            dst = new File(directory, base + "-" + i + ext);
        }
        InputStream in = new FileInputStream(src);
        try
        {
            OutputStream out = new FileOutputStream(dst);
            try
            {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0;)
                {
                    out.write(buffer, 0, n);
                }
            }
            finally
            {
                out.close();
            }
        }
        finally
        {
            in.close();
        }
        return dst.getAbsolutePath();
    }
}
