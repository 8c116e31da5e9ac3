/*
 * Declares JSON conversion in both directions, by plain class or by a ResultCallback2 type token.
 */
package co.lorbemex.android.clean.data;

public interface ChatUseCase {
    <T> T fromJson(String json, Class<T> typeOfT);
    <T> T fromJson(String json, ResultCallback2<T> typeOfT);
    String toJson(Object source);
    <T> String toJson(Object source, Class<T> sourceClass);
}
