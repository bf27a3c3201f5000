/*
 * Keeps the alerts in a single mutable list, in the order added, which callers fill and read
 * directly.
 */
package com.belrebex.framework.fragments;

import java.util.ArrayList;

/**
 * The alert fragment: holds the alerts the activity shows at start.
 */
public class UploadCompletionListener {
    public final ArrayList<UploadContinuation> continuations = new ArrayList<>();
}
