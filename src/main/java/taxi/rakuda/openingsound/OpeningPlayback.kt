/*
 * Schedules a fixed list of sound cues against a video's playback position. The constructor loads
 * each raw resource that exists into a SoundPool, and the load listener records which samples
 * decoded. After arm() starts it, a runnable on the main handler walks the cues in order and
 * reposts itself. release() stops that loop and frees the pool.
 */
package taxi.rakuda.openingsound

import android.content.Context
import android.media.AudioAttributes
import android.media.SoundPool
import android.os.Handler
import androidx.media3.exoplayer.ExoPlayer
import kotlin.math.ceil

/**
 * Plays short sound cues from raw resources through a SoundPool, timed against
 * the playback position of a video.
 */
internal class OpeningPlayback(
    context: Context,
    private val video: ExoPlayer,
    assets: List<Pair<String, Double>>,
    private val main: Handler,
) {
    private val pool: SoundPool
    private val loaded: MutableSet<Int> = mutableSetOf()
    /**
     * Pairs each SoundPool sample id with its trigger time in ms, in input order; the tick stops
     * at the first future cue, so times must ascend.
     */
    private val cues: List<Pair<Int, Double>>
    private var armed = false
    /**
     * Index of the first cue neither played nor skipped; it only increases.
     */
    private var next = 0

    init {
        pool = SoundPool.Builder()
            .setMaxStreams(2)
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build()
            )
            .build()

        // Only samples that decoded successfully become playable.
        pool.setOnLoadCompleteListener { _, sampleId, status ->
            if (status == 0) loaded.add(sampleId)
        }

        // Raw resources that don't exist are skipped.
        cues = assets.mapNotNull { (name, triggerMs) ->
            val resId = context.resources.getIdentifier(name, "raw", context.packageName)
            if (resId == 0) return@mapNotNull null
            Pair(pool.load(context, resId, 1), triggerMs)
        }
    }

    // Polls the video position at most every 8 ms and plays each cue once its time is reached;
    // cues more than 50 ms late are skipped, cues not yet loaded are retried on the next tick.
    private val tick = object : Runnable {
        override fun run() {
            var dt = 8L
            if (video.isPlaying) {
                val pos = video.currentPosition
                while (next < cues.size) {
                    val (id, ms) = cues[next]
                    val ahead = ms - pos
                    // Sleeps until the cue is due, capped at 8 ms: a cue 3.2 ms ahead gives
                    // ceil(3.2) = 4, and one 20 ms ahead gives 8.
                    if (ahead > 0) { dt = ceil(ahead).toLong().coerceAtMost(8); break }
                    // A cue at 1000 ms still plays at position 1050, but is dropped at 1051.
                    if (pos > ms + 50) { next++; continue }
                    // Breaking without advancing next keeps this cue and all later ones waiting
                    // for the next tick.
                    if (!loaded.contains(id)) break
                    pool.play(id, 1f, 1f, 1, 0, 1f)
                    next++
                }
            }
            // While paused it keeps polling every 8 ms, and it stops reposting once every cue is
            // consumed.
            if (next < cues.size) main.postDelayed(this, dt)
        }
    }

    /**
     * The armed flag keeps repeated calls from starting a second loop.
     */
    fun arm() { if (!armed) { armed = true; main.post(tick) } }

    fun release() { main.removeCallbacks(tick); pool.setOnLoadCompleteListener(null); pool.release() }
}
