/*
 * Shows a back-camera preview and, on a single-thread executor, turns analysis frames into
 * card-shaped JPEG captures sent through onCapture as Base64 with width and height. Frames are
 * rotated upright, center-cropped to the card aspect and capped in width. A capture is taken
 * either when shutter() has been pressed or when autoCapture and the gate judge a frame sharp and
 * steady. After a capture, no more frames are analyzed until resumeCapture() is called. A
 * generation counter, bumped on each attach, lets the analyzer and posted UI callbacks ignore work
 * from an earlier attachment.
 */
package taxi.rakuda.licensecamera

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Matrix
import android.os.SystemClock
import android.util.Base64
import android.widget.LinearLayout
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.core.resolutionselector.ResolutionSelector
import androidx.camera.core.resolutionselector.ResolutionStrategy
import androidx.camera.view.CameraController
import androidx.camera.view.LifecycleCameraController
import androidx.camera.view.PreviewView
import androidx.lifecycle.LifecycleOwner
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.viewevent.MapEventDispatcher
import expo.modules.kotlin.views.ExpoView
import java.io.ByteArrayOutputStream
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.abs
import kotlin.math.min
import kotlin.math.roundToInt

class LicenseCameraView(
  context: Context,
  appContext: AppContext
) : ExpoView(context, appContext) {
  override val shouldUseAndroidLayout = true
  private val onCapture by MapEventDispatcher()
  private val onCameraError by MapEventDispatcher()
  private val preview = PreviewView(context)
  private val controller = LifecycleCameraController(context)
  /**
   * Replaced on re-attach because onDetachedFromWindow shuts it down.
   */
  private var executor = Executors.newSingleThreadExecutor()
  private val capturing = AtomicBoolean(false)
  @Volatile private var attached = false
  /**
   * Attach generation, captured by each analyzer so that stale frames and stale posts can be told
   * apart.
   */
  @Volatile private var attachment = 0
  /**
   * Manual shutter request; the next analyzed frame consumes it.
   */
  private val pressed = AtomicBoolean(false)
  /**
   * elapsedRealtime before which automatic frames are dropped; manual frames ignore it.
   */
  @Volatile private var nextFrameAt = 0L

  init {
    preview.implementationMode = PreviewView.ImplementationMode.COMPATIBLE
    preview.scaleType = PreviewView.ScaleType.FILL_CENTER
    addView(preview, LinearLayout.LayoutParams(
      LinearLayout.LayoutParams.MATCH_PARENT,
      LinearLayout.LayoutParams.MATCH_PARENT
    ))
    controller.cameraSelector = CameraSelector.DEFAULT_BACK_CAMERA
    controller.setEnabledUseCases(CameraController.IMAGE_ANALYSIS)
    // While the analyzer is busy, older frames are discarded so only the newest waits.
    controller.imageAnalysisBackpressureStrategy = ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST
    controller.imageAnalysisResolutionSelector = ResolutionSelector.Builder()
      .setResolutionStrategy(ResolutionStrategy.HIGHEST_AVAILABLE_STRATEGY)
      .build()
  }

  override fun onAttachedToWindow() {
    super.onAttachedToWindow()
    // Without a LifecycleOwner activity the camera cannot be bound, so only an error is reported.
    val owner = appContext.currentActivity as? LifecycleOwner ?: run {
      onCameraError.invoke(emptyMap())
      return
    }
    if (executor.isShutdown) executor = Executors.newSingleThreadExecutor()
    attached = true
    val generation = ++attachment
    val gate = LicenseCaptureGate()
    pressed.set(false)
    nextFrameAt = 0
    capturing.set(false)
    try {
      controller.setImageAnalysisAnalyzer(executor) { image ->
        analyze(image, gate, generation)
      }
      preview.controller = controller
      controller.bindToLifecycle(owner)
    } catch (_: Exception) {
      onCameraError.invoke(emptyMap())
    }
  }

  override fun onDetachedFromWindow() {
    attached = false
    preview.controller = null
    controller.clearImageAnalysisAnalyzer()
    controller.unbind()
    executor.shutdown()
    super.onDetachedFromWindow()
  }

  fun torch(enabled: Boolean) { controller.enableTorch(enabled) }
  /**
   * Ignored while a capture is pending, so a press cannot queue behind it.
   */
  fun shutter() { if (!capturing.get()) pressed.set(true) }
  fun resumeCapture(delayMs: Int) {
    // For example, 50000 clamps to 10000 ms and -5 to 0.
    nextFrameAt = SystemClock.elapsedRealtime() + delayMs.coerceIn(0, 10_000)
    pressed.set(false)
    capturing.set(false)
  }

  private fun analyze(image: ImageProxy, gate: LicenseCaptureGate, generation: Int) {
    // Consumed even when the frame is then dropped.
    val manual = pressed.getAndSet(false)
    val now = SystemClock.elapsedRealtime()
    if (!attached || generation != attachment || capturing.get() || (!manual && now < nextFrameAt)) {
      image.close()
      return
    }
    // Throttles automatic analysis to at most one frame per 200 ms.
    nextFrameAt = now + 200
    // The image is closed whether or not cropping succeeds, which lets the camera deliver further
    // frames.
    val frame = try { cropFrame(image) } catch (_: Exception) { null } finally { image.close() }
    if (frame == null) {
      gate.reset()
      // Only a manual press reports a failed crop; automatic failures are silent.
      if (manual) post { if (attached && generation == attachment) onCameraError.invoke(emptyMap()) }
      return
    }
    try {
      if (!manual && !autoCapture(frame, gate)) return
      // Clears the stored sample, so a later automatic capture needs two new sharp frames.
      gate.reset()
      if (!attached || generation != attachment) return
      // Blocks analysis and shutter() until resumeCapture() clears it.
      capturing.set(true)
      val output = ByteArrayOutputStream()
      // A failed encode throws here and is reported through the catch below.
      check(frame.compress(Bitmap.CompressFormat.JPEG, 88, output))
      val event = mapOf(
        "jpeg" to Base64.encodeToString(output.toByteArray(), Base64.NO_WRAP),
        "width" to frame.width,
        "height" to frame.height
      )
      post { if (attached && generation == attachment) onCapture.invoke(event) }
    } catch (_: Exception) {
      // A stale generation leaves the flags alone, because they belong to the newer attachment.
      if (generation != attachment) return
      capturing.set(false)
      post { if (attached && generation == attachment) onCameraError.invoke(emptyMap()) }
    } finally {
      // The event keeps only the Base64 string and the sizes, so the bitmap can be freed here.
      frame.recycle()
    }
  }

  private fun cropFrame(image: ImageProxy): Bitmap {
    val source = image.toBitmap()
    val rotation = Matrix().apply { postRotate(image.imageInfo.rotationDegrees.toFloat()) }
    val oriented = Bitmap.createBitmap(source, 0, 0, source.width, source.height, rotation, true)
    // createBitmap may return its input unchanged, so only a distinct copy allows the source to be
    // recycled.
    if (source !== oriented) source.recycle()
    // For a 1920x1080 frame, cropWidth = min(1920, 1712) = 1712 and cropHeight = min(1080, 1211) =
    // 1080, giving a crop offset of (104, 0).
    val cropWidth = min(oriented.width, (oriented.height * FRAME_ASPECT).roundToInt())
    val cropHeight = min(oriented.height, (oriented.width / FRAME_ASPECT).roundToInt())
    val cropped = Bitmap.createBitmap(
      oriented, (oriented.width - cropWidth) / 2, (oriented.height - cropHeight) / 2,
      cropWidth, cropHeight
    )
    if (oriented !== cropped) oriented.recycle()
    // Only wider crops are scaled. The 1712x1080 example becomes 1600x1009, with the height taken
    // from the aspect ratio.
    val scaled = if (cropped.width > MAX_EDGE) {
      Bitmap.createScaledBitmap(cropped, MAX_EDGE, (MAX_EDGE / FRAME_ASPECT).roundToInt(), true)
    } else cropped
    if (scaled !== cropped) cropped.recycle()
    return scaled
  }

  private fun autoCapture(image: Bitmap, gate: LicenseCaptureGate): Boolean {
    // Fixed 192x120 grid, so the thresholds do not depend on the camera resolution.
    val small = Bitmap.createScaledBitmap(image, GRID_WIDTH, GRID_HEIGHT, true)
    try {
      val pixels = IntArray(GRID_WIDTH * GRID_HEIGHT)
      small.getPixels(pixels, 0, GRID_WIDTH, 0, 0, GRID_WIDTH, GRID_HEIGHT)
      // Count pixels with a strong horizontal second derivative in the green channel
      var sharpPixels = 0
      // Every second pixel inside a 4-pixel border is tested, which is 56 rows by 92 columns, or
      // 5152 tests.
      for (y in 4 until GRID_HEIGHT - 4 step 2) {
        for (x in 4 until GRID_WIDTH - 4 step 2) {
          val index = y * GRID_WIDTH + x
          if (abs(green(pixels, index) * 2 - green(pixels, index - 1) - green(pixels, index + 1)) > 38) sharpPixels++
        }
      }
      // 16 x 10 grid of green samples used to detect a steady frame
      val sample = IntArray(160) { index ->
        green(pixels, (index / 16 * 12 + 6) * GRID_WIDTH + 6 + index % 16 * 12)
      }
      // Sample index 17 reads row 1 and column 1 of the grid, which is pixel (18, 18).
      return gate.shouldCapture(sharpPixels > MIN_SHARP_PIXELS, sample)
    } finally {
      if (small !== image) small.recycle()
    }
  }

  private companion object {
    const val MAX_EDGE = 1600
    const val GRID_WIDTH = 192
    const val GRID_HEIGHT = 120
    const val MIN_SHARP_PIXELS = 45
    // Card aspect ratio (width / height)
    const val FRAME_ASPECT = 1.585185185185185
    /**
     * Bits 8 to 15 of an ARGB pixel hold the green channel.
     */
    fun green(pixels: IntArray, index: Int) = pixels[index] shr 8 and 255
  }
}
