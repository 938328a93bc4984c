// Stand-in for Velocity's event API: `@Subscribe` methods of registered listeners, called with
// each fired event they take, in the order they were registered.
package com.velocitypowered.api.event

import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CopyOnWriteArrayList
import java.util.logging.Level
import java.util.logging.Logger

@Target(AnnotationTarget.FUNCTION)
@Retention(AnnotationRetention.RUNTIME)
annotation class Subscribe

class EventManager {
    private val logger = Logger.getLogger("EventManager")
    private val handlers = CopyOnWriteArrayList<Pair<Any, Method>>()

    fun register(plugin: Any, listener: Any) {
        listener.javaClass.methods.filter { it.isAnnotationPresent(Subscribe::class.java) && it.parameterCount == 1 }
            .forEach { handlers += listener to it }
    }

    /**
     * Runs the handlers on the calling thread and answers a future that is already complete,
     * unlike Velocity, which fires events asynchronously.
     */
    fun <E : Any> fire(event: E): CompletableFuture<E> {
        handlers.filter { (_, method) -> method.parameterTypes[0].isInstance(event) }.forEach { (listener, method) ->
            try {
                method.invoke(listener, event)
            } catch (e: InvocationTargetException) {
                logger.log(Level.SEVERE, "Couldn't pass ${event.javaClass.simpleName} to ${listener.javaClass.name}", e.targetException)
            }
        }
        return CompletableFuture.completedFuture(event)
    }
}
