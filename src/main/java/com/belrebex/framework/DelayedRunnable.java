/*
 * An immutable pair of a Runnable and an immediate flag, with no logic of its own.
 */
package com.belrebex.framework;

public final class DelayedRunnable {

    public final Runnable action;
    public final boolean immediate;

    public DelayedRunnable(boolean immediate, Runnable action) {
        this.action = action;
        this.immediate = immediate;
    }
}
