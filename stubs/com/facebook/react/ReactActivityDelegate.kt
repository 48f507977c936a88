/*
 * Stand-in for React Native's ReactActivityDelegate: loading the app starts the application's
 * ReactHost, makes the activity its current activity and shows a plain root view, tagged with the
 * component's name, as the content. No JavaScript runs here, so Back is never handled by it.
 */
package com.facebook.react

import android.os.Bundle
import android.widget.FrameLayout

open class ReactActivityDelegate(
  private val activity: ReactActivity,
  private val mainComponentName: String?,
) {
  private val reactHost get() = (activity.application as ReactApplication).reactHost

  open fun onCreate(savedInstanceState: Bundle?) {
    reactHost.start()
    reactHost.currentReactContext?.currentActivity = activity
    activity.setContentView(FrameLayout(activity).apply { tag = mainComponentName })
  }

  open fun onResume() {
    reactHost.currentReactContext?.currentActivity = activity
  }

  open fun onPause() = Unit

  open fun onDestroy() {
    val context = reactHost.currentReactContext ?: return
    if (context.currentActivity === activity) context.currentActivity = null
  }

  open fun onBackPressed(): Boolean = false
}
