/*
 * Renders a chosen rectangle of a PDF page into an RGB image enlarged by a fixed scale, drawing
 * through PDFBox onto a transformed Graphics2D.
 */
package paradise.pdf

import java.awt.Color
import java.awt.geom.AffineTransform
import java.awt.geom.Rectangle2D
import java.awt.image.BufferedImage
import java.io.IOException
import kotlin.math.roundToInt

import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.rendering.PDFRenderer

class PdfPageRenderer(
	var document: PDDocument,
	private val scale: Double = 10.0
) {
	var renderer = PDFRenderer(document)

	@Throws(IOException::class)
	fun renderRegion(pageIndex: Int, region: Rectangle2D): BufferedImage {
		val newWidth = (region.width * scale)
		val newHeight = (region.height * scale)
		val image = BufferedImage(newWidth.roundToInt(), newHeight.roundToInt(), BufferedImage.TYPE_INT_RGB)
		val transform = AffineTransform.getScaleInstance(scale, scale)
		// Points are translated and then scaled, so with region x=5 and scale 10, page x=5 lands
		// on pixel 0 and x=6 on pixel 10.
		transform.concatenate(AffineTransform.getTranslateInstance(-region.x, -region.y))
		val graphics = image.createGraphics().apply {
			background = Color.WHITE
			this.transform = transform
		}
		renderer.renderPageToGraphics(pageIndex, graphics)
		graphics.dispose()
		return image
	}

	companion object
}
