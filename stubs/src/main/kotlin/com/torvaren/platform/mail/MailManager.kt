// Stand-in for the web platform's mail manager: renders a mail's Handlebars template with its
// parameters and writes it to the outbox folder under the data folder (there is no mail server).
package com.torvaren.platform.mail

import com.github.jknack.handlebars.Handlebars
import com.torvaren.platform.config.ConfigManager
import com.torvaren.platform.db.DatabaseManager
import com.torvaren.platform.db.model.Translation.Companion.TranslationType
import com.torvaren.platform.i18n.I18nManager
import io.vertx.sqlclient.SqlClient
import java.io.File

class MailManager(
    private val databaseManager: DatabaseManager,
    private val i18nManager: I18nManager,
    private val configManager: ConfigManager,
    val outbox: File,
) {
    companion object {
        /** What every mail may use besides its own parameters. */
        data class SystemParameters(val websiteUrl: String)
    }

    private val handlebars = Handlebars()

    /** Renders the mail for the user (in the user's locale, else the platform's) and stores it in [outbox]. */
    suspend fun sendMail(sqlClient: SqlClient, userId: Long, mail: Mail) {
        val user = databaseManager.userDao.getById(userId, sqlClient) ?: throw IllegalArgumentException("No user $userId")
        val email = user.email ?: throw IllegalArgumentException("User $userId has no email")
        val locale = user.localeCode ?: configManager.config.locale
        val parameters = mail.generateParameters(SystemParameters(configManager.config.websiteUrl), i18nManager, locale)
        val body = handlebars.compileInline(mail.getTemplateContent()).apply(parameters)
        val subject = i18nManager.translate(TranslationType.PLUGIN, locale, mail.subject) ?: mail.subject
        outbox.mkdirs()
        File(outbox, "${System.currentTimeMillis()}-$userId.eml").writeText("To: $email\nSubject: $subject\n\n$body")
    }
}
