/*
 * Opens the private preferences file "co.lorbemex.android.data.shared.repo" at construction and
 * holds it; the public static field can hold a weak reference to an instance.
 */
package co.lorbemex.android.data;

import android.content.Context;
import android.content.SharedPreferences;

import java.lang.ref.WeakReference;

/**
 * Data source that provides access to shared data.
 */
public final class SharedDataRepository {
    public static WeakReference<SharedDataRepository> reference;

    private final SharedPreferences preferences;

    public SharedDataRepository(Context context) {
        this.preferences = context.getSharedPreferences("co.lorbemex.android.data.shared.repo",
                Context.MODE_PRIVATE);
    }
}
