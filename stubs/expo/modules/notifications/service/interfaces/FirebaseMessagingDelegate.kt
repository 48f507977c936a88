/* Stand-in for expo-notifications' FirebaseMessagingDelegate interface: what handles a push message. */
package expo.modules.notifications.service.interfaces

import com.google.firebase.messaging.RemoteMessage

interface FirebaseMessagingDelegate {
  fun onMessageReceived(remoteMessage: RemoteMessage)
}
