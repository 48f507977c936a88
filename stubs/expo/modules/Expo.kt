/*
 * Stand-ins for Expo's React Native integration: ExpoModulesPackage (the package that carries the
 * app's Expo modules), ExpoReactHostFactory, ReactActivityDelegateWrapper (forwards to the wrapped
 * delegate and, when the activity goes to the background, runs the Expo modules'
 * OnActivityEntersBackground) and ApplicationLifecycleDispatcher, which tells the Expo packages'
 * application lifecycle listeners; no package of this app adds one.
 */
package expo.modules

import android.app.Application
import android.content.Context
import android.content.res.Configuration
import android.os.Bundle
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.modules.Module

class ExpoModulesPackage(private val modules: List<() -> Module>) : ReactPackage {
  override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> {
    val appContext = AppContext(reactContext)
    return modules.map { create -> create().also { it.appContext = appContext } }
  }

  override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> = emptyList()
}

object ExpoReactHostFactory {
  fun getDefaultReactHost(context: Context, packageList: List<ReactPackage>) = ReactHost(context, packageList)
}

class ReactActivityDelegateWrapper(
  private val activity: ReactActivity,
  @Suppress("unused") private val isNewArchitectureEnabled: Boolean,
  private val delegate: ReactActivityDelegate,
) : ReactActivityDelegate(activity, null) {
  override fun onCreate(savedInstanceState: Bundle?) = delegate.onCreate(savedInstanceState)

  override fun onResume() = delegate.onResume()

  override fun onPause() {
    delegate.onPause()
    (activity.application as ReactApplication).reactHost.modules.filterIsInstance<Module>()
      .forEach { it.definitionData.onActivityEntersBackground?.invoke() }
  }

  override fun onDestroy() = delegate.onDestroy()

  override fun onBackPressed() = delegate.onBackPressed()
}

interface ApplicationLifecycleListener {
  fun onCreate(application: Application) = Unit
  fun onConfigurationChanged(newConfig: Configuration) = Unit
}

object ApplicationLifecycleDispatcher {
  val listeners = mutableListOf<ApplicationLifecycleListener>()

  fun onApplicationCreate(application: Application) = listeners.forEach { it.onCreate(application) }

  fun onConfigurationChanged(application: Application, newConfig: Configuration) =
    listeners.forEach { it.onConfigurationChanged(newConfig) }
}
