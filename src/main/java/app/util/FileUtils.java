/*
 * Static file helpers: a listing of regular files, HTML-to-styled-text conversion and a
 * byte-for-byte stream copy.
 */
package app.util;

import android.text.Spanned;

import androidx.core.text.HtmlCompat;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * File helpers for the library and the folder migration.
 */
public final class FileUtils {

    private FileUtils() {
    }

    /**
     * @return the folder's regular files, or null when it cannot be listed
     */
    public static File[] listFiles(File dir) {
        // The filter drops subfolders and anything else that is not a regular file.
        return dir.listFiles(File::isFile);
    }

    public static Spanned toStyledText(String html) {
        // Legacy mode separates block elements with blank lines.
        return HtmlCompat.fromHtml(html, HtmlCompat.FROM_HTML_MODE_LEGACY);
    }

    public static void copyFile(File src, File dst) throws IOException {
        // try-with-resources closes both streams even when a read or write throws; the destination
        // is created or overwritten.
        try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dst)) {
            byte[] buffer = new byte[8192];
            int read;
            // Copies in 8 KiB chunks until read returns -1 at end of file.
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
        }
    }
}
