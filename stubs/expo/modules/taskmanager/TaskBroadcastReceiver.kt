/* Stand-in for expo-task-manager's TaskBroadcastReceiver: hands a location broadcast to its running task. */
package expo.modules.taskmanager

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.google.android.gms.location.LocationResult
import expo.modules.location.taskConsumers.LocationTaskConsumer

class TaskBroadcastReceiver : BroadcastReceiver() {
  override fun onReceive(context: Context, intent: Intent) {
    val result = LocationResult.extractResult(intent) ?: return
    LocationTaskConsumer.deliver(intent.data ?: return, result.locations)
  }
}
