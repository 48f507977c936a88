/*
 * Shows a PDF as a pannable, zoomable view and reports readiness or failure through the onReady
 * and onError events. A RenderSession owns a background thread that opens the document and renders
 * bitmaps. requestTile fills an LRU cache of low-resolution tiles, one at a time, and drawPreview
 * composites them onto the preview surface on every move. When the view has been idle for
 * SETTLE_MS, renderViewport renders the exact viewport at full resolution into the detail view.
 * Any change to the viewport discards that sharper bitmap. Offsets x and y are never positive, and
 * one document unit equals the view width times zoom in pixels.
 */
package taxi.rakuda.phonepdf

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.net.Uri
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.widget.LinearLayout
import android.widget.OverScroller
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.viewevent.MapEventDispatcher
import expo.modules.kotlin.viewevent.ViewEventCallback
import expo.modules.kotlin.views.ExpoView
import java.io.File
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.hypot
import kotlin.math.roundToInt

class PhonePdfView(context: Context, appContext: AppContext) : ExpoView(context, appContext) {
  private val main = Handler(Looper.getMainLooper())
  override val shouldUseAndroidLayout = true
  /**
   * Sits above the preview and starts out visible with a white background, so it hides the surface
   * until the surface first presents.
   */
  private val detail = BitmapView(context)
  /**
   * Access-ordered, so iteration starts at the least recently read key; drawPreview's reads decide
   * which tile is evicted first.
   */
  private val tiles = LinkedHashMap<Int, Bitmap>(8, .75f, true)
  private val preview = PhonePdfSurface(
    context,
    presented = {
      previewPresented = true
      if (detail.bitmap == null) detail.visibility = INVISIBLE
      maybeReady()
    },
    failed = {
      if (session != null) {
        stopRendering()
        onError(emptyMap())
      }
    }
  )
  private var session: RenderSession? = null
  private var source: String? = null
  private var documentHeight = 0f
  /**
   * Bumped on every viewport change so a full-resolution render that finishes after a later move
   * is dropped.
   */
  private var viewportRevision = 0
  private var sentReady = false
  /**
   * Allows only one tile render in flight; each completion calls requestTile to chain the next
   * missing tile.
   */
  private var pendingTile = false
  private var previewPresented = false
  private var x = 0f
  private var y = 0f
  private var zoom = 1f
  private val scroller = OverScroller(context)
  private var animator: ValueAnimator? = null
  private var touching = false
  private var pinchSpan = 0f
  private var pinchFocusX = 0f
  private var pinchFocusY = 0f
  /**
   * Set when a pinch drops to one finger, so the next single-finger move first feeds a synthetic
   * down to the gesture detector.
   */
  private var dragNeedsAnchor = false

  private val refine = Runnable { renderViewport() }
  private val flingFrame = Runnable { advanceFling() }
  private val gestures = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
    override fun onScroll(first: MotionEvent?, current: MotionEvent, dx: Float, dy: Float): Boolean {
      // dx is the previous position minus the current one, so subtracting it follows the finger;
      // this is ignored during a pinch or double-tap animation.
      if (current.pointerCount == 1 && pinchSpan == 0f && animator == null) move(zoom, x - dx, y - dy)
      return true
    }

    override fun onFling(first: MotionEvent?, last: MotionEvent, vx: Float, vy: Float): Boolean {
      if (animator != null || documentHeight <= 0f) return false
      // Maximum bounds are 0 and minimum bounds come from minX/minY, so the fling stays inside the
      // same range that move clamps to.
      scroller.fling(x.roundToInt(), y.roundToInt(), vx.toInt(), vy.toInt(), minX(zoom).roundToInt(), 0, minY(zoom).roundToInt(), 0)
      postOnAnimation(flingFrame)
      return true
    }

    override fun onDoubleTap(event: MotionEvent): Boolean {
      if (documentHeight <= 0f || dragNeedsAnchor) return false
      val from = zoom
      // Cycles through 1 to MID_ZOOM to MAX_ZOOM and back to 1; for example, a zoom of 4 goes to 5
      // and a zoom of 5 returns to 1.
      val to = when {
        from < MID_ZOOM -> MID_ZOOM
        from < MAX_ZOOM -> MAX_ZOOM
        else -> 1f
      }
      val fromX = x
      val fromY = y
      val anchorX = event.x
      val anchorY = event.y
      val next = ValueAnimator.ofFloat(from, to)
      next.duration = 240L
      next.interpolator = DecelerateInterpolator()
      next.addUpdateListener {
        val current = it.animatedValue as Float
        // Scaling the distance from the tap point by ratio keeps the document point under the
        // finger fixed: at x=0 with the tap at 100, going from zoom 1 to 3 gives 100 + (0 - 100) *
        // 3 = -200.
        val ratio = current / from
        move(
          current,
          anchorX + (fromX - anchorX) * ratio,
          anchorY + (fromY - anchorY) * ratio
        )
      }
      next.addListener(object : AnimatorListenerAdapter() {
        override fun onAnimationEnd(animation: Animator) {
          animator = null
          scheduleRefinement()
        }
      })
      next.start()
      animator = next
      return true
    }

    // Returning true from onDown lets the detector go on to report scrolls and flings.
    override fun onDown(event: MotionEvent): Boolean = true
  }).apply { setIsLongpressEnabled(false) }

  private class RenderSession {
    private val thread = HandlerThread("Phone sheet PDF").also { it.start() }
    val handler = Handler(thread.looper)
    var document: PhonePdfDocument? = null

    fun close() {
      // Drops queued tile and viewport renders, then queues the close behind any render already
      // running so the document is closed on its own thread; quitSafely still runs that queued
      // close.
      handler.removeCallbacksAndMessages(null)
      handler.post { document?.close() }
      thread.quitSafely()
    }
  }

  init {
    setBackgroundColor(Color.WHITE)
    addView(preview, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT))
    addView(detail, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT))
    detail.setBackgroundColor(Color.WHITE)
  }

  override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
    preview.layout(0, 0, width, height)
    detail.layout(0, 0, width, height)
  }

  fun open(uri: String) {
    // Reopening the same uri keeps the current session and viewport.
    if (source == uri) return
    stopRendering()
    source = uri
    // A detached view only stores the uri, and onAttachedToWindow starts the session.
    if (isAttachedToWindow) startRendering(uri)
  }

  override fun onAttachedToWindow() {
    super.onAttachedToWindow()
    source?.let(::startRendering)
  }

  override fun onDetachedFromWindow() {
    stopRendering()
    super.onDetachedFromWindow()
  }

  private fun startRendering(uri: String) {
    val next = RenderSession()
    session = next
    runRender(next) {
      val parsed = Uri.parse(uri)
      // Only local files inside the app's files directory are opened.
      require(parsed.scheme == "file")
      val file = File(requireNotNull(parsed.path)).canonicalFile
      require(file.path.startsWith(context.filesDir.canonicalPath + File.separator))
      val document = PhonePdfDocument(file)
      next.document = document
      val height = document.height
      main.post {
        // The session check drops results from a document that was replaced or closed while it
        // loaded.
        if (session == next) {
          documentHeight = height
          requestTile()
        }
      }
    }
  }

  private fun stopRendering() {
    session?.close()
    session = null
    touching = false
    pinchSpan = 0f
    dragNeedsAnchor = false
    animator?.cancel()
    scroller.forceFinished(true)
    removeCallbacks(flingFrame)
    main.removeCallbacks(refine)
    sentReady = false
    pendingTile = false
    documentHeight = 0f
    x = 0f
    y = 0f
    zoom = 1f
    previewPresented = false
    preview.reset()
    detail.bitmap = null
    detail.visibility = VISIBLE
    tiles.clear()
  }

  /**
   * Runs work in order on the session thread; any exception becomes one onError event, but only if
   * that session is still current when the main thread handles it.
   */
  private fun runRender(render: RenderSession, work: () -> Unit) {
    render.handler.post {
      try {
        work()
      } catch (_: Exception) {
        main.post {
          if (session == render) {
            stopRendering()
            onError(emptyMap())
          }
        }
      }
    }
  }

  override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
    super.onSizeChanged(w, h, oldw, oldh)
    viewportRevision += 1
    preview.resize(w, h)
    clearDetail()
    // Re-clamps the offsets to the new size; move returns early if nothing changes, which is why
    // the preview is redrawn and a tile is requested explicitly afterwards.
    move(zoom, x, y)
    drawPreview()
    requestTile()
    scheduleRefinement()
  }

  private fun minX(value: Float): Float = (width - width * value).coerceAtMost(0f)
  /**
   * With width 1000, height 2000 and documentHeight 3.2 at zoom 1, this gives 2000 - 3200 = -1200;
   * when the document is shorter than the view, it gives 0 and vertical scrolling is locked.
   */
  private fun minY(value: Float): Float = (height - documentHeight * width * value).coerceAtMost(0f)

  private fun move(nextZoom: Float, nextX: Float, nextY: Float) {
    val boundedX = nextX.coerceIn(minX(nextZoom), 0f)
    val boundedY = nextY.coerceIn(minY(nextZoom), 0f)
    if (nextZoom == zoom && boundedX == x && boundedY == y) return
    zoom = nextZoom
    x = boundedX
    y = boundedY
    viewportRevision += 1
    clearDetail()
    drawPreview()
    requestTile()
  }

  override fun onTouchEvent(event: MotionEvent): Boolean {
    when (event.actionMasked) {
      MotionEvent.ACTION_DOWN -> {
        touching = true
        dragNeedsAnchor = false
        // Keeps scrolling ancestors from taking over the gesture while a finger is down.
        parent?.requestDisallowInterceptTouchEvent(true)
        main.removeCallbacks(refine)
        animator?.cancel()
        scroller.forceFinished(true)
        removeCallbacks(flingFrame)
      }
      MotionEvent.ACTION_POINTER_DOWN -> {
        animator?.cancel()
        if (event.pointerCount == 2) {
          // Cancel the single-finger drag instead of letting the pinch jump by the accumulated drag distance.
          dragNeedsAnchor = false
          val cancel = MotionEvent.obtain(event)
          cancel.action = MotionEvent.ACTION_CANCEL
          gestures.onTouchEvent(cancel)
          cancel.recycle()
          trackPinch(event, 0, 1, updateZoom = false)
        }
      }
      MotionEvent.ACTION_MOVE -> {
        if (event.pointerCount == 2) {
          trackPinch(event, 0, 1, updateZoom = true)
        } else if (event.pointerCount == 1 && dragNeedsAnchor) {
          // Start the next gesture exactly where the two-finger gesture left off.
          val down = MotionEvent.obtain(event)
          down.action = MotionEvent.ACTION_DOWN
          gestures.onTouchEvent(down)
          down.recycle()
          dragNeedsAnchor = false
        }
      }
      MotionEvent.ACTION_POINTER_UP -> {
        // pointerCount still includes the lifted pointer, so 3 means a pinch continues with the
        // other two.
        if (event.pointerCount == 3) {
          val remaining = (0 until event.pointerCount).filter { it != event.actionIndex }
          trackPinch(event, remaining[0], remaining[1], updateZoom = false)
        } else if (event.pointerCount == 2) {
          // Ends the pinch; the remaining finger waits for its anchor, so the drag doesn't jump.
          pinchSpan = 0f
          dragNeedsAnchor = true
        }
      }
    }
    // The detector sees only single-finger streams, so two-finger positions never count as scroll
    // distance.
    if (event.pointerCount == 1 && !dragNeedsAnchor) gestures.onTouchEvent(event)
    if (event.actionMasked == MotionEvent.ACTION_UP || event.actionMasked == MotionEvent.ACTION_CANCEL) {
      touching = false
      pinchSpan = 0f
      dragNeedsAnchor = false
      parent?.requestDisallowInterceptTouchEvent(false)
      scheduleRefinement()
    }
    return true
  }

  private fun trackPinch(event: MotionEvent, firstIndex: Int, secondIndex: Int, updateZoom: Boolean) {
    val firstX = event.getX(firstIndex)
    val firstY = event.getY(firstIndex)
    val secondX = event.getX(secondIndex)
    val secondY = event.getY(secondIndex)
    val span = hypot((secondX - firstX).toDouble(), (secondY - firstY).toDouble()).toFloat().coerceAtLeast(1f)
    val focusX = (firstX + secondX) * .5f
    val focusY = (firstY + secondY) * .5f
    if (updateZoom && pinchSpan > 0f && documentHeight > 0f) {
      val from = zoom
      // Zoom follows the change in finger spread, clamped to 1 through MAX_ZOOM; the anchor uses
      // the previous focus and the new focus, so moving both fingers also pans.
      val next = (zoom * span / pinchSpan).coerceIn(1f, MAX_ZOOM)
      val ratio = next / from
      move(
        next,
        focusX + (x - pinchFocusX) * ratio,
        focusY + (y - pinchFocusY) * ratio
      )
    }
    pinchSpan = span
    pinchFocusX = focusX
    pinchFocusY = focusY
  }

  private fun advanceFling() {
    if (!scroller.computeScrollOffset()) return
    move(zoom, scroller.currX.toFloat(), scroller.currY.toFloat())
    if (scroller.isFinished) scheduleRefinement() else postOnAnimation(flingFrame)
  }

  private fun scheduleRefinement() {
    main.removeCallbacks(refine)
    // Refinement is skipped when tiles are already sharp, which is at zoom 1 when the view is no
    // wider than PREVIEW_WIDTH and tiles render at screen resolution.
    if (!touching && animator == null && scroller.isFinished && detail.bitmap == null && (zoom != 1f || width > PREVIEW_WIDTH)) {
      main.postDelayed(refine, SETTLE_MS)
    }
  }

  /**
   * Each tile covers one document unit of height. With width 1000, height 2000, zoom 1, y=-1500
   * and documentHeight 3.2: start = floor(1.5) = 1 and end = ceil(3.2) - 1 = 3, giving tiles 1..3.
   */
  private fun visibleTiles(): IntRange {
    val scale = width * zoom
    val start = floor((-y / scale).toDouble()).toInt()
    val end = ceil(((height - y) / scale).coerceAtMost(documentHeight).toDouble()).toInt() - 1
    return start..end
  }

  private fun requestTile() {
    val active = session ?: return
    if (width <= 0 || height <= 0 || documentHeight <= 0f || pendingTile) return
    val visible = visibleTiles()
    val lastTile = ceil(documentHeight.toDouble()).toInt() - 1
    // The visible range plus one tile on each side, clipped to tiles that exist.
    val cached = (visible.first - 1).coerceAtLeast(0)..(visible.last + 1).coerceAtMost(lastTile)
    // Prefetch neighbours only while they all fit into the tile cache.
    val missing = visible.firstOrNull { it !in tiles }
      ?: cached.takeIf { it.count() <= MAX_TILES }?.firstOrNull { it !in tiles }
      ?: return
    val requestedWidth = width.coerceAtMost(PREVIEW_WIDTH)
    // The last tile is cut to the part of the document that remains: with documentHeight 3.2 and a
    // width of 540, tile 3 is ceil(540 * 0.2) = 108 pixels tall.
    val requestedHeight = ceil((requestedWidth * (documentHeight - missing).coerceAtMost(1f)).toDouble()).toInt()
    pendingTile = true
    runRender(active) {
      val rendered = requireNotNull(active.document).render(
        width = requestedWidth,
        height = requestedHeight,
        pixelsPerWidth = requestedWidth.toFloat(),
        left = 0f,
        top = missing.toFloat()
      )
      rendered.prepareToDraw()
      main.post {
        if (session != active) return@post
        pendingTile = false
        tiles[missing] = rendered
        drawPreview()
        // Evicts the least recently used tile outside the neighbour range, or else any tile that
        // is not visible, so visible tiles stay cached.
        if (tiles.size > MAX_TILES) {
          val visibleNow = visibleTiles()
          tiles.keys
            .firstOrNull { it !in cached && it !in visibleNow }
            ?.let(tiles::remove)
            ?: tiles.keys.firstOrNull { it !in visibleNow }?.let(tiles::remove)
        }
        requestTile()
      }
    }
  }

  private fun renderViewport() {
    val active = session ?: return
    if (width <= 0 || height <= 0 || documentHeight <= 0f || touching) return
    val revision = viewportRevision
    val renderZoom = width * zoom
    val pixelWidth = width
    // Rendering stops at the document's bottom edge, which lies y + documentHeight * renderZoom
    // pixels from the top; the height is kept between 1 and the view height.
    val pixelHeight = ceil((y + documentHeight * renderZoom).toDouble()).toInt().coerceIn(1, height)
    // Converts pixel offsets into document units for the renderer.
    val renderX = -x / renderZoom
    val renderY = -y / renderZoom
    runRender(active) {
      val rendered = requireNotNull(active.document).render(pixelWidth, pixelHeight, renderZoom, renderX, renderY)
      rendered.prepareToDraw()
      main.post {
        // Dropped if the session changed, the viewport moved or a touch began while rendering.
        if (session == active && revision == viewportRevision && !touching) {
          detail.bitmap = rendered
          detail.visibility = VISIBLE
        }
      }
    }
  }

  private fun clearDetail() {
    if (detail.bitmap == null) return
    detail.bitmap = null
    // Before the surface has presented, the detail view stays visible so its white background
    // keeps covering the surface.
    if (previewPresented) detail.visibility = INVISIBLE
  }

  private fun drawPreview() {
    if (width <= 0 || documentHeight <= 0f) return
    val frames = visibleTiles().mapNotNull { tile -> tiles[tile]?.let { tile to it } }
    if (frames.isEmpty()) return
    preview.submit(
      PhonePdfSurface.Frame(
        width = width,
        scale = width * zoom,
        x = x,
        y = y,
        height = documentHeight,
        tiles = frames
      )
    )
    maybeReady()
  }

  private fun maybeReady() {
    // Fires once per session, only after the surface has presented and every visible tile is
    // cached.
    if (sentReady || !previewPresented || width <= 0 || documentHeight <= 0f) return
    if (!visibleTiles().all(tiles::containsKey)) return
    sentReady = true
    val active = session
    // Posted, with a session check so that a session stopped in the meantime sends nothing.
    main.post {
      if (session == active) onReady(emptyMap())
    }
    scheduleRefinement()
  }

  private class BitmapView(context: Context) : View(context) {
    var bitmap: Bitmap? = null
      set(value) { field = value; invalidate() }
    private val paint = Paint(Paint.FILTER_BITMAP_FLAG)

    init {
      pivotX = 0f
      pivotY = 0f
    }

    override fun onDraw(canvas: Canvas) {
      bitmap?.let { canvas.drawBitmap(it, 0f, 0f, paint) }
    }
  }

  private val onReady: ViewEventCallback<Map<String, Any>> by MapEventDispatcher()
  private val onError: ViewEventCallback<Map<String, Any>> by MapEventDispatcher()

  private companion object {
    const val PREVIEW_WIDTH = 540
    const val MID_ZOOM = 3f
    const val MAX_ZOOM = 5f
    const val SETTLE_MS = 260L
    const val MAX_TILES = 6
  }
}
