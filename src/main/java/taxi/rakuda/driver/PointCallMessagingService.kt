/*
 * Intercepts push messages whose data has a "tenko:" tag and a stage of 1 to 3 and shows them
 * through present; every other message goes to Expo's default handling. present keeps, per tag,
 * the last stage shown in shared preferences, so the stages of one tag only move forward. The
 * first stage shown alerts on a requested or default channel; later stages replace it quietly on a
 * low-importance channel. Records of other tags older than a day are pruned each time something is
 * shown.
 */
package taxi.rakuda.driver

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.google.firebase.messaging.RemoteMessage
import expo.modules.notifications.notifications.model.NotificationAction
import expo.modules.notifications.service.ExpoFirebaseMessagingService
import expo.modules.notifications.service.NotificationsService
import expo.modules.notifications.service.interfaces.FirebaseMessagingDelegate

class PointCallMessagingService : ExpoFirebaseMessagingService() {
  override val firebaseMessagingDelegate: FirebaseMessagingDelegate by lazy {
    object : expo.modules.notifications.service.delegates.FirebaseMessagingDelegate(this) {
      override fun onMessageReceived(remoteMessage: RemoteMessage) {
        val tag = remoteMessage.data["tag"]
        val stage = remoteMessage.data["stage"]?.toIntOrNull()
        // Messages fail this check if the tag is missing or is not "tenko:" plus 36 lowercase hex
        // digits or hyphens, or if the stage is missing, non-numeric or outside 1..3. Such
        // messages go to Expo's handler unchanged.
        if (tag == null || !tag.matches(Regex("tenko:[0-9a-f-]{36}")) || stage == null || stage !in 1..3) {
          super.onMessageReceived(remoteMessage)
          return
        }

        val notification = createNotification(remoteMessage)
        // The tap intent is built by Expo's notifications service with the default action.
        val open = NotificationsService.createNotificationResponseIntent(
          context,
          notification,
          NotificationAction("expo.modules.notifications.actions.DEFAULT", null, true),
        )
        val request = notification.notificationRequest
        // A message with no title returns here, so it is shown neither by present nor by the
        // default handler.
        present(
          context,
          tag,
          stage,
          remoteMessage.data["channelId"],
          request.content.title ?: return,
          request.content.text,
          open,
        )
      }
    }
  }

  companion object {
    private const val CHANNEL = "tenko"
    private const val QUIET_CHANNEL = "tenko-quiet"
    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms, one day.
     */
    private const val RETENTION_MS = 24L * 60L * 60L * 1_000L
    private val vibration = longArrayOf(0, 250)
    /**
     * Maps a requested channel id to a raw sound name and a display-name suffix; only these ids
     * can get a custom sound.
     */
    private val spokenChannels = mapOf(
      "tenko_rakuda_h2_v1" to ("rakuda_h2" to "らくだ！（標準）"),
      "tenko_rakuda_b3_v1" to ("rakuda_b3" to "らくだ！（B3）"),
      "tenko_rakuda_mix_v1" to ("rakuda_mix" to "らくだ！（ミックス）"),
    )

    /**
     * Synchronized, so two messages for one tag cannot both read the same stored stage and both
     * notify.
     */
    @Synchronized
    fun present(context: Context, tag: String, stage: Int, requestedChannel: String?, title: String, body: String?, open: PendingIntent) {
      val manager = NotificationManagerCompat.from(context)
      if (!manager.areNotificationsEnabled()) return
      val preferences = context.getSharedPreferences("tenko-presentations", Context.MODE_PRIVATE)
      val now = System.currentTimeMillis()
      // Each entry stores the presentation time times ten plus the last stage shown.
      val latest = preferences.getLong(tag, 0L) % 10L
      // Repeated or older stages are dropped, e.g. stage 2 arriving after stage 2 or 3 was
      // recorded.
      if (stage <= latest) return
      // A stage 3 that arrives first is only recorded, which also suppresses any later stage 1 or
      // 2 for that tag.
      if (stage == 3 && latest == 0L) {
        preferences.edit().putLong(tag, now * 10L + stage).apply()
        return
      }
      // Only the first stage 1 or 2 shown for a tag alerts. For example, latest 1 and stage 2
      // gives an update.
      val update = stage == 3 || latest > 0L
      val spoken = if (update) null else spokenChannels[requestedChannel]
      // getIdentifier returns 0 when the raw resource is absent, which leaves sound null.
      val sound = spoken?.let { (name, _) ->
        context.resources.getIdentifier(name, "raw", context.packageName)
          .takeIf { it != 0 }
          ?.let { Uri.parse("android.resource://${context.packageName}/raw/$name") }
      }
      // A requested channel is used only when its sound resource exists; otherwise the generic
      // channel is used.
      val channel = if (update) QUIET_CHANNEL else if (sound == null || requestedChannel == null) CHANNEL else requestedChannel
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        val name = when {
          update -> "点呼の更新"
          spoken != null && sound != null -> "点呼・${spoken.second}"
          else -> "点呼"
        }
        // Created on every call. For an id that already exists, Android keeps the sound, vibration
        // and importance it already has.
        manager.createNotificationChannel(
          NotificationChannel(
            channel,
            name,
            if (update) NotificationManager.IMPORTANCE_LOW else NotificationManager.IMPORTANCE_HIGH,
          ).apply {
            lockscreenVisibility = NotificationCompat.VISIBILITY_PRIVATE
            if (update) {
              setSound(null, null)
              enableVibration(false)
            } else {
              setSound(sound ?: RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build())
              enableVibration(true)
              vibrationPattern = vibration
            }
          },
        )
        // A blocked channel returns before notifying and before the stage is recorded.
        if (manager.getNotificationChannel(channel)?.importance == NotificationManager.IMPORTANCE_NONE) return
      }
      // Falls back to the app icon when no notification_icon drawable exists.
      val smallIcon = context.resources.getIdentifier("notification_icon", "drawable", context.packageName)
        .takeIf { it != 0 }
        ?: context.applicationInfo.icon
      val builder = NotificationCompat.Builder(context, channel)
        .setSmallIcon(smallIcon)
        .setContentTitle(title)
        .setContentText(body)
        .setStyle(NotificationCompat.BigTextStyle().bigText(body))
        .setCategory(Notification.CATEGORY_REMINDER)
        .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
        .setPriority(if (update) NotificationCompat.PRIORITY_LOW else NotificationCompat.PRIORITY_MAX)
        .setOnlyAlertOnce(true)
        .setAutoCancel(true)
        .setContentIntent(open)
      // Below API 26 there are no channels, so sound and vibration go on the notification itself.
      if (update) builder.setSilent(true)
      else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
        if (sound == null) builder.setDefaults(NotificationCompat.DEFAULT_SOUND) else builder.setSound(sound)
        builder.setVibrate(vibration)
      }
      // The same tag and id 0 replace this tag's earlier notification instead of adding another.
      manager.notify(tag, 0, builder.build())
      val editor = preferences.edit().putLong(tag, now * 10L + stage)
      // Removes other tags whose stored time (value / 10) is more than RETENTION_MS before now;
      // entries that are not Long are skipped.
      for ((key, value) in preferences.all) {
        val recorded = value as? Long
        if (key != tag && recorded != null && now - recorded / 10L > RETENTION_MS) editor.remove(key)
      }
      editor.apply()
    }
  }
}
