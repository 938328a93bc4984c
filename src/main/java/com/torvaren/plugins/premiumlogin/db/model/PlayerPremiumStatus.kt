/*
 * Holds one player's premium account record as a database entity; every field has a default, and
 * lastUpdated defaults to construction time.
 */
package com.torvaren.plugins.premiumlogin.db.model

import com.torvaren.platform.db.DBEntity

open class PlayerPremiumStatus(
    var id: Long = -1,
    val playerUuid: String = "",
    val playerName: String = "",
    val accountType: String = "AUTO",
    val source: String = "PANEL",
    val premiumLinked: Boolean = false,
    val lastUpdated: Long = System.currentTimeMillis()
) : DBEntity()
