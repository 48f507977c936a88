/*
 * Feeds RemoteMessage data bundles straight into PointCallMessagingService.onMessageReceived and
 * reads back what the NotificationManager shadow recorded. Only a tag of "tenko:" followed by 36
 * lowercase letters or digits, with stage 1 to 3, is handled as a call: it is posted under that
 * tag with id 0 on a channel chosen by channelId and stage. Every other message is shown on
 * "expo-default". The service keeps a stage per tag across calls, which the ordering and pruning
 * tests depend on.
 */
package taxi.rakuda.driver

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.NotificationManager.IMPORTANCE_HIGH
import android.os.Bundle
import android.provider.Settings
import com.google.firebase.messaging.RemoteMessage
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSystemClock

/** Push messages reach the manifest's messaging service as Firebase hands them over. */
@RunWith(RobolectricTestRunner::class)
class PointCallMessagingServiceTest {
  private val app = RuntimeEnvironment.getApplication()
  private val manager = app.getSystemService(NotificationManager::class.java)!!
  private val posted = shadowOf(manager)
  private val service = Robolectric.buildService(PointCallMessagingService::class.java).create().get()

  /**
   * For example, tag('a') yields "tenko:" followed by 36 copies of "a".
   */
  private fun tag(c: Char) = "tenko:" + "$c".repeat(36)
  /**
   * The notification posted under that tag with id 0, or null.
   */
  private fun shown(tag: String) = posted.getNotification(tag, 0)
  private fun channelOf(tag: String) = manager.getNotificationChannel(shown(tag).channelId)
  /**
   * A null argument leaves its key out of the bundle, so tests can send messages without a tag,
   * channel or title.
   */
  private fun send(tag: String?, stage: String, channel: String? = null, title: String? = "点呼") =
    service.onMessageReceived(RemoteMessage(Bundle().apply {
      tag?.let { putString("tag", it) }
      putString("stage", stage)
      channel?.let { putString("channelId", it) }
      title?.let { putString("title", it) }
      putString("message", "本文")
    }))

  @Test
  fun stageOneAlertsThenStageTwoReplacesItQuietly() {
    val tag = tag('a')
    // Stage 1 with a known channelId creates a high-importance channel that plays the raw
    // rakuda_h2 resource and opens MainActivity.
    send(tag, "1", "tenko_rakuda_h2_v1")
    val alert = channelOf(tag)
    assertEquals("tenko_rakuda_h2_v1", alert.id)
    assertEquals(IMPORTANCE_HIGH, alert.importance)
    assertEquals("android.resource://${app.packageName}/raw/rakuda_h2", alert.sound.toString())
    assertEquals("点呼・らくだ！（標準）", alert.name)
    assertEquals(MainActivity::class.java.name, shadowOf(shown(tag).contentIntent).savedIntent.component!!.className)
    // Stage 2 replaces the same notification (still one posted) on "tenko-quiet": low importance,
    // no sound, no vibration.
    send(tag, "2", "tenko_rakuda_h2_v1")
    val quiet = channelOf(tag)
    assertEquals(1, posted.size())
    assertEquals("tenko-quiet", quiet.id)
    assertEquals(NotificationManager.IMPORTANCE_LOW, quiet.importance)
    assertNull(quiet.sound)
    assertFalse(quiet.shouldVibrate())
  }

  @Test
  fun otherMessagesGoToExpoAndUntitledTenkoShowsNothing() {
    val t = tag('b')
    // No tag, upper-case prefix, upper-case body, 35 characters, and stages x, 0 and 4 each end up
    // on Expo's default channel.
    val others = listOf(null to "1", "TENKO:" + "b".repeat(36) to "1", tag('B') to "1", t.dropLast(1) to "1", t to "x", t to "0", t to "4")
    for ((tag, stage) in others) {
      manager.cancelAll()
      send(tag, stage)
      // The pair is used as the failure message, so a failing assertion names the case.
      assertEquals("$tag $stage", "expo-default", posted.allNotifications.single().channelId)
    }
    manager.cancelAll()
    // A valid call without a title shows nothing, not even Expo's notification.
    send(t, "1", title = null)
    assertEquals(0, posted.size())
  }

  @Test
  fun stagesOfOneTagOnlyMoveForward() {
    val a = tag('1')
    val b = tag('2')
    // A first message at stage 2 with an unknown channel still alerts, falling back to channel
    // "tenko" with the default sound.
    send(a, "2", "unknown")
    val alert = channelOf(a)
    assertEquals(listOf("tenko", "点呼", Settings.System.DEFAULT_NOTIFICATION_URI), listOf(alert.id, alert.name, alert.sound))
    assertEquals(IMPORTANCE_HIGH, alert.importance)
    // Repeating stage 2 or going back to 1 leaves it alerting; stage 3 then moves it to the quiet
    // channel.
    send(a, "2")
    send(a, "1")
    assertEquals("tenko", shown(a).channelId)
    send(a, "3")
    assertEquals("tenko-quiet", shown(a).channelId)
    // Tag b starts at stage 3 and posts nothing, and its later stages 1 and 2 post nothing either,
    // so only a's notification exists.
    send(b, "3")
    send(b, "1")
    send(b, "2")
    assertEquals(1, posted.size())
  }

  @Test
  fun nothingShownOrRecordedWhenNotificationsOffOrChannelBlocked() {
    val a = tag('3')
    val b = tag('4')
    // With notifications off, stage 1 is neither shown nor recorded, so the same stage shows once
    // they are back on.
    posted.setNotificationsEnabled(false)
    send(a, "1")
    posted.setNotificationsEnabled(true)
    assertEquals(0, posted.size())
    send(a, "1")
    assertEquals(1, posted.size())
    // A channel at IMPORTANCE_NONE blocks the post; since nothing is recorded, a later stage 1 on
    // another channel shows.
    manager.createNotificationChannel(NotificationChannel("tenko_rakuda_b3_v1", "b3", NotificationManager.IMPORTANCE_NONE))
    send(b, "1", "tenko_rakuda_b3_v1")
    assertEquals(1, posted.size())
    send(b, "1", "tenko_rakuda_mix_v1")
    assertEquals("tenko_rakuda_mix_v1", shown(b).channelId)
  }

  @Test
  // Instrumented, the service reads Robolectric's clock in System.currentTimeMillis.
  @Config(instrumentedPackages = ["taxi.rakuda.driver"])
  fun showingPrunesOtherTagsOlderThanOneDay() {
    // old is sent at t, kept at t+1 ms, and tag 7 at t+1 day+1 ms, so old is one day and 1 ms old
    // and gets pruned, while kept is exactly one day old and stays. After that, old at stage 1
    // shows again, but kept at stage 1 does not move forward and stays hidden.
    val old = tag('5')
    val kept = tag('6')
    send(old, "1")
    ShadowSystemClock.advanceBy(Duration.ofMillis(1))
    send(kept, "1")
    ShadowSystemClock.advanceBy(Duration.ofDays(1))
    send(tag('7'), "1")
    manager.cancelAll()
    send(old, "1")
    send(kept, "1")
    assertNotNull(shown(old))
    assertNull(shown(kept))
  }
}
