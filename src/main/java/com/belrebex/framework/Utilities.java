/*
 * Static helpers with no shared state except the id counter. Files groups the archive and move
 * operations, which all stream through the same private copy loop. They report failure by
 * returning false and printing the stack trace rather than by throwing.
 */
package com.belrebex.framework;

import android.content.Context;
import android.text.format.Formatter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/** Helpers shared by the framework: byte sizes for display, unique ids and file archives. */
public final class Utilities {
    /**
     * Starts at 0, so the first id handed out is 1.
     */
    private static final AtomicInteger lastUniqueId = new AtomicInteger();

    public static String formatByteSize(Context context, long bytes) {
        return Formatter.formatShortFileSize(context, bytes);
    }

    /** A process-wide id, increasing on every call. */
    public static int nextUniqueId() {
        // Atomic, so concurrent callers never get the same id. Past Integer.MAX_VALUE the value
        // wraps to Integer.MIN_VALUE.
        return lastUniqueId.incrementAndGet();
    }

    public static final class Files {
        /**
         * Zips paths into zip, each entry named by its file name (every caller passes a null base).
         * With md5 the archive comment is the hex MD5 of the zipped content, else comment.
         */
        public static boolean zipFiles(File zip, String[] paths, String base, String comment, MessageDigest md5) {
            // Two paths with the same file name make putNextEntry throw a ZipException, an
            // IOException, so the call returns false and leaves a partial zip behind.
            try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
                for (String path : paths) {
                    File file = new File(path);
                    String name = file.getName();
                    out.putNextEntry(new ZipEntry(name));
                    InputStream in = new FileInputStream(file);
                    // One digest is shared by every file, so the hash covers all contents in path
                    // order, as if they were concatenated.
                    if (md5 != null) {
                        in = new DigestInputStream(in, md5);
                    }
                    try {
                        copy(in, out);
                    } finally {
                        in.close();
                    }
                    out.closeEntry();
                }
                if (md5 != null) {
                    StringBuilder hex = new StringBuilder();
                    // digest() also resets md5. Each byte prints as two lowercase hex digits (a
                    // byte of -1 gives ff), so the comment is 32 characters.
                    for (byte b : md5.digest()) {
                        hex.append(String.format("%02x", b));
                    }
                    comment = hex.toString();
                }
                // Without md5 and with a null comment, the archive gets no comment at all.
                if (comment != null) {
                    out.setComment(comment);
                }
                return true;
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
        }

        /** Unpacks every entry into destDir; an entry that would land outside destDir fails it. */
        public static boolean unzip(InputStream stream, File destDir) {
            try {
                // The trailing separator stops a sibling such as /data/game2 from matching the
                // root /data/game. An entry that resolves to destDir itself also fails, because
                // its canonical path lacks the separator.
                String root = destDir.getCanonicalPath() + File.separator;
                ZipInputStream in = new ZipInputStream(stream);
                ZipEntry entry;
                while ((entry = in.getNextEntry()) != null) {
                    File out = new File(destDir, entry.getName());
                    // Entries unpacked before the failing one stay on disk.
                    if (!out.getCanonicalPath().startsWith(root)) {
                        return false;
                    }
                    if (entry.isDirectory()) {
                        out.mkdirs();
                        continue;
                    }
                    // The parent folder is created first because entries may list a file before,
                    // or without, its directory.
                    out.getParentFile().mkdirs();
                    try (OutputStream os = new FileOutputStream(out)) {
                        // The ZipInputStream reads only up to the end of the current entry, so
                        // copy stops there and the loop moves on to the next one.
                        copy(in, os);
                    }
                }
                return true;
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
        }

        /** Replaces to with from: a rename, or a copy and delete when renaming fails. */
        public static boolean moveFile(File from, File to) {
            // An existing target is removed first; if it cannot be deleted, nothing is moved.
            if (to.exists() && !to.delete()) {
                return false;
            }
            // renameTo can fail across file systems, which is when the copy below is used.
            if (from.renameTo(to)) {
                return true;
            }
            try (InputStream in = new FileInputStream(from); OutputStream out = new FileOutputStream(to)) {
                copy(in, out);
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
            // The result is whether the source could be deleted after the copy succeeded.
            return from.delete();
        }

        private static void copy(InputStream in, OutputStream out) throws IOException {
            byte[] buffer = new byte[8192];
            int n;
            // read returns -1 at end of stream, which ends the loop.
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        }
    }
}
