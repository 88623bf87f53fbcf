/*
 * Describes a unit by its display name, symbol and multiplier, with an optional parent that serves
 * as its size unit. The constructor sets sizeUnit to the parent or, when there is none, to the
 * unit itself. equals, hashCode and toString use only the nullable parent, so a unit that is its
 * own size unit never recurses into itself.
 */
package paradise.model

class UsageUnit {
    val name: String

    val unit: String

    val multiplier: Double

    private val _sizeUnit: UsageUnit?

    lateinit var sizeUnit: UsageUnit

    constructor(name: String, unit: String, multiplier: Double, sizeUnit: UsageUnit? = null) {
        this.name = name
        this.unit = unit
        this.multiplier = multiplier
        this._sizeUnit = sizeUnit
        // A unit without a parent is its own size unit
        this.sizeUnit = this._sizeUnit ?: this
    }

    override fun toString(): String {
        return "UsageUnit(name=" + this.name + ", unit=" + this.unit + ", multiplier=" + this.multiplier + ", _sizeUnit=" + this._sizeUnit + ")"
    }

    override fun hashCode(): Int {
        var result = this.name.hashCode()
        result = 31 * result + this.unit.hashCode()
        result = 31 * result + this.multiplier.hashCode()
        result = 31 * result + (this._sizeUnit?.hashCode() ?: 0)
        return result
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is UsageUnit) return false
        val that = other
        if (this.name != that.name) return false
        if (this.unit != that.unit) return false
        // compareTo treats NaN as equal to NaN and 0.0 as different from -0.0, unlike ==, which
        // keeps equals consistent with the Double hashCode used above.
        if (this.multiplier.compareTo(that.multiplier) != 0) return false
        return this._sizeUnit == that._sizeUnit
    }
}
