package com.dranebex.ui.activities

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.dranebex.core.models.pubnub.KusPresenceEvent
import com.dranebex.core.providers.KusChatProvider

/**
 * Publishes the customer's presence while the chat screens are in front.
 */
internal class KusActivityDetector(private val chatProvider: KusChatProvider) : DefaultLifecycleObserver {

    override fun onResume(owner: LifecycleOwner) {
        chatProvider.sendPresenceActivity(KusPresenceEvent.ONLINE)
    }

    override fun onPause(owner: LifecycleOwner) {
        chatProvider.sendPresenceActivity(KusPresenceEvent.OFFLINE)
    }
}
