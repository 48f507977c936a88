/*
 * Runs a repeating main-looper check for one tracking operation: each pass reads the lease's
 * remaining time, expires at zero, otherwise lets TrackingLease.checkSilence classify a stall,
 * retries the location request at most every two minutes while fixes stall, and holds a partial
 * wake lock. fix supplies the latest position time for stall detection. start and close go through
 * TrackingLeaseLifecycle, so closed changes on the main thread where the pass runs, and a closed
 * guard never restarts.
 */
package expo.modules.location

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock

/** Samples lease expiration independently of provider/service notifications. */
class TrackingLeaseGuard(
    private val context: Context,
    private val onExpired: () -> Unit,
    private val retryLocationRequest: () -> Unit
) {
    private val handler = Handler(Looper.getMainLooper())
    private val power = context.getSystemService(Context.POWER_SERVICE) as PowerManager
    /**
     * Not reference counted, so one release frees it however often acquire ran.
     */
    private val wake = power.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "RAKUDA:operation").apply {
        setReferenceCounted(false)
    }
    private var closed = false
    /**
     * Both start at construction, so the first stall or retry comes two minutes after the guard is
     * created.
     */
    private var lastFix = SystemClock.elapsedRealtime()
    private var lastRetry = lastFix
    private val check = object : Runnable {
        override fun run() {
            if (closed) return
            val remaining = TrackingLease.remaining(context)
            if (remaining <= 0) {
                expire()
                return
            }
            val now = SystemClock.elapsedRealtime()
            val stalled = now - lastFix > 120_000
            // detect runs only when silence qualifies; the first matching case wins, from
            // permission to device settings, service state, then idle mode.
            TrackingLease.checkSilence(context) {
                when {
                    !locationPermitted() -> "permission_off"
                    !LocationHelpers.isAnyProviderAvailable(context) -> "device_location_off"
                    !TrackingLease.serviceActive() -> "service_stopped"
                    !stalled -> "delivery_stalled"
                    power.isDeviceIdleMode &&
                        !power.isInteractive &&
                        !power.isIgnoringBatteryOptimizations(context.packageName) -> "doze"
                    else -> "no_fix"
                }
            }
            // Example: with fixes stalled and the last retry at 0, the next retry comes on the
            // first pass after 120,000.
            if (stalled && now - lastRetry > 120_000) {
                lastRetry = now
                retryLocationRequest()
            }
            // Example: 3,000 ms remaining acquires for 5,000; the timeout never exceeds 30
            // seconds.
            if (!wake.isHeld) wake.acquire(minOf(2_000L + remaining, 30_000))
            // Next pass in at most five seconds, or at the deadline when less remains.
            handler.postDelayed(this, minOf(remaining, 5_000))
        }
    }

    /**
     * maxOf keeps lastFix from moving backwards when fixes arrive out of order.
     */
    fun fix(at: Long) { lastFix = maxOf(lastFix, at) }

    /**
     * close runs first so no further pass is scheduled before interrupt and onExpired.
     */
    private fun expire() {
        if (closed) return
        close()
        TrackingLease.interrupt(context, "lease_expired")
        onExpired()
    }

    private fun locationPermitted(): Boolean {
        val allowed = listOf(
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION
        ).any { context.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }
        // From Android Q background location is also required.
        return allowed && (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q ||
            context.checkSelfPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED)
    }

    /**
     * Runs the first pass at once; each pass then reschedules itself.
     */
    fun start() = TrackingLeaseLifecycle.run { if (!closed) check.run() }
    fun close() = TrackingLeaseLifecycle.run { if (!closed) {
        closed = true
        handler.removeCallbacks(check)
        if (wake.isHeld) wake.release()
    } }
}
