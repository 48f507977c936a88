/*
 * Exposes prepare, arm and stop to JavaScript, keeping at most one OpeningPlayback bound to an
 * expo video player. The functions run on the main queue, and the background and destroy hooks
 * post stop to the main handler.
 */
package taxi.rakuda.openingsound

import android.os.Handler
import android.os.Looper
import expo.modules.kotlin.functions.Queues
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import expo.modules.video.player.VideoPlayer

/**
 * Expo native module that plays the opening sound effect via Android SoundPool.
 * Tracks are scheduled to play at specific times relative to video position.
 */
class OpeningSoundModule : Module() {

  private var playback: OpeningPlayback? = null
  private val main = Handler(Looper.getMainLooper())

  override fun definition() = ModuleDefinition {
    Name("RakudaOpeningSound")

    AsyncFunction("prepare") { player: VideoPlayer, assetName1: String, assetName2: String, fireAtMs1: Double, fireAtMs2: Double ->
      stop()
      // Without a React context, playback stays null and arm does nothing.
      val context = appContext.reactContext?.applicationContext ?: return@AsyncFunction
      playback = OpeningPlayback(context, player.player, listOf(
        assetName1 to fireAtMs1,
        assetName2 to fireAtMs2,
      ), main)
    }.runOnQueue(Queues.MAIN)

    AsyncFunction("arm") {
      playback?.arm()
    }.runOnQueue(Queues.MAIN)

    AsyncFunction("stop") {
      stop()
    }.runOnQueue(Queues.MAIN)

    OnActivityEntersBackground { main.post { stop() } }
    OnDestroy { main.post { stop() } }
  }

  private fun stop() {
    playback?.release()
    playback = null
  }
}
