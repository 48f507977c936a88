/*
 * Exercises the tracking lease end to end under Robolectric: each test arms it through the
 * RakudaClock native module, starts expo-location's task consumer and service, then advances the
 * paused main looper and checks the stop reason, the location-update PendingIntent and the silence
 * notification. boot() runs before each test, resetting TrackingLease.foreground, writing boot
 * count 1 and fetching the module from a freshly started React host. Time moves only through
 * idle(), so every expectation depends on the running total of idle calls before it.
 */
package expo.modules.location

import android.Manifest.permission.ACCESS_BACKGROUND_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Looper.getMainLooper
import android.os.PowerManager
import android.os.SystemClock
import android.provider.Settings
import com.facebook.react.ReactApplication
import com.google.android.gms.location.LocationResult
import expo.modules.location.services.LocationTaskService
import expo.modules.location.taskConsumers.LocationTaskConsumer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPowerManager
import taxi.rakuda.driver.RakudaClockModule
import java.time.Duration

/** JavaScript arms the lease through RakudaClock and runs expo-location's background task for it. */
@RunWith(RobolectricTestRunner::class)
class TrackingLeaseTest {
  private val app = RuntimeEnvironment.getApplication()
  private val manager = app.getSystemService(NotificationManager::class.java)!!
  private val notices = shadowOf(manager)
  private lateinit var clock: RakudaClockModule

  @Before
  fun boot() {
    // foreground is set on the type itself, so it outlives one test; resetting it gives every test
    // the same starting value.
    TrackingLease.foreground = false
    // The lease is compared against this global "boot_count";
    // rearmKeepsStatusUnlessBandOrBootChanges later writes 2 to simulate a new boot.
    Settings.Global.putInt(app.contentResolver, "boot_count", 1)
    clock = (app as ReactApplication).reactHost.run { start(); nativeModule("RakudaClock") } as RakudaClockModule
  }

  /**
   * Runs every main-looper task due within the next ms milliseconds of Robolectric's clock.
   */
  private fun idle(ms: Long) = shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms))
  /**
   * The notification posted under id 5056, or null when none is showing.
   */
  private fun notice() = notices.getNotification(5056)
  private fun grant() = shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_BACKGROUND_LOCATION)

  /**
   * FLAG_NO_CREATE makes this return null instead of creating an intent, so null means the
   * location updates were withdrawn. Request code, action, class and data must all match the ones
   * used when the request was made, or the lookup misses.
   */
  private fun updates(): PendingIntent? = PendingIntent.getBroadcast(
    app, 5055,
    Intent("expo.modules.taskManager.TaskBroadcastReceiver")
      .setClassName(app, "expo.modules.taskmanager.TaskBroadcastReceiver")
      .setData(Uri.parse("?appId=rakuda&taskName=approach")),
    PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_MUTABLE
  )

  /**
   * When progress is false, the consumer's callback does nothing, so deliveries never count as
   * progress for the lease.
   */
  private fun startTask(progress: Boolean) = LocationTaskConsumer(app, "rakuda", "approach") {
    if (progress) clock.trackingProgress()
  }.start()

  /**
   * Builds the service from the Intent the consumer last asked to start and runs its create and
   * start command, which Robolectric does not do by itself.
   */
  private fun startService() =
    Robolectric.buildService(LocationTaskService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)

  /**
   * Sends one fused Location, stamped with the current elapsed-realtime clock, through the update
   * intent in the same extra Play services uses; idle(0) runs what it queued. It throws if the
   * updates were already withdrawn.
   */
  private fun deliver() {
    val location = Location("fused").apply { elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos() }
    updates()!!.send(app, 0, Intent().putExtra("com.google.android.gms.location.EXTRA_LOCATION_RESULT", LocationResult.create(listOf(location))))
    idle(0)
  }

  @Test
  fun armedTaskRunsToExpiryWithOneSilenceNotice() {
    grant()
    // Lease of 300 000 ms: a fix at 60 000 ms, then 241 000 ms more, brings the clock to 301 000
    // ms, just past the deadline.
    assertTrue(clock.armTrackingLease(300_000.0, "band-1"))
    startTask(progress = true)
    startService()
    idle(60_000)
    deliver()
    idle(241_000)
    assertEquals("lease_expired", clock.trackingStopReason())
    assertNull(updates())
    assertEquals(LocationTaskService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
    assertEquals("RAKUDA 位置情報の送信停止", notice().extras.getString("android.title"))
    assertEquals("rakuda-tracking-stopped", notice().channelId)
    assertEquals("taxi.rakuda.driver.MainActivity", shadowOf(notice().contentIntent).savedIntent.component!!.className)
    assertEquals(2, notices.size()) // the task service's own and the one silence notice
  }

  @Test
  fun silenceIsClassifiedInOrderAndNotifiedOnce() {
    // All three conditions are set at once, so the reason reported shows which one the classifier
    // checks first.
    val power = shadowOf(app.getSystemService(PowerManager::class.java))
    val location = shadowOf(app.getSystemService(LocationManager::class.java))
    power.setIsDeviceIdleMode(true)
    power.setIsInteractive(false)
    location.setLocationEnabled(false)
    clock.armTrackingLease(600_000.0, "band-1")
    startTask(progress = false)
    // No reason and no notice are expected at 120 000 ms; by 125 000 ms the first reason appears,
    // because no permission has been granted yet.
    idle(120_000)
    assertEquals("", clock.trackingStopReason())
    assertNull(notice())
    idle(5_000)
    assertEquals("permission_off", clock.trackingStopReason())
    assertNotNull(notice())
    // With the notice cancelled, the loop can show that a changing reason never posts it again.
    manager.cancel(5056)
    // Each step clears the condition reported last, so the next one in order shows: permission,
    // device location, service, doze, fix, delivery.
    val steps = listOf(
      { grant() } to "device_location_off",
      { location.setLocationEnabled(true) } to "service_stopped",
      { startService() } to "doze",
      { power.setIsDeviceIdleMode(false) } to "no_fix",
      { deliver() } to "delivery_stalled",
    )
    for ((change, reason) in steps) {
      change()
      idle(5_000)
      assertEquals(reason, clock.trackingStopReason())
    }
    assertNull(notice())
    // Progress clears the reason back to empty.
    clock.trackingProgress()
    assertEquals("", clock.trackingStopReason())
  }

  @Test
  fun stalledFixesRetryEveryTwoMinutesUnderAWakeLock() {
    clock.armTrackingLease(600_000.0, "band-1")
    var retries = 0
    // The second lambda counts its calls, which the loop below reads as retries.
    val guard = TrackingLeaseGuard(app, {}, { retries++ })
    guard.start()
    // Captured now so that its held state can be checked after close().
    val wake = ShadowPowerManager.getLatestWakeLock()
    // Totals 120 000 ms: no retry; 125 000 ms: one; 240 000 ms: still one; 250 000 ms: two, so
    // retries come about two minutes apart.
    for ((wait, count) in listOf(120_000L to 0, 5_000L to 1, 115_000L to 1, 10_000L to 2)) {
      idle(wait)
      assertEquals(count, retries)
    }
    // A fix every 60 000 ms for four minutes prevents any further retry.
    repeat(4) { guard.fix(SystemClock.elapsedRealtime()); idle(60_000) }
    assertEquals(2, retries)
    assertTrue(wake.isHeld)
    guard.close()
    assertFalse(wake.isHeld)
  }

  @Test
  fun expiryKeepsBandForOneFinalCheckAfterTheLastProgress() {
    grant()
    // Lease of 200 000 ms with a fix at 140 000 ms; by 205 000 ms it has expired.
    clock.armTrackingLease(200_000.0, "band-1")
    startTask(progress = true)
    startService()
    idle(140_000)
    deliver()
    idle(65_000)
    assertEquals("lease_expired", clock.trackingStopReason())
    // Once expired, the lease is no longer valid, but the stop reason is kept.
    assertFalse(clock.trackingLeaseValid())
    // Progress after expiry schedules one more check: the notice is absent 54 999 ms later and
    // present 55 001 ms later.
    clock.trackingProgress()
    idle(54_999)
    assertNull(notice())
    idle(2)
    assertNotNull(notice())
    assertEquals("lease_expired", clock.trackingStopReason())
  }

  @Test
  fun rearmKeepsStatusUnlessBandOrBootChanges() {
    clock.armTrackingLease(600_000.0, "band-1")
    startTask(progress = false)
    idle(5_000)
    // At 5 000 ms no service has been started, so the service is not yet active.
    assertFalse(clock.trackingServiceActive())
    idle(121_000)
    // A rearm with the same band and boot at 126 000 ms keeps the reason and notice that are
    // already showing.
    clock.armTrackingLease(600_000.0, "band-1")
    assertTrue(clock.trackingServiceActive())
    assertEquals("permission_off", clock.trackingStopReason())
    assertNotNull(notice())
    // A new band clears both and restarts the silence timing: still no reason after 120 000 ms,
    // permission_off after 125 000 ms.
    clock.armTrackingLease(600_000.0, "band-2")
    assertEquals("", clock.trackingStopReason())
    assertNull(notice())
    idle(120_000)
    assertEquals("", clock.trackingStopReason())
    idle(5_000)
    assertEquals("permission_off", clock.trackingStopReason())
    // A changed boot count clears the status even though the band is the same.
    Settings.Global.putInt(app.contentResolver, "boot_count", 2)
    clock.armTrackingLease(600_000.0, "band-2")
    assertEquals("", clock.trackingStopReason())
    assertNull(notice())
  }

  @Test
  fun rearmAfterARestartStartsANewDelivery() {
    clock.armTrackingLease(600_000.0, "band-1")
    idle(60_000)
    // Simulates a process restart partway through the lease; onCreate records process_restart.
    app.onCreate()
    assertEquals("process_restart", clock.trackingStopReason())
    // Rearming after the restart counts as a fresh lease, so 65 000 ms passes with no reason and
    // no notice.
    clock.armTrackingLease(600_000.0, "band-1")
    startTask(progress = false)
    idle(65_000)
    assertEquals("", clock.trackingStopReason())
    assertNull(notice())
  }

  @Test
  fun stopWithdrawsAndClearsSoTheNextStartDoesNothing() {
    clock.armTrackingLease(600_000.0, "band-1")
    startTask(progress = false)
    idle(125_000)
    assertNotNull(notice())
    // Stopping withdraws the updates, cancels the notice and empties the "rakuda.tracking-lease"
    // preferences.
    clock.stopTrackingLease()
    assertNull(updates())
    assertNull(notice())
    val prefs = app.getSharedPreferences("rakuda.tracking-lease", 0)
    assertTrue(prefs.all.isEmpty())
    // A later app start finds nothing stored, so it writes nothing.
    app.onCreate()
    assertTrue(prefs.all.isEmpty())
  }
}
