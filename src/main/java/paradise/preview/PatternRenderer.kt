/*
 * Draws a cross-stitch pattern onto a JavaFX canvas in one of two styles: thread-like strokes with
 * jitter and shadows, or a chart of filled cells with glyphs when symbolMode is set. The init
 * block fixes a square cell size, a base line width and a scaled stitch unit from the view size.
 * render then centres the pattern and paints layers in a fixed order, so later layers cover
 * earlier ones: fabric, full and partial stitches, grid (chart only), backstitches, specialty
 * stitches, French knots, beads. Every helper draws through the one shared graphics context, and
 * several helpers read graphics.lineWidth for their insets, so the caller must set the line width
 * before calling them.
 */
package paradise.preview

import javafx.scene.canvas.Canvas
import javafx.scene.canvas.GraphicsContext
import javafx.scene.effect.BoxBlur
import javafx.scene.paint.Color
import javafx.scene.shape.StrokeLineCap
import javafx.scene.text.TextAlignment
import paradise.security.ContrastChecker
import paradise.model.Material
import paradise.pattern2.CrossStitchPattern
import paradise.resource.FontLoader
import paradise.shapes.Circle
import paradise.shapes.Piece
import paradise.shapes.Rectangle2
import paradise.shapes.StitchType
import kotlin.math.min
import kotlin.math.abs
import kotlin.math.roundToInt
import kotlin.math.sqrt
import kotlin.random.Random

/**
 * The stitchUnit argument is kept only after division by 18 in init. symbolMode switches every
 * draw helper between chart fills with glyphs and thread strokes.
 */
class PatternRenderer(
    var pattern: CrossStitchPattern,
    private val canvas: Canvas,
    private val viewWidth: Double,
    private val viewHeight: Double,
    stitchUnit: Double,
    private var symbolMode: Boolean
) {
    /**
     * Scaled unit, for example 18 becomes 1.0. stitchScale and drawBead size their output from it.
     */
    private val stitchUnit: Double
    /**
     * Pixel side of one square cell, fixed in init. All pattern coordinates are multiplied by it.
     */
    private val cellSize: Double
    /**
     * Multiplied by stitchScale for each stitch kind. For example, cellSize 8 gives about 2.29 px
     * before scaling.
     */
    private val baseLineWidth: Double
    /**
     * drawSymbol skips any glyph whose requested size in pixels is below this.
     */
    private val minFontSize: Int
    /**
     * Shared context whose stroke, fill, line width, caps and transform are changed by each step
     * and read by the next.
     */
    var graphics: GraphicsContext

    /**
     * Paints over whatever the canvas already holds and returns the same canvas. The translation
     * applied at the start is undone at the end, so repeated calls do not drift.
     */
    fun render(): Canvas {
        arrayOf("Start render", canvas.width, canvas.height, stitchUnit, pattern.name)
        val start = System.currentTimeMillis()
        // Offsets that centre the pattern. A 800x600 view with a 100x50 pattern gives cellSize 8,
        // xBase 0 and yBase (600 - 400) / 2 = 100.
        val xBase = (viewWidth - pattern.width * cellSize) / 2
        val yBase = (viewHeight - pattern.height * cellSize) / 2
        graphics.translate(xBase, yBase)
        // A fabric colour of -1 falls back to a fixed light background colour.
        val backColor =
            if (pattern.fabric.color == -1) PreviewRenderer.colorFromArgb(0xFFF4F4F2.toInt()) else PreviewRenderer.colorFromArgb(
                pattern.fabric.color
            )
        graphics.setFill(backColor)
        graphics.fillRect(0.0, 0.0, pattern.width * cellSize, pattern.height * cellSize)
        val fabric = System.currentTimeMillis()
        // Zero-length dashes spaced one cell apart leave only the line caps, so each vertical line
        // becomes a column of dots at cell corners. These dots mark the fabric holes in thread
        // mode.
        if (!symbolMode) {
            graphics.setStroke(Color.color(0.0, 0.0, 0.0, .1))
            graphics.lineWidth = cellSize / 5.0
            graphics.setLineDashes(*doubleArrayOf(0.0, cellSize))
            for (i in 0..pattern.width) {
                graphics.strokeLine(i * cellSize, 0.0, i * cellSize, (pattern.height + 1) * cellSize)
            }
            // An all-zero dash array turns dashing off, so later strokes are solid.
            graphics.setLineDashes(*doubleArrayOf(0.0))
        }
        arrayOf("drawFabricDots", System.currentTimeMillis() - fabric)
        // Round caps apply to every later stroke, including stitch legs and grid lines.
        graphics.setLineCap(StrokeLineCap.ROUND)
        val time = System.currentTimeMillis()
        // The line width is chosen from the strand count for the stitch kind before drawing,
        // because the draw helpers derive their insets from graphics.lineWidth.
        for (stitch in pattern.fullStitches) {
            when (stitch.kind) {
                // Full and straddle kinds use the full-stitch strand count and are drawn as two
                // crossing legs.
                StitchType.Full, StitchType.StraddleTL, StitchType.StraddleBL, StitchType.StraddleTR, StitchType.StraddleBR -> {
                    graphics.lineWidth = baseLineWidth * stitchScale(stitch.part.strands.fullStitch)
                    drawCrossStitch(graphics, stitch, cellSize)
                }

                // Half and diagonal kinds use the half-stitch strand count. drawPartialStitch
                // routes the diagonal kinds on to drawDiagonalStitch.
                StitchType.HalfTop, StitchType.HalfBottom, StitchType.DiagonalTL, StitchType.DiagonalBL, StitchType.DiagonalTR, StitchType.DiagonalBR -> {
                    graphics.lineWidth = baseLineWidth * stitchScale(stitch.part.strands.halfStitch)
                    drawPartialStitch(graphics, stitch, cellSize)
                }

                StitchType.QuarterTL, StitchType.QuarterBL, StitchType.QuarterTR, StitchType.QuarterBR -> {
                    graphics.lineWidth = baseLineWidth * stitchScale(stitch.part.strands.quarterStitch)
                    drawPartialStitch(graphics, stitch, cellSize)
                }

                // Petite and split kinds use the petite strand count but are drawn as a cross
                // within their own smaller edges.
                StitchType.PetiteTL, StitchType.PetiteBL, StitchType.PetiteTR, StitchType.PetiteBR, StitchType.SplitHorizontalTL, StitchType.SplitHorizontalBL, StitchType.SplitHorizontalTR, StitchType.SplitHorizontalBR, StitchType.SplitVerticalTL, StitchType.SplitVerticalBL, StitchType.SplitVerticalTR, StitchType.SplitVerticalBR -> {
                    graphics.lineWidth = baseLineWidth * stitchScale(stitch.part.strands.petiteStitch)
                    drawCrossStitch(graphics, stitch, cellSize)
                }

                else -> {}
            }
        }
        arrayOf("drawStitch", System.currentTimeMillis() - time)
        // Chart grid is drawn after the fills so it stays visible. Every tenth line and the final
        // edge line are twice as thick and darker; for example, a width of 25 makes columns 0, 10,
        // 20 and 25 bold.
        if (symbolMode) {
            for (i in 0..pattern.height) {
                graphics.lineWidth =
                    if (i % 10 != 0 && i != pattern.height) cellSize / 20.0 else cellSize / 10.0
                graphics.setStroke(
                    if (i % 10 != 0 && i != pattern.height) Color.color(
                        0.0,
                        0.0,
                        0.0,
                        .3
                    ) else Color.color(0.0, 0.0, 0.0, .6)
                )
                graphics.strokeLine(0.0, i * cellSize, pattern.width * cellSize, i * cellSize)
            }
            for (i in 0..pattern.width) {
                graphics.lineWidth =
                    if (i % 10 != 0 && i != pattern.width) cellSize / 20.0 else cellSize / 10.0
                graphics.setStroke(
                    if (i % 10 != 0 && i != pattern.width) Color.color(
                        0.0,
                        0.0,
                        0.0,
                        .3
                    ) else Color.color(0.0, 0.0, 0.0, .6)
                )
                graphics.strokeLine(i * cellSize, 0.0, i * cellSize, pattern.height * cellSize)
            }
        }
        // Backstitches are drawn after the grid and the stitch fills, so they lie on top of both.
        var bTime = System.currentTimeMillis()
        for (stitch in pattern.backStitches) {
            drawBackStitch(stitch)
        }
        arrayOf("drawBackStitch", System.currentTimeMillis() - bTime)
        val time1 = System.currentTimeMillis()
        for (specialty in pattern.specialtyStitches) {
            graphics.setStroke(PreviewRenderer.colorFromArgb(specialty.part.color))
            for (polygon in specialty.polygons) {
                // Specialty width comes straight from the strand count (cellSize * strands / 5),
                // not through stitchScale.
                graphics.lineWidth =
                    cellSize * polygon.part.strands.specialtyStitch / 5.0
                graphics.beginPath()
                // Two points make a straight segment; longer point lists become a smooth curve.
                if (polygon.points.size == 2) {
                    for (i in polygon.points.indices) {
                        val point = polygon.scaledPoint(i, cellSize.toFloat())
                        if (i == 0) {
                            graphics.moveTo(point.x.toDouble(), point.y.toDouble())
                        } else {
                            graphics.lineTo(point.x.toDouble(), point.y.toDouble())
                        }
                    }
                } else {
                    // Each segment is a cubic Bezier whose control points follow the neighbouring
                    // points with factor 0.2. prevPrev stays equal to prev while j is 1 or 2, and
                    // next stays equal to current on the last point, which flattens the tangent
                    // there.
                    val p0 = polygon.scaledPoint(0, cellSize.toFloat())
                    graphics.moveTo(p0.x.toDouble(), p0.y.toDouble())
                    for (j in 1..<polygon.points.size) {
                        var prev = polygon.scaledPoint(j - 1, cellSize.toFloat())
                        var prevPrev = prev
                        if (j > 2) prevPrev = polygon.scaledPoint(j - 2, cellSize.toFloat())
                        var current = polygon.scaledPoint(j, cellSize.toFloat())
                        var next = current
                        if (j < polygon.points.size - 1) next =
                            polygon.scaledPoint(j + 1, cellSize.toFloat())
                        graphics.bezierCurveTo(
                            prev.x + (current.x - prevPrev.x) * 0.2,
                            prev.y + (current.y - prevPrev.y) * 0.2,
                            current.x - (next.x - prev.x) * 0.2,
                            current.y - (next.y - prev.y) * 0.2,
                            current.x.toDouble(),
                            current.y.toDouble()
                        )
                    }
                }
                // The same path is stroked twice: first 1.2 times wider in the faded paint as a
                // shadow, then in full colour at the original width.
                graphics.setStroke(PreviewRenderer.paintFromArgb(polygon.part.color, 0.7, 0.6))
                val base = graphics.lineWidth
                graphics.lineWidth = graphics.lineWidth * 1.2
                graphics.stroke()
                graphics.lineWidth = base
                graphics.setStroke(PreviewRenderer.colorFromArgb(polygon.part.color))
                graphics.stroke()
            }
            // Straight parts of a specialty stitch reuse backstitch drawing, and round parts reuse
            // knot and bead drawing.
            for (line in specialty.rectangles) {
                drawBackStitch(line)
            }
            for (circle in specialty.circles) {
                drawSpecialStitch(circle)
            }
        }
        arrayOf("drawSpecialStitch", System.currentTimeMillis() - time1)
        bTime = System.currentTimeMillis()
        // Knots are drawn before beads, so a bead covers a knot at the same spot.
        for (circle in pattern.frenchKnots) {
            drawSpecialStitch(circle)
        }
        for (circle in pattern.beads) {
            drawSpecialStitch(circle)
        }
        arrayOf("drawNode", System.currentTimeMillis() - bTime)
        // Reverses the centring translation so the context is left as it was found.
        graphics.translate(-xBase, -yBase)
        arrayOf("createPreview", System.currentTimeMillis() - start)
        return canvas
    }

    /**
     * Endpoints are in half-cell units: x1 = 3 lands at 1.5 cells. The width is 0.75 of a full
     * stitch of the same strand count. Each end is pulled in by lineWidth / 3 pixels along the
     * line, because shorten times len equals that distance.
     */
    private fun drawBackStitch(stitch: Rectangle2) {
        graphics.lineWidth = baseLineWidth * stitchScale(strandCount(stitch)) * 0.75
        val x1 = stitch.x1 / 2f * cellSize
        val y1 = stitch.y1 / 2f * cellSize
        val x2 = stitch.x2 / 2f * cellSize
        val y2 = stitch.y2 / 2f * cellSize
        val dx = x2 - x1
        val dy = y2 - y1
        val len = sqrt(dx * dx + dy * dy)
        val shorten = graphics.lineWidth / len / 3.0
        drawStitchLine(
            graphics,
            x1 + dx * shorten,
            y1 + dy * shorten,
            x2 - dx * shorten,
            y2 - dy * shorten,
            stitch.part
        )
    }

    /**
     * Looks up the strand count that the backstitch's material sets for this stitch kind.
     */
    private fun strandCount(stitch: Rectangle2): Int {
        return stitch.part.strands.countFor(stitch.kind)
    }

    /**
     * Chart mode draws a flat outlined shape with a glyph; thread mode delegates to drawBead or
     * drawFrenchKnot. Kinds other than bead and knot draw nothing.
     */
    private fun drawSpecialStitch(stitch: Circle) {
        when (stitch.kind) {
            StitchType.Bead -> {
                if (symbolMode) {
                    var div1 = 1.8
                    var div2 = 1.0
                    // The radius field is used as a rotation angle in degrees, as drawBead also
                    // shows. By default the chart bead is narrow and tall (width cellSize / 1.8);
                    // at 90 or 270 the divisors swap so it is wide and short.
                    if (stitch.radius == 90 || stitch.radius == 270) {
                        div1 = 1.0
                        div2 = 1.8
                    }
                    graphics.setFill(PreviewRenderer.colorFromArgb(stitch.part.color))
                    val x = stitch.column / 2.0 * cellSize
                    val y = stitch.row / 2.0 * cellSize
                    val w = 1.0 * cellSize
                    val h = 1.0 * cellSize
                    val radius = cellSize / 2
                    graphics.lineWidth = cellSize / 20.0
                    graphics.setStroke(Color.color(0.0, 0.0, 0.0, .5))
                    // The outline is stroked before the fill, so the fill covers the inner half of
                    // the outline.
                    graphics.strokeRoundRect(
                        x - w / div1 / 2,
                        y - h / div2 / 2,
                        w / div1,
                        h / div2,
                        radius.toDouble(),
                        radius.toDouble()
                    )
                    graphics.fillRoundRect(
                        x - w / div1 / 2,
                        y - h / div2 / 2,
                        w / div1,
                        h / div2,
                        radius.toDouble(),
                        radius.toDouble()
                    )
                    drawSymbol(
                        graphics,
                        x,
                        y,
                        cellSize / 2f,
                        stitch.part.color,
                        stitch.part.fontName,
                        stitch.part.symbols.preferredValue()
                    )
                } else {
                    // Thread mode: drawBead computes its own position from the circle, rotates by
                    // its angle and sizes from the material.
                    val y = stitch.row * cellSize / 2.0
                    val x = stitch.column * cellSize / 2.0
                    drawBead(graphics, stitch, cellSize, stitch.part)
                }
            }

            StitchType.FrenchKnot -> {
                if (symbolMode) {
                    // The chart knot is a circle of radius cellSize / 3 with a glyph of size
                    // cellSize / 2.5.
                    val radius = cellSize / 3.0
                    graphics.setFill(PreviewRenderer.colorFromArgb(stitch.part.color))
                    val x = stitch.column / 2.0 * cellSize
                    val y = stitch.row / 2.0 * cellSize
                    graphics.lineWidth = cellSize / 20.0
                    graphics.setStroke(Color.color(0.0, 0.0, 0.0, .5))
                    graphics.strokeOval(x - radius, y - radius, radius * 2, radius * 2)
                    graphics.fillOval(x - radius, y - radius, radius * 2, radius * 2)
                    drawSymbol(
                        graphics,
                        x,
                        y,
                        cellSize / 2.5f,
                        stitch.part.color,
                        stitch.part.fontName,
                        stitch.part.symbols.preferredValue()
                    )
                } else {
                    val x = stitch.column * cellSize / 2.0
                    val y = stitch.row * cellSize / 2.0
                    val radius = cellSize / 3.0
                    drawFrenchKnot(graphics, x, y, cellSize, stitch.part)
                }
            }

            else -> {}
        }
    }

    /**
     * Layers a faded rounded wrap, a solid body and a blurred white highlight, all in a local
     * frame centred on the bead and rotated by its angle. save and restore keep the translation,
     * rotation, alpha and blur effect from leaking into later drawing.
     */
    private fun drawBead(context: GraphicsContext, stitch: Circle, cellSize: Double, material: Material) {
        val xCoord = stitch.column / 2f * cellSize
        val yCoord = stitch.row / 2f * cellSize
        val actualWidth = cellSize * 1
        // The body width works out to cellSize * 2 * stitchUnit * beadLength / 3.2. For example,
        // stitchUnit 1 with beadLength 1.6 gives a body exactly one cell wide; the height follows
        // beadDiameter the same way.
        val beadWidth = 3.2f / (stitchUnit * material.beadDiameter) / 2
        val beadHeight = 3.2f / (stitchUnit * material.beadLength) / 2
        // The wrap extends the body by this amount on each axis to form a faded rim.
        val beadRadius = stitchUnit * cellSize / 5.0
        context.save()
        context.translate(xCoord, yCoord)
        context.rotate(stitch.radius.toDouble())
        context.setGlobalAlpha(0.8)
        val wrapWidth = actualWidth / beadHeight + beadRadius
        val wrapHeight = actualWidth / beadWidth + beadRadius
        val beadRectWidth = actualWidth / beadHeight
        val beadRectHeight = actualWidth / beadWidth
        context.setFill(PreviewRenderer.paintFromArgb(material.color, 0.7, 0.6))
        context.fillRoundRect(
            0 - wrapWidth / 2,
            0 - wrapHeight / 2,
            wrapWidth,
            wrapHeight,
            wrapWidth,
            wrapWidth
        )
        context.setFill(PreviewRenderer.colorFromArgb(material.color))
        context.fillRoundRect(
            0 - beadRectWidth / 2,
            0 - beadRectHeight / 2,
            beadRectWidth,
            beadRectHeight,
            beadRectWidth,
            beadRectWidth
        )
        context.setGlobalAlpha(0.7)
        context.setFill(Color.WHITE)
        val radius = actualWidth / beadHeight * 0.7
        context.setEffect(BoxBlur(radius / 2, radius / 2, 1))
        // The highlight circle is centred horizontally and placed near the top edge of the body.
        context.fillOval(0 - radius / 2, 0 - beadRectHeight / 2.2f, radius, radius)
        context.setGlobalAlpha(1.0)
        context.restore()
    }

    private fun drawFrenchKnot(
        context: GraphicsContext,
        xCoord: Double,
        yCoord: Double,
        cellSize: Double,
        material: Material
    ) {
        // The knot radius grows with the French-knot strand count through stitchScale.
        val knotRadius = cellSize / 4.0 * stitchScale(material.strands.frenchKnot)
        // A faded disc 1.2 times larger acts as a shadow under the coloured disc. A short shadowed
        // stroke from the centre leftwards then adds a twist mark.
        context.setFill(SHADOW_COLOR)
        context.fillOval(
            xCoord - knotRadius * 1.2,
            yCoord - knotRadius * 1.2,
            knotRadius * 1.2 * 2,
            knotRadius * 1.2 * 2
        )
        context.setFill(PreviewRenderer.colorFromArgb(material.color))
        context.fillOval(xCoord - knotRadius, yCoord - knotRadius, knotRadius * 2, knotRadius * 2)
        context.setStroke(SHADOW_COLOR)
        context.lineWidth = knotRadius / 1.5 * 1.2
        context.strokeLine(xCoord, yCoord, xCoord - knotRadius / 1.5, yCoord)
        context.setStroke(PreviewRenderer.colorFromArgb(material.color))
        context.lineWidth = knotRadius / 1.5
        context.strokeLine(xCoord, yCoord, xCoord - knotRadius / 1.5, yCoord)
    }

    /**
     * Maps a strand count to a width multiplier that grows more slowly as strands are added. For
     * example, with stitchUnit 1 and cellSize 8, 2 strands give 2.0 * 2.29, about 4.6 px. A count
     * outside 1..12 is returned as is, without stitchUnit.
     */
    private fun stitchScale(strandCount: Int): Double {
        when (strandCount) {
            1 -> return stitchUnit * 1.3f
            2 -> return stitchUnit * 2.0
            3 -> return stitchUnit * 2.5
            4 -> return stitchUnit * 2.8f
            5 -> return stitchUnit * 3.1f
            6 -> return stitchUnit * 3.25
            7 -> return stitchUnit * 3.5
            8 -> return stitchUnit * 3.75
            9 -> return stitchUnit * 3.9f
            10 -> return stitchUnit * 4.0
            11 -> return stitchUnit * 4.1f
            12 -> return stitchUnit * 4.2f
            else -> return strandCount.toDouble()
        }
    }

    /**
     * In thread mode the area is inset by lineWidth / 3 on every side so the round caps stay
     * inside it; chart mode uses the full area. HalfTop and QuarterTL/BR run top-left to
     * bottom-right, and the other three run top-right to bottom-left. Quarters get an outline in
     * chart mode; halves do not.
     */
    private fun drawPartialStitch(graphics: GraphicsContext, stitch: Piece, cellSize: Double) {
        var shiftX = stitch.leftEdge * cellSize
        var shiftY = stitch.topEdge * cellSize
        var width = stitch.widthFactor * cellSize
        var height = stitch.heightFactor * cellSize
        val inset = graphics.lineWidth / 3.0
        if (!symbolMode) {
            shiftX += inset
            shiftY += inset
            width -= (inset * 2)
            height -= (inset * 2)
        }
        when (stitch.kind) {
            StitchType.HalfTop, StitchType.QuarterTL, StitchType.QuarterBR -> if (symbolMode) {
                drawTriangleStitch(
                    shiftX,
                    shiftY,
                    shiftX + width,
                    shiftY + height,
                    stitch,
                    stitch.part.symbols.alternateValue()
                )
                if (stitch.kind != StitchType.HalfTop) {
                    drawOutlinedRect(graphics, shiftX, shiftY, width, height)
                }
            } else {
                drawStitchLine(graphics, shiftX, shiftY, shiftX + width, shiftY + height, stitch.part)
            }

            StitchType.HalfBottom, StitchType.QuarterBL, StitchType.QuarterTR -> if (symbolMode) {
                drawTriangleStitch(
                    shiftX + width,
                    shiftY,
                    shiftX,
                    shiftY + height,
                    stitch,
                    stitch.part.symbols.alternateValue()
                )
                if (stitch.kind != StitchType.HalfBottom) {
                    drawOutlinedRect(graphics, shiftX, shiftY, width, height)
                }
            } else {
                drawStitchLine(graphics, shiftX + width, shiftY, shiftX, shiftY + height, stitch.part)
            }

            // Diagonal kinds ignore the inset above and position themselves from column and row.
            StitchType.DiagonalTL, StitchType.DiagonalBL, StitchType.DiagonalTR, StitchType.DiagonalBR -> {
                drawDiagonalStitch(stitch)
            }

            else -> {}
        }
    }

    /**
     * The outline is stroked at a twentieth of the rectangle's width, so it scales with the area.
     */
    private fun drawOutlinedRect(graphics: GraphicsContext, x: Double, y: Double, width: Double, height: Double) {
        graphics.lineWidth = width / 20.0
        graphics.setStroke(Color.color(0.0, 0.0, 0.0, .5))
        graphics.strokeRect(x, y, width, height)
    }

    /**
     * Fills a six-corner band along the diagonal from (x1, y1) to (x2, y2), widened by shift on
     * both sides of each end. For example, a 10 px area gives a shift of 4. x1 <= x2 selects the
     * down-right diagonal; otherwise it is down-left. A glyph of half the width is centred on the
     * band.
     */
    private fun drawTriangleStitch(x1: Double, y1: Double, x2: Double, y2: Double, stitch: Piece, symbolType: Int) {
        val triWidth = abs(x1 - x2)
        val triHeight = abs(y1 - y2)
        val startX = min(x1, x2)
        val startY = min(y1, y2)
        val shift = triWidth / 2.5
        graphics.beginPath()
        if (x1 <= x2) {
            graphics.moveTo(x1, y1)
            graphics.lineTo(x1 + shift, y1)
            graphics.lineTo(x2, y2 - shift)
            graphics.lineTo(x2, y2)
            graphics.lineTo(x2 - shift, y2)
            graphics.lineTo(x1, y1 + shift)
        } else {
            graphics.moveTo(x1, y1)
            graphics.lineTo(x1, y1 + shift)
            graphics.lineTo(x2 + shift, y2)
            graphics.lineTo(x2, y2)
            graphics.lineTo(x2, y2 - shift)
            graphics.lineTo(x1 - shift, y1)
        }
        graphics.closePath()
        graphics.setFill(PreviewRenderer.colorFromArgb(stitch.part.color))
        graphics.fill()
        drawSymbol(
            graphics,
            startX + triWidth / 2,
            startY + triHeight / 2,
            triWidth / 2,
            stitch.part.color,
            stitch.part.fontName,
            symbolType
        )
    }

    /**
     * Inside an inset cell, each diagonal kind draws a half leg from its named corner to the
     * centre, then a full leg across the other diagonal, so the full leg lies on top.
     */
    private fun drawDiagonalStitch(stitch: Piece) {
        val shiftX = stitch.column * cellSize
        val shiftY = stitch.row * cellSize
        val miniMax = cellSize
        val innerShift = graphics.lineWidth / 3.0
        val x = shiftX + innerShift
        val y = shiftY + innerShift
        val cell = miniMax - innerShift * 2
        when (stitch.kind) {
            StitchType.DiagonalTL -> {
                drawStitchLine(graphics, x, y, x + cell / 2, y + cell / 2, stitch.part)
                drawStitchLine(graphics, x, y + cell, x + cell, y, stitch.part)
            }

            StitchType.DiagonalBL -> {
                drawStitchLine(graphics, x, y + cell, x + cell / 2, y + cell / 2, stitch.part)
                drawStitchLine(graphics, x, y, x + cell, y + cell, stitch.part)
            }

            StitchType.DiagonalTR -> {
                drawStitchLine(graphics, x + cell, y, x + cell / 2, y + cell / 2, stitch.part)
                drawStitchLine(graphics, x, y, x + cell, y + cell, stitch.part)
            }

            StitchType.DiagonalBR -> {
                drawStitchLine(graphics, x + cell, y + cell, x + cell / 2, y + cell / 2, stitch.part)
                drawStitchLine(graphics, x, y + cell, x + cell, y, stitch.part)
            }

            StitchType.PetiteTL, StitchType.PetiteBR, StitchType.QuarterTL, StitchType.QuarterBR -> drawStitchLine(
                graphics,
                x,
                y + cell,
                x + cell,
                y,
                stitch.part
            )

            StitchType.PetiteBL, StitchType.PetiteTR, StitchType.QuarterBL, StitchType.QuarterTR -> drawStitchLine(
                graphics,
                x,
                y,
                x + cell,
                y + cell,
                stitch.part
            )

            else -> {}
        }
    }

    /**
     * Chart mode fills the area and centres a glyph of width / 1.4. Thread mode draws two legs
     * inset by lineWidth / 2.5. The bottom-left to top-right leg goes first, so the top-left to
     * bottom-right leg is the one on top.
     */
    private fun drawCrossStitch(graphics: GraphicsContext, stitch: Piece, cellSize: Double) {
        val shiftX = stitch.leftEdge * cellSize
        val shiftY = stitch.topEdge * cellSize
        val width = stitch.widthFactor * cellSize
        val height = stitch.heightFactor * cellSize
        val glossShift = graphics.lineWidth / 2.5
        if (symbolMode) {
            fillCell(graphics, shiftX, shiftY, width, height, stitch.part.color)
            drawSymbol(
                graphics,
                shiftX + width / 2.0,
                shiftY + height / 2.0,
                width / 1.4,
                stitch.part.color,
                stitch.part.fontName,
                stitch.part.symbols.preferredValue()
            )
        } else {
            drawStitchLine(graphics, shiftX + glossShift, shiftY + height - glossShift, shiftX + width - glossShift, shiftY + glossShift, stitch.part)
            drawStitchLine(graphics, shiftX + glossShift, shiftY + glossShift, shiftX + width - glossShift, shiftY + height - glossShift, stitch.part)
        }
    }

    /**
     * The cellSize parameter is the glyph size in pixels, and sizes below minFontSize draw
     * nothing. symbol is a Unicode code point, and Character.toChars also handles code points
     * outside the basic plane. The baseline is lowered by a third of the size so the glyph sits
     * roughly centred on y.
     */
    private fun drawSymbol(
        graphics: GraphicsContext,
        x: Double,
        y: Double,
        cellSize: Double,
        materialColor: Int,
        fontName: String,
        symbol: Int
    ) {
        if (cellSize < minFontSize) {
            return
        }
        // Text is semi-transparent white on dark colours and black on light ones, as
        // ContrastChecker decides.
        if (ContrastChecker.isDarkColor(materialColor)) {
            graphics.setFill(Color(1.0, 1.0, 1.0, 0.7))
        } else {
            graphics.setFill(Color(0.0, 0.0, 0.0, 0.7))
        }
        val dim = cellSize.roundToInt()
        graphics.setFont(FontLoader.getFont(fontName, dim))
        graphics.setTextAlign(TextAlignment.CENTER)
        graphics.fillText(
            String(Character.toChars(symbol)),
            x,
            y + cellSize / 3.0
        )
    }

    /**
     * Chart mode draws a plain line with no jitter. Thread mode jitters each endpoint on its own.
     * A material with blends whose first two colours are both non-zero is drawn as two half-width
     * strands in the two blend colours; otherwise the line uses the material colour.
     */
    private fun drawStitchLine(graphics: GraphicsContext, x1: Double, y1: Double, x2: Double, y2: Double, material: Material) {
        if (symbolMode) {
            drawThreadLine(x1, y1, x2, y2, material.color)
            return
        }
        val lx1 = x1 + randomOffset()
        val ly1 = y1 + randomOffset()
        val lx2 = x2 + randomOffset()
        val ly2 = y2 + randomOffset()
        if (material.hasBlends() && material.blends[0].color != 0 && material.blends[1].color != 0) {
            drawThreadShadow(lx1, ly1, lx2, ly2, material.color)
            val dx = lx2 - lx1
            val dy = ly2 - ly1
            val lin = sqrt(dx * dx + dy * dy)
            val ux = dx / lin
            val uy = dy / lin
            val nx = -uy
            val ny = ux
            val lineWidth = graphics.lineWidth
            // Each strand is moved a quarter of the original width to either side along the normal
            // and stretched a quarter width past both ends. For example, width 4 gives two 2 px
            // strands centred 1 px either side, filling the original 4 px.
            val normShift = lineWidth * 0.25
            graphics.lineWidth = graphics.lineWidth / 2f
            drawThreadStroke(lx1 + nx * normShift - ux * normShift, ly1 + ny * normShift - uy * normShift, lx2 + nx * normShift + ux * normShift, ly2 + ny * normShift + uy * normShift, material.blends[0].color)
            drawThreadStroke(lx1 - nx * normShift - ux * normShift, ly1 - ny * normShift - uy * normShift, lx2 - nx * normShift + ux * normShift, ly2 - ny * normShift + uy * normShift, material.blends[1].color)
            // Restores the width so the next leg and the next stitch start from the caller's
            // value.
            graphics.lineWidth = lineWidth
        } else {
            drawThreadLine(lx1, ly1, lx2, ly2, material.color)
        }
    }

    /**
     * The shadow is drawn first so the coloured stroke lies on top of it.
     */
    private fun drawThreadLine(x1: Double, y1: Double, x2: Double, y2: Double, color: Int) {
        drawThreadShadow(x1, y1, x2, y2, color)
        drawThreadStroke(x1, y1, x2, y2, color)
    }

    private fun drawThreadStroke(x1: Double, y1: Double, x2: Double, y2: Double, color: Int) {
        graphics.setStroke(PreviewRenderer.colorFromArgb(color))
        graphics.strokeLine(x1, y1, x2, y2)
    }

    /**
     * The shadow is 1.2 times wider in the faded paint; the width is restored afterwards.
     */
    private fun drawThreadShadow(x1: Double, y1: Double, x2: Double, y2: Double, color: Int) {
        graphics.setStroke(PreviewRenderer.paintFromArgb(color, 0.7, 0.6))
        val base = graphics.lineWidth
        graphics.lineWidth = graphics.lineWidth * 1.2
        graphics.strokeLine(x1 + 0.0, y1 + 0.0, x2 + 0.0, y2 + 0.0)
        graphics.lineWidth = base
    }

    // Random offset in [-cellSize / 40, cellSize / 40) so stitch lines look hand-made
    private fun randomOffset(): Double {
        val unit = cellSize / 20.0
        val scaled = Random.nextDouble(unit)
        // With cellSize 8, nextDouble gives [0, 0.4), and subtracting 0.2 yields [-0.2, 0.2).
        return scaled - (cellSize / 40.0)
    }

    private fun fillCell(graphics: GraphicsContext, x: Double, y: Double, width: Double, height: Double, color: Int) {
        graphics.setFill(PreviewRenderer.colorFromArgb(color))
        // The extra 0.2 px makes neighbouring fills overlap slightly, so no background shows
        // between adjacent chart cells.
        graphics.fillRect(x, y, width + 0.2, height + 0.2)
    }

    companion object {
        /**
         * Translucent black used for the French-knot shadow disc and twist mark.
         */
        private val SHADOW_COLOR = Color.color(0.0, 0.0, 0.0, .15)
    }

    init {
        // For example, a stitchUnit argument of 18 yields 1.0, the value stitchScale and drawBead
        // multiply by.
        this.stitchUnit = stitchUnit / 18f
        // Cells are square and sized so the pattern fits the view on both axes; e.g. a 800x600
        // view and a 100x50 pattern give cellSize 8. The other axis is then centred by the offsets
        // computed in render.
        cellSize = min(viewWidth / pattern.width, viewHeight / pattern.height)
        // All stitch widths start from this base and are scaled per strand count.
        baseLineWidth = cellSize / 3.5
        minFontSize = 4
        // The context is fetched once; render and every helper share it and its state.
        this.graphics = canvas.getGraphicsContext2D()
    }
}
