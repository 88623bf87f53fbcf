package paradise.pdf

import paradise.model.Material

// Materials with the color code "BS" sort first, the rest by index
object BsFirstComparator : (Material, Material) -> Int {

	/**
	 * Two "BS" materials compare as equal, so their index order is not applied.
	 */
	fun compareMaterials(f1: Material, f2: Material): Int {
		return if (f1.colorCode == "BS" && f2.colorCode == "BS")
			0
		else if (f1.colorCode == "BS")
			-1
		else if (f2.colorCode == "BS")
			1
		else
			f1.index.compareTo(f2.index)
	}

	/**
	 * Lets the object be passed wherever a (Material, Material) -> Int sort function is expected.
	 */
	override fun invoke(f1: Material, f2: Material): Int {
		return compareMaterials(f1, f2)
	}

}
