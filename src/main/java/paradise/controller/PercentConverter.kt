/*
 * Shows an integer as percent text for JavaFX controls and parses that text back.
 */
package paradise.controller

import javafx.util.StringConverter

class PercentConverter : StringConverter<Int?>() {
  override fun toString(percent: Int?) = "$percent%"

  override fun fromString(percent: String?): Int? {
    // Every "%" is stripped before parsing, so "25%" gives 25; a null string gives 0, and any
    // other non-numeric text throws NumberFormatException.
    return percent?.let { Integer.parseInt(it.replace("%", "")) } ?: 0
  }
}
