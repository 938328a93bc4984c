// Stand-in for the web platform's settings: read from the environment, with defaults that work on
// this machine (README, "Settings").
package com.torvaren.platform.host

data class HostSettings(
    val httpPort: Int = 8088,
    val dbHost: String = "127.0.0.1",
    val dbPort: Int = 3306,
    val dbUser: String = "root",
    val dbPassword: String = "",
    val dbName: String = "pano",
    val tablePrefix: String = "pano_",
    val dataDir: String = "data",
    val tokenSecret: String = "pano-token-secret",
    val serverSecret: String = "pano-server-secret",
    val plugins: List<String> = DEFAULT_PLUGINS,
    /** null: the host starts the licence stand-in on loopback and uses it. */
    val licenseServer: String? = null,
    val locale: String = "en",
    val websiteUrl: String = "http://127.0.0.1:8088",
    /** The sign-in chain's address; null: the host starts the sign-in stand-in on loopback. */
    val signInUrl: String? = null,
    /** null: the host starts the captcha stand-in on loopback and uses it. */
    val captchaServer: String? = null,
) {
    companion object {
        val DEFAULT_PLUGINS = listOf(
            "com.torvaren.plugins.announcement.AnnouncementPlugin",
            "com.torvaren.plugins.premiumlogin.PremiumLoginPlugin",
            "com.torvaren.plugins.comments.CommentsPlugin",
            "com.torvaren.plugins.mediapage.MediaPagePlugin",
            "com.torvaren.plugins.countdowntimer.CountdownTimerPlugin",
            "com.torvaren.plugins.authguard.AuthGuardPlugin",
        )

        fun fromEnvironment(env: Map<String, String> = System.getenv()): HostSettings {
            val defaults = HostSettings()
            return HostSettings(
                httpPort = env["PANO_HTTP_PORT"]?.toInt() ?: defaults.httpPort,
                dbHost = env["PANO_DB_HOST"] ?: defaults.dbHost,
                dbPort = env["PANO_DB_PORT"]?.toInt() ?: defaults.dbPort,
                dbUser = env["PANO_DB_USER"] ?: defaults.dbUser,
                dbPassword = env["PANO_DB_PASSWORD"] ?: defaults.dbPassword,
                dbName = env["PANO_DB_NAME"] ?: defaults.dbName,
                tablePrefix = env["PANO_TABLE_PREFIX"] ?: defaults.tablePrefix,
                dataDir = env["PANO_DATA_DIR"] ?: defaults.dataDir,
                tokenSecret = env["PANO_TOKEN_SECRET"] ?: defaults.tokenSecret,
                serverSecret = env["PANO_SERVER_SECRET"] ?: defaults.serverSecret,
                licenseServer = env["PANO_LICENSE_SERVER"],
                captchaServer = env["PANO_CAPTCHA_SERVER"],
                plugins = env["PANO_PLUGINS"]?.split(',')?.map { it.trim() }?.filter { it.isNotEmpty() } ?: defaults.plugins,
                locale = env["PANO_LOCALE"] ?: defaults.locale,
                websiteUrl = env["PANO_WEBSITE_URL"] ?: defaults.websiteUrl,
                signInUrl = env["PANO_SIGNIN_URL"] ?: defaults.signInUrl,
            )
        }
    }
}
