/*
 * Checks that this plugin holds a licence. It posts the plugin id and build version to a licence
 * server, then accepts only an answer whose licence bytes carry a valid SHA256withRSA signature
 * and name this plugin. Each check that fails raises LicenseRefused. The web client and the public
 * key are built lazily, on first use.
 */
package com.torvaren.plugins.license

import com.torvaren.platform.api.PanoPlugin
import com.torvaren.platform.model.Error
import io.vertx.core.Vertx
import io.vertx.core.json.JsonObject
import io.vertx.ext.web.client.WebClient
import io.vertx.kotlin.coroutines.coAwait
import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.Base64

/**
 * Thrown when no licence is held; the host answers it with 403.
 */
class LicenseRefused(message: String) : Error(403, message)

/**
 * Asks the licence server, whose address is the platform setting `pano.licenseServer`, for this
 * plugin's licence. Only an answer for this plugin, signed with [PluginBuildConstants.PANO_PUBLIC_KEY_BASE64],
 * counts as a licence.
 */
class PluginLicenseClient(private val plugin: PanoPlugin) {
    private val webClient by lazy { WebClient.create(plugin.applicationContext.getBean(Vertx::class.java)) }

    private val publicKey by lazy {
        KeyFactory.getInstance("RSA")
            .generatePublic(X509EncodedKeySpec(Base64.getDecoder().decode(PluginBuildConstants.PANO_PUBLIC_KEY_BASE64)))
    }

    suspend fun requireValidLicense() {
        // System.getProperty reads a JVM system property. When none is set, the check refuses
        // before any network call.
        val server = System.getProperty("pano.licenseServer") ?: throw LicenseRefused("No licence server is set")

        val response = try {
            webClient.postAbs("$server/api/license/verify")
                .sendJsonObject(JsonObject().put("pluginId", plugin.pluginId).put("version", PluginBuildConstants.VERSION))
                .coAwait()
        } catch (e: Exception) {
            // Connection errors become LicenseRefused with the cause's message kept, so callers
            // see the same 403 error as for a refusal.
            throw LicenseRefused("Licence server unreachable: ${e.message}")
        }
        if (response.statusCode() != 200) throw LicenseRefused("Licence refused (${response.statusCode()})")

        // runCatching turns a body that is not JSON into null, which the elvis then refuses.
        val answer = runCatching { response.bodyAsJsonObject() }.getOrNull() ?: throw LicenseRefused("Malformed licence answer")
        val licence = answer.getString("license") ?: throw LicenseRefused("No licence in the answer")
        val signature = answer.getString("signature") ?: throw LicenseRefused("Unsigned licence")
        val licenceBytes = Base64.getDecoder().decode(licence)

        val verified = runCatching {
            Signature.getInstance("SHA256withRSA").run {
                initVerify(publicKey)
                update(licenceBytes)
                verify(Base64.getDecoder().decode(signature))
            }
        }.getOrDefault(false)
        if (!verified) throw LicenseRefused("Licence signature does not match")

        // This runs only after the signature check, so the plugin id read here comes from the
        // signed bytes, not from the unsigned JSON around them.
        if (JsonObject(String(licenceBytes)).getString("pluginId") != plugin.pluginId) {
            throw LicenseRefused("Licence is for another plugin")
        }
    }

    /**
     * Asks again on every call.
     */
    suspend fun assertStillLicensed() = requireValidLicense()
}
