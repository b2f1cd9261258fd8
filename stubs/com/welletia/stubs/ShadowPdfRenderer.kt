package com.welletia.stubs

import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import org.apache.pdfbox.Loader
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.rendering.PDFRenderer
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import java.awt.image.BufferedImage
import java.io.FileInputStream

/**
 * Stand-in for Android's PdfRenderer, whose pdfium engine is native: PDFBox reads the document
 * from the descriptor, gives the page count and each page's size in points, and draws a page
 * into the given Bitmap, stretched to fill it as the renderer does when no transform is given.
 */
@Implements(PdfRenderer::class)
class ShadowPdfRenderer {
  @RealObject lateinit var renderer: PdfRenderer
  lateinit var document: PDDocument

  @Implementation
  fun __constructor__(input: ParcelFileDescriptor) {
    document = Loader.loadPDF(FileInputStream(input.fileDescriptor).readBytes())
  }

  @Implementation
  fun getPageCount(): Int = document.numberOfPages

  @Implementation
  fun openPage(index: Int): PdfRenderer.Page = ReflectionHelpers.callConstructor(
    PdfRenderer.Page::class.java,
    ClassParameter.from(PdfRenderer::class.java, renderer),
    ClassParameter.from(Int::class.javaPrimitiveType, index),
  )

  @Implementation
  fun close() = document.close()
}

@Implements(PdfRenderer.Page::class)
class ShadowPdfPage {
  private lateinit var document: PDDocument
  private var index = 0

  @Implementation
  fun __constructor__(renderer: PdfRenderer, index: Int) {
    document = Shadow.extract<ShadowPdfRenderer>(renderer).document
    this.index = index
  }

  @Implementation
  fun getWidth(): Int = document.getPage(index).cropBox.width.toInt()

  @Implementation
  fun getHeight(): Int = document.getPage(index).cropBox.height.toInt()

  @Implementation
  fun render(destination: Bitmap, clip: Rect?, transform: Matrix?, mode: Int) {
    val width = destination.width
    val height = destination.height
    val image = destination.toBufferedImage(BufferedImage.TYPE_INT_ARGB)
    // PDFBox clears the area to the graphics' background first: the page is drawn on a clear layer
    // and laid over what the bitmap holds.
    val layer = BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB)
    val graphics = layer.createGraphics().apply { background = java.awt.Color(0, true) }
    PDFRenderer(document).renderPageToGraphics(index, graphics, width / getWidth().toFloat(), height / getHeight().toFloat())
    graphics.dispose()
    image.createGraphics().run {
      drawImage(layer, 0, 0, null)
      dispose()
    }
    destination.setPixels(image.getRGB(0, 0, width, height, null, 0, width), 0, width, 0, 0, width, height)
  }

  @Implementation
  fun close() {}
}
