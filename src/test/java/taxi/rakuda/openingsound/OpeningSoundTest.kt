/*
 * Calls RakudaOpeningSound's definition functions as JavaScript does, over a VideoPlayer that
 * wraps a proxy ExoPlayer whose play state and position come from the fields playing and pos.
 * prepare gives the module two sound names and two cue times in ms, arm starts a loop on the main
 * looper, and at() sets the position and then runs 10 ms of that loop. pool() reaches the module's
 * SoundPool by reflection and reports sounds loaded; tasks() counts queued main-looper messages,
 * so 0 means the loop has ended.
 */
package taxi.rakuda.openingsound

import android.media.SoundPool
import android.os.Looper
import androidx.media3.exoplayer.ExoPlayer
import com.facebook.react.ReactApplication
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.modules.Module
import expo.modules.video.player.VideoPlayer
import java.lang.reflect.Proxy
import java.time.Duration
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowPausedMessageQueue
import org.robolectric.shadows.ShadowSoundPool
import taxi.rakuda.driver.MainActivity
import taxi.rakuda.driver.R.raw.rakuda_b3
import taxi.rakuda.driver.R.raw.rakuda_h2
import taxi.rakuda.driver.R.raw.rakuda_mix

/** Calls the module as JavaScript does, over a video the test plays and pauses. */
@RunWith(RobolectricTestRunner::class)
class OpeningSoundTest {
  private var playing = false
  private var pos = 0L
  /**
   * The proxy answers isPlaying with playing and every other call with pos.
   */
  private val video = VideoPlayer(Proxy.newProxyInstance(javaClass.classLoader, arrayOf(ExoPlayer::class.java)) { _, m, _ ->
    if (m.name == "isPlaying") playing else pos } as ExoPlayer)
  private val host = (RuntimeEnvironment.getApplication() as ReactApplication).reactHost.apply { start() }
  private val m = host.nativeModule("RakudaOpeningSound") as Module
  private val main = shadowOf(Looper.getMainLooper())

  private fun call(fn: String, vararg args: Any?) = m.definitionData.call(fn, *args)
  private fun prepare(a: String, b: String, ms1: Double, ms2: Double) = call("prepare", video, a, b, ms1, ms2)

  /** The shadow of the module's SoundPool, with the given sounds reported loaded. */
  private fun pool(vararg loaded: Int): ShadowSoundPool {
    fun Any.get(f: String) = javaClass.getDeclaredField(f).apply { isAccessible = true }.get(this)
    // Follows the module's private "playback" field to its "pool" field, then marks each given
    // sound as loaded.
    return shadowOf(m.get("playback").get("pool") as SoundPool).apply { loaded.forEach { notifyResourceLoaded(it, true) } }
  }

  private fun at(p: Long) { pos = p; main.idleFor(Duration.ofMillis(10)) }
  private fun tasks() = Shadow.extract<ShadowPausedMessageQueue>(Looper.getMainLooper().queue).internalGetSize()

  @Test
  fun playsEachCueWhenTheVideoReachesIt() {
    prepare("rakuda_h2", "rakuda_b3", 100.0, 200.0)
    val pool = pool(rakuda_h2, rakuda_b3)
    playing = true
    call("arm")
    // The first cue plays at 100 ms but not at 99 ms, and the second waits for 200 ms.
    at(99)
    assertFalse(pool.wasResourcePlayed(rakuda_h2))
    at(100)
    assertTrue(pool.wasResourcePlayed(rakuda_h2))
    assertFalse(pool.wasResourcePlayed(rakuda_b3))
    at(200)
    assertTrue(pool.wasResourcePlayed(rakuda_b3))
  }

  @Test
  fun cuesWaitWhilePausedOrNotLoadedAndLateOnesAreSkipped() {
    prepare("rakuda_h2", "rakuda_b3", 100.0, 120.0)
    var pool = pool(rakuda_b3)
    call("arm")
    // Arming twice still leaves a single queued loop task.
    call("arm")
    assertEquals(1, tasks())
    playing = true
    // At 125 ms rakuda_b3 is loaded and past its 120 ms cue, yet it waits behind the unloaded
    // first sound.
    at(125)
    assertFalse(pool.wasResourcePlayed(rakuda_b3))
    pool.notifyResourceLoaded(rakuda_h2, true)
    // While paused, nothing plays even after the first sound has loaded.
    playing = false
    at(130)
    assertFalse(pool.wasResourcePlayed(rakuda_h2))
    playing = true
    // Once playing at 150 ms, both sounds play (the first 50 ms after its cue), and with no cues
    // left the loop ends.
    at(150)
    assertTrue(pool.wasResourcePlayed(rakuda_h2) && pool.wasResourcePlayed(rakuda_b3))
    assertEquals(0, tasks())

    prepare("rakuda_h2", "rakuda_b3", 100.0, 200.0)
    pool = pool(rakuda_h2, rakuda_b3)
    call("arm")
    // First seen at 151 ms, the 100 ms cue is 51 ms late and is skipped, while the 200 ms cue
    // still plays.
    at(151)
    at(200)
    assertFalse(pool.wasResourcePlayed(rakuda_h2))
    assertTrue(pool.wasResourcePlayed(rakuda_b3))
    assertEquals(0, tasks())
  }

  @Test
  fun prepareLoadsNamedSoundsAndReplacesTheLastPreparation() {
    playing = true
    // The unknown name "rakuda_none" loads nothing, yet the other sound still plays at its cue.
    prepare("rakuda_none", "rakuda_mix", 100.0, 100.0)
    val first = pool(rakuda_mix)
    call("arm")
    at(100)
    assertTrue(first.wasResourcePlayed(rakuda_mix))

    prepare("rakuda_h2", "rakuda_b3", 300.0, 400.0)
    val old = pool(rakuda_h2, rakuda_b3)
    call("arm")
    // With an AppContext built from null, preparing again drops the earlier preparation, so its
    // sounds never play, and arm leaves no task queued.
    m.appContext = AppContext(null)
    prepare("rakuda_h2", "rakuda_b3", 300.0, 400.0)
    call("arm")
    at(300)
    assertFalse(old.wasResourcePlayed(rakuda_h2))
    assertEquals(0, tasks())
  }

  @Test
  fun stopBackgroundAndHostDestroyEachEndTheLoop() {
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup()
    // A stop call, pausing the activity and destroying the host each end the armed loop before the
    // 100 ms cue.
    for (end in listOf({ call("stop") }, { activity.pause() }, { host.destroy() })) {
      prepare("rakuda_h2", "rakuda_b3", 100.0, 200.0)
      call("arm")
      at(0)
      end()
      at(100)
      assertEquals(0, tasks())
    }
  }
}
