/*
 * Adapts HTTP results to a TaskCallback: the response body reaches onTaskSuccess, while any other
 * outcome, including a transport error, calls onTaskFailure.
 */
package co.lorbemex.android.network;

import co.lorbemex.android.common.TaskCallback;

public final class TaskCallbackAdapter<T> implements Callback<T> {
  private TaskCallback<T> callback;

  public TaskCallbackAdapter(TaskCallback<T> callback) {
    this.callback = callback;
  }

  @Override public final void onResponse(HttpRequest request, Result2<T> result) {
    // Only these two codes count as success, so 204 or any other 2xx code also calls
    // onTaskFailure.
    if (result.code == 200 || result.code == 201) {
      callback.onTaskSuccess(result.body);
    } else {
      callback.onTaskFailure();
    }
  }

  @Override public final void onError(HttpRequest request, Throwable t) {
    // The throwable is dropped, and onTaskFailure receives no details.
    callback.onTaskFailure();
  }
}
