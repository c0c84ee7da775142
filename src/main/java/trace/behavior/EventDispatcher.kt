package trace.behavior

import com.wellara.behaviortrace.models.Event
import java.util.concurrent.LinkedBlockingDeque

/**
 * Hands every behaviour event to each registered listener, in registration order.
 */
object EventDispatcher {
    @JvmField
    val listeners = LinkedBlockingDeque<(Event) -> Unit>()

    @JvmStatic
    fun dispatchEvent(event: Event) {
        listeners.forEach { it(event) }
    }
}
