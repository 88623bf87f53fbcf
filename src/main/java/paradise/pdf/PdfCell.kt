/*
 * Describes a quadrilateral cell by its four corners and derives its size, bounding box, edge
 * midpoints and center once, at construction.
 */
package paradise.pdf

import paradise.geometry.PdfPoint

class PdfCell(
    val index: Int,
    val topLeft: PdfPoint,
    val topRight: PdfPoint,
    val bottomRight: PdfPoint,
    val bottomLeft: PdfPoint,
) {
	
	var label: String = ""
	val indexHex get() = index.toString(16)
	/**
	 * Width is taken along the top edge and height along the right edge, and the midpoints below
	 * add their halves to minX and minY.
	 */
	val width = GeometryUtil.distance(topLeft, topRight)
	val height = GeometryUtil.distance(topRight, bottomRight)

	val minX = minOf(topLeft.x, topRight.x, bottomRight.x, bottomLeft.x)
	val minY = minOf(topLeft.y, topRight.y, bottomRight.y, bottomLeft.y)

	val maxX = maxOf(topLeft.x, topRight.x, bottomRight.x, bottomLeft.x)
	val maxY = maxOf(topLeft.y, topRight.y, bottomRight.y, bottomLeft.y)

	val leftMid = PdfPoint(minX, minY + (height / 2))
	val rightMid = PdfPoint(maxX, minY + (height / 2))
	val topMid = PdfPoint(minX + (width / 2), minY)
	val bottomMid = PdfPoint(minX + (width / 2), maxY)

	val center = PdfPoint(minX + (width / 2), minY + (height / 2))

	/**
	 * Builds an axis-aligned cell with index 0; for example (10, 20, 5, 4) gives corners (10,20),
	 * (15,20), (15,24), (10,24).
	 */
	constructor(x: Float, y: Float, width: Float, height: Float): this (
		index = 0,
		topLeft = PdfPoint(x, y),
		topRight = PdfPoint(x + width, y),
		bottomRight = PdfPoint(x + width, y + height),
		bottomLeft = PdfPoint(x, y + height),
	)
	
}
