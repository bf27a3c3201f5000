/*
 * Wraps a result already in hand as a Callable, so it can be submitted like a Drive request.
 */
package app.drive;

import java.util.ArrayList;
import java.util.concurrent.Callable;

/**
 * Drive results as lists: kind 1 a one-element list of the given file, kind 2 the given list.
 */
public final class ListResultCall implements Callable {
    public final Object value;
    public final int kind;

    public ListResultCall(Object value, int kind) {
        this.value = value;
        this.kind = kind;
    }

    @Override
    public final Object call() {
        if (kind == 1) {
            ArrayList result = new ArrayList(1);
            result.add(value);
            return result;
        }
        // Every kind other than 1 returns value as it is, with no check that it is a list.
        return value;
    }
}
