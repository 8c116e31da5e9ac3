package com.dranebex.ui.fcm

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.dranebex.core.utils.log.KusLog
import com.dranebex.ui.Dranebex
import com.dranebex.ui.utils.helpers.KusNotificationService
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Every parameter has a default, so the service can be built with no arguments. SupervisorJob
 * keeps one failed launch from cancelling later registrations.
 */
internal class KusFcmService(
        private val job: CompletableJob = SupervisorJob(),
        private val scope: CoroutineScope = CoroutineScope(Dispatchers.Default + job)
) : FirebaseMessagingService() {

  /**
   * Called when message is received.
   *
   * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
   */
  override fun onMessageReceived(remoteMessage: RemoteMessage) {

    KusLog.kusLogDebug("Push notification received : $remoteMessage")
    // The returned flag is only logged.
    val isDranebexPush = KusNotificationService.onMessageReceived(remoteMessage, applicationContext)
    KusLog.kusLogDebug("isDranebexPush : $isDranebexPush")
  }

  /**
   * Called when a new FCM token is received; registers it with Dranebex.
   *
   * @param token The new token.
   */
  override fun onNewToken(token: String) {
    KusLog.kusLogDebug("New FCM Token received in FCM Service")
    registerDeviceToken(token)
  }

  /**
   * Register FCM Token
   */
  private fun registerDeviceToken(token: String) {
    KusLog.kusLogDebug("Registering Device Token from FCM Service")
    // Registration runs on Dispatchers.Default; onNewToken returns without waiting for it.
    scope.launch {
      // Any Exception is logged and dropped, never rethrown.
      try {
        Dranebex.getInstance().registerDeviceToken(token = token)
      } catch (e: Exception) {
        KusLog.kusLogDebug("Error while registerDeviceToken from KusFcmService")
      }
    }
  }
}
