/*
 * Hosts the React Native component "main" and keeps the app's content out of Recents snapshots. On
 * API 33 and higher it turns off the platform Recents screenshot. On every version it also lays a
 * plain full-window cover over the decor view while the window lacks focus, and removes the cover
 * when focus returns. The React delegate is wrapped for Expo modules. On API 30 and lower, Back
 * sends the task to the background instead of finishing the activity.
 */
package taxi.rakuda.driver

import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.defaults.DefaultReactActivityDelegate
import expo.modules.ReactActivityDelegateWrapper
import expo.modules.splashscreen.SplashScreenManager

class MainActivity : ReactActivity() {
  /**
   * The cover view now attached to the decor view, or null when none is shown; it lets only one
   * cover be added and lets removal find the exact view that was added.
   */
  private var recentsCover: View? = null

  override fun onWindowFocusChanged(hasFocus: Boolean) {
    super.onWindowFocusChanged(hasFocus)
    // Losing focus shows the cover and regaining focus removes it, so the cover is up whenever
    // another window, such as Recents, is in front.
    setRecentsCoverVisible(!hasFocus)
  }

  private fun setRecentsCoverVisible(visible: Boolean) {
    val root = window.decorView as ViewGroup
    val existing = recentsCover
    if (visible) {
      // A repeated focus loss before focus returns keeps the existing cover instead of stacking a
      // second one.
      if (existing != null) return
      recentsCover = View(this).apply {
        setBackgroundColor(Color.rgb(250, 250, 248))
        // Hidden from accessibility services so the blank overlay is not announced.
        importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        // Added to the decor view with MATCH_PARENT in both directions, so it spans the whole
        // window on top of the React content.
        root.addView(this, ViewGroup.LayoutParams(
          ViewGroup.LayoutParams.MATCH_PARENT,
          ViewGroup.LayoutParams.MATCH_PARENT,
        ))
      }
      return
    }
    if (existing != null) root.removeView(existing)
    // Cleared even when nothing was attached, so the next focus loss always creates a fresh cover.
    recentsCover = null
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    // Register the splash screen before super.onCreate.
    SplashScreenManager.registerOnActivity(this)

    // Keep the app's content out of the Recents screenshot.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      setRecentsScreenshotEnabled(false)
    }
    // super.onCreate gets null rather than savedInstanceState, so no saved state is passed on for
    // restoration.
    super.onCreate(null)
  }

  override fun getMainComponentName(): String = "main"

  /**
   * Returns the instance of the [ReactActivityDelegate]. We use [DefaultReactActivityDelegate]
   * which allows you to enable New Architecture with a single boolean flags [fabricEnabled]
   */
  override fun createReactActivityDelegate(): ReactActivityDelegate =
      ReactActivityDelegateWrapper(
          this,
          true,
          object : DefaultReactActivityDelegate(
              this,
              mainComponentName,
              DefaultNewArchitectureEntryPoint.fabricEnabled,
          ) {})

  /**
   * On API 30 and lower, moves the task to the back instead of finishing the
   * activity, falling back to the default behaviour when that fails.
   */
  override fun invokeDefaultOnBackPressed() {
    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) {
      // moveTaskToBack returns false when the task could not be moved; only then does Back fall
      // through to the default handling.
      if (!moveTaskToBack(false)) {
        super.invokeDefaultOnBackPressed()
      }
      return
    }
    super.invokeDefaultOnBackPressed()
  }
}
