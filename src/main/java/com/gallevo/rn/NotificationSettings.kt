/*
 * Bundles three notification configs and a channel key; only the waiting-for-drive config may be
 * null.
 */
package com.gallevo.rn

data class NotificationSettings(
        val mayBeInDriveSettings: NotificationConfig,
        val waitingForDriveSettings: NotificationConfig?,
        val inDriveSettings: NotificationConfig,
        val channelKey: String
)
