package com.gallevo.sdk;

/**
 * Interface for defining callbacks from asynchronous call.
 */
public interface GallevoSettingsCallback {

    /**
     * Called with resultant settings.
     *
     * @param gallevoSettings contains the settings.
     */
    void onComplete(GallevoSettings gallevoSettings);

}
