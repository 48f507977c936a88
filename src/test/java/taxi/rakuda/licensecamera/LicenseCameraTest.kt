/*
 * Tests LicenseCameraView by creating it through the module's view definition, adding it to
 * MainActivity's content and passing hand-made frames straight to the CameraX analyzer, which it
 * reaches by reflection on the view's controller. frame() first advances the main looper, then
 * runs the analyzer on the view's own executor and idles the looper so that posted events reach
 * the JS listener gathering events. capture() decodes the last event's base64 JPEG and checks its
 * size against the reported width and height. LicenseCaptureGate is also tested on its own.
 */
package taxi.rakuda.licensecamera

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Rect
import android.os.Looper
import android.util.Base64
import android.view.ViewGroup
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageInfo
import androidx.camera.core.ImageProxy
import androidx.camera.core.impl.TagBundle
import androidx.camera.core.impl.utils.ExifData
import com.facebook.react.ReactApplication
import com.facebook.react.bridge.JSEvent
import expo.modules.kotlin.modules.Module
import java.time.Duration
import java.util.concurrent.ExecutorService
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import taxi.rakuda.driver.MainActivity

/** Plays JavaScript's camera screen, and the camera through the view's analyzer. Frames are red
 * off the card; a pixel's top bits tell its colour. */
@RunWith(RobolectricTestRunner::class)
class LicenseCameraTest {
  /**
   * A getter, so the host is looked up again on each use.
   */
  private val host get() = (RuntimeEnvironment.getApplication() as ReactApplication).reactHost
  private val events = mutableListOf<JSEvent>()
  private val names get() = events.map { it.name }
  private lateinit var activity: MainActivity
  private lateinit var module: Module
  private val views get() = module.definitionData.view!!

  @Before
  fun start() {
    activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    host.currentReactContext!!.jsListeners += { e: JSEvent -> events += e }
    module = host.nativeModule("RakudaLicenseCamera") as Module
  }

  @Test
  fun shutterSendsTheNextFrameAsCardJpeg() {
    val view = attach()
    view.call("shutter")
    // White card columns 104..1815 on red. The output is 1600 by 1009; masking with 0x808080 keeps
    // the top bit of each channel, so 0x808080 near both edges means white, whereas red would give
    // 0x800000.
    view.frame(picture { x, _ -> if (x in 104..1815) Color.WHITE else Color.RED })
    val image = capture()
    assertEquals(listOf("onCapture", 1600, 1009, 0x808080, 0x808080), listOf(names.single(), image.width,
      image.height, image.getPixel(3, 500) and 0x808080, image.getPixel(1596, 500) and 0x808080))
  }

  @Test
  fun bindsToTheActivityAndSetsTheTorch_withoutOneOnlyFails() {
    val view = attach()
    // Reads CameraX's private controller fields by name: the lifecycle owner it is bound to and
    // the pending torch value.
    val c = view.field("controller")!!
    assertEquals(activity, c.field("mLifecycleOwner"))
    for (on in listOf(true, false)) {
      views.setProp(view, "torch", on)
      assertEquals(on, c.field("mPendingEnableTorch")!!.field("mCompleterAndValue")!!.field("second"))
    }
    // Without a current activity there is nothing to bind to, so attaching reports only
    // onCameraError.
    host.currentReactContext!!.currentActivity = null
    attach()
    assertEquals(listOf("onCameraError"), names)
  }

  @Test
  fun shutterFrameIsTurnedAndCropped_unreadableFailsOnlyThen() {
    val view = attach()
    // An unreadable frame before the shutter is ignored; the same frame after the shutter reports
    // onCameraError.
    view.frame(null)
    view.call("shutter")
    view.frame(null)
    assertEquals(listOf("onCameraError"), names)
    // Columns 619..1300 make the card, its top (blue) turned right.
    view.call("shutter")
    // The card is 682 columns by 1080 rows, blue on top; turned 90 degrees it comes out 1080 by
    // 681, with green (0x8000) near the top left and blue (0x80) near the bottom right.
    view.frame(picture { x, y -> if (x !in 619..1300) Color.RED else if (y < 540) Color.BLUE else Color.GREEN }, 90)
    val image = capture()
    assertEquals(listOf(1080, 681, 0x8000, 0x80),
      listOf(image.width, image.height, image.getPixel(10, 10) and 0x808080, image.getPixel(1069, 670) and 0x808080))
  }

  @Test
  fun autoCaptureWantsTwoSharpSteadyFrames_thenWaitsForResume() {
    val view = attach()
    // Flat frames never capture, and shift 80 inverts every stripe, so 0, 80, 0 are not steady;
    // after flat, a stripes(0) frame alone is not enough, and only the second stripes(0) in a row
    // captures.
    repeat(2) { view.frame(flat()) }
    listOf(0, 80, 0).forEach { view.frame(stripes(it)) }
    view.frame(flat())
    view.frame(stripes(0))
    assertEquals(0, events.size)
    view.frame(stripes(0))
    assertEquals(listOf("onCapture"), names)
    // After an automatic capture, neither the shutter nor steady frames capture until
    // resumeCapture.
    view.call("shutter")
    repeat(2) { view.frame(stripes(0)) }
    view.call("resumeCapture", 50_000)
    // Counting from resumeCapture, frames at 9 800, 10 000 and 10 100 ms capture nothing, and the
    // one at 10 200 ms captures.
    view.frame(stripes(0), ms = 9_800)
    view.frame(stripes(0))
    view.frame(stripes(0), ms = 100)
    assertEquals(listOf("onCapture"), names)
    view.frame(stripes(0), ms = 100)
    assertEquals(listOf("onCapture", "onCapture"), names)
  }

  @Test
  fun gateWantsTotalDifferenceWithin1280AndStartsOverAfterACapture() {
    // Each frame has 160 values. The first has nothing to compare with; the second differs by 8 ×
    // 160 = 1280 and captures; the third starts over; the fourth differs by 9 + 8 × 159 = 1281 and
    // does not.
    val gate = LicenseCaptureGate()
    val frames = listOf(IntArray(160), IntArray(160) { 8 }, IntArray(160), IntArray(160) { if (it == 0) 9 else 8 })
    assertEquals(listOf(false, true, false, false), frames.map { gate.shouldCapture(true, it) })
  }

  /**
   * A 1920 by 1080 ARGB bitmap coloured per pixel by color(x, y).
   */
  private fun picture(color: (Int, Int) -> Int) =
    Bitmap.createBitmap(IntArray(1920 * 1080) { color(it % 1920, it / 1920) }, 1920, 1080, Bitmap.Config.ARGB_8888)

  private fun flat() = picture { _, _ -> Color.GRAY }

  /**
   * Bands 80 pixels wide, alternating green and black; a shift of 80 swaps every band.
   */
  private fun stripes(shift: Int) = picture { x, _ -> if ((x + shift) / 80 % 2 == 0) Color.GREEN else Color.BLACK }

  private fun capture(): Bitmap {
    val data = events.last().data as Map<*, *>
    val jpeg = Base64.decode(data["jpeg"] as String, Base64.DEFAULT)
    return BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size)
      .also { assertEquals(listOf(it.width, it.height), listOf(data["width"], data["height"])) }
  }

  private fun attach() = (views.createView(activity, module.appContext) as LicenseCameraView)
    .also { activity.findViewById<ViewGroup>(android.R.id.content)!!.addView(it) }

  private fun LicenseCameraView.call(fn: String, vararg args: Any?) = views.call(this, fn, *args)

  /**
   * Searches the class and its superclasses for the first field with that name; firstNotNullOf
   * throws if none has it.
   */
  private fun Any.field(name: String): Any? = generateSequence<Class<*>>(javaClass) { it.superclass }
    .firstNotNullOf { type -> type.declaredFields.find { it.name == name } }.apply { isAccessible = true }.get(this)

  /** After [ms], analyses a frame on the view's executor, then delivers what it posted. */
  private fun LicenseCameraView.frame(bitmap: Bitmap?, rotation: Int = 0, ms: Long = 200) {
    val looper = shadowOf(Looper.getMainLooper())
    looper.idleFor(Duration.ofMillis(ms))
    val analyzer = field("controller")!!.field("mAnalysisAnalyzer") as ImageAnalysis.Analyzer
    (field("executor") as ExecutorService).submit { analyzer.analyze(Frame(bitmap, rotation)) }.get()
    looper.idle()
  }

  /** A frame over a bitmap; without one, toBitmap() can't read it. */
  private class Frame(val bitmap: Bitmap?, val rotation: Int) : ImageProxy, ImageInfo {
    override fun close() = Unit
    override fun getCropRect() = Rect()
    override fun setCropRect(rect: Rect?) = Unit
    override fun getFormat() = 0
    override fun getWidth() = bitmap?.width ?: 0
    override fun getHeight() = bitmap?.height ?: 0
    override fun getPlanes() = emptyArray<ImageProxy.PlaneProxy>()
    override fun getImageInfo() = this
    override fun getImage() = null
    /**
     * With no bitmap, toBitmap throws, which the view sees as an unreadable frame.
     */
    override fun toBitmap() = bitmap ?: error("unreadable format")
    override fun getTagBundle() = TagBundle.emptyBundle()
    override fun getTimestamp() = 0L
    override fun getRotationDegrees() = rotation
    override fun populateExifData(builder: ExifData.Builder) = Unit
  }
}
