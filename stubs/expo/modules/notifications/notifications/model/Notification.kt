/* Stand-ins for expo-notifications' model: a notification, its request and content, and an action. */
package expo.modules.notifications.notifications.model

class NotificationContent(val title: String?, val text: String?)

class NotificationRequest(val identifier: String, val content: NotificationContent)

class Notification(val notificationRequest: NotificationRequest)

class NotificationAction(val identifier: String, val title: String?, val opensAppToForeground: Boolean)
