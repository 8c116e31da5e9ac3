/*
 * Sorts split chat messages oldest first by createdAt. Because it is generic over T, it can be
 * passed where a Comparator of any element type is expected.
 */
package com.dranebex.ui.repository

import com.dranebex.ui.model.KusSplitChatMessage

// Orders split chat messages by their creation time.
internal class SplitChatMessageCreatedAtComparator<T> : Comparator<T> {
    override fun compare(
        o1: T,
        o2: T
    ): Int {
        // Both arguments are cast to KusSplitChatMessage, so any other element type throws
        // ClassCastException. compareValues places a null createdAt before any non-null one.
        return compareValues((o1 as KusSplitChatMessage).createdAt, (o2 as KusSplitChatMessage).createdAt)
    }
}
