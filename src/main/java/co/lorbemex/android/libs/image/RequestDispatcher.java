/*
 * Queues load requests and runs them on a fixed thread pool, delivering each result on the main
 * thread. Each enqueue and each finished delivery triggers dispatchNext, which takes one pending
 * request. It checks memory again and posts a hit straight to the main thread; otherwise it hands
 * the request to the pool. Workers try the sources in order, decode with resizing, run the cache
 * actions, then post success or error.
 */
package co.lorbemex.android.libs.image;

import android.graphics.Bitmap;

import co.lorbemex.android.common.util.MainThread;
import co.lorbemex.android.libs.image.cache.CacheAction;
import co.lorbemex.android.libs.image.cache.MemoryCacheAction;
import co.lorbemex.android.libs.image.source.FileSource;

import java.io.File;
import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class RequestDispatcher {

  /**
   * Every access synchronizes on this queue, because it is touched by the caller, the pool threads
   * and the main thread.
   */
  private static final Queue<LoadRequest> pending = new LinkedList<>();
  /**
   * Half the available cores, with a minimum of one: for example, 8 cores give 4 threads and 1
   * core gives 1.
   */
  private static final ExecutorService executor = Executors.newFixedThreadPool(Math.max(1, Runtime.getRuntime().availableProcessors() / 2));

  static void enqueue(LoadRequest request) {
    synchronized (pending) {
      pending.add(request);
      dispatchNext();
    }
  }

  /**
   * The caller must hold the pending lock. Each call removes at most one request.
   */
  private static void dispatchNext() {
    if (!pending.isEmpty()) {
      LoadRequest request = pending.poll();

      // The memory is checked again here because an earlier request with the same key may have
      // cached the bitmap while this one waited.
      final Bitmap memory = MemoryCacheAction.get(request.key);
      if (memory != null) {
        final ImageTarget target = request.target;
        MainThread.post(new Runnable() {
          @Override public void run() {
            target.onSuccess(memory);

            synchronized (pending) {
              dispatchNext();
            }
          }
        });
        return;
      }

      executor.execute(new LoadRunnable(request));
    }
  }

  /**
   * Runs one request on a pool thread; all callbacks are posted to the main thread.
   */
  static final class LoadRunnable implements Runnable {

    LoadRequest request;

    LoadRunnable(LoadRequest request) {
      this.request = request;
    }

    /**
     * The next dispatch happens inside the posted runnable, after the target has run.
     */
    private void deliverError() {
      MainThread.post(new Runnable() {
        @Override public void run() {
          request.target.onError();

          synchronized (pending) {
            dispatchNext();
          }
        }
      });
    }

    private void deliverSuccess(final Bitmap bmp) {
      MainThread.post(new Runnable() {
        @Override public void run() {
          request.target.onSuccess(bmp);

          synchronized (pending) {
            dispatchNext();
          }
        }
      });
    }

    @Override
    public void run() {
      try {
        // Check memory first
        Bitmap memory = MemoryCacheAction.get(request.key);
        if (memory != null) {
          deliverSuccess(memory);
          return;
        }

        if (request.resizeTransform == null) {
          deliverError();
          return;
        }

        // first resolved file source as loadBitmap source
        File original = null;
        // Stops at the first source that returns a file, so a disk-cache hit skips loading from
        // the real source.
        for (FileSource src : request.sources) {
          original = src.getFile();
          if (original != null) {
            break;
          }
        }

        if (original == null) {
          deliverError();
          return;
        }

        Bitmap resized = request.resizeTransform.decode(original);
        if (resized == null) {
          deliverError();
          return;
        }

        // A failing cache action is printed and skipped, so the remaining actions and the success
        // delivery still run.
        for (CacheAction action : request.cacheActions) {
          try {
            action.apply(resized);
          } catch (Exception e) {
            e.printStackTrace();
          }
        }
        deliverSuccess(resized);

      } catch (Exception e) {
        deliverError();
      } finally {
        synchronized (pending) {
          dispatchNext();
        }
      }
    }
  }
}
