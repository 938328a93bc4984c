package com.torvaren.platform.host

import io.vertx.core.buffer.Buffer
import io.vertx.core.http.HttpMethod
import io.vertx.core.json.JsonObject
import io.vertx.ext.web.client.HttpResponse
import io.vertx.ext.web.client.WebClient
import io.vertx.ext.web.client.WebClientSession
import io.vertx.kotlin.coroutines.coAwait
import java.nio.file.Files

/** A host on a fresh database and data folder, on a free port, for one test class. */
class TestHost(plugins: List<String>) {
    val host = Host(
        HostSettings.fromEnvironment().copy(
            httpPort = 0,
            dbName = "pano_test_" + System.nanoTime(),
            dataDir = Files.createTempDirectory("pano-test").toString(),
            plugins = plugins,
        )
    )

    suspend fun start(): TestHost = apply { host.start() }

    suspend fun stop() {
        host.databaseManager.sqlClient.query("DROP DATABASE `${host.settings.dbName}`").execute().coAwait()
        host.stop()
    }

    /** A client with its own cookie jar: one browser. */
    fun client(): Client = Client(WebClientSession.create(WebClient.create(host.vertx)))

    inner class Client(val web: WebClientSession) {
        suspend fun call(method: HttpMethod, path: String, body: JsonObject? = null): HttpResponse<Buffer> {
            val request = web.request(method, host.port, "127.0.0.1", path)
            return (if (body == null) request.send() else request.sendJsonObject(body)).coAwait()
        }

        suspend fun json(method: HttpMethod, path: String, body: JsonObject? = null): JsonObject =
            call(method, path, body).bodyAsJsonObject()

        suspend fun finishSetup(username: String = "admin", password: String = "secret"): JsonObject =
            json(HttpMethod.POST, "/api/setup/finish", JsonObject().put("username", username).put("email", "$username@example.org").put("password", password))

        suspend fun register(username: String, password: String = "secret"): JsonObject =
            json(HttpMethod.POST, "/api/auth/register", JsonObject().put("username", username).put("email", "$username@example.org").put("password", password))

        suspend fun login(username: String, password: String = "secret"): JsonObject =
            json(HttpMethod.POST, "/api/auth/login", JsonObject().put("usernameOrEmail", username).put("password", password))
    }
}
