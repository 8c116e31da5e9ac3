/*
 * Lazily builds one shared holder of three executors: a single-thread queue that runs background
 * work in order, a fixed pool of three worker threads, and an executor that posts to the main
 * thread. getInstance creates it on the first call and returns that same object afterwards.
 */
package co.lorbemex.android.clean.util;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Singleton holding the shared executors
 */
public final class AppUtilities {
  private static AppUtilities instance;

  public final Executor workerExecutor;
  public final Executor mainExecutor;

  public final Executor backgroundExecutor;

  private AppUtilities() {
    backgroundExecutor = new SingleThreadExecutor();
    workerExecutor = Executors.newFixedThreadPool(3);
    mainExecutor = new MainThreadExecutor();
  }

  public static AppUtilities getInstance() {
    if (null == instance) {
      instance = new AppUtilities();
    }

    return instance;
  }

  /**
   * Executor to perform the work on the main thread / UI thread
   */
  static final class MainThreadExecutor implements Executor {
    private Handler handler = new Handler(Looper.getMainLooper());

    @Override
    public void execute(Runnable command) {
      // Posting queues the command on the main looper, so execute returns at once and the command
      // runs later on the UI thread, even when the caller is already on it.
      handler.post(command);
    }
  }
}
