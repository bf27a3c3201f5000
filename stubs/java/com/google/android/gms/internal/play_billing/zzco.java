// Stand-in for the Play Billing library's shaded immutable list helpers (zzco = ImmutableList).
package com.google.android.gms.internal.play_billing;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public final class zzco {
    /** An unmodifiable copy of the collection. */
    public static List zzk(Collection collection) {
        return Collections.unmodifiableList(new ArrayList(collection));
    }

    /** An empty list. */
    public static <E> List<E> zzl() {
        return Collections.emptyList();
    }
}
