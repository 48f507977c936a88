/*
 * Stand-in for expo-location's background location task, as JavaScript starts it for an app id and
 * a task name (the task's JavaScript body is given as `task`). Starting remembers the task in
 * TrackingLease, requests updates from play-services-location with the broadcast PendingIntent that
 * TrackingLease looks up, starts LocationTaskService and a TrackingLeaseGuard; each delivered
 * location's time reaches the guard. Stopping closes the guard, withdraws the updates and stops the
 * service.
 */
package expo.modules.location.taskConsumers

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.location.Location
import android.net.Uri
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import expo.modules.location.TrackingLease
import expo.modules.location.TrackingLeaseGuard
import expo.modules.location.services.LocationTaskService

class LocationTaskConsumer(
  private val context: Context,
  private val appId: String,
  private val taskName: String,
  private val task: (List<Location>) -> Unit,
) {
  private var guard: TrackingLeaseGuard? = null
  private val service = Intent(context, LocationTaskService::class.java)

  fun start() {
    TrackingLease.remember(context, appId, taskName)
    requestUpdates()
    context.startForegroundService(service)
    running[appId to taskName] = this
    guard = TrackingLeaseGuard(context, onExpired = ::stop, retryLocationRequest = ::requestUpdates).also { it.start() }
  }

  fun stop() {
    running.remove(appId to taskName)
    guard?.close()
    guard = null
    pendingIntent(PendingIntent.FLAG_NO_CREATE)?.let {
      LocationServices.getFusedLocationProviderClient(context).removeLocationUpdates(it)
      it.cancel()
    }
    context.stopService(service)
  }

  private fun onLocations(locations: List<Location>) {
    locations.forEach { guard?.fix(it.elapsedRealtimeNanos / 1_000_000) }
    task(locations)
  }

  private fun requestUpdates() {
    val request = LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, 5_000).build()
    LocationServices.getFusedLocationProviderClient(context)
      .requestLocationUpdates(request, requireNotNull(pendingIntent(PendingIntent.FLAG_UPDATE_CURRENT)))
  }

  private fun pendingIntent(flag: Int): PendingIntent? {
    val intent = Intent("expo.modules.taskManager.TaskBroadcastReceiver")
      .setClassName(context, "expo.modules.taskmanager.TaskBroadcastReceiver")
      .setData(Uri.Builder().appendQueryParameter("appId", appId).appendQueryParameter("taskName", taskName).build())
    return PendingIntent.getBroadcast(context, 5055, intent, flag or PendingIntent.FLAG_MUTABLE)
  }

  companion object {
    private val running = mutableMapOf<Pair<String, String>, LocationTaskConsumer>()

    /** Hands delivered locations to the running task named by the broadcast's data URI. */
    fun deliver(data: Uri, locations: List<Location>) {
      val key = (data.getQueryParameter("appId") ?: return) to (data.getQueryParameter("taskName") ?: return)
      running[key]?.onLocations(locations)
    }
  }
}
