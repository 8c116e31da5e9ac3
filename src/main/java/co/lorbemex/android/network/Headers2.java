/*
 * Holds header names mapped to their value lists. The no-argument form starts with an empty
 * HashMap, and the other keeps the given map as passed.
 */
package co.lorbemex.android.network;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class Headers2 {

    public Map<String, List<String>> headers;

    public Headers2() {
        headers = new HashMap<>();
    }

    public Headers2(Map<String, List<String>> headers) {
        this.headers = headers;
    }
}
