/* Stand-in for expo-video's VideoPlayer, the object JavaScript hands over: it holds a media3 ExoPlayer. */
package expo.modules.video.player

import androidx.media3.exoplayer.ExoPlayer

class VideoPlayer(val player: ExoPlayer)
