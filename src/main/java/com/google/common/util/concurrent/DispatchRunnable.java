package com.google.common.util.concurrent;

import java.util.concurrent.Callable;

/**
 * Runs one of two deferred tasks, chosen by {@code kind}, on the given payload.
 */
public final class DispatchRunnable implements Runnable {
  public final Object payload;
  public final int kind;

  public DispatchRunnable(Object payload, int kind) {
    this.kind = kind;
    this.payload = payload;
  }

  @Override
  public final void run() {
    int taskKind = kind;
    Object task = payload;
    // Kind 0 runs a ListenableFutureAdapter task; every other kind treats the payload as a
    // Callable, so a mismatched payload throws ClassCastException.
    switch (taskKind) {
      case 0:
        JdkFutureAdapters.ListenableFutureAdapter.runAdapterTask((JdkFutureAdapters.ListenableFutureAdapter) task);
        return;
      default:
        WrappingExecutorService.callTask((Callable<?>) task);
        return;
    }
  }
}
