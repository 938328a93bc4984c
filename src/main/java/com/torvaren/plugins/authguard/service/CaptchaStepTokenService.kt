package com.torvaren.plugins.authguard.service

import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * Short-lived tokens minted when login stops at the two-factor step after a passed captcha, so the
 * retry for the same usernameOrEmail skips the captcha. Kept in memory only.
 */
class CaptchaStepTokenService {
    private data class StepToken(val userId: Long, val usernameOrEmail: String, val expiresAt: Long)

    companion object {
        private const val VALIDITY_MILLIS = 5L * 60 * 1000
    }

    private val tokens = ConcurrentHashMap<String, StepToken>()

    fun mint(userId: Long, usernameOrEmail: String): String {
        val now = System.currentTimeMillis()
        tokens.values.removeIf { it.expiresAt < now }
        return UUID.randomUUID().toString().also { tokens[it] = StepToken(userId, usernameOrEmail, now + VALIDITY_MILLIS) }
    }

    /** A live token minted for this usernameOrEmail; a null token is invalid. */
    fun isValid(token: String?, usernameOrEmail: String): Boolean {
        val stepToken = tokens[token ?: return false] ?: return false
        return stepToken.expiresAt >= System.currentTimeMillis() && stepToken.usernameOrEmail == usernameOrEmail
    }

    fun clearForUserId(userId: Long) {
        tokens.values.removeIf { it.userId == userId }
    }
}
