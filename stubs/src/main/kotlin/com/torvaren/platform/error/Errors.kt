// Stand-in for the web platform's common errors.
package com.torvaren.platform.error

import com.torvaren.platform.model.Error

class BadRequest : Error(400)
class InvalidToken : Error(400)
class NoPermission(message: String? = null) : Error(403, message)
class NotFound : Error(404)
class PageNotFound : Error(404)
class RateLimited : Error(429)
class NotLoggedIn : Error(401)
class InvalidCredentials : Error(401)
class RegisterInvalidUsername : Error(400)
class RegisterUsernameNotAvailable : Error(400)
class RegisterUsernameTooLong : Error(400)
class RegisterUsernameTooShort : Error(400)
class SetupAlreadyDone : Error(400)

/** A listener's Deny: answered with the listener's code and extras. */
class LoginDenied(code: String, extras: Map<String, Any?>) : Error(403, code, extras) {
    override val errorCode: String = code
}
