/*
 * Pairs a target pixel color with one floss, or two for a blend.
 */
package paradise.dither

import paradise.model.Floss

data class PaletteItem(
    val color: Int,
    val floss1: Floss,
    var floss2: Floss? = null,
)
