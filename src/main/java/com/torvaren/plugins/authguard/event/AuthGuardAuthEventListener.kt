/*
 * Gates authentication events with captcha checks and a time-based second-factor code.
 * onBeforeAuthenticate uses config, the request phase or URI, and the body to decide whether a
 * captcha token must be verified. onBeforeVerifyLinkCode does the same for link codes when login
 * captcha is on. onBeforeLogin demands a TOTP code from users with an enabled secret, and while
 * the code is missing it can mint a step token so the retried request skips the captcha;
 * onAfterLogin then clears those tokens. Each hook returns null to let the flow continue, or a
 * Deny holding an error code and a reason key.
 */
package com.torvaren.plugins.authguard.event

import com.torvaren.platform.api.annotation.EventListener
import com.torvaren.platform.api.config.PluginConfigManager
import com.torvaren.platform.api.event.AuthEventListener
import com.torvaren.platform.auth.AuthProvider
import com.torvaren.platform.db.model.User
import com.torvaren.plugins.authguard.AuthGuardPlugin
import com.torvaren.plugins.authguard.config.AuthGuardConfig
import com.torvaren.plugins.authguard.config.CaptchaProvider
import com.torvaren.plugins.authguard.db.dao.TwoFactorSecretDao
import com.torvaren.plugins.authguard.service.CaptchaStepTokenService
import com.torvaren.plugins.authguard.service.CaptchaVerificationService
import com.torvaren.plugins.authguard.service.TwoFactorService
import io.vertx.ext.web.RoutingContext
import io.vertx.sqlclient.SqlClient

@EventListener
class AuthGuardAuthEventListener(
    private val plugin: AuthGuardPlugin
) : AuthEventListener {
    private val logger by lazy { plugin.logger }

    /**
     * This bean comes from the application context, while the others come from the plugin's own
     * bean context; lazy lookup defers each bean until its first use.
     */
    private val authProvider by lazy {
        plugin.applicationContext.getBean(AuthProvider::class.java)
    }

    private val configManager by lazy {
        // Unchecked cast, so the getConfig calls below trust the manager to hold an
        // AuthGuardConfig.
        plugin.pluginBeanContext.getBean(PluginConfigManager::class.java) as PluginConfigManager<AuthGuardConfig>
    }

    private val captchaService by lazy {
        plugin.pluginBeanContext.getBean(CaptchaVerificationService::class.java)
    }

    private val captchaStepTokenService by lazy {
        plugin.pluginBeanContext.getBean(CaptchaStepTokenService::class.java)
    }

    private val twoFactorService by lazy {
        plugin.pluginBeanContext.getBean(TwoFactorService::class.java)
    }

    private val twoFactorSecretDao by lazy {
        plugin.pluginBeanContext.getBean(TwoFactorSecretDao::class.java)
    }

    /**
     * Returns null whenever captcha is off for this kind of request, is bypassed, or verifies; it
     * returns Deny only when a required token fails verification.
     */
    override suspend fun onBeforeAuthenticate(context: RoutingContext, sqlClient: SqlClient): AuthEventListener.LoginDecision? {
        val config = configManager.getConfig()
        val body = context.body().asJsonObject()
        val remoteIP = authProvider.getRemoteIP(context)

        if (config.captchaProvider == CaptchaProvider.NONE) return null

        // An explicit phase attribute wins over the URI, so phase "login" on a URI containing
        // "/api/auth/register" is treated as login.
        val phase = context.get<String>("pano-auth-phase")
        val uri = context.request().uri()
        val isRegister = if (phase != null) phase == "register" else uri.contains("/api/auth/register")

        if (isRegister) {
            if (!config.captchaOnRegister) return null
        } else {
            // Each passwordless endpoint has its own flag; every other non-register URI falls back
            // to captchaOnLogin.
            if (uri.isUnauthenticatedCaptchaPath()) {
                if (!captchaEnabledForPasswordlessPath(config, uri)) return null
            } else if (!config.captchaOnLogin) {
                return null
            }
        }

        // Outside registration, a valid step token from an earlier captcha-verified
        // step skips the captcha. For password login, no password means no captcha.
        val isPasswordlessAuthEndpoint = uri.isUnauthenticatedCaptchaPath()
        // Defaults to an empty string so the step-token check always gets a non-null identifier.
        val usernameOrEmail = body.getString("usernameOrEmail") ?: ""
        if (!isRegister) {
            val stepToken = body.getString("captchaStepToken")
            // A token minted in onBeforeLogin lets the retried request carrying the TOTP code skip
            // a second captcha.
            if (captchaStepTokenService.isValid(stepToken, usernameOrEmail)) return null
            // Whitespace counts as no password, since "  " trims to empty.
            if (!isPasswordlessAuthEndpoint && body.getString("password")?.trim().orEmpty().isEmpty()) return null
        }

        // May be null; it is passed unchanged to verify.
        val captchaToken = body.getString("captchaToken")

        val verified = captchaService.verify(captchaToken, remoteIP)

        if (!verified) {
            if (config.debugLogging) logger.warn("Captcha verification failed from IP $remoteIP")

            return AuthEventListener.LoginDecision.Deny(
                "CAPTCHA_VERIFICATION_FAILED",
                mapOf("reason" to "plugins.pano-plugin-auth-guard.errors.captcha-verification-failed")
            )
        }

        return null
    }

    /**
     * Substring match, so query strings or prefixes still match; "/api/auth/verifyNewEmail" does
     * not contain "verifyEmail", so the two paths stay distinct.
     */
    private fun String.isUnauthenticatedCaptchaPath(): Boolean =
        contains("/api/auth/resetPassword") ||
            contains("/api/auth/verifyEmail") ||
            contains("/api/auth/verifyNewEmail") ||
            contains("/api/auth/renewPassword")

    /**
     * The else branch returns false, but the caller only reaches this after
     * isUnauthenticatedCaptchaPath has matched one of the four paths.
     */
    private fun captchaEnabledForPasswordlessPath(config: AuthGuardConfig, uri: String): Boolean =
        when {
            uri.contains("/api/auth/resetPassword") -> config.captchaOnResetPassword
            uri.contains("/api/auth/verifyEmail") -> config.captchaOnVerifyEmail
            uri.contains("/api/auth/verifyNewEmail") -> config.captchaOnVerifyNewEmail
            uri.contains("/api/auth/renewPassword") -> config.captchaOnRenewPassword
            else -> false
        }

    /**
     * Governed only by captchaOnLogin, and there is no step-token bypass here, so every link-code
     * request needs a fresh captcha token.
     */
    override suspend fun onBeforeVerifyLinkCode(context: RoutingContext, sqlClient: SqlClient): AuthEventListener.LoginDecision? {
        val config = configManager.getConfig()

        if (config.captchaProvider == CaptchaProvider.NONE) return null
        if (!config.captchaOnLogin) return null

        val body = context.body().asJsonObject()
        val remoteIP = authProvider.getRemoteIP(context)
        val captchaToken = body.getString("captchaToken")

        val verified = captchaService.verify(captchaToken, remoteIP)

        if (!verified) {
            if (config.debugLogging) logger.warn("Captcha verification failed (verify link) from IP $remoteIP")

            return AuthEventListener.LoginDecision.Deny(
                "CAPTCHA_VERIFICATION_FAILED",
                mapOf("reason" to "plugins.pano-plugin-auth-guard.errors.captcha-verification-failed")
            )
        }

        return null
    }

    override suspend fun onBeforeLogin(user: User, context: RoutingContext, sqlClient: SqlClient): AuthEventListener.LoginDecision? {
        val config = configManager.getConfig()
        val body = context.body().asJsonObject()

        // When 2FA is off globally, any stored secrets are ignored.
        if (!config.twoFactorEnabled) return null

        // Users with no secret row, or with a disabled one, log in without a code.
        val twoFactorSecret = twoFactorSecretDao.getByUserId(user.id, sqlClient) ?: return null

        if (!twoFactorSecret.enabled) return null

        val totpCode = body.getString("totpCode")

        // A null or blank code yields TWO_FACTOR_REQUIRED. The step token is added only when login
        // captcha is active, because only then would the retry otherwise need another captcha.
        if (totpCode.isNullOrBlank()) {
            val usernameOrEmail = body.getString("usernameOrEmail") ?: ""
            val extras = mutableMapOf("reason" to "plugins.pano-plugin-auth-guard.errors.two-factor-required")

            if (config.captchaProvider != CaptchaProvider.NONE && config.captchaOnLogin) {
                extras["captchaStepToken"] = captchaStepTokenService.mint(user.id, usernameOrEmail)
            }

            return AuthEventListener.LoginDecision.Deny("TWO_FACTOR_REQUIRED", extras)
        }

        // Checks the submitted code against the stored secret; a wrong code yields its own error,
        // distinct from a missing one.
        val valid = twoFactorService.verifyCode(twoFactorSecret.secret, totpCode)

        if (!valid) {
            return AuthEventListener.LoginDecision.Deny(
                "TWO_FACTOR_INVALID_CODE",
                mapOf("reason" to "plugins.pano-plugin-auth-guard.errors.two-factor-invalid-code")
            )
        }

        return null
    }

    /**
     * Passes the user id to clearForUserId, closing the step-token flow begun in onBeforeLogin.
     */
    override suspend fun onAfterLogin(user: User, context: RoutingContext, sqlClient: SqlClient) {
        captchaStepTokenService.clearForUserId(user.id)
    }
}
