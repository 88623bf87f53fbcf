/*
 * Gathers one pattern's layout, settings, lists, history grid and transform, each created fresh
 * per instance, plus a title.
 */
package paradise.model2

import paradise.grid.Grid
import paradise.position.StitchPosition

class PatternMetadata {
  @JvmField var layout = SlotSet()
  @JvmField var settings: Settings = Settings()
  @JvmField var frames: List<Meta> = mutableListOf()
  @JvmField var items: List<Header> = mutableListOf()
  @JvmField var effects: List<StitchPosition> = mutableListOf()
  @JvmField var history: Grid = Grid()
  @JvmField var transform = Transformation()

  var title = ""

  /**
   * Built from this during construction, so it always points back at this instance.
   */
  val controller = DocumentRef(this)
  companion object
}
