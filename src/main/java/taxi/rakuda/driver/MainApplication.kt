/*
 * Application entry point that builds the React host lazily from the autolinked packages plus
 * RakudaClockPackage. On create it starts TrackingLease, stops the location task service, sets the
 * new-architecture release level and loads React Native, then notifies Expo's lifecycle listeners.
 * Configuration changes are forwarded to the same dispatcher.
 */
package taxi.rakuda.driver

import android.app.Application
import android.content.Intent
import android.content.res.Configuration
import com.facebook.react.PackageList
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeApplicationEntryPoint
import com.facebook.react.common.ReleaseLevel
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import expo.modules.ApplicationLifecycleDispatcher
import expo.modules.ExpoReactHostFactory
import expo.modules.location.TrackingLease

class MainApplication : Application(), ReactApplication {

  /**
   * Built on first access rather than when the application object is constructed.
   */
  override val reactHost: ReactHost by lazy {
    ExpoReactHostFactory.getDefaultReactHost(
        context = applicationContext,
        packageList =
            PackageList(this).packages.apply {
              add(RakudaClockPackage())
            },
    )
  }

  override fun onCreate() {
    super.onCreate()
    TrackingLease.startup(this)
    // Stops the location task service by class name on every application start, after
    // TrackingLease.startup has run.
    stopService(Intent().setClassName(this, "expo.modules.location.services.LocationTaskService"))
    DefaultNewArchitectureEntryPoint.releaseLevel =
        try {
          // If the upper-cased name matched no enum constant, valueOf would throw
          // IllegalArgumentException and the catch would fall back to STABLE.
          ReleaseLevel.valueOf("stable".uppercase())
        } catch (e: IllegalArgumentException) {
          ReleaseLevel.STABLE
        }
    ReactNativeApplicationEntryPoint.loadReactNative(this)
    // Runs after loadReactNative, so Expo lifecycle listeners are called with React Native already
    // loaded.
    ApplicationLifecycleDispatcher.onApplicationCreate(this)
  }

  override fun onConfigurationChanged(newConfig: Configuration) {
    super.onConfigurationChanged(newConfig)
    ApplicationLifecycleDispatcher.onConfigurationChanged(this, newConfig)
  }
}
