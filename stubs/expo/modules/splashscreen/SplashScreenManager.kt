/* Stand-in for expo-splash-screen's SplashScreenManager; this app has no splash art to show. */
package expo.modules.splashscreen

import android.app.Activity

object SplashScreenManager {
  fun registerOnActivity(@Suppress("UNUSED_PARAMETER") activity: Activity) = Unit
}
