/*
 * Stand-in for the platform's PDF engine under Robolectric, whose PdfRenderer can't open a file:
 * a shadow of PdfRenderer and its Page that counts the pages and reads their sizes (in points) from
 * the file, and draws a page into the bitmap through the given matrix and clip, with Apache PDFBox
 * doing the reading and drawing. Set for every run in robolectric.properties.
 */
package shadows;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Constructor;
import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;

@Implements(PdfRenderer.class)
public class ShadowPdfRenderer {
  @RealObject private PdfRenderer realRenderer;
  private PDDocument document;
  private ParcelFileDescriptor input;

  @Implementation
  protected void __constructor__(ParcelFileDescriptor input) throws IOException {
    this.input = input;
    try (FileInputStream stream = new FileInputStream(input.getFileDescriptor())) {
      document = Loader.loadPDF(stream.readAllBytes());
    }
  }

  @Implementation
  protected int getPageCount() {
    return document.getNumberOfPages();
  }

  /**
   * Any index may open here while another page is still open, unlike the platform PdfRenderer,
   * which throws IllegalStateException until the open page is closed.
   */
  @Implementation
  protected PdfRenderer.Page openPage(int index) throws ReflectiveOperationException {
    Constructor<PdfRenderer.Page> page = PdfRenderer.Page.class.getDeclaredConstructor(PdfRenderer.class, int.class);
    page.setAccessible(true);
    return page.newInstance(realRenderer, index);
  }

  @Implementation
  protected void close() throws IOException {
    document.close();
    input.close();
  }

  @Implementation
  protected void finalize() {}

  @Implements(PdfRenderer.Page.class)
  public static class ShadowPage {
    private PDDocument document;
    private int index;
    private PDRectangle box;

    @Implementation
    protected void __constructor__(PdfRenderer renderer, int index) {
      this.document = ((ShadowPdfRenderer) Shadow.extract(renderer)).document;
      this.index = index;
      this.box = document.getPage(index).getCropBox();
    }

    @Implementation
    protected int getWidth() {
      return Math.round(box.getWidth());
    }

    @Implementation
    protected int getHeight() {
      return Math.round(box.getHeight());
    }

    /**
     * renderMode is ignored and the bitmap's config is not checked in this stub, whereas the
     * platform throws IllegalArgumentException for an unknown render mode or a destination bitmap
     * that is not ARGB_8888.
     */
    @Implementation
    protected void render(Bitmap destination, Rect destClip, Matrix transform, int renderMode) throws IOException {
      int width = destination.getWidth();
      int height = destination.getHeight();
      int[] pixels = new int[width * height];
      destination.getPixels(pixels, 0, width, 0, 0, width, height);
      BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
      image.setRGB(0, 0, width, height, pixels, 0, width);
      Graphics2D graphics = image.createGraphics();
      // PDFBox clears the page with the background colour first, which is black unless set.
      graphics.setBackground(java.awt.Color.WHITE);
      Rect clip = destClip != null ? destClip : new Rect(0, 0, width, height);
      graphics.setClip(clip.left, clip.top, clip.width(), clip.height());
      if (transform != null) {
        float[] v = new float[9];
        transform.getValues(v);
        graphics.transform(new AffineTransform(v[Matrix.MSCALE_X], v[Matrix.MSKEW_Y], v[Matrix.MSKEW_X],
            v[Matrix.MSCALE_Y], v[Matrix.MTRANS_X], v[Matrix.MTRANS_Y]));
      } else {
        graphics.scale(width / box.getWidth(), height / box.getHeight());
      }
      new PDFRenderer(document).renderPageToGraphics(index, graphics);
      graphics.dispose();
      image.getRGB(0, 0, width, height, pixels, 0, width);
      destination.setPixels(pixels, 0, width, 0, 0, width, height);
    }

    @Implementation
    protected void close() {}

    @Implementation
    protected void finalize() {}
  }
}
