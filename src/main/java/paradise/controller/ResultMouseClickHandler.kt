/*
 * Routes events to the owner's result-click handling; because handle casts to MouseEvent,
 * registering it for any other event type throws.
 */
package paradise.controller

import javafx.event.Event
import javafx.event.EventHandler
import javafx.scene.input.MouseEvent

class ResultMouseClickHandler(private val owner: ImageProcessorController) : EventHandler<Event> {
    fun handleMouseClick(event: MouseEvent) {
        owner.onResultMouseClick(event)
    }

    override fun handle(event: Event) {
        handleMouseClick(event as MouseEvent)
    }
}
