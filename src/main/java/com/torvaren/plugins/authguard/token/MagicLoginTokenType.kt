package com.torvaren.plugins.authguard.token

import com.torvaren.platform.token.TokenType

/**
 * The host token of a magic-login link; its subject is the user id. Whoever issues a link gives it
 * the configured lifetime; this default matches the config's 15 minutes.
 */
object MagicLoginTokenType : TokenType("MAGIC_LOGIN", 15L * 60 * 1000)
