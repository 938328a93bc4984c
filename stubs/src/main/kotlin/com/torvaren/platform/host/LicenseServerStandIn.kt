// Stand-in for the licence server: refuses every request (403), as no licence can be had here.
package com.torvaren.platform.host

import io.vertx.core.Vertx
import io.vertx.core.http.HttpServer
import io.vertx.kotlin.coroutines.coAwait

object LicenseServerStandIn {
    suspend fun start(vertx: Vertx): HttpServer = vertx.createHttpServer()
        .requestHandler { it.response().setStatusCode(403).putHeader("Content-Type", "application/json").end("""{"error":"LICENSE_REFUSED"}""") }
        .listen(0, "127.0.0.1").coAwait()
}
