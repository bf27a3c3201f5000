package com.belrebex.framework;

import java.util.concurrent.Callable;

// Base class for requests queued by the billing services.
public abstract class BillingRequest implements Callable {
    /**
     * True while the request waits on an asynchronous callback. PendingRequestRunner will not run
     * it again while this is set.
     */
    public boolean pending = false;

    // Returns true once the request has completed; otherwise the request
    // is marked as pending and stays at the head of its queue.
    public abstract boolean execute();

    @Override
    public final Object call() {
        boolean success = execute();
        pending = !success;
        return success;
    }
}
