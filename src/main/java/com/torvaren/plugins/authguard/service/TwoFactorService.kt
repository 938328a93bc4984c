package com.torvaren.plugins.authguard.service

import org.apache.commons.codec.binary.Base32
import org.slf4j.LoggerFactory
import java.nio.ByteBuffer
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * TOTP codes as RFC 6238 has them: a base32 secret, HMAC-SHA1 over 30-second steps, 6 digits. The
 * step before and after the current one are accepted too, for clock drift.
 */
class TwoFactorService {
    private val logger = LoggerFactory.getLogger("AuthGuard-TwoFactor")

    private var debugLogging = false

    fun setDebugLogging(flag: Boolean) {
        debugLogging = flag
    }

    fun verifyCode(secret: String, code: String): Boolean {
        val digits = code.trim()
        if (digits.length != 6 || !digits.all { it.isDigit() }) return false
        val key = Base32().decode(secret.replace(" ", "").uppercase())
        if (key.isEmpty()) return false
        val step = System.currentTimeMillis() / 1000 / 30
        val valid = (step - 1..step + 1).any { codeAt(key, it) == digits }
        if (debugLogging) logger.info("TOTP code checked: valid=$valid")
        return valid
    }

    private fun codeAt(key: ByteArray, step: Long): String {
        val hash = Mac.getInstance("HmacSHA1").apply { init(SecretKeySpec(key, "HmacSHA1")) }
            .doFinal(ByteBuffer.allocate(8).putLong(step).array())
        val offset = hash.last().toInt() and 0x0f
        val binary = ByteBuffer.wrap(hash, offset, 4).int and 0x7fffffff
        return (binary % 1_000_000).toString().padStart(6, '0')
    }
}
