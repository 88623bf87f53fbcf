/*
 * Writes each stitch as a line element under the given element, with its coordinates halved and
 * shifted by the offsets.
 */
package paradise.level

import paradise.shapes.Rectangle2
import paradise.xml.XmlDocument

class LineStitchWriter(
    private val writer: XmlDocument.Element,
    private val offsetX: Int,
    private val offsetY: Int,
    private val archive: XpubArchive
) : Function1<Rectangle2, Unit> {
    override fun invoke(p1: Rectangle2) {
        val stitch: Rectangle2 = p1
        // Coordinates are halved, then the offset is subtracted: x1 = 10 with offsetX = 3 gives
        // start_x 2.0. The type attribute comes from XpubArchive.stitchTypeNameOf.
        writer.child("line")
            .attribute("start_x", stitch.x1 / 2f - offsetX)
            .attribute("start_y", stitch.y1 / 2f - offsetY)
            .attribute("end_x", stitch.x2 / 2f - offsetX)
            .attribute("end_y", stitch.y2 / 2f - offsetY)
            .attribute("type", XpubArchive.stitchTypeNameOf(archive, stitch))
    }
}
