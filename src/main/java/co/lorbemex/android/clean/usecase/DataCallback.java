/*
 * Generic two-outcome callback: a success carries a value, an error carries none.
 */
package co.lorbemex.android.clean.usecase;

public interface DataCallback<T> {

    void onSuccess(T response);

    void onError();

}
