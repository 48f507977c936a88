/*
 * Checks MainApplication and MainActivity under Robolectric. On start, the application marks a
 * stored lease as interrupted, stops the location task service and forwards lifecycle calls to
 * Expo's listeners. The main activity hosts the React root, lays a single cover over its window
 * while unfocused, and handles back according to API level. The application comes from
 * RuntimeEnvironment, while each test builds its own activity.
 */
package taxi.rakuda.driver

import android.app.Application
import android.content.Context
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import com.facebook.react.ReactApplication
import com.facebook.react.common.ReleaseLevel
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import expo.modules.ApplicationLifecycleDispatcher
import expo.modules.ApplicationLifecycleListener
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class MainTest {
  private val app = RuntimeEnvironment.getApplication() as MainApplication

  @Test
  fun appStartInterruptsAnEarlierLeaseAndTellsExpo() {
    // The stored lease carries boot 1, the same value as the device setting, with deadline 9 000
    // 000 and band b1.
    Settings.Global.putInt(app.contentResolver, Settings.Global.BOOT_COUNT, 1)
    val lease = app.getSharedPreferences("rakuda.tracking-lease", Context.MODE_PRIVATE)
    lease.edit().putLong("deadline", 9_000_000).putInt("boot", 1).putString("band", "b1").commit()
    val told = mutableListOf<Any>()
    // The listener records, in order, what Expo's dispatcher forwards; the list is global, so it
    // is cleared once onCreate and onConfigurationChanged have run.
    ApplicationLifecycleDispatcher.listeners += object : ApplicationLifecycleListener {
      override fun onCreate(application: Application) { told += application }
      override fun onConfigurationChanged(newConfig: Configuration) { told += newConfig }
    }
    app.onCreate()
    val config = Configuration()
    app.onConfigurationChanged(config)
    ApplicationLifecycleDispatcher.listeners.clear()

    // After start the reason is process_restart and the deadline is zeroed, while the band
    // survives.
    assertEquals("process_restart", lease.getString("reason", null))
    assertEquals(0L, lease.getLong("deadline", -1))
    assertEquals("b1", lease.getString("band", null))
    assertEquals("expo.modules.location.services.LocationTaskService", shadowOf(app).nextStoppedService.component?.className)
    assertEquals(ReleaseLevel.STABLE, DefaultNewArchitectureEntryPoint.releaseLevel)
    assertEquals(listOf(app, config), told)
    app.reactHost.start()
    // RakudaClock is expected to be the last module registered.
    assertEquals("RakudaClock", app.reactHost.modules.last().getName())
  }

  @Test
  fun mainScreenLoadsMainAndCoversItselfOnceWhileUnfocused() {
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    assertEquals("main", activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0).tag)
    assertEquals(activity, (activity.application as ReactApplication).reactHost.currentReactContext?.currentActivity)
    val decor = activity.window.decorView as ViewGroup
    val before = decor.childCount
    // Two focus losses in a row add one cover, not two.
    activity.onWindowFocusChanged(false)
    activity.onWindowFocusChanged(false)
    assertEquals(before + 1, decor.childCount)
    val cover = decor.getChildAt(before)
    // The cover is an opaque colour, hidden from accessibility and full height, so the screen's
    // content is hidden while unfocused.
    assertEquals(Color.rgb(250, 250, 248), (cover.background as ColorDrawable).color)
    assertEquals(View.IMPORTANT_FOR_ACCESSIBILITY_NO, cover.importantForAccessibility)
    assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, cover.layoutParams.height)
    // Regaining focus removes the cover, which brings the child count back to what it was.
    activity.onWindowFocusChanged(true)
    assertEquals(before, decor.childCount)
  }

  @Test
  fun backMovesTheTaskBackOnApi30AndFallsBackWhenItCannot() {
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    // At Robolectric's default SDK, back finishes the activity.
    @Suppress("DEPRECATION") activity.onBackPressed()
    assertTrue(activity.isFinishing)

    val old = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    // Forces SDK_INT to 30 by reflection so the API 30 branch runs.
    ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 30)
    // As task root on API 30, back keeps the activity alive, so it is expected to move the task
    // back rather than finish.
    @Suppress("DEPRECATION") old.onBackPressed()
    assertFalse(old.isFinishing)
    // Once it is no longer task root and the shadow's finishing and moved-to-back flags are reset,
    // back falls back to finishing.
    shadowOf(old).setIsTaskRoot(false)
    shadowOf(old).resetIsFinishing()
    ReflectionHelpers.setField(shadowOf(old), "isTaskMovedToBack", false)
    @Suppress("DEPRECATION") old.onBackPressed()
    assertTrue(old.isFinishing)
  }
}
