// Stand-in for the game-server core plugin's platform messages: a request to the platform, its
// answer, a push from the platform, and the handler a push of one type is given to.
package com.torvaren.plugins.pano.core.platform

import kotlinx.coroutines.runBlocking
import java.lang.reflect.ParameterizedType

abstract class PlatformRequest

interface PlatformMessageResponse

interface PlatformMessage

abstract class PlatformMessageHandler<T : PlatformMessage> {
    @Suppress("UNCHECKED_CAST")
    val messageClass: Class<T>
        get() = (javaClass.genericSuperclass as ParameterizedType).actualTypeArguments[0] as Class<T>

    abstract suspend fun handle(response: T)

    /** Called by PlatformManager with a push of this handler's type. */
    fun receive(message: Any) = runBlocking { handle(messageClass.cast(message)) }
}
