/*
 * Runs a Callable or a Runnable as a task and records its outcome. TaskExecutor submits it to an
 * executor. run stores the value or the thrown exception and always calls finish, so listeners and
 * any dependent are notified.
 */
package com.belrebex.framework;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;

public final class RunnableTask extends TaskBase implements Runnable {
	public final int mode;
	/**
	 * Cast to Callable in mode 0 and to Runnable in any other mode, so the object must match the
	 * mode it was built with.
	 */
	public final Object work;
	
	public RunnableTask(ExecutorService executorService, Object workTask, int modeSet)	{
		super(executorService);
		mode = modeSet;
		work = workTask;
	}

	// Mode 0 runs a Callable and keeps its result, any other mode runs a Runnable.
	@Override
	public final void run() {
		switch (mode) {
			case 0:
			{
				try {
					result = ((Callable)work).call();
					successful = true;
				}
				catch (Exception e) {
					e.printStackTrace();
					successful = false;
					exception = e;
				}
				finally {
					finish();
				}
				break;
			}
			default:
			{
				try {
					((Runnable)work).run();
					// A Runnable yields no value, so a successful run leaves the result null.
					result = null;
					successful = true;
				}
				catch (Exception e) {
					e.printStackTrace();
					successful = false;
					exception = e;
				}
				finally {
					finish();
				}
			}
		}
	}
}
