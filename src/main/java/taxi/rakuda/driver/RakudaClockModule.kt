/*
 * Native module "RakudaClock" that gives JavaScript synchronous calls for a boot-relative clock
 * reading, for TrackingLease queries and controls, and for notification, battery-optimization and
 * manufacturer checks. initialize registers a default-network callback and invalidate unregisters
 * it. While registered, each newly available default network emits a "rakuda.connectivity" event
 * to JavaScript. Opening battery settings is the only asynchronous call; it tries a chain of
 * settings screens.
 */
package taxi.rakuda.driver

import android.app.NotificationManager
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Network
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.os.SystemClock
import android.provider.Settings
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import expo.modules.location.TrackingLease

class RakudaClockModule(context: ReactApplicationContext) : ReactContextBaseJavaModule(context) {
  override fun getName() = "RakudaClock"

  /**
   * Kept so invalidate can unregister the same callback; null before initialize and after
   * invalidate.
   */
  private var connectivity: ConnectivityManager? = null

  private val networkCallback = object : ConnectivityManager.NetworkCallback() {
    override fun onAvailable(network: Network) {
      // When no React instance is active, there is no JavaScript to receive the event, so it is
      // dropped.
      if (!reactApplicationContext.hasActiveReactInstance()) return
      reactApplicationContext
        .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
        .emit("rakuda.connectivity", null)
    }
  }

  override fun initialize() {
    super.initialize()
    connectivity = reactApplicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    connectivity?.registerDefaultNetworkCallback(networkCallback)
  }

  override fun invalidate() {
    connectivity?.unregisterNetworkCallback(networkCallback)
    connectivity = null
    super.invalidate()
  }

  /**
   * addListener and removeListeners do nothing; React Native's NativeEventEmitter on the
   * JavaScript side expects these methods to exist.
   */
  @ReactMethod
  fun addListener(name: String) = Unit

  @ReactMethod
  fun removeListeners(count: Double) = Unit

  @ReactMethod(isBlockingSynchronousMethod = true)
  fun read(): WritableMap {
    val map = Arguments.createMap()
    // elapsedRealtime counts milliseconds since boot, including deep sleep, and does not change
    // with the wall clock. Paired with the boot count, it lets JavaScript tell whether two
    // readings come from the same boot.
    map.putDouble("elapsed", SystemClock.elapsedRealtime().toDouble())
    // getInt without a default throws Settings.SettingNotFoundException when boot_count is absent;
    // the count is returned as a string.
    map.putString("boot", Settings.Global.getInt(reactApplicationContext.contentResolver, Settings.Global.BOOT_COUNT).toString())
    return map
  }

  @ReactMethod(isBlockingSynchronousMethod = true)
  fun trackingServiceActive(): Boolean =
    TrackingLease.serviceActive()

  @ReactMethod(isBlockingSynchronousMethod = true)
  fun trackingLeaseValid(): Boolean =
    TrackingLease.remaining(reactApplicationContext) > 0

  @ReactMethod(isBlockingSynchronousMethod = true)
  fun trackingProgress(): Boolean {
    TrackingLease.progress(reactApplicationContext)
    // The fixed true only gives the blocking call a value to return to JavaScript; the same holds
    // for clearTrackingStop and stopTrackingLease.
    return true
  }

  @ReactMethod(isBlockingSynchronousMethod = true)
  fun trackingStopReason(): String =
    TrackingLease.reason(reactApplicationContext)

  @ReactMethod(isBlockingSynchronousMethod = true)
  fun clearTrackingStop(): Boolean {
    TrackingLease.clearNotice(reactApplicationContext)
    return true
  }

  @ReactMethod(isBlockingSynchronousMethod = true)
  fun stopTrackingLease(): Boolean {
    TrackingLease.stop(reactApplicationContext)
    return true
  }

  @ReactMethod(isBlockingSynchronousMethod = true)
  fun armTrackingLease(remainingMs: Double, band: String): Boolean =
    TrackingLease.arm(reactApplicationContext, remainingMs, band)

  /** Whether notifications are enabled for the app and the approach-only
   * channel, when it exists, has not been turned off. */
  @ReactMethod(isBlockingSynchronousMethod = true)
  fun notificationsEnabled(): Boolean {
    val manager = reactApplicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    if (!manager.areNotificationsEnabled()) return false
    // Below API 26 there are no channels, so the app-level switch alone decides.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return true
    // A channel that was never created yields null importance, which differs from IMPORTANCE_NONE,
    // so the result is true.
    return manager.getNotificationChannel("taxi.rakuda.driver:rakuda-approach-only")
      ?.importance != NotificationManager.IMPORTANCE_NONE
  }

  @ReactMethod(isBlockingSynchronousMethod = true)
  fun isIgnoringBatteryOptimizations(): Boolean {
    val powerManager = reactApplicationContext.getSystemService(Context.POWER_SERVICE) as PowerManager
    return powerManager.isIgnoringBatteryOptimizations(reactApplicationContext.packageName)
  }

  @ReactMethod(isBlockingSynchronousMethod = true)
  fun getDeviceManufacturer(): String {
    return Build.MANUFACTURER ?: ""
  }

  @ReactMethod
  fun openBatteryOptimizationSettings() {
    val packageName = reactApplicationContext.packageName
    // Try the direct dialog first
    val directIntent = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:${packageName}"))
    // Fallback 1: App-specific page
    val appInfoIntent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:${packageName}"))
    // Fallback 2: General optimization list
    val generalIntent = Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)

    val intentsToTry = listOf(directIntent, appInfoIntent, generalIntent)

    // Each intent is tried in order, stopping at the first that starts. If all three fail, the
    // method returns without telling JavaScript.
    for (intent in intentsToTry) {
      try {
        // NEW_TASK is needed because the activity is started from the application context, not
        // from an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        reactApplicationContext.startActivity(intent)
        return
      } catch (e: ActivityNotFoundException) {
        // try next
      } catch (e: SecurityException) {
        // permission denied, try next
      }
    }
  }
}
