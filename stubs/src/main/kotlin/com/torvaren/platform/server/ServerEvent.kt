// Stand-in for the web platform's game-server events: a request from a game server, named by its
// class in UPPER_SNAKE without `Event`, answered by `handle`.
package com.torvaren.platform.server

import com.torvaren.platform.db.model.Server
import com.torvaren.platform.util.keyOf

abstract class ServerEventRequest

abstract class ServerEventResponse

abstract class ServerEvent<Req : ServerEventRequest, Resp : ServerEventResponse> {
    val name: String get() = keyOf(javaClass.simpleName, "Event")

    @Suppress("UNCHECKED_CAST")
    val requestClass: Class<Req>
        get() = (javaClass.genericSuperclass as java.lang.reflect.ParameterizedType).actualTypeArguments[0] as Class<Req>

    abstract suspend fun handle(request: Req, server: Server): Resp
}
