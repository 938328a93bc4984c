// Stand-in for Bukkit's event API: events, listeners, handler priorities and the handler list the
// plugin manager calls.
package org.bukkit.event

import org.bukkit.plugin.Plugin
import java.lang.reflect.Method
import java.util.concurrent.CopyOnWriteArrayList

abstract class Event

interface Cancellable {
    var isCancelled: Boolean
}

interface Listener

@Target(AnnotationTarget.FUNCTION)
@Retention(AnnotationRetention.RUNTIME)
annotation class EventHandler(val priority: EventPriority = EventPriority.NORMAL)

/** Handlers run from LOWEST to MONITOR. */
enum class EventPriority { LOWEST, LOW, NORMAL, HIGH, HIGHEST, MONITOR }

class RegisteredListener(val listener: Listener, val plugin: Plugin, val eventType: Class<*>, val priority: EventPriority, val method: Method)

class HandlerList {
    companion object {
        /**
         * One list is shared by every event type and filtered by instance, unlike Bukkit, where
         * each event class holds its own HandlerList.
         */
        private val handlers = CopyOnWriteArrayList<RegisteredListener>()

        internal fun register(handler: RegisteredListener) {
            handlers += handler
        }

        internal fun handlersFor(event: Event): List<RegisteredListener> =
            handlers.filter { it.eventType.isInstance(event) }.sortedBy { it.priority.ordinal }

        @JvmStatic
        fun unregisterAll(listener: Listener) {
            handlers.removeIf { it.listener === listener }
        }

        @JvmStatic
        fun unregisterAll(plugin: Plugin) {
            handlers.removeIf { it.plugin === plugin }
        }
    }
}
