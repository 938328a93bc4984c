// Stand-in for the web platform's token types: a name and how long a token of the type lives.
package com.torvaren.platform.token

import java.util.concurrent.ConcurrentHashMap

abstract class TokenType(val name: String, val validityMillis: Long)

/** A login session's token, kept in the session cookie. */
object SessionTokenType : TokenType("SESSION", 30L * 24 * 60 * 60 * 1000)

/** A link that lets a user choose a new username. */
object SetUsernameTokenType : TokenType("SET_USERNAME", 24L * 60 * 60 * 1000)

/** The token types that plugins add, by plugin id. */
class TokenTypeRegistry {
    private val types = ConcurrentHashMap<String, MutableSet<TokenType>>()

    fun registerPluginToken(pluginId: String, tokenType: TokenType) {
        types.computeIfAbsent(pluginId) { ConcurrentHashMap.newKeySet() }.add(tokenType)
    }
}
