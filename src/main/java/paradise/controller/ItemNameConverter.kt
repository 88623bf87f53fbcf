/*
 * Shows a UsageUnit by its name in JavaFX controls; the generic type is non-null, yet both methods
 * still accept null at runtime.
 */
package paradise.controller

import javafx.util.StringConverter
import paradise.model.LengthUnits
import paradise.model.UsageUnit

class ItemNameConverter : StringConverter<UsageUnit>() {
  override fun toString(`object`: UsageUnit?): String {
    return `object`?.name ?: "null"
  }

  override fun fromString(string: String?): UsageUnit? {
    return if (null != string) LengthUnits.centimeter else null
  }
}
