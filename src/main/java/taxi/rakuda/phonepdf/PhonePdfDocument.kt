/*
 * Opens a PDF read-only and treats its pages as one vertical strip where every page is scaled to
 * the same width, so positions are measured in page widths. The constructor measures every page
 * once to build cumulative page tops. `render` uses those tops to rasterise any window of the
 * strip into a white bitmap. `close` releases the renderer.
 */
package taxi.rakuda.phonepdf

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import java.io.File
import kotlin.math.ceil
import kotlin.math.floor

class PhonePdfDocument(file: File) : AutoCloseable {
    private val renderer: PdfRenderer
    /**
     * Cumulative page tops in page-width units, with one extra entry holding the total. For
     * example, pages of 100x200 and 100x100 give [0, 2, 3].
     */
    private val pageTops: FloatArray

    init {
        val descriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
        renderer = try {
            PdfRenderer(descriptor)
        } catch (error: Exception) {
            // If the renderer cannot be built, the descriptor is closed here so it does not leak.
            descriptor.close()
            throw error
        }

        try {
            // Documents with no pages or zero-sized pages throw, and the catch below then closes
            // the renderer.
            require(renderer.pageCount > 0)
            pageTops = FloatArray(renderer.pageCount + 1)
            for (index in 0 until renderer.pageCount) {
                renderer.openPage(index).use { page ->
                    require(page.width > 0 && page.height > 0)
                    pageTops[index + 1] = pageTops[index] + page.height.toFloat() / page.width
                }
            }
        } catch (error: Exception) {
            renderer.close()
            throw error
        }
    }

    val height: Float get() = pageTops.last()

    fun render(
        width: Int,
        height: Int,
        pixelsPerWidth: Float,
        left: Float,
        top: Float,
    ): Bitmap {
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        bitmap.eraseColor(Color.WHITE)
        // Page containing the top edge, or the first page when the edge lies above it.
        val firstPage = pageTops.binarySearch(top).let { index ->
            if (index >= 0) index else (-index - 2).coerceAtLeast(0)
        }
        val matrix = Matrix()
        for (pageIndex in firstPage until renderer.pageCount) {
            // The page's top edge in bitmap pixels; it is negative when the page starts above the
            // window.
            val pageTop = (pageTops[pageIndex] - top) * pixelsPerWidth
            if (pageTop >= height) break
            val bottom = ((pageTops[pageIndex + 1] - top) * pixelsPerWidth)
                .let(::ceil).toInt().coerceIn(0, height)
            val clippedTop = floor(pageTop).toInt().coerceIn(0, height)
            if (bottom <= clippedTop) continue
            renderer.openPage(pageIndex).use { page ->
                val scale = pixelsPerWidth / page.width
                matrix.setScale(scale, scale)
                // Maps page points to bitmap pixels: scaling to pixelsPerWidth per page width,
                // shifting left by the horizontal offset and down to the page's top.
                matrix.postTranslate(-left * pixelsPerWidth, pageTop)
                page.render(
                    bitmap,
                    Rect(0, clippedTop, width, bottom),
                    matrix,
                    PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY,
                )
            }
        }
        // The bitmap is fully painted over white, so it is marked opaque.
        bitmap.setHasAlpha(false)
        return bitmap
    }

    override fun close() = renderer.close()
}
