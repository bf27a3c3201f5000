/*
 * Callback a TaskBase uses to tell its single dependent that it has finished.
 */
package com.belrebex.framework;

public interface TaskListener {
	public void onPrerequisiteDone(TaskBase job);
}
