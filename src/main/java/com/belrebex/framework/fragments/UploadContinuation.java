/*
 * Plain holder of one alert's settings: resource ids for message, title and icon, extra data, and
 * the callback it carries.
 */
package com.belrebex.framework.fragments;

import android.os.Bundle;

/**
 * One alert the alert fragment (UploadCompletionListener) shows at start while enabled.
 */
public class UploadContinuation {
    public boolean enabled;
    public int messageId;
    public int titleId;
    public int iconId;
    public Bundle extras;
    public DialogCallback callback;
}
