/* Stand-in for React Native's ReleaseLevel of the new architecture's feature flags. */
package com.facebook.react.common

enum class ReleaseLevel { EXPERIMENTAL, CANARY, STABLE }
