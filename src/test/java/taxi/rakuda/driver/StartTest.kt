/*
 * Starts the app as Android does: it reads the launch intent from the manifest, loads the activity
 * class that intent names and builds the activity with that intent. It then checks that the
 * activity is MainActivity and that the React host registered exactly four modules, in order. The
 * module names are printed as well.
 */
package taxi.rakuda.driver

import android.app.Activity
import org.robolectric.RuntimeEnvironment
import com.facebook.react.ReactApplication
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** Starts the app as Android does: the manifest's application, then the launcher activity from its intent. */
@RunWith(RobolectricTestRunner::class)
class StartTest {
  @Test
  fun startsMainActivityWithEveryModuleRegistered() {
    val app = RuntimeEnvironment.getApplication()
    val launch = requireNotNull(app.packageManager.getLaunchIntentForPackage(app.packageName))
    // The class name is only known at run time, so the cast to an Activity class is unchecked.
    @Suppress("UNCHECKED_CAST")
    val type = Class.forName(requireNotNull(launch.component).className) as Class<Activity>
    val activity = Robolectric.buildActivity(type, launch).setup().get()
    val names = (app as ReactApplication).reactHost.modules.map { it.getName() }
    println("${activity.javaClass.simpleName} is shown; the React host registered: ${names.joinToString()}")
    assertEquals(MainActivity::class.java, activity.javaClass)
    assertEquals(listOf("RakudaLicenseCamera", "RakudaOpeningSound", "RakudaPhonePdf", "RakudaClock"), names)
  }
}
