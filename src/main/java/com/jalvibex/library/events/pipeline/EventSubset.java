/*
 * Indexes supplements by id at construction. As a transformer it copies their fields into matching
 * network events, never overwriting a field the event already has and never dropping an event.
 */
package com.jalvibex.library.events.pipeline;

import com.jalvibex.library.serverapi.data.event.NetworkEvent;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Joins the supplements of network events to the events on export: a supplement with the same id
 * fills in the response and body fields that the event lacks.
 */
public class EventSubset implements EventTransformer<NetworkEvent> {
    private final Map<String, NetworkEvent> supplements = new HashMap<>();

    public EventSubset(List<NetworkEvent> supplements) {
        // A null list gives an empty index. Supplements without an id are skipped, and a later
        // supplement with the same id replaces an earlier one.
        if (supplements != null) {
            for (NetworkEvent s : supplements) {
                if (s.id != null) {
                    this.supplements.put(s.id, s);
                }
            }
        }
    }

    @Override
    public NetworkEvent filter(NetworkEvent e) {
        // A null event, or one with no id, passes through unchanged.
        final NetworkEvent s = e == null || e.id == null ? null : supplements.get(e.id);

        if (s != null) {
            // Each field is filled on its own, so an event with status 200 and no duration keeps
            // 200 and takes the supplement's duration.
            if (e.status == null) e.status = s.status;
            if (e.duration == null) e.duration = s.duration;
            if (e.request_body == null) e.request_body = s.request_body;
            if (e.response_body == null) e.response_body = s.response_body;
            if (e.no_body_reason == null) e.no_body_reason = s.no_body_reason;
        }

        return e;
    }

    @Override
    public boolean isLimited() {
        return false;
    }
}
