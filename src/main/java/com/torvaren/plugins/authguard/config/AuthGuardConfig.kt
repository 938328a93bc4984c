/*
 * Holds the plugin's settings with defaults: captcha provider NONE with empty keys, captcha on for
 * every listed screen, two-factor and magic login off, and magic-login links set to 15 minutes.
 */
package com.torvaren.plugins.authguard.config

import com.torvaren.platform.api.config.PluginConfig

/**
 * The schema version, 2 by default, is passed to PluginConfig rather than kept as a property here.
 */
class AuthGuardConfig(
    val captchaProvider: CaptchaProvider = CaptchaProvider.NONE,
    val captchaSiteKey: String = "",
    val captchaSecretKey: String = "",
    val captchaProjectId: String = "",

    // Legacy reCAPTCHA key mode
    val recaptchaLegacy: Boolean = false,

    // Which screens require captcha
    val captchaOnLogin: Boolean = true,
    val captchaOnRegister: Boolean = true,
    val captchaOnResetPassword: Boolean = true,

    // Email verification captcha controls
    val captchaOnVerifyEmail: Boolean = true,
    val captchaOnVerifyNewEmail: Boolean = true,

    // Password renew captcha control
    val captchaOnRenewPassword: Boolean = true,

    // Feature toggles
    val twoFactorEnabled: Boolean = false,
    val twoFactorIssuer: String = "",
    val magicLoginEnabled: Boolean = false,
    val magicLoginLinkExpireMinutes: Int = 15,

    // Debug
    val debugLogging: Boolean = false,

    version: Int = 2
) : PluginConfig(version)
