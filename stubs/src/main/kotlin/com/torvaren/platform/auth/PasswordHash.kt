// Stand-in for the web platform's password hashing: PBKDF2 with a random salt.
package com.torvaren.platform.auth

import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

object PasswordHash {
    private const val ITERATIONS = 10_000

    fun hash(password: String, salt: ByteArray = ByteArray(16).also { SecureRandom().nextBytes(it) }): String {
        val spec = PBEKeySpec(password.toCharArray(), salt, ITERATIONS, 256)
        val key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded
        val encoder = Base64.getEncoder()
        return encoder.encodeToString(salt) + ":" + encoder.encodeToString(key)
    }

    fun verify(password: String, stored: String?): Boolean {
        if (stored == null || ':' !in stored) return false
        val salt = Base64.getDecoder().decode(stored.substringBefore(':'))
        return MessageDigest.isEqual(hash(password, salt).toByteArray(), stored.toByteArray())
    }
}
