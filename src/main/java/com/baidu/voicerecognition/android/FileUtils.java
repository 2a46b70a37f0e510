/*
 * Stores strings in the app's private files directory as Base64 text of their UTF-8 bytes and
 * reads them back, with small helpers to delete, rename, size and test those files. Writes and
 * reads lock on the class, so a read never overlaps a write. Every failure is swallowed and shows
 * up only as false, an empty string or zero.
 */
package com.baidu.voicerecognition.android;

import android.content.Context;

import com.baidu.android.common.security.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

final class FileUtils {

    /**
     * Returns true only after the encoded text has been written; a null or empty name or content
     * writes nothing and returns false, and any I/O exception also yields false.
     */
    public static boolean writeStringToFile(Context context, String file, String content) {
        boolean isSucc = false;
        if (file != null && content != null && file.length() != 0 && content.length() != 0) {
            synchronized (FileUtils.class) {
                FileOutputStream out = null;
                try {
                    // MODE_PRIVATE replaces any existing content.
                    out = context.openFileOutput(file, Context.MODE_PRIVATE);
                    // The Base64 text, not the raw content, is what lands on disk, and
                    // readStringFromFile decodes it back, so files written any other way will not
                    // read back correctly.
                    out.write(Base64.encode(content.getBytes("utf-8"), "utf-8").getBytes());
                    isSucc = true;
                } catch (FileNotFoundException e) {
                } catch (IOException e) {

                } finally {
                    if (out != null) {
                        try {
                            out.close();
                        } catch (IOException e) {
                        }
                    }
                }
            }
        }
        return isSucc;
    }

    /**
     * Returns "" for a blank name, a missing file or any I/O failure, so callers cannot tell a
     * missing file from an empty one.
     */
    public static String readStringFromFile(Context context, String fileName) {
        if (fileName == null || fileName.length() == 0) {
            return "";
        }
        synchronized (FileUtils.class) {
            File file = context.getFileStreamPath(fileName);
            if (!file.exists()) {
                return "";
            }
            FileInputStream in = null;

            try {
                in = new FileInputStream(file);
                // The buffer is sized to the file's length and filled by a single read call before
                // decoding.
                byte[] data = new byte[(int) file.length()];
                in.read(data);
                return new String(Base64.decode(data), "utf-8");
            } catch (FileNotFoundException e) {
                return "";
            } catch (IOException e) {
                return "";
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException ioexception) {
                    }
                }
            }
        }

    }

    /**
     * Does nothing for a blank name or a missing file; whether the delete succeeded is not
     * reported.
     */
    public static void deleteFile(Context context, String fileName) {
        if (fileName == null || fileName.length() == 0) {
            return;
        }
        File file = context.getFileStreamPath(fileName);
        if (file.exists()) {
            file.delete();
        }
    }

    /**
     * Renames within the app's private files directory; nothing happens if either name is blank or
     * the old file is missing, and the outcome is not reported.
     */
    public static void renameFile(Context context, String oldfileName, String newfileName) {
        if (oldfileName == null || newfileName == null || oldfileName.length() == 0 || newfileName.length() == 0) {
            return;
        }
        File file = context.getFileStreamPath(oldfileName);
        if (file.exists()) {
            file.renameTo(context.getFileStreamPath(newfileName));
        }

    }

    /**
     * A blank name, a missing file and an empty file all give 0.
     */
    public static long getFileSize(Context context, String fileName) {
        if (fileName == null || fileName.length() == 0) {
            return 0L;
        }
        File file = context.getFileStreamPath(fileName);
        if (file.exists()) {
            return file.length();
        } else {
            return 0L;
        }
    }

    public static boolean fileExists(Context context, String fileName) {
        if (fileName == null || fileName.length() == 0) {
            return false;
        }
        File file = context.getFileStreamPath(fileName);
        return file.exists();
    }

    /**
     * Only static helpers, so instances are never needed.
     */
    private FileUtils() {
    }

}
