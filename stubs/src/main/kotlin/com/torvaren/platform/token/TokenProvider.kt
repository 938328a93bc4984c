// Stand-in for the web platform's token provider: HMAC-signed tokens (subject, type, expiry) that
// are valid only while their row stands in `${prefix}token`.
package com.torvaren.platform.token

import com.torvaren.platform.db.DatabaseManager
import io.vertx.core.json.JsonObject
import io.vertx.kotlin.coroutines.coAwait
import io.vertx.sqlclient.SqlClient
import io.vertx.sqlclient.Tuple
import java.security.MessageDigest
import java.util.Base64
import java.util.UUID
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

class TokenProvider(private val databaseManager: DatabaseManager, secret: String) {
    data class DecodedToken(val subject: String, val type: String, val expiresAt: Long)

    private val key = SecretKeySpec(secret.toByteArray(), "HmacSHA256")
    private val encoder = Base64.getUrlEncoder().withoutPadding()
    private val table get() = "`${databaseManager.tablePrefix}token`"

    private fun sign(payload: String): String =
        encoder.encodeToString(Mac.getInstance("HmacSHA256").apply { init(key) }.doFinal(payload.toByteArray()))

    /** A new signed token and its expiry date (epoch ms); it lives [validityMillis], by default its type's. */
    fun generateToken(subject: String, type: TokenType, validityMillis: Long = type.validityMillis): Pair<String, Long> {
        val expireDate = System.currentTimeMillis() + validityMillis
        val claims = JsonObject().put("sub", subject).put("type", type.name).put("exp", expireDate).put("jti", UUID.randomUUID().toString())
        val payload = encoder.encodeToString(claims.encode().toByteArray())
        return "$payload.${sign(payload)}" to expireDate
    }

    suspend fun saveToken(token: String, subject: String, type: TokenType, expireDate: Long, sqlClient: SqlClient) {
        sqlClient.preparedQuery("INSERT INTO $table (`token`, `subject`, `type`, `expireDate`) VALUES (?, ?, ?, ?)")
            .execute(Tuple.of(token, subject, type.name, expireDate)).coAwait()
    }

    /** Reads a token's claims; throws when the signature does not match. */
    fun parseToken(token: String): DecodedToken {
        val payload = token.substringBefore('.')
        require(MessageDigest.isEqual(sign(payload).toByteArray(), token.substringAfter('.', "").toByteArray())) { "Bad token signature" }
        val claims = JsonObject(String(Base64.getUrlDecoder().decode(payload)))
        return DecodedToken(claims.getString("sub"), claims.getString("type"), claims.getLong("exp"))
    }

    /** Signed, of this type, not expired and still stored. */
    suspend fun isTokenValid(token: String, type: TokenType, sqlClient: SqlClient): Boolean {
        val decoded = runCatching { parseToken(token) }.getOrNull() ?: return false
        if (decoded.type != type.name || decoded.expiresAt < System.currentTimeMillis()) return false
        return sqlClient.preparedQuery("SELECT 1 FROM $table WHERE `token` = ?").execute(Tuple.of(token)).coAwait().size() > 0
    }

    suspend fun invalidateToken(token: String, sqlClient: SqlClient) {
        sqlClient.preparedQuery("DELETE FROM $table WHERE `token` = ?").execute(Tuple.of(token)).coAwait()
    }

    suspend fun invalidateTokensBySubjectAndType(subject: String, type: TokenType, sqlClient: SqlClient) {
        sqlClient.preparedQuery("DELETE FROM $table WHERE `subject` = ? AND `type` = ?").execute(Tuple.of(subject, type.name)).coAwait()
    }
}
