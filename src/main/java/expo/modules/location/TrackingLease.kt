/*
 * Keeps one tracking lease in private shared preferences: a deadline on the elapsed-realtime clock
 * tied to the boot count, a band, the last progress time, a stored stop reason and a one-shot
 * notified marker. arm starts or renews the lease, progress records delivery, and checkSilence
 * records a reason and posts one high-priority notification once progress has been silent for over
 * two minutes. interrupt and stop both withdraw the location broadcast; interrupt keeps the band
 * so one delayed silence check can still run, while stop clears every key. Public methods lock the
 * object, so stored fields change together.
 */
package expo.modules.location

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.util.Log
import com.google.android.gms.location.LocationServices

/**
 * Progress older than this counts as stopped delivery, and interrupt schedules its final check one
 * millisecond past it.
 */
private const val SILENCE_MS = 120_000L

/** The authoritative survival state for one tracking operation. */
object TrackingLease {
    /**
     * Set outside this object; it drives serviceActive together with startingUntil, and arm skips
     * the start window while it is true.
     */
    @Volatile
    var foreground: Boolean = false

    /**
     * Held only in memory, so a new process starts at zero and gets no start window until arm
     * runs.
     */
    @Volatile
    private var startingUntil: Long = 0
    private const val CHANNEL = "rakuda-tracking-stopped"
    private const val NOTICE_ID = 5056
    private val handler = Handler(Looper.getMainLooper())
    /**
     * The pending delayed check from interrupt; it is removed before being replaced or on stop, so
     * at most one stays queued.
     */
    private var interruptedCheck: Runnable? = null

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences("rakuda.tracking-lease", Context.MODE_PRIVATE)

    /**
     * Returns -1 when the setting is unavailable; stored lookups default to -2, so a missing boot
     * entry never matches.
     */
    private fun boot(context: Context): Int =
        Settings.Global.getInt(context.contentResolver, Settings.Global.BOOT_COUNT, -1)

    private fun manager(context: Context) =
        context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    /**
     * Returns false without writing when the time is NaN, infinite, zero or negative, or the boot
     * count is unknown; otherwise returns the commit result. Example: elapsed 1,000,000 and
     * 300000.0 give deadline 1,300,000.
     */
    fun arm(context: Context, sessionRemainingMs: Double, band: String): Boolean = synchronized(this) {
        if (!sessionRemainingMs.isFinite() || sessionRemainingMs <= 0 || boot(context) < 0) return false
        val now = SystemClock.elapsedRealtime()
        val current = prefs(context)
        val editor = current.edit()
            .putLong("deadline", now + sessionRemainingMs.toLong())
            .putInt("boot", boot(context))
        // A re-grant with the same band continues the same status. A band change,
        // like an interruption (which zeroes the deadline), declares a new position delivery.
        if (band.isEmpty() ||
            band != current.getString("band", "") ||
            current.getInt("boot", -2) != boot(context) ||
            current.getLong("deadline", 0L) == 0L
        ) {
            // A new delivery resets lastProgress to now, so the two-minute silence count restarts,
            // and drops the old reason, marker and notification; an empty band always takes this
            // branch.
            editor.putString("band", band)
                .putLong("lastProgress", now)
                .remove("reason")
                .remove("notified")
            manager(context).cancel(NOTICE_ID)
        }
        // Provide a five-second window after arming so that ordinary service
        // initialization is not reported as a stopped service.
        if (!foreground) {
            startingUntil = now + 5_000
        }
        // commit writes synchronously, and its result is what arm returns.
        editor.commit()
    }

    /** Remaining lease time, or zero when the lease belongs to another boot. */
    @Synchronized fun remaining(context: Context): Long {
        val p = prefs(context)
        if (p.getInt("boot", -2) != boot(context)) return 0
        // Example: deadline 1,300,000 at elapsed 1,250,000 gives 50,000; any time past the
        // deadline clamps to 0.
        return (p.getLong("deadline", 0L) - SystemClock.elapsedRealtime()).coerceAtLeast(0)
    }

    /**
     * True below Android O, while foreground is set, or within five seconds of arm.
     */
    fun serviceActive(): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.O ||
            foreground ||
            SystemClock.elapsedRealtime() < startingUntil

    @Synchronized fun reason(context: Context): String = prefs(context).getString("reason", "") ?: ""

    /** Clears the stored reason and the stop notification. */
    @Synchronized fun clearNotice(context: Context) {
        prefs(context).edit().remove("reason").remove("notified").apply()
        manager(context).cancel(NOTICE_ID)
    }

    /**
     * Ignored once no time remains, so delivery after an interrupt or expiry never clears the
     * stopped status.
     */
    @Synchronized fun progress(context: Context) {
        if (remaining(context) <= 0) return
        val p = prefs(context)
        p.edit().putLong("lastProgress", SystemClock.elapsedRealtime()).apply()
        // Recovery clears the silence status.
        if (p.contains("reason") || p.contains("notified")) clearNotice(context)
    }

    /**
     * Assess a silence that exceeded two minutes. Only the initial transition
     * notifies.
     */
    @Synchronized fun checkSilence(context: Context, detect: () -> String) {
        val p = prefs(context)
        val band = p.getString("band", "") ?: ""
        // Unlike progress, this does not need remaining time, which lets the delayed check from
        // interrupt reach it after the deadline is zeroed.
        if (band.isEmpty() || p.getInt("boot", -2) != boot(context)) return
        // A missing lastProgress defaults to now and is never quiet. Example: lastProgress
        // 1,000,000 and now 1,120,001 is quiet by one millisecond.
        val quiet = SystemClock.elapsedRealtime() - p.getLong("lastProgress", SystemClock.elapsedRealtime()) > SILENCE_MS
        if (!quiet) return
        // Only a lease with remaining time records a newly detected reason.
        if (remaining(context) > 0) {
            // detect runs only while time remains, so after interrupt the reason it wrote is kept.
            val detected = detect()
            if (p.getString("reason", "") != detected) p.edit().putString("reason", detected).apply()
        }
        // Later calls still refresh the reason but do not notify again until progress, arm or
        // clearNotice removes the marker.
        if (p.getBoolean("notified", false)) return
        // The one-shot marker is committed synchronously before notifying.
        if (!p.edit().putBoolean("notified", true).commit()) return
        Log.i("RAKUDA", "tracking silence: ${reason(context)}")
        val m = manager(context)
        // The reason stays stored even when notifications are disabled.
        if (!m.areNotificationsEnabled()) return
        // Without a launch intent nothing is posted, yet the marker stays set.
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName) ?: return
        launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        // Using NOTICE_ID as request code with FLAG_UPDATE_CURRENT reuses one PendingIntent for
        // the launch intent.
        val intent = PendingIntent.getActivity(
            context, NOTICE_ID, launch,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        // Channels exist only from Android O; creating an existing channel id again keeps the
        // user's settings for it.
        val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            m.createNotificationChannel(
                NotificationChannel(CHANNEL, "位置情報の送信停止", NotificationManager.IMPORTANCE_HIGH)
            )
            Notification.Builder(context, CHANNEL)
        } else {
            @Suppress("DEPRECATION")
            Notification.Builder(context).setPriority(Notification.PRIORITY_HIGH)
        }
        // getIdentifier returns 0 when the drawable is absent, which selects the platform location
        // icon.
        val resId = context.resources.getIdentifier("notification_icon", "drawable", context.packageName)
        // A SecurityException from notify is swallowed; the reason and marker remain stored.
        try {
            m.notify(
                NOTICE_ID,
                builder
                    .setSmallIcon(if (resId != 0) resId else android.R.drawable.ic_menu_mylocation)
                    .setContentTitle("RAKUDA 位置情報の送信停止")
                    .setContentText("位置情報の送信が止まりました。アプリを開いて確認してください。")
                    .setStyle(
                        Notification.BigTextStyle().bigText(
                            "位置情報の送信が止まりました。アプリを開いて確認してください。"
                        )
                    )
                    .setContentIntent(intent)
                    .setAutoCancel(true)
                    .setOnlyAlertOnce(true)
                    .build()
            )
        } catch (_: SecurityException) {
        }
    }

    /**
     * A tracking session was interrupted. Stop provider delivery immediately,
     * record the reason, zero the deadline and keep one final silence
     * assessment. Without a current band the lease is stopped instead.
     */
    @Synchronized fun interrupt(context: Context, reason: String) {
        val p = prefs(context)
        // The request is withdrawn first, so delivery stops even when the lease is then stopped
        // instead.
        removeLocationRequest(context)
        val band = p.getString("band", "") ?: ""
        if (band.isEmpty() || p.getInt("boot", -2) != boot(context)) {
            stop(context)
            return
        }
        // A zero deadline makes remaining return 0, so progress no longer resets status, while the
        // kept band and boot leave checkSilence eligible.
        p.edit().putLong("deadline", 0L).putString("reason", reason).commit()
        // Assess shortly after the silence window, measured from the last progress time.
        interruptedCheck?.let(handler::removeCallbacks)
        // Example: progress 40,000 ms ago gives a wait of 80,001; progress older than 120,000, or
        // a missing lastProgress read as 0, gives 0.
        val wait = (SILENCE_MS + 1 - (SystemClock.elapsedRealtime() - p.getLong("lastProgress", 0L)))
            .coerceAtLeast(0L)
        // Runs on the main looper under the object lock and skips the check if arm has renewed the
        // lease meanwhile; detect returns the interrupt reason.
        val check = Runnable { synchronized(this) { if (remaining(context) <= 0) checkSilence(context) { reason } } }
        interruptedCheck = check
        handler.postDelayed(check, wait)
    }

    /** Resolve a lease left behind by a previous process. */
    @Synchronized fun startup(context: Context) {
        // Any stored deadline, even a zeroed one, marks a lease left by an earlier process, so it
        // is interrupted rather than resumed.
        if (prefs(context).contains("deadline")) interrupt(context, "process_restart")
    }

    @Synchronized fun remember(context: Context, scope: String, task: String) {
        // These names let removeLocationRequest rebuild the broadcast intent later.
        prefs(context).edit().putString("scope", scope).putString("task", task).commit()
    }

    private fun removeLocationRequest(context: Context) {
        val p = prefs(context)
        val scope = p.getString("scope", context.packageName)
        val task = p.getString("task", "rakuda-approach-only")
        if (scope == null || task == null) return
        // Action, component, data URI and request code 5055 must all match for FLAG_NO_CREATE to
        // find the registered PendingIntent.
        val intent = Intent("expo.modules.taskManager.TaskBroadcastReceiver")
            .setClassName(context, "expo.modules.taskmanager.TaskBroadcastReceiver")
            .setData(
                Uri.Builder()
                    .appendQueryParameter("appId", scope)
                    .appendQueryParameter("taskName", task)
                    .build()
            )
        // FLAG_NO_CREATE only looks up and yields null when none exists; from Android S a
        // mutability flag is required.
        val pending = PendingIntent.getBroadcast(
            context, 5055, intent,
            PendingIntent.FLAG_NO_CREATE or
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0
        )
        if (pending != null) {
            LocationServices.getFusedLocationProviderClient(context).removeLocationUpdates(pending)
            // Cancelling also drops the PendingIntent itself, so a later lookup returns null.
            pending.cancel()
        }
    }

    /**
     * With every key cleared, startup does nothing and checkSilence returns early until arm runs
     * again.
     */
    @Synchronized fun stop(context: Context) {
        removeLocationRequest(context)
        interruptedCheck?.let(handler::removeCallbacks)
        interruptedCheck = null
        prefs(context).edit().clear().commit()
        startingUntil = 0
        manager(context).cancel(NOTICE_ID)
    }
}
