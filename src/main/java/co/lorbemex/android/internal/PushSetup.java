/*
 * Keeps only the application context of whatever context it is given, not the given context
 * itself.
 */
package co.lorbemex.android.internal;

import android.content.Context;

public final class PushSetup {

    public final Context appContext;

    public PushSetup(Context context) {
        appContext = context.getApplicationContext();
    }

}
