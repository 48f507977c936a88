/*
 * Stand-ins for Expo's view events: a property delegated to MapEventDispatcher is a callback that
 * sends an event, named after the property, with its map to JavaScript's listeners.
 */
package expo.modules.kotlin.viewevent

import com.facebook.react.bridge.JSEvent
import expo.modules.kotlin.views.ExpoView
import kotlin.reflect.KProperty

fun interface ViewEventCallback<T> {
  operator fun invoke(arg: T)
}

class MapEventDispatcher {
  operator fun getValue(view: ExpoView, property: KProperty<*>) = ViewEventCallback<Map<String, Any>> { data ->
    view.appContext.reactContext?.emitToJS(JSEvent(property.name, view, data))
  }
}
