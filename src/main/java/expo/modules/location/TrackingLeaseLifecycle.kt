/*
 * Runs work on the main thread, directly when already there, otherwise by posting a FutureTask and
 * blocking the caller until it completes.
 */
package expo.modules.location

import android.os.Handler
import android.os.Looper
import java.util.concurrent.FutureTask

object TrackingLeaseLifecycle {
    private val handler = Handler(Looper.getMainLooper())

    fun <T> run(work: () -> T): T {
        if (Looper.myLooper() == Looper.getMainLooper()) return work()
        val task = FutureTask(work)
        handler.post(task)
        return task.get()
    }
}
