package com.gallevo.rn

/**
 * One notification as the React Native side describes it: the id it is shown under, its title
 * and its text.
 */
data class NotificationConfig(
        val id: Int,
        val title: String,
        val text: String
)
