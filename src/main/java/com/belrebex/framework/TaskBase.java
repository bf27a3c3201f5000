/*
 * Implements the Play services Task contract with plain fields guarded by one lock. Subclasses set
 * result, exception, successful or canceled and then call finish. finish settles the outcome once
 * and calls, in order, the canceled, success or failure, and complete listeners, then the single
 * dependent, all on the finishing thread. continueWith and continueWithTask build ContinuationTask
 * objects that take the dependent slot, which links tasks into chains.
 */
package com.belrebex.framework;

import android.app.Activity;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCanceledListener;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import dispatch.DelayedActionRunnable;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Objects;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;

// Task implementation whose late listener notifications run on the given executor.
public abstract class TaskBase extends Task {
	public final ExecutorService executor;
	/**
	 * Each listener list is created on first add and kept after completion, so listeners stay
	 * registered once they have run.
	 */
	public ArrayList failureListeners;
	public ArrayList successListeners;
	public ArrayList canceledListeners;
	public ArrayList completeListeners;
	/**
	 * Holds at most one follower. It is cleared after notification, so the slot can be taken
	 * again.
	 */
	public TaskBase dependent;
	public Exception exception;
	public boolean successful;
	public boolean canceled;
	public boolean completed;
	public Object result;
	/**
	 * Guards the listener lists, the dependent and the completion fields during add and finish;
	 * the getters read these fields without it.
	 */
	public final Object lock;
	
	public TaskBase(ExecutorService executorService) {
		executor = executorService;
		completed = false;
		canceled = false;
		successful = false;
		exception = null;
		result = null;
		lock = new Object();
	}
	
	@Override
	public final Task addOnCompleteListener(OnCompleteListener listener) {
		synchronized(lock) {
			if (completeListeners == null) {
				completeListeners = new ArrayList(1);
			}
			completeListeners.add(listener);
			if (completed) {
				// Listeners added before completion are run by finish, and ones added after are
				// submitted here. Because both paths hold the lock, each listener is called
				// exactly once.
				DelayedActionRunnable runnable = new DelayedActionRunnable(17, this, listener);
				executor.submit(runnable);
			}
		}
		return this;
	}
	
	@Override
	public final Task addOnFailureListener(OnFailureListener listener) {
		synchronized (lock) {
			if (failureListeners == null) {
				failureListeners = new ArrayList(1);
			}
			failureListeners.add(listener);
			if (completed) {
				if (!successful) {
					DelayedActionRunnable runnable = new DelayedActionRunnable(15, this, listener);
					executor.submit(runnable);
				}
			}
		}
		return this;
	}
	
	/**
	 * The Executor and Activity variants ignore their first argument and behave like the plain
	 * version.
	 */
	@Override
	public final Task addOnFailureListener(Executor executor, OnFailureListener listener) {
		return addOnFailureListener(listener);
	}

	@Override
	public final Task addOnFailureListener(Activity activity, OnFailureListener listener) {
		return addOnFailureListener(listener);
	}
	
	@Override
	public final Task addOnSuccessListener(OnSuccessListener listener) {
		synchronized (lock) {
			if (successListeners == null) {
				successListeners = new ArrayList(1);
			}
			successListeners.add(listener);
			if (completed && successful) {
				DelayedActionRunnable runnable = new DelayedActionRunnable(16, this, listener);
				executor.submit(runnable);
			}
		}
		return this;
	}
	
	@Override
	public final Task addOnSuccessListener(Executor executor, OnSuccessListener listener) {
		return addOnSuccessListener(listener);
	}

	@Override
	public final Task addOnSuccessListener(Activity activity, OnSuccessListener listener) {
		return addOnSuccessListener(listener);
	}
	
	@Override
	public final Task addOnCanceledListener(OnCanceledListener listener) {
		synchronized (lock) {
			if (canceledListeners == null) {
				canceledListeners = new ArrayList(1);
			}
			canceledListeners.add(listener);
			if (completed && canceled) {
				// Unlike the other add methods, this one rejects a null listener, but only when
				// the task is already canceled.
				Objects.requireNonNull(listener);
				DeferredActionRunnable runnable = new DeferredActionRunnable(listener, 3);
				executor.submit(runnable);
			}
			
		}
		return this;
	}
	
	@Override
	public final Task continueWithTask(Continuation continuation) {
		return new ContinuationTask(executor, this, continuation, 1);
	}
	
	@Override
	public final Task continueWith(Continuation continuation) {
		return new ContinuationTask(executor, this, continuation, 0);
	}
	
	// Only one dependent may be registered; it is notified right away if already complete.
	public final void addDependent(TaskListener dependentTask)	{
		synchronized (lock) {
			if (dependent != null) {
				throw new InvalidParameterException();
			}
			else {
				// The cast means only TaskBase subclasses can be registered, although the
				// parameter type is TaskListener.
				dependent = (TaskBase)dependentTask;
				if (completed) {
					// Runs on the registering thread while this task's lock is held, then frees the
					// slot as finish() does.
					dependentTask.onPrerequisiteDone(this);
					dependent = null;
				}
			}
		}
	}
	
    @Override
    public final Object getResult() {
    	// Returns the stored result with no check of completion or success, so it never throws for
    	// a failed task.
    	return result;
    }
    
    @Override
    public final Object getResult(Class type) {
    	// The requested type is ignored and the stored result is returned as it is.
    	return result;
    }
    
    @Override
    public final Exception getException() {
    	return exception;
    }
    
    @Override
    public final boolean isCanceled() {
    	return canceled;
    }
    
    @Override
    public final boolean isComplete() {
    	return completed;
    }
    
    @Override
    public final boolean isSuccessful() {
    	// All three flags are combined, so a task that is not yet complete reports false even when
    	// successful was preset, as WhenAllTask does.
    	return completed && !canceled && successful;
    }
    
	public final void finish()	{		
		synchronized (lock) {
			// A second call does nothing, so the outcome is settled and notifications are sent
			// only once.
			if (!completed) {
				boolean wasSuccessful = successful;
				// Final success needs the subclass to have set successful, with no cancellation
				// and no exception. Example: successful true with an exception set ends as a
				// failure.
				successful = wasSuccessful && !canceled && exception == null;
				completed = true;
				// Canceled listeners run in addition to the failure listeners, since a canceled
				// task never ends up successful.
				if (canceled && (canceledListeners != null)) {
					Iterator canceledListenersItr = canceledListeners.iterator();
					while (canceledListenersItr.hasNext()) {
						OnCanceledListener canceledListener = (OnCanceledListener)canceledListenersItr.next();
						canceledListener.onCanceled();
					}
				}
				if (successful) {
					if (successListeners != null) {
						Iterator successListenersItr = successListeners.iterator();
						while (successListenersItr.hasNext()) {
							OnSuccessListener successListener = (OnSuccessListener)successListenersItr.next();
							successListener.onSuccess(result);
						}
					}
				}
				else {
					if (exception == null) {
						// A failure always carries an exception, a bare Exception when the
						// subclass set none, so failure listeners and getException see a non-null
						// value after finish.
						exception = new Exception();
					}
					if (failureListeners != null) {
						Iterator failureListenersItr = failureListeners.iterator();
						while (failureListenersItr.hasNext()) {
							OnFailureListener failureListener = (OnFailureListener)failureListenersItr.next();
							failureListener.onFailure(exception);
						}
					}
				}
				if (completeListeners != null) {
					Iterator completeListenersItr = completeListeners.iterator();
					while (completeListenersItr.hasNext()) {
						OnCompleteListener completeListener = (OnCompleteListener)completeListenersItr.next();
						completeListener.onComplete(this);
					}
				}
				// The dependent is called last, after every listener, while this task's lock is
				// still held.
				if (dependent != null) {
					((TaskListener)dependent).onPrerequisiteDone(this);
					dependent = null;
				}
			}
		}
	}
}
