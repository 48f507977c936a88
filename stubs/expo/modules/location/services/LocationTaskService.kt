/*
 * Stand-in for expo-location's LocationTaskService: the background location task's foreground
 * service. It tells TrackingLease once it is in the foreground and again when it is destroyed.
 */
package expo.modules.location.services

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.IBinder
import expo.modules.location.TrackingLease

class LocationTaskService : Service() {
  override fun onBind(intent: Intent?): IBinder? = null

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    val manager = getSystemService(NotificationManager::class.java)!!
    manager.createNotificationChannel(NotificationChannel(CHANNEL, "Background location", NotificationManager.IMPORTANCE_LOW))
    // The title is always the app's label, where expo-location takes the notification's title and
    // body from the task's foregroundService options.
    val notification = Notification.Builder(this, CHANNEL)
      .setSmallIcon(applicationInfo.icon)
      .setContentTitle(applicationInfo.loadLabel(packageManager))
      .build()
    startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION)
    TrackingLease.foreground = true
    return START_REDELIVER_INTENT
  }

  override fun onDestroy() {
    TrackingLease.foreground = false
    super.onDestroy()
  }

  private companion object {
    const val CHANNEL = "location-task"
    const val NOTIFICATION_ID = 5054
  }
}
