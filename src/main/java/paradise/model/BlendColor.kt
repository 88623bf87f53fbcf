/*
 * Records one thread color within a blend along with its strand count, which defaults to a single
 * strand.
 */
package paradise.model

import paradise.bc.Stored

/**
 * Value object for a thread color used in a blend.
 */
data class BlendColor(@Stored var brandCode: Int = 0,
                      @Stored var color: Int = 0,
                      @Stored var strand: Int = 1,
                      @Stored var organizerIndex: Int = 65535,
                      @Stored var colorCode: String = "",
                      @Stored var colorName: String = "",
                      @Stored var sourceId: Int = -1) {

    /**
     * Copies the brand, code, name and color from the floss, while organizerIndex and sourceId
     * keep their defaults of 65535 and -1.
     */
    constructor (floss: Floss, strand: Int) : this() {
        this.brandCode = floss.brandCode
        this.colorCode = floss.colorCode
        this.colorName = floss.colorName
        this.strand = strand
        this.color = floss.color
    }
}
