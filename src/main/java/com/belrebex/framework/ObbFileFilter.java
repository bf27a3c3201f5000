package com.belrebex.framework;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Accepts only names ending in "_core.obb". A null name is rejected.
 */
public final class ObbFileFilter implements FilenameFilter {
    @Override
    public final boolean accept(File file, String str) {
        return str != null && str.endsWith("_core.obb");
    }
}
