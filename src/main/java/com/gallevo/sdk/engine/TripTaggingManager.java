/*
 * Runs a set of tag providers over a trip's lifetime, starting with a single VehicleTagger.
 * startTagging and stopTagging forward to each provider. saveTags stamps each provider's tags with
 * the trip timestamp and saves them to the DataStore. After release every reference is null, so no
 * other method may be called again.
 */
package com.gallevo.sdk.engine;

import android.content.Context;

import com.gallevo.sdk.data.TagInfo;
import com.gallevo.sdk.utilities.SdkLogger;

import java.util.ArrayList;
import java.util.List;

public class TripTaggingManager {
  private static final String kTag = "TripTaggingManager";

  private List<TagProvider> taggers;
  private VehicleTagger defaultTagger;

  private DataStore dataStore;

  public TripTaggingManager(Context context, DataStore dataStore) {
    this.dataStore = dataStore;

    defaultTagger = new VehicleTagger(context);
    taggers = new ArrayList<>();
    taggers.add(defaultTagger);
  }

  public void saveTags(long tripTimestamp) {
    SdkLogger.debug(kTag, "saveTagsForDrive", "Saving tags for trip: %d", tripTimestamp);

    for (TagProvider tagProvider: taggers) {
      List<TagInfo> tags = tagProvider.getTags();
      // A null list from one provider returns at once, so providers after it save nothing for this
      // trip.
      if (tags == null) {
        return;
      }
      for (TagInfo tag: tags) {
        tag.timestamp = tripTimestamp;
        dataStore.save(tag);
      }
    }
  }

  public void startTagging() {
    SdkLogger.debug(kTag, "startTagging", "Starting trip tagging");
    for (TagProvider tagProvider: taggers) {
      tagProvider.start();
    }
  }

  public void release() {
    dataStore = null;
    taggers.clear();
    taggers = null;
    defaultTagger = null;
  }

  public void stopTagging() {
    SdkLogger.debug(kTag, "stopTagging", "Stopping trip tagging");
    for (TagProvider tagProvider: taggers) {
      tagProvider.stop();
    }
  }

  public VehicleTagger getDefaultTagger() {
    return defaultTagger;
  }
}
