package co.lorbemex.android.service;

import android.os.Binder;

/**
 * Binder that hands the bound service to its clients.
 */
public final class LocalBinder<T extends UjetBaseService> extends Binder {
    /**
     * The service this binder was created with, typed so that clients can use it directly after
     * binding.
     */
    public T service;

    LocalBinder(final T service) {
        this.service = service;
    }
}
