/*
 * Source of TagInfo lists, with start and stop lifecycle calls.
 */
package com.gallevo.sdk.engine;

import com.gallevo.sdk.data.TagInfo;

import java.util.List;

public interface TagProvider {

    void start();

    void stop();

    List<TagInfo> getTags();
}
