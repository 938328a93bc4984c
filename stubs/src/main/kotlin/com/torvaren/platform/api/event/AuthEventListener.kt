// Stand-in for the web platform's auth listener: called by the host's register and login routes
// (the phase, `register` or `login`, on the context under PHASE_KEY); a Deny answers the request
// as an error with its code and extras.
package com.torvaren.platform.api.event

import com.torvaren.platform.db.model.User
import io.vertx.ext.web.RoutingContext
import io.vertx.sqlclient.SqlClient

interface AuthEventListener {
    companion object {
        const val PHASE_KEY = "pano-auth-phase"
    }

    sealed class LoginDecision {
        data class Deny(val code: String, val extras: Map<String, Any?> = emptyMap()) : LoginDecision()
    }

    /** Before the credentials are checked (register and login). */
    suspend fun onBeforeAuthenticate(context: RoutingContext, sqlClient: SqlClient): LoginDecision? = null

    /** Before a login link's code is checked. */
    suspend fun onBeforeVerifyLinkCode(context: RoutingContext, sqlClient: SqlClient): LoginDecision? = null

    /** Once the password is right, before the session is made. */
    suspend fun onBeforeLogin(user: User, context: RoutingContext, sqlClient: SqlClient): LoginDecision? = null

    /** After the session is made. */
    suspend fun onAfterLogin(user: User, context: RoutingContext, sqlClient: SqlClient) {}
}
