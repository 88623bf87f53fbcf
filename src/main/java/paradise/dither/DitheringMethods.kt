/*
 * Defines error-diffusion dithering kernels, each a display name with rows of fractional weights,
 * and gathers them into one list. Row widths differ between kernels (three, four or five entries),
 * so code reading the weights must take each row's width from the array itself.
 */
package paradise.dither

object DitheringMethods {
    /**
     * The generated equals compares weights by array reference, not by content.
     */
    data class DitheringMethod(val name:String, val weights:Array<FloatArray>)

    @JvmField
    var floydSteinberg = DitheringMethod(
        name = "Floyd\u2013Steinberg",
        weights = arrayOf(
            floatArrayOf(0f, 0f, 7f/16f),
            floatArrayOf(3f/16f, 5f/16f, 1f/16f)
        )
    )

    @JvmField
    var jarvis = DitheringMethod(
        name = "Jarvis, Judice, and Ninke",
        weights = arrayOf(
            floatArrayOf(0f, 0f, 0f, 7f/48f, 5f/48f),
            floatArrayOf(3f/48f, 5f/48f, 7f/48f, 5f/48f, 3f/48f),
            floatArrayOf(1f/48f, 3f/48f, 5f/48f, 3f/48f, 1f/48f)
        )
    )

    @JvmField
    var stucki = DitheringMethod(
        name = "Stucki",
        weights = arrayOf(
            floatArrayOf(0f, 0f, 0f, 8f/42f, 4f/42f),
            floatArrayOf(2f/42f, 4f/42f, 8f/42f, 4f/42f, 2f/42f),
            floatArrayOf(1f/42f, 2f/42f, 4f/42f, 2f/42f, 1f/42f)
        )
    )

    @JvmField
    var sierra = DitheringMethod(
        name = "Sierra",
        weights = arrayOf(
            floatArrayOf(0f, 0f, 0f, 5f/32f, 3f/32f),
            floatArrayOf(2f/32f, 4f/32f, 5f/32f, 4f/32f, 2f/32f),
            floatArrayOf(0f, 2f/32f, 3f/32f, 2f/32f, 0f)
        )
    )

    /**
     * These weights add up to 6/8 rather than 1, so a quarter of the error is not spread; all the
     * other kernels except Steven Pigeon total exactly their denominator.
     */
    @JvmField
    var atkinson = DitheringMethod(
        name = "Atkinson",
        weights = arrayOf(
            floatArrayOf(0f, 0f, 1f/8f, 1f/8f),
            floatArrayOf(1f/8f, 1f/8f, 1f/8f, 0f),
            floatArrayOf(0f, 1f/8f, 0f, 0f)
        )
    )

    @JvmField
    var burkes = DitheringMethod(
        name = "Burkes",
        weights = arrayOf(
            floatArrayOf(0f, 0f, 0f, 8f/32f, 4f/32f),
            floatArrayOf(2f/32f, 4f/32f, 8f/32f, 4f/32f, 2f/32f)
        )
    )

    /**
     * These weights total 12/14.
     */
    @JvmField
    var stevenPigeon = DitheringMethod(
        name = "Steven Pigeon",
        weights = arrayOf(
            floatArrayOf(0f, 0f, 0f, 2f/14f, 1f/14f),
            floatArrayOf(0f, 2f/14f, 2f/14f, 2f/14f, 0f),
            floatArrayOf(1f/14f, 0f, 1f/14f, 0f, 1f/14f)
        )
    )

    /**
     * The list holds the kernel objects read at initialisation, so reassigning one of the mutable
     * fields above later does not change it.
     */
    val methods = listOf(jarvis, floydSteinberg, stucki, sierra, atkinson, burkes, stevenPigeon)
}
