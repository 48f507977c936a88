/*
 * Stand-ins for React Native's bridge: NativeModule, ReactContextBaseJavaModule, @ReactMethod,
 * Arguments and WritableMap, and ReactApplicationContext, the context that native modules share.
 * JavaScript's side is played by the host: it listens on jsListeners, where device events and view
 * events arrive.
 */
package com.facebook.react.bridge

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import com.facebook.react.modules.core.DeviceEventManagerModule

interface NativeModule {
  fun getName(): String
  fun initialize() = Unit
  fun invalidate() = Unit
}

abstract class ReactContextBaseJavaModule(val reactApplicationContext: ReactApplicationContext) : NativeModule

@Target(AnnotationTarget.FUNCTION)
annotation class ReactMethod(val isBlockingSynchronousMethod: Boolean = false)

/** An event that reaches JavaScript: its name, the view it targets (null for device events) and its data. */
data class JSEvent(val name: String, val target: Any?, val data: Any?)

class ReactApplicationContext(base: Context) : ContextWrapper(base) {
  var active = true
  var currentActivity: Activity? = null
  val jsListeners = mutableListOf<(JSEvent) -> Unit>()

  private val deviceEventEmitter = object : DeviceEventManagerModule.RCTDeviceEventEmitter {
    override fun emit(eventName: String, data: Any?) = emitToJS(JSEvent(eventName, null, data))
  }

  fun hasActiveReactInstance() = active

  fun emitToJS(event: JSEvent) = jsListeners.toList().forEach { it(event) }

  fun <T> getJSModule(type: Class<T>): T = type.cast(deviceEventEmitter)
}

class WritableMap {
  private val values = LinkedHashMap<String, Any?>()

  fun putDouble(key: String, value: Double) { values[key] = value }

  fun putString(key: String, value: String?) { values[key] = value }

  fun toHashMap() = HashMap(values)
}

object Arguments {
  @JvmStatic
  fun createMap() = WritableMap()
}
