/*
 * Stand-in for expo-notifications' default FirebaseMessagingDelegate: it makes a notification from
 * a push message's data ("title", "message") and, as Expo's default handling, shows it.
 */
package expo.modules.notifications.service.delegates

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.google.firebase.messaging.RemoteMessage
import expo.modules.notifications.notifications.model.Notification
import expo.modules.notifications.notifications.model.NotificationAction
import expo.modules.notifications.notifications.model.NotificationContent
import expo.modules.notifications.notifications.model.NotificationRequest
import expo.modules.notifications.service.NotificationsService
import java.util.UUID

private const val CHANNEL = "expo-default"

open class FirebaseMessagingDelegate(val context: Context) :
  expo.modules.notifications.service.interfaces.FirebaseMessagingDelegate {

  fun createNotification(remoteMessage: RemoteMessage) = Notification(
    NotificationRequest(
      remoteMessage.messageId ?: UUID.randomUUID().toString(),
      NotificationContent(remoteMessage.data["title"], remoteMessage.data["message"]),
    ),
  )

  /**
   * Posts the notification straight to the system tray, whereas Expo's delegate hands it to
   * NotificationsService to be received, so no received-notification listener runs in this stub.
   */
  override fun onMessageReceived(remoteMessage: RemoteMessage) {
    val notification = createNotification(remoteMessage)
    val manager = NotificationManagerCompat.from(context)
    manager.createNotificationChannel(NotificationChannel(CHANNEL, "Notifications", NotificationManager.IMPORTANCE_DEFAULT))
    val open = NotificationsService.createNotificationResponseIntent(
      context, notification, NotificationAction("expo.modules.notifications.actions.DEFAULT", null, true),
    )
    val content = notification.notificationRequest.content
    manager.notify(
      notification.notificationRequest.identifier, 0,
      NotificationCompat.Builder(context, CHANNEL)
        .setSmallIcon(context.applicationInfo.icon)
        .setContentTitle(content.title)
        .setContentText(content.text)
        .setContentIntent(open)
        .setAutoCancel(true)
        .build(),
    )
  }
}
