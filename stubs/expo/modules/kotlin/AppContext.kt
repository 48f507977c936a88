/* Stand-in for Expo's AppContext: what an Expo module reaches of React Native and the activity. */
package expo.modules.kotlin

import android.app.Activity
import com.facebook.react.bridge.ReactApplicationContext

class AppContext(val reactContext: ReactApplicationContext?) {
  val currentActivity: Activity? get() = reactContext?.currentActivity
}
