/*
 * Stand-in for Expo's ExpoView: the LinearLayout that an Expo module's view extends. Android lays
 * it out here, as there is no React layout to opt out of.
 */
package expo.modules.kotlin.views

import android.content.Context
import android.widget.LinearLayout
import expo.modules.kotlin.AppContext

open class ExpoView(context: Context, val appContext: AppContext) : LinearLayout(context) {
  open val shouldUseAndroidLayout: Boolean = false
}
