/*
 * Stand-ins for React Native's DefaultNewArchitectureEntryPoint (the release level and whether
 * Fabric is on) and DefaultReactActivityDelegate, a ReactActivityDelegate that records whether
 * Fabric renders the component.
 */
package com.facebook.react.defaults

import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.common.ReleaseLevel

object DefaultNewArchitectureEntryPoint {
  @JvmStatic
  var releaseLevel: ReleaseLevel = ReleaseLevel.STABLE

  /** The new architecture is the only one here, so Fabric is always on. */
  @JvmStatic
  val fabricEnabled: Boolean = true
}

open class DefaultReactActivityDelegate(
  activity: ReactActivity,
  mainComponentName: String,
  val fabricEnabled: Boolean,
) : ReactActivityDelegate(activity, mainComponentName)
