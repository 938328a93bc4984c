/*
 * Lists the captcha providers AuthGuardConfig can select, NONE by default.
 */
package com.torvaren.plugins.authguard.config

enum class CaptchaProvider {
    NONE,
    RECAPTCHA,
    HCAPTCHA,
    TURNSTILE
}
