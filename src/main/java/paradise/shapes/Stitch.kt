package paradise.shapes

import paradise.model.Material

/** Base of every stitch: its kind, the material (part) it is sewn with, and whether it is marked active. */
open class Stitch(
    @JvmField var kind: StitchType,
    @JvmField var part: Material,
) {
    var active: Boolean = false
}
