/*
 * Wraps a JDK single-thread executor, so submitted commands run one at a time, in submission
 * order, on one background thread.
 */
package co.lorbemex.android.clean.util;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Thread-safe executor with a single thread
 */
public final class SingleThreadExecutor implements Executor {

  private final Executor executor = Executors.newSingleThreadExecutor();

  @Override
  public void execute(Runnable command) {
    executor.execute(command);
  }
}
