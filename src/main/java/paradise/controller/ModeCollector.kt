/*
 * Applies each emitted edit mode to the owner: both tool toggle buttons are cleared, then REPLACE
 * or PAINT enters its mode, and NONE only resets the result pane's cursor.
 */
package paradise.controller

import kotlinx.coroutines.flow.FlowCollector
import paradise.controller.ImageProcessorController.EditMode

class ModeCollector(private val owner: ImageProcessorController) : FlowCollector<EditMode> {
    override suspend fun emit(value: EditMode) {
        // Both are cleared first so that only the mode entered below decides which tool appears
        // active; any other mode leaves both unselected.
        owner.fxBtnColorReplace.isSelected = false
        owner.fxBtnPaint.isSelected = false
        when(value) {
            EditMode.NONE -> owner.setModeCursor(owner.fxPaneResult.content)
            EditMode.REPLACE -> owner.enterReplaceMode()
            EditMode.PAINT -> owner.enterPaintMode()
            else -> {}
        }
    }
}
