// Stand-in for the web platform's auth provider: cookie sessions made of platform tokens, and the
// permission and password checks the endpoints call.
package com.torvaren.platform.auth

import com.torvaren.platform.db.DatabaseManager
import com.torvaren.platform.error.InvalidCredentials
import com.torvaren.platform.error.NoPermission
import com.torvaren.platform.error.NotLoggedIn
import com.torvaren.platform.token.SessionTokenType
import com.torvaren.platform.token.TokenProvider
import io.vertx.core.http.Cookie
import io.vertx.ext.web.RoutingContext
import io.vertx.sqlclient.SqlClient

class AuthProvider(
    private val databaseManager: DatabaseManager,
    private val permissionManager: PermissionManager,
    private val tokenProvider: TokenProvider,
) {
    companion object {
        const val TOKEN_COOKIE = "pano_token"
        const val CSRF_COOKIE = "pano_csrf"
        const val USER_ID_KEY = "userId"
    }

    /** Run by the host before every route: a valid session cookie puts its user id on the context. */
    suspend fun resolveSession(context: RoutingContext) {
        val token = context.request().getCookie(TOKEN_COOKIE)?.value ?: return
        if (tokenProvider.isTokenValid(token, SessionTokenType, databaseManager.sqlClient)) {
            context.put(USER_ID_KEY, tokenProvider.parseToken(token).subject.toLong())
        }
    }

    fun isLoggedIn(context: RoutingContext): Boolean = context.get<Long>(USER_ID_KEY) != null

    fun getUserIdFromRoutingContext(context: RoutingContext): Long = context.get<Long>(USER_ID_KEY) ?: throw NotLoggedIn()

    fun getRemoteIP(context: RoutingContext): String = context.request().remoteAddress()?.host() ?: ""

    /** Opens a session for the user and gives its token. */
    suspend fun login(username: String, context: RoutingContext, sqlClient: SqlClient): String {
        val user = databaseManager.userDao.getByUsername(username, sqlClient) ?: throw InvalidCredentials()
        val (token, expireDate) = tokenProvider.generateToken(user.id.toString(), SessionTokenType)
        tokenProvider.saveToken(token, user.id.toString(), SessionTokenType, expireDate, sqlClient)
        databaseManager.userDao.updateLastLoginDate(user.id, sqlClient)
        context.put(USER_ID_KEY, user.id)
        return token
    }

    fun setCookies(context: RoutingContext, authToken: String, csrfToken: String) {
        context.response().addCookie(Cookie.cookie(TOKEN_COOKIE, authToken).setPath("/").setHttpOnly(true))
        context.response().addCookie(Cookie.cookie(CSRF_COOKIE, csrfToken).setPath("/"))
    }

    suspend fun requirePermission(permission: PanelPermission, context: RoutingContext) {
        if (!permissionManager.hasPermissionNode(getUserIdFromRoutingContext(context), permission.name)) throw NoPermission()
    }

    suspend fun checkPassword(userId: Long, password: String, sqlClient: SqlClient): Boolean =
        PasswordHash.verify(password, databaseManager.userDao.getPasswordHash(userId, sqlClient))

    /** Throws [InvalidCredentials] unless [password] is the logged-in user's password. */
    suspend fun requirePassword(password: String, context: RoutingContext) {
        if (!checkPassword(getUserIdFromRoutingContext(context), password, databaseManager.sqlClient)) throw InvalidCredentials()
    }
}
