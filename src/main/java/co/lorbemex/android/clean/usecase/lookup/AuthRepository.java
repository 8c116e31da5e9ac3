/*
 * Contract that loads TextLabels for a project string through DataCallback, plus a clear step that
 * AudioUrlsRequest runs first on request.
 */
package co.lorbemex.android.clean.usecase.lookup;

import co.lorbemex.android.clean.entity.labels.TextLabels;
import co.lorbemex.android.clean.usecase.DataCallback;

public interface AuthRepository {

    void load(final String project, final DataCallback<TextLabels> callback);

    void clear();

}
