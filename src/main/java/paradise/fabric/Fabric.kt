/*
 * Holds the stored settings of a cross-stitch fabric, and every field has a default, so a bare
 * Fabric() describes a white Aida fabric at 16 stitches per inch.
 */
package paradise.fabric

import paradise.bc.Stored

/**
 * Value object for a cross-stitch fabric
 */
data class Fabric(@Stored var color: Int = -1,
                           @Stored var colorName: String = "White",
                           @Stored var fabricName: String = "Aida",
                           @Stored var brandName: String = "",
                           @Stored var type: Int = 0,
                           @Stored var colorCode: Int = 0,
                           @Stored var stitchesPerInch: Int = 16) {

    /**
     * Starts from the all-default instance and then overwrites four fields, so brandName stays
     * empty and type and colorCode stay 0.
     */
    constructor (color: Int,
                 colorName: String,
                 fabricName: String,
                 stitchesPerInch: Int) : this() {
        this.color = color
        this.colorName = colorName
        this.fabricName = fabricName
        this.stitchesPerInch = stitchesPerInch
    }
}
