/*
 * Wraps a context in a final field that callers read back directly.
 */
package co.lorbemex.android.internal;

import android.content.Context;

final class ServiceHolder {

    final Context context;

    ServiceHolder(Context context) {
        this.context = context;
    }

}
