/*
 * Stand-ins for React Native's ReactApplication, ReactHost, the autolinked PackageList and the
 * application entry point. The host is made from a list of packages; starting it creates a
 * ReactApplicationContext with an active instance and every package's native modules, and calls
 * their initialize(); destroying it calls invalidate(). The host side finds a module by its name.
 */
package com.facebook.react

import android.app.Application
import android.content.Context
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import expo.modules.ExpoModulesPackage
import taxi.rakuda.licensecamera.LicenseCameraModule
import taxi.rakuda.openingsound.OpeningSoundModule
import taxi.rakuda.phonepdf.PhonePdfModule

interface ReactApplication {
  val reactHost: ReactHost
}

class ReactHost(private val context: Context, private val packages: List<ReactPackage>) {
  var currentReactContext: ReactApplicationContext? = null
    private set
  var modules: List<NativeModule> = emptyList()
    private set

  fun start() {
    if (currentReactContext != null) return
    val reactContext = ReactApplicationContext(context)
    currentReactContext = reactContext
    modules = packages.flatMap { it.createNativeModules(reactContext) }
    modules.forEach(NativeModule::initialize)
  }

  fun destroy() {
    val reactContext = currentReactContext ?: return
    reactContext.active = false
    modules.forEach(NativeModule::invalidate)
    modules = emptyList()
    currentReactContext = null
  }

  fun nativeModule(name: String): NativeModule? = modules.firstOrNull { it.getName() == name }
}

/** Stands in for the list that autolinking generates: the Expo package with this app's modules. */
class PackageList(@Suppress("unused") private val application: Application) {
  val packages: MutableList<ReactPackage>
    get() = mutableListOf(ExpoModulesPackage(listOf(::LicenseCameraModule, ::OpeningSoundModule, ::PhonePdfModule)))
}

object ReactNativeApplicationEntryPoint {
  /** React Native loads its native libraries here; the JVM has none to load. */
  @JvmStatic
  fun loadReactNative(@Suppress("UNUSED_PARAMETER") context: Context) = Unit
}
