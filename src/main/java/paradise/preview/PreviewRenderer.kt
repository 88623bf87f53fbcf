/*
 * Renders cross-stitch patterns into pixel buffers or canvases for on-screen previews, and draws
 * an overlay of PDF chart-extraction results onto an existing buffer. The three public display
 * entry points all pass through renderInBackground, which queues renderAndShow on
 * CrossStitchApp.executor. That task builds either a PixelBuffer through createPreview or a Canvas
 * through PatternRenderer, then hands the result to the JavaFX thread with Platform.runLater.
 * Filled rectangles are alpha-blended through blendPixel, while lines, ellipses and runs overwrite
 * pixels directly. The singleton keeps shared state across calls: the two colour caches and
 * highlightColor. createPreview also swaps the selected material's colour for the length of one
 * render.
 */
package paradise.preview

import java.util.HashMap

import com.garrorel.crossstitch.CrossStitchApp

import javafx.application.Platform
import javafx.scene.Node
import javafx.scene.canvas.Canvas
import javafx.scene.control.ScrollPane
import javafx.scene.image.ImageView
import javafx.scene.paint.Color
import javafx.scene.paint.Paint

import kotlin.math.roundToInt

import org.apache.pdfbox.text.TextPosition

import paradise.security.ContrastChecker
import paradise.dither.PixelBuffer
import paradise.resource.FontLoader
import paradise.model.Material
import paradise.pattern2.CrossStitchPattern
import paradise.pdf.ColorUtil
import paradise.pdf.GridExtractor
import paradise.pdf.PdfConverter.FontHelper.matchText
import paradise.pdf.PdfConverter.FontHelper.symbolCode
import paradise.pdf.PdfConverter.FontHelper.symbolFontName
import paradise.controller.RandomColor
import paradise.shapes.Circle
import paradise.shapes.StitchType

/**
 * A singleton, so the caches and highlightColor below are shared by every caller and every
 * background render.
 */
object PreviewRenderer {

    /** Renders the pattern in the background and shows it as a bitmap. */
    fun displayPreview(pattern: CrossStitchPattern, previewPane: ScrollPane, cellSize: Double, previewBackgroundColor: Int, selectedColor: Material?) {
        // Bitmap path with no progress node. A background of 0 makes createPreview fall back to
        // the fabric colour.
        renderInBackground(pattern, previewPane, null, cellSize, true, 14.0, previewBackgroundColor, selectedColor, false)
    }

    /**
     * Bitmap path with no forced background and no highlighted material. The progress node is
     * hidden once the image is shown.
     */
    fun displayPreviewScaled(pattern: CrossStitchPattern, previewPane: ScrollPane, progress: Node?, cellSize: Double, drawingScale: Double) {
        renderInBackground(pattern, previewPane, progress, cellSize, true, drawingScale, 0, null, false)
    }

    /**
     * Canvas path: renderAndShow gives the drawing to PatternRenderer instead of createPreview,
     * and the scroll position is reset when the canvas is shown.
     */
    fun displayPreviewFitted(pattern: CrossStitchPattern, previewPane: ScrollPane, progress: Node? = null, cellSize: Double = 2.0, drawingScale: Double = 18.0, finePreview: Boolean = false) {
        renderInBackground(pattern, previewPane, progress, cellSize, false, drawingScale, 0, null, finePreview)
    }

    private fun renderInBackground(pattern: CrossStitchPattern, previewPane: ScrollPane, progress: Node?, cellSize: Double, displayAsBitmap: Boolean, drawingScale: Double, previewBackgroundColor: Int, selectedColor: Material?, finePreview: Boolean) {
        // The render runs on the executor thread. Only the later Platform.runLater step touches
        // the ScrollPane.
        CrossStitchApp.executor.submit {
            renderAndShow(displayAsBitmap, pattern, previewBackgroundColor, cellSize, selectedColor, drawingScale, finePreview, previewPane, progress)
        }
    }

    /** Renders the pattern to a pixel buffer — no JavaFX thread required. */
    fun createPreview(pattern: CrossStitchPattern, previewBackgroundColor: Int, cellSize: Int, selectedColor: Material?): PixelBuffer {
        // prev holds the material's own colour so the finally block can put it back.
        var prev: Int = 0
        if (selectedColor != null) {
            prev = selectedColor.color
            // Every stitch of the selected material is drawn with this fixed opaque value during
            // this render, because the stitch loops read part.color.
            selectedColor.color = 0xff00ffff.toInt()
        }

        try {
            // Cap the canvas side at 4096 pixels.
            var cellSize = cellSize
            // Example: a 500 × 300 pattern at cellSize 10 needs 5000 px. Since 5000 > 4096,
            // cellSize becomes round(4096 / 500 = 8.192) = 8, giving a 4000 × 2400 buffer.
            // Math.max(1, …) keeps at least one pixel per cell.
            val maxSide = Math.max(pattern.width, pattern.height)
            if (maxSide * cellSize > 4096) {
                cellSize = Math.max(1, Math.round(4096f / maxSide))
            }

            val canvasW = pattern.width * cellSize
            val canvasH = pattern.height * cellSize
            val buf = PixelBuffer(canvasW, canvasH)
            // A previewBackgroundColor of 0 means "use the fabric colour", so 0 itself can never
            // be chosen as a background.
            val bg = if (previewBackgroundColor != 0) previewBackgroundColor else pattern.fabric.color

            // Fill background.
            fillRect(buf, 0, 0, buf.width, buf.height, bg)

            // Layers are drawn in a fixed order: cell stitches, then back-stitches, French knots
            // and beads. Later layers use setPixel without blending, so they fully cover what lies
            // beneath.
            for (stitch in pattern.fullStitches) {
                val cs = cellSize
                // Kinds not listed here fall to the empty else branch and leave no mark.
                when (stitch.kind) {
                    StitchType.Full -> {
                        val x = stitch.column * cs
                        val y = stitch.row * cs
                        // This goes through fillRect, so a part colour with alpha below 0xff lets
                        // the fabric show through.
                        fillRect(buf, x, y, cs, cs, stitch.part.color)
                    }
                    StitchType.HalfTop -> {
                        val x0 = stitch.column * cs
                        val y0 = stitch.row * cs
                        val x1 = (stitch.column + 1) * cs
                        val y1 = (stitch.row + 1) * cs
                        // The diagonal runs from the cell's top-left corner to its bottom-right
                        // corner, with a brush half a cell thick. Example: cs 8, column 0, row 0
                        // gives (0,0)–(8,8) with thickness 4.
                        drawThickLine(buf, x0, y0, x1, y1, cs / 2, stitch.part.color)
                    }
                    StitchType.HalfBottom -> {
                        // This is the opposite diagonal, from the top-right corner to the
                        // bottom-left corner.
                        val x0 = (stitch.column + 1) * cs
                        val y0 = stitch.row * cs
                        val x1 = stitch.column * cs
                        val y1 = (stitch.row + 1) * cs
                        drawThickLine(buf, x0, y0, x1, y1, cs / 2, stitch.part.color)
                    }
                    StitchType.QuarterTL,
                    StitchType.PetiteTL -> {
                        // Quarter and petite stitches share one quadrant rendering. cs / 2 is
                        // integer division, so with cs 5 each quadrant is 2 px wide and a 1-px
                        // strip between quadrants stays background.
                        fillRect(buf, stitch.column * cs, stitch.row * cs, cs / 2, cs / 2, stitch.part.color)
                    }
                    StitchType.QuarterBL,
                    StitchType.PetiteBL -> {
                        fillRect(buf, stitch.column * cs, stitch.row * cs + cs / 2, cs / 2, cs / 2, stitch.part.color)
                    }
                    StitchType.QuarterTR,
                    StitchType.PetiteTR -> {
                        fillRect(buf, stitch.column * cs + cs / 2, stitch.row * cs, cs / 2, cs / 2, stitch.part.color)
                    }
                    StitchType.QuarterBR,
                    StitchType.PetiteBR -> {
                        fillRect(buf, stitch.column * cs + cs / 2, stitch.row * cs + cs / 2, cs / 2, cs / 2, stitch.part.color)
                    }
                    StitchType.StraddleTL -> {
                        // StraddleTL fills a full cell-sized square at the cell origin, which is
                        // the same area as a Full stitch.
                        fillRect(buf, stitch.column * cs, stitch.row * cs, cs, cs, stitch.part.color)
                    }
                    StitchType.StraddleBL -> {
                        // The straddle variants below shift a full cell-sized square by half a
                        // cell. Example: cs 8, column 2, row 3, BR covers x 20..27 and y 28..35,
                        // which spans parts of four cells.
                        fillRect(buf, stitch.column * cs, stitch.row * cs + cs / 2, cs, cs, stitch.part.color)
                    }
                    StitchType.StraddleTR -> {
                        fillRect(buf, stitch.column * cs + cs / 2, stitch.row * cs, cs, cs, stitch.part.color)
                    }
                    StitchType.StraddleBR -> {
                        fillRect(buf, stitch.column * cs + cs / 2, stitch.row * cs + cs / 2, cs, cs, stitch.part.color)
                    }
                    StitchType.SplitHorizontalTL -> {
                        // Horizontal splits are full-width, half-height bars. The right-hand
                        // (TR/BR) variants start half a cell in, so they reach into the
                        // neighbouring cell.
                        fillRect(buf, stitch.column * cs, stitch.row * cs, cs, cs / 2, stitch.part.color)
                    }
                    StitchType.SplitHorizontalBL -> {
                        fillRect(buf, stitch.column * cs, stitch.row * cs + cs / 2, cs, cs / 2, stitch.part.color)
                    }
                    StitchType.SplitHorizontalTR -> {
                        fillRect(buf, stitch.column * cs + cs / 2, stitch.row * cs, cs, cs / 2, stitch.part.color)
                    }
                    StitchType.SplitHorizontalBR -> {
                        fillRect(buf, stitch.column * cs + cs / 2, stitch.row * cs + cs / 2, cs, cs / 2, stitch.part.color)
                    }
                    StitchType.SplitVerticalTL -> {
                        // Vertical splits are half-width, full-height bars. The bottom variants
                        // start half a cell down and reach into the cell below.
                        fillRect(buf, stitch.column * cs, stitch.row * cs, cs / 2, cs, stitch.part.color)
                    }
                    StitchType.SplitVerticalBL -> {
                        fillRect(buf, stitch.column * cs, stitch.row * cs + cs / 2, cs / 2, cs, stitch.part.color)
                    }
                    StitchType.SplitVerticalTR -> {
                        fillRect(buf, stitch.column * cs + cs / 2, stitch.row * cs, cs / 2, cs, stitch.part.color)
                    }
                    StitchType.SplitVerticalBR -> {
                        fillRect(buf, stitch.column * cs + cs / 2, stitch.row * cs + cs / 2, cs / 2, cs, stitch.part.color)
                    }
                    StitchType.DiagonalTL -> {
                        // Each diagonal kind is the union of one horizontal and one vertical bar,
                        // forming an L over three quadrants. The corner quadrant is blended twice,
                        // so a translucent colour comes out more opaque there.
                        fillRect(buf, stitch.column * cs, stitch.row * cs, cs, cs / 2, stitch.part.color)
                        fillRect(buf, stitch.column * cs, stitch.row * cs, cs / 2, cs, stitch.part.color)
                    }
                    StitchType.DiagonalBL -> {
                        // This is the bottom bar plus the left bar.
                        fillRect(buf, stitch.column * cs, stitch.row * cs + cs / 2, cs, cs / 2, stitch.part.color)
                        fillRect(buf, stitch.column * cs, stitch.row * cs, cs / 2, cs, stitch.part.color)
                    }
                    StitchType.DiagonalTR -> {
                        // This is the top bar plus the right bar.
                        fillRect(buf, stitch.column * cs, stitch.row * cs, cs, cs / 2, stitch.part.color)
                        fillRect(buf, stitch.column * cs + cs / 2, stitch.row * cs, cs / 2, cs, stitch.part.color)
                    }
                    StitchType.DiagonalBR -> {
                        // This is the right bar plus the bottom bar.
                        fillRect(buf, stitch.column * cs + cs / 2, stitch.row * cs, cs / 2, cs, stitch.part.color)
                        fillRect(buf, stitch.column * cs, stitch.row * cs + cs / 2, cs, cs / 2, stitch.part.color)
                    }
                    else -> {}
                }
            }

            // Back-stitches; their coordinates are in half cells.
            for (bs in pattern.backStitches) {
                val cs = cellSize
                // Half-cell coordinates become pixels as value * cs / 2. Example: cs 8 and x1 3
                // give 12 px. Thickness is cs * strands / 5 truncated, so cs 10 with 2 strands
                // gives 4 px. An active back-stitch is drawn in highlightColor instead of its part
                // colour.
                drawThickLine(buf, bs.x1 * cs / 2, bs.y1 * cs / 2, bs.x2 * cs / 2, bs.y2 * cs / 2,
                    (cs * bs.part.strands.backStitch / 5.0).toInt(),
                    if (bs.active) highlightColor else bs.part.color)
            }

            // French knots.
            for (item in pattern.frenchKnots) {
                // Knots and beads share one helper. Beads are drawn afterwards, so they cover any
                // knot at the same spot.
                drawEmbellishment(buf, item, cellSize)
            }

            // Beads.
            for (item in pattern.beads) {
                drawEmbellishment(buf, item, cellSize)
            }

            // The finally block below still runs before the caller receives buf.
            return buf
        } finally {
            // This restores the colour saved above, also when the drawing fails. The material is
            // left unchanged once the preview is built.
            if (selectedColor != null) {
                // This runs on the success path too, so the material holds the highlight value
                // only while this method is running.
                selectedColor.color = prev
            }
        }
    }

    /**
     * Column and row are in half cells: the centre is (column * cellSize / 2, row * cellSize / 2).
     * Example: cellSize 12, knot at column 5, row 4 gives centre (30, 24) and radius 4. Kinds
     * other than FrenchKnot and Bead are ignored.
     */
    private fun drawEmbellishment(buf: PixelBuffer, item: Circle, cellSize: Int) {
        when (item.kind) {
            StitchType.FrenchKnot -> {
                // Knots get a third of a cell as radius, while beads get half a cell, so beads
                // span a full cell.
                val r = cellSize / 3f
                drawEllipse(buf, r, r, item.column * cellSize / 2.0, item.row * cellSize / 2.0,
                    if (item.active) highlightColor else item.part.color)
            }
            StitchType.Bead -> {
                val r = cellSize / 2f
                drawEllipse(buf, r, r, item.column * cellSize / 2.0, item.row * cellSize / 2.0,
                    if (item.active) highlightColor else item.part.color)
            }
            else -> {}
        }
    }

    /** Converts an ARGB int to a cached Color. */
    fun colorFromArgb(argb: Int): Color {
        // The cache is keyed by the full ARGB int and gains one entry per distinct value. It is
        // never cleared here.
        if (colorCache.containsKey(argb)) return colorCache[argb]!!
        val a = (argb shr 24) and 0xff
        val r = (argb shr 16) and 0xff
        val g = (argb shr 8) and 0xff
        val b = argb and 0xff
        // Alpha maps to opacity a / 255. Example: 0x80… gives 128 / 255 ≈ 0.502.
        val color = Color.rgb(r, g, b, a / 255.0)
        colorCache[argb] = color
        return color
    }

    /** Converts an ARGB int to a darkened, translucent cached Paint. */
    fun paintFromArgb(argb: Int, textLineWidth: Double = 0.0, textFontSize: Double = 0.0): Paint {
        // Keyed by the full ARGB, but the input's alpha is dropped. Each channel is scaled by 0.7
        // and opacity is fixed at 0.6, so an 0xff red channel becomes 0.7.
        if (paintCache.containsKey(argb)) return paintCache[argb]!!
        val r = (argb shr 16) and 0xff
        val g = (argb shr 8) and 0xff
        val b = argb and 0xff
        val color = Color.color(r * 0.7 / 255.0, g * 0.7 / 255.0, b * 0.7 / 255.0, 0.6)
        paintCache[argb] = color
        return color
    }

    fun drawLine(buf: PixelBuffer, x1: Double, y1: Double, x2: Double, y2: Double, color: Int) {
        // Endpoints are rounded to the nearest pixel. A thickness of 1 makes the brush loops in
        // drawLineBresenham empty, so only the centre pixel of each step is set.
        drawLineBresenham(buf, Math.round(x1).toInt(), Math.round(y1).toInt(),
                Math.round(x2).toInt(), Math.round(y2).toInt(), color, 1)
    }

    /** One-pixel line between integer points. */
    fun drawLineThin(buf: PixelBuffer, x0: Int, y0: Int, x1: Int, y1: Int, color: Int) {
        drawLineBresenham(buf, x0, y0, x1, y1, color, 1)
    }

    fun fillRect(buf: PixelBuffer, x: Int, y: Int, w: Int, h: Int, color: Int) {
        // Negative origins are moved to 0, and width and height are then cut at the buffer edge.
        // Example: buffer width 100, x 95, w 10 gives cw 5. An origin exactly at the edge gives cw
        // or ch 0 and draws nothing, as does a non-positive w or h.
        val cx = Math.max(0, x)
        val cy = Math.max(0, y)
        if (cx > buf.width || cy > buf.height) return
        val cw = if (cx + w > buf.width) buf.width - cx else w
        val ch = if (cy + h > buf.height) buf.height - cy else h
        if (cw == 1 && ch == 1) {
            buf.setPixel(cx, cy, blendPixel(buf.getPixel(cx, cy), color))
            return
        }
        // Every covered pixel is blended with its current value, so drawing the same translucent
        // rectangle twice darkens or saturates it.
        for (px in cx until cx + cw) {
            for (py in cy until cy + ch) {
                buf.setPixel(px, py, blendPixel(buf.getPixel(px, py), color))
            }
        }
    }

    /**
     * Source-over blending using only the overlay's alpha; the existing pixel's alpha is ignored
     * and the result is always opaque. Example: existing red 100 under overlay red 200 with alpha
     * 0x80 gives 100 × 0.498 + 200 × 0.502 ≈ 150.2, which truncates to 150.
     */
    private fun blendPixel(existing: Int, overlay: Int): Int {
        // ushr keeps the alpha in 0..255 even when the top bit of the int is set.
        val oa = (overlay ushr 24) / 255f
        val er = (existing shr 16) and 0xff
        val eg = (existing shr 8) and 0xff
        val eb = existing and 0xff
        val or2 = (overlay shr 16) and 0xff
        val og = (overlay shr 8) and 0xff
        val ob = overlay and 0xff
        val r = (er * (1f - oa) + or2 * oa).toInt()
        val g = (eg * (1f - oa) + og * oa).toInt()
        val b = (eb * (1f - oa) + ob * oa).toInt()
        return (0xff shl 24) or (r shl 16) or (g shl 8) or b
    }

    fun fillRectF(buf: PixelBuffer, rx: Double, ry: Double, rWidth: Double, rHeight: Double, color: Int) {
        // The origin is truncated toward zero while the size is rounded. Example: rx 2.7 and width
        // 3.6 give x 2 and w 4.
        fillRect(buf, rx.toInt(), ry.toInt(), Math.round(rWidth).toInt(), Math.round(rHeight).toInt(), color)
    }

    /**
     * Midpoint ellipse fill: each step draws one horizontal span above the centre and its mirror
     * below. Region 1 runs while the curve's slope is shallow (dx < dy), and region 2 steps down
     * row by row until y drops below 0. Pixels are set without blending.
     */
    private fun drawEllipse(buf: PixelBuffer, rx: Float, ry: Float, cx: Double, cy: Double, color: Int) {
        val imgW = buf.width
        val imgH = buf.height

        var x = 0f
        var y = ry
        // The starting decision value is the ellipse function evaluated at (1, ry − 0.5).
        var d1 = ry * ry - rx * rx * ry + 0.25f * rx * rx
        var dx = 2f * ry * ry * x
        var dy = 2f * rx * rx * y

        // At x = 0 the span length is 0, so the first rows add nothing until x has advanced.
        while (dx < dy) {
            drawHorizontalRun(buf, cx - x, cy + y, x * 2f, imgW, imgH, color)
            drawHorizontalRun(buf, cx - x, cy - y, x * 2f, imgW, imgH, color)

            if (d1 < 0) {
                x += 1f
                dx += 2f * ry * ry
                d1 = d1 + dx + ry * ry
            } else {
                x += 1f
                y -= 1f
                dx += 2f * ry * ry
                dy -= 2f * rx * rx
                d1 = d1 + dx - dy + ry * ry
            }
        }

        // Region 2 starts from the ellipse function at (x + 0.5, y − 1).
        var d2 = ry * ry * ((x + 0.5f) * (x + 0.5f)) +
                 rx * rx * ((y - 1f) * (y - 1f)) -
                 rx * rx * ry * ry

        // y = 0 is included, so the centre row is drawn; its two mirrored spans fall on the same
        // row.
        while (y >= 0) {
            drawHorizontalRun(buf, cx - x, cy + y, x * 2f, imgW, imgH, color)
            drawHorizontalRun(buf, cx - x, cy - y, x * 2f, imgW, imgH, color)

            if (d2 > 0) {
                y -= 1f
                dy -= 2f * rx * rx
                d2 = d2 + rx * rx - dy
            } else {
                y -= 1f
                x += 1f
                dx += 2f * ry * ry
                dy -= 2f * rx * rx
                d2 = d2 + dx - dy + rx * rx
            }
        }
    }

    /**
     * Negative lengths are walked leftwards. The vertical bounds check uses the rounded row the
     * pixel is written at.
     */
    private fun drawHorizontalRun(buf: PixelBuffer, x: Double, y: Double, length: Float, w: Int, h: Int, color: Int) {
        // A span of length 6 starting at cx − 3 with cx 30 covers px 27..32. Out-of-range pixels
        // are skipped one at a time, so a span partly off the buffer still draws its visible part.
        val startX = Math.round(x).toInt()
        val py = Math.round(y).toInt()
        if (length > 0f) {
            var px = startX
            while (px < startX + length) {
                if (px in 0 until w && py in 0 until h) {
                    buf.setPixel(px, py, color)
                }
                px++
            }
        } else {
            var px = startX
            while (px > startX + length) {
                if (px in 0 until w && py in 0 until h) {
                    buf.setPixel(px, py, color)
                }
                px--
            }
        }
    }

    private fun setPixelClamped(buf: PixelBuffer, x: Double, y: Double, bw: Int, bh: Int, color: Int) {
        // Rounds, then clamps to the nearest edge, so an off-buffer point is drawn on the border
        // instead of being dropped. Example: x −5 lands on column 0. Math.round(Double) returns a
        // Long, hence the Long bounds.
        val cx = Math.min(bw.toLong() - 1, Math.max(0L, Math.round(x))).toInt()
        val cy = Math.min(bh.toLong() - 1, Math.max(0L, Math.round(y))).toInt()
        buf.setPixel(cx, cy, color)
    }

    private fun setPixelBounded(buf: PixelBuffer, x: Int, y: Int, bw: Int, bh: Int, color: Int) {
        // Clamps an integer point onto the buffer. Brush pixels that spill past an edge pile up on
        // the edge row or column.
        val px = Math.min(bw - 1, Math.max(0, Math.round(x.toFloat())))
        val py = Math.min(bh - 1, Math.max(0, Math.round(y.toFloat())))
        buf.setPixel(px, py, color)
    }

    /**
     * Both ends are pulled in by half the thickness along the line, so the square brush does not
     * overshoot the endpoints. Example: (0,0)–(8,8) at thickness 4 gives len 11.31 and an offset
     * of 1.41, which truncates to 1, so the line runs (1,1)–(7,7). For a zero-length line, 0.0 ×
     * Infinity is NaN, which toInt turns into 0, so a single brush stamp is drawn at the point.
     */
    fun drawThickLine(buf: PixelBuffer, x0: Int, y0: Int, x1: Int, y1: Int, thickness: Int, color: Int) {
        val ddx = (x1 - x0).toDouble()
        val ddy = (y1 - y0).toDouble()
        val len = Math.sqrt(ddx * ddx + ddy * ddy)
        val scale = (thickness / len) / 2.0
        val offsetX = (ddx * scale).toInt()
        val offsetY = (ddy * scale).toInt()
        drawLineBresenham(buf, x0 + offsetX, y0 + offsetY, x1 - offsetX, y1 - offsetY, color, Math.max(1, thickness))
    }

    /**
     * Integer Bresenham with a square brush stamped at each step. The brush covers offsets −t/2
     * until t/2, so thickness 4 spans offsets −2..1, and thickness 1 sets only the centre pixel.
     * The brush is drawn only when the centre is inside the buffer, and brush pixels are clamped
     * onto the edges.
     */
    private fun drawLineBresenham(buf: PixelBuffer, x0: Int, y0: Int, x1: Int, y1: Int, color: Int, thickness: Int) {
        var x = x0
        var y = y0
        val dx = Math.abs(x1 - x)
        val dy = Math.abs(y1 - y)
        val dx2 = 2 * dx
        val dy2 = 2 * dy
        val sx = if (x < x1) 1 else -1
        val sy = if (y < y1) 1 else -1
        var err = 0

        // Steps along the longer axis. Example: (0,0)–(4,2) sets (0,0), (1,0), (2,1), (3,1),
        // (4,2), because err reaches 8 > 4 at x 2 and again at x 4.
        if (dx >= dy) {
            while (true) {
                if (x >= 0 && x < buf.width && y >= 0 && y < buf.height) {
                    buf.setPixel(x, y, color)
                    for (ox in -thickness / 2 until thickness / 2) {
                        for (oy in -thickness / 2 until thickness / 2) {
                            setPixelBounded(buf, x + ox, y + oy, buf.width, buf.height, color)
                        }
                    }
                }
                // The break comes after plotting, so the endpoint itself is drawn.
                if (x == x1) break
                x += sx
                err += dy2
                if (err > dx) {
                    y += sy
                    err -= dx2
                }
            }
        } else {
            while (true) {
                if (x >= 0 && x < buf.width && y >= 0 && y < buf.height) {
                    buf.setPixel(x, y, color)
                    for (ox in -thickness / 2 until thickness / 2) {
                        for (oy in -thickness / 2 until thickness / 2) {
                            setPixelBounded(buf, x + ox, y + oy, buf.width, buf.height, color)
                        }
                    }
                }
                // This is the same loop with the axes swapped, for steep lines.
                if (y == y1) break
                y += sy
                err += dx2
                if (err > dy) {
                    x += sx
                    err -= dy2
                }
            }
        }
    }

    /**
     * Used in place of the part colour for active back-stitches, knots and beads in createPreview.
     */
    private var highlightColor: Int = 0xffff00ff.toInt()

    /**
     * Draws a diagnostic overlay of GridExtractor results onto buf, scaling extractor coordinates
     * by previewScale. Shapes go straight into buf, while text goes onto a transparent Canvas of
     * the same size that is snapshotted and composited last, so text always ends up on top. JavaFX
     * only allows Node.snapshot on the JavaFX application thread, so this method has to be called
     * there.
     */
    fun renderChart(buf: PixelBuffer, gridExtractor: GridExtractor, pattern: CrossStitchPattern?,
                    previewScale: Double, drawTextLabels: Boolean, drawKnotCircles: Boolean,
                    drawMatchedColors: Boolean, drawTextRandomOutlines: Boolean,
                    drawCellFills: Boolean, drawRulingLines: Boolean,
                    isMirrored: Boolean, matchAnyFamily: Boolean,
                    drawBackground: Boolean, drawImageArea: Boolean, drawColorCodes: Boolean) {

        // Render text labels and match indicators via GraphicsContext → snapshot → overlay.
        val canvas = Canvas(buf.width.toDouble(), buf.height.toDouble())
        val g = canvas.graphicsContext2D
        g.fill = javafx.scene.paint.Color(0.0, 0.0, 0.0, 0.5)

        // Blended over everything already in buf, so it washes out the underlying page image
        // instead of replacing it.
        if (drawBackground) fillRect(buf, 0, 0, buf.width, buf.height, ColorUtil.withAlpha(0xffffff, 180))

        if (drawImageArea) {
            for (r in gridExtractor.imageRects) {
                // Image areas get a translucent fill blended over the page and two diagonals,
                // marking each rectangle with an X.
                fillRectF(buf, r.minX * previewScale, r.minY * previewScale, r.width * previewScale, r.height * previewScale, 0x40ff00ff)
                drawLine(buf, r.minX * previewScale, r.minY * previewScale, (r.minX + r.width) * previewScale, (r.minY + r.height) * previewScale, 0xffffffff.toInt())
                drawLine(buf, r.minX * previewScale, (r.minY + r.height) * previewScale, (r.minX + r.width) * previewScale, r.minY * previewScale, 0xffffffff.toInt())
            }
        }
        for (r in gridExtractor.fillRects) {
            if (drawCellFills) fillRectF(buf, r.minX * previewScale, r.minY * previewScale, r.width * previewScale, r.height * previewScale, r.index)
            if (drawTextRandomOutlines) {
                // One random colour per rectangle, so its four edges match and neighbouring
                // rectangles can be told apart. The outline follows the four corner points, so a
                // skewed quad is drawn as it is.
                val randomColor = RandomColor.generateRandomArgb()
                drawLine(buf, r.topLeft.x * previewScale, r.topLeft.y * previewScale, r.topRight.x * previewScale, r.topRight.y * previewScale, randomColor)
                drawLine(buf, r.topRight.x * previewScale, r.topRight.y * previewScale, r.bottomRight.x * previewScale, r.bottomRight.y * previewScale, randomColor)
                drawLine(buf, r.bottomRight.x * previewScale, r.bottomRight.y * previewScale, r.bottomLeft.x * previewScale, r.bottomLeft.y * previewScale, randomColor)
                drawLine(buf, r.bottomLeft.x * previewScale, r.bottomLeft.y * previewScale, r.topLeft.x * previewScale, r.topLeft.y * previewScale, randomColor)
            }
        }

        // Grid lines and their index labels.
        if (drawTextLabels) {
            g.fill = javafx.scene.paint.Color(0.0, 0.0, 0.0, 0.7)
            g.textAlign = javafx.scene.text.TextAlignment.RIGHT
            g.font = javafx.scene.text.Font.font(previewScale * 4)
            var i = 0
            for (alpha in gridExtractor.horizontalLines) {
                // The − 10f is applied after scaling, so each line is extended a fixed 10 px to
                // the left of its start at any scale. The label is right-aligned at that point and
                // moved down by half the font size (previewScale * 4 / 2).
                drawLine(buf, alpha.minX * previewScale - 10f, alpha.minY * previewScale, alpha.maxX * previewScale, alpha.maxY * previewScale, 0xffff00ff.toInt())
                g.fillText((i++).toString(), alpha.minX * previewScale - 10f, alpha.minY * previewScale + previewScale * 4 / 2)
            }

            g.textAlign = javafx.scene.text.TextAlignment.CENTER
            i = 0
            for (alpha in gridExtractor.verticalLines) {
                // Vertical lines start 10 px above their top, with the index centred above them.
                drawLine(buf, alpha.minX * previewScale, alpha.minY * previewScale - 10f, alpha.maxX * previewScale, alpha.maxY * previewScale, 0xffff0000.toInt())
                g.fillText((i++).toString(), alpha.minX * previewScale, alpha.minY * previewScale - 10f)
            }

            // The four lines from min to max outline the whole detected grid.
            drawLine(buf, gridExtractor.min.x * previewScale, gridExtractor.min.y * previewScale, gridExtractor.max.x * previewScale, gridExtractor.min.y * previewScale, 0xff00ffff.toInt())
            drawLine(buf, gridExtractor.max.x * previewScale, gridExtractor.min.y * previewScale, gridExtractor.max.x * previewScale, gridExtractor.max.y * previewScale, 0xff00ffff.toInt())
            drawLine(buf, gridExtractor.max.x * previewScale, gridExtractor.max.y * previewScale, gridExtractor.min.x * previewScale, gridExtractor.max.y * previewScale, 0xff00ffff.toInt())
            drawLine(buf, gridExtractor.min.x * previewScale, gridExtractor.max.y * previewScale, gridExtractor.min.x * previewScale, gridExtractor.min.y * previewScale, 0xff00ffff.toInt())
        }

        for (alpha in gridExtractor.textPositions) {
            // The colour comes from the cube of the text's hash code, so the same string always
            // gets the same outline colour. Int overflow simply wraps.
            val color = ColorUtil.withAlpha(alpha.unicode.hashCode() * alpha.unicode.hashCode() * alpha.unicode.hashCode(), 255)

            var selectedEntry: Material? = null
            if (drawMatchedColors) {
                if (pattern?.blocks != null) {
                    // The same-font lookup runs first. A match in any font is tried only when that
                    // fails and matchAnyFamily is set.
                    selectedEntry = findMatchingEntry(pattern!!, alpha, true, isMirrored)
                    if (selectedEntry == null && matchAnyFamily) {
                        selectedEntry = findMatchingEntry(pattern, alpha, false, isMirrored)
                    }
                }
                if (selectedEntry != null && selectedEntry.brandCode != 251) {
                    // With colour codes on, the swatch moves one glyph width left of the glyph.
                    // The code text then starts at x + width, to the right of the glyph.
                    val lx = if (drawColorCodes) (alpha.x - alpha.width) * previewScale + 1 else alpha.x * previewScale + 1
                    if (selectedEntry.hasBlends()) {
                        // Blends are drawn as two stacked half-height bars, the first from the
                        // glyph's vertical middle minus half the width down to the middle, and the
                        // second from the middle down.
                        fillRectF(buf, lx, (alpha.y - alpha.effectiveHeight / 2f - alpha.width / 2f) * previewScale + 1,
                            alpha.width * previewScale + 1, alpha.width / 2f * previewScale + 1, selectedEntry.blends[0].color)
                        fillRectF(buf, lx, (alpha.y - alpha.effectiveHeight / 2f) * previewScale + 1,
                            alpha.width * previewScale + 1, alpha.width / 2f * previewScale + 1, selectedEntry.blends[1].color)
                    } else {
                        // A single colour gets a square one glyph wide, centred vertically on the
                        // glyph's middle. The + 1 terms push it one pixel right and down.
                        fillRectF(buf, lx, (alpha.y - alpha.effectiveHeight / 2f - alpha.width / 2f) * previewScale + 1,
                            alpha.width * previewScale + 1, alpha.width * previewScale + 1, selectedEntry.color)
                    }
                    if (drawColorCodes) {
                        // Draw color code and symbol via canvas on top.
                        g.fill = javafx.scene.paint.Color(0.0, 0.0, 0.0, 0.7)
                        g.textAlign = javafx.scene.text.TextAlignment.LEFT
                        g.font = javafx.scene.text.Font.font(alpha.width * previewScale / 1.5)
                        // Blended materials show their two brand codes joined by a dash; others
                        // show colorCode.
                        g.fillText(if (selectedEntry.hasBlends()) "${selectedEntry.blends[0].brandCode}-${selectedEntry.blends[1].brandCode}" else selectedEntry.colorCode,
                            (alpha.x + alpha.width) * previewScale + 1, alpha.y * previewScale + alpha.width / 2f * previewScale)
                        // The symbol is drawn white on dark colours and black on light ones.
                        if (ContrastChecker.isDarkColor(selectedEntry.color)) {
                            g.fill = javafx.scene.paint.Color(1.0, 1.0, 1.0, 0.7)
                        } else {
                            g.fill = javafx.scene.paint.Color(0.0, 0.0, 0.0, 0.7)
                        }
                        g.font = FontLoader.getFont(selectedEntry.fontName, (alpha.width * previewScale).roundToInt())
                        // Character.toChars handles code points above the 16-bit range, so symbol
                        // values outside the basic plane still draw correctly.
                        g.fillText(String(Character.toChars(selectedEntry.symbols.preferredValue())), lx, alpha.y * previewScale + 1f)
                    }
                }
            }

            // Draws an outline only, plotting four mirrored points per step with no spans. The
            // horizontal semi-axis is half the glyph width but the vertical one is the full
            // effectiveHeight, so the ellipse is twice the glyph's height tall.
            if (drawKnotCircles) {
                // A. Dimension Calculation
                val rx = (alpha.width * previewScale) / 2.0
                val ry = (alpha.effectiveHeight * previewScale)

                // B. Center Calculation
                val cx = (alpha.x + (alpha.width / 2f)) * previewScale
                // The centre is the glyph's horizontal middle, half its height above alpha.y.
                val cy = (alpha.y - (alpha.effectiveHeight / 2f)) * previewScale

                val imgW = buf.width
                val imgH = buf.height

                // C. Midpoint ellipse outline
                var x = 0.0
                var y = ry
                var d1 = (ry * ry - rx * rx * ry + 0.25 * rx * rx)
                var dx = 2.0 * ry * ry * x
                var dy = 2.0 * rx * rx * y

                // This is the same midpoint stepping as drawEllipse, in Double. Points off the
                // buffer are clamped onto its edges.
                while (dx < dy) {
                    setPixelClamped(buf, cx + x, cy + y, imgW, imgH, color)
                    setPixelClamped(buf, cx - x, cy + y, imgW, imgH, color)
                    setPixelClamped(buf, cx + x, cy - y, imgW, imgH, color)
                    setPixelClamped(buf, cx - x, cy - y, imgW, imgH, color)

                    if (d1 < 0) {
                        x += 1
                        dx += 2.0 * ry * ry
                        d1 = d1 + dx + ry * ry
                    } else {
                        x += 1
                        y -= 1
                        dx += 2.0 * ry * ry
                        dy -= 2.0 * rx * rx
                        d1 = d1 + dx - dy + ry * ry
                    }
                }

                var d2 = (ry * ry * ((x + 0.5) * (x + 0.5)) +
                        rx * rx * ((y - 1) * (y - 1)) -
                        rx * rx * ry * ry)

                // The second region runs down to y = 0 so the outline closes at the centre row.
                while (y >= 0) {
                    setPixelClamped(buf, cx + x, cy + y, imgW, imgH, color)
                    setPixelClamped(buf, cx - x, cy + y, imgW, imgH, color)
                    setPixelClamped(buf, cx + x, cy - y, imgW, imgH, color)
                    setPixelClamped(buf, cx - x, cy - y, imgW, imgH, color)

                    if (d2 > 0) {
                        y -= 1
                        dy -= 2.0 * rx * rx
                        d2 = d2 + rx * rx - dy
                    } else {
                        y -= 1
                        x += 1
                        dx += 2.0 * ry * ry
                        dy -= 2.0 * rx * rx
                        d2 = d2 + dx - dy + rx * rx
                    }
                }
            }
        }

        if (drawRulingLines) {
            for (ruling in gridExtractor.rulings) {
                val strokeColor = ruling.strokeColor
                val x1 = ruling.start.x * previewScale
                val y1 = ruling.start.y * previewScale
                val x2 = ruling.end.x * previewScale
                val y2 = ruling.end.y * previewScale
                val lw = ruling.lineWidth * previewScale
                // The scaled width is truncated, so a ruling under 1 px thick at this scale gets 0
                // and only the centre pixel of each step is set. Example: lineWidth 0.5 × 1.5
                // gives 0.75, which becomes 0.
                drawLineBresenham(buf, Math.round(x1).toInt(), Math.round(y1).toInt(),
                                  Math.round(x2).toInt(), Math.round(y2).toInt(), strokeColor, lw.toInt())
            }
        }

        // Snapshot the canvas (text labels) and blit onto the buffer.
        val params = javafx.scene.SnapshotParameters()
        // A transparent fill keeps untouched canvas pixels clear, so only the text covers buf when
        // the snapshot is drawn over it.
        params.fill = javafx.scene.paint.Color.TRANSPARENT
        val snapshot = canvas.snapshot(params, null)
        val overlay = PixelBuffer(snapshot)
        buf.drawOver(overlay, 0, 0)
    }

    /**
     * Returns the first block in list order whose symbol code equals the glyph's code. When
     * sameFont is true, the block's font name must match the glyph's font as well. Returns null
     * when nothing matches.
     */
    private fun findMatchingEntry(pattern: CrossStitchPattern, alpha: TextPosition, sameFont: Boolean, isMirrored: Boolean): Material? {
        var selectedEntry: Material? = null
        // The glyph's code is compared against each block in turn, so with duplicate codes the
        // earliest block wins.
        for (i in pattern.blocks.indices) {
            if (alpha.symbolCode(isMirrored) == pattern.blocks[i].symbols.code
                    && (pattern.blocks[i].fontName.matchText(alpha.symbolFontName(true), true) || !sameFont)) {
                selectedEntry = pattern.blocks[i]
                break
            }
        }
        return selectedEntry
    }

    private fun showBitmap(previewPane: ScrollPane, buf: PixelBuffer, progress: Node?) {
        // Must run on the JavaFX thread, which is why renderAndShow posts it with runLater. Unlike
        // showCanvas, the scroll position is left as it was.
        previewPane.content = ImageView(buf.toWritableImage())
        progress?.isVisible = false
    }

    private fun showCanvas(previewPane: ScrollPane, canvas: Canvas, progress: Node?) {
        // The scroll position goes back to the top-left before the new canvas replaces the old
        // content.
        previewPane.vvalue = 0.0
        previewPane.hvalue = 0.0
        previewPane.content = canvas
        progress?.isVisible = false
    }

    /**
     * Shared by every call on this singleton and never cleared in this object.
     */
    private var colorCache = HashMap<Int, Color>()
    private var paintCache = HashMap<Int, Color>()

    private fun renderAndShow(isCreateBitmap: Boolean, pattern: CrossStitchPattern, previewBackgroundColor: Int, cellSize: Double, selectedColor: Material?, drawingScale: Double, finePreview: Boolean, previewPane: ScrollPane, progress: Node?) {
        if (isCreateBitmap) {
            // Runs on the executor thread. The Double cell size is truncated with a floor of 1, so
            // 2.7 becomes 2 and 0.5 becomes 1.
            val buf = createPreview(pattern, previewBackgroundColor, Math.max(1, cellSize.toInt()), selectedColor)
            // The finished buffer is handed to the JavaFX thread, because ScrollPane content may
            // only change there.
            Platform.runLater { showBitmap(previewPane, buf, progress) }
        } else {
            val canvas = Canvas(pattern.width * cellSize, pattern.height * cellSize)
            // The canvas is drawn while it is not yet in a scene and is only attached to the pane
            // afterwards on the JavaFX thread.
            val renderer = PatternRenderer(pattern, canvas, pattern.width * cellSize, pattern.height * cellSize, drawingScale, finePreview)
            renderer.render()
            Platform.runLater { showCanvas(previewPane, canvas, progress) }
        }
    }
}

/** Glyph height along the text direction, as PDFBox measures it. */
private val TextPosition.effectiveHeight: Float
    get() = heightDir
