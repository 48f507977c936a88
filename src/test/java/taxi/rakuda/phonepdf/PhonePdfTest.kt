/*
 * Robolectric tests of the RakudaPhonePdf module's view inside MainActivity and the stub React
 * host. Each test makes the view through the module's view definition, sets its uri prop, gives
 * its surface child a fake 540 x 960 Surface and sends touches. It then checks the event names
 * that reach the stub JavaScript listeners and, by reflection, the view's tiles, detail bitmap,
 * zoom, x and y. settle() lets the background Phone threads and the main looper finish their work
 * between steps.
 */
package taxi.rakuda.phonepdf

import android.graphics.Bitmap
import android.graphics.Color.BLACK
import android.graphics.Color.WHITE
import android.graphics.SurfaceTexture
import android.os.HandlerThread
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.MotionEvent.PointerCoords
import android.view.Surface
import android.view.SurfaceHolder
import android.widget.FrameLayout.LayoutParams
import com.facebook.react.ReactApplication
import expo.modules.kotlin.modules.Module
import java.io.File
import java.lang.reflect.Proxy
import java.time.Duration
import kotlin.math.roundToInt
import org.apache.pdfbox.pdmodel.*
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import taxi.rakuda.driver.MainActivity

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.LEGACY) // for ShadowSurface, which can lock a canvas
class PhonePdfTest {
  private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
  private val host = (activity.application as ReactApplication).reactHost
  private val module = host.nativeModule("RakudaPhonePdf") as Module
  private val def = module.definitionData.view!!
  private val events = mutableListOf<String>()
  private lateinit var v: PhonePdfView

  init { host.currentReactContext!!.jsListeners += { events += it.name } }

  /** Pages of w, h points, black over the left quarter and a 10 pt bar over the top left half. */
  private fun pdf(name: String, vararg size: Float) = File(activity.filesDir, name).also { file ->
    PDDocument().use { doc ->
      for (i in size.indices step 2) PDPage(PDRectangle(size[i], size[i + 1])).let { page ->
        doc.addPage(page)
        PDPageContentStream(doc, page).use {
          it.addRect(0f, 0f, size[i] / 4, size[i + 1])
          // PDF y runs upward, so h - 10 puts the bar at the top of the page, and the one fill()
          // paints both rectangles black.
          it.addRect(0f, size[i + 1] - 10, size[i] / 2, 10f)
          it.fill()
        }
      }
      doc.save(file)
    }
  }.let { "file://$it" }

  private fun two() = pdf("two.pdf", 200f, 300f, 400f, 500f)

  private fun view(w: Int, h: Int, uri: String? = null) {
    v = def.createView(activity, module.appContext) as PhonePdfView
    uri?.let { def.setProp(v, "uri", it) }
    activity.addContentView(v, LayoutParams(w, h))
    settle()
  }

  private fun present() {
    val surface = Surface(SurfaceTexture(0))
    // getSurface answers with the real Surface and any other call gets null; the surface always
    // reports 540 x 960, whatever size the view was given.
    val holder = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(SurfaceHolder::class.java)) { _, m, _ ->
      surface.takeIf { m.name == "getSurface" }
    } as SurfaceHolder
    (v.getChildAt(0) as PhonePdfSurface).run { surfaceCreated(holder); surfaceChanged(holder, 1, 540, 960) }
    settle()
  }

  private fun settle(ms: Long = 0) {
    // Moves the main clock on by ms first. It then idles the Phone* HandlerThreads and the main
    // looper nine times, so work passed back and forth between them settles, and it ignores
    // failures to idle a thread.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    repeat(9) {
      Thread.getAllStackTraces().keys.filterIsInstance<HandlerThread>().filter { it.name.startsWith("Phone") }
        .forEach { runCatching { shadowOf(it.looper).idle() } }
      shadowOf(Looper.getMainLooper()).idle()
    }
  }

  @Suppress("UNCHECKED_CAST")
  private fun <T> get(o: Any, name: String) = o.javaClass.getDeclaredField(name).run { isAccessible = true; get(o) as T }
  private fun tiles() = get<Map<Int, Bitmap>>(v, "tiles")
  private fun detail() = get<Bitmap?>(get(v, "detail"), "bitmap")
  private fun at() = listOf("zoom", "x", "y").map { get<Float>(v, it).roundToInt() }

  private fun touch(action: Int, vararg xy: Float, ms: Long = 10) {
    settle(ms)
    val n = xy.size / 2
    val coords = Array(n) { PointerCoords().apply { x = xy[2 * it]; y = xy[2 * it + 1] } }
    val now = SystemClock.uptimeMillis()
    // Pointer-down and pointer-up (5 and 6) carry the last pointer's index from bit 8 up, so with
    // two pointers 5 becomes 261.
    val code = if (action > 4) action or (n - 1 shl 8) else action
    v.dispatchTouchEvent(MotionEvent.obtain(now, now, code, n, IntArray(n) { it }, coords, 0, 1f, 1f, 0, 0, 0, 0))
  }

  private fun drag(vararg path: Float, ms: Long = 10) {
    touch(MotionEvent.ACTION_DOWN, path[0], path[1], ms = 500)
    for (i in 2 until path.size step 2) touch(MotionEvent.ACTION_MOVE, path[i], path[i + 1], ms = ms)
    touch(MotionEvent.ACTION_UP, path[path.size - 2], path.last(), ms = ms)
  }

  /**
   * The downs come after 500 ms and then 100 ms, and each up comes 10 ms after its down, so the
   * two taps are 110 ms apart.
   */
  private fun doubleTap(x: Float, y: Float) = listOf(500L, 100L).forEach {
    touch(MotionEvent.ACTION_DOWN, x, y, ms = it)
    touch(MotionEvent.ACTION_UP, x, y)
  }

  @Test
  fun showsTwoPagePdfAndSendsReady() {
    view(1080, 1920)
    def.setProp(v, "uri", two())
    present()
    assertEquals(listOf("onReady"), events)
    // At 540 px wide, page 1 (2.7 px/pt) is 810 px tall and page 2 (1.35 px/pt) is 675 px, 1485 px
    // in all. That height is cut into 540, 540 and 405, although the view itself is 1080 wide.
    assertEquals(mapOf(0 to "540x540", 1 to "540x540", 2 to "540x405"), tiles().mapValues { "${it.value.width}x${it.value.height}" })
  }

  @Test
  fun detachedViewOpensWhenAttachedAndReadyWaitsForTheSurface() {
    view(540, 960, two())
    assertEquals(listOf(3, 0), listOf(tiles().size, events.size))
    present()
    assertEquals(listOf("onReady"), events)
    // Tile 1 is page 1 down to row 270, then page 2, twice as wide, with its 270 px bar.
    val t = tiles()[1]!!
    // Page 1's black quarter is 135 px wide, and page 2's bar is 270 px wide and 13.5 px tall,
    // covering tile rows 270 to 283.
    val pixels = listOf(9 to 9, 140 to 265, 140 to 275, 260 to 281, 280 to 275).map { t.getPixel(it.first, it.second) }
    assertEquals(listOf(BLACK, WHITE, BLACK, BLACK, WHITE), pixels)
  }

  @Test
  fun badSourcesSendOneErrorEachAndNoReady() {
    view(540, 960)
    present()
    File(activity.filesDir, "text.pdf").writeText("not a PDF")
    val inside = pdf("in.pdf", 100f, 100f)
    for (uri in listOf(inside.replace("file:", "content:"), pdf("../out.pdf", 1f, 1f), "$inside/../text.pdf", pdf("empty.pdf"))) {
      def.setProp(v, "uri", uri)
      settle()
    }
    assertEquals(List(4) { "onError" }, events)
  }

  @Test
  fun gesturesStayInsideTheDocumentAndRestRendersItSharp() {
    val uri = two()
    view(540, 960, uri)
    present()
    val taps = List(3) { doubleTap(100f, 200f); settle(600); at() }
    // Each double tap keeps the content under (100, 200) in place: zoom 3 gives x = 100 - 3 * 100
    // = -200, zoom 5 gives -400 and -800, and the third tap goes back to 1.
    assertEquals(listOf(listOf(3, -200, -400), listOf(5, -400, -800), listOf(1, 0, 0)), taps)
    touch(MotionEvent.ACTION_DOWN, 220f, 480f, ms = 500)
    touch(MotionEvent.ACTION_POINTER_DOWN, 220f, 480f, 320f, 480f)
    // Zoom is the span over the starting 100 px span, and the content first under the midpoint
    // (270, 480) stays under the new midpoint. A span of 200 gives zoom 2 at -270, -480. A span of
    // 600 stops at zoom 5, so x = 280 - 5 * 270 = -1070. A span of 60 stays at zoom 1, at 0, 0.
    val pinch = listOf(170f, 370f, 480f, -20f, 580f, 500f, 400f, 460f, 480f).chunked(3).map { (a, b, y) ->
      touch(MotionEvent.ACTION_MOVE, a, y, b, y)
      at()
    }
    touch(MotionEvent.ACTION_POINTER_UP, 400f, 480f, 460f, 480f)
    touch(MotionEvent.ACTION_UP, 400f, 480f)
    assertEquals(listOf(listOf(2, -270, -480), listOf(5, -1070, -1900), listOf(1, 0, 0)), pinch)
    drag(100f, 800f, 300f, 100f, ms = 300)
    def.setProp(v, "uri", uri)
    // The slow 700 px drag stops at -525, which is the 1485 px document less the 960 px height,
    // and setting the same uri again leaves the position as it was.
    assertEquals(listOf(1, 0, -525), at())
    drag(270f, 500f, 270f, 550f, 270f, 600f, 270f, 650f)
    assertEquals(listOf(1, 0, -375), at())
    settle(2000)
    // After the fast drag the page keeps moving and comes to rest at the top, and there is still
    // only one onReady, so the repeated uri sent none.
    assertEquals(listOf(listOf(1, 0, 0), listOf("onReady")), listOf(at(), events))
    assertNull(detail())
    doubleTap(300f, 900f)
    // There is no detail bitmap 200 ms after the double tap, and there is one by 600 ms.
    settle(200)
    assertNull(detail())
    settle(400)
    // Zoom 3, x -600, y -1800: page 2's bar is x < 210, 630 (1620 * 1.5 - 1800) to 670.
    val d = detail()!!
    assertEquals(listOf(540, 960, WHITE, BLACK, WHITE, WHITE), listOf(d.width, d.height) + listOf(200 to 620, 200 to 650, 220 to 650, 200 to 680).map { d.getPixel(it.first, it.second) })
    drag(300f, 500f, 300f, 400f, ms = 300)
    assertNull(detail())
    view(1080, 1920, uri)
    present()
    settle(300)
    // This 1080 x 1920 view has a detail bitmap as tall as the view after 300 ms, without any
    // gesture.
    assertEquals(1920, detail()!!.height)
  }
}
