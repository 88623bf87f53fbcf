/*
 * Hosts one canvas that starts at zero size; each layout pass moves it to the top-left insets and
 * resizes it to fill the area inside the padding.
 */
package paradise.R

import javafx.scene.canvas.Canvas
import javafx.scene.layout.Pane

/**
 * 内嵌画布容器。
 * <p>
 * 包装一个 [Canvas]，并在布局变更时重新计算画布的位置与尺寸，
 * 使其填满容器内边距以内的区域。
 * </p>
 */
class ScanCanvas : Pane() {

    /**
     * 实际用于绘制的画布。
     */
    val canvas: Canvas = Canvas(0.0, 0.0)

    init {
        children.add(canvas)
    }

    override fun layoutChildren() {
        super.layoutChildren()
        val left = snappedLeftInset()
        val top = snappedTopInset()
        // Example: width 200 with left inset 10 and right inset 5 gives a canvas 185 wide at x 10.
        val contentWidth = snapSize(width) - left - snappedRightInset()
        val contentHeight = snapSize(height) - top - snappedBottomInset()
        canvas.layoutX = left
        canvas.layoutY = top
        canvas.width = contentWidth
        canvas.height = contentHeight
    }

}
