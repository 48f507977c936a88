/* Stand-in for React Native's ViewManager; this app's packages make none. */
package com.facebook.react.uimanager

abstract class ViewManager<T, C>
