/*
 * Rewrites old activity log type values to new names when the plugin database moves from version 1
 * to 2. The single handler runs one UPDATE on the prefixed panel_activity_log table per mapping
 * entry, awaiting each before the next.
 */
package com.torvaren.plugins.premiumlogin.db.migration

import com.torvaren.platform.annotation.Migration
import com.torvaren.platform.db.DatabaseMigration
import io.vertx.kotlin.coroutines.coAwait
import io.vertx.sqlclient.SqlClient

@Migration
class DbMigration1to2 : DatabaseMigration(1, 2, "Rename activity log types") {
    override val handlers: List<suspend (SqlClient) -> Unit> = listOf(
        renameActivityLogTypes(),
    )

    private fun renameActivityLogTypes(): suspend (SqlClient) -> Unit {
        return { sqlClient ->
            val prefix = tablePrefix
            // Keys are the stored old type values and values are their replacements, so each added
            // pair adds one more UPDATE.
            val types = mapOf(
                "UPDATED_PREMIUMIN_SETTINGS" to "UPDATED_PREMIUM_LOGIN_SETTINGS",
            )
            types.forEach { (old, new) ->
                sqlClient.query("UPDATE `${prefix}panel_activity_log` SET `type` = '$new' WHERE `type` = '$old'").execute().coAwait()
            }
        }
    }
}
