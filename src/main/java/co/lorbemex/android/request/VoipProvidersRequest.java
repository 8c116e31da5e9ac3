/*
 * Body listing VoIP provider keys in a fixed one-element array.
 */
package co.lorbemex.android.request;

import co.lorbemex.android.data.enums.VoipProvider;
import co.lorbemex.android.libs.json.JsonField;

public final class VoipProvidersRequest {
  @JsonField(name = "voip_providers")
  private String[] voipProviders = new String[1];

  // Only the first provider is sent.
  public VoipProvidersRequest(VoipProvider[] providers) {
    // Reads index 0 only. An empty providers array throws ArrayIndexOutOfBoundsException, and a
    // null first entry throws NullPointerException.
    for (int i = 0; i <= 0; i++) {
      voipProviders[i] = providers[i].key;
    }
  }
}
