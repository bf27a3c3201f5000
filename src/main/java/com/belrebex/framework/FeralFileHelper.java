/*
 * Maps directory number 0, 1 or 2 to a named folder under the app cache and creates that folder on
 * demand. It also turns a file into a content URI under the authority made from the package name
 * plus ".FileProvider".
 */
package com.belrebex.framework;

import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;

public abstract class FeralFileHelper extends FileProvider
{
    public static File getSharingDirectory(FeralGameActivity parent, int directoryID) {
        File result = null;
        switch (directoryID) {
            case 0: {
                result = new File(parent.getCacheDir(), "email_attachments");
                break;
            }
            case 1: {
                result = new File(parent.getCacheDir(), "shared_contents");
                break;
            }
            case 2: {
                result = new File(parent.getCacheDir(), "internal_sync");
                break;
            }
        }
        // An unknown directoryID leaves result null, and a folder that cannot be created also
        // yields null, so callers must check.
        if (result != null && !result.exists()) {
            if (!result.mkdirs()) {
                result = null;
            }
        }
        return result;
    }

    public static Uri getContentUri(final FeralGameActivity activity, final File file)
    {
        // Any failure is printed and returned as null, such as a file outside the provider's
        // configured paths.
        try {
            return FileProvider.getUriForFile(activity, activity.getPackageName() + ".FileProvider", file);
        }
        catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
