package co.lorbemex.android.common;

/**
 * Task callback that ignores both success and failure
 *
 * @param <T> result type, ignored
 */
public final class EmptyTaskCallback<T> implements TaskCallback<T> {
  /**
   * Both methods do nothing. Use this where a callback is required but the outcome is ignored.
   */
  @Override
  public void onTaskSuccess(T t) {
  }

  @Override
  public void onTaskFailure() {
  }
}
