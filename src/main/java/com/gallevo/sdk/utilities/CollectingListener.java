/*
 * Collects only the snapshots the filter marks accepted, appending them to the caller's own list.
 */
package com.gallevo.sdk.utilities;

import java.util.List;

final class CollectingListener implements GpsStreamFilter.Listener {
  final List<LocationSnapshot> items;

  CollectingListener(List<LocationSnapshot> list) {
    this.items = list;
  }

  @Override
  public void onSnapshot(LocationSnapshot p, boolean accepted) {
    if (accepted) {
      items.add(p);
    }
  }
}
