/*
 * Declares one store of text labels keyed by language: an asynchronous read through a
 * DataCallback, and a write.
 */
package co.lorbemex.android.clean.data.message;

import co.lorbemex.android.clean.entity.labels.TextLabels;
import co.lorbemex.android.clean.usecase.DataCallback;

public interface MessageDataSource {
    void getMessages(String lang, DataCallback<TextLabels> callback);

    void saveMessages(String lang, TextLabels value);
}
