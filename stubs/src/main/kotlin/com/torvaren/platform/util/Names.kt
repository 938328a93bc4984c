// Stand-in for the web platform's naming helpers: class names to the keys the platform answers with.
package com.torvaren.platform.util

/** `UpdatedPremiumLoginSettingsLog` to `UPDATED_PREMIUM_LOGIN_SETTINGS_LOG`. */
fun upperSnake(name: String): String =
    name.replace(Regex("([a-z0-9])([A-Z])"), "$1_$2").replace(Regex("([A-Z])([A-Z][a-z])"), "$1_$2").uppercase()

/** The upper-snake name of a class without the given suffix: `GetPlayerPremiumStatusEvent` to `GET_PLAYER_PREMIUM_STATUS`. */
fun keyOf(name: String, vararg suffixes: String): String =
    upperSnake(suffixes.fold(name) { acc, suffix -> acc.removeSuffix(suffix) })
