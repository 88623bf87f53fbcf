package paradise.level

import paradise.aw.e
import paradise.shapes.Rectangle2
import paradise.shapes.Stitch

class LineStitchWriter(
    private val writer: e,
    private val offsetX: Int,
    private val offsetY: Int,
    private val archive: XpubArchive
) : Function1<Rectangle2, Unit> {
    override fun invoke(p1: Rectangle2) {
        val stitch: Rectangle2 = p1
        // Halves coordinates and subtracts the offset, so x1 = 10 with offsetX 3 writes start_x
        // 2.0.
        writer.a("line")
            .a("start_x", stitch.x1 / 2f - offsetX)
            .a("start_y", stitch.y1 / 2f - offsetY)
            .a("end_x", stitch.x2 / 2f - offsetX)
            .a("end_y", stitch.y2 / 2f - offsetY)
            .a("type", XpubArchive.stitchTypeNameOf(archive, stitch as Stitch))
    }
}
