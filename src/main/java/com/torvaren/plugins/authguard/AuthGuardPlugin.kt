/*
 * Brings up a licensed auth plugin. onStart checks the license, then startPlugin builds the config
 * manager and the captcha, captcha step token and two-factor services, and registers each as a
 * singleton in the plugin bean context under its class name. It then initializes the plugin
 * database and registers the magic-login token type. The isInitialized flag limits that sequence
 * to once per enable cycle.
 */
package com.torvaren.plugins.authguard

import com.torvaren.platform.api.PanoPlugin
import com.torvaren.platform.api.PluginDatabaseManager
import com.torvaren.platform.api.config.PluginConfigManager
import com.torvaren.platform.setup.SetupManager
import com.torvaren.platform.token.TokenTypeRegistry
import com.torvaren.plugins.authguard.config.AuthGuardConfig
import com.torvaren.plugins.authguard.service.CaptchaStepTokenService
import com.torvaren.plugins.authguard.service.CaptchaVerificationService
import com.torvaren.plugins.authguard.service.TwoFactorService
import com.torvaren.plugins.authguard.token.MagicLoginTokenType
import com.torvaren.plugins.license.PluginLicenseClient

import io.vertx.core.Vertx
import org.springframework.beans.factory.getBean

class AuthGuardPlugin : PanoPlugin() {

    /**
     * Created on first use, so onStart and verifyLicense share one client for the license check.
     */
    private val licenseClient by lazy { PluginLicenseClient(this) }

    /**
     * Resolved lazily from applicationContext on first access rather than at construction.
     */
    private val pluginDatabaseManager by lazy { applicationContext.getBean<PluginDatabaseManager>() }
    private val setupManager by lazy { applicationContext.getBean<SetupManager>() }
    private val tokenTypeRegistry by lazy { applicationContext.getBean<TokenTypeRegistry>() }

    private var isInitialized = false

    override suspend fun onStart() {
        licenseClient.requireValidLicense()
        logger.info("Starting...")
        startPlugin()
    }

    override suspend fun verifyLicense() {
        licenseClient.requireValidLicense()
    }

    internal suspend fun startPlugin() {
        // Repeated calls after a successful start do nothing.
        if (isInitialized) return

        // Returns before the flag is set, so a call made after setup finishes still runs the full
        // start.
        if (!setupManager.isSetupDone()) {
            logger.info("Setup is not finished, waiting for setup completion...")
            return
        }

        // Set before the registrations below so any later call stops at the check above instead of
        // registering the same beans again.
        isInitialized = true

        // Config
        val configManager = PluginConfigManager(this, AuthGuardConfig::class.java)
        pluginBeanContext.beanFactory.registerSingleton(PluginConfigManager::class.java.name, configManager)

        // Captcha
        val vertx = applicationContext.getBean<Vertx>()
        val captchaService = CaptchaVerificationService(configManager, vertx)
        pluginBeanContext.beanFactory.registerSingleton(CaptchaVerificationService::class.java.name, captchaService)

        // Captcha step token
        val captchaStepTokenService = CaptchaStepTokenService()
        pluginBeanContext.beanFactory.registerSingleton(CaptchaStepTokenService::class.java.name, captchaStepTokenService)

        // Two-factor
        val twoFactorService = TwoFactorService()
        // The debug flag is read from the config once, here, when the service is built.
        twoFactorService.setDebugLogging(configManager.config.debugLogging)
        pluginBeanContext.beanFactory.registerSingleton(TwoFactorService::class.java.name, twoFactorService)

        // Database
        pluginDatabaseManager.initialize(this)

        // Token types
        tokenTypeRegistry.registerPluginToken(pluginId, MagicLoginTokenType)

        logger.info("Started!")
    }

    override suspend fun onEnable() {
        logger.info("Enabled!")
    }

    override suspend fun onDisable() {
        // Lets the next startPlugin call rebuild and re-register everything.
        isInitialized = false
    }

    override suspend fun onUninstall() {
        logger.info("Uninstalling...")
        pluginDatabaseManager.uninstall(this)
    }
}
