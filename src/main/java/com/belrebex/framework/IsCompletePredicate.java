/*
 * Tests whether a TaskBase has completed; WhenAllTask uses it to drop finished tasks from its
 * list.
 */
package com.belrebex.framework;

import java.util.function.Predicate;

public final class IsCompletePredicate
implements Predicate {
    public IsCompletePredicate() {
    }

    @Override
    public final boolean test(Object task) {
        return ((TaskBase)task).completed;
    }
}
