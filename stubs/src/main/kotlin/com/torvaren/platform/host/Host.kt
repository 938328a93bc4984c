// Stand-in for the web platform itself (the host start): opens MariaDB, creates the platform tables,
// builds the bean contexts, runs the plugins' lifecycle, mounts their endpoints and serves HTTP with
// the host's own routes (setup, register, login, delete a player, the game-server WebSocket).
package com.torvaren.platform.host

import com.fasterxml.jackson.module.kotlin.KotlinModule
import com.torvaren.platform.api.PanoPlugin
import com.torvaren.platform.api.PluginDatabaseManager
import com.torvaren.platform.api.event.AuthEventListener
import com.torvaren.platform.api.event.PlayerEventListener
import com.torvaren.platform.api.event.SetupEventListener
import com.torvaren.platform.auth.AuthProvider
import com.torvaren.platform.auth.PermissionManager
import com.torvaren.platform.config.ConfigManager
import com.torvaren.platform.db.DatabaseManager
import com.torvaren.platform.db.model.User
import com.torvaren.platform.error.InvalidCredentials
import com.torvaren.platform.error.LoginDenied
import com.torvaren.platform.error.NoPermission
import com.torvaren.platform.error.NotFound
import com.torvaren.platform.error.NotLoggedIn
import com.torvaren.platform.error.RegisterUsernameNotAvailable
import com.torvaren.platform.error.SetupAlreadyDone
import com.torvaren.platform.i18n.I18nManager
import com.torvaren.platform.mail.MailManager
import com.torvaren.platform.model.Api
import com.torvaren.platform.model.Error
import com.torvaren.platform.model.LoggedInApi
import com.torvaren.platform.model.PanelApi
import com.torvaren.platform.model.Result
import com.torvaren.platform.model.Successful
import com.torvaren.platform.server.ServerManager
import com.torvaren.platform.setup.SetupManager
import com.torvaren.platform.token.TokenProvider
import com.torvaren.platform.token.TokenTypeRegistry
import com.torvaren.standin.signin.SignInStandIn
import io.vertx.core.Vertx
import io.vertx.core.http.HttpMethod
import io.vertx.core.http.HttpServer
import io.vertx.core.json.JsonObject
import io.vertx.core.json.jackson.DatabindCodec
import io.vertx.ext.web.Route
import io.vertx.ext.web.Router
import io.vertx.ext.web.RoutingContext
import io.vertx.ext.web.handler.BodyHandler
import io.vertx.ext.web.validation.BadRequestException
import io.vertx.json.schema.Draft
import io.vertx.json.schema.JsonSchemaOptions
import io.vertx.json.schema.SchemaRepository
import io.vertx.kotlin.coroutines.coAwait
import io.vertx.kotlin.coroutines.dispatcher
import io.vertx.mysqlclient.MySQLBuilder
import io.vertx.mysqlclient.MySQLConnectOptions
import io.vertx.sqlclient.Pool
import io.vertx.sqlclient.PoolOptions
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.pf4j.PluginState
import org.slf4j.LoggerFactory
import org.springframework.context.annotation.AnnotationConfigApplicationContext
import java.io.File
import java.util.UUID

class Host(val settings: HostSettings) {
    companion object {
        /** The system property that points MicrosoftOAuthService at the sign-in chain. */
        const val SIGN_IN_URL_PROPERTY = "pano.signInUrl"
    }

    private val logger = LoggerFactory.getLogger("Host")

    val vertx: Vertx = Vertx.vertx()
    lateinit var databaseManager: DatabaseManager
    lateinit var applicationContext: AnnotationConfigApplicationContext
    lateinit var router: Router
    private lateinit var httpServer: HttpServer
    private val schemaRepository = SchemaRepository.create(JsonSchemaOptions().setDraft(Draft.DRAFT7).setBaseUri("app://"))

    /** Every loaded plugin by id, started or not, with the routes mounted for it. */
    val plugins = linkedMapOf<String, PanoPlugin>()
    private val mountedRoutes = mutableMapOf<String, List<Route>>()

    val port: Int get() = httpServer.actualPort()

    private val authProvider get() = applicationContext.getBean(AuthProvider::class.java)
    private val permissionManager get() = applicationContext.getBean(PermissionManager::class.java)
    private val setupManager get() = applicationContext.getBean(SetupManager::class.java)
    private val sqlClient get() = databaseManager.sqlClient

    suspend fun start(): Host {
        DatabindCodec.mapper().registerModule(KotlinModule.Builder().build())
        // The plugins' licence client reads the licence server's address from this platform setting.
        System.setProperty("pano.licenseServer", settings.licenseServer ?: "http://127.0.0.1:${LicenseServerStandIn.start(vertx).actualPort()}")
        // The auth guard's captcha service reads the captcha verifiers' address from this platform setting.
        System.setProperty("pano.captchaServer", settings.captchaServer ?: "http://127.0.0.1:${CaptchaStandIn.start(vertx).actualPort()}")
        databaseManager = DatabaseManager(openPool(), settings.tablePrefix)
        createPlatformTables()

        applicationContext = AnnotationConfigApplicationContext().apply {
            val permissionManager = PermissionManager(databaseManager)
            val tokenProvider = TokenProvider(databaseManager, settings.tokenSecret)
            beanFactory.registerSingleton(Vertx::class.java.name, vertx)
            beanFactory.registerSingleton(DatabaseManager::class.java.name, databaseManager)
            beanFactory.registerSingleton(PluginDatabaseManager::class.java.name, PluginDatabaseManager(databaseManager))
            beanFactory.registerSingleton(SetupManager::class.java.name, SetupManager(databaseManager))
            beanFactory.registerSingleton(ServerManager::class.java.name, ServerManager(vertx, settings.serverSecret))
            beanFactory.registerSingleton(PermissionManager::class.java.name, permissionManager)
            beanFactory.registerSingleton(TokenProvider::class.java.name, tokenProvider)
            beanFactory.registerSingleton(TokenTypeRegistry::class.java.name, TokenTypeRegistry())
            beanFactory.registerSingleton(AuthProvider::class.java.name, AuthProvider(databaseManager, permissionManager, tokenProvider))
            val i18nManager = I18nManager()
            val configManager = ConfigManager(ConfigManager.Config(settings.locale, settings.websiteUrl))
            beanFactory.registerSingleton(I18nManager::class.java.name, i18nManager)
            beanFactory.registerSingleton(ConfigManager::class.java.name, configManager)
            beanFactory.registerSingleton(
                MailManager::class.java.name, MailManager(databaseManager, i18nManager, configManager, File(settings.dataDir, "outbox"))
            )
            refresh()
        }
        setupManager.load()
        System.setProperty(SIGN_IN_URL_PROPERTY, settings.signInUrl ?: SignInStandIn(vertx).start().baseUrl)

        router = Router.router(vertx)
        // The session lookup is async, so the body is held (paused) until the route's BodyHandler takes it.
        router.route().handler { ctx ->
            ctx.request().pause()
            launch(ctx) { authProvider.resolveSession(ctx); ctx.next(); ctx.request().resume() }
        }
        mountHostRoutes()

        settings.plugins.forEach { loadPlugin(it) }

        httpServer = vertx.createHttpServer()
            .webSocketHandshakeHandler { handshake ->
                if (handshake.path() == "/api/server/ws") applicationContext.getBean(ServerManager::class.java).handshake(handshake) else handshake.reject(404)
            }
            .webSocketHandler { ws -> applicationContext.getBean(ServerManager::class.java).accept(ws) }
            .requestHandler(router)
            .listen(settings.httpPort).coAwait()
        logger.info("Host listening on port ${httpServer.actualPort()}")
        return this
    }

    suspend fun stop() {
        plugins.keys.toList().forEach { disablePlugin(it) }
        httpServer.close().coAwait()
        databaseManager.sqlClient.close().coAwait()
        vertx.close().coAwait()
    }

    private suspend fun openPool(): Pool {
        val options = MySQLConnectOptions().setHost(settings.dbHost).setPort(settings.dbPort)
            .setUser(settings.dbUser).setPassword(settings.dbPassword).setCharset("utf8mb4")
        val bootstrap = MySQLBuilder.pool().connectingTo(options).using(vertx).build()
        bootstrap.query("CREATE DATABASE IF NOT EXISTS `${settings.dbName}`").execute().coAwait()
        bootstrap.close().coAwait()
        return MySQLBuilder.pool().connectingTo(options.setDatabase(settings.dbName))
            .with(PoolOptions().setMaxSize(8)).using(vertx).build()
    }

    private suspend fun createPlatformTables() {
        val p = settings.tablePrefix
        listOf(
            """CREATE TABLE IF NOT EXISTS `${p}user` (`id` bigint NOT NULL AUTO_INCREMENT, `username` VARCHAR(255) NOT NULL,
                `email` VARCHAR(255), `password` VARCHAR(255), `registeredIp` VARCHAR(255) NOT NULL DEFAULT '',
                `registerDate` BIGINT NOT NULL DEFAULT 0, `lastLoginDate` BIGINT NOT NULL DEFAULT 0,
                `emailVerified` TINYINT(1) NOT NULL DEFAULT 0, `banned` TINYINT(1) NOT NULL DEFAULT 0,
                `canCreateTicket` TINYINT(1) NOT NULL DEFAULT 1, `lastActivityTime` BIGINT NOT NULL DEFAULT 0,
                `lastPanelActivityTime` BIGINT NOT NULL DEFAULT 0, `localeCode` VARCHAR(16), `mcUuid` VARCHAR(36),
                `permissionGroupId` BIGINT NOT NULL DEFAULT ${PermissionManager.PLAYER_GROUP_ID},
                PRIMARY KEY (`id`), UNIQUE KEY (`username`)) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4""",
            """CREATE TABLE IF NOT EXISTS `${p}panel_activity_log` (`id` bigint NOT NULL AUTO_INCREMENT, `userId` BIGINT NOT NULL,
                `type` VARCHAR(255) NOT NULL, `pluginId` VARCHAR(255) NOT NULL, `content` TEXT NOT NULL, `date` BIGINT NOT NULL,
                PRIMARY KEY (`id`)) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4""",
            """CREATE TABLE IF NOT EXISTS `${p}post` (`id` bigint NOT NULL AUTO_INCREMENT, `title` VARCHAR(255) NOT NULL DEFAULT '',
                `status` VARCHAR(16) NOT NULL DEFAULT 'PUBLISHED', PRIMARY KEY (`id`)) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4""",
            """CREATE TABLE IF NOT EXISTS `${p}token` (`token` VARCHAR(512) NOT NULL, `subject` VARCHAR(255) NOT NULL,
                `type` VARCHAR(64) NOT NULL, `expireDate` BIGINT NOT NULL, PRIMARY KEY (`token`)) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4""",
            """CREATE TABLE IF NOT EXISTS `${p}permission_group` (`id` bigint NOT NULL AUTO_INCREMENT, `name` VARCHAR(64) NOT NULL,
                `displayName` VARCHAR(255) NOT NULL, PRIMARY KEY (`id`)) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4""",
            """CREATE TABLE IF NOT EXISTS `${p}permission_group_perms` (`permissionGroupId` BIGINT NOT NULL, `permission` VARCHAR(255) NOT NULL,
                PRIMARY KEY (`permissionGroupId`, `permission`)) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4""",
            """CREATE TABLE IF NOT EXISTS `${p}setting` (`name` VARCHAR(64) NOT NULL, `value` TEXT NOT NULL,
                PRIMARY KEY (`name`)) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4""",
            """CREATE TABLE IF NOT EXISTS `${p}plugin_schema` (`pluginId` VARCHAR(64) NOT NULL, `version` INT NOT NULL,
                PRIMARY KEY (`pluginId`)) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4""",
            "INSERT IGNORE INTO `${p}permission_group` (`id`, `name`, `displayName`) VALUES (${PermissionManager.ADMIN_GROUP_ID}, 'admin', 'Admin'), (${PermissionManager.PLAYER_GROUP_ID}, 'player', 'Player')",
        ).forEach { databaseManager.sqlClient.query(it).execute().coAwait() }
    }

    // ---- Plugins ----

    /** `PremiumLoginPlugin` gives `premium-login`. */
    private fun pluginIdOf(pluginClass: Class<*>): String =
        pluginClass.simpleName.removeSuffix("Plugin").replace(Regex("([a-z0-9])([A-Z])"), "$1-$2").lowercase()

    suspend fun loadPlugin(className: String): PanoPlugin? {
        val pluginClass = try {
            Class.forName(className)
        } catch (e: ClassNotFoundException) {
            logger.warn("Plugin class $className is not in this build; skipped")
            return null
        }
        val plugin = pluginClass.getDeclaredConstructor().newInstance() as PanoPlugin
        plugin.pluginId = pluginIdOf(pluginClass)
        plugin.pluginDataFolder = File(settings.dataDir, "plugins/${plugin.pluginId}").apply { mkdirs() }
        plugin.applicationContext = applicationContext
        plugin.pluginBeanContext = AnnotationConfigApplicationContext().apply {
            parent = applicationContext
            beanFactory.registerSingleton(pluginClass.name, plugin)
            scan(pluginClass.packageName)
            refresh()
        }
        plugins[plugin.pluginId] = plugin
        startPlugin(plugin)
        return plugin
    }

    /** `onStart`; when it returns the plugin is STARTED, enabled and mounted. When it throws, nothing of it is mounted. */
    suspend fun startPlugin(plugin: PanoPlugin) {
        try {
            plugin.onStart()
        } catch (e: Throwable) {
            plugin.pluginState = PluginState.FAILED
            logger.error("Plugin ${plugin.pluginId} did not start: ${e.message}")
            return
        }
        enableStarted(plugin)
    }

    /** What follows an `onStart` that returned: STARTED, `onEnable()`, endpoints mounted. */
    suspend fun enableStarted(plugin: PanoPlugin) {
        plugin.pluginState = PluginState.STARTED
        plugin.onEnable()
        mountEndpoints(plugin)
        logger.info("Plugin ${plugin.pluginId} started")
    }

    suspend fun disablePlugin(pluginId: String) {
        val plugin = plugins[pluginId] ?: return
        mountedRoutes.remove(pluginId)?.forEach { it.remove() }
        if (plugin.pluginState == PluginState.STARTED) plugin.onDisable()
        plugin.pluginState = PluginState.STOPPED
    }

    suspend fun uninstallPlugin(pluginId: String) {
        disablePlugin(pluginId)
        plugins.remove(pluginId)?.apply {
            onUninstall()
            pluginBeanContext.close()
        }
    }

    private fun startedPlugins() = plugins.values.filter { it.pluginState == PluginState.STARTED }

    private inline fun <reified T> listenersOf(): List<T> =
        startedPlugins().flatMap { it.pluginBeanContext.getBeansOfType(T::class.java).values }

    // ---- Routing ----

    private fun launch(ctx: RoutingContext, block: suspend () -> Unit) {
        CoroutineScope(vertx.dispatcher()).launch {
            try {
                block()
            } catch (e: Throwable) {
                if (!ctx.response().ended()) answerError(ctx, e)
            }
        }
    }

    private fun respond(ctx: RoutingContext, block: suspend () -> Result?) = launch(ctx) {
        when (val result = block()) {
            null -> {}
            is Error -> answerError(ctx, result)
            is Successful -> ctx.json(JsonObject().put("result", "ok").apply { result.map.forEach { (k, v) -> put(k, v) } })
            else -> ctx.json(JsonObject().put("result", "ok"))
        }
    }

    private fun answerError(ctx: RoutingContext, e: Throwable) {
        val (status, body) = when (e) {
            is Error -> e.statusCode to JsonObject().put("error", e.errorCode).apply { e.extras.forEach { (k, v) -> put(k, v) } }
            is BadRequestException -> 400 to JsonObject().put("error", "BAD_REQUEST")
            else -> {
                logger.error("Request ${ctx.request().path()} failed", e)
                500 to JsonObject().put("error", "INTERNAL_SERVER_ERROR")
            }
        }
        ctx.response().setStatusCode(status).putHeader("Content-Type", "application/json")
            .end(JsonObject().put("result", "error").mergeIn(body).encode())
    }

    private suspend fun guard(api: Api, ctx: RoutingContext) {
        if (api !is LoggedInApi && api !is PanelApi) return
        val userId = ctx.get<Long>(AuthProvider.USER_ID_KEY) ?: throw NotLoggedIn()
        if (api is PanelApi && !permissionManager.hasPanelAccess(userId)) throw NoPermission()
    }

    private fun mountEndpoints(plugin: PanoPlugin) {
        val routes = plugin.pluginBeanContext.getBeansOfType(Api::class.java).values.flatMap { api ->
            val validationHandler = api.getValidationHandler(schemaRepository)
            api.paths.map { path ->
                router.route(HttpMethod.valueOf(path.routeType.name), path.path)
                    .handler(api.bodyHandler())
                    .handler { ctx -> launch(ctx) { guard(api, ctx); ctx.next() } }
                    .handler(validationHandler)
                    .handler { ctx -> respond(ctx) { api.handle(ctx) } }
                    .failureHandler { ctx ->
                        launch(ctx) {
                            api.getFailureHandler(ctx)
                            if (!ctx.response().ended()) {
                                val failure = ctx.failure()
                                if (failure != null) answerError(ctx, failure)
                                else ctx.response().setStatusCode(ctx.statusCode()).end()
                            }
                        }
                    }
            }
        }
        mountedRoutes[plugin.pluginId] = routes
    }

    private fun mountHostRoutes() {
        val body = BodyHandler.create(false)

        router.post("/api/setup/finish").handler(body).handler { ctx ->
            respond(ctx) {
                if (setupManager.isSetupDone()) throw SetupAlreadyDone()
                val json = ctx.body().asJsonObject()
                databaseManager.userDao.add(
                    User(username = json.getString("username"), email = json.getString("email"), registeredIp = authProvider.getRemoteIP(ctx)),
                    json.getString("password"), sqlClient, true,
                )
                setupManager.finishSetup()
                listenersOf<SetupEventListener>().forEach { it.onSetupFinished() }
                Successful()
            }
        }

        router.post("/api/auth/register").handler(body).handler { ctx ->
            respond(ctx) {
                val json = ctx.body().asJsonObject()
                beforeAuthenticate(ctx, "register")
                val username = json.getString("username")
                if (databaseManager.userDao.getByUsername(username, sqlClient) != null) throw RegisterUsernameNotAvailable()
                databaseManager.userDao.add(
                    User(username = username, email = json.getString("email"), registeredIp = authProvider.getRemoteIP(ctx)),
                    json.getString("password"), sqlClient,
                )
                openSession(ctx, username)
            }
        }

        router.post("/api/auth/login").handler(body).handler { ctx ->
            respond(ctx) {
                val json = ctx.body().asJsonObject()
                beforeAuthenticate(ctx, "login")
                val name = json.getString("usernameOrEmail", "")
                val user = databaseManager.userDao.getByUsername(name, sqlClient) ?: databaseManager.userDao.getByEmail(name, sqlClient) ?: throw InvalidCredentials()
                if (!authProvider.checkPassword(user.id, json.getString("password", ""), sqlClient)) throw InvalidCredentials()
                listenersOf<AuthEventListener>().forEach { deny(it.onBeforeLogin(user, ctx, sqlClient)) }
                openSession(ctx, user.username)
            }
        }

        router.delete("/api/panel/players/:username").handler { ctx ->
            respond(ctx) {
                val userId = ctx.get<Long>(AuthProvider.USER_ID_KEY) ?: throw NotLoggedIn()
                if (!permissionManager.hasPanelAccess(userId)) throw NoPermission()
                val user = databaseManager.userDao.getByUsername(ctx.pathParam("username"), sqlClient) ?: throw NotFound()
                listenersOf<PlayerEventListener>().forEach { it.onDelete(user) }
                databaseManager.userDao.deleteById(user.id, sqlClient)
                Successful()
            }
        }
    }

    /** Puts the auth phase on the context for the [AuthEventListener]s and answers their first Deny. */
    private suspend fun beforeAuthenticate(ctx: RoutingContext, phase: String) {
        ctx.put(AuthEventListener.PHASE_KEY, phase)
        listenersOf<AuthEventListener>().forEach { deny(it.onBeforeAuthenticate(ctx, sqlClient)) }
    }

    private fun deny(decision: AuthEventListener.LoginDecision?) {
        if (decision is AuthEventListener.LoginDecision.Deny) throw LoginDenied(decision.code, decision.extras)
    }

    private suspend fun openSession(ctx: RoutingContext, username: String): Result {
        val token = authProvider.login(username, ctx, databaseManager.sqlClient)
        val csrfToken = UUID.randomUUID().toString()
        authProvider.setCookies(ctx, token, csrfToken)
        val user = databaseManager.userDao.getByUsername(username, sqlClient)!!
        listenersOf<AuthEventListener>().forEach { it.onAfterLogin(user, ctx, sqlClient) }
        return Successful(mapOf("csrfToken" to csrfToken))
    }
}
