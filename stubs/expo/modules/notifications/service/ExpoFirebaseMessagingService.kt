/*
 * Stand-ins for expo-notifications' ExpoFirebaseMessagingService, a firebase-messaging service that
 * hands each push message to its delegate, and NotificationsService's response intent: an immutable
 * PendingIntent that opens the app's launcher activity with the notification and action named.
 */
package expo.modules.notifications.service

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import expo.modules.notifications.notifications.model.Notification
import expo.modules.notifications.notifications.model.NotificationAction
import expo.modules.notifications.service.interfaces.FirebaseMessagingDelegate

open class ExpoFirebaseMessagingService : FirebaseMessagingService() {
  open val firebaseMessagingDelegate: FirebaseMessagingDelegate by lazy {
    expo.modules.notifications.service.delegates.FirebaseMessagingDelegate(this)
  }

  override fun onMessageReceived(remoteMessage: RemoteMessage) = firebaseMessagingDelegate.onMessageReceived(remoteMessage)
}

object NotificationsService {
  fun createNotificationResponseIntent(context: Context, notification: Notification, action: NotificationAction): PendingIntent {
    val identifier = notification.notificationRequest.identifier
    val intent = (context.packageManager.getLaunchIntentForPackage(context.packageName) ?: Intent())
      .putExtra("notificationIdentifier", identifier)
      .putExtra("actionIdentifier", action.identifier)
    return PendingIntent.getActivity(
      context, identifier.hashCode(), intent,
      PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
    )
  }
}
