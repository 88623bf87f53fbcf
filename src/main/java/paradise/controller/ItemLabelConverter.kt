/*
 * Turns nullable UsageUnit values into display text for JavaFX controls, and display text back
 * into a UsageUnit.
 */
package paradise.controller

import javafx.util.StringConverter
import paradise.model.LengthUnits
import paradise.model.UsageUnit

class ItemLabelConverter : StringConverter<UsageUnit?>() {
  override fun toString(`object`: UsageUnit?): String {
    // A missing unit shows as the literal text "null" rather than as a blank.
    return `object`?.name ?: "null"
  }

  override fun fromString(string: String?): UsageUnit? {
    return if (null != string) LengthUnits.centimeter else null
  }
}
