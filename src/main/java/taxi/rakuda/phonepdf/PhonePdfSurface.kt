/*
 * Draws frames of bitmap tiles onto a SurfaceView from a background HandlerThread. `submit` keeps
 * only the newest frame and queues at most one pending draw. A generation counter is bumped by
 * `reset` and on surface loss, so `presented` and `failed` only fire on the main thread for a
 * generation that is still current. `presented` fires once per generation. Attaching creates the
 * thread and handler before surface callbacks are registered, and detaching tears them down in
 * reverse order.
 */
package taxi.rakuda.phonepdf

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.os.Handler
import android.os.HandlerThread
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import kotlin.math.roundToInt

class PhonePdfSurface(
    context: Context,
    private val presented: () -> Unit,
    private val failed: () -> Unit,
) : SurfaceView(context), SurfaceHolder.Callback {
    /**
     * Tiles are stacked downward from (x, y), and each one spans scale by scale in units where
     * width is the canvas width. Height, counted in tiles, trims the last tile: with a height of
     * 2.5, tile 2 covers rows 2 to 2.5.
     */
    data class Frame(
        val width: Int,
        val scale: Float,
        val x: Float,
        val y: Float,
        val height: Float,
        val tiles: List<Pair<Int, Bitmap>>,
    )

    /**
     * Read on the worker thread and changed on the main thread, hence volatile.
     */
    @Volatile private var generation = 0

    private var thread: HandlerThread? = null
    private var worker: Handler? = null
    private val queueLock = Any()
    private val surfaceLock = Any()
    private var latest: Frame? = null
    /**
     * True while a drawLatest is posted but has not yet started, so repeated submits replace the
     * frame without posting again.
     */
    private var queued = false
    private var surface: Surface? = null
    /**
     * Touched only on the worker thread.
     */
    private var lastDrawnGeneration = -1
    private val paint = Paint(Paint.FILTER_BITMAP_FLAG)
    private val rect = RectF()

    fun resize(width: Int, height: Int) {
        if (width <= 0 || height <= 0) return

        // The buffer width is capped while the aspect ratio is kept. For example, a 1080x1920 view
        // gets a 540x960 buffer.
        val fixedWidth = width.coerceAtMost(540)
        val fixedHeight = (height.toFloat() * fixedWidth / width)
            .roundToInt()
            .coerceAtLeast(1)
        holder.setFixedSize(fixedWidth, fixedHeight)
    }

    fun submit(frame: Frame) {
        synchronized(queueLock) {
            latest = frame
            // Post fails, leaving queued false, when there is no worker or its looper is quitting.
            if (!queued) queued = worker?.post(::drawLatest) == true
        }
    }

    fun reset() {
        synchronized(queueLock) {
            latest = null
            generation++
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        thread = HandlerThread("Phone PDF display").also(HandlerThread::start)
        synchronized(queueLock) { worker = Handler(requireNotNull(thread).looper) }
        holder.addCallback(this)
    }

    override fun onDetachedFromWindow() {
        holder.removeCallback(this)
        // The callback was just removed, so surface teardown is run by hand.
        surfaceDestroyed(holder)
        synchronized(queueLock) {
            worker?.removeCallbacksAndMessages(null)
            worker = null
            latest = null
            queued = false
        }
        thread?.quitSafely()
        thread = null
        super.onDetachedFromWindow()
    }

    override fun surfaceCreated(holder: SurfaceHolder) {
        synchronized(surfaceLock) { surface = holder.surface }
    }

    override fun surfaceChanged(
        holder: SurfaceHolder,
        format: Int,
        width: Int,
        height: Int,
    ) {
        synchronized(queueLock) {
            // Redraws the retained frame after a size change if no draw is already pending.
            if (latest != null && !queued) {
                queued = worker?.post(::drawLatest) == true
            }
        }
    }

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        synchronized(surfaceLock) { surface = null }
        generation++
    }

    private fun drawLatest() {
        val expectedGeneration: Int
        val frame = synchronized(queueLock) {
            queued = false
            // Captured with the frame, so a reset after it is taken suppresses the callbacks below.
            expectedGeneration = generation
            latest
        } ?: return

        try {
            synchronized(surfaceLock) {
                val target = surface
                // An invalid or missing surface skips the draw and sends no callback.
                if (target == null || !target.isValid) return
                val canvas = target.lockHardwareCanvas()

                try {
                    canvas.drawColor(Color.WHITE)
                    // Frame units become canvas pixels, so tiles follow the fixed buffer size.
                    val scale = canvas.width.toFloat() / frame.width
                    canvas.scale(scale, scale)
                    for ((index, bitmap) in frame.tiles) {
                        rect.set(
                            frame.x,
                            frame.y + index * frame.scale,
                            frame.x + frame.scale,
                            frame.y + (index + 1f).coerceAtMost(frame.height) * frame.scale,
                        )
                        canvas.drawBitmap(bitmap, null, rect, paint)
                    }
                } finally {
                    target.unlockCanvasAndPost(canvas)
                }
            }
        } catch (_: RuntimeException) {
            // Drawing errors are reported on the main thread, but only if the frame's generation
            // is still current and the view is attached.
            post {
                if (generation == expectedGeneration && isAttachedToWindow) failed()
            }
            return
        }

        if (lastDrawnGeneration != expectedGeneration) {
            lastDrawnGeneration = expectedGeneration
            post {
                if (generation == expectedGeneration && isAttachedToWindow) presented()
            }
        }
    }
}
