/*
 * Drives RakudaClockModule through the native module of the started React host, as JavaScript
 * calls it. Tests cover the clock reading, the lease calls passed through to TrackingLease,
 * notification and battery checks, the battery-settings launcher, and the network callback that
 * reaches JavaScript as an event. Robolectric gives each test a new application, so "boot_count"
 * is missing until a test writes it.
 */
package taxi.rakuda.driver

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.ConnectivityManager
import android.net.Network
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import com.facebook.react.bridge.JSEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowConnectivityManager

/** RakudaClock as JavaScript calls it, through the app's React host. */
@RunWith(RobolectricTestRunner::class)
class RakudaClockModuleTest {
  private val app = RuntimeEnvironment.getApplication() as MainApplication
  private val host = app.reactHost.apply { start() }
  private val clock = host.nativeModule("RakudaClock") as RakudaClockModule

  @Test
  fun readGivesElapsedTimeAndBootCountAndThrowsWithoutBootCount() {
    // With no global "boot_count", read throws SettingNotFoundException instead of returning a
    // default.
    assertTrue(runCatching { clock.read() }.exceptionOrNull() is Settings.SettingNotFoundException)
    Settings.Global.putInt(app.contentResolver, "boot_count", 7)
    val reading = clock.read().toHashMap()
    // The boot count comes back as a string and elapsed as a Double; Robolectric's clock is
    // paused, so elapsed equals elapsedRealtime exactly.
    assertEquals("7", reading["boot"])
    assertEquals(android.os.SystemClock.elapsedRealtime().toDouble(), reading["elapsed"])
  }

  @Test
  fun leaseCallsReachTrackingLease() {
    Settings.Global.putInt(app.contentResolver, "boot_count", 1)
    // NaN, infinite, zero and negative durations are each refused without arming anything.
    for (bad in listOf(Double.NaN, Double.POSITIVE_INFINITY, 0.0, -5.0)) assertFalse(clock.armTrackingLease(bad, "b"))
    assertFalse(clock.trackingLeaseValid())
    assertTrue(clock.armTrackingLease(60_000.0, "b"))
    assertTrue(clock.trackingLeaseValid())
    assertTrue(clock.trackingServiceActive())
    assertTrue(clock.trackingProgress())
    assertEquals("", clock.trackingStopReason())
    assertTrue(clock.clearTrackingStop())
    assertTrue(clock.stopTrackingLease())
    assertFalse(clock.trackingLeaseValid())
  }

  @Test
  fun deviceChecks() {
    val notifications = app.getSystemService(NotificationManager::class.java)!!
    // Notifications are reported enabled only while both app notifications and the
    // "rakuda-approach-only" channel are allowed; either one being off gives false.
    assertTrue(clock.notificationsEnabled())
    notifications.createNotificationChannel(
      NotificationChannel("taxi.rakuda.driver:rakuda-approach-only", "a", NotificationManager.IMPORTANCE_NONE))
    assertFalse(clock.notificationsEnabled())
    shadowOf(notifications).setNotificationsEnabled(false)
    notifications.deleteNotificationChannel("taxi.rakuda.driver:rakuda-approach-only")
    assertFalse(clock.notificationsEnabled())
    shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
    assertTrue(clock.isIgnoringBatteryOptimizations())
    assertEquals(Build.MANUFACTURER, clock.getDeviceManufacturer())
  }

  @Test
  fun batterySettingsStartTheFirstScreenThatCanStart() {
    // checkActivities(true) makes starting an unresolved intent throw, yet the first call neither
    // throws nor starts anything, so the module skips settings screens it cannot start.
    shadowOf(app).checkActivities(true)
    clock.openBatteryOptimizationSettings()
    assertNull(shadowOf(app).nextStartedActivity)
    val details = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, android.net.Uri.parse("package:${app.packageName}"))
    // With the app-details screen resolvable, that screen is the one started.
    shadowOf(app.packageManager).addResolveInfoForIntent(details, ResolveInfo().apply {
      activityInfo = ActivityInfo().apply { packageName = "android.settings"; name = "Details" }
    })
    clock.openBatteryOptimizationSettings()
    assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(app).nextStartedActivity.action)
  }

  @Test
  fun connectivityEventReachesJavaScriptOnlyWhileInitializedAndActive() {
    val events = mutableListOf<JSEvent>()
    host.currentReactContext!!.jsListeners += { events += it }
    val connectivity = shadowOf(app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)
    val network = org.robolectric.shadows.ShadowNetwork.newInstance(1)
    // Exactly one network callback is registered; onAvailable emits "rakuda.connectivity" with no
    // data.
    connectivity.networkCallbacks.single().onAvailable(network)
    assertEquals(listOf(JSEvent("rakuda.connectivity", null, null)), events)
    // While the React context is inactive, the event is dropped.
    host.currentReactContext!!.active = false
    connectivity.networkCallbacks.single().onAvailable(network)
    assertEquals(1, events.size)
    // invalidate unregisters the network callback.
    clock.invalidate()
    assertTrue(connectivity.networkCallbacks.isEmpty())
  }
}
