package co.lorbemex.android.common;

import java.lang.reflect.Array;
import java.util.ArrayList;

/**
 * The class to collect results from several tasks. The results are passed to this callback
 * when the number of successes reaches the expected count; a failure is reported when
 * successes and failures together reach it.
 *
 * @param <T> result type from the tasks to be executed
 */
public abstract class ResultCollector<T> implements TaskCallback<T[]> {
  private final Class<T> elementType;
  private final int expectedCount;
  final ArrayList<T> results;

  /**
   * The count of succeeded tasks
   */
  int successCount;

  /**
   * The count of failed tasks
   */
  int failureCount;

  /**
   * Initialize a result collector for task execution.
   *
   * @param cls Class of the result type
   * @param cnt Count of the expected results to be collected
   */
  public ResultCollector(Class<T> cls, int cnt) {
    elementType = cls;
    expectedCount = cnt;
    results = new ArrayList<>(expectedCount);
  }

  /**
   * Success needs every expected task to succeed. With expectedCount 3, two successes and one
   * failure report failure; three successes report success.
   */
  private void checkCompletion() {
    if (successCount == expectedCount) {
      @SuppressWarnings("unchecked")
      T[] arr = (T[]) Array.newInstance(elementType, expectedCount);
      // Results are in arrival order, not in the order the tasks were started.
      onTaskSuccess(results.toArray(arr));
    } else if (successCount + failureCount == expectedCount) {
      onTaskFailure();
    }
  }

  /**
   * Return an instance used in individual tasks as a callback
   *
   * @return {@link TaskCallback} to use in each task
   */
  public TaskCallback<T> asCallback() {
    // Every task shares this collector's counters and result list. With expectedCount 0, no
    // callback ever fires.
    return new TaskCallback<T>() {
      @Override
      public void onTaskSuccess(T result) {
        results.add(result);
        successCount++;
        checkCompletion();
      }

      @Override
      public void onTaskFailure() {
        failureCount++;
        checkCompletion();
      }
    };
  }
}
