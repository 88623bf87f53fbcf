/*
 * Mutable set of display, editing and playback options, with every toggle on by default.
 */
package paradise.model2

import paradise.shapes.StitchType

class Settings {
  @JvmField var showGrid: Boolean = true
  @JvmField var showLabels: Boolean = true
  @JvmField var showRulers: Boolean = true
  @JvmField var snapToGrid: Boolean = true
  @JvmField var autoSave: Boolean = true
  @JvmField var confirmOnExit: Boolean = true
  @JvmField var showToolbar: Boolean = true
  @JvmField var showStatusBar: Boolean = true
  @JvmField var wrapText: Boolean = true
  @JvmField var antialias: Boolean = true
  @JvmField var lineWidth: Int = 3
  @JvmField var enableSound: Boolean = true
  @JvmField var precision: Int = 2
  /**
   * Takes StitchType.DEFAULT when the object is built; later changes to it are not picked up.
   */
  @JvmField var defaultColor: Int = StitchType.DEFAULT
  @JvmField var highlightSelection: Boolean = true
  /**
   * These six are Kotlin properties rather than JvmField, so Java callers use getters and setters.
   */
  var showHistory: Boolean = true
  var loopPlayback: Boolean = true
  var maxHistory: Int = 10
  var maxRecent: Int = 5
  var scaleFactor: Float = 5.0f
  var invertColors: Boolean = true
  var useDarkTheme: Boolean = true
  @JvmField var allowResize: Boolean = true
  @JvmField var keepAspectRatio: Boolean = true
  @JvmField var colorScheme: ColorScheme = ColorScheme.Scheme
  @JvmField var gradientStops: FloatArray = floatArrayOf()
  /**
   * Starts as two zeros, unlike gradientStops, which starts empty.
   */
  @JvmField var dashPattern: FloatArray = FloatArray(2)
  companion object
}
