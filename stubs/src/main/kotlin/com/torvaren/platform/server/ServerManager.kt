// Stand-in for the web platform's server manager: the game servers connected to the host's
// WebSocket (`/api/server/ws`, the shared secret in the `Authorization` header), the events they
// may call, and pushes to them.
package com.torvaren.platform.server

import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.KotlinModule
import com.torvaren.platform.db.model.Server
import io.vertx.core.Vertx
import io.vertx.core.http.ServerWebSocket
import io.vertx.core.http.ServerWebSocketHandshake
import io.vertx.core.json.JsonObject
import io.vertx.kotlin.coroutines.dispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.slf4j.LoggerFactory
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

class ServerManager(private val vertx: Vertx, private val secret: String) {
    private val logger = LoggerFactory.getLogger("ServerManager")
    private val mapper = ObjectMapper().registerModule(KotlinModule.Builder().build())
        .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
    private val events = ConcurrentHashMap<String, ServerEvent<*, *>>()
    private val connections = ConcurrentHashMap<Server, ServerWebSocket>()
    private val ids = AtomicLong()

    fun registerEvent(event: ServerEvent<*, *>) {
        events[event.name] = event
    }

    fun unregisterEvent(event: ServerEvent<*, *>) {
        events.remove(event.name, event)
    }

    /** Sends `{"event":NAME,"data":{...}}` to every connected game server. */
    fun push(event: String, data: Any) {
        val frame = JsonObject().put("event", event).put("data", JsonObject.mapFrom(data)).encode()
        connections.values.forEach { it.writeTextMessage(frame) }
    }

    /** Closes every game server's connection, as when the host drops them. */
    fun disconnectAll() {
        connections.values.forEach { it.close() }
    }

    /** Vert.x 5 decides on the handshake before the WebSocket exists: the secret must match. */
    fun handshake(handshake: ServerWebSocketHandshake) {
        if (handshake.headers()["Authorization"] != "Bearer $secret") handshake.reject(401) else handshake.accept()
    }

    fun accept(webSocket: ServerWebSocket) {
        val server = Server(ids.incrementAndGet(), webSocket.headers()["X-Server-Name"] ?: "server")
        connections[server] = webSocket
        logger.info("Game server connected: ${server.name}")
        webSocket.closeHandler { connections.remove(server) }
        webSocket.textMessageHandler { text ->
            CoroutineScope(vertx.dispatcher()).launch { webSocket.writeTextMessage(answer(JsonObject(text), server).encode()) }
        }
    }

    @Suppress("UNCHECKED_CAST")
    private suspend fun answer(message: JsonObject, server: Server): JsonObject {
        val reply = JsonObject().put("id", message.getValue("id"))
        val event = events[message.getString("event")] as ServerEvent<ServerEventRequest, ServerEventResponse>?
            ?: return reply.put("error", "UNKNOWN_EVENT")
        return try {
            val request = mapper.convertValue(message.getJsonObject("data", JsonObject()).map, event.requestClass)
            reply.put("data", JsonObject(mapper.convertValue(event.handle(request, server), Map::class.java) as Map<String, Any?>))
        } catch (e: Exception) {
            logger.error("Server event ${event.name} failed", e)
            reply.put("error", e.message ?: e.javaClass.simpleName)
        }
    }
}
