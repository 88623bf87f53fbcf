/*
 * Holds shared length units; meter and yard take centimeter and inch as their size units, while
 * centimeter and inch are their own.
 */
package paradise.model

object LengthUnits {
    @JvmStatic
    val centimeter: UsageUnit = UsageUnit("Cm", "cm", 1.0)

    @JvmStatic
    val meter: UsageUnit = UsageUnit("Meter", "m", 1.0 / 100.0, centimeter)

    @JvmStatic
    val inch: UsageUnit = UsageUnit("Inch", "in", 1.0 / 2.54)

    @JvmStatic
    val yard: UsageUnit = UsageUnit("Yard", "yr", 1.0 / 91.44, inch)
}
