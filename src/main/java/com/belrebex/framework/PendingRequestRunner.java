/*
 * Drains the billing services' pending request map in one pass while holding the read side of
 * mTasksMutex. A request runs only when an account is known, or when Play services are offline.
 * The billing client must also be ready; otherwise the pass starts a sign-in or a connection and
 * leaves the queue alone. Request types are taken in map order, and each type's queue runs front
 * to back. A pending head request stops the whole pass, so later work waits for a new run.
 */
package com.belrebex.framework;

import java.util.LinkedList;

public final class PendingRequestRunner implements Runnable {
    public final FeralGoogleBillingServices services;

    public PendingRequestRunner(FeralGoogleBillingServices services) {
        this.services = services;
    }

    @Override
    public final void run() {
        boolean blocked = false;
        // The read lock is held for the whole pass and released in the finally block. It gives way
        // to the write lock only to remove an emptied type.
        this.services.mTasksMutex.readLock().lock();
        try {
            // mIsExecutingRequests stops a second pass from starting while one is in progress; a
            // pass that finds the flag set or no requests does nothing.
            if (!this.services.mIsExecutingRequests && !this.services.mPendingRequests.isEmpty()) {
                this.services.mIsExecutingRequests = true;
                // A null account ID sets mIsWaitingPlayServices. A non-null ID is hashed with MD5
                // through the activity's cipher, stored, and passed to native code.
                String accountID = this.services.mGooglePlayServices.getAccountID();
                this.services.mIsWaitingPlayServices = accountID == null;
                if (accountID != null) {
                    this.services.mObfuscatedAccountID = this.services.mActivity.getCipher().hashMD5(accountID.getBytes());
                    FeralGoogleBillingServices.nativeSetObfuscatedAccountID(this.services.mObfuscatedAccountID);
                }
                // Without an account, requests still run when Play services are offline; otherwise
                // a sign-in is started if a play state exists.
                if (!this.services.mIsWaitingPlayServices || this.services.mIsPlayServicesOffline) {
                    // When the billing client is missing or not ready, this pass only asks for a
                    // connection and leaves every request queued.
                    if (this.services.mBillingClient != null && this.services.mBillingClient.billingClient.isReady()) {
                        while (!this.services.mPendingRequests.isEmpty() && !blocked) {
                            // firstKey returns the first type in the map's order. A type stays
                            // first until its queue empties and is removed, so types are drained
                            // one after another.
                            Integer requestType = this.services.mPendingRequests.firstKey();
                            requestType.getClass();
                            LinkedList<BillingRequest> requests = this.services.mPendingRequests.get(requestType);
                            if (requests != null) {
                                while (!requests.isEmpty() && !blocked) {
                                    BillingRequest billingRequest = requests.getFirst();
                                    // A head request still marked pending is waiting on a
                                    // callback; it blocks its queue and ends the pass without
                                    // running anything else.
                                    if (billingRequest.pending) {
                                        blocked = true;
                                    } else {
                                        boolean stillPending;
                                        Exception failure = null;
                                        try {
                                            // A request that returns true is removed. One that
                                            // returns false is marked pending and stops the pass.
                                            // Example: queue [consume, acknowledge] where consume
                                            // returns false leaves consume first and acknowledge
                                            // waiting for a later run.
                                            boolean done = billingRequest.execute();
                                            stillPending = !done;
                                            billingRequest.pending = stillPending;
                                            if (done) {
                                                try {
                                                    requests.removeFirst();
                                                } catch (Exception e) {
                                                    failure = e;
                                                }
                                            }
                                        } catch (Exception e) {
                                            // A request that throws is removed and its stack trace
                                            // printed. stillPending takes blocked, which is false
                                            // inside this loop, so one failing request does not
                                            // stall its queue.
                                            stillPending = blocked;
                                            failure = e;
                                        }
                                        if (failure != null) {
                                            requests.removeFirst();
                                            failure.printStackTrace();
                                        }
                                        blocked = stillPending;
                                    }
                                }
                            }
                            // The read lock is dropped before the write lock is taken, and retaken
                            // before the write lock is released. The pass therefore ends holding
                            // exactly one read lock for the finally block. Another thread may
                            // change the map in the gap.
                            if (!blocked) {
                                this.services.mTasksMutex.readLock().unlock();
                                this.services.mTasksMutex.writeLock().lock();
                                this.services.mPendingRequests.remove(requestType);
                                this.services.mTasksMutex.readLock().lock();
                                this.services.mTasksMutex.writeLock().unlock();
                            }
                        }
                    } else {
                        this.services.connectBillingClient();
                    }
                } else {
                    PlayGamesSignIn playState = this.services.mGooglePlayServices.mPlayState;
                    if (playState != null) {
                        playState.signIn();
                    }
                }
                // Cleared when the pass completes, whichever branch ran, so a later run can start.
                this.services.mIsExecutingRequests = false;
            }
        } finally {
            this.services.mTasksMutex.readLock().unlock();
        }
    }
}
